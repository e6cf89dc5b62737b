/*
 * Stand-in for the Rendezvous client class TibrvException: the checked exception every
 * stand-in Rendezvous call throws (the project reads no error code from it, only its text).
 */
package com.tibco.tibrv;

/**
 * A failure of a Rendezvous call.
 */
public class TibrvException extends Exception
{
  public TibrvException(String message)
  {
    super(message);
  }

  public TibrvException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

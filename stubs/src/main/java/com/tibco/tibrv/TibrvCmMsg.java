/*
 * Stand-in for the Rendezvous client class TibrvCmMsg: the certified-delivery accessors of a
 * message. The stand-in has no certified delivery, so every message is uncertified: no time
 * limit (0), no sender (null) and no sequence number (0).
 */
package com.tibco.tibrv;

/**
 * Certified-delivery information carried by a message.
 */
public class TibrvCmMsg
{
  private TibrvCmMsg()
  {
  }

  /** Time limit of a certified message in seconds; 0 for an uncertified one. */
  public static double getTimeLimit(TibrvMsg msg) throws TibrvException
  {
    return 0;
  }

  /** Name of the certified sender; null for an uncertified message. */
  public static String getSender(TibrvMsg msg) throws TibrvException
  {
    return null;
  }

  /** Sequence number of a certified message; 0 for an uncertified one. */
  public static long getSequence(TibrvMsg msg) throws TibrvException
  {
    return 0;
  }
}

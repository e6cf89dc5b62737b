/*
 * Stand-in for the database client class AQjmsException (the vendor's JMS library is not used
 * here): a JMS error of JMS on the database's queues, carrying its error number.
 */
package oracle.jms;

import javax.jms.JMSException;

/**
 * A JMSException with a numeric error number (also given, as text, by getErrorCode).
 */
public class AQjmsException extends JMSException
{
  private final int m_errorNumber;

  /** Makes the error with its message and number. */
  public AQjmsException(String reason, int errorNumber)
  {
    super(reason, String.valueOf(errorNumber));
    m_errorNumber = errorNumber;
  }

  /** Returns the error number. */
  public int getErrorNumber()
  {
    return m_errorNumber;
  }
}

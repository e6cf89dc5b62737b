package oracle.mgw.common;

import java.sql.SQLException;

import javax.jms.JMSException;

/**
 * Printable wrapper of a JMSException: the message shows the JMS error code and the chain of
 * linked exceptions (a linked SQLException with its SQL error code); the stack trace is the
 * original's.
 */
public class JMSWrapException extends Exception
{
  private JMSException m_jmsE;

  public JMSWrapException(JMSException jmsE)
  {
    super(describe(jmsE));
    m_jmsE = jmsE;
    setStackTrace(jmsE.getStackTrace());
  }

  public String getMessage()
  {
    StringBuffer sb = new StringBuffer(super.getMessage());
    Exception linked = m_jmsE.getLinkedException();
    while (null != linked)
    {
      sb.append("\n  linked: ");
      if (linked instanceof JMSException)
      {
        sb.append(linked.getClass().getName()).append(": ")
          .append(describe((JMSException)linked));
        linked = ((JMSException)linked).getLinkedException();
      }
      else
      {
        if (linked instanceof SQLException)
          sb.append(new SQLWrapException((SQLException)linked).toString());
        else
          sb.append(linked.toString());
        linked = null;
      }
    }
    return(sb.toString());
  }

  public String toString()
  {
    return(m_jmsE.getClass().getName() + ": " + getMessage());
  }

  private static String describe(JMSException e)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(e.getMessage());
    if (null != e.getErrorCode())
      sb.append(" (JMS error ").append(e.getErrorCode()).append(')');
    return(sb.toString());
  }
}

/*
 * Replaces an SQLException or JMSException with its matching wrapper exception. A null argument,
 * any other throwable, or a failure while building the wrapper yields the argument itself.
 */
package oracle.mgw.common;

import java.sql.SQLException;

import javax.jms.JMSException;

/**
 * MGW Throwable Wrapper.
 */
public class MgwThrWrap extends ThrowableWrap
{
  
  public Throwable wrapThrowable(Throwable thr)
  {
    Throwable ret = thr;
    if (null != thr)
    {
      try
      {
        if (thr instanceof SQLException)
          ret = new SQLWrapException((SQLException)thr);
        else if (thr instanceof JMSException)
          ret = new JMSWrapException((JMSException)thr);
      }
      catch (Throwable t) {}
    }
    return(ret);
  }

}

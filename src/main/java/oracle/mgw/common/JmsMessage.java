package oracle.mgw.common;

import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.mgw.drivers.JmsMessageID;

/**
 * A JMS message moved between JMS links as it is. Its bad-message test flags come from the JMS
 * correlation ID, written as for MgwMessage (e.g. "MGWBAD1").
 */
public class JmsMessage implements Message
{
  private javax.jms.Message m_message;
  private MessageID m_msgId;
  private boolean m_isPersistent;
  private boolean m_expires;
  private int m_badMsgFlags;

  public JmsMessage(javax.jms.Message message) throws GatewayException
  {
    m_message = message;
    try
    {
      String id = message.getJMSMessageID();
      m_msgId = (null == id) ? null : new JmsMessageID(id);
      m_isPersistent = (message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT);
      m_expires = (message.getJMSExpiration() != 0);
      m_badMsgFlags = MgwMessage.badMsgStringToFlags(message.getJMSCorrelationID());
    }
    catch (JMSException e)
    {
      throw MgwUtil.GatewayException(e, 1008);
    }
  }

  public javax.jms.Message getMessage()
  {
    return(m_message);
  }

  public MessageID getMsgId()
  {
    return(m_msgId);
  }

  public boolean isPersistent()
  {
    return(m_isPersistent);
  }

  public boolean expires()
  {
    return(m_expires);
  }

  // bytes of a text or bytes message; MgwUtil.MSG_SIZE_UNKNOWN for other types and for a body
  // that cannot be read (a bytes message still being written)
  public int size()
  {
    try
    {
      if (m_message instanceof BytesMessage)
        return((int)((BytesMessage)m_message).getBodyLength());
      if (m_message instanceof TextMessage)
      {
        String text = ((TextMessage)m_message).getText();
        return((null == text) ? 0 : text.getBytes("UTF-8").length);
      }
    }
    catch (JMSException e)
    {
    }
    catch (UnsupportedEncodingException e)
    {
    }
    return(MgwUtil.MSG_SIZE_UNKNOWN);
  }

  public boolean isBadSourceMessage()
  {
    return(MgwUtil.isBitSet(m_badMsgFlags, MgwMessage.BAD_SOURCE_MSG));
  }

  public boolean isBadDestinationMessage()
  {
    return(MgwUtil.isBitSet(m_badMsgFlags, MgwMessage.BAD_DESTINATION_MSG));
  }
}

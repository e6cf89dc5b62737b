/*
 * Stand-in support for JMS on the database's queues (oracle.jms): a message producer of a
 * database session (DbJmsSession) that sends through the stand-in broker only the messages whose
 * type the destination's payload type takes, as the database does.
 */
package standin.jms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import oracle.jms.AQjmsException;

/**
 * The handler of a sender, publisher or producer (a dynamic proxy) over an ActiveMQ producer,
 * which takes every call. Before each send or publish it checks the message against the payload
 * type of the database queue or topic (see DbJmsSession): a SYS.AQ$_JMS_TEXT_MESSAGE destination
 * takes TextMessages, SYS.AQ$_JMS_BYTES_MESSAGE BytesMessages, SYS.AQ$_JMS_MAP_MESSAGE,
 * SYS.AQ$_JMS_STREAM_MESSAGE and SYS.AQ$_JMS_OBJECT_MESSAGE their message types,
 * SYS.AQ$_JMS_MESSAGE and SYS.ANYDATA any message, and any other payload type (RAW, object
 * types) no JMS message; a message it does not take fails with AQjmsException number 108.
 */
class DbJmsProducer implements InvocationHandler
{
  /** The error number of a message whose type the destination's payload type does not take. */
  public static final int ERR_MSG_TYPE = 108;

  private final MessageProducer m_producer;
  private final Destination     m_dest;

  private DbJmsProducer(MessageProducer producer, Destination dest)
  {
    m_producer = producer;
    m_dest = dest;
  }

  /** Returns the ActiveMQ producer of dest as an iface (the producer type it was made as). */
  static Object wrap(MessageProducer producer, Destination dest, Class iface)
  {
    return Proxy.newProxyInstance(DbJmsProducer.class.getClassLoader(), new Class[] { iface },
                                  new DbJmsProducer(producer, dest));
  }

  /**
   * Fails with AQjmsException 108 when dest is a database queue or topic whose payload type does
   * not take msg.
   */
  static void checkPayload(Destination dest, Message msg) throws JMSException
  {
    String payloadType = DbJmsSession.payloadType(dest);
    if (payloadType == null)
      return;

    String msgType = msg instanceof TextMessage ? "TextMessage"
                   : msg instanceof BytesMessage ? "BytesMessage"
                   : msg instanceof MapMessage ? "MapMessage"
                   : msg instanceof StreamMessage ? "StreamMessage"
                   : msg instanceof ObjectMessage ? "ObjectMessage" : "Message";
    boolean takes;
    if (payloadType.equals("SYS.AQ$_JMS_MESSAGE") || payloadType.equals("SYS.ANYDATA"))
      takes = true;
    else if (payloadType.equals("SYS.AQ$_JMS_TEXT_MESSAGE"))
      takes = msgType.equals("TextMessage");
    else if (payloadType.equals("SYS.AQ$_JMS_BYTES_MESSAGE"))
      takes = msgType.equals("BytesMessage");
    else if (payloadType.equals("SYS.AQ$_JMS_MAP_MESSAGE"))
      takes = msgType.equals("MapMessage");
    else if (payloadType.equals("SYS.AQ$_JMS_STREAM_MESSAGE"))
      takes = msgType.equals("StreamMessage");
    else if (payloadType.equals("SYS.AQ$_JMS_OBJECT_MESSAGE"))
      takes = msgType.equals("ObjectMessage");
    else
      takes = false;

    if (!takes)
      throw new AQjmsException("JMS-" + ERR_MSG_TYPE + ": a " + msgType + " cannot be sent to "
                               + dest + ", whose payload type is " + payloadType, ERR_MSG_TYPE);
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    if (name.equals("send") || name.equals("publish"))
    {
      boolean toDest = args[0] instanceof Destination;
      checkPayload(toDest ? (Destination)args[0] : m_dest, (Message)args[toDest ? 1 : 0]);
    }
    return JmsSessionWrapper.call(proxy, m_producer, method, args);
  }
}

/*
 * Stand-in support for JMS on the database's queues (oracle.jms): a message producer of a
 * database session (DbJmsSession) that sends through the stand-in broker only the messages whose
 * type the destination's payload type takes, as the database does.
 */
package standin.jms;

import javax.jms.BytesMessage;
import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import oracle.jms.AQjmsException;

/**
 * A sender, publisher or producer in one over an ActiveMQ producer. Before each send it checks
 * the message against the payload type of the database queue or topic (DbQueue, DbTopic): a
 * SYS.AQ$_JMS_TEXT_MESSAGE destination takes TextMessages, SYS.AQ$_JMS_BYTES_MESSAGE
 * BytesMessages, SYS.AQ$_JMS_MAP_MESSAGE, SYS.AQ$_JMS_STREAM_MESSAGE and
 * SYS.AQ$_JMS_OBJECT_MESSAGE their message types, SYS.AQ$_JMS_MESSAGE and SYS.ANYDATA any
 * message, and any other payload type (RAW, object types) no JMS message; a message it does not
 * take fails with AQjmsException number 108.
 */
public class DbJmsProducer implements QueueSender, TopicPublisher
{
  /** The error number of a message whose type the destination's payload type does not take. */
  public static final int ERR_MSG_TYPE = 108;

  private final MessageProducer m_producer;
  private final Destination     m_dest;

  DbJmsProducer(MessageProducer producer, Destination dest)
  {
    m_producer = producer;
    m_dest = dest;
  }

  /**
   * Fails with AQjmsException 108 when dest is a database queue or topic whose payload type does
   * not take msg.
   */
  static void checkPayload(Destination dest, Message msg) throws JMSException
  {
    String payloadType;
    if (dest instanceof DbQueue)
      payloadType = ((DbQueue)dest).getPayloadType();
    else if (dest instanceof DbTopic)
      payloadType = ((DbTopic)dest).getPayloadType();
    else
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

  // sends

  public void send(Message msg) throws JMSException
  {
    checkPayload(m_dest, msg);
    m_producer.send(msg);
  }

  public void send(Message msg, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    checkPayload(m_dest, msg);
    m_producer.send(msg, deliveryMode, priority, timeToLive);
  }

  public void send(Destination dest, Message msg) throws JMSException
  {
    checkPayload(dest, msg);
    m_producer.send(dest, msg);
  }

  public void send(Destination dest, Message msg, int deliveryMode, int priority,
                   long timeToLive)
    throws JMSException
  {
    checkPayload(dest, msg);
    m_producer.send(dest, msg, deliveryMode, priority, timeToLive);
  }

  public void send(Message msg, CompletionListener listener) throws JMSException
  {
    checkPayload(m_dest, msg);
    m_producer.send(msg, listener);
  }

  public void send(Message msg, int deliveryMode, int priority, long timeToLive,
                   CompletionListener listener)
    throws JMSException
  {
    checkPayload(m_dest, msg);
    m_producer.send(msg, deliveryMode, priority, timeToLive, listener);
  }

  public void send(Destination dest, Message msg, CompletionListener listener)
    throws JMSException
  {
    checkPayload(dest, msg);
    m_producer.send(dest, msg, listener);
  }

  public void send(Destination dest, Message msg, int deliveryMode, int priority,
                   long timeToLive, CompletionListener listener)
    throws JMSException
  {
    checkPayload(dest, msg);
    m_producer.send(dest, msg, deliveryMode, priority, timeToLive, listener);
  }

  public void send(Queue queue, Message msg) throws JMSException
  {
    send((Destination)queue, msg);
  }

  public void send(Queue queue, Message msg, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    send((Destination)queue, msg, deliveryMode, priority, timeToLive);
  }

  public void publish(Message msg) throws JMSException
  {
    send(msg);
  }

  public void publish(Message msg, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    send(msg, deliveryMode, priority, timeToLive);
  }

  public void publish(Topic topic, Message msg) throws JMSException
  {
    send((Destination)topic, msg);
  }

  public void publish(Topic topic, Message msg, int deliveryMode, int priority,
                      long timeToLive)
    throws JMSException
  {
    send((Destination)topic, msg, deliveryMode, priority, timeToLive);
  }

  // producer settings

  public Destination getDestination() throws JMSException
  {
    return m_dest;
  }

  public Queue getQueue() throws JMSException
  {
    return (Queue)m_dest;
  }

  public Topic getTopic() throws JMSException
  {
    return (Topic)m_dest;
  }

  public void setDisableMessageID(boolean value) throws JMSException
  {
    m_producer.setDisableMessageID(value);
  }

  public boolean getDisableMessageID() throws JMSException
  {
    return m_producer.getDisableMessageID();
  }

  public void setDisableMessageTimestamp(boolean value) throws JMSException
  {
    m_producer.setDisableMessageTimestamp(value);
  }

  public boolean getDisableMessageTimestamp() throws JMSException
  {
    return m_producer.getDisableMessageTimestamp();
  }

  public void setDeliveryMode(int deliveryMode) throws JMSException
  {
    m_producer.setDeliveryMode(deliveryMode);
  }

  public int getDeliveryMode() throws JMSException
  {
    return m_producer.getDeliveryMode();
  }

  public void setPriority(int priority) throws JMSException
  {
    m_producer.setPriority(priority);
  }

  public int getPriority() throws JMSException
  {
    return m_producer.getPriority();
  }

  public void setTimeToLive(long timeToLive) throws JMSException
  {
    m_producer.setTimeToLive(timeToLive);
  }

  public long getTimeToLive() throws JMSException
  {
    return m_producer.getTimeToLive();
  }

  public void setDeliveryDelay(long deliveryDelay) throws JMSException
  {
    m_producer.setDeliveryDelay(deliveryDelay);
  }

  public long getDeliveryDelay() throws JMSException
  {
    return m_producer.getDeliveryDelay();
  }

  public void close() throws JMSException
  {
    m_producer.close();
  }

  public String toString()
  {
    return m_producer.toString();
  }
}

/*
 * Stand-in support for the JMS stand-ins (MQ JMS, and JMS over the database's queues): a JMS
 * session over an ActiveMQ session whose createQueue/createTopic a stand-in can override to hand
 * out its own destination classes, whose rollback gives messages back to the queue, and whose
 * durable subscribers keep their messages in broker queues.
 */
package standin.jms;

import java.io.Serializable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * A queue, topic and generic JMS session in one, delegating to an ActiveMQ session. Destinations
 * of any class that implements javax.jms.Queue or Topic work with it: ActiveMQ takes them by
 * name. A subclass overrides createQueue/createTopic to return its own destination classes.
 * Consumers are wrapped (see JmsConsumerWrapper) and reopened after each rollback.
 * <p>
 * The durable subscriber &lt;name&gt; of a topic T is the broker queue SUBSCRIBER.&lt;name&gt;.T,
 * into which the broker copies what is sent to T once the subscriber has been created (see
 * BrokerJms.SUBSCRIBER_QUEUE_PREFIX), whatever the connection's client ID. Its selector is the
 * consumer's, so a subscriber opened again with another selector keeps its pending messages
 * (the broker's own durable subscriptions would drop them); noLocal has no effect. unsubscribe
 * removes those queues.
 */
public class JmsSessionWrapper implements Session, QueueSession, TopicSession
{
  protected final Session m_session;
  private final Vector    m_consumers = new Vector();

  public JmsSessionWrapper(Session session)
  {
    m_session = session;
  }

  public Queue createQueue(String name) throws JMSException
  {
    return m_session.createQueue(name);
  }

  public Topic createTopic(String name) throws JMSException
  {
    return m_session.createTopic(name);
  }

  /**
   * Rolls back, then reopens every open consumer so that the messages it took in the
   * transaction are back on the broker for any consumer.
   */
  public void rollback() throws JMSException
  {
    m_session.rollback();
    Object[] consumers = m_consumers.toArray();
    for (int i = 0; i < consumers.length; i++)
      ((JmsConsumerWrapper)consumers[i]).reopen();
  }

  public void commit() throws JMSException
  {
    m_session.commit();
  }

  public void close() throws JMSException
  {
    m_consumers.clear();
    m_session.close();
  }

  void forget(JmsConsumerWrapper consumer)
  {
    m_consumers.remove(consumer);
  }

  private JmsConsumerWrapper consumer(Destination dest, boolean noLocal,
                                      JmsConsumerWrapper.Opener opener)
    throws JMSException
  {
    return consumer(dest, dest instanceof Queue ? (Queue)dest : null, noLocal, opener);
  }

  private JmsConsumerWrapper consumer(Destination dest, Queue held, boolean noLocal,
                                      JmsConsumerWrapper.Opener opener)
    throws JMSException
  {
    JmsConsumerWrapper consumer = new JmsConsumerWrapper(this, dest, held, noLocal, opener);
    m_consumers.add(consumer);
    return consumer;
  }

  // consumers

  public MessageConsumer createConsumer(Destination dest) throws JMSException
  {
    return consumer(dest, false, () -> m_session.createConsumer(dest));
  }

  public MessageConsumer createConsumer(Destination dest, String selector) throws JMSException
  {
    return consumer(dest, false, () -> m_session.createConsumer(dest, selector));
  }

  public MessageConsumer createConsumer(Destination dest, String selector, boolean noLocal)
    throws JMSException
  {
    return consumer(dest, noLocal, () -> m_session.createConsumer(dest, selector, noLocal));
  }

  public MessageConsumer createSharedConsumer(Topic topic, String name) throws JMSException
  {
    return consumer(topic, false, () -> m_session.createSharedConsumer(topic, name));
  }

  public MessageConsumer createSharedConsumer(Topic topic, String name, String selector)
    throws JMSException
  {
    return consumer(topic, false, () -> m_session.createSharedConsumer(topic, name, selector));
  }

  /** Returns the broker queue of the durable subscriber name of the topic topicName. */
  public static String subscriberQueue(String name, String topicName)
  {
    return BrokerJms.SUBSCRIBER_QUEUE_PREFIX + name + "." + topicName;
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
  {
    return createDurableSubscriber(topic, name, null, false);
  }

  /**
   * The durable subscriber name of topic: first and after each rollback a consumer with the
   * selector on the subscriber's queue (which makes the queue, and so the subscription, when it
   * is not there yet).
   */
  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector,
                                                 boolean noLocal)
    throws JMSException
  {
    Queue held = m_session.createQueue(subscriberQueue(name, topic.getTopicName()));
    return consumer(topic, held, noLocal, () -> m_session.createConsumer(held, selector));
  }

  public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException
  {
    return createDurableSubscriber(topic, name);
  }

  public MessageConsumer createDurableConsumer(Topic topic, String name, String selector,
                                               boolean noLocal)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, selector, noLocal);
  }

  public MessageConsumer createSharedDurableConsumer(Topic topic, String name)
    throws JMSException
  {
    return consumer(topic, false, () -> m_session.createSharedDurableConsumer(topic, name));
  }

  public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String selector)
    throws JMSException
  {
    return consumer(topic, false,
                    () -> m_session.createSharedDurableConsumer(topic, name, selector));
  }

  public QueueReceiver createReceiver(Queue queue) throws JMSException
  {
    return consumer(queue, false, () -> ((QueueSession)m_session).createReceiver(queue));
  }

  public QueueReceiver createReceiver(Queue queue, String selector) throws JMSException
  {
    return consumer(queue, false,
                    () -> ((QueueSession)m_session).createReceiver(queue, selector));
  }

  public TopicSubscriber createSubscriber(Topic topic) throws JMSException
  {
    return consumer(topic, false, () -> ((TopicSession)m_session).createSubscriber(topic));
  }

  public TopicSubscriber createSubscriber(Topic topic, String selector, boolean noLocal)
    throws JMSException
  {
    return consumer(topic, noLocal,
                    () -> ((TopicSession)m_session).createSubscriber(topic, selector, noLocal));
  }

  // producers and browsers

  public MessageProducer createProducer(Destination dest) throws JMSException
  {
    return m_session.createProducer(dest);
  }

  public QueueSender createSender(Queue queue) throws JMSException
  {
    return ((QueueSession)m_session).createSender(queue);
  }

  public TopicPublisher createPublisher(Topic topic) throws JMSException
  {
    return ((TopicSession)m_session).createPublisher(topic);
  }

  public QueueBrowser createBrowser(Queue queue) throws JMSException
  {
    return m_session.createBrowser(queue);
  }

  public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException
  {
    return m_session.createBrowser(queue, selector);
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException
  {
    return m_session.createTemporaryQueue();
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException
  {
    return m_session.createTemporaryTopic();
  }

  /**
   * Removes the durable subscriber name: its queues on the broker, with the messages in them.
   *
   * @throws InvalidDestinationException when there is no such subscriber
   */
  public void unsubscribe(String name) throws JMSException
  {
    ActiveMQConnection connection = ((ActiveMQSession)m_session).getConnection();
    Vector queues = brokerQueues(connection, subscriberQueue(name, ">"));
    if (queues.isEmpty())
      throw new InvalidDestinationException("no durable subscriber " + name);
    for (int i = 0; i < queues.size(); i++)
      connection.destroyDestination(new ActiveMQQueue((String)queues.elementAt(i)));
  }

  /**
   * Returns the names of the broker queues that match pattern, as the broker's statistics
   * plugin lists them (one map per queue, then an empty map), asked on a session of its own so
   * that this session's transaction is not touched.
   */
  private static Vector brokerQueues(ActiveMQConnection connection, String pattern)
    throws JMSException
  {
    Vector names = new Vector();
    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    try
    {
      TemporaryQueue replies = session.createTemporaryQueue();
      MessageConsumer consumer = session.createConsumer(replies);
      Message request = session.createMessage();
      request.setJMSReplyTo(replies);
      session.createProducer(session.createQueue(BrokerJms.statisticsQuery(pattern)))
        .send(request, DeliveryMode.NON_PERSISTENT, 4, 0);
      for (;;)
      {
        MapMessage reply = (MapMessage)consumer.receive(10000);
        if (reply == null)
          throw new JMSException("the broker does not list its queues; is it the stand-in "
                                 + "broker (stubs/broker.sh)?");
        if (!reply.itemExists("destinationName"))
          break;
        String dest = reply.getString("destinationName");
        names.add(dest.startsWith("queue://") ? dest.substring("queue://".length()) : dest);
      }
      consumer.close();
      replies.delete();
    }
    finally
    {
      session.close();
    }
    return names;
  }

  // messages

  public BytesMessage createBytesMessage() throws JMSException
  {
    return m_session.createBytesMessage();
  }

  public MapMessage createMapMessage() throws JMSException
  {
    return m_session.createMapMessage();
  }

  public Message createMessage() throws JMSException
  {
    return m_session.createMessage();
  }

  public ObjectMessage createObjectMessage() throws JMSException
  {
    return m_session.createObjectMessage();
  }

  public ObjectMessage createObjectMessage(Serializable object) throws JMSException
  {
    return m_session.createObjectMessage(object);
  }

  public StreamMessage createStreamMessage() throws JMSException
  {
    return m_session.createStreamMessage();
  }

  public TextMessage createTextMessage() throws JMSException
  {
    return m_session.createTextMessage();
  }

  public TextMessage createTextMessage(String text) throws JMSException
  {
    return m_session.createTextMessage(text);
  }

  // session state

  public boolean getTransacted() throws JMSException
  {
    return m_session.getTransacted();
  }

  public int getAcknowledgeMode() throws JMSException
  {
    return m_session.getAcknowledgeMode();
  }

  public void recover() throws JMSException
  {
    m_session.recover();
  }

  public MessageListener getMessageListener() throws JMSException
  {
    return m_session.getMessageListener();
  }

  public void setMessageListener(MessageListener listener) throws JMSException
  {
    m_session.setMessageListener(listener);
  }

  public void run()
  {
    m_session.run();
  }

  public String toString()
  {
    return m_session.toString();
  }
}

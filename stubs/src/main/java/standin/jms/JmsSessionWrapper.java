/*
 * Stand-in support for the JMS stand-ins (MQ JMS, and JMS over the database's queues): a JMS
 * session over an ActiveMQ session whose rollback gives messages back to the queue and whose
 * durable subscribers keep their messages in broker queues; a stand-in's subclass hands out its
 * own destination classes.
 */
package standin.jms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * The handler of a queue, topic and generic JMS session in one (a dynamic proxy) over an
 * ActiveMQ session, which takes every call but these. Destinations of any class that implements
 * javax.jms.Queue or Topic work with it: ActiveMQ takes them by name. A subclass answers
 * createQueue/createTopic with its own destination classes.
 * <ul>
 * <li>Consumers are wrapped (see JmsConsumerWrapper) and reopened after each rollback.</li>
 * <li>The durable subscriber &lt;name&gt; of a topic T (createDurableSubscriber,
 *     createDurableConsumer) is the broker queue SUBSCRIBER.&lt;name&gt;.T, into which the broker
 *     copies what is sent to T once the subscriber has been created (see
 *     BrokerJms.SUBSCRIBER_QUEUE_PREFIX), whatever the connection's client ID. Its selector is
 *     the consumer's, so a subscriber opened again with another selector keeps its pending
 *     messages (the broker's own durable subscriptions would drop them); noLocal has no effect.
 *     unsubscribe removes those queues.</li>
 * </ul>
 */
public class JmsSessionWrapper implements InvocationHandler
{
  protected final Session m_session;
  private final Vector    m_consumers = new Vector();

  protected JmsSessionWrapper(Session session)
  {
    m_session = session;
  }

  /**
   * Returns the ActiveMQ session as a queue, topic and generic session that a handler answers.
   */
  public static Session wrap(Session session)
  {
    return new JmsSessionWrapper(session).proxy(QueueSession.class, TopicSession.class);
  }

  /** Returns a session of the interfaces ifaces that this handler answers. */
  public Session proxy(Class... ifaces)
  {
    return (Session)Proxy.newProxyInstance(JmsSessionWrapper.class.getClassLoader(), ifaces,
                                           this);
  }

  /**
   * Calls method on target, throwing what it throws; equals of the proxy is identity.
   */
  static Object call(Object proxy, Object target, Method method, Object[] args) throws Throwable
  {
    if (method.getName().equals("equals") && method.getDeclaringClass() == Object.class)
      return Boolean.valueOf(proxy == args[0]);
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    if (name.equals("rollback"))
    {
      // the messages taken in the transaction go back to the broker for any consumer
      m_session.rollback();
      Object[] consumers = m_consumers.toArray();
      for (int i = 0; i < consumers.length; i++)
        ((JmsConsumerWrapper)consumers[i]).reopen();
      return null;
    }
    if (name.equals("close"))
    {
      m_consumers.clear();
      m_session.close();
      return null;
    }
    if (name.equals("unsubscribe"))
    {
      unsubscribe((String)args[0]);
      return null;
    }
    if (name.startsWith("createDurable"))
    {
      // a consumer with the selector on the subscriber's queue, which makes the queue, and so
      // the subscription, when it is not there yet
      Topic topic = (Topic)args[0];
      Queue held = m_session.createQueue(subscriberQueue((String)args[1], topic.getTopicName()));
      String selector = args.length > 2 ? (String)args[2] : null;
      return consumer(method, held, () -> m_session.createConsumer(held, selector));
    }
    if (MessageConsumer.class.isAssignableFrom(method.getReturnType()))
      return consumer(method, args[0] instanceof Queue ? (Queue)args[0] : null,
                      () -> (MessageConsumer)call(proxy, m_session, method, args));
    return call(proxy, m_session, method, args);
  }

  void forget(JmsConsumerWrapper consumer)
  {
    m_consumers.remove(consumer);
  }

  /**
   * Returns the consumer (of the type that method returns) that opener opens, first and after
   * each rollback, and whose messages the broker queue held keeps (null for a topic).
   */
  private Object consumer(Method method, Queue held, JmsConsumerWrapper.Opener opener)
    throws Throwable
  {
    JmsConsumerWrapper consumer = new JmsConsumerWrapper(this, held, opener);
    m_consumers.add(consumer);
    return Proxy.newProxyInstance(JmsSessionWrapper.class.getClassLoader(),
                                  new Class[] { method.getReturnType() }, consumer);
  }

  /** Returns the broker queue of the durable subscriber name of the topic topicName. */
  public static String subscriberQueue(String name, String topicName)
  {
    return BrokerJms.SUBSCRIBER_QUEUE_PREFIX + name + "." + topicName;
  }

  /**
   * Removes the durable subscriber name: its queues on the broker, with the messages in them.
   *
   * @throws InvalidDestinationException when there is no such subscriber
   */
  private void unsubscribe(String name) throws JMSException
  {
    ActiveMQConnection connection = ((ActiveMQSession)m_session).getConnection();
    Vector queues = BrokerJms.statistics(connection, subscriberQueue(name, ">"));
    if (queues.isEmpty())
      throw new InvalidDestinationException("no durable subscriber " + name);
    for (int i = 0; i < queues.size(); i++)
    {
      String dest = ((MapMessage)queues.elementAt(i)).getString("destinationName");
      connection.destroyDestination(new ActiveMQQueue(dest.startsWith("queue://")
                                                      ? dest.substring("queue://".length())
                                                      : dest));
    }
  }
}

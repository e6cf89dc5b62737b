/*
 * Stand-in support: the settings that name the stand-in broker (the ActiveMQ broker that stands
 * in for the MQ queue manager and the Rendezvous daemon) and the ActiveMQ connection factory
 * that every stand-in client (MQ classes, MQ JMS, JMS over the database's queues) connects with.
 */
package standin.jms;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQPrefetchPolicy;
import org.apache.activemq.RedeliveryPolicy;

/**
 * Broker settings and client connection factory for the stand-ins.
 * <p>
 * Settings (system property, else environment variable, else default):
 * <ul>
 * <li><code>standin.broker.port</code> / <code>STANDIN_BROKER_PORT</code>: the broker's TCP port
 *     on 127.0.0.1, default 61616;</li>
 * <li><code>standin.broker.data</code> / <code>STANDIN_BROKER_DATA</code>: the broker's data
 *     directory (KahaDB), default <code>target/broker-data</code>.</li>
 * </ul>
 */
public class BrokerJms
{
  /** The host the broker listens on, and the one a client without a host name uses. */
  public static final String HOST = "127.0.0.1";

  /**
   * The broker copies every message sent to a topic T into each queue named
   * <code>SUBSCRIBER.&lt;name&gt;.T</code> that exists (a virtual topic), so such a queue holds
   * what the subscriber &lt;name&gt; of T has yet to take: the durable subscribers of the JMS
   * stand-ins (see JmsSessionWrapper).
   */
  public static final String SUBSCRIBER_QUEUE_PREFIX = "SUBSCRIBER.";

  /**
   * Returns what the broker's statistics plugin (see standin.broker.StandinBroker) answers about
   * the queues whose names match pattern (a name, or one with ActiveMQ wildcards): one map
   * message per such queue (destinationName, size...). The plugin answers to the question's
   * JMSReplyTo with those maps, then an empty map. Asked on a session of its own, so that no
   * transaction of the connection is touched.
   *
   * @throws JMSException also when the broker does not answer (it is not the stand-in broker)
   */
  public static Vector statistics(Connection connection, String pattern) throws JMSException
  {
    Vector maps = new Vector();
    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    try
    {
      TemporaryQueue replies = session.createTemporaryQueue();
      MessageConsumer consumer = session.createConsumer(replies);
      Message request = session.createMessage();
      request.setJMSReplyTo(replies);
      session.createProducer(session.createQueue("ActiveMQ.Statistics.Destination" + pattern
                                                 + "ActiveMQ.Statistics.Destination.List.End"
                                                 + ".With.Null"))
        .send(request, DeliveryMode.NON_PERSISTENT, 4, 0);
      for (;;)
      {
        MapMessage reply = (MapMessage)consumer.receive(10000);
        if (reply == null)
          throw new JMSException("the broker does not answer queue inquiries; is it the "
                                 + "stand-in broker (stubs/broker.sh)?");
        if (!reply.itemExists("destinationName"))
          break;
        maps.add(reply);
      }
      consumer.close();
      replies.delete();
    }
    finally
    {
      session.close();
    }
    return maps;
  }

  /**
   * Returns a setting: the system property, else the environment variable, else the default.
   */
  public static String setting(String property, String envName, String dflt)
  {
    String value = System.getProperty(property);
    if (value == null || value.length() == 0)
      value = System.getenv(envName);
    if (value == null || value.length() == 0)
      value = dflt;
    return value;
  }

  /** The broker's port (<code>standin.broker.port</code>). */
  public static int port()
  {
    return Integer.parseInt(setting("standin.broker.port", "STANDIN_BROKER_PORT", "61616").trim());
  }

  /** The broker's data directory (<code>standin.broker.data</code>). */
  public static String dataDir()
  {
    return setting("standin.broker.data", "STANDIN_BROKER_DATA", "target/broker-data");
  }

  /**
   * Returns a connection factory for the broker at host:port. Queue and durable-subscriber
   * consumers pull one message at a time (prefetch 0), so a message that one session holds
   * uncommitted is seen by no other consumer; a rolled-back message is offered again at once and
   * as often as needed (no redelivery delay, no redelivery limit). A connection to a broker that
   * is not there fails at once.
   */
  public static ActiveMQConnectionFactory factory(String host, int port)
  {
    ActiveMQConnectionFactory factory =
      new ActiveMQConnectionFactory("tcp://" + host + ":" + port);

    ActiveMQPrefetchPolicy prefetch = new ActiveMQPrefetchPolicy();
    prefetch.setQueuePrefetch(0);
    prefetch.setDurableTopicPrefetch(0);
    factory.setPrefetchPolicy(prefetch);

    RedeliveryPolicy redelivery = new RedeliveryPolicy();
    redelivery.setMaximumRedeliveries(RedeliveryPolicy.NO_MAXIMUM_REDELIVERIES);
    redelivery.setInitialRedeliveryDelay(0);
    redelivery.setRedeliveryDelay(0);
    factory.setRedeliveryPolicy(redelivery);
    return factory;
  }

  /** Returns a connection factory for the broker named by the settings. */
  public static ActiveMQConnectionFactory factory()
  {
    return factory(HOST, port());
  }
}

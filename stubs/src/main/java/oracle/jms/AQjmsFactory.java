/*
 * Stand-in for the database client class AQjmsFactory (the vendor's JMS library is not used
 * here): the connection factories of JMS on the database's queues, whose messages travel through
 * the stand-in ActiveMQ broker and whose sessions reach the database through the stand-in driver
 * (see standin.jms.DbJmsConnectionFactory and DbJmsSession).
 */
package oracle.jms;

import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.sql.DataSource;

import standin.jms.DbJmsConnectionFactory;

/**
 * Connection factories for a database given by JDBC URL or by data source. Every session of
 * their connections is an AQjmsSession. (compliant changes nothing here.)
 */
public class AQjmsFactory
{
  /** Returns a queue connection factory for the database at the JDBC URL url. */
  public static QueueConnectionFactory getQueueConnectionFactory(String url, Properties info,
                                                                 boolean compliant)
    throws JMSException
  {
    return (QueueConnectionFactory)DbJmsConnectionFactory.create(url, info, null);
  }

  /** Returns a topic connection factory for the database at the JDBC URL url. */
  public static TopicConnectionFactory getTopicConnectionFactory(String url, Properties info,
                                                                 boolean compliant)
    throws JMSException
  {
    return (TopicConnectionFactory)DbJmsConnectionFactory.create(url, info, null);
  }

  /** Returns a connection factory (queues and topics) for the database at the JDBC URL url. */
  public static ConnectionFactory getConnectionFactory(String url, Properties info,
                                                       boolean compliant)
    throws JMSException
  {
    return (ConnectionFactory)DbJmsConnectionFactory.create(url, info, null);
  }

  /** Returns a queue connection factory for the database of the data source ds. */
  public static QueueConnectionFactory getQueueConnectionFactory(DataSource ds,
                                                                 boolean compliant)
    throws JMSException
  {
    return (QueueConnectionFactory)DbJmsConnectionFactory.create(null, null, ds);
  }

  /** Returns a topic connection factory for the database of the data source ds. */
  public static TopicConnectionFactory getTopicConnectionFactory(DataSource ds,
                                                                 boolean compliant)
    throws JMSException
  {
    return (TopicConnectionFactory)DbJmsConnectionFactory.create(null, null, ds);
  }

  /** Returns a connection factory (queues and topics) for the database of the data source ds. */
  public static ConnectionFactory getConnectionFactory(DataSource ds, boolean compliant)
    throws JMSException
  {
    return (ConnectionFactory)DbJmsConnectionFactory.create(null, null, ds);
  }
}

/*
 * Stand-in for the database client class AQjmsFactory (the vendor's JMS library is not used
 * here): the connection factories of JMS on the database's queues. Only the surface is here:
 * JMS on the database's queues over the stand-in broker is not written yet, so each factory
 * method fails with UnsupportedOperationException.
 */
package oracle.jms;

import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.sql.DataSource;

/**
 * Connection factories for a database given by JDBC URL or by data source.
 */
public class AQjmsFactory
{
  /** Returns a queue connection factory for the database at the JDBC URL url. */
  public static QueueConnectionFactory getQueueConnectionFactory(String url, Properties info,
                                                                 boolean compliant)
    throws JMSException
  {
    throw new UnsupportedOperationException("[jms] JMS on the database's queues is not yet "
                                            + "available: queue connection factory for " + url);
  }

  /** Returns a topic connection factory for the database at the JDBC URL url. */
  public static TopicConnectionFactory getTopicConnectionFactory(String url, Properties info,
                                                                 boolean compliant)
    throws JMSException
  {
    throw new UnsupportedOperationException("[jms] JMS on the database's queues is not yet "
                                            + "available: topic connection factory for " + url);
  }

  /** Returns a connection factory (queues and topics) for the database at the JDBC URL url. */
  public static ConnectionFactory getConnectionFactory(String url, Properties info,
                                                       boolean compliant)
    throws JMSException
  {
    throw new UnsupportedOperationException("[jms] JMS on the database's queues is not yet "
                                            + "available: connection factory for " + url);
  }

  /** Returns a queue connection factory for the database of the data source ds. */
  public static QueueConnectionFactory getQueueConnectionFactory(DataSource ds,
                                                                 boolean compliant)
    throws JMSException
  {
    throw new UnsupportedOperationException("[jms] JMS on the database's queues is not yet "
                                            + "available: queue connection factory for a data "
                                            + "source");
  }

  /** Returns a topic connection factory for the database of the data source ds. */
  public static TopicConnectionFactory getTopicConnectionFactory(DataSource ds,
                                                                 boolean compliant)
    throws JMSException
  {
    throw new UnsupportedOperationException("[jms] JMS on the database's queues is not yet "
                                            + "available: topic connection factory for a data "
                                            + "source");
  }

  /** Returns a connection factory (queues and topics) for the database of the data source ds. */
  public static ConnectionFactory getConnectionFactory(DataSource ds, boolean compliant)
    throws JMSException
  {
    throw new UnsupportedOperationException("[jms] JMS on the database's queues is not yet "
                                            + "available: connection factory for a data source");
  }
}

/*
 * Stand-in for the database client class AQjmsSession (the vendor's JMS library is not used
 * here): a JMS session on the database's queues, which the stand-in hands on to the stand-in
 * broker; it also gives a database connection for the project's catalogue queries.
 */
package oracle.jms;

import java.sql.Connection;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TopicSession;

/**
 * A session of JMS on the database's queues: a queue and topic session with a database
 * connection.
 */
public interface AQjmsSession extends QueueSession, TopicSession
{
  /** Returns the database connection that belongs to this session. */
  Connection getDBConnection() throws JMSException;
}

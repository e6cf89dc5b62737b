/*
 * Stand-in support for the JMS stand-ins (MQ JMS, and JMS over the database's queues): a JMS
 * connection over an ActiveMQ connection that hands out wrapped sessions (JmsSessionWrapper or a
 * stand-in's subclass of it).
 */
package standin.jms;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * A queue, topic and generic JMS connection in one, delegating to an ActiveMQ connection. Every
 * session it creates goes through wrapSession, which a stand-in overrides to return its own
 * JmsSessionWrapper subclass.
 */
public class JmsConnectionWrapper implements Connection, QueueConnection, TopicConnection
{
  protected final Connection m_connection;

  public JmsConnectionWrapper(Connection connection)
  {
    m_connection = connection;
  }

  /**
   * Wraps a session of the ActiveMQ connection.
   */
  protected JmsSessionWrapper wrapSession(Session session) throws JMSException
  {
    return new JmsSessionWrapper(session);
  }

  public Session createSession(boolean transacted, int ackMode) throws JMSException
  {
    return wrapSession(m_connection.createSession(transacted, ackMode));
  }

  public Session createSession(int mode) throws JMSException
  {
    return wrapSession(m_connection.createSession(mode));
  }

  public Session createSession() throws JMSException
  {
    return wrapSession(m_connection.createSession());
  }

  public QueueSession createQueueSession(boolean transacted, int ackMode) throws JMSException
  {
    return wrapSession(m_connection.createSession(transacted, ackMode));
  }

  public TopicSession createTopicSession(boolean transacted, int ackMode) throws JMSException
  {
    return wrapSession(m_connection.createSession(transacted, ackMode));
  }

  public String getClientID() throws JMSException
  {
    return m_connection.getClientID();
  }

  public void setClientID(String clientID) throws JMSException
  {
    m_connection.setClientID(clientID);
  }

  public ConnectionMetaData getMetaData() throws JMSException
  {
    return m_connection.getMetaData();
  }

  public ExceptionListener getExceptionListener() throws JMSException
  {
    return m_connection.getExceptionListener();
  }

  public void setExceptionListener(ExceptionListener listener) throws JMSException
  {
    m_connection.setExceptionListener(listener);
  }

  public void start() throws JMSException
  {
    m_connection.start();
  }

  public void stop() throws JMSException
  {
    m_connection.stop();
  }

  public void close() throws JMSException
  {
    m_connection.close();
  }

  public ConnectionConsumer createConnectionConsumer(Destination dest, String selector,
                                                     ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    return m_connection.createConnectionConsumer(dest, selector, pool, maxMessages);
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue, String selector,
                                                     ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    return m_connection.createConnectionConsumer(queue, selector, pool, maxMessages);
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic, String selector,
                                                     ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    return m_connection.createConnectionConsumer(topic, selector, pool, maxMessages);
  }

  public ConnectionConsumer createSharedConnectionConsumer(Topic topic, String name,
                                                           String selector,
                                                           ServerSessionPool pool,
                                                           int maxMessages)
    throws JMSException
  {
    return m_connection.createSharedConnectionConsumer(topic, name, selector, pool, maxMessages);
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name,
                                                            String selector,
                                                            ServerSessionPool pool,
                                                            int maxMessages)
    throws JMSException
  {
    return m_connection.createDurableConnectionConsumer(topic, name, selector, pool,
                                                        maxMessages);
  }

  public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic, String name,
                                                                  String selector,
                                                                  ServerSessionPool pool,
                                                                  int maxMessages)
    throws JMSException
  {
    return m_connection.createSharedDurableConnectionConsumer(topic, name, selector, pool,
                                                              maxMessages);
  }
}

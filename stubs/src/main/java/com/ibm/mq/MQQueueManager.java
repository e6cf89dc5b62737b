/*
 * Stand-in for the MQ client class MQQueueManager (the MQ client library cannot run here): a
 * connection to the stand-in ActiveMQ broker, whose queues are the queue manager's queues and
 * whose transacted session is its syncpoint.
 */
package com.ibm.mq;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

import standin.jms.BrokerJms;

/**
 * A connection to the queue manager, that is to the stand-in broker. With the connection
 * property transport "MQSeries Client" it connects to the broker at the properties hostname
 * and port (default 1414); in bindings mode (no host name) to the broker named by the stand-in
 * settings (127.0.0.1 and standin.broker.port). The queue manager name is only reported: the
 * broker is one queue manager.
 * <p>
 * Gets and puts under syncpoint go through one transacted session, which commit commits and
 * backout rolls back; other gets and puts go through a session of their own and take effect at
 * once. The broker's statistics plugin (see standin.broker.StandinBroker) tells which queues
 * exist and how deep they are.
 */
public class MQQueueManager
{
  private final String        m_brokerUrl;
  private ActiveMQConnection  m_connection;
  private boolean             m_connected;
  private final Vector        m_queues = new Vector();

  Session                     m_txSession;
  Session                     m_session;
  MessageProducer             m_txProducer;
  MessageProducer             m_producer;

  public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException
  {
    String host = (String)properties.get("hostname");
    Integer port = (Integer)properties.get("port");
    boolean client = host != null && !"MQSeries Bindings".equals(properties.get("transport"));
    ActiveMQConnectionFactory factory;
    if (client)
      factory = BrokerJms.factory(host, port != null ? port.intValue() : 1414);
    else
      factory = BrokerJms.factory();
    m_brokerUrl = factory.getBrokerURL();
    try
    {
      m_connection = (ActiveMQConnection)
        factory.createConnection((String)properties.get("userID"),
                                 (String)properties.get("password"));
      m_connection.start();
      m_txSession = m_connection.createSession(true, Session.SESSION_TRANSACTED);
      m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      m_txProducer = m_txSession.createProducer(null);
      m_producer = m_session.createProducer(null);
    }
    catch (JMSException e)
    {
      if (m_connection != null)
      {
        try { m_connection.close(); }
        catch (JMSException ce) { /* the connect failure is what is reported */ }
      }
      throw new MQException(2, 2059, "queue manager " + queueManagerName +
                            ": the broker at " + m_brokerUrl +
                            " is not available", e);
    }
    m_connected = true;
  }

  /**
   * Opens a queue that the broker has. A queue the broker does not know fails with 2085: a
   * queue is made on the broker with stubs/mq.sh define, never by opening it.
   */
  public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName,
                             String dynamicQueueName, String alternateUserId)
    throws MQException
  {
    if (depth(queueName) < 0)
      throw new MQException(2, 2085, "unknown queue " + queueName);
    MQQueue queue = new MQQueue(this, queueName, openOptions);
    m_queues.add(queue);
    return queue;
  }

  /** Commits every get and put made under syncpoint on this connection. */
  public void commit() throws MQException
  {
    try
    {
      m_txSession.commit();
    }
    catch (JMSException e)
    {
      throw failure(e, "commit");
    }
  }

  /**
   * Backs out every get and put made under syncpoint on this connection: puts are dropped and
   * the messages got go back to their queues, their backout count raised, for any reader.
   */
  public void backout() throws MQException
  {
    try
    {
      m_txSession.rollback();
      Object[] queues = m_queues.toArray();
      for (int i = 0; i < queues.length; i++)
        ((MQQueue)queues[i]).releaseBackedOut();
    }
    catch (JMSException e)
    {
      throw failure(e, "backout");
    }
  }

  /** Disconnects; work not committed is backed out. */
  public void disconnect() throws MQException
  {
    m_connected = false;
    m_queues.clear();
    try
    {
      m_connection.close();
    }
    catch (JMSException e)
    {
      throw failure(e, "disconnect");
    }
  }

  public boolean isConnected()
  {
    return m_connected;
  }

  void forget(MQQueue queue)
  {
    m_queues.remove(queue);
  }

  /**
   * The MQException for a failed broker call: 2009 once the connection is broken or closed,
   * else 2195.
   */
  MQException failure(JMSException e, String what)
  {
    if (m_connection.isTransportFailed() || m_connection.isClosed())
      return new MQException(2, 2009, what + ": connection to the broker broken", e);
    return new MQException(2, 2195, what + ": " + e.getMessage(), e);
  }

  /**
   * The number of messages on the broker queue, or -1 if the broker has no such queue, as the
   * broker's statistics plugin tells.
   */
  long depth(String queueName) throws MQException
  {
    try
    {
      Vector maps = BrokerJms.statistics(m_connection, queueName);
      return maps.isEmpty() ? -1 : ((MapMessage)maps.lastElement()).getLong("size");
    }
    catch (JMSException e)
    {
      throw failure(e, "inquire " + queueName);
    }
  }
}

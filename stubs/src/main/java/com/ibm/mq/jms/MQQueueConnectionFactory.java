/*
 * Stand-in for the MQ JMS class MQQueueConnectionFactory (the MQ client library cannot run
 * here): queue connections to the stand-in ActiveMQ broker (see MQConnectionFactory).
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * An MQ JMS queue connection factory.
 */
public class MQQueueConnectionFactory extends MQConnectionFactory
  implements QueueConnectionFactory
{
  public MQQueueConnectionFactory()
  {
  }

  public QueueConnection createQueueConnection() throws JMSException
  {
    return (QueueConnection)createConnection();
  }

  public QueueConnection createQueueConnection(String user, String password)
    throws JMSException
  {
    return (QueueConnection)createConnection(user, password);
  }
}

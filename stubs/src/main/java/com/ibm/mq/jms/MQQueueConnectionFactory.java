/*
 * Stand-in for the MQ JMS class MQQueueConnectionFactory (the MQ client library cannot run
 * here): queue connections to the stand-in ActiveMQ broker (see MQConnectionFactory).
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

/**
 * An MQ JMS queue connection factory.
 */
public class MQQueueConnectionFactory extends MQConnectionFactory
{
  public MQQueueConnectionFactory()
  {
  }

  public QueueConnection createQueueConnection(String user, String password)
    throws JMSException
  {
    return (QueueConnection)createConnection(user, password);
  }
}

/*
 * Stand-in for the MQ JMS class MQQueue (the MQ client library cannot run here): a JMS queue
 * named like the MQ queue; over the stand-in ActiveMQ broker it is the broker queue of that name.
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * An MQ JMS queue, made by the stand-in sessions' createQueue.
 */
public class MQQueue extends MQDestination implements Queue
{
  public MQQueue(String name)
  {
    super(name);
  }

  public String getQueueName() throws JMSException
  {
    return m_name;
  }
}

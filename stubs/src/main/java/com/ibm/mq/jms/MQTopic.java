/*
 * Stand-in for the MQ JMS class MQTopic (the MQ client library cannot run here): a JMS topic
 * named like the MQ topic; over the stand-in ActiveMQ broker it is the broker topic of that name.
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * An MQ JMS topic, made by the stand-in sessions' createTopic. The broker keeps durable
 * subscriptions itself, so the durable subscriber queue is accepted and ignored.
 */
public class MQTopic extends MQDestination implements Topic
{
  public MQTopic(String name)
  {
    super(name);
  }

  public String getTopicName() throws JMSException
  {
    return m_name;
  }

  public void setBrokerDurSubQueue(String queue) throws JMSException
  {
  }
}

/*
 * Stand-in for the MQ JMS class MQTopicConnectionFactory (the MQ client library cannot run
 * here): topic connections to the stand-in ActiveMQ broker (see MQConnectionFactory).
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

/**
 * An MQ JMS topic connection factory. The broker keeps topics and durable subscriptions
 * itself, so the publish/subscribe broker settings are accepted and ignored.
 */
public class MQTopicConnectionFactory extends MQConnectionFactory
{
  public MQTopicConnectionFactory()
  {
  }

  public void setSubscriptionStore(int store) throws JMSException
  {
  }

  public void setBrokerControlQueue(String queue) throws JMSException
  {
  }

  public void setBrokerPubQueue(String queue) throws JMSException
  {
  }

  public void setBrokerSubQueue(String queue) throws JMSException
  {
  }

  public void setBrokerQueueManager(String queueManager) throws JMSException
  {
  }

  public void setBrokerVersion(int version) throws JMSException
  {
  }

  public void setPubAckInterval(int interval) throws JMSException
  {
  }

  public TopicConnection createTopicConnection(String user, String password)
    throws JMSException
  {
    return (TopicConnection)createConnection(user, password);
  }
}

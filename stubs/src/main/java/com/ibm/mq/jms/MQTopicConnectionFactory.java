/*
 * Stand-in for the MQ JMS class MQTopicConnectionFactory (the MQ client library cannot run
 * here): topic connections to the stand-in ActiveMQ broker (see MQConnectionFactory).
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

/**
 * An MQ JMS topic connection factory. The broker keeps topics and durable subscriptions
 * itself, so the publish/subscribe broker settings are only kept with the factory.
 */
public class MQTopicConnectionFactory extends MQConnectionFactory
{
  private int    m_subscriptionStore;
  private String m_brokerControlQueue;
  private String m_brokerPubQueue;
  private String m_brokerSubQueue;
  private String m_brokerQueueManager;
  private int    m_brokerVersion;
  private int    m_pubAckInterval;

  public MQTopicConnectionFactory()
  {
  }

  public void setSubscriptionStore(int store) throws JMSException
  {
    m_subscriptionStore = store;
  }

  public void setBrokerControlQueue(String queue) throws JMSException
  {
    m_brokerControlQueue = queue;
  }

  public void setBrokerPubQueue(String queue) throws JMSException
  {
    m_brokerPubQueue = queue;
  }

  public void setBrokerSubQueue(String queue) throws JMSException
  {
    m_brokerSubQueue = queue;
  }

  public void setBrokerQueueManager(String queueManager) throws JMSException
  {
    m_brokerQueueManager = queueManager;
  }

  public void setBrokerVersion(int version) throws JMSException
  {
    m_brokerVersion = version;
  }

  public void setPubAckInterval(int interval) throws JMSException
  {
    m_pubAckInterval = interval;
  }

  public TopicConnection createTopicConnection(String user, String password)
    throws JMSException
  {
    return (TopicConnection)createConnection(user, password);
  }
}

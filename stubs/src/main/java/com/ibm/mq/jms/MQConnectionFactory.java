/*
 * Stand-in for the MQ JMS class MQConnectionFactory (the MQ client library cannot run here):
 * JMS connections to the stand-in ActiveMQ broker at the factory's host and port, whose
 * sessions hand out com.ibm.mq.jms.MQQueue and MQTopic destinations.
 */
package com.ibm.mq.jms;

import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;

import standin.jms.BrokerJms;
import standin.jms.JmsConnectionWrapper;
import standin.jms.JmsSessionWrapper;

/**
 * An MQ JMS connection factory. Its createConnection with user and password connects with client
 * transport (1) to the broker at the host name and port (default 1414), with bindings transport
 * (0, the default) to the broker named by the stand-in settings (127.0.0.1 and
 * standin.broker.port), and gives the connection the client id. Channel, queue manager, CCSID
 * and exits are accepted and ignored: the broker has no channels and one queue manager. The
 * JMS members the project does not call are those of the ActiveMQ factory it extends.
 */
public class MQConnectionFactory extends ActiveMQConnectionFactory
{
  private String m_clientId;
  private int    m_transportType;
  private String m_hostName = "localhost";
  private int    m_port = 1414;

  public MQConnectionFactory()
  {
  }

  public void setClientId(String clientId) throws JMSException
  {
    m_clientId = clientId;
  }

  public void setTransportType(int transportType) throws JMSException
  {
    m_transportType = transportType;
  }

  public void setHostName(String hostName) throws JMSException
  {
    m_hostName = hostName;
  }

  public void setPort(int port) throws JMSException
  {
    m_port = port;
  }

  public void setChannel(String channel) throws JMSException
  {
  }

  public void setCCSID(int ccsid) throws JMSException
  {
  }

  public void setQueueManager(String queueManager) throws JMSException
  {
  }

  public void setReceiveExit(String receiveExit) throws JMSException
  {
  }

  public void setReceiveExitInit(String receiveExitInit) throws JMSException
  {
  }

  public void setSecurityExit(String securityExit) throws JMSException
  {
  }

  public void setSecurityExitInit(String securityExitInit) throws JMSException
  {
  }

  public void setSendExit(String sendExit) throws JMSException
  {
  }

  public void setSendExitInit(String sendExitInit) throws JMSException
  {
  }

  public Connection createConnection(String user, String password) throws JMSException
  {
    ActiveMQConnectionFactory factory;
    if (m_transportType == 1)
      factory = BrokerJms.factory(m_hostName, m_port);
    else
      factory = BrokerJms.factory();
    if (m_clientId != null)
      factory.setClientID(m_clientId);
    // its sessions make MQ JMS destinations
    return JmsConnectionWrapper.wrap(factory.createConnection(user, password),
                                     session -> new JmsSessionWrapper(session)
    {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
        if (method.getName().equals("createQueue"))
          return new MQQueue((String)args[0]);
        if (method.getName().equals("createTopic"))
          return new MQTopic((String)args[0]);
        return super.invoke(proxy, method, args);
      }
    }.proxy(QueueSession.class, TopicSession.class));
  }
}

/*
 * Stand-in for the MQ JMS class MQDestination (the MQ client library cannot run here): the
 * common base of the MQ JMS queue and topic, which accepts the settings the project makes on a
 * destination. The destinations are used over the stand-in ActiveMQ broker, which takes them
 * by name.
 */
package com.ibm.mq.jms;

import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * An MQ JMS destination: a name. The target client (1 = a plain MQ application, so no JMS
 * header) and the character set are accepted and ignored: the stand-in broker carries JMS
 * messages as they are, and the stand-in MQ classes read them either way.
 */
public class MQDestination implements Destination
{
  protected final String m_name;

  protected MQDestination(String name)
  {
    m_name = name;
  }

  public void setTargetClient(int targetClient) throws JMSException
  {
  }

  public void setCCSID(int ccsid) throws JMSException
  {
  }

  public String toString()
  {
    return m_name;
  }
}

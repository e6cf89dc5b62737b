/*
 * Stand-in support for JMS on the database's queues (oracle.jms): a multiple-consumer queue of
 * the database as a JMS Topic, which is the broker topic of the same full name.
 */
package standin.jms;

import javax.jms.Topic;

/**
 * A JMS topic of the database: its full name (SCHEMA.NAME, upper case), which names the broker
 * topic, and the payload type of its queue table (e.g. SYS.AQ$_JMS_MESSAGE).
 */
public class DbTopic implements Topic
{
  private final String m_name;
  private final String m_payloadType;

  DbTopic(String name, String payloadType)
  {
    m_name = name;
    m_payloadType = payloadType;
  }

  public String getTopicName()
  {
    return m_name;
  }

  /** Returns the payload type of the topic's queue table. */
  public String getPayloadType()
  {
    return m_payloadType;
  }

  public String toString()
  {
    return m_name;
  }
}

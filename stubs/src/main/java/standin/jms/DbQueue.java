/*
 * Stand-in support for JMS on the database's queues (oracle.jms): a single-consumer queue of the
 * database as a JMS Queue, which is the broker queue of the same full name.
 */
package standin.jms;

import javax.jms.Queue;

/**
 * A JMS queue of the database: its full name (SCHEMA.NAME, upper case), which names the broker
 * queue, and the payload type of its queue table (e.g. SYS.AQ$_JMS_TEXT_MESSAGE).
 */
public class DbQueue implements Queue
{
  private final String m_name;
  private final String m_payloadType;

  DbQueue(String name, String payloadType)
  {
    m_name = name;
    m_payloadType = payloadType;
  }

  public String getQueueName()
  {
    return m_name;
  }

  /** Returns the payload type of the queue's queue table. */
  public String getPayloadType()
  {
    return m_payloadType;
  }

  public String toString()
  {
    return m_name;
  }
}

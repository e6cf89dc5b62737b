/*
 * Holds one queue's name, owner, queue table, id and type code, set once in the constructor and
 * never changed; three getters expose name, owner and table, and toTraceString joins all five into
 * one line, qualifying the queue name with its owner through AQUtil.fullName.
 */
package oracle.mgw.drivers.aq;

/**
 * Description of an AQ queue as read from ALL_QUEUES.
 */
public class QueueData
{
  private String m_name;
  private String m_owner;
  private String m_qtable;
  private long   m_qid;
  /** 1 normal, 2 exception, 3 non-persistent queue, 0 other */
  private int    m_qtype;


  public QueueData(String name, String owner, String queueTable, long qid, int qtype)
  {
    m_name = name;
    m_owner = owner;
    m_qtable = queueTable;
    m_qid = qid;
    m_qtype = qtype;
  }

  public String getQueueName()
  {
    return m_name;
  }

  public String getOwner()
  {
    return m_owner;
  }

  public String getQueueTable()
  {
    return m_qtable;
  }

  public String toTraceString()
  {
    // Only the queue name is owner-qualified here; the queue table is printed as stored.
    return new StringBuffer(200)
      .append("queue: ").append(AQUtil.fullName(m_owner, m_name))
      .append(", queue table: ").append(m_qtable)
      .append(", qid: ").append(m_qid)
      .append(", queue type: ").append(m_qtype)
      .toString();
  }
}

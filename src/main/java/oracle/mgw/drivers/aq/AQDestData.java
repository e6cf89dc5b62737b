package oracle.mgw.drivers.aq;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.MsgLink;

/**
 * An AQ queue registered with a link: its schema, name, queue table and payload type, plus a cache
 * of the SubscriberData of its subscribers. A queue of a multiple-consumer queue table is a topic.
 */
public class AQDestData extends DestData
{
  private String    m_qname;
  private String    m_schema;
  private String    m_qtable;
  private String    m_payloadType;
  /** subscriber name -> SubscriberData */
  private Hashtable m_subData = new Hashtable();


  public AQDestData(DestParams dParams, MsgLink link, String qname, String schema, String qtable,
                    String payloadType, boolean isTx, boolean isTopic)
  {
    super(dParams, link, isTx, isTopic);
    m_qname = qname;
    m_schema = schema;
    m_qtable = qtable;
    m_payloadType = payloadType;
  }


  /** Returns "SCHEMA.QUEUE", the name the queue procedures take. */
  public String getFullName()
  {
    return AQUtil.fullName(m_schema, m_qname);
  }

  public String getSchema()
  {
    return m_schema;
  }

  public String getQueueTable()
  {
    return m_qtable;
  }

  public String getQueueName()
  {
    return m_qname;
  }

  /** Returns "RAW" or the schema-qualified object type of the payload. */
  public String getPayloadType()
  {
    return m_payloadType;
  }


  /** Returns the cached data of the named subscriber, or null if not cached. */
  public SubscriberData getSubData(String subName)
  {
    return (null == subName) ? null : (SubscriberData) m_subData.get(subName);
  }

  /** Caches the data of a subscriber under its agent name. */
  public void putSubData(SubscriberData subData)
  {
    m_subData.put(subData.getAgentName(), subData);
  }

  public void removeSubData(String subName)
  {
    if (null != subName)
      m_subData.remove(subName);
  }

  public void clearSubData()
  {
    m_subData.clear();
  }


  public String toTraceString()
  {
    return new StringBuffer(300)
      .append("AQ destination: ").append(getDestParams().getNativeName())
      .append("\n queue       : ").append(getFullName())
      .append("\n queue table : ").append(m_qtable)
      .append("\n payload     : ").append(m_payloadType)
      .append("\n isTopic     : ").append(isTopic())
      .append("\n isTx        : ").append(isTransactional())
      .toString();
  }
}

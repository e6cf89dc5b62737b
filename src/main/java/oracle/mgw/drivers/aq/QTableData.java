package oracle.mgw.drivers.aq;

/**
 * Description of an AQ queue table as read from ALL_QUEUE_TABLES.
 */
public class QTableData
{
  private String  m_qtable;
  private String  m_owner;
  /** 1 variant, 2 object, 3 raw */
  private int     m_payloadType;
  private String  m_objectType;
  private boolean m_multipleConsumers;
  private boolean m_txMsgGrouping;
  private String  m_sortOrder;
  private String  m_compatible;


  public QTableData(String queueTable, String owner, int payloadType, String objectTypeName,
                    boolean multipleConsumers, boolean txMsgGrouping, String sortOrder,
                    String compatible)
  {
    m_qtable = queueTable;
    m_owner = owner;
    m_payloadType = payloadType;
    m_objectType = objectTypeName;
    m_multipleConsumers = multipleConsumers;
    m_txMsgGrouping = txMsgGrouping;
    m_sortOrder = sortOrder;
    m_compatible = compatible;
  }

  /** Returns "RAW" for a RAW queue table, else the schema-qualified object type. */
  public String getPayloadObjectType()
  {
    return m_objectType;
  }

  /** True for a multiple-consumer queue table, whose queues are topics. */
  public boolean isMultipleConsumers()
  {
    return m_multipleConsumers;
  }

  public String toTraceString()
  {
    return new StringBuffer(300)
      .append("queue table: ").append(AQUtil.fullName(m_owner, m_qtable))
      .append(", payload type: ").append(m_payloadType)
      .append(", object type: ").append(m_objectType)
      .append(", multiple consumers: ").append(m_multipleConsumers)
      .append(", tx grouping: ").append(m_txMsgGrouping)
      .append(", sort order: ").append(m_sortOrder)
      .append(", compatible: ").append(m_compatible)
      .toString();
  }
}

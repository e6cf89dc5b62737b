package oracle.mgw.drivers.aq;

/**
 * Description of a subscriber (agent) of a multiple-consumer queue as read from the queue table's
 * subscriber view.
 */
class SubscriberData
{
  private long   m_subscriberId;
  private String m_queueName;
  private String m_agentName;
  private String m_agentAddress;
  private int    m_protocol;
  private int    m_subscriberType;
  private String m_transName;
  private String m_ruleName;


  /**
   * @param queueName the schema-qualified queue name
   */
  SubscriberData(long subscriberId, String queueName, String agentName, String agentAddress,
                 int protocol, int subscriberType, String transName, String ruleName)
  {
    m_subscriberId = subscriberId;
    m_queueName = queueName;
    m_agentName = agentName;
    m_agentAddress = agentAddress;
    m_protocol = protocol;
    m_subscriberType = subscriberType;
    m_transName = transName;
    m_ruleName = ruleName;
  }

  /** Returns the subscriber (agent) name, the key of the AQDestData cache. */
  String getAgentName()
  {
    return m_agentName;
  }

  /** True when the subscriber has a rule (a message filter). */
  boolean hasRule()
  {
    return null != m_ruleName;
  }

  String toTraceString()
  {
    return new StringBuffer(300)
      .append("subscriber: ").append(m_agentName)
      .append(", queue: ").append(m_queueName)
      .append(", id: ").append(m_subscriberId)
      .append(", address: ").append(m_agentAddress)
      .append(", protocol: ").append(m_protocol)
      .append(", type: ").append(m_subscriberType)
      .append(", transformation: ").append(m_transName)
      .append(", rule: ").append(m_ruleName)
      .toString();
  }
}

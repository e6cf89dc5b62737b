package oracle.mgw.common;

/**
 * A propagation schedule as configured: GUID, schedule ID, source and destination queues,
 * latency in seconds (null for the default), direction and whether it is enabled.
 */
public class SchParams
{
  private String m_guid;
  private String m_scheduleID;
  private String m_srcQueueName;
  private String m_destQueueName;
  private Integer m_latency;
  private boolean m_isInbound;
  private boolean m_isEnabled;

  public SchParams(String guid, String scheduleID, String srcQueueName, String destQueueName,
                   Integer latency, boolean isInbound, boolean isEnabled)
  {
    m_guid = guid;
    m_scheduleID = scheduleID;
    m_srcQueueName = srcQueueName;
    m_destQueueName = destQueueName;
    m_latency = latency;
    m_isInbound = isInbound;
    m_isEnabled = isEnabled;
  }

  public String getGuid()
  {
    return(m_guid);
  }

  public String getScheduleID()
  {
    return(m_scheduleID);
  }

  public String getSrcQueueName()
  {
    return(m_srcQueueName);
  }

  public String getDestQueueName()
  {
    return(m_destQueueName);
  }

  public Integer getLatency()
  {
    return(m_latency);
  }

  public boolean isInbound()
  {
    return(m_isInbound);
  }

  public boolean isEnabled()
  {
    return(m_isEnabled);
  }
}

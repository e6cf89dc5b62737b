package oracle.mgw.common;

/**
 * A queue registered with a link: its parameters, the link, whether operations on it are
 * transactional and whether it is a topic. Drivers extend it with their own data.
 */
public class DestData
{
  private DestParams m_destParams;
  private MsgLink m_link;
  private boolean m_isTransactional;
  private boolean m_isTopic;

  public DestData(DestParams destParams, MsgLink link, boolean isTransactional, boolean isTopic)
  {
    m_destParams = destParams;
    m_link = link;
    m_isTransactional = isTransactional;
    m_isTopic = isTopic;
  }

  public DestParams getDestParams()
  {
    return(m_destParams);
  }

  public String getDestID()
  {
    return(m_destParams.getDestID());
  }

  public MsgLink getLink()
  {
    return(m_link);
  }

  public boolean isTransactional()
  {
    return(m_isTransactional);
  }

  public boolean isTopic()
  {
    return(m_isTopic);
  }
}

package oracle.mgw.common;

import java.util.Hashtable;

/**
 * A registered queue as configured: its GUID, name (destination ID), link, the queue's name in
 * the messaging system (native name), whether it is a topic (null if not said) and its options.
 */
public class DestParams
{
  private String m_guid;
  private String m_destID;
  private String m_linkName;
  private String m_nativeName;
  private Boolean m_isTopic;
  private Hashtable m_options;

  public DestParams(String guid, String destID, String linkName, String nativeName,
                    Boolean isTopic, Hashtable options)
  {
    m_guid = guid;
    m_destID = destID;
    m_linkName = linkName;
    m_nativeName = nativeName;
    m_isTopic = isTopic;
    m_options = options;
  }

  public String getGuid()
  {
    return(m_guid);
  }

  public String getDestID()
  {
    return(m_destID);
  }

  public String getLinkName()
  {
    return(m_linkName);
  }

  public String getNativeName()
  {
    return(m_nativeName);
  }

  public Boolean isTopic()
  {
    return(m_isTopic);
  }

  public Hashtable getOptions()
  {
    return(m_options);
  }
}

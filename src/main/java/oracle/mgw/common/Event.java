package oracle.mgw.common;

/**
 * An event handed to the agent's managers and links: a type (1 periodic, 2 named event from a
 * manager-event notification), a name and optional data (for type 2 a Hashtable of options).
 */
public class Event
{
  private int m_type;
  private String m_name;
  private Object m_data;

  public Event(int type, String name, Object data)
  {
    m_type = type;
    m_name = name;
    m_data = data;
  }

  public int getEventType()
  {
    return(m_type);
  }

  // event names are matched ignoring case
  public boolean isEventName(String name)
  {
    return(null != m_name && m_name.equalsIgnoreCase(name));
  }

  public Object getEventData()
  {
    return(m_data);
  }

  public String trcString()
  {
    return(new StringBuffer().append("type=").append(m_type)
           .append(", name=").append(m_name)
           .append(", data=").append(m_data).toString());
  }
}

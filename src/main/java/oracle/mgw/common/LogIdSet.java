/*
 * Holds four IDs fixed at construction and a use counter that starts at zero; incRefCount and
 * decRefCount each change the counter by one and return the new value.
 */
package oracle.mgw.common;

/**
 * The producer, consumer and browser IDs a link registered for one log queue and job, shared by
 * reference count.
 */
public class LogIdSet
{
  private String m_id;
  private String m_producerId;
  private String m_consumerId;
  private String m_browserId;
  /**
   * Has no lower bound and no lock, so callers must pair each decrement with an earlier increment.
   */
  private int m_refCount;

  public LogIdSet(String id, String producerId, String consumerId, String browserId)
  {
    m_id = id;
    m_producerId = producerId;
    m_consumerId = consumerId;
    m_browserId = browserId;
    m_refCount = 0;
  }

  public String getId()
  {
    return(m_id);
  }

  public String getProducerId()
  {
    return(m_producerId);
  }

  public String getConsumerId()
  {
    return(m_consumerId);
  }

  public String getBrowserId()
  {
    return(m_browserId);
  }

  public int incRefCount()
  {
    // Pre-increment returns the updated count, e.g. a fresh set gives 1 on its first call.
    return(++m_refCount);
  }

  public int decRefCount()
  {
    // Returns the count after the decrement, so 0 means the last user has released the set.
    return(--m_refCount);
  }

  public String toTraceString()
  {
    return(new StringBuffer().append("id=").append(m_id)
           .append(", producer=").append(m_producerId)
           .append(", consumer=").append(m_consumerId)
           .append(", browser=").append(m_browserId)
           .append(", refCount=").append(m_refCount).toString());
  }
}

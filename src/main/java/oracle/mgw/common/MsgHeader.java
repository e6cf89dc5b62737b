package oracle.mgw.common;

import java.sql.Timestamp;

/**
 * The queue header of a message as the database's queues know it: priority, expiration in
 * seconds (-1 never), correlation ID, delay in seconds, exception queue, enqueue time and
 * original message ID. Messages from other systems get one filled with their nearest values.
 */
public class MsgHeader
{
  private int m_priority;
  private int m_expiration;
  private String m_correlationId;
  private int m_delay;
  private String m_exceptionQueue;
  private Timestamp m_enqueueTime;
  private MessageID m_originalMsgID;

  public MsgHeader(int priority, int expiration, String correlationId, int delay,
                   String exceptionQueue, Timestamp enqueueTime, MessageID originalMsgID)
  {
    m_priority = priority;
    m_expiration = expiration;
    m_correlationId = correlationId;
    m_delay = delay;
    m_exceptionQueue = exceptionQueue;
    m_enqueueTime = enqueueTime;
    m_originalMsgID = originalMsgID;
  }

  public int getPriority()
  {
    return(m_priority);
  }

  public void setPriority(int priority)
  {
    m_priority = priority;
  }

  public int getExpiration()
  {
    return(m_expiration);
  }

  public void setExpiration(int expiration)
  {
    m_expiration = expiration;
  }

  public String getCorrelationId()
  {
    return(m_correlationId);
  }

  public void setCorrelationId(String correlationId)
  {
    m_correlationId = correlationId;
  }

  public int getDelay()
  {
    return(m_delay);
  }

  public void setDelay(int delay)
  {
    m_delay = delay;
  }

  public String getExceptionQueue()
  {
    return(m_exceptionQueue);
  }

  public void setExceptionQueue(String exceptionQueue)
  {
    m_exceptionQueue = exceptionQueue;
  }

  public Timestamp getEnqueueTime()
  {
    return(m_enqueueTime);
  }

  public MessageID getOriginalMsgID()
  {
    return(m_originalMsgID);
  }
}

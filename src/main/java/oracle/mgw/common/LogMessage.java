package oracle.mgw.common;

/**
 * A log record as a message: the record's bytes and the job it belongs to. Log messages are
 * persistent and never expire.
 */
public class LogMessage implements Message
{
  private MessageID m_msgId;
  private byte[] m_rawLog;
  private String m_jobId;

  // a log record to be sent
  public LogMessage(byte[] rawLog, String jobId)
  {
    this(null, rawLog, jobId);
  }

  // a log record received under msgId
  public LogMessage(MessageID msgId, byte[] rawLog, String jobId)
  {
    m_msgId = msgId;
    m_rawLog = rawLog;
    m_jobId = jobId;
  }

  public MessageID getMsgId()
  {
    return(m_msgId);
  }

  public byte[] getRawLog()
  {
    return(m_rawLog);
  }

  public String getJobId()
  {
    return(m_jobId);
  }

  public boolean isPersistent()
  {
    return(true);
  }

  public boolean expires()
  {
    return(false);
  }

  public int size()
  {
    return((null == m_rawLog) ? 0 : m_rawLog.length);
  }
}

package oracle.mgw.common;

/**
 * Base of the agent's checked exceptions: an MGW message code, its reason text and the
 * exception that caused it (the linked exception), if any.
 */
public class MGWException extends Exception
{
  private int m_code;
  private String m_reason;

  public MGWException(int code, String reason, Throwable linked)
  {
    super(makeMessage(code, reason), linked);
    m_code = code;
    m_reason = reason;
  }

  public int getCode()
  {
    return(m_code);
  }

  public String getReason()
  {
    return(m_reason);
  }

  public Throwable getLinkedException()
  {
    return(getCause());
  }

  // e.g. "MGW-00423: Link L1 used by queue Q1 does not exist."
  static String makeMessage(int code, String reason)
  {
    StringBuffer sb = new StringBuffer("MGW-");
    String num = String.valueOf(code);
    for (int i = num.length(); i < 5; i++)
      sb.append('0');
    return(sb.append(num).append(": ").append(reason).toString());
  }
}

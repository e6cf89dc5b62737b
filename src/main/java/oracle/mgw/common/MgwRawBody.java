/*
 * Holds raw bytes as a message body, keeping the given array itself.
 */
package oracle.mgw.common;

/**
 * A body of raw bytes.
 */
public class MgwRawBody implements MsgBody
{
  private byte[] m_rawValue;

  public MgwRawBody(byte[] rawValue)
  {
    m_rawValue = rawValue;
  }

  public byte[] getRawValue()
  {
    return(m_rawValue);
  }

  /**
   * A null array counts as 0 bytes.
   */
  public int size()
  {
    return((null == m_rawValue) ? 0 : m_rawValue.length);
  }
}

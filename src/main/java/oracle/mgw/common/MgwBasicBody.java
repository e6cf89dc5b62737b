package oracle.mgw.common;

import java.io.UnsupportedEncodingException;

/**
 * The body of a SYS.MGW_BASIC_MSG_T message: a text value or a raw value (the drivers reject a
 * body with both), and the foreign header, name/value pairs of the other messaging system's
 * header fields.
 */
public class MgwBasicBody implements MsgBody
{
  private MsgExtHeader m_foreignHdr;
  private String m_textValue;
  private byte[] m_rawValue;

  public MgwBasicBody()
  {
    m_foreignHdr = null;
    m_textValue = null;
    m_rawValue = null;
  }

  public MsgExtHeader getForeignHdr()
  {
    return(m_foreignHdr);
  }

  public void setForeignHdr(MsgExtHeader hdr)
  {
    m_foreignHdr = hdr;
  }

  public String getTextValue()
  {
    return(m_textValue);
  }

  public void setTextValue(String text)
  {
    m_textValue = text;
  }

  public boolean hasTextValue()
  {
    return(null != m_textValue);
  }

  public byte[] getRawValue()
  {
    return(m_rawValue);
  }

  public void setRawValue(byte[] raw)
  {
    m_rawValue = raw;
  }

  public boolean hasRawValue()
  {
    return(null != m_rawValue);
  }

  // the text counts as its UTF-8 bytes
  public int size()
  {
    int size = 0;
    if (null != m_textValue)
    {
      try
      {
        size += m_textValue.getBytes("UTF-8").length;
      }
      catch (UnsupportedEncodingException e)
      {
        size += m_textValue.length();
      }
    }
    if (null != m_rawValue)
      size += m_rawValue.length;
    return(size);
  }
}

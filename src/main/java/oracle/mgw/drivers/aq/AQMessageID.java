package oracle.mgw.drivers.aq;

import java.util.Arrays;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;

/**
 * MessageID of the AQ driver: the 16-byte message id (RAW) that the database assigns to an
 * enqueued message.
 */
public class AQMessageID implements MessageID
{
  /**
   * Held by reference; getIDAsBytes returns this same array.
   */
  private byte[] m_mid;


  /**
   * Wraps the message id bytes; a null id is refused with error 203.
   */
  public AQMessageID(byte[] mid) throws GatewayException
  {
    if (null == mid)
      throw MgwUtil.GatewayException(null, 203, "messageId");
    m_mid = mid;
  }


  /** Returns the message id as its bytes (the RAW value bound to the database calls). */
  public byte[] getIDAsBytes()
  {
    return m_mid;
  }


  /** Returns the message id as a hex string. */
  public String getIDAsString()
  {
    return MgwUtil.bytesToHex(m_mid);
  }


  /** Two AQMessageIDs are equal when their bytes are. */
  public boolean equals(Object mid)
  {
    if (!(mid instanceof AQMessageID))
      return false;
    return Arrays.equals(m_mid, ((AQMessageID) mid).m_mid);
  }


  public int hashCode()
  {
    return Arrays.hashCode(m_mid);
  }


  public String toString()
  {
    return getIDAsString();
  }
}

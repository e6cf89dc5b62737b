package oracle.mgw.drivers.mq;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;

/**
 * Class: MQMessageID
 * <br/>Implements MessageID for MQSeries Gateway Driver
 */
public class MQMessageID implements MessageID
{
  /**
   * Held by reference; getIDAsBytes returns this same array, so changing it changes the ID.
   */
  byte [] m_mid;

  /**
   * Constructs MQMessageID using byte array
   */
  MQMessageID(byte[] mid) throws GatewayException
  {
    // A null ID is refused with error 203.
    if (mid == null)
      throw MgwUtil.GatewayException(null, 203, "messageId");
    m_mid = mid;
  }

  /**
   * Constructs MQMessageID using hex-string
   */
  MQMessageID(String mid) throws GatewayException
  {
    if (mid == null)
      throw MgwUtil.GatewayException(null, 203, "messageId");
    m_mid = MgwUtil.hexToBytes(mid);
  }

  /**
   * Returns message ID as an array of bytes
   */
  public byte[] getIDAsBytes()
  {
    return m_mid;
  }

  /**
   * Returns message ID encoded as a hexString
   */
  public String getIDAsString()
  {
    return MgwUtil.bytesToHex(m_mid);
  }

  /**
   * Compares two MQMessageIDs; returns true if the IDs are identical
   */
  public boolean equals(Object mid)
  {
    if (mid == null || !(mid instanceof MQMessageID))
      return false;

    // Compares hex text, so IDs built from bytes or from the equivalent hex string are equal.
    return getIDAsString().equals(((MQMessageID)mid).getIDAsString());
  }

  /**
   * Hashes the hex text that equals compares, so equal IDs hash alike
   */
  public int hashCode()
  {
    return getIDAsString().hashCode();
  }

  /**
   * Returns message ID as a hex-string
   */
  public String toString()
  {
    return getIDAsString();
  }
}

package oracle.mgw.drivers;

import java.io.UnsupportedEncodingException;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;

/**
 * The JmsMessageID represents the unique identifier for a message.
 * The identifier must be transportable as a byte array along with the message.
 * The identifier is retrieved by the getIDAsBytes method and can be reconstructed using the
 * byte[] array constructor.
 */
public class JmsMessageID implements MessageID
{
  /**
   * Both directions use the same encoding, so the bytes round-trip. For example, "ID:abc" becomes
   * 6 bytes and converts back to "ID:abc".
   */
  private final static String m_encoding = "UTF-8";
  private String m_facility = "JmsMessageID";
  
  String m_id;
  
  /**
   * Constructor for a JMS Message ID.
   * JMS message IDs are defined as a String value.
   * @param jmsId  JMS message ID 
   * @throws GatewayException
   */
  public JmsMessageID(String jmsId) throws GatewayException
  {
    // Null is rejected, so the accessors and equals always have a non-null ID.
    if (jmsId == null)
      throw MgwUtil.GatewayException(null, 203, "message ID");
    
    m_id = jmsId;
  }
  
  /**
   * Constructor for a JMS Message ID.
   * The byte array must be in a character format that can be converted to a string
   * using the '<code>UTF-8</code>' character encoding.
   * @param byteId  byte array representation of a JMS message ID 
   * @throws GatewayException
   */
  public JmsMessageID(byte[] byteId) throws GatewayException
  {
    if (byteId == null)
      throw MgwUtil.GatewayException(null, 203, "message ID");
    
    try
    {
      m_id = new String(byteId, m_encoding);
    }
    catch (UnsupportedEncodingException e)
    {
      // Every Java platform is required to support UTF-8, so this branch is not expected to run.
      throw MgwUtil.GatewayException(e, 200,
                                     "Failed to create message ID");
    }
  }
  
  
  /**
   * Get the message ID as a byte array for use in reconstructing the message ID.
   * @return byte array message ID
   */
  public byte[] getIDAsBytes()
  {
    byte[] bytes = null;
    
    try
    {
      bytes = m_id.getBytes(m_encoding);
    }
    catch (UnsupportedEncodingException e)
    {
      // The failure is only logged, and the caller receives null instead of an exception.
      MgwLog mgwLog = MgwLog.getMgwLogger();
      mgwLog.log(m_facility, "Failed to convert message ID", e);
    }
    
    return bytes;
  }
  
  /**
   * Get the message ID as a string in a format that can be logged.
   * @return string representation of the message ID
   */
  public String getIDAsString()
  {
    return m_id;
  }
  
  /**
   * Check if two message IDs are equivalent.
   * @returns true if the message IDs match
   */
  public boolean equals(Object mid)
  {
    // Equality compares ID strings, so a JmsMessageID built from bytes equals one built from the
    // same text.
    if (mid != null)
    if ((mid instanceof JmsMessageID))
      return getIDAsString().equals(((JmsMessageID)mid).getIDAsString());
    
    return false;
  }

  /**
   * Hashes the ID string that equals compares, so equal IDs hash alike.
   */
  public int hashCode()
  {
    return getIDAsString().hashCode();
  }
}

/*
 * Stand-in for the Rendezvous client class TibrvIPAddr: the data of an IPADDR32 field, an IPv4
 * address given and read back as a dotted quad.
 */
package com.tibco.tibrv;

/**
 * An IPv4 address carried in an IPADDR32 field.
 */
public class TibrvIPAddr
{
  private int m_addr;

  /**
   * @param addr a dotted quad such as "10.0.0.1"
   * @throws NumberFormatException if addr is not a dotted quad
   */
  public TibrvIPAddr(String addr)
  {
    if (addr == null)
      throw new NumberFormatException("IP address is null");
    String[] parts = addr.split("\\.", -1);
    if (parts.length != 4)
      throw new NumberFormatException("not a dotted quad IP address: " + addr);
    for (int i = 0; i < 4; i++)
    {
      int b = Integer.parseInt(parts[i]);
      if (b < 0 || b > 255)
        throw new NumberFormatException("not a dotted quad IP address: " + addr);
      m_addr = (m_addr << 8) | b;
    }
  }

  /** Builds an address from its 32 bits, as carried on the wire. */
  TibrvIPAddr(int addr)
  {
    m_addr = addr;
  }

  /** The 32 bits of the address, as carried on the wire. */
  int getAsInt()
  {
    return m_addr;
  }

  public String getAsString()
  {
    return ((m_addr >>> 24) & 0xff) + "." + ((m_addr >>> 16) & 0xff) + "." +
      ((m_addr >>> 8) & 0xff) + "." + (m_addr & 0xff);
  }
}

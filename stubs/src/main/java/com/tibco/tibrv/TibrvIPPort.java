/*
 * Stand-in for the Rendezvous client class TibrvIPPort: the data of an IPPORT16 field, a port
 * number from 0 to 65535.
 */
package com.tibco.tibrv;

/**
 * An IP port number carried in an IPPORT16 field.
 */
public class TibrvIPPort
{
  private int m_port;

  public TibrvIPPort(int port)
  {
    if (port < 0 || port > 65535)
      throw new IllegalArgumentException("IP port out of range: " + port);
    m_port = port;
  }

  public int getPort()
  {
    return m_port;
  }
}

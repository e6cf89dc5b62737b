/*
 * Stand-in for the Rendezvous client class TibrvXml: the data of an XML field, the document's
 * bytes.
 */
package com.tibco.tibrv;

/**
 * XML text carried in an XML field, as bytes.
 */
public class TibrvXml
{
  private byte[] m_bytes;

  public TibrvXml(byte[] xml)
  {
    if (xml == null)
      throw new IllegalArgumentException("XML data is null");
    m_bytes = xml;
  }

  public byte[] getBytes()
  {
    return m_bytes;
  }
}

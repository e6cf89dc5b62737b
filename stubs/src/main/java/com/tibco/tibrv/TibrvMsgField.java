/*
 * Stand-in for the Rendezvous client class TibrvMsgField: one typed field of a TibrvMsg, read
 * through its public members (name, id, data, type).
 */
package com.tibco.tibrv;

/**
 * One field of a message: name, field id (0 for none), Rendezvous type code and data, whose
 * Java class follows the type (Integer for I32, String for STRING, byte[] for OPAQUE, ...).
 */
public class TibrvMsgField
{
  public String name;
  public int id;
  public Object data;
  public short type;

  TibrvMsgField(String name, Object data, short type, int id)
  {
    this.name = name;
    this.data = data;
    this.type = type;
    this.id = id;
  }
}

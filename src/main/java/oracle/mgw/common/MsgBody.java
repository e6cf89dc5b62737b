package oracle.mgw.common;

/**
 * Body of an MgwMessage.
 */
public interface MsgBody
{
  // size of the body's data in bytes
  public int size();
}

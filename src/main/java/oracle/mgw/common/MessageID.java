package oracle.mgw.common;

/**
 * Identifier of a message in its messaging system. It travels in log records as bytes, from
 * which the link rebuilds it (MsgLink.makeMessageID); equal IDs are equal objects.
 */
public interface MessageID
{
  public byte[] getIDAsBytes();

  public String getIDAsString();
}

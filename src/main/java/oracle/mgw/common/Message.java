package oracle.mgw.common;

/**
 * A message as the engine moves it between links.
 */
public interface Message
{
  // null for a message that has not been received or sent yet
  public MessageID getMsgId();

  public boolean isPersistent();

  // whether the message has a limited time to live
  public boolean expires();

  // size of the body in bytes
  public int size();
}

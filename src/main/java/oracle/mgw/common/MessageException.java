package oracle.mgw.common;

/**
 * A failure tied to one message, which the engine can move to the exception queue. msgid is the
 * message's ID; it may be null when the ID itself could not be built.
 */
public class MessageException extends MGWException
{
  public MessageID msgid;

  public MessageException(MessageID mid, int code, String reason, Throwable linked)
  {
    super(code, reason, linked);
    msgid = mid;
  }
}

package oracle.mgw.common;

/**
 * A failure the agent cannot continue after; whoever catches it shuts the agent down.
 */
public class FatalException extends MGWException
{
  public FatalException(int code, String reason, Throwable linked)
  {
    super(code, reason, linked);
  }
}

package oracle.mgw.common;

/**
 * A failure of a gateway operation (link, queue or job). The job in hand fails and is retried;
 * the agent keeps running.
 */
public class GatewayException extends MGWException
{
  public GatewayException(int code, String reason, Throwable linked)
  {
    super(code, reason, linked);
  }
}

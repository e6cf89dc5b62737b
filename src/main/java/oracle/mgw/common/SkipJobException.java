package oracle.mgw.common;

/**
 * Thrown by a worker when there is nothing to do for a job in this pass (for example no message
 * was dequeued); it is not a failure of the job.
 */
public class SkipJobException extends Exception
{
  public SkipJobException()
  {
    super();
  }
}

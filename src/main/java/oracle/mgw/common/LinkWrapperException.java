package oracle.mgw.common;

/**
 * Carries an exception of a messaging system through a layer that cannot throw it as is; the
 * link unwraps it with getWrappedException to look at the original.
 */
public class LinkWrapperException extends Exception
{
  public LinkWrapperException(Throwable wrapped)
  {
    super(wrapped);
  }

  public Throwable getWrappedException()
  {
    return(getCause());
  }
}

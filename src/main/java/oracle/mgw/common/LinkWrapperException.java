package oracle.mgw.common;

/**
 * Carries an exception of a messaging system through a layer that cannot throw it as is; the
 * link unwraps it with getWrappedException to look at the original.
 */
public class LinkWrapperException extends Exception
{
  private Throwable m_wrapped;

  public LinkWrapperException(Throwable wrapped)
  {
    super(null == wrapped ? null : wrapped.toString(), wrapped);
    m_wrapped = wrapped;
  }

  public Throwable getWrappedException()
  {
    return(m_wrapped);
  }
}

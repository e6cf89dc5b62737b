package oracle.mgw.common;

/**
 * Hook that turns an exception into one that prints better (e.g. shows a SQL error code and the
 * next exceptions). The logger wraps every exception it writes through the installed wrapper.
 */
public abstract class ThrowableWrap
{
  private static ThrowableWrap s_wrapper = null;

  public abstract Throwable wrapThrowable(Throwable thr);

  public static void setWrapper(ThrowableWrap wrapper)
  {
    s_wrapper = wrapper;
  }

  // Wraps through the installed wrapper; without one the throwable is returned unchanged.
  public static Throwable wrap(Throwable thr)
  {
    ThrowableWrap w = s_wrapper;
    return((null == w) ? thr : w.wrapThrowable(thr));
  }
}

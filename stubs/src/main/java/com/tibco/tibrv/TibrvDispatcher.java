/*
 * Stand-in for the Rendezvous client class TibrvDispatcher: a daemon thread that dispatches the
 * events of one queue until it is destroyed, or until the queue is (Tibrv.close() destroys it).
 */
package com.tibco.tibrv;

/**
 * A thread dispatching a queue.
 */
public class TibrvDispatcher
{
  /* seconds a dispatch waits before the thread looks whether it was destroyed */
  private static final double WAIT = 0.5;

  private Thread m_thread;
  private volatile boolean m_valid = true;

  /**
   * Starts a daemon thread of this name that dispatches the given queue.
   */
  public TibrvDispatcher(String name, final TibrvDispatchable dispatchable)
  {
    m_thread = new Thread(new Runnable()
      {
        public void run()
        {
          dispatchLoop(dispatchable);
        }
      }, name);
    m_thread.setDaemon(true);
    m_thread.start();
  }

  private void dispatchLoop(TibrvDispatchable dispatchable)
  {
    try
    {
      while (m_valid)
        dispatchable.timedDispatch(WAIT);
    }
    catch (TibrvException e)
    {
      // the queue was destroyed: nothing more to dispatch
      m_valid = false;
    }
    catch (InterruptedException e)
    {
      m_valid = false;
    }
  }

  /**
   * Stops the thread after the event it is dispatching, if any. Destroying twice does nothing.
   */
  public void destroy()
  {
    m_valid = false;
  }
}

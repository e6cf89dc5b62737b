/*
 * Base class for the agent's daemon worker threads that adds a cooperative, bounded shutdown.
 * Subclasses supply myRun, check getStop to leave their loop, and implement forceStop to wake or
 * break a blocked run. stopThread and run coordinate on syncObj through the done flag.
 */
package oracle.mgw.engine;

import oracle.mgw.common.MgwLog;

public abstract class ManagedThr extends Thread
{
  private Object syncObj;
  private boolean stop;
  private boolean done;
  private MgwLog logger;
  
  public ManagedThr(String name)
  {
    super(name);
    this.syncObj = new Object();
    this.stop = false;
    this.done = false;
    
    setDaemon(true);

    logger = MgwLog.getMgwLogger();
  }

  /**
   * Waits up to msecsToWait for myRun to end, then calls forceStop and waits up to one more
   * second; interrupts are ignored. A value of 0 makes the first wait unbounded, as Object.wait(0)
   * does.
   */
  public void stopThread(int msecsToWait)
  {
    synchronized (syncObj)
    {
      stop = true;

      if (!done)
      {
        try
        {
          syncObj.wait(msecsToWait);
        }
        catch (InterruptedException intEx)
        {
        }
      }
      
      if (!done)
      {
        forceStop();
        
        try
        {
          syncObj.wait(1000);
        }
        catch (InterruptedException intEx)
        {
        }
      }
    }
  }
  
  public void run()
  {
    try
    {
      myRun();
    }
    catch (Throwable thr)
    {
      logger.exception("Agent", thr);
    }
    finally
    {
      // wake up a thread waiting in stopThread
      synchronized (syncObj)
      {
        // Set even when myRun throws, so a waiting stopThread is released as soon as the thread
        // ends, whether or not it failed.
        done = true;
        syncObj.notifyAll();
      }
    }
  }
  
  public boolean getStop()
  {
    synchronized (syncObj)
    {
      return stop;
    }
  }

  protected abstract void forceStop();
  
  protected abstract void myRun();
}

/*
 * Stand-in for the Rendezvous client class TibrvQueue: a FIFO of events (a listener and the
 * message it received) that are dispatched to the listener's callback on the thread that polls
 * or dispatches the queue, with the Rendezvous limit policies. When a limit policy discards
 * events, the advisory _RV.WARN.SYSTEM.QUEUE.LIMIT_EXCEEDED goes to the intra-process transport.
 */
package com.tibco.tibrv;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * An event queue.
 */
public class TibrvQueue implements TibrvDispatchable
{
  /* limit policies */
  static final int DISCARD_NONE = 0;
  static final int DISCARD_NEW = 1;
  static final int DISCARD_FIRST = 2;
  static final int DISCARD_LAST = 3;

  /* events: each an Object[] {TibrvListener, TibrvMsg} */
  private LinkedList m_events = new LinkedList();
  private boolean m_valid = true;

  private int m_policy = DISCARD_NONE;
  private int m_maxEvents = 0;
  private int m_discardAmount = 0;

  public TibrvQueue() throws TibrvException
  {
    Tibrv.register(this);
  }

  /**
   * Dispatches the first waiting event, if there is one, on the calling thread.
   *
   * @return false if the queue was empty
   */
  public boolean poll() throws TibrvException, InterruptedException
  {
    return timedDispatch(0);
  }

  public boolean timedDispatch(double timeout) throws TibrvException, InterruptedException
  {
    Object[] event = null;
    long end = System.currentTimeMillis() + (long)(timeout * 1000);
    synchronized (this)
    {
      while (true)
      {
        if (!m_valid)
          throw new TibrvException("queue has been destroyed");
        // an event of a listener destroyed since it arrived is dropped
        while (event == null && !m_events.isEmpty())
        {
          event = (Object[])m_events.removeFirst();
          if (!((TibrvListener)event[0]).isValid())
            event = null;
        }
        if (event != null || timeout == 0)
          break;
        if (timeout < 0)
          wait();
        else
        {
          long left = end - System.currentTimeMillis();
          if (left <= 0)
            break;
          wait(left);
        }
      }
    }
    if (event == null)
      return false;
    TibrvListener listener = (TibrvListener)event[0];
    listener.getCallback().onMsg(listener, (TibrvMsg)event[1]);
    return true;
  }

  /**
   * @return the number of events waiting
   */
  public synchronized int getCount() throws TibrvException
  {
    if (!m_valid)
      throw new TibrvException("queue has been destroyed");
    return m_events.size();
  }

  /**
   * Sets what happens to an event that arrives when maxEvents are waiting: DISCARD_NONE (0)
   * keeps every event, DISCARD_NEW (1) drops the arriving one, DISCARD_FIRST (2) drops the
   * discardAmount oldest and DISCARD_LAST (3) the discardAmount newest waiting events before the
   * arriving one is added.
   *
   * @throws TibrvException for an unknown policy, or a policy other than DISCARD_NONE with
   *   maxEvents or discardAmount not positive
   */
  public synchronized void setLimitPolicy(int policy, int maxEvents, int discardAmount)
    throws TibrvException
  {
    if (!m_valid)
      throw new TibrvException("queue has been destroyed");
    if (policy < DISCARD_NONE || policy > DISCARD_LAST)
      throw new TibrvException("unknown limit policy " + policy);
    if (policy != DISCARD_NONE && (maxEvents <= 0 || discardAmount <= 0))
      throw new TibrvException("limit policy " + policy + " needs positive maxEvents and " +
                               "discardAmount, not " + maxEvents + " and " + discardAmount);
    m_policy = policy;
    m_maxEvents = maxEvents;
    m_discardAmount = discardAmount;
  }

  /**
   * Discards the waiting events; the queue can no longer be used.
   */
  public synchronized void destroy()
  {
    m_valid = false;
    m_events.clear();
    notifyAll();
    Tibrv.unregister(this);
  }

  synchronized boolean isValid()
  {
    return m_valid;
  }

  /* Adds an event for the listener, applying the limit policy. */
  void post(TibrvListener listener, TibrvMsg msg)
  {
    int discarded = 0;
    int policy;
    synchronized (this)
    {
      if (!m_valid)
        return;
      policy = m_policy;
      if (m_policy != DISCARD_NONE && m_events.size() >= m_maxEvents)
      {
        if (m_policy == DISCARD_NEW)
          discarded = 1;
        else
        {
          discarded = Math.min(m_discardAmount, m_events.size());
          for (int i = 0; i < discarded; i++)
          {
            if (m_policy == DISCARD_FIRST)
              m_events.removeFirst();
            else
              m_events.removeLast();
          }
        }
      }
      if (m_policy != DISCARD_NEW || discarded == 0)
      {
        m_events.addLast(new Object[] {listener, msg});
        notifyAll();
      }
    }
    if (discarded > 0 && this != Tibrv.defaultQueue())
    {
      TibrvProcessTransport pt = Tibrv.processTransport();
      if (pt != null)
        pt.advise("WARN", "QUEUE.LIMIT_EXCEEDED",
                  discarded + " event(s) discarded by limit policy " + policy);
    }
  }

  /* Drops the waiting events of a listener that is destroyed. */
  synchronized void discard(TibrvListener listener)
  {
    for (Iterator it = m_events.iterator(); it.hasNext(); )
    {
      if (((Object[])it.next())[0] == listener)
        it.remove();
    }
  }
}

/*
 * Stand-in for the Rendezvous client interface TibrvDispatchable: something a TibrvDispatcher
 * thread can dispatch events from (here a TibrvQueue).
 */
package com.tibco.tibrv;

/**
 * A source of events that can be dispatched.
 */
public interface TibrvDispatchable
{
  /**
   * Dispatches one event, waiting up to timeout seconds for one (a negative timeout waits
   * until an event arrives, 0 does not wait).
   *
   * @return true if an event was dispatched
   */
  boolean timedDispatch(double timeout) throws TibrvException, InterruptedException;
}

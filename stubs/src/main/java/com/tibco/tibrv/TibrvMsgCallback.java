/*
 * Stand-in for the Rendezvous client interface TibrvMsgCallback: what a TibrvListener calls when
 * one of its events is dispatched from its TibrvQueue.
 */
package com.tibco.tibrv;

/**
 * Receives the messages of a listener, on the thread that dispatches the listener's queue.
 */
public interface TibrvMsgCallback
{
  void onMsg(TibrvListener listener, TibrvMsg msg);
}

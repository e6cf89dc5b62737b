/*
 * Stand-in for the Rendezvous client class Tibrv: opens and closes the process-wide Rendezvous
 * machinery (the default queue, the intra-process transport) over the stand-in broker. close()
 * invalidates every transport, queue and listener made while it was open, and so ends every
 * dispatcher thread.
 */
package com.tibco.tibrv;

import java.util.Vector;

/**
 * The process-wide Rendezvous environment.
 */
public class Tibrv
{
  private static boolean c_valid = false;
  private static TibrvQueue c_defaultQueue = null;
  private static TibrvProcessTransport c_processTransport = null;

  /* transports, queues and listeners that close() invalidates */
  private static Vector c_objects = new Vector();

  private Tibrv()
  {
  }

  /**
   * Opens the machinery; does nothing if it is already open.
   *
   * @param implementation which implementation to load (any value: there is only one here)
   */
  public static synchronized void open(int implementation) throws TibrvException
  {
    if (c_valid)
      return;
    c_valid = true;
    c_defaultQueue = new TibrvQueue();
    c_processTransport = new TibrvProcessTransport();
  }

  /**
   * Closes the machinery: destroys every listener, transport and queue; the dispatchers of the
   * queues end.
   */
  public static void close() throws TibrvException
  {
    Object[] objs;
    synchronized (Tibrv.class)
    {
      if (!c_valid)
        return;
      c_valid = false;
      c_defaultQueue = null;
      c_processTransport = null;
      objs = c_objects.toArray();
      c_objects.clear();
    }
    for (int i = 0; i < objs.length; i++)
      if (objs[i] instanceof TibrvListener)
        ((TibrvListener)objs[i]).destroy();
    for (int i = 0; i < objs.length; i++)
      if (objs[i] instanceof TibrvTransport)
        ((TibrvTransport)objs[i]).destroy();
    for (int i = 0; i < objs.length; i++)
      if (objs[i] instanceof TibrvQueue)
        ((TibrvQueue)objs[i]).destroy();
  }

  public static synchronized boolean isValid()
  {
    return c_valid;
  }

  /** The default queue, or null when the machinery is not open. */
  public static synchronized TibrvQueue defaultQueue()
  {
    return c_defaultQueue;
  }

  /**
   * The intra-process transport, or null when the machinery is not open. It reaches only the
   * listeners on it in this process, and carries the advisories of this process.
   */
  public static synchronized TibrvProcessTransport processTransport()
  {
    return c_processTransport;
  }

  /* Remembers an object for close(); fails when the machinery is not open. */
  static synchronized void register(Object obj) throws TibrvException
  {
    if (!c_valid)
      throw new TibrvException("Tibrv is not open");
    c_objects.add(obj);
  }

  static void unregister(Object obj)
  {
    c_objects.remove(obj);
  }
}

/*
 * Stand-in for the Rendezvous client class TibrvListener: a subscription to a subject (wildcards
 * allowed) on a transport; each matching message becomes an event on the listener's queue, and
 * the callback runs when that queue is dispatched.
 */
package com.tibco.tibrv;

/**
 * Listens for messages on a subject.
 */
public class TibrvListener
{
  private TibrvQueue m_queue;
  private TibrvMsgCallback m_callback;
  private TibrvTransport m_transport;
  private String m_subject;
  private boolean m_valid = true;

  /**
   * @param queue the queue that receives the events
   * @param callback called for each event dispatched from the queue
   * @param transport the transport to listen on
   * @param subject the subject, with "*" for one element or a final ">" for the rest
   * @param closure not used by the stand-in's callers
   */
  public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport,
                       String subject, Object closure) throws TibrvException
  {
    if (queue == null || !queue.isValid())
      throw new TibrvException("queue is not valid");
    if (callback == null)
      throw new TibrvException("callback is null");
    if (transport == null || !transport.isValid())
      throw new TibrvException("transport is not valid");
    if (subject == null)
      throw new TibrvException("subject is null");
    TibrvMsg.checkSubject(subject);
    m_queue = queue;
    m_callback = callback;
    m_transport = transport;
    m_subject = subject;
    Tibrv.register(this);
    try
    {
      transport.addListener(this);
    }
    catch (TibrvException e)
    {
      destroy();
      throw e;
    }
  }

  public TibrvTransport getTransport()
  {
    return m_transport;
  }

  /**
   * Stops listening and drops the events of this listener that wait on its queue.
   * Destroying twice does nothing.
   */
  public void destroy()
  {
    synchronized (this)
    {
      if (!m_valid)
        return;
      m_valid = false;
    }
    m_transport.removeListener(this);
    m_queue.discard(this);
    Tibrv.unregister(this);
  }

  synchronized boolean isValid()
  {
    return m_valid;
  }

  String getSubject()
  {
    return m_subject;
  }

  TibrvMsgCallback getCallback()
  {
    return m_callback;
  }

  /* Puts a received message on the queue as an event of this listener. */
  void post(TibrvMsg msg)
  {
    if (isValid())
      m_queue.post(this, msg);
  }
}

/*
 * Stand-in for the Rendezvous client class TibrvTransport: what the stand-in transports share,
 * sending to a concrete subject and handing each message to the listeners whose subject matches
 * it (elements separated by '.', "*" matching one element and a final ">" one or more).
 */
package com.tibco.tibrv;

import java.io.IOException;
import java.util.Vector;

/**
 * A transport: sends messages and feeds listeners.
 */
public abstract class TibrvTransport
{
  private String m_description;
  private boolean m_valid = true;

  /* listeners on this transport */
  private Vector m_listeners = new Vector();

  /**
   * Publishes a snapshot of the message to its send subject, which must not contain wildcards.
   */
  public abstract void send(TibrvMsg msg) throws TibrvException;

  public synchronized boolean isValid()
  {
    return m_valid;
  }

  /**
   * Destroys the listeners on this transport; the transport can no longer be used.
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
    Object[] listeners = m_listeners.toArray();
    for (int i = 0; i < listeners.length; i++)
      ((TibrvListener)listeners[i]).destroy();
    Tibrv.unregister(this);
  }

  public void setDescription(String description)
  {
    m_description = description;
  }

  public String getDescription()
  {
    return m_description;
  }

  /* The send subject of a message to send: set and without wildcard elements. */
  String sendSubject(TibrvMsg msg) throws TibrvException
  {
    if (!isValid())
      throw new TibrvException("transport has been destroyed");
    String subject = msg.getSendSubject();
    if (subject == null)
      throw new TibrvException("message has no send subject");
    String[] elems = subject.split("\\.", -1);
    for (int i = 0; i < elems.length; i++)
    {
      if (elems[i].equals("*") || elems[i].equals(">"))
        throw new TibrvException("cannot send to a wildcard subject: " + subject);
    }
    return subject;
  }

  /* Starts feeding a new listener. */
  void addListener(TibrvListener listener) throws TibrvException
  {
    if (!isValid())
      throw new TibrvException("transport has been destroyed");
    m_listeners.add(listener);
  }

  /* Stops feeding a destroyed listener. */
  void removeListener(TibrvListener listener)
  {
    m_listeners.remove(listener);
  }

  /*
   * Hands a copy of the message (from its bytes) to each listener on this transport whose subject
   * matches the message's send subject.
   */
  void deliverLocal(byte[] msgBytes, String subject)
  {
    Object[] listeners = m_listeners.toArray();
    for (int i = 0; i < listeners.length; i++)
    {
      TibrvListener l = (TibrvListener)listeners[i];
      if (matches(l.getSubject(), subject))
      {
        try
        {
          l.post(TibrvMsg.fromBytes(msgBytes));
        }
        catch (IOException e)
        {
          // the bytes come from TibrvMsg.toBytes(), which fromBytes() always reads
          throw new IllegalStateException(e);
        }
      }
    }
  }

  /*
   * Hands an advisory _RV.<cls>.SYSTEM.<name> to the listeners on this transport; an advisory
   * carries the fields ADV_CLASS, ADV_SOURCE, ADV_NAME and ADV_DESC.
   */
  void advise(String cls, String name, String desc)
  {
    try
    {
      TibrvMsg adv = new TibrvMsg();
      adv.setSendSubject("_RV." + cls + ".SYSTEM." + name);
      adv.add("ADV_CLASS", cls);
      adv.add("ADV_SOURCE", "SYSTEM");
      adv.add("ADV_NAME", name);
      adv.add("ADV_DESC", desc);
      deliverLocal(adv.toBytes(), adv.getSendSubject());
    }
    catch (TibrvException e)
    {
      // a subject and string fields like these are always accepted
      throw new IllegalStateException(e);
    }
  }

  /*
   * Whether a subject matches a listener's subject: each element equal, or "*" for any one
   * element, or a final ">" for one or more elements.
   */
  static boolean matches(String pattern, String subject)
  {
    String[] p = pattern.split("\\.", -1);
    String[] s = subject.split("\\.", -1);
    for (int i = 0; i < p.length; i++)
    {
      if (i == p.length - 1 && p[i].equals(">"))
        return s.length > i;
      if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i])))
        return false;
    }
    return p.length == s.length;
  }
}

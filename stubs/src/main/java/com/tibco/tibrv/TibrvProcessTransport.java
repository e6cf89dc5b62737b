/*
 * Stand-in for the Rendezvous client class TibrvProcessTransport: the intra-process transport
 * (Tibrv.processTransport()). What is sent on it reaches only the listeners on it in this JVM;
 * it carries the advisories of this process, such as queue limit warnings.
 */
package com.tibco.tibrv;

/**
 * The intra-process transport.
 */
public class TibrvProcessTransport extends TibrvTransport
{
  TibrvProcessTransport() throws TibrvException
  {
    Tibrv.register(this);
  }

  public void send(TibrvMsg msg) throws TibrvException
  {
    String subject = sendSubject(msg);
    deliverLocal(msg.toBytes(), subject);
  }
}

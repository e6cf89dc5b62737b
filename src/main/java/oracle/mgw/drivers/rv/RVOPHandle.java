package oracle.mgw.drivers.rv;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.OPHandle;

/**
 * One operation (transaction) on a Rendezvous link. For every subscriber it worked on, the handle
 * holds one consumer that records the range of queue positions taken in this operation by
 * receive, remove and move; commit releases those messages for good and rollback makes them
 * available again. The subscriber's queue settles ranges from its oldest uncommitted message on,
 * so the link is used with one outstanding handle per subscriber.
 * Producers have nothing to settle: a publish is immediate and is not undone by rollback.
 */
public class RVOPHandle implements OPHandle {
  /** consumer holding the range of each subscriber, indexed by RVSubscriber */
  private Hashtable m_consumers = new Hashtable();

  RVOPHandle() {
  }

  /**
   * Attach a consumer to this operation. A second consumer of the same subscriber records into
   * the range of the first.
   */
  void addConsumer(RVMsgConsumer consumer) {
    synchronized (m_consumers) {
      RVMsgConsumer owner = (RVMsgConsumer) m_consumers.get(consumer.getSubscriber());
      if (owner == null) {
        m_consumers.put(consumer.getSubscriber(), consumer);
      }
      else {
        consumer.shareRange(owner);
      }
    }
  }

  /**
   * Attach a producer to this operation: nothing to keep, as a publish is not undone.
   */
  void addProducer(RVMsgProducer producer) {
  }

  /**
   * Remove a message of the subscriber within this operation.
   *
   * @return true if the message was the subscriber's next message and was taken
   */
  boolean removeMsg(MessageID mid, RVSubscriber sub) throws GatewayException {
    return consumerFor(sub).removeMsg(mid);
  }

  /**
   * Move a message of the subscriber to the given subject within this operation.
   *
   * @return the id of the moved message
   */
  MessageID moveMessage(String subject, MessageID mid, RVSubscriber sub)
    throws GatewayException {
    return consumerFor(sub).moveMsg(subject, mid);
  }

  /**
   * Commit the messages taken in this operation.
   */
  void commit() throws FatalException {
    synchronized (m_consumers) {
      for (Enumeration e = m_consumers.elements(); e.hasMoreElements(); ) {
        ((RVMsgConsumer) e.nextElement()).commit();
      }
    }
  }

  /**
   * Give the messages taken in this operation back to their queues.
   */
  void rollback() throws FatalException {
    synchronized (m_consumers) {
      for (Enumeration e = m_consumers.elements(); e.hasMoreElements(); ) {
        ((RVMsgConsumer) e.nextElement()).rollback();
      }
    }
  }

  // the consumer holding the subscriber's range, created when the handle has none yet
  private RVMsgConsumer consumerFor(RVSubscriber sub) {
    synchronized (m_consumers) {
      RVMsgConsumer consumer = (RVMsgConsumer) m_consumers.get(sub);
      if (consumer == null) {
        consumer = sub.createConsumer();
        m_consumers.put(sub, consumer);
      }
      return consumer;
    }
  }
}

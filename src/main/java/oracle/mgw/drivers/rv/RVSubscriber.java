package oracle.mgw.drivers.rv;

import com.tibco.tibrv.TibrvTransport;

import java.util.Hashtable;

import oracle.mgw.common.GatewayException;

/**
 * A running subscriber of a Rendezvous link: one per consumer id. It listens on the consumer's
 * subject and buffers the messages in its transactional queue, from which the consumers that
 * operation handles create take them.
 */
class RVSubscriber {
  private String m_subName;
  private String m_subject;
  private RVTransactQueue m_queue;

  /**
   * Starts listening on the subject.
   *
   * @param subName the subscriber name, used in trace and error messages
   * @param subject the subject (wildcards allowed) to listen on
   * @param transport the link's transport
   * @param options the consumer options
   * @param maxHandles the most operation handles of the link, which sizes the buffer
   */
  RVSubscriber(String subName, String subject, TibrvTransport transport,
               Hashtable options, int maxHandles)
    throws GatewayException {
    m_subName = subName;
    m_subject = subject;
    m_queue = new RVTransactQueue(subName, subject, transport, options, maxHandles);
  }

  /**
   * Get the number of messages waiting for this subscriber.
   */
  int getCount() throws GatewayException {
    return m_queue.getCount();
  }

  /**
   * Create a consumer on this subscriber's queue.
   */
  RVMsgConsumer createConsumer() {
    return new RVMsgConsumer(this);
  }

  /**
   * Stop listening and release the queue.
   */
  void destroy() {
    m_queue.destroy();
  }

  /**
   * Apply altered consumer options.
   */
  void setOptions(Hashtable options) {
    m_queue.setOptions(options);
  }

  RVTransactQueue getQueue() {
    return m_queue;
  }

  String getSubName() {
    return m_subName;
  }

  String getSubject() {
    return m_subject;
  }
}

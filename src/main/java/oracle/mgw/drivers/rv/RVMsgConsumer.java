package oracle.mgw.drivers.rv;

import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;

/**
 * A consumer of one subscriber's queue within one operation handle. It takes messages off the
 * queue in FIFO order (receive, remove by id, move by id) and records the range of queue positions
 * taken: the position of the first message and the number of messages. The queue hands out its
 * messages in order, so with one handle at a time per subscriber the range is contiguous, and the
 * handle's commit or rollback settles exactly that range.
 * When a handle holds several consumers of the same subscriber, they all record into the range of
 * the first one (see RVOPHandle.addConsumer).
 */
public class RVMsgConsumer implements MsgConsumer {
  private RVSubscriber m_subscriber;
  private RVTransactQueue m_queue;

  /** the consumer whose range this one records into; itself unless it shares a range */
  private RVMsgConsumer m_rangeOwner;
  private int m_startPos;   // queue position of the first message taken
  private int m_numMsgs;    // number of messages taken from m_startPos on

  private MgwLog m_logger = MgwLog.getMgwLogger();

  private static final String FACILITY = "RVD";
  private static final int COMPONENT = 1024;

  RVMsgConsumer(RVSubscriber subscriber) {
    m_subscriber = subscriber;
    m_queue = subscriber.getQueue();
    m_rangeOwner = this;
    m_startPos = 0;
    m_numMsgs = 0;
  }

  /**
   * Receive the next message of the subscriber.
   *
   * @return the message, or null if none is available
   */
  Message receive() throws MessageException, GatewayException {
    Message msg = null;
    // The queue's methods lock the queue itself; holding that lock over both calls keeps the
    // position read and the receive together.
    synchronized (m_queue) {
      int pos = m_queue.getNextPosition();
      msg = m_queue.receiveMsg();
      if (msg != null) {
        m_rangeOwner.taken(pos);
      }
    }
    return msg;
  }

  /**
   * Remove the next message of the subscriber if it has the given id.
   *
   * @return true if the message was the next one and was taken
   */
  boolean removeMsg(MessageID mid) throws GatewayException {
    Message msg = null;
    synchronized (m_queue) {
      int pos = m_queue.getNextPosition();
      try {
        msg = m_queue.receiveByID(mid);
      }
      catch (MessageException me) {
        throw MgwUtil.GatewayException(me, 225, "Tibrv", m_subscriber.getSubject());
      }
      if (msg != null) {
        m_rangeOwner.taken(pos);
      }
    }
    return (msg != null);
  }

  /**
   * Send the next message of the subscriber, which must have the given id, to another subject
   * and take it off the queue.
   *
   * @return the message id
   */
  MessageID moveMsg(String subject, MessageID mid) throws GatewayException {
    MessageID movedId = null;
    synchronized (m_queue) {
      int pos = m_queue.getNextPosition();
      movedId = m_queue.moveMsg(subject, mid);
      m_rangeOwner.taken(pos);
    }
    return movedId;
  }

  /**
   * Record into the range of another consumer of the same subscriber.
   */
  void shareRange(RVMsgConsumer owner) {
    m_rangeOwner = owner;
  }

  RVSubscriber getSubscriber() {
    return m_subscriber;
  }

  /**
   * Commit the messages taken in this consumer's range and start a new range.
   */
  void commit() throws FatalException {
    if (m_numMsgs > 0) {
      if (m_logger.isTRACE_HIGH(COMPONENT)) {
        m_logger.trace(FACILITY, "committing " + m_numMsgs + " messages from position " +
                       m_startPos + " for subscriber " + m_subscriber.getSubName(),
                       MgwLog.TRACE_HIGH, COMPONENT);
      }
      m_queue.commit(m_startPos, m_numMsgs);
      m_numMsgs = 0;
    }
  }

  /**
   * Give the messages taken in this consumer's range back to the queue and start a new range.
   */
  void rollback() throws FatalException {
    if (m_numMsgs > 0) {
      if (m_logger.isTRACE_HIGH(COMPONENT)) {
        m_logger.trace(FACILITY, "rolling back " + m_numMsgs + " messages from position " +
                       m_startPos + " for subscriber " + m_subscriber.getSubName(),
                       MgwLog.TRACE_HIGH, COMPONENT);
      }
      m_queue.rollback(m_startPos, m_numMsgs);
      m_numMsgs = 0;
    }
  }

  private void taken(int pos) {
    if (m_numMsgs == 0) {
      m_startPos = pos;
    }
    m_numMsgs++;
  }
}

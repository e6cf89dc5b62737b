/*
 * Buffers Rendezvous messages for one subscriber so that the gateway can take them in batches and
 * later commit or roll them back. The constructor creates a private TibrvQueue with a listener on
 * the subject and applies a limit policy taken from the options. receiveMsg polls that queue, and
 * the dispatch runs MessageHandler.onMsg, which appends the message to a circular array. Three
 * indexes walk the array in order: m_head marks the oldest uncommitted element, m_next the next
 * one to hand out, and m_tail the next free slot. receiveMsg, receiveByID and moveMsg advance
 * m_next, commit advances m_head and frees slots, and rollback marks elements unconsumed again.
 */
package oracle.mgw.drivers.rv;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvTransport;

import java.util.Hashtable;

import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;

/**
 * A Rendezvous Adapter message queue that supports transactional message
 * receipt.
 */
class RVTransactQueue {
  private String m_subID;
  private String m_subject;

  private TibrvTransport m_transport;
  private Hashtable m_options;

  // rendezvous queue and listener
  private TibrvQueue m_queue;
  private TibrvListener m_listener;

  // options
  private boolean m_withAQProp;
  private boolean m_testBadMsg;
  private boolean m_checkBadMsg;

  /**
   * Limit-policy code, maximum event count and discard amount handed to TibrvQueue.setLimitPolicy;
   * each stays 0 when the options give no value.
   */
  private int m_limit = 0;
  private int m_maxEvent = 0;
  private int m_discard = 0;

  // an array of message elements
  private RVQueueElement[] m_msgBuffer;
  /**
   * Circular indexes into m_msgBuffer: slots from m_head up to m_next hold handed-out elements
   * awaiting commit or rollback, and slots from m_next up to m_tail hold buffered elements not yet
   * handed out; all three wrap to 0 at m_bufsize.
   */
  private int m_head;
  private int m_next;
  private int m_tail;
  private int m_bufsize;

  private MgwLog m_logger = MgwLog.getMgwLogger();

  private static final String FACILITY = "RVD";
  private static final int COMPONENT = 1024;
  private static final int MAX_NUM_MSGS_IN_REQUEST = MgwConstants.MAX_BATCH_SIZE;


  RVTransactQueue(String subID, String subject, TibrvTransport transport,
                  Hashtable options, int maxCons)
    throws GatewayException {
    
    String aqPropStr = null;
    String limitStr = null;
    String maxEventStr = null;
    String discardStr = null;
    String testBadStr = null;
    String checkBadStr = null;

    m_subID = subID;
    m_subject = subject;
    m_transport = transport;

    // set the options
    m_options = options;

    // A null options table leaves every option string null, which gives limit code 0, zero max
    // events and discard amount, and all three flags false.
    if (m_options != null) {
      aqPropStr = (String) options.get("AQ_MSGPROPERTIES");
      limitStr = (String)  options.get("RV_LIMITPOLICY");
      maxEventStr = (String) options.get("RV_MAXEVENTS");
      discardStr = (String) options.get("RV_DISCARDAMOUNT");
      testBadStr = (String) options.get("TEST_BAD_MESSAGES");
      checkBadStr = (String) options.get("CHECK_BAD_MESSAGES");
    }

    // create a rendezvous queue
    try {
      m_queue = new TibrvQueue();
    }
    catch (TibrvException te) {
      throw MgwUtil.GatewayException(te, 902,
                                     m_subject, m_subID);
    }

    // create a listener
    try {
      m_listener = new TibrvListener(m_queue, new MessageHandler(), m_transport,
                                     m_subject, null);
    }
    catch (TibrvException te) {
      // Each failure after the queue exists destroys what was already created before throwing, so
      // a failed constructor does not leave a live listener or queue behind.
      m_queue.destroy();
      throw MgwUtil.GatewayException(te, 903,
                                     m_subject, m_subID);
    }

    // set queue attributes
    if ( (limitStr == null) || limitStr.equals("DISCARD_NONE")) {
      m_limit = 0;
    }
    else {
      if (limitStr.equals("DISCARD_FIRST")) {
        m_limit = 2;
      }
      else if (limitStr.equals("DISCARD_LAST")) {
        m_limit = 3;
      }
      else if (limitStr.equals("DISCARD_NEW")) {
        m_limit = 1;
      }
      else {
        m_listener.destroy();
        m_queue.destroy();
        throw MgwUtil.GatewayException(null,
                                       908,
                                       m_subject, m_subID);
      }
    }

    try {
      // RV_MAXEVENTS and RV_DISCARDAMOUNT must parse as decimal ints; e.g. "abc" raises
      // NumberFormatException and the constructor fails with the same code as a bad policy string.
      if (maxEventStr != null) {
        m_maxEvent = Integer.parseInt(maxEventStr);
      }
      if (discardStr != null) {
        m_discard = Integer.parseInt(discardStr);
      }
    }
    catch (NumberFormatException ne) {
      m_listener.destroy();
      m_queue.destroy();
      throw MgwUtil.GatewayException(ne, 908,
                                     m_subject, m_subID);
    }

    try {
      m_queue.setLimitPolicy(m_limit, m_maxEvent, m_discard);
    }
    catch (TibrvException te) {
      m_listener.destroy();
      m_queue.destroy();
      throw MgwUtil.GatewayException(te, 909,
                                     m_subject, m_subID);
    }

    if (m_logger.isTRACE_LITE(COMPONENT)) {
      m_logger.trace(FACILITY, "listener and event queue have been created for subscriber " +
                     m_subID + " limitPolicy = " + limitStr +
                     " MaxEvent = " + maxEventStr + " discardAmount = " + discardStr, MgwLog.TRACE_LITE, COMPONENT);
    }

    m_withAQProp = false;
    m_testBadMsg = false;
    m_checkBadMsg = false;
    // Flags are case-insensitive: "true" and "TRUE" both enable a flag, and any other value leaves
    // it off; setOptions repeats this parsing when the options change.
    if (aqPropStr != null && aqPropStr.equalsIgnoreCase("TRUE")) {
      m_withAQProp = true;
    }
    if (testBadStr != null && testBadStr.equalsIgnoreCase("TRUE")) {
      m_testBadMsg = true;
    }
    if (checkBadStr != null && checkBadStr.equalsIgnoreCase("TRUE")) {
      m_checkBadMsg = true;
    }

    // The buffer has room for one full batch per consumer plus one spare slot; e.g. with maxCons 3
    // the array has 3 × MAX_BATCH_SIZE + 1 slots.
    m_bufsize = MAX_NUM_MSGS_IN_REQUEST * maxCons + 1;
    m_head = 0;
    m_next = 0;
    m_tail = 0;
    m_msgBuffer = new RVQueueElement[m_bufsize];
    // Null slots mark free space; receiveMsg treats a null slot at m_next as an empty buffer, and
    // commit restores slots to null.
    for (int i = 0; i < m_bufsize; i++) m_msgBuffer[i] = null;

  }

  /**
   * Send a message to the exception queue.
   */
  synchronized MessageID moveMsg(String ex_subject, MessageID mid)
    throws GatewayException {
    
    // The element to move must be the next one to hand out, still unconsumed and carrying the
    // given ID, so moves follow the same FIFO order as receives.
    if (m_msgBuffer[m_next] == null || m_msgBuffer[m_next].isConsumed() ||
        !m_msgBuffer[m_next].getID().equals(mid)) {
      String errMsg = "the message to move with messgae id " + mid.getIDAsString() +
          " is not in the buffer";
      throw MgwUtil.GatewayException(null,
                                     201,
                                     errMsg);
    }

    try {
      TibrvMsg msg = m_msgBuffer[m_next].getRVMsg();
      // The buffered Rendezvous message itself is retargeted to ex_subject and published on the
      // subscriber's transport.
      msg.setSendSubject(ex_subject);
      m_transport.send(msg);
      // The element is marked consumed and m_next advances only after the send succeeds, so a
      // failed send leaves the element in place; the slot is later freed by commit like that of a
      // received message.
      m_msgBuffer[m_next].setConsumed(true);
      m_next++;
      if (m_next == m_bufsize) m_next = 0;
    }
    catch (TibrvException te) {
      throw MgwUtil.GatewayException(te, 904,
                                     ex_subject);
    }

    if (m_logger.isTRACE_HIGH(COMPONENT)) {
      m_logger.trace(FACILITY, "moved a message to exception queue " + ex_subject +
                     " for subscriber " + m_subID, MgwLog.TRACE_HIGH, COMPONENT);
    }
    return mid;
  }

  /**
   * Receives the next message in the buffer if it has the given
   * message id.
   */
  synchronized Message receiveByID(MessageID mid)
    throws MessageException, GatewayException {
    
    Message msg = null;
    // Looks only at the slot at m_next and never polls the event queue; if that slot is empty,
    // already consumed or holds another ID, null is returned and nothing moves.
    RVQueueElement elem = m_msgBuffer[m_next];

    // only support receive in FIFO mode
    if (elem != null && ( ! elem.isConsumed() ) &&
        elem.getID().equals(mid)) {
      // If conversion throws, the element stays unconsumed and m_next does not move.
      msg = elem.getMessage(m_withAQProp,
                            m_testBadMsg,
                            m_checkBadMsg);
      elem.setConsumed(true);
      m_next++;
      if (m_next == m_bufsize) m_next = 0;
      if (m_logger.isTRACE_HIGH(COMPONENT)) {
        m_logger.trace(FACILITY, "receiveByID is returning a message for subscriber " + m_subID,
                       MgwLog.TRACE_HIGH, COMPONENT);
      }
    }
    return msg;
  }

  /**
   * Receives the next message in the buffer, dispatching one event from
   * the Rendezvous queue if the buffer has none.
   * The message element stays in the buffer until commit() is called;
   * rollback() makes it available again.
   */
  synchronized Message receiveMsg()
    throws MessageException, GatewayException {
    Message msg = null;

    RVQueueElement elem = m_msgBuffer[m_next];
    boolean dispatched = true;
    // An empty slot at m_next means no unread element is buffered, so one event is polled; poll
    // returns false when the queue has none, and when it dispatches, MessageHandler.onMsg runs on
    // this thread and appends the message at m_tail before the element is read back from m_next.
    if (elem == null) {
      if (m_logger.isTRACE_HIGH(COMPONENT)) {
        m_logger.trace(FACILITY, "dispatching a message for subscriber " + m_subID,
                       MgwLog.TRACE_HIGH, COMPONENT);
      }
      try {
	dispatched = m_queue.poll();
      }
      catch (TibrvException te) {
	throw MgwUtil.GatewayException(te,
				       905,
				       m_subject,
				       m_subID);
      }
      catch (InterruptedException ie) {
	throw MgwUtil.GatewayException(ie,
				       905,
				       m_subject,
				       m_subID);
      }
    }

    // only support receive in FIFO mode
    if (dispatched == true) {
      elem = m_msgBuffer[m_next];
      // Conversion failures propagate before setConsumed, leaving the element unconsumed at m_next
      // for the next call.
      msg = elem.getMessage(m_withAQProp,
                            m_testBadMsg,
                            m_checkBadMsg);
      elem.setConsumed(true);
      m_next++;
      if (m_next == m_bufsize) m_next = 0;
    }
    
    if (m_logger.isTRACE_HIGH(COMPONENT)) {
      if (msg == null)
	m_logger.trace(FACILITY, "receive is NOT returning a message for subscriber " + m_subID,
		       MgwLog.TRACE_HIGH, COMPONENT);
      else
	m_logger.trace(FACILITY, "receive is returning a message for subscriber " + m_subID,
		       MgwLog.TRACE_HIGH, COMPONENT);
    }
    return msg;
  }

  /**
   * Commit a transaction starting from the start position in the list and
   * for the number of messages. For example, if commit at position 4 for
   * 5 messages, the list position 4 to position 8 will be removed.
   * It is assumed the messages to be committed are in sequential order.
   */
  synchronized void commit(int startPos, int numElems) throws FatalException {
    // Commits must start at the oldest uncommitted element; e.g. with m_head 4, commit(6, 2) fails
    // as out of order.
    if (startPos != m_head) {
      throw MgwUtil.FatalException(null, 201,
				   "RV driver commits out of order.");
    }

    // Each committed slot must hold a consumed element and is set to null; e.g. with m_bufsize 10,
    // commit(8, 3) clears slots 8, 9 and 0 and leaves m_head at 1.
    int idx = m_head;
    RVQueueElement elem;
    for (int i = 0; i < numElems; i++) {
      if (idx == m_bufsize) {
        idx = 0;
      }
      elem = m_msgBuffer[idx];
      if (elem != null && elem.isConsumed()) {
        m_msgBuffer[idx] = null;
        idx++;
      }
      else {
	throw MgwUtil.FatalException(null,
				     201,
				     "RV commit error.");
      }
    }
    // This wrap check covers a commit whose last slot was the final array slot; e.g. commit(8, 2)
    // with m_bufsize 10 ends with idx 10, so m_head becomes 0.
    m_head = idx;
    if (m_head == m_bufsize) m_head = 0;

    if (m_logger.isTRACE_HIGH(COMPONENT)) {
      m_logger.trace(FACILITY, "commit a transaction  for subscriber " + m_subID +
                     " with startPost = " + startPos + " numElems = " + numElems,
                     MgwLog.TRACE_HIGH, COMPONENT);
    }
  }

  /**
   * Roll a transaction starting from the start position in the list and
   * for the number of messages. For example, if rollback at position 4 for
   * 7 messages, messages at
   * position 4 to position 10 will be added back to the message queue.
   * if all rollbacks, the earliest position is reset to the head
   */
  synchronized void rollback(int startPos, int numElems) throws FatalException {
    // reset the consumed flag for messages
    int idx = startPos;
    RVQueueElement elem;
    // Unlike commit, startPos may be any handed-out position; each of the numElems slots from it
    // must hold a consumed element, wrapping past the array end.
    for (int i = 0; i < numElems; i++) {
      if (idx == m_bufsize) {
        idx = 0;
      }
      elem = m_msgBuffer[idx];
      if (elem != null && elem.isConsumed()) {
        elem.setConsumed(false);
        idx++;
      }
      else {
	throw MgwUtil.FatalException(null,
				     201,
				     "RV rollback error.");
      }
    }

    // if all are rollback, reset m_next pointer to the head
    boolean allRollback = true;
    // The loop scans from m_head up to m_next; if no element in that range is still consumed,
    // every handed-out element has been returned, so m_next moves back to m_head and they are
    // handed out again in order. E.g. with m_head 4 and m_next 9, rollback(4, 5) resets m_next to
    // 4, while rollback(6, 3) with slots 4 and 5 still consumed leaves m_next at 9.
    for (int i = m_head; allRollback;  ) {
      if (i == m_bufsize) i = 0;
      if (i == m_next) break;
      if (m_msgBuffer[i].isConsumed()) allRollback = false;
      i++;
    }

    if (allRollback) m_next = m_head;

    if (m_logger.isTRACE_HIGH(COMPONENT)) {
      m_logger.trace(FACILITY, "rollback a transaction  for subscriber " + m_subID +
                     " with startPost = " + startPos + " numElems = " + numElems +
                     " m_next = " + m_next + " allRollback = " + allRollback,
                     MgwLog.TRACE_HIGH, COMPONENT);
    }
  }

  /**
   * Get the list position of the next message element.
   */
  synchronized int getNextPosition() {
    // The value is an index into the circular array, the same form that commit and rollback take
    // as startPos.
    return m_next;
  }

  /**
   * Get the number of messages in the buffer and the event queue.
   */
  synchronized int getCount()
    throws GatewayException {
    int numInBuf = 0;
    // Only unread elements from m_next to m_tail are counted, across the wrap; e.g. m_bufsize 10,
    // m_next 8 and m_tail 2 give 10 - 8 + 2 = 4. Handed-out but uncommitted elements are not
    // counted.
    if (m_tail >= m_next) {
      numInBuf = m_tail - m_next;
    }
    else {
      numInBuf = m_bufsize - m_next + m_tail;
    }

    int numInQueue = 0; 

    try {
      // Events still waiting in the Rendezvous queue have not reached the buffer yet, so they are
      // added on top.
      numInQueue = m_queue.getCount();
    }
    catch (TibrvException te) {
      throw MgwUtil.GatewayException(te, 906,
				     m_subject);
    }

    if (m_logger.isTRACE_HIGH(COMPONENT)) {
      m_logger.trace(FACILITY, numInBuf + " msgs in buffer, " + numInQueue +
                     " msgs in event queue for " + "subscriber " + m_subID,
                     MgwLog.TRACE_HIGH, COMPONENT);
    }

    return numInBuf + numInQueue;
  }

  /**
   * Destroy the queue.
   */
  synchronized void destroy() {
    if (m_logger.isTRACE_LITE(COMPONENT)) {
      m_logger.trace(FACILITY, "listener and event queue are closed for subscriber " +
                     m_subID, MgwLog.TRACE_LITE, COMPONENT);
    }
    // The listener is destroyed before its queue, the reverse of creation order.
    m_listener.destroy();
    m_queue.destroy();
  }

  /**
   * Rendezvous event message handler.
   */
  class MessageHandler implements TibrvMsgCallback {
    public void onMsg(TibrvListener listener, TibrvMsg msg) {
      RVQueueElement element = new RVQueueElement(msg);
      // m_queue is dispatched only by poll() in the synchronized receiveMsg, so this runs on that
      // thread and updates m_tail under the same lock as the other methods.
      m_msgBuffer[m_tail++] = element;
      if (m_tail == m_bufsize) m_tail = 0;
    }
  }

  /**
   * Only the AQ-property and bad-message flags can change after construction; limit-policy entries
   * in the new table are ignored, and a null table replaces m_options but keeps the current flags.
   */
  void setOptions(Hashtable opt) {

    m_options = opt;
    if (m_options != null) {

      String aqPropStr = null;
      String testBadStr = null;
      String checkBadStr = null;

      aqPropStr = (String) m_options.get("AQ_MSGPROPERTIES");
      testBadStr = (String) m_options.get("TEST_BAD_MESSAGES");
      checkBadStr = (String) m_options.get("CHECK_BAD_MESSAGES");

      // set options to default
      m_withAQProp = false;
      m_testBadMsg = false;
      m_checkBadMsg = false;

      if (aqPropStr != null && aqPropStr.equalsIgnoreCase("TRUE")) {
	m_withAQProp = true;
      }
      if (testBadStr != null && testBadStr.equalsIgnoreCase("TRUE")) {
	m_testBadMsg = true;
      }
      if (checkBadStr != null && checkBadStr.equalsIgnoreCase("TRUE")) {
	m_checkBadMsg = true;
      }
    }
  }

}

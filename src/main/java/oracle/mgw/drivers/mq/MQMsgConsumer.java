package oracle.mgw.drivers.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;

import java.io.EOFException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgExtHeader;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.drivers.ConsumerParams;

/**
 * Message consumer wrapper class for MQSeries. <p>
 *
 * The data type conversions done by this driver are: <ul>
 *
 * <li>MQSeries Message type -> Mgw Basic Message body type
 * <br>supported Oracle java data types: String and byte[]
 *
 * <li>Mgw Basic Message body type -> MQSeries Message type
 * <br>supported Oracle java data types: String and byte[]
 *
 * </ul>
 */
public class MQMsgConsumer
  implements MsgConsumer {

  /**
   * Character set used to convert a String to message correlation ID byte[].
   */
  public static final String CORR_ID_CHAR_SET = "iso-8859-1";

  /**
   * Receive timeout value meaning return immediately.
   */
  protected static final int NO_BLOCK = 0;

  /**
   * This is the longest single MQ get in milliseconds. Longer and indefinite waits loop in slices
   * of this size.
   */
  private final int WAIT_INTERVAL = 10000;

  private MgwLog m_logger;  //the object to send log messages to
  private String m_logMsgPrefix; //the prefix to put on all log messages from us
  private String m_qName;   //queue namespace name
  private MQQueue m_queue;  //reference to queue to transfer data to/from
  private MQOPHandle m_session;           //reference to session to queue
  private boolean m_isBrowser = false;    //is this consumer acting as a browser
  private boolean m_firstBrowse = true;   //is this the first browse attempt
  private boolean m_isTx;                 //transactional consumer flag
  private boolean m_isLogConsumer  = false;

  private boolean m_testBadMsgs;
  private boolean m_checkBadMsgs;

  static final int MSG_SZ_1 = 50;
  static final int MSG_SZ_2 = 500;
  static final int MSG_SZ_3 = 5000;
  static final int MSG_SZ_4 = 100000;
  static final int MSG_SZ_5 = 1000000;


  /**
   * Standard constructor to access a queue in MQSeries.
   *
   * @param consParams consumer parameters
   * @param oph session handle used by this consumer
   * @param logMsgPrefix prefix to attach to log messages originating with this consumer
   *
   * @exception GatewayException  if error occurs obtaining reference to queue
   */
  protected MQMsgConsumer(ConsumerParams consParams, MQOPHandle oph,
                          String logMsgPrefix)
    throws GatewayException {
    // A consumer cannot be built without a destination. Its native name is the MQ queue that gets
    // opened.
    DestData dest = consParams.getDestination();
    if (dest == null)
      throw MgwUtil.GatewayException(null, 203,
                                     "DestData");
    String qname = dest.getDestParams().getNativeName();
    init(qname, oph, consParams.isBrowser(), dest.isTransactional(),
         dest.getDestParams().getOptions(), logMsgPrefix, consParams.isLogConsumer(),
         consParams.testBadMsgs(), consParams.checkBadMsgs());
  }

  /**
   * initialization method for instances of this class.
   * Outsider should call class constructor.
   *
   * @param qname name of queue to access
   * @param oph session handle used by this consumer
   * @param isBrowser indicates browse-only consumer
   * @param isTx indicates transaction managed consumer
   * @param options destination options, may contain MQ_OPENOPTIONS
   * @param logMsgPrefix prefix to attach to log messages
   * @param isLogConsumer indicates a log consumer
   * @param testBadMsgs indicates bad message testing
   * @param checkBadMsgs indicates bad message checking
   *
   * @exception GatewayException indicates error obtaining reference to queue
   */
  private void init(String qname, MQOPHandle oph, boolean isBrowser,
                    boolean isTx, Hashtable options, String logMsgPrefix, 
                    boolean isLogConsumer, boolean testBadMsgs, 
                    boolean checkBadMsgs)
    throws GatewayException {

    int openFlags = 0;

    m_logger = MgwLog.getMgwLogger();

    m_isBrowser = isBrowser;
    m_isTx      = isTx;
    m_qName     = qname;
    m_session   = oph;
    m_logMsgPrefix = logMsgPrefix;
    m_isLogConsumer = isLogConsumer;
    m_testBadMsgs = testBadMsgs;
    m_checkBadMsgs = checkBadMsgs;

    if((null != options) && (options.size() > 0)) {
      int openOptions = 0;
      Object optionValue = options.get("MQ_OPENOPTIONS");
      if (   (null != optionValue)
          && (optionValue instanceof String) ) {
        try {
          openOptions = (new Integer((String) optionValue)).intValue();
        }
        catch (NumberFormatException nfe) {
          // an unparsable value leaves the open options at 0
        }
      }
      // The configured MQ_OPENOPTIONS value becomes the base of the open flags. A missing,
      // non-String or unparsable value leaves the base at 0. The browse or input bit and the
      // inquire bit are always added afterwards.
      openFlags = openOptions;
    }

    // Set up resources establishing connection to the queue
    if (m_isBrowser)
      openFlags = openFlags | 8;    // browse
    else
      openFlags = openFlags | 2;    // shared input

    // getMsgCount queries the queue type and depth through this handle, which needs the inquire
    // option.
    openFlags = openFlags | 0x20;   // inquire

    try {
      m_queue = m_session.getQueueManager().accessQueue(m_qName, openFlags, 
                                                        null, null, null);
    } catch (MQException mqe) {
      // When the get fails with this reason code, the shared session is marked invalid before the
      // exception is thrown.
      if(mqe.reasonCode == 2009) {
        m_session.markInvalid();
      }
      throw MgwUtil.GatewayException(mqe, 221,
                                     "MQSeries", m_qName);
    }

    if (m_logger.isTRACE_HIGH(MQLink.COMPONENT))
      m_logger.trace("MQD",
                     "MQMsgConsumer -- created queue: " + m_qName +
                     " object: " + m_queue.toString(), m_logMsgPrefix, MgwLog.TRACE_HIGH, 
                     MQLink.COMPONENT);
  }//init

  /**
   * Closes the queue and releases the references held by this consumer. <p>
   *
   * The close is allowed to propagate any exceptions.
   *
   * @exception GatewayException  if error occurs closing queue
   */
  protected void destroy() throws GatewayException {

    if (m_logger.isTRACE_HIGH(MQLink.COMPONENT))
      m_logger.trace("MQD",
                     "MQMsgConsumer -- closing queue: " + m_qName +
                     " object: " + m_queue.toString(), m_logMsgPrefix, MgwLog.TRACE_HIGH, 
                     MQLink.COMPONENT);

    if(m_queue != null) {
      try {
        m_queue.close();
      }
      catch (MQException mqe) {
        // If the close fails with this reason code, the session is marked invalid before the error
        // is thrown.
        if(mqe.reasonCode == 2009) {
          m_session.markInvalid();
        }
        throw MgwUtil.GatewayException(mqe, 222,
                                       "MQSeries", m_qName);
      }
    }
    
    // The references are dropped only after a successful close. A failed close throws first and
    // leaves them set.
    m_queue = null;
    m_session = null;
    m_logger = null;
  }

  /* Alter (reconfigure) message consumer
   * @param  consParams  consumer configuration parameters
   * @exception  GatewayException indicates an error
   */
  public void alter(ConsumerParams consParams)
    throws GatewayException {
    // Only the bad-message settings can be altered. The queue, browse mode and transaction mode
    // stay as set at construction.
    m_testBadMsgs = consParams.testBadMsgs();
    m_checkBadMsgs = consParams.checkBadMsgs();
    if (m_logger.isTRACE_DEBUG(MQLink.COMPONENT)) {
      m_logger.trace("MQD",
                     MgwUtil.format("MQMsgConsumer.alter: setting testBadMsgs = {0}",
                                    new Boolean(consParams.testBadMsgs())),
                     MgwLog.TRACE_DEBUG, MQLink.COMPONENT);
      m_logger.trace("MQD",
                     MgwUtil.format("MQMsgConsumer.alter: setting checkBadMsgs = {0}",
                                    new Boolean(consParams.checkBadMsgs())),
                     MgwLog.TRACE_DEBUG, MQLink.COMPONENT);
    }
  }

  /**
   * Protected implementation of message receive.
   * Returns null if no message received.
   *
   * @param waitTimeoutMillis receive timeout in milliseconds
   * @param msgID specific message ID to receive, or null
   *
   * @exception GatewayException if error occurs accessing MQSeries
   * @exception MessageException if MQSeries data unable to be presented
   *                             in form consumable by Mgw
   */
  protected Message receive(long waitTimeoutMillis, MQMessageID msgID)
                                      throws GatewayException, MessageException {

    MQMessage mqMsg = mqReceive(waitTimeoutMillis, msgID);
    MgwMessage mgwMsg;
    Message msg = null;
    
    if(mqMsg != null) {
      mgwMsg = mqToMgw(mqMsg);
      // Log consumers return a LogMessage and skip bad-message flagging and testing.
      if(isLogConsumer()) {
        msg = basicToLog(mgwMsg);
      }
      else {
        msg = mgwMsg;
        if(m_testBadMsgs || m_checkBadMsgs) {
          // The bad-message flags are set from the trimmed MQ format field before testBadMessage
          // runs, because that test reads the flags this step sets.
          preserveBadMessage(mgwMsg, mqMsg.format);
        }
        if(m_testBadMsgs) {
          testBadMessage(mgwMsg);
        }
      }
    }

    return msg;
  }

  protected void testBadMessage(MgwMessage msg)
  throws MessageException {
    // This is only called when testing is on. A message flagged as a bad source is rejected as a
    // MessageException carrying its ID.
    if (msg.isBadSourceMessage()) {
      throw MgwUtil.MessageException(msg.getMsgId(), null, 
                                     200, 
                                     "Testing Exception: message is a bad source message");
    }
  }

  protected void preserveBadMessage(MgwMessage msg, String badMsgStr) {
    // A null format leaves the message's bad-message flags unchanged.
    if (badMsgStr != null) {
      msg.setBadMsgFlags(MgwMessage.badMsgStringToFlags(badMsgStr.trim()));
    }
  }
  
  private LogMessage basicToLog(MgwMessage mgwMsg)
  throws GatewayException {
    // mqToMgw always builds an MgwBasicBody, so this cast holds for messages from receive. Only
    // the raw value is passed on.
    MgwBasicBody body = (MgwBasicBody) mgwMsg.getMsgBody();
    if (null == body) {
      throw MgwUtil.GatewayException(null, 203,
                                     "MsgBody");
    }
    return new LogMessage(mgwMsg.getMsgId(), body.getRawValue(), null);
  }

  /**
   * Protected implementation of message receive.
   * Returns null if no message received.
   *
   * @param waitTimeoutMillis receive timeout in milliseconds
   *
   * @exception GatewayException if error occurs accessing MQSeries
   * @exception MessageException if MQSeries data unable to be presented
   *                             in form consumable by Mgw
   */
  protected Message receive(long waitTimeoutMillis)
                                  throws GatewayException, MessageException {
    return receive(waitTimeoutMillis, null);
  }

  protected void convertForExceptionQueue(MQMessage mqMsg) {
    // An exception-queue copy gets unlimited expiry, so it does not expire while it is parked
    // there.
    mqMsg.expiry = -1;   // unlimited
  }

  /**
   * Internal method which performs the actual get from the source MQSeries.
   *
   * @param waitTimeout timeout value in milliseconds
   *                    means indefinite wait  if -1
   *                    means no wait          if  0
   *                    means bounded wait     if  N
   *
   * @return com.ibm.mq.MQMessage containing the message, or null
   *
   * @exception GatewayException if error occurs getting message
   *                             from queue.
   */
  protected MQMessage mqReceive(long waitTimeout, MQMessageID msgID)
                                           throws GatewayException {

    MQMessage mqMsg;
    long toEnd = 0;
    boolean infinite = false;

    if (waitTimeout > 0) {
      // The deadline is only needed for bounded waits. A zero or negative timeout never reads
      // toEnd.
      toEnd = System.currentTimeMillis() + waitTimeout;
    }

    for ( ; ; ) {

      // Create a new message and options
      MQGetMessageOptions gmo = new MQGetMessageOptions();
      mqMsg = new MQMessage();

      // Add specific message ID, if provided
      if (msgID != null) {
        mqMsg.messageId = msgID.getIDAsBytes();
      }

      /**
       * Set up wait options depending on browse or not
       */
      if (waitTimeout != 0) {
        // Set MQ get() to wait until end of current timeout
        gmo.options |= 1;
        // A negative (indefinite) or long timeout is split into gets of at most WAIT_INTERVAL
        // each. With 25000 ms the gets wait 10000, about 10000 and about 5000, and then null is
        // returned. With -1 the loop repeats in 10-second gets until a message arrives.
        if (waitTimeout < 0 || waitTimeout > WAIT_INTERVAL)
          gmo.waitInterval = WAIT_INTERVAL;      // 10 seconds max per iteration
        else
          gmo.waitInterval = (int) waitTimeout;
      } else {
        // Set MQ get() to return immediately
        gmo.options |= 0;
      }
      // m_firstBrowse is instance state, so only the first browse after construction or
      // resetBrowser starts at the top of the queue. Later calls, including later receive calls,
      // advance from the current browse position.
      if (m_isBrowser) {
        if (m_firstBrowse) {
          // Set options for first call to browse and get topmost message from queue
          gmo.options |= 0x10;
          m_firstBrowse = false;
        }
        /**
         * This else produces a cursor stability browse, which is currently
         * unavailable from JMS.
         */
        else {
          // Set options for subsequent browse calls and get messages from queue
          // while considering other processes using this queue
          gmo.options |= 0x20;
        }
      } else {
        // The outside-syncpoint bit is cleared before the syncpoint bit is set, so the two are
        // never requested together.
        if (m_isTx)
          // Get under syncpoint
          gmo.options = (gmo.options & (~4)) | 2;
        else
          // Get outside of syncpoint
          gmo.options |= 4;
      }

      /**
       * Try to get the message
       */
      try {
        // Try to get the next message
        if (m_queue != null)
          m_queue.get(mqMsg, gmo);
      } catch (MQException mqe) {
        // Accept a format warning for a message with a blank format
        if (   (mqe.completionCode == 1)
            && (mqe.reasonCode     == 2110)
            && (mqMsg.format.equals("        ")) )
          break;

        // No message available on the queue
        if (mqe.reasonCode == 2033) {
          // With no wait, an empty queue returns null at once. A negative timeout never returns
          // here and keeps looping.
          if (waitTimeout == 0)
            return null;
          else if (waitTimeout > 0) {
            // The remaining time is recomputed from the fixed deadline, so the next get waits no
            // longer than what is left.
            waitTimeout = toEnd - System.currentTimeMillis();
            if (waitTimeout <= 0) {
              return null;
            }
          }

          /**
           * Force the consumer to wait a bit between receive attempts.
           */
          java.lang.Thread.currentThread().yield();
          continue;
        }
        if(mqe.reasonCode == 2009) {
          m_session.markInvalid();
        }
      throw MgwUtil.GatewayException(mqe, 224,
                                     m_qName);
      }
      break;
    }

    return mqMsg;
  }

  /**
   * Retrieve the text string represented by the MQMessage bytes
   * using the bytesPerChar.
   *
   * @param msg the message containing the text string
   * @param bytesPerChar the number of bytes that represent one char
   *
   */
  private String getMessageString(MQMessage msg, int bytesPerChar)
                                 throws GatewayException, IOException {

    StringBuffer strBuf = new StringBuffer();
    int remainingBytes = msg.getDataLength();
    boolean firstTime = true;

    //here we are reading in decreasing chunk sizes until remainingBytes
    //comes back 0, indicating that we have reach the end of stream.
     while ( (remainingBytes = msg.getDataLength()) != 0) {

       /**
        * Check to see if the remaining bytes is 50 or less
        * and we have been through this loop once, then we
        * will read one char at a time
        */
       if (remainingBytes <= MSG_SZ_1 && !firstTime) {
         try {
          // This reads exactly one char per call, because bytesPerChar/bytesPerChar is always 1.
          strBuf.append(
            msg.readString(bytesPerChar/bytesPerChar));
         }
         catch (EOFException eof) {
           throw MgwUtil.GatewayException(eof,
                                          201,
                                          "Text message has already been fully read.");
         }
         continue;
       }

      /**
       * Attempt to read the message string of which
       * the maximum number of chars that can be read
       * is contained in the remainingBytes determined
       * earlier through the method msg.getDataLength()
       * divided by the number of bytes the specified charset
       * requires to represent one character.
       *
       */
      try {
        // The first pass tries to read the whole body at once, assuming bytesPerChar bytes per
        // char.
        if (firstTime)
            strBuf.append(msg.readString(remainingBytes/bytesPerChar));
        else {
          if (remainingBytes > MSG_SZ_5)
            strBuf.append(msg.readString(MSG_SZ_5/bytesPerChar));
          else if (remainingBytes > MSG_SZ_4)
            strBuf.append(msg.readString(MSG_SZ_4/bytesPerChar));
          else if (remainingBytes > MSG_SZ_3)
            strBuf.append(msg.readString(MSG_SZ_3/bytesPerChar));
          else if (remainingBytes > MSG_SZ_2)
            strBuf.append(msg.readString(MSG_SZ_2/bytesPerChar));
          else if (remainingBytes > MSG_SZ_1)
            strBuf.append(msg.readString(MSG_SZ_1/bytesPerChar));
        }
        firstTime = false;
      }
      catch (EOFException eof) {
        // If the read ran past the end of the data, the chars were wider than assumed. The rest is
        // re-read with one more byte per char, for example 100 bytes of two-byte chars: 100 chars
        // fails, and 100/2 = 50 chars is tried next. The recursion repeats until a read fits.
        strBuf.append(getMessageString(msg, bytesPerChar+1));
        // The recursive call has consumed all remaining data, so this loop must not continue.
        break;
      }
    }

    return strBuf.toString();
  }

  /**
   * Convert an MQSeries message to a Message type.
   *
   * @param  mqMsg     MQSeries message to convert
   *
   * @return a MgwMessage with a text or raw basic body
   * @exception MessageException if Mgw conversion problem
   */
  protected MgwMessage mqToMgw(MQMessage mqMsg)
                         throws MessageException, GatewayException {

    MgwMessage msg = null;
    MsgHeader header = null;
    int expiration;
    MgwBasicBody body = null;
    MQMessageID mid = null;
    MQMessageID correlID = null;

    if (mqMsg == null)
      return null;

    try {
      // If the message ID itself is rejected, mid is still null in the thrown MessageException.
      mid = new MQMessageID(mqMsg.messageId);
      correlID = new MQMessageID(mqMsg.correlationId);
    }
    catch (GatewayException mide) {
      throw new MessageException(mid, mide.getCode(), mide.getReason(), mide);
    }

    // Note: invert MQ priority to reflect opposite JMS ordering
    /**
     * process headers
     */
    if (mqMsg.expiry == -1)
      expiration = -1;
    else
      expiration = mqMsg.expiry / 10;   // expiry is in 10ths of seconds

    boolean deliveryMode;
    if (mqMsg.persistence == 1)
      deliveryMode = true;
    else
      deliveryMode = false;

    // The priority order is inverted, so MQ priority 0 becomes 9 and MQ priority 9 becomes 0.
    header = new MsgHeader(9 - mqMsg.priority,   // priority
                           expiration,   // message expiration
                           null,
                           0,
                           null, 
                           null, 
                           null);

    /**
     * process body
     */
    body = new MgwBasicBody();

    MsgExtHeader properties = getOtherHeaderInfo(mqMsg);
    body.setForeignHdr(properties);

    try {
      /**
       * Here we convert the MQSeries message to either
       * a MgwBasicBody text message or bytes message.
       */
      if (mqMsg.format.equals("MQSTR   ")) {
        // The format is compared with its exact 8-character padded value. Only this format becomes
        // a text body, read at one byte per char first.
        body.setTextValue(getMessageString(mqMsg, 1));
      } else {
        // For other formats get as raw bytes
        byte [] msgBytes = null;
        int msgLen = mqMsg.getMessageLength();
        // A zero-length body is stored as a null raw value.
        if(msgLen > 0) {
          msgBytes = new byte[msgLen];
          mqMsg.readFully(msgBytes);
        }
        body.setRawValue(msgBytes);
      }
    }
    catch (IOException ioe) {
      throw MgwUtil.MessageException(mid,
                                     ioe,
                                     232,
                                     "MQSeries");
    }

    // The last argument is true only when the source message carries a limited expiry.
    msg = new MgwMessage(mid, header, body, deliveryMode, -1,
                         expiration != -1);

    return msg;
  }

  /**
   * Extract properties not corresponding directly to JMS
   * message properties from the received MQ message.
   *
   * @param mqMsg the MQ message to extract properties from
   */
  protected static MsgExtHeader getOtherHeaderInfo(MQMessage mqMsg) {

    // The capacity 26 matches the entries put below: 25 fixed fields plus the optional put
    // date/time.
    MsgExtHeader ht = new MsgExtHeader(26);

    ht.putMgwNameValue("MGW_MQ_messageId",
                       mqMsg.messageId);

    ht.putMgwNameValue("MGW_MQ_correlationId",
                       mqMsg.correlationId);

    ht.putMgwNameValue("MGW_MQ_expiry",
                       new Integer(mqMsg.expiry));

    ht.putMgwNameValue("MGW_MQ_persistence",
                       new Integer(mqMsg.persistence));

    ht.putMgwNameValue("MGW_MQ_priority",
                       new Integer(mqMsg.priority));

    ht.putMgwNameValue("MGW_MQ_report",
                       new Integer(mqMsg.report));

    ht.putMgwNameValue("MGW_MQ_messageType",
                       new Integer(mqMsg.messageType));

    ht.putMgwNameValue("MGW_MQ_feedback",
                       new Integer(mqMsg.feedback));

    ht.putMgwNameValue("MGW_MQ_encoding",
                       new Integer(mqMsg.encoding));

    ht.putMgwNameValue("MGW_MQ_characterSet",
                       new Integer(mqMsg.characterSet));

    ht.putMgwNameValue("MGW_MQ_backoutCount",
                       new Integer(mqMsg.backoutCount));

    ht.putMgwNameValue("MGW_MQ_putApplicationType",
                       new Integer(mqMsg.putApplicationType));

    ht.putMgwNameValue("MGW_MQ_messageSequenceNumber",
                       new Integer(mqMsg.messageSequenceNumber));

    ht.putMgwNameValue("MGW_MQ_offset",
                       new Integer(mqMsg.offset));

    ht.putMgwNameValue("MGW_MQ_messageFlags",
                       new Integer(mqMsg.messageFlags));

    ht.putMgwNameValue("MGW_MQ_originalLength",
                       new Integer(mqMsg.originalLength));

    ht.putMgwNameValue("MGW_MQ_replyToQueueName",
                       mqMsg.replyToQueueName);

    ht.putMgwNameValue("MGW_MQ_replyToQueueManagerName",
                       mqMsg.replyToQueueManagerName);

    ht.putMgwNameValue("MGW_MQ_format",
                       mqMsg.format);

    ht.putMgwNameValue("MGW_MQ_userId",
                       mqMsg.userId);

    ht.putMgwNameValue("MGW_MQ_applicationIdData",
                       mqMsg.applicationIdData);

    ht.putMgwNameValue("MGW_MQ_putApplicationName",
                       mqMsg.putApplicationName);

    ht.putMgwNameValue("MGW_MQ_applicationOriginData",
                       mqMsg.applicationOriginData);

    ht.putMgwNameValue("MGW_MQ_accountingToken",
                       mqMsg.accountingToken);

    ht.putMgwNameValue("MGW_MQ_groupId",
                       mqMsg.groupId);

    // The put date/time is added only when the message has one, so the header may hold 25 entries.
    GregorianCalendar gc = mqMsg.putDateTime;
    if (gc != null)
       ht.putMgwNameValue("MGW_MQ_putDateTime",
                          new Timestamp(gc.getTime().getTime()));

    return ht;
  }

  /**
   * Returns the session handle used by this consumer.
   */
  protected MQOPHandle getSession()
  {
    return m_session;
  }

  /**
   * Gets current message count on queue, -1 for an alias queue.
   *
   * @exception GatewayException indicates an error obtaining count
   */
  protected int getMsgCount() throws GatewayException {
    // With no open queue the count stays 0.
    int count = 0;
    try {

      if (m_queue != null) {
        // An alias queue reports -1 instead of a depth.
        if (m_queue.getQueueType() == 3)   // alias queue
          count = -1;
        else
          count = m_queue.getCurrentDepth();
      }
    }
    catch (MQException me) {
      // If the inquiry fails with this reason code, the session is marked invalid before the error
      // is thrown.
      if(me.reasonCode == 2009) {
        m_session.markInvalid();
      }
      throw MgwUtil.GatewayException(me, 228,
                                     m_qName);
    }

    return count;
  }

  /**
   * Reset first browse indicator
   */
  protected void resetBrowser() {
    // The next browse starts again from the top of the queue.
    m_firstBrowse = true;
  }

  public boolean isLogConsumer() {
    return m_isLogConsumer;
  }

  public void setIsLogConsumer(boolean isLogConsumer) {
    m_isLogConsumer = isLogConsumer;
  }
}//MQMsgConsumer

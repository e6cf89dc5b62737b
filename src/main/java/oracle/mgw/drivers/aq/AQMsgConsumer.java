package oracle.mgw.drivers.aq;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.OPHandle;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.BaseLink;
import oracle.mgw.drivers.ConsumerParams;
import oracle.mgw.drivers.aq.sqlj.MgwAqDequeueOptions_T;
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;
import oracle.mgw.drivers.aq.sqlj.MgwBasicMsg_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValueArray_T;
import oracle.mgw.drivers.aq.sqlj.MgwRawValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwTextValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwTibrvMsg_T;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Message consumer for AQ message source.
 */
public class AQMsgConsumer implements MsgConsumer {
  private static final boolean DEBUG = true;

  private Trace       m_tracer;
  private String      m_queue;
  private String      m_subName;
  private String      m_payloadType;
  private String      m_transformation;
  private String      m_transformType;
  private boolean     m_isLogConsumer;
  private String      m_consId;      // consumer ID
  private int         m_mesgType = -1;
  private boolean     m_isBrowser;
  private boolean     m_firstBrowse = true;
  private AQOPHandle       m_opHandle;
  private Dequeuer    m_dequeuer;
  private MapConsumerMsg     m_mapper;
  boolean             m_logDequeueTiming = false;
  boolean             m_logDeqOpTiming = false;

  // options for testing/debugging bad message handling
  private boolean     m_testBadMsgs;
  private boolean     m_checkBadMsgs;
  private Hashtable   m_overrideOptions;

  /** Standard constructor
   * @param params user-supplied parameters for this consumer
   * @param oph operational handle for this consumer
   * @param transformation message transformation or null
   * @param tracer trace logger, using this method to pass this in will set the
   *        trace level for the class according to that trace logger.
   */
  public AQMsgConsumer(AQConsumerParams params, OPHandle oph, TransformData transformation,
                       Trace tracer) {
    init(params, oph, transformation, tracer, null);
  }

  /**
   * Constructor to specify override options.
   * @param params user-supplied parameters for this consumer
   * @param oph operational handle for this consumer
   * @param transformation message transformation or null
   * @param tracer trace logger, using this method to pass this in will set the
   *        trace level for the class according to that trace logger.
   * @param overrideOptions override options
   */
  public AQMsgConsumer(AQConsumerParams params, OPHandle oph, TransformData transformation,
                       Trace tracer, Hashtable overrideOptions) {
    init(params, oph, transformation, tracer, overrideOptions);
  }

  public String toTraceString() {
    StringBuffer sb = new StringBuffer(500);

    sb.append("object      : ").append(this)
      .append("\nconsId      : ").append(m_consId)
      .append("\nlogConsumer : ").append(m_isLogConsumer)
      .append("\nbrowser     : ").append(m_isBrowser)
      .append("\nqueue       : ").append(m_queue)
      .append("\nsubName     : ").append(m_subName)
      .append("\npayload     : ").append(m_payloadType)
      .append("\ntransform   : ").append(MgwUtil.nvl_empty(m_transformation))
      .append("\ndequeuer    : ").append(MgwUtil.nvl_empty(m_dequeuer))
      .append("\nmapper      : ").append(MgwUtil.nvl_empty(m_mapper));
    if (m_testBadMsgs)
      sb.append("\n testBadMsgs : ").append(m_testBadMsgs);
    if (m_checkBadMsgs)
      sb.append("\n checkBadMsgs: ").append(m_checkBadMsgs);
    return sb.toString();
  }

  private void init(AQConsumerParams params, OPHandle oph, TransformData transformation,
                    Trace tracer, Hashtable overrideOptions) {
    AQDestData aqDest = (AQDestData)params.getDestination();
    m_overrideOptions = overrideOptions;

    // The trace prefix combines the caller's prefix with this object's class/reference, so lines
    // from several consumers sharing one tracer can be told apart.
    m_tracer = new Trace(tracer, MgwUtil.concat(tracer.getMsgPrefix(), MgwUtil.classNRef(this), ":"));

    m_opHandle = (AQOPHandle)oph;
    m_queue = aqDest.getFullName();
    m_payloadType = aqDest.getPayloadType();
    m_subName = params.getSubName();
    m_isBrowser = params.isBrowser();
    m_firstBrowse = true;
    m_isLogConsumer = params.isLogConsumer();
    m_consId = params.getId();

    String s = MgwUtil.getString(m_overrideOptions, "oracle.mgw.aq_log_timing_events", null);
    // The override option, when present, replaces the configured default. The string is converted
    // with str2int.
    setLogTimingFlags(MgwUtil.str2int(s, MgwConstants.AQLogTimingEvents()));

    // testing only
    m_testBadMsgs = params.testBadMsgs();
    m_checkBadMsgs = params.checkBadMsgs();

    // With a transformation, the dequeued payload has the transformation's target type, not the
    // queue's payload type, so the dequeuer and mapper are chosen by the target type.
    if (null == transformation) {
      m_mesgType = AQMessageType.getTypeCode(m_payloadType);
    }
    else {
      m_transformation = transformation.getFullName();
      m_transformType = transformation.getTargetType();
      m_mesgType = AQMessageType.getTypeCode(m_transformType);
    }
    initDequeuerMapper();
    if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
      m_tracer.trace("MsgConsumer created:\n"+toTraceString(), MgwLog.TRACE_DEBUG);

  }

  /**
   * Any type code other than 0, 1 or 2 leaves both dequeuer and mapper null. doDequeue then throws
   * 720 or 721 on every call instead of failing here.
   */
  private void initDequeuerMapper() {
    m_dequeuer = null;
    m_mapper = null;
    switch (m_mesgType) {
      case AQMessageType.RAW:
        m_dequeuer = new RAW_Dequeuer();
        m_mapper = new MapConsumerMsg_RAW(m_tracer);
        break;
      case AQMessageType.MGW_BASIC_MSG:
        if (flatMgwBasicMsg()) {
          m_dequeuer = new FlatMgwBasicMsg_Dequeuer();
        }
        else {
          m_dequeuer = new MgwBasicMsg_Dequeuer();
        }
        m_mapper = new MapConsumerMsg_MgwBasicMsg(m_tracer);
        break;
      case AQMessageType.MGW_TIBRV_MSG:
        m_dequeuer = new MgwTibrvMsg_Dequeuer();
        m_mapper = new MapConsumerMsg_MgwTibrvMsg(m_tracer);
        break;
    }
  }

  /**
   * The override option, when present, takes precedence over the MgwConstants default. It only
   * matters for type code 1.
   */
  private boolean flatMgwBasicMsg() {
    // check for override
    String s = MgwUtil.getString(m_overrideOptions, "oracle.mgw.flat_mgwbasicmsg", null);
    return MgwUtil.str2boolean(s, MgwConstants.flatMgwBasicMsg());
  }

  public String getId() {
    return m_consId;
  }

  public void destroy() {
    // After destroy, getConnection returns null, so no further dequeue is expected on this
    // consumer.
    m_opHandle = null;
    m_mapper = null;
    m_dequeuer = null;
    if (m_tracer.isLevel(BaseLink.TRACE_DEBUG_HIGH)) {
      StringBuffer sb = new StringBuffer(500);
      sb.append("object      : ").append(this)
        .append("\nconsId      : ").append(m_consId)
        .append("\nlogConsumer : ").append(m_isLogConsumer)
        .append("\nqueue       : ").append(m_queue);
      m_tracer.trace("MsgConsumer destroyed:\n"+sb.toString(), MgwLog.TRACE_DEBUG);
    }
  }

  public String getTransformation() {
    return m_transformation;
  }

  /**
   * Get the database connection from the operational handle.
   * @return a java.sql.Connection object, or null if the consumer was destroyed
   */
  public Connection getConnection() {
    if (null == m_opHandle)
      return null;
    return m_opHandle.getConnection();
  }

  /**
   * Public, so the timing flags can be changed after construction. Each dequeue reads them when it
   * starts its timer.
   */
  public void setLogTimingFlags(int flags) {
    m_logDequeueTiming = MgwUtil.isBitSet(flags, 1);
    m_logDeqOpTiming = MgwUtil.isBitSet(flags, 2);
  }

  /**
   * Method to alter subscription criteria.
   * <br>Currently this method only changes the value of the testBadMsgs and
   * checkBadMsgs options; other parameters are ignored.
   *
   * NOTE: If this is called to enable testBadMsgs then dequeue operations will
   * fail for messages flagged as bad source messages.
   *
   * @param newParams parameters holding the new testBadMsgs and checkBadMsgs
   *        options.
   */
  public void alter(ConsumerParams newParams)
      throws GatewayException {
    // Takes effect from the next dequeue. All other fields of newParams are ignored.
    m_testBadMsgs = newParams.testBadMsgs();
    m_checkBadMsgs = newParams.checkBadMsgs();
  }

  /**
   * Dequeue the next message.  If this consumer is a browser and all messages
   * have been browsed then this method will return null.
   *
   * @return The next message from this consumer, or null if this consumer is
   *         a browser and all messages on the subscription have been browsed.
   * @throws MessageException for a non-recoverable error processing the next
   *         message.
   */
  public Message dequeue()
      throws MessageException, GatewayException, FatalException {
    // A null message passes through constructLogMessage unchanged, so log consumers also return
    // null when there is no message.
    MgwMessage msg = doDequeue(null);
    if (m_isLogConsumer)
      return constructLogMessage(msg);
    else
      return msg;
  }

  /**
   * Dequeue the message by messageID.
   *
   * @param msgId the message ID.
   *
   * @return The message from this consumer or null if it was not found.
   * @throws MessageException for a non-recoverable error processing the next
   *         message.
   */
  public Message dequeue(MessageID msgId)
      throws MessageException, GatewayException, FatalException {
    // A null ID would turn this into a general next-message dequeue, so it is rejected here
    // instead of being passed on to doDequeue.
    if (null == msgId)
      throw MgwUtil.GatewayException(null, 203, "MessageID");

    MgwMessage msg = doDequeue(msgId);
    if (m_isLogConsumer)
      return constructLogMessage(msg);
    else
      return msg;
  }

  /**
   * Reset BROWSER consumer to browse from beginning of queue again.
   */
  public void resetBrowser() {
    // Has no effect on a non-browser consumer, whose navigation is always FIRST_MESSAGE.
    if (m_isBrowser) m_firstBrowse = true;
  }

  private MgwMessage doDequeue(MessageID msgId)
      throws MessageException, GatewayException, FatalException {
    MgwMessage msg = null;
    AQMessage aqMsg = null;
    ITimer itmr = null;

    if (m_logDequeueTiming) {
      itmr = new ITimer();
      itmr.start("entering dequeue");
    }

    // Both are null when the payload or transformation target type has no dequeuer in
    // initDequeuerMapper. The error names the transformation only when one is configured.
    if (null == m_dequeuer || null == m_mapper) {
      if (null == m_transformation)
        throw MgwUtil.GatewayException(null, 720,
                m_payloadType, m_queue);
      else
        throw MgwUtil.GatewayException(null, 721, 
          m_transformType, m_queue, m_transformation);
    }

    // Kept outside the try: if dequeueMessage throws, no payload has been stored in the dequeuer
    // yet, so there is nothing for freeTempLobs to release.
    aqMsg = m_dequeuer.dequeueMessage(msgId);
    if (m_logDequeueTiming)
      itmr.mark("after dequeueMessage");
    try {
      if (null != aqMsg)
        msg = m_mapper.mapMessage(aqMsg);

      if (m_logDequeueTiming)
        itmr.mark("after mapMessage");

      // checkBadMessage always runs before testBadMessage when testBadMsgs is on, so the flags
      // come from the correlation ID before isBadSourceMessage() is asked. Reordering these would
      // make the test see unset flags.
      if (m_checkBadMsgs || m_testBadMsgs)
        checkBadMessage(msg);

      if (m_testBadMsgs)
        testBadMessage(msg);

    }
    finally {
      // Runs after mapMessage so the mapper can still read LOB content, and runs even when mapping
      // or the bad-message checks throw, so temporary LOBs from a dequeued payload are always
      // released.
      m_dequeuer.freeTempLobs();
    }
    // Only reached when nothing above threw. After a failed dequeue or mapping, a browser keeps
    // FIRST_MESSAGE navigation and the next call browses from the start again. A null result (end
    // of browse) still clears the flag.
    m_firstBrowse = false;
    if (m_logDequeueTiming) {
      itmr.stop("leaving dequeue");
      m_tracer.trace("dequeue timing (ms):\n"+itmr.eventsToString(), 0);
    }

    return msg;
  }


  private void checkBadMessage(MgwMessage msg) {
    if (null != msg) {
      MsgHeader aqHdr = msg.getAQHeader();
      if (null != aqHdr) {
        int flags = MgwMessage.badMsgStringToFlags(aqHdr.getCorrelationId());
        msg.setBadMsgFlags(flags);
      }
    }
  }

  private void testBadMessage(MgwMessage msg)
      throws MessageException {
    if (null != msg && msg.isBadSourceMessage()) {
      throw MgwUtil.MessageException(msg.getMsgId(), null, 200,
              "test error: bad source message");
    }
  }

  /**
   * Method to construct a LogMessage object (with no duplicates monitor set)
   * for a log consumer.
   * @param msg the message with log data
   * @return a LogMessage object for same message
   */
  public static LogMessage constructLogMessage(MgwMessage msg)
      throws GatewayException {
    // A message without a body yields a LogMessage with a null log record. Only raw and basic
    // bodies can be converted; any other body type throws 201.
    if (null == msg)
      return null;
    String jobId = null;
    byte[] logRec = null;

    jobId = msg.getAQHeader().getCorrelationId();
    MsgBody body = msg.getMsgBody();
    if (null != body) {
      if (body instanceof MgwRawBody)
        logRec = ((MgwRawBody)body).getRawValue();
      else if (body instanceof MgwBasicBody)
        logRec = ((MgwBasicBody)body).getRawValue();
      else {
        String errm = "conversion to LogMessage not supported for "+body.getClass().getName();
        throw MgwUtil.GatewayException(null, 201, errm);
      }
    }

    return new LogMessage(msg.getMsgId(), logRec, jobId);
  }

  /**
   * Inner class used to dequeue messages from the system queue, delegation
   * to message type-specific classes.
   */
  private abstract class Dequeuer  {
    /**
     * Holds the payload of the most recent dequeue until freeTempLobs clears it. Each dequeue
     * therefore owns at most one payload's LOBs at a time.
     */
    private Object m_payload;

    /**
     * Construct and execute dequeue statement, perform basic error processing.
     * @param msgId ID of message to dequeue or null for general dequeue
     * @return dequeued message or null if no message matches criteria
     */
    protected AQMessage dequeueMessage(MessageID msgId)
        throws MessageException, GatewayException, FatalException {
      AQMessage aqMsg = null;
      MgwAqDequeueOptions_T deqOptions = null;

      try {
        deqOptions = stdDequeueOptions(msgId);
      }
      catch (SQLException sqlE) {
        throw MgwUtil.GatewayException(sqlE, 243,
                   String.valueOf(sqlE.getErrorCode()));
      }
      aqMsg = dequeueOp(getConnection(), m_queue, deqOptions);
      if (null != aqMsg) {
        // keep payload so its temporary LOBs can be freed later
        m_payload = aqMsg.getPayload();
      }

      return aqMsg;
    }

    /**
     * MgwBasicMsg_T and MgwTibrvMsg_T payloads have LOBs freed here; other payload types are
     * just dropped. Clearing m_payload prevents a second call from freeing the same LOBs again.
     */
    protected void freeTempLobs() {
      if (null != m_payload) {
        if (m_payload instanceof MgwBasicMsg_T)
          freeTempLob((MgwBasicMsg_T)m_payload);
        else if (m_payload instanceof MgwTibrvMsg_T)
          freeTempLob((MgwTibrvMsg_T)m_payload);
        m_payload = null;
      }
    }

    /**
     * Execute the actual dequeue call for the message type.
     * @param conn the database connection to use.
     * @param queue name of queue to dequeue from
     * @param deqOptions options to be used for the dequeue operation
     * @return message dequeued from queue, or null if none
     */
    abstract AQMessage  dequeueOp(Connection conn, String queue,
                                  MgwAqDequeueOptions_T deqOptions)
        throws MessageException, GatewayException, FatalException;


    /**
     * Without a message ID, the message is chosen by mode and navigation. A browser starts with
     * FIRST_MESSAGE and afterwards moves forward with NEXT_MESSAGE; REMOVE consumers always take
     * FIRST_MESSAGE.
     */
    MgwAqDequeueOptions_T stdDequeueOptions(MessageID msgId)
        throws SQLException {
      MgwAqDequeueOptions_T opts = new MgwAqDequeueOptions_T();

      // defaults, overridden below if browse consumer
      int dequeueMode = 3;    // REMOVE
      int navigation = 1;     // FIRST_MESSAGE

      if (m_isBrowser) {
        dequeueMode = 1;      // BROWSE
        if (m_firstBrowse) {
          navigation = 1;     // FIRST_MESSAGE
        }
        else {
          navigation = 3;     // NEXT_MESSAGE
        }
      }

      // A null msgid means "no specific message", so the navigation setting decides which message
      // is returned.
      byte[] mid = null;
      if (null != msgId)
        mid = msgId.getIDAsBytes();
      opts.setConsumerName(m_subName);
      opts.setDequeueMode(new Integer(dequeueMode));
      opts.setNavigation(new Integer(navigation));
      opts.setVisibility(new Integer(2));   // ON_COMMIT
      // With no wait, an empty queue or subscription returns at once through error 25228 (mapped
      // to a null message) instead of blocking the caller.
      opts.setWait(new Integer(0));         // NO_WAIT
      opts.setMsgid(mid);
      opts.setCorrelation(null);
      opts.setTransformation(m_transformation);

      return opts;
    }

    // classify common SQL errors for dequeue
    void dequeueOp_SQLError(SQLException sqlE)
        throws MessageException, GatewayException, FatalException {
      int errorCode = sqlE.getErrorCode();

      switch (errorCode) {
        case 600:                     /* ORA-00600: internal error */
          throw MgwUtil.FatalException(sqlE, 705,
                  m_queue, String.valueOf(sqlE.getErrorCode()));

        case 4020:                    /* ORA-04020: deadlock while trying to lock object */
        case 4021:                    /* ORA-04021: timeout occurred while waiting to lock object */
        case 4022:
        case 2049:                    /* ORA-02049: time-out: distributed transaction waiting for lock */
          // Waits one second before reporting a lock deadlock or timeout, so that an immediate
          // retry by the caller does not hit the same lock at once. An interrupt only cuts the
          // wait short; the exception is thrown either way.
          try {
            Thread.currentThread().sleep(1000);
          }
          catch (InterruptedException ie) {
            // ignore sleep exception
          }
          throw MgwUtil.GatewayException(sqlE, 705,
                  m_queue, String.valueOf(sqlE.getErrorCode()));

        case 24010:
        case 25205:
          throw MgwUtil.GatewayException(sqlE, 705,
                  m_queue, String.valueOf(sqlE.getErrorCode()));

        case 24035:
        case 24047:
          throw MgwUtil.GatewayException(sqlE, 705,
                  m_queue, String.valueOf(sqlE.getErrorCode()));

        case 24756:
           throw MgwUtil.GatewayException(sqlE, 705,
                  m_queue, String.valueOf(sqlE.getErrorCode()));

        case 25228:                   // no message available, returns null
          break;

        case 25263:
          if (m_tracer.isLevel(MgwLog.TRACE_LITE)) {
            m_tracer.trace("attempt to dequeue message that does not exist; queue: "
              +m_queue, MgwLog.TRACE_LITE);
          }
          // null that indicates "no message" is returned for message-not-found
          break;

        case 25229: {                 // transformation failed
          // The message ID is taken from the error text. When it cannot be found, the failure is
          // reported against the queue rather than a single message.
          AQMessageID mid = AQUtil.msgIdFromSQL25229(sqlE.getMessage());
          if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
            m_tracer.trace("transform error: msgId="+AQUtil.trcString(mid), MgwLog.TRACE_DEBUG);
          if (null == mid)
            throw MgwUtil.GatewayException(sqlE,
                    722, m_queue, m_transformation);
          else
            throw MgwUtil.MessageException(mid, sqlE,
                    722, m_queue, m_transformation);
        }

        default:
          // other SQL error
          throw MgwUtil.GatewayException(sqlE, 705,
                  m_queue, String.valueOf(sqlE.getErrorCode()));
      }
    }

    /**
     * Close failures are ignored so they never replace the exception or result of the dequeue
     * itself.
     */
    void closeStmt(OracleCallableStatement stmt) {
      if (null != stmt) try {
        stmt.close();
      }
      catch (SQLException sqlE) {
        ; // ignore close exception
      }
    }

    /**
     * Each body part has its own try, so a failure on the raw body still lets the text body be
     * freed.
     */
    void freeTempLob(MgwBasicMsg_T adt) {
      if (null != adt) {
        try { freeTempLob(adt.getRawBody()); }
        catch (SQLException sqlE) { m_tracer.exception(sqlE); }
        try { freeTempLob(adt.getTextBody()); }
        catch (SQLException sqlE) { m_tracer.exception(sqlE); }
      }
    }

    void freeTempLob(MgwRawValue_T adt) {
      if (null != adt) {
        try { freeTempBlob(adt.getLargeValue()); }
        catch (SQLException sqlE) { m_tracer.exception(sqlE); }
      }
    }

    void freeTempLob(MgwTextValue_T adt) {
      if (null != adt) {
        try { freeTempClob(adt.getLargeValue()); }
        catch (SQLException sqlE) { m_tracer.exception(sqlE); }
      }
    }

    void freeTempLob(MgwTibrvMsg_T adt) {
      if (null != adt) {
        try { freeTempClob(adt.getClobData1()); }
        catch (SQLException sqlE) { m_tracer.exception(sqlE); }
        try { freeTempClob(adt.getClobData2()); }
        catch (SQLException sqlE) { m_tracer.exception(sqlE); }
        try { freeTempClob(adt.getClobData3()); }
        catch (SQLException sqlE) { m_tracer.exception(sqlE); }
        try { freeTempBlob(adt.getBlobData1()); }
        catch (SQLException sqlE) { m_tracer.exception(sqlE); }
        try { freeTempBlob(adt.getBlobData2()); }
        catch (SQLException sqlE) { m_tracer.exception(sqlE); }
        try { freeTempBlob(adt.getBlobData3()); }
        catch (SQLException sqlE) { m_tracer.exception(sqlE); }
      }
    }

    /**
     * Only temporary BLOBs are freed; persistent ones are left untouched. length() is called only
     * when tracing at level 3. Errors are traced rather than thrown, so cleanup never fails a
     * dequeue.
     */
    void freeTempBlob(BLOB blob) {
      if (null == blob)
        return;

      try {
        if (blob.isTemporary()) {
          if (m_tracer.isLevel(MgwLog.TRACE_DEBUG)) {
            String trcm = new StringBuffer(150).append("freeing temp BLOB: size=")
              .append(blob.length()).append(", for: ").append(this).toString();
            m_tracer.trace(trcm, MgwLog.TRACE_DEBUG);
          }
          blob.freeTemporary();
        }
        else if (m_tracer.isLevel(MgwLog.TRACE_DEBUG)) {
          String trcm = new StringBuffer(150).append("non-temporary BLOB: size=")
            .append(blob.length()).append(", for: ").append(this).toString();
          m_tracer.trace(trcm, MgwLog.TRACE_DEBUG);
        }
      }
      catch (SQLException sqlE) { m_tracer.exception(sqlE); }
    }

    /**
     * Same rules as freeTempBlob: only temporary CLOBs are freed, and errors are traced, not
     * thrown.
     */
    void freeTempClob(CLOB clob) {
      if (null == clob)
        return;

      try {
        if (clob.isTemporary()) {
          if (m_tracer.isLevel(MgwLog.TRACE_DEBUG)) {
            String trcm = new StringBuffer(150).append("freeing temp CLOB: size=")
              .append(clob.length()).append(", for: ").append(this).toString();
            m_tracer.trace(trcm, MgwLog.TRACE_DEBUG);
          }
          clob.freeTemporary();
        }
        else if (m_tracer.isLevel(MgwLog.TRACE_DEBUG)) {
          String trcm = new StringBuffer(150).append("non-temporary CLOB: size=")
            .append(clob.length()).append(", for: ").append(this).toString();
          m_tracer.trace(trcm, MgwLog.TRACE_DEBUG);
        }
      }
      catch (SQLException sqlE) { m_tracer.exception(sqlE); }
    }

  }  // end class Dequeuer

//------------------------------------------------------------------------------

  // used for RAW payloads
  private class RAW_Dequeuer extends Dequeuer  {
    private static final String DEQUEUE_STMT
          = "{call sys.mgw_aqdriver.DEQUEUE_RAW_MSG(?,?,?,?)}";

    // dequeue one message
    AQMessage dequeueOp(Connection conn, String queue, MgwAqDequeueOptions_T deqOptions)
        throws MessageException, GatewayException, FatalException {
      AQMessage aqMsg = null;
      MgwAqMessageProps_T msgProps = null;
      byte[] payload = null;
      OracleCallableStatement ocs = null;
      ITimer itmr = null;

      if (m_logDeqOpTiming) {
        itmr = new ITimer();
        itmr.start("start dequeueOp");
      }
      try {
        ocs = (OracleCallableStatement)conn.prepareCall(DEQUEUE_STMT);
        if (m_logDeqOpTiming)
          itmr.mark("after prepareCall");
        ocs.setString(1, queue);
        ocs.setObject(2, deqOptions);
        // The SQL type names and the parameter positions must match the DEQUEUE_RAW_MSG signature;
        // parameter 4 carries the RAW payload bytes.
        ocs.registerOutParameter(3, OracleTypes.STRUCT, "SYS.MGW_AQ_MESSAGE_PROPS_T");
        ocs.registerOutParameter(4, OracleTypes.RAW);
        if (m_logDeqOpTiming)
          itmr.mark("after set/register parameters");
        ocs.execute();
        if (m_logDeqOpTiming)
          itmr.mark("after execute");

        // retrieve the output parameters and set the output arguments
        msgProps = (MgwAqMessageProps_T)ocs.getORAData(3,
                       MgwAqMessageProps_T.getORADataFactory());
        if (m_logDeqOpTiming)
          itmr.mark("after getORAData (MgwAqMessageProps_T)");

        payload = ocs.getBytes(4);
        if (m_logDeqOpTiming)
          itmr.mark("after getBytes (payload)");
        // Only built when execute succeeded; the "no message" error codes leave aqMsg null.
        aqMsg = new AQMessage(msgProps, payload);

      } // try

      catch (SQLException sqlE) {
        // Returns normally only for the "no message" codes, leaving aqMsg null.
        dequeueOp_SQLError(sqlE);
      }
      finally {
        closeStmt(ocs);
        ocs = null;
      }
      if (m_logDeqOpTiming) {
        itmr.stop("leaving dequeueOp");
        m_tracer.trace("RAW_Dequeuer timing (ms):\n"+itmr.eventsToString(), 0);
      }

      return aqMsg;
    }

  } // end class

//------------------------------------------------------------------------------

  // used for MGW_BASIC_MSG_T payloads
  private class MgwBasicMsg_Dequeuer extends Dequeuer  {
    private static final String DEQUEUE_STMT
          = "{call sys.mgw_aqdriver.DEQUEUE_BASIC_MSG(?,?,?,?)}";

    AQMessage dequeueOp(Connection conn, String queue, MgwAqDequeueOptions_T deqOptions)
        throws MessageException, GatewayException, FatalException {
      AQMessage aqMsg = null;
      MgwAqMessageProps_T msgProps = null;
      MgwBasicMsg_T payload = null;
      OracleCallableStatement ocs = null;
      ITimer itmr = null;

      if (m_logDeqOpTiming) {
        itmr = new ITimer();
        itmr.start("start dequeueOp");
      }
      try {
        ocs = (OracleCallableStatement)conn.prepareCall(DEQUEUE_STMT);
        if (m_logDeqOpTiming)
          itmr.mark("after prepareCall");
        ocs.setString(1, queue);
        ocs.setObject(2, deqOptions);
        ocs.registerOutParameter(3, OracleTypes.STRUCT, "SYS.MGW_AQ_MESSAGE_PROPS_T");
        // Parameter 4 is the whole MGW_BASIC_MSG_T object. The flat variant returns the same
        // content as separate parameters 4 to 9.
        ocs.registerOutParameter(4, OracleTypes.STRUCT, "SYS.MGW_BASIC_MSG_T");
        if (m_logDeqOpTiming)
          itmr.mark("after set/register parameters");
        ocs.execute();
        if (m_logDeqOpTiming)
          itmr.mark("after execute");

        // retrieve the output parameters and set the output arguments
        msgProps = (MgwAqMessageProps_T)ocs.getORAData(3,
                      MgwAqMessageProps_T.getORADataFactory());
        if (m_logDeqOpTiming)
          itmr.mark("after getORAData (MgwAqMessageProps_T)");

        payload = (MgwBasicMsg_T)ocs.getORAData(4,
                        MgwBasicMsg_T.getORADataFactory());
        if (m_logDeqOpTiming)
          itmr.mark("after getORAData (MgwBasicMsg_T)");

        aqMsg = new AQMessage(msgProps, payload);
      }
      catch (SQLException sqlE) {
        dequeueOp_SQLError(sqlE);
      }
      finally {
        closeStmt(ocs);
        ocs = null;
      }
      if (m_logDeqOpTiming) {
        itmr.stop("leaving dequeueOp");
        m_tracer.trace("MgwBasicMsg_Dequeuer timing (ms):\n"+itmr.eventsToString(), 0);
      }
      return aqMsg;
    }

  } // end class

//------------------------------------------------------------------------------

  // used for MGW_BASIC_MSG_T payloads when the flat form is selected
  private class FlatMgwBasicMsg_Dequeuer extends Dequeuer  {
    private static final String DEQUEUE_STMT
      = "{call sys.mgw_aqdriver.DEQUEUE_FLAT_BASIC_MSG(?,?,?,?,?,?,?,?,?)}";

    AQMessage dequeueOp(Connection conn, String queue, MgwAqDequeueOptions_T deqOptions)
        throws MessageException, GatewayException, FatalException {
      AQMessage aqMsg = null;
      MgwAqMessageProps_T msgProps = null;
      OracleCallableStatement ocs = null;
      ITimer itmr = null;

      if (m_logDeqOpTiming) {
        itmr = new ITimer();
        itmr.start("start dequeueOp");
      }

      try {
        ocs = (OracleCallableStatement)conn.prepareCall(DEQUEUE_STMT);
        if (m_logDeqOpTiming)
          itmr.mark("after prepareCall");
        ocs.setString(1, queue);
        ocs.setObject(2, deqOptions);
        ocs.registerOutParameter(3, OracleTypes.STRUCT, "SYS.MGW_AQ_MESSAGE_PROPS_T");
        ocs.registerOutParameter(4, OracleTypes.INTEGER);
        ocs.registerOutParameter(5, OracleTypes.ARRAY, "SYS.MGW_NAME_VALUE_ARRAY_T");
        ocs.registerOutParameter(6, OracleTypes.VARCHAR);
        ocs.registerOutParameter(7, OracleTypes.CLOB);
        ocs.registerOutParameter(8, OracleTypes.RAW);
        ocs.registerOutParameter(9, OracleTypes.BLOB);
        if (m_logDeqOpTiming)
          itmr.mark("after set/register parameters");
        ocs.execute();
        if (m_logDeqOpTiming)
          itmr.mark("after execute");

        // retrieve the output arguments and construct AQMessage
        msgProps = (MgwAqMessageProps_T)ocs.getORAData(3, MgwAqMessageProps_T.getORADataFactory());
        if (m_logDeqOpTiming)
          itmr.mark("after getORAData (MgwAqMessageProps_T)");

        // The content bit mask says which of the following out parameters hold data. toPayloadAdt
        // applies it, so values whose bit is not set are ignored even if they are returned.
        int content = ocs.getInt(4);
        if (m_logDeqOpTiming)
          itmr.mark("after getInt (content)");

        MgwNameValueArray_T header =
          (MgwNameValueArray_T)ocs.getORAData(5, MgwNameValueArray_T.getORADataFactory());
        if (m_logDeqOpTiming)
          itmr.mark("after getORAData (MgwNameValueArray_T)");

        String smallText = ocs.getString(6);
        if (m_logDeqOpTiming)
          itmr.mark("after getString (small_text)");

        CLOB largeText = ocs.getCLOB(7);
        if (m_logDeqOpTiming)
          itmr.mark("after getCLOB (large_text)");

        byte[] smallRaw = ocs.getBytes(8);
        if (m_logDeqOpTiming)
          itmr.mark("after getBytes (small_raw)");

        // largeRaw may be a temporary BLOB. Once it is placed in the payload, freeTempLobs
        // releases it after mapping.
        BLOB largeRaw = ocs.getBLOB(9);
        if (m_logDeqOpTiming)
          itmr.mark("after getBytes (small_blob)");

        MgwBasicMsg_T payload = toPayloadAdt(content, header, smallText, largeText,
                                             smallRaw, largeRaw);

        if (m_logDeqOpTiming)
          itmr.mark("after toPayloadAdt");

        aqMsg = new AQMessage(msgProps, payload);
      }
      catch (SQLException sqlE) {
        dequeueOp_SQLError(sqlE);
      }
      finally {
        closeStmt(ocs);
        ocs = null;
      }
      if (m_logDeqOpTiming) {
        itmr.stop("leaving dequeueOp");
        m_tracer.trace("FlatMgwBasicMsg_Dequeuer timing (ms):\n"+itmr.eventsToString(), 0);
      }
      return aqMsg;
    }

    // build the payload ADT from the flat values; content bits tell which parts are present
    MgwBasicMsg_T toPayloadAdt(int content, MgwNameValueArray_T header,
        String smallText, CLOB largeText, byte[] smallRaw, BLOB largeRaw)
      throws SQLException {
      // Bits: 0x02 header, 0x04 text body (0x10 small, 0x20 large), 0x08 raw body (0x40 small,
      // 0x80 large). For example, 0x4A = 0x40|0x08|0x02 gives a header plus a raw body holding
      // only the small value. Text is present without a small or large value only when 0x04 is set
      // alone.
      MgwBasicMsg_T adtPayload = null;

      // Content 0 yields a null payload. Content 0x01 alone, or any other value without bits 0x02,
      // 0x04 or 0x08, yields an empty MgwBasicMsg_T.
      if (0 != content) {
        adtPayload = new MgwBasicMsg_T();
        if (0 != (content & 0x02)) {
          adtPayload.setHeader(header);
        }

        if (0 != (content & 0x04)) {
          MgwTextValue_T adtText = new MgwTextValue_T();
          if (0 != (content & 0x10))
            adtText.setSmallValue(smallText);
          if (0 != (content & 0x20))
            adtText.setLargeValue(largeText);
          adtPayload.setTextBody(adtText);
        }

        if (0 != (content & 0x08)) {
          MgwRawValue_T adtRaw = new MgwRawValue_T();
          if (0 != (content & 0x40))
            adtRaw.setSmallValue(smallRaw);
          if (0 != (content & 0x80))
            adtRaw.setLargeValue(largeRaw);
          adtPayload.setRawBody(adtRaw);
        }
      }
      return adtPayload;
    }

  } // end class

//------------------------------------------------------------------------------

  // used for MGW_TIBRV_MSG_T payloads
  private class MgwTibrvMsg_Dequeuer extends Dequeuer  {
    private static final String DEQUEUE_STMT
          = "{call sys.mgw_aqdriver.DEQUEUE_TIBRV_MSG(?,?,?,?)}";

    AQMessage dequeueOp(Connection conn, String queue, MgwAqDequeueOptions_T deqOptions)
        throws MessageException, GatewayException, FatalException {
      AQMessage aqMsg = null;
      MgwAqMessageProps_T msgProps = null;
      MgwTibrvMsg_T payload = null;
      OracleCallableStatement ocs = null;
      ITimer itmr = null;

      if (m_logDeqOpTiming) {
        itmr = new ITimer();
        itmr.start("start dequeueOp");
      }
      try {
        ocs = (OracleCallableStatement)conn.prepareCall(DEQUEUE_STMT);
        if (m_logDeqOpTiming)
          itmr.mark("after prepareCall");
        ocs.setString(1, queue);
        ocs.setObject(2, deqOptions);
        ocs.registerOutParameter(3, OracleTypes.STRUCT, "SYS.MGW_AQ_MESSAGE_PROPS_T");
        // The SQL type names and the parameter positions must match the DEQUEUE_TIBRV_MSG
        // signature.
        ocs.registerOutParameter(4, OracleTypes.STRUCT, "SYS.MGW_TIBRV_MSG_T");
        if (m_logDeqOpTiming)
          itmr.mark("after set/register parameters");
        ocs.execute();
        if (m_logDeqOpTiming)
          itmr.mark("after execute");

        // retrieve the output parameters and set the output arguments
        msgProps = (MgwAqMessageProps_T)ocs.getORAData(3,
                        MgwAqMessageProps_T.getORADataFactory());
        if (m_logDeqOpTiming)
          itmr.mark("after getORAData (MgwAqMessageProps_T)");

        payload = (MgwTibrvMsg_T)ocs.getORAData(4,
                        MgwTibrvMsg_T.getORADataFactory());
        if (m_logDeqOpTiming)
          itmr.mark("after getORAData (MgwMgwTibrvMsg_T)");

        aqMsg = new AQMessage(msgProps, payload);
      }
      catch (SQLException sqlE) {
        dequeueOp_SQLError(sqlE);
      }
      finally {
        closeStmt(ocs);
        ocs = null;
      }
      if (m_logDeqOpTiming) {
        itmr.stop("leaving dequeueOp");
        m_tracer.trace("MgwTibrvMsg_Dequeuer timing (ms):\n"+itmr.eventsToString(), 0);
      }
      return aqMsg;
    }

  } // end class
  
} // end AQMsgConsumer

package oracle.mgw.drivers.aq;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.BaseLink;
import oracle.mgw.drivers.ProducerParams;
import oracle.mgw.drivers.aq.sqlj.MgwAqEnqueueOptions_T;

/**
 * Message producer for an AQ queue: maps each message to the queue's payload type (or, with a
 * transformation, to the transformation's source type) and enqueues it in the handle's
 * transaction, to become visible on commit.
 */
public class AQMsgProducer implements MsgProducer
{
  private static final String ENQUEUE_RAW_STMT
    = "{call sys.mgw_aqdriver.ENQUEUE_RAW_MSG(?,?,?,?,?)}";
  private static final String ENQUEUE_BASIC_STMT
    = "{call sys.mgw_aqdriver.ENQUEUE_BASIC_MSG(?,?,?,?,?)}";
  private static final String ENQUEUE_TIBRV_STMT
    = "{call sys.mgw_aqdriver.ENQUEUE_TIBRV_MSG(?,?,?,?,?)}";

  private Trace          m_tracer;
  private String         m_prodId;
  private String         m_queue;
  private String         m_payloadType;
  private String         m_transformation;
  private String         m_transformType;
  private boolean        m_isLogProducer;
  private boolean        m_testBadMsgs;
  private boolean        m_checkBadMsgs;
  private int            m_mesgType;
  private AQOPHandle     m_opHandle;
  private MapProducerMsg m_mapper;
  private String         m_enqueueStmt;


  /**
   * @param params producer parameters
   * @param oph the handle whose connection and transaction the enqueues use
   * @param transformation message transformation or null
   * @param tracer trace logger
   */
  public AQMsgProducer(AQProducerParams params, AQOPHandle oph, TransformData transformation,
                       Trace tracer)
  {
    AQDestData aqDest = (AQDestData) params.getDestination();

    m_tracer = new Trace(tracer, MgwUtil.concat(tracer.getMsgPrefix(), MgwUtil.classNRef(this), ":"));
    m_opHandle = oph;
    m_prodId = params.getId();
    m_queue = aqDest.getFullName();
    m_payloadType = aqDest.getPayloadType();
    m_isLogProducer = params.isLogProducer();
    m_testBadMsgs = params.testBadMsgs();
    m_checkBadMsgs = params.checkBadMsgs();

    // With a transformation the message is built in the transformation's source type, which the
    // database then turns into the queue's payload type.
    if (null == transformation)
    {
      m_mesgType = AQMessageType.getTypeCode(m_payloadType);
    }
    else
    {
      m_transformation = transformation.getFullName();
      m_transformType = transformation.getSourceType();
      m_mesgType = AQMessageType.getTypeCode(m_transformType);
    }
    initMapper();
    if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
      m_tracer.trace("MsgProducer created:\n"+toTraceString(), MgwLog.TRACE_DEBUG);
  }


  /**
   * A type code other than RAW, MGW_BASIC_MSG and MGW_TIBRV_MSG leaves the mapper null; enqueue
   * then fails with 720 or 721.
   */
  private void initMapper()
  {
    m_mapper = null;
    m_enqueueStmt = null;
    switch (m_mesgType)
    {
    case AQMessageType.RAW:
      m_mapper = new MapProducerMsg_RAW(m_tracer);
      m_enqueueStmt = ENQUEUE_RAW_STMT;
      break;
    case AQMessageType.MGW_BASIC_MSG:
      m_mapper = new MapProducerMsg_MgwBasicMsg(getConnection(), m_tracer);
      m_enqueueStmt = ENQUEUE_BASIC_STMT;
      break;
    case AQMessageType.MGW_TIBRV_MSG:
      m_mapper = new MapProducerMsg_MgwTibrvMsg(getConnection(), m_tracer);
      m_enqueueStmt = ENQUEUE_TIBRV_STMT;
      break;
    }
  }


  public String toTraceString()
  {
    return new StringBuffer(400)
      .append("object      : ").append(this)
      .append("\nprodId      : ").append(m_prodId)
      .append("\nlogProducer : ").append(m_isLogProducer)
      .append("\nqueue       : ").append(m_queue)
      .append("\npayload     : ").append(m_payloadType)
      .append("\ntransform   : ").append(MgwUtil.nvl_empty(m_transformation))
      .append("\nmapper      : ").append(MgwUtil.nvl_empty(m_mapper))
      .toString();
  }


  public String getId()
  {
    return m_prodId;
  }


  /** Returns the handle's connection, or null once the producer is destroyed. */
  public Connection getConnection()
  {
    return (null == m_opHandle) ? null : m_opHandle.getConnection();
  }


  /**
   * Only the bad-message options change; the queue and transformation stay as built.
   */
  public void alter(ProducerParams params)
    throws GatewayException
  {
    m_testBadMsgs = params.testBadMsgs();
    m_checkBadMsgs = params.checkBadMsgs();
  }


  /**
   * Frees what the mapper still holds; the producer cannot be used afterwards.
   */
  public void destroy()
  {
    if (null != m_mapper)
      m_mapper.freeTempLobs();
    m_mapper = null;
    m_opHandle = null;
    if (m_tracer.isLevel(BaseLink.TRACE_DEBUG_HIGH))
      m_tracer.trace("MsgProducer destroyed: "+m_prodId+", queue: "+m_queue, BaseLink.TRACE_DEBUG_HIGH);
  }


  /**
   * Enqueues the message and returns the id the database gave it. A LogMessage is sent as a raw
   * body with the job id as correlation, so that AQMsgConsumer.constructLogMessage reads it back.
   * @throws MessageException if this message cannot be mapped or enqueued
   * @throws GatewayException on other failures
   */
  public MessageID enqueue(Message msg)
    throws MessageException, GatewayException
  {
    if (null == msg)
      throw MgwUtil.GatewayException(null, 201, "Internal message is null");

    if (msg instanceof LogMessage)
      msg = logToMgwMessage((LogMessage) msg);

    if (!(msg instanceof MgwMessage))
      throw MgwUtil.GatewayException(null, 227, msg.getClass().getName(), "AQ");
    MgwMessage mmsg = (MgwMessage) msg;

    if (null == m_mapper)
    {
      if (null == m_transformation)
        throw MgwUtil.GatewayException(null, 720, m_payloadType, m_queue);
      else
        throw MgwUtil.GatewayException(null, 721, m_transformType, m_queue, m_transformation);
    }

    // For testing: a message flagged as a bad destination message is refused.
    if (m_testBadMsgs && mmsg.isBadDestinationMessage())
      throw MgwUtil.MessageException(mmsg.getMsgId(), null, 200,
                                     "test error: bad destination message");

    AQMessage aqMsg = m_mapper.mapMessage(mmsg);
    try
    {
      // The flags travel as the correlation, where a consumer with these options reads them.
      if (m_checkBadMsgs || m_testBadMsgs)
        aqMsg.getMessageProps().setCorrelation(MgwMessage.badMsgFlagsToString(mmsg.getBadMsgFlags()));

      MgwAqEnqueueOptions_T opts = stdEnqueueOptions();
      MessageID mid = null;
      try
      {
        mid = enqueueOp(opts, aqMsg);
      }
      catch (SQLException sqlE)
      {
        // The database refused an inline value as too long: retry once with LOBs.
        if ((1461 == sqlE.getErrorCode() || 12899 == sqlE.getErrorCode())
            && m_mapper.remapPayloadUseLOB(aqMsg))
          mid = enqueueOp(opts, aqMsg);
        else
          throw sqlE;
      }
      return mid;
    }
    catch (SQLException sqlE)
    {
      // 24033: no recipients for the message on a multiple-consumer queue. 25229: the
      // transformation failed for this message.
      if (25229 == sqlE.getErrorCode())
        throw MgwUtil.MessageException(mmsg.getMsgId(), sqlE, 722, m_queue, m_transformation);
      if (24033 == sqlE.getErrorCode())
        throw MgwUtil.GatewayException(sqlE, 719, m_queue);
      throw MgwUtil.GatewayException(sqlE, 706, m_queue, String.valueOf(sqlE.getErrorCode()));
    }
    finally
    {
      // the temporary LOBs of the payload are no longer needed once the enqueue is done
      m_mapper.freeTempLobs();
    }
  }


  /** A log record becomes a raw body; the job id becomes the correlation. */
  private MgwMessage logToMgwMessage(LogMessage msg)
  {
    MsgHeader hdr = new MsgHeader(1, -1, msg.getJobId(), 0, null, null, null);
    return new MgwMessage(msg.getMsgId(), hdr, new MgwRawBody(msg.getRawLog()), true,
                          MgwUtil.MSG_SIZE_UNKNOWN, false);
  }


  /**
   * Visibility ON_COMMIT: the enqueue belongs to the handle's transaction.
   */
  private MgwAqEnqueueOptions_T stdEnqueueOptions()
    throws SQLException
  {
    MgwAqEnqueueOptions_T opts = new MgwAqEnqueueOptions_T();
    opts.setVisibility(new Integer(2));   // ON_COMMIT
    opts.setRelativeMsgid(null);
    opts.setSequenceDeviation(null);
    opts.setTransformation(m_transformation);
    return opts;
  }


  /**
   * Runs the enqueue call for the payload type: 1 queue, 2 enqueue options, 3 message
   * properties, 4 payload (RAW bytes or the payload object), OUT 5 the new message id (RAW).
   */
  private MessageID enqueueOp(MgwAqEnqueueOptions_T opts, AQMessage aqMsg)
    throws SQLException, GatewayException
  {
    OracleCallableStatement ocs = null;
    try
    {
      ocs = (OracleCallableStatement) getConnection().prepareCall(m_enqueueStmt);
      ocs.setString(1, m_queue);
      ocs.setObject(2, opts);
      ocs.setObject(3, aqMsg.getMessageProps());
      if (AQMessageType.RAW == m_mesgType)
        ocs.setBytes(4, (byte[]) aqMsg.getPayload());
      else
        ocs.setObject(4, aqMsg.getPayload());
      ocs.registerOutParameter(5, OracleTypes.RAW);
      ocs.execute();
      return new AQMessageID(ocs.getBytes(5));
    }
    finally
    {
      if (null != ocs)
      {
        try { ocs.close(); }
        catch (SQLException sqlE) { ; } // ignore close exception
      }
    }
  }

}

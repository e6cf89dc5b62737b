package oracle.mgw.drivers.aq;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.drivers.BaseLink;

/**
 * This abstract class is the superclass for MsgLink implementations associated 
 * with the AQ driver.  It sets up and manages:
 * <ul>
 * <li>a pool of message operation handles used to send and receive messages
 * <li>queries for information about messaging queues and transformations
 * </ul>
 */
public abstract class AQBaseLink extends BaseLink
{
  public static final String CLASS_PREFIX = "AQBaseLink.";

  // ALTER_XX codes for internal use within the AQ driver
  //
  public static final int ALTER_DATABASE = 1 << 8;   //    256
  public static final int ALTER_OCI_POOL = 1 << 9;   //    512

  protected AQLinkMgr m_linkMgr;

  private OCIPoolHolder m_ociPoolHolder;
  private OracleOCIConnectionPool m_ociPool;


  /**
   * Construct an AQBaseLink from a set of parameters obtained using a MsgLinkParamsNFactory.
   * The LinkMgr that manages this MsgLink is also saved.
   */
  protected AQBaseLink(AQLinkMgr linkMgr, AQLinkParamsNFactory params, 
                       int maxThreads, int component, String facility)
  {
    super(params, maxThreads, params.isForeignLink(), component, facility);
    m_linkMgr = linkMgr;
    m_ociPoolHolder = null;
    m_ociPool = null;
  }


  public AQLinkParamsNFactory aqLinkParams()
  {
    return (AQLinkParamsNFactory)m_linkParams;
  }


  protected void closeLink()
  {
    final String method ="AQBaseLink.closeLink";
    m_apiTracer.methodEntry(method, null, MgwLog.TRACE_DEBUG);

    // The base close runs before the manager is told; the manager clears its reference only if it
    // still points at this link.
    super.closeLink();
    if (null != m_linkMgr)
      m_linkMgr.linkClose(this);

    m_apiTracer.methodExit(method, null, MgwLog.TRACE_DEBUG);
  }


  /**
   * Get a DestData object representing a queue to be used exclusively for logging
   * an error message for a junk message that cannot be processed.
   */
  protected DestData getLogQDest(String qname)
    throws GatewayException
  {
    // Only the queue name is set. A queue that getAQDest cannot resolve becomes error 221 rather
    // than a null return.
    DestParams dp = new DestParams(null, null, null, qname, null, null);

    DestData dest = getAQDest(dp);
    if (null == dest)
      throw MgwUtil.GatewayException(null, 221, "AQ", qname);

    return dest;
  }


  protected abstract DestData getAQDest(DestParams dp)
    throws GatewayException;


  /**
   * Alter some or all of this link's properties.  The entire operation is atomically 
   * synchronized on both the message operation handle pool and the logging queue, which 
   * locks out any handles currently in use for both dequeue or enqueue operations.
   */
  public void alterLinkParams(MsgLinkParamsNFactory newParams, int alter)
  {
    final String method = "AQBaseLink.alterLinkParams";
    m_apiTracer.methodEntry(method);

    try
    {
      // A GatewayException from this check or from alterLink is only traced, never rethrown, so
      // the caller gets no sign of failure.
      checkValidLink();
      if (null == newParams)
        throw MgwUtil.GatewayException(null, 203, "MsgLinkParamsNFactory");

      // Lock order is log queue first, then the handle pool; any other path that takes both must
      // use the same order or the two can deadlock. Holding both keeps every enqueue and dequeue
      // handle idle while the parameters change.
      synchronized (m_syncLogQ)
      {
        // Lock out all of the message op handle usages
        synchronized (m_msgOphPool)
        {
          MsgLinkParamsNFactory oldParams = m_linkParams;

          alterLink(newParams, oldParams, alter);
        }
      }
    }
    catch (GatewayException gwE)
    {
      m_tracer.exception(gwE);
    }

    m_apiTracer.methodExit(method);
  }


  /**
   * Compare old and new AQLinkParamsNFactory objects and produce a mask of ALTER_XX bits
   * indicating which attributes have changed.  
   */
  public int alterLinkCompare(MsgLinkParamsNFactory newParams, MsgLinkParamsNFactory oldParams)
  {
    int alter = super.alterLinkCompare(newParams, oldParams);

    // The link params must be AQLinkParams objects
    //
    AQLinkParamsNFactory newAQParams = (AQLinkParamsNFactory)newParams;
    AQLinkParamsNFactory oldAQParams = (AQLinkParamsNFactory)oldParams;

    if (!MgwUtil.isEqual(oldAQParams.getDatabase(), newAQParams.getDatabase(), false))
      alter |= ALTER_DATABASE;

    return alter;
  }


  /**
   * Return TRUE if the "alter" flags specify that all opHandles/handleWrappers should be
   * reset (closed); return FALSE otherwise.
   */
  protected boolean isAlter_resetHandles(int alter)
  {
    return MgwUtil.isBitSet(alter, ALTER_USERNAME + ALTER_PASSWORD + ALTER_DATABASE + ALTER_OCI_POOL);
  }


  /**
   * Initialize the maximum number of message operation handles in the link's pool.
   */
  protected void setMsgPoolSize()
  {
    // With maxThreads 10 and 4 connections: a foreign link gets 4, a link with an OCI pool gets
    // 10, and any other link gets min(10, 4) = 4.
    int maxHandles;

    // For a foreign link, the number of message handles required is the same as 
    // the number of connections.
    if (isForeignLink())
      maxHandles = m_linkParams.getConns();

    // If the OCI connection pooling feature will be used, then message handles will
    // be time-shared between the threads, setting the max # of message handles to 
    // the same as the maximum number of threads.
    else if (null != aqLinkParams().getOCIPoolHolder())
      maxHandles = m_maxThreads;

    // If the OCI connection pool is NOT being used, then set the maximum message 
    // handle pool size to the smallest of maxThreads or maxConns

    else
      maxHandles = Math.min(m_maxThreads, m_linkParams.getConns());

    m_msgOphPool.setMaxPoolSize(maxHandles);
  }


  /**
   * Request an OCI transactional connection pool from the pool manager, unless one has
   * already been assigned to this link.
   */
  protected OracleOCIConnectionPool requestOCIPool()
    throws GatewayException
  {
    if (null == m_ociPool)
    {
      // The holder is saved with the pool so that releaseOCIPool returns it to the holder it came
      // from, even if the link parameters are later replaced. If there is no holder, this returns
      // null and keeps no state.
      m_ociPoolHolder = aqLinkParams().getOCIPoolHolder();
      if (null != m_ociPoolHolder)
        m_ociPool = m_ociPoolHolder.requestPool();
    }
    else
      m_tracer.trace("requestOCIPool: pool reference is already non-NULL", MgwLog.TRACE_LITE);
 
    return m_ociPool;
  }


  /**
   * Release an OCI connection pool manager allocated to this link, unless the reference
   * has already been set to NULL.
   */
  protected void releaseOCIPool()
  {
    if (null != m_ociPool)
    {
      try
      {
        m_ociPoolHolder.releasePool();
      }
      catch (Exception e)
      { 
        m_tracer.exception(e);
      }
      // Both references are cleared even when releasePool throws, so the next requestOCIPool asks
      // the current holder again.
      m_ociPool = null;
      m_ociPoolHolder = null;
    }
  }


  /**
   * Retrieve data describing the specified queue and its associated queue table.  
   * Return an array of 2 objects[], where object[0] is the QueueData and 
   * object[1] is the QTableData object.
   *
   * @param     conn        database connection
   * @param     queue        full or partial name (<schema>.)<queue_name> of a queue
   * @return    the QueueData and QTableData describing the specified queue and
   *            its parent queue table
   */
  protected Object[] retrieveQueueNTableData (Connection conn, String queue)
    throws GatewayException
  {
    // A null queue name or an unknown queue gives null. A queue whose queue table cannot be
    // described is an error (702).
    if (null == queue)
      return null;

    QueueData qData;
    try
    {
      String[] array = AQUtil.parseFullName(queue);
      qData = AQAdminMgr.describeQueue(conn, array[0], array[1]);
      if (null != qData && m_tracer.isLevel(TRACE_DEBUG_HIGH))
        m_tracer.trace(qData.toTraceString(), TRACE_DEBUG_HIGH);
    }
    catch (SQLException sqlE)
    {
      throw MgwUtil.GatewayException(sqlE, 701, queue.toUpperCase());
    }
    if (null == qData)
      return null;

    QTableData qtData;
    try
    {
      qtData = AQAdminMgr.describeQueueTable(conn, qData.getOwner(), qData.getQueueTable());
      if (null != qtData && m_tracer.isLevel(TRACE_DEBUG_HIGH))
        m_tracer.trace(qtData.toTraceString(), TRACE_DEBUG_HIGH);
    }
    catch (SQLException sqlE)
    {
      String qtbl = AQUtil.fullName(qData.getOwner(), qData.getQueueTable());
      throw MgwUtil.GatewayException(sqlE, 702, qtbl);
    }
    if (null == qtData)
    {
      String qtbl = AQUtil.fullName(qData.getOwner(), qData.getQueueTable());
      throw MgwUtil.GatewayException(null, 702, qtbl);
    }

    return new Object[]{qData, qtData};
  }


  /**
   * Retrieve data describing the specified transformation.
   * If the transformation cannot be located, return NULL.
   * 
   * @param     conn        database connection
   * @param     transformation schema-qualified name of a SQL transformation
   * @return    a TransformData describing the specified transformation
   */
  protected TransformData retrieveTransformData(Connection conn, String transformation)
    throws GatewayException
  {
    TransformData tdata = null;
    // A null name or a transformation that cannot be found gives null. Only a SQL failure is an
    // error.
    if (null == transformation)
      return null;

    try
    {
      tdata = AQAdminMgr.describeTransformation(conn, transformation);
      if (null != tdata && m_tracer.isLevel(TRACE_DEBUG_HIGH))
        m_tracer.trace(tdata.toTraceString(), TRACE_DEBUG_HIGH);
    }
    catch (SQLException sqlE)
    {
      throw MgwUtil.GatewayException(sqlE, 703, transformation);
    }
    return tdata;
  }

}

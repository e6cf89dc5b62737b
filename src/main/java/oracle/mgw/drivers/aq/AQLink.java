/*
 * Connects the gateway to Oracle Advanced Queuing over JDBC: it looks up queues and topics, keeps
 * parameters for registered consumers, producers and log sets, and moves messages by enqueue,
 * dequeue, remove and move-to-exception-queue calls. Three OPHandle pools get their handles from
 * factories built in initHandlesFactories over one shared JdbcConnFactory: a message pool, a log
 * pool and an admin pool. closeResetHandlesFactories tears them down again. Callers start an
 * operation to get a handle, fetch per-handle cached consumers or producers through getConsumer
 * and getProducer, then finish with commit or rollback, which check the handle back in. Queue
 * lookups, counts, transformations and subscriber changes run on the admin handle while holding
 * m_adminLock, and they refresh the subscriber data cached in AQDestData. Methods that return void
 * and change registrations trace any failure and do not throw it.
 */
package oracle.mgw.drivers.aq;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.ConsumerParams;
import oracle.mgw.drivers.ProducerParams;

/**
 * An AQ link.
 */
public class AQLink extends AQBaseLink
{
  /** Class prefix for tracing methods. */
  public static final String CLASS_PREFIX = "AQLink.";

  /**
   * Facility name passed to the base class and used as the facility for the m_logger messages
   * written by subscribe, unsubscribe and updateSub.
   */
  public static final String FACILITY = "AQN";
  /** Binary log component. */
  public static final int COMPONENT = 256;

  /**
   * Instance flag that gates the extra high-detail trace blocks in the count, send, receive,
   * removeMsg and moveToExceptionQueue methods. It is only assigned here, so in practice the trace
   * level checks beside it decide whether those blocks run.
   */
  private boolean DEBUG = true;

  // JdbcConnFactory
  private JdbcConnFactory    m_jdbcConnFactory = null;


  /**
   * Constructs an AQLink instance.
   */
  protected AQLink(AQLinkMgr linkMgr, AQLinkParamsNFactory params, int maxThreads)
  {
    // The base class receives the binary log component and facility together with the link
    // manager, parameters and thread limit; everything link-specific here builds on what the base
    // class sets up.
    super(linkMgr, params, maxThreads, COMPONENT, FACILITY);
  }


  /** Converts external byte array message ID representation to MessageID instance. */
  public MessageID makeMessageID(byte[] mid) throws GatewayException
  {
    // The method-name string is the key for every trace call in the method.
    final String method = CLASS_PREFIX+"makeMessageID";

    // The raw bytes are wrapped as they are, with no length or format check here. Only an exit
    // trace at TRACE_DEBUG is written, and it shows the resulting ID.
    MessageID id = new AQMessageID(mid);
    m_apiTracer.methodExit(method, AQUtil.trcString(id), MgwLog.TRACE_DEBUG);

    return id;
  }


  /** Returns the logging support flags of this link. */
  public int loggingSupport()
  {
    final String method = CLASS_PREFIX+"loggingSupport";

    m_apiTracer.methodEntry(method);
    // The flag value is fixed at 1; the exit trace shows it in hex as "0x1".
    int support = 1;
    // Checking the exit level first avoids building the hex string when exit tracing is off.
    if (m_apiTracer.isTraceExit())
      m_apiTracer.methodExit(method, "0x"+Integer.toHexString(support));
    return support;
  }


  /** Alters the link's parameters. */
  public void alterLinkParams(MsgLinkParamsNFactory newParams)
  {
    final String method = CLASS_PREFIX+"alterLinkParams";

    m_apiTracer.methodEntry(method);
    // All the work is done by the base class; this override only adds entry and exit tracing
    // around it.
    super.alterLinkParams(newParams);
    m_apiTracer.methodExit(method);
    return;
  }


  /** Alters the link's parameters using the given alter mode. */
  public void alterLinkParams(MsgLinkParamsNFactory newParams, int alter)
  {
    final String method = CLASS_PREFIX+"alterLinkParams";

    m_apiTracer.methodEntry(method);
    // The alter mode is passed on unchanged; like the one-argument form, this wrapper adds only
    // tracing.
    super.alterLinkParams(newParams, alter);
    m_apiTracer.methodExit(method);
    return;
  }


  /** Binds a set of log destinations to a set of producer and consumer handles for logging. */
  public LogIdSet registerLogSet(int whichLog, String subName, String jobId)
    throws GatewayException
  {
    final String method = CLASS_PREFIX+"registerLogSet";
    // The StringBuffer for the entry trace is built only when entry tracing is on, which keeps
    // string building off the normal path.
    if (m_apiTracer.isTraceEntry())
    { m_apiTracer.methodEntry(method, (new StringBuffer(150))
        .append("whichLog=").append(whichLog).append(", subName=").append(subName).toString());
    }
    // An invalid link fails here, before m_syncLogQ is taken or any cache is touched.
    checkValidLink();

    LogIdSet logSet = null;
    // Holding m_syncLogQ makes the cache lookup and the registration below one step for threads
    // that enter this block, so two callers cannot both find the set missing and register it
    // twice.
    synchronized (m_syncLogQ)
    {
      // When there is no log destination for whichLog, the whole block is skipped and the method
      // returns null rather than throwing.
      DestData dest = getLogDest(whichLog);
      if (null != dest)
      {
        String setId = null;
        String baseId = null;

        // The destination type is checked before any handle parameters are built from it.
        verifyLogDestType(dest);

        // register a log session

        int seq = getLogSetSequence(whichLog);
        // The set ID is built from the log kind and its sequence number: whichLog 1 with sequence
        // 3 gives "_src3", and whichLog 2 with sequence 3 gives "_dest3". Any other whichLog
        // leaves baseId null, so null is the key passed to the cache.
        if (1 == whichLog)
          baseId = (new StringBuffer()).append("_src").append(seq).toString();
        else if (2 == whichLog)
          baseId = (new StringBuffer()).append("_dest").append(seq).toString();
        setId = baseId;

        // The cached set is reused if one already exists for this ID; a new producer, consumer and
        // browser are registered only on a miss.
        logSet = logSetCache_get(setId, true);

        if (null == logSet)
        {
          // register producer, non-transacted browser and consumer
          String producerId = (new StringBuffer())
            .append("log_producer").append(setId).toString();
          // The three handle IDs share the set ID as a suffix. For setId "_src3" they are
          // "log_producer_src3", "log_consumer_src3" and "log_browser_src3".
          String consumerId = (new StringBuffer())
            .append("log_consumer").append(setId).toString();
          String browserId = (new StringBuffer())
            .append("log_browser").append(setId).toString();
          // The producer has no transformation and no options. Its fourth argument is true, where
          // registerProducer passes false for client producers.
          AQProducerParams producerP  = new AQProducerParams
            (producerId, dest, null, true, null, isForeignLink(), m_tracer);
          // The consumer has no subscriber name, filter, transformation or options. Its browser
          // flag is false, and the flag after it is true, where registerConsumer passes false.
          AQConsumerParams consumerP = new AQConsumerParams
            (consumerId, dest, null, null, null, false, true, null, isForeignLink(), m_tracer);
          // Same as the consumer above except that the browser flag is true, so this handle is the
          // non-transacted browser of the set.
          AQConsumerParams browserP = new AQConsumerParams
            (browserId, dest, null, null, null, true, true, null, isForeignLink(), m_tracer);

          // The set is registered under the same setId and with the same trailing true that the
          // lookup used, so the next call for this log finds it.
          logSet = logSetCache_register(setId, producerP, consumerP, browserP, true);
        }
      }
    }

    // The exit trace reports setId as "null" when no log destination was configured.
    if (m_apiTracer.isTraceExit())
    { m_apiTracer.methodExit(method, (new StringBuffer(150))
        .append("whichLog=").append(whichLog).append(", subName=").append(subName)
        .append(", setId=").append(null == logSet ? "null" : logSet.getId()).toString());
    }
    return logSet;
  }


  /** Unbinds a set of log destinations. */
  public void unregisterLogSet(LogIdSet logSet)
  {
    // Unregistration never throws: failures, including from checkValidLink, are only traced, and
    // removed stays false.
    final String method = CLASS_PREFIX+"unregisterLogSet";
    if (m_apiTracer.isTraceEntry())
    { m_apiTracer.methodEntry(method, (new StringBuffer())
        .append("setId=").append(logSet.getId()).toString());
    }

    boolean removed = false;
    try
    {
      checkValidLink();
      // removed carries the cache's answer on whether the set was dropped; it is used only for the
      // exit trace.
      removed = logSetCache_unregister(logSet, true);
    }
    catch (Exception e)
    {
      m_tracer.exception(e);
    }
    if (m_apiTracer.isTraceExit())
    { m_apiTracer.methodExit(method, (new StringBuffer(150))
        .append("setId=").append(logSet.getId()).append(", removed=").append(removed).toString());
    }
    return;
  }


  /** Closes the message queue link and frees associated resources. */
  public void close()
  {
    final String method = CLASS_PREFIX+"close";

    m_apiTracer.methodEntry(method);
    // The base class does the closing; this override only adds tracing.
    super.close();
    m_apiTracer.methodExit(method);
    return;
  }


  /** Returns the number of messages waiting for the consumer to be read
   *   from the destination queue. */
  public int getMsgCount(String consId)
    throws GatewayException
  {
    final String method = CLASS_PREFIX+"getMsgCount";
    if (m_apiTracer.isTraceEntry())
    { m_apiTracer.methodEntry(method, (new StringBuffer())
        .append("consId=").append(consId).toString());
    }
    // The link is validated before the consumer's parameters are looked up.
    checkValidLink();
    // The consumer must have been registered with this link so that its parameters and destination
    // are known.
    AQConsumerParams consP = (AQConsumerParams) getConsumerP(consId);

    int count = 0;
    // castAQ also checks that the consumer's destination is an AQ destination.
    AQDestData aqDest = AQUtil.castAQ(consP.getDestination());

    // For a topic the count covers only this consumer's subscriber, using the subscriber name set
    // at registration (for example "MGW_SUB1"). For a plain queue the count covers the whole
    // queue.
    if (aqDest.isTopic())
      count = getCountForSubscriber(aqDest, consP.getSubName());
    else
      count = getCountForQueue(aqDest);

    if (m_apiTracer.isTraceExit())
    { m_apiTracer.methodExit(method, (new StringBuffer(150))
        .append("consId=").append(consId).append(", count=").append(count).toString());
    }
    return count;
  }


  /** Returns the number of messages with condition 'waiting' for the specified subscriber. */
  private int getCountForSubscriber(DestData topic, String subName) throws GatewayException
  {
    // The destination is checked again here, so a non-topic is refused with error 707 even if this
    // method is reached some other way.
    AQDestData aqDest = AQUtil.castAQ(topic);
    if (!(aqDest.isTopic()))
      throw MgwUtil.GatewayException(null, 707, aqDest.getFullName());

    int count = 0;
    // Schema, queue table and queue name are passed to AQAdminMgr separately, not as the full
    // name.
    String          schema = aqDest.getSchema();
    String          table = aqDest.getQueueTable();
    String          qname = aqDest.getQueueName();
    SubscriberData  subData = null;

    // startAdminOperation throws instead of waiting when the admin pool yields no handle. For that
    // reason every admin path holds m_adminLock from the moment it takes the handle until it
    // checks it back in.
    synchronized (m_adminLock)
    {
      AQOPHandle oph = startAdminOperation();
      try
      {
        Connection conn = oph.getConnection();

        // The subscriber must exist before counting; the lookup tries the cached data first. If it
        // is missing, error 235 names both subscriber and queue.
        subData = getSubscriberData(conn, aqDest, subName);
        if (null == subData)
        { throw MgwUtil.GatewayException(null, 235, subName, aqDest.getFullName()); }

        // The count query runs on the admin handle's connection, separate from any message
        // operation the caller may have open.
        count = AQAdminMgr.getCountForSubscriber(conn, schema, table, qname, subName);
      }
      catch (SQLException sqlE)
      {
        String errm = MgwUtil.format("{0}@{1})", subName, aqDest.getFullName());
        throw MgwUtil.GatewayException(sqlE, 228, errm);
      }
      finally
      {
        // The finally block returns the admin handle on every path, including error 235 and SQL
        // failures; otherwise later admin calls would find it in use.
        oph.checkin(true);
      }
    }

    // The trace runs after the lock is released. subData cannot be null here, because a missing
    // subscriber would have thrown above.
    if (DEBUG && m_apiTracer.isLevel(TRACE_DEBUG_HIGH))
    {
      final String method = CLASS_PREFIX+"getCountForSubscriber";
      String trcm = MgwUtil.format("count={0}, queue={1}, subName={2}, hasRule={3}",
                                   String.valueOf(count), aqDest.getFullName(), subName,
                                   String.valueOf(subData.hasRule()));
      m_apiTracer.trace(method, trcm, TRACE_DEBUG_HIGH);
    }

    return count;
  }

  
  /** Returns the number of messages with condition 'waiting' for the queue. */
  private int getCountForQueue(DestData queue) throws GatewayException
  {
    AQDestData aqDest = AQUtil.castAQ(queue);
    // Topics are refused with error 708, since a queue-wide count makes sense only for a
    // single-consumer queue.
    if (aqDest.isTopic())
      throw MgwUtil.GatewayException(null, 708, aqDest.getFullName());

    int count = 0;
    String      schema = aqDest.getSchema();
    String      table = aqDest.getQueueTable();
    String      qname = aqDest.getQueueName();

    // Same locking rule as for subscriber counts: take m_adminLock, take the admin handle, and
    // return it in finally.
    synchronized (m_adminLock)
    {
      AQOPHandle oph = startAdminOperation();
      try
      {
        Connection conn = oph.getConnection();
        // The count is read from the queue table through AQAdminMgr on the admin connection.
        count = AQAdminMgr.getCountForQueue(conn, schema, table, qname);
      }
      catch (SQLException sqlE)
      {
        // SQL failures become error 228 with the queue's full name as the only argument.
        throw MgwUtil.GatewayException(sqlE, 228, aqDest.getFullName());
      }
      finally
      {
        // The handle is checked back in whether the query succeeded or threw.
        oph.checkin(true);
      }
    }

    if (DEBUG && m_apiTracer.isLevel(TRACE_DEBUG_HIGH))
    {
      final String method = CLASS_PREFIX+"getCountForQueue";
      m_apiTracer.trace(method, MgwUtil.format("count={0}, queue={1}", String.valueOf(count),
        aqDest.getFullName()), TRACE_DEBUG_HIGH);
    }

    return count;
  }


  /* **************************************************************************

              RESOURCE MANAGEMENT RELATED METHODS

     ************************************************************************** */

  /** Looks up and returns the data of a destination (queue or topic).
   *  Throws GatewayException if the destination is not found.
   */
  public DestData registerDestination(DestParams dParams) throws GatewayException
  {
    final String method = CLASS_PREFIX+"registerDestination";
    // The native name is both the lookup key for the destination and the label used in the trace
    // and error messages.
    String nativeName = dParams.getNativeName();
    m_apiTracer.methodEntry(method, nativeName);

    DestData aqDest = null;
    checkValidLink();

    // getAQDest returns null when the database has no such queue, and that becomes error 221 with
    // "AQ" and the native name.
    aqDest = getAQDest(dParams);
    if (null == aqDest)
    { throw MgwUtil.GatewayException(null, 221, "AQ", nativeName); }

    // A full description of the destination is traced at TRACE_DEBUG to help diagnose lookups.
    if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
    {
      // getAQDest builds an AQDestData, so this cast holds for any value that reaches this line.
      m_tracer.trace(((AQDestData) aqDest).toTraceString(), MgwLog.TRACE_DEBUG);
    }

    m_apiTracer.methodExit(method, nativeName);
    return aqDest;
  }


  /** Using this method the client indicates that the specified destination
   *  is no longer needed and locally cached resources related to the
   *  destination may be released.
   */
  public void unregisterDestination(DestData dest)
  {
    final String method = CLASS_PREFIX+"unregisterDestination";
    // The native name is read before the try block so that both the entry and the exit trace can
    // show it.
    String nativeName = dest.getDestParams().getNativeName();

    m_apiTracer.methodEntry(method, nativeName);

    try
    {
      checkValidLink();
      AQDestData aqDest = AQUtil.castAQ(dest);
      // Dropping the cached subscriber data means the next getSubscriberData call for this
      // destination reads it again from the database.
      aqDest.clearSubData();
      if (m_tracer.isLevel(TRACE_DEBUG_HIGH))
      {
        m_tracer.trace("removed cached subscribers; queue: "+nativeName, MgwLog.TRACE_DEBUG);
      }
    }
    catch (Exception e)
    {
      // Failures are traced and not passed on; the caller gets no sign that the cache was not
      // cleared.
      m_tracer.exception(e);
    }
    m_apiTracer.methodExit(method, nativeName);
    return;
  }


  /** Caches information about a message consumer handle. */
  public void registerConsumer(String consId,
                               DestData dest,
                               String subname,
                               String filter,
                               String transformation,
                               boolean isBrowser,
                               Hashtable options)
  {
    final String method = CLASS_PREFIX+"registerConsumer";
    m_apiTracer.methodEntry(method, consId);

    try
    {
      // As in the other registration methods, any exception from here on, including the duplicate
      // check below, is caught and only traced.
      checkValidLink();

      // verifies that dest is an AQ destination
      AQDestData aqDest = AQUtil.castAQ(dest);
      String aqSubName = null;
      // Only topics get a subscriber name; it is the ID with an "MGW_" prefix in upper case, so
      // "sub1" becomes "MGW_SUB1". For queues it stays null, which removeMsg and
      // moveToExceptionQueue later pass on as the subscriber.
      if (aqDest.isTopic())
        aqSubName = subscriberIdToName(subname);
      // The caller's browser flag is kept. The flag after it is false, where registerLogSet passes
      // true for log handles.
      AQConsumerParams consP = new AQConsumerParams
        (consId, dest, aqSubName, filter, transformation, isBrowser, false, options,
          isForeignLink(), m_tracer);

      // The full parameter set is traced at TRACE_DEBUG before registration, so a refused
      // duplicate can still be seen in the trace.
      if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
      { m_tracer.trace("Register Consumer:\n"+consP.toTraceString(), MgwLog.TRACE_DEBUG); }

      // A false result means the ID is already registered. The exception thrown for it is caught
      // just below and only traced, so the caller returns normally.
      if (! registerConsumerP(consP, false))
      {
        throw MgwUtil.GatewayException(null, 201, "consumer ID already registered: "+consId);
      }
    }
    catch (Exception e)
    {
      m_tracer.exception(e);
    }
    m_apiTracer.methodExit(method, consId);
    return;
  }


  /** Alters a consumer handle. The message consumer must have been registered. */
  public void alterConsumer(String consId, String filter, String transformation,
                            Hashtable options)
  {
    final String method = CLASS_PREFIX+"alterConsumer";
    m_apiTracer.methodEntry(method, consId);

    try
    {
      checkValidLink();
      // alterParamsCheck compares the new filter, transformation and options with the current ones
      // and chooses NO_CHANGE, CACHE_INVALIDATE or CACHE_CHANGE.
      AQConsumerParams oldP = (AQConsumerParams) getConsumerP(consId);
      int action = oldP.alterParamsCheck(filter, transformation, options);

      if (ConsumerParams.NO_CHANGE != action)
      {
        // register the new ConsumerParams, remove the old ConsumerParams
        AQConsumerParams newP = new AQConsumerParams(oldP, filter, transformation, options);
        
        // The new parameters replace the old ones before cached handles are touched. This order
        // matters because getConsumer builds any handle that was closed from the registered
        // parameters, so a rebuilt handle picks up newP.
        putConsumerP(newP, true);

        if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
        { m_tracer.trace("Altered Consumer:\n"+newP.toTraceString(), MgwLog.TRACE_DEBUG); }

        // With CACHE_INVALIDATE, every cached consumer for this ID is closed so it is rebuilt on
        // next use. With CACHE_CHANGE, the cached consumers are altered in place. Any other action
        // only updates the registered parameters.
        if (ConsumerParams.CACHE_INVALIDATE == action)
        { // brute force: close handles in cache
          closeAllConsumers(consId);
        }
        else
        if (ConsumerParams.CACHE_CHANGE == action)
        { // try to alter cached Consumer
          alterAllConsumers(consId, newP);
        }
      } // if consumer parameters must be altered
    }
    catch (Exception e)
    {
      m_tracer.exception(e);
    }
    m_apiTracer.methodExit(method, consId);
    return;
  }


  /** Unregisters a message consumer handle. */
  public void unregisterConsumer(String consId)
  {
    final String method = CLASS_PREFIX+"unregisterConsumer";
    m_apiTracer.methodEntry(method, consId);

    try
    {
      checkValidLink();
      // The trailing false matches the flag used when client consumers are registered; errors,
      // including an unknown ID, are only traced.
      unregisterConsumerP(consId, false);
    }
    catch (Exception e)
    {
      m_tracer.exception(e);
    }
    m_apiTracer.methodExit(method, consId);
    return;
  }


  /** Caches information about a message producer handle. */
  public void registerProducer(String prodId, DestData dest,
                               String transformation, Hashtable options)
  {
    final String method = CLASS_PREFIX+"registerProducer";
    m_apiTracer.methodEntry(method, prodId);

    try
    {
      checkValidLink();

      // verifies that dest is an AQ destination
      AQUtil.castAQ(dest);
      // The producer's fourth argument is false, where registerLogSet passes true for the log
      // producer; the transformation and options come from the caller.
      AQProducerParams prodP = new AQProducerParams
        (prodId, dest, transformation, false, options, isForeignLink(), m_tracer);

      if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
      { m_tracer.trace("Register Producer:\n"+prodP.toTraceString(), MgwLog.TRACE_DEBUG); }

      // Duplicate IDs are refused, but as with consumers the exception is only traced and the
      // method returns normally.
      if (! registerProducerP(prodP, false))
      {
        throw MgwUtil.GatewayException(null, 201, "producer ID already registered: "+prodId);
      }
    }
    catch (Exception e)
    { m_tracer.exception(e); }

    m_apiTracer.methodExit(method, prodId);
    return;
  }


  /** Alters a message producer handle. */
  public void alterProducer(String prodId, String transformation, Hashtable options)
  {
    final String method = CLASS_PREFIX+"alterProducer";
    m_apiTracer.methodEntry(method, prodId);

    try
    {
      checkValidLink();
      AQProducerParams oldP = (AQProducerParams) getProducerP(prodId);
      // The same three-way decision as for consumers, based on transformation and options only,
      // since producers have no filter.
      int action = oldP.alterParamsCheck(transformation, options);

      if (ProducerParams.NO_CHANGE != action)
      {
        // register the new ProducerParams, remove the old ProducerParams
        AQProducerParams newP = new AQProducerParams(oldP, transformation, options);

        // The new parameters are stored first, so a producer rebuilt by getProducer after the
        // close below reads them.
        putProducerP(newP, true);

        if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
        { m_tracer.trace("Altered Producer:\n"+newP.toTraceString(), MgwLog.TRACE_DEBUG); }

        if (ProducerParams.CACHE_INVALIDATE == action)
        { // brute force: close handles in cache
          closeAllProducers(prodId);
        }
        else
        if (ProducerParams.CACHE_CHANGE == action)
        { // try to alter cached Producer
          alterAllProducers(prodId, newP);
        }
      } // if producer parameters must be altered
    }
    catch (Exception e)
    {
      m_tracer.exception(e);
    }
    m_apiTracer.methodExit(method, prodId);
    return;
  }


  /** Unregisters a message producer handle. */
  public void unregisterProducer(String prodId)
  {
    final String method = CLASS_PREFIX+"unregisterProducer";
    m_apiTracer.methodEntry(method, prodId);

    try
    {
      checkValidLink();
      // The trailing false matches registerProducer; failures are traced and not thrown.
      unregisterProducerP(prodId, false);
    }
    catch (Exception e)
    { m_tracer.exception(e); }

    m_apiTracer.methodExit(method, prodId);
    return;
  }



  /** Allocates resources used by the link within a transaction. */
  public OPHandle startOperation() throws GatewayException
  {
    final String method = CLASS_PREFIX+"startOperation";
    m_apiTracer.methodEntry(method);
    // The link is validated first, so an invalid link throws instead of returning a handle.
    checkValidLink();

    OPHandle oph = null;

    // A handle is taken from the message pool only when resetHandles returns true. Otherwise the
    // method returns null, and the caller must check for that before using the result.
    if (resetHandles())
      oph = m_msgOphPool.getHandle();

    // The handle itself appears in the exit trace only at TRACE_DEBUG_HIGH.
    m_apiTracer.methodExit(method, ((m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH)) ?
                                    MgwUtil.nvl_null(oph) : null));
    return oph;
  }


  /** Allocates the log operation handle; returns null if it is already in use. */
  public OPHandle startLogOperation() throws GatewayException
  {
    final String method = CLASS_PREFIX+"startLogOperation";
    m_apiTracer.methodEntry(method);
    checkValidLink();

    // Unlike startOperation, the result of resetHandles is ignored here, and a log handle is
    // requested either way.
    resetHandles();

    // A null handle means the log pool has none free. That is traced at level 0 and returned to
    // the caller, who must test for it.
    OPHandle oph = m_logOphPool.getHandle();
    if (null == oph)
      m_apiTracer.trace(method, "log OPHandle already in use", 0);

    m_apiTracer.methodExit(method, ((m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH)) ?
                                    MgwUtil.nvl_null(oph) : null));
    return oph;
  }


  /** Commits the transaction and checks the OPHandle back in. */
  public void commit(OPHandle oph) throws GatewayException, FatalException
  {
    final String method = CLASS_PREFIX+"commit";
    m_apiTracer.methodEntry(method, ((m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH)) ?
                                     MgwUtil.nvl_null(oph) : null));

    // A null handle is refused with error 203 before any cast.
    if (null == oph)
    {
      throw MgwUtil.GatewayException(null, 203, "OPHandle"); }

    AQOPHandle aqOPH = AQUtil.castAQ(oph);
    // The handle is checked in right after its transaction commits, so it goes back to its pool
    // with no work pending.
    aqOPH.commit();
    aqOPH.checkin(true);
    m_apiTracer.methodExit(method);
    return;
  }


  /** Rolls back the transaction and checks the OPHandle back in.
   *  If the rollback fails, the handle is closed.
   */
  public void rollback(OPHandle oph) throws GatewayException, FatalException
  {
    final String method = CLASS_PREFIX+"rollback";
    m_apiTracer.methodEntry(method, ((m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH)) ?
                                     MgwUtil.nvl_null(oph) : null));

    if (null == oph)
    {
      throw MgwUtil.GatewayException(null, 203, "OPHandle");
    }
    AQOPHandle aqOPH = AQUtil.castAQ(oph);
    
    try
    {
      // If the rollback fails, the handle is closed before the original exception is rethrown. A
      // failure while closing is only traced, so the rollback error is the one the caller sees.
      aqOPH.rollback();
    }
    catch (GatewayException gwE)
    { 
      // close the handle after a failed rollback
      try
      { aqOPH.close(); }
      catch (GatewayException gwE2)
      { m_tracer.exception(gwE2); }
      throw gwE;
    }
    finally
    {
      // The checkin runs on both paths; after a failed rollback, it runs on the handle that has
      // just been closed.
      aqOPH.checkin(true);
    }

    m_apiTracer.methodExit(method);
    return;
  }




  /* **************************************************************************

              MESSAGE DELIVERY RELATED METHODS

     ************************************************************************** */

  /** Returns a MsgConsumer handle; finds and returns the optionally cached handle. */
  public MsgConsumer getConsumer(String consId, OPHandle oph) throws GatewayException
  {
    final String method = CLASS_PREFIX+"getConsumer";
    m_apiTracer.methodEntry(method, consId);

    checkValidLink();
    // Consumers are cached on the operation handle by consumer ID, so the same ID on two different
    // handles gives two separate consumer objects.
    AQOPHandle aqOph = AQUtil.castAQ(oph);
    AQMsgConsumer aqConsumer = null;

    aqConsumer = (AQMsgConsumer) aqOph.getConsumer(consId);

    // On a cache miss a new consumer is built from the registered parameters; a consumer ID that
    // was never registered cannot get this far.
    if (null == aqConsumer)
    {
      AQConsumerParams consP = (AQConsumerParams) getConsumerP(consId);
      TransformData transData = null;
      // Transformations are looked up only for links that are not foreign; for a foreign link,
      // transData stays null even if a transformation name was given.
      if (! isForeignLink())
      {
        String transName = consP.getTransformation();
        if (null != transName)
        {
          // The lookup takes m_adminLock and the admin handle. A name the database does not know
          // is refused with error 703.
          transData = getTransformation(transName);
          if (null == transData)
          { // unknown transformation
            throw MgwUtil.GatewayException(null, 703, transName);
          }
        }
      }
      // The consumer is tied to this operation handle and so shares its connection and
      // transaction.
      aqConsumer = new AQMsgConsumer(consP, aqOph, transData, m_tracer);
      // Caching the consumer on the handle lets the next getConsumer call on this handle reuse it
      // without another transformation lookup.
      aqOph.addConsumer(consId, aqConsumer);
    }
    else
    { // reset browser (if the consumer is a browser)
      // A cached consumer is reset before it is reused, so a browser starts again rather than
      // going on from its last position.
      aqConsumer.resetBrowser();
    }

    m_apiTracer.methodExit(method, consId);
    return aqConsumer;
  }


  /** Returns a MsgProducer handle; finds and returns the optionally cached handle. */
  public MsgProducer getProducer(String prodId, OPHandle oph) throws GatewayException
  {
    final String method = CLASS_PREFIX+"getProducer";
    m_apiTracer.methodEntry(method, prodId);

    checkValidLink();
    AQOPHandle aqOph = AQUtil.castAQ(oph);
    AQMsgProducer aqProducer = null;

    // Same per-handle cache as for consumers. A cached producer is returned as it is, because
    // there is no position to reset.
    aqProducer = (AQMsgProducer) aqOph.getProducer(prodId);

    if (null == aqProducer)
    {
      // Producer parameters are read only on a cache miss; a producer altered with CACHE_CHANGE
      // keeps its altered state in the cache.
      AQProducerParams prodP = (AQProducerParams) getProducerP(prodId);
      TransformData transData = null;
      if (! isForeignLink())
      {
        String transName = prodP.getTransformation();
        if (null != transName)
        {
          transData = getTransformation(transName);
          if (null == transData)
          { // unknown transformation
            throw MgwUtil.GatewayException(null, 703, transName);
          }
        }
      }
      // Like the consumer, the producer is bound to this handle's connection and transaction.
      aqProducer = new AQMsgProducer(prodP, aqOph, transData, m_tracer);
      aqOph.addProducer(prodId, aqProducer);
    }

    m_apiTracer.methodExit(method, prodId);
    return aqProducer;
  }


  /** Writes a message to the message queue.
   * @return   MessageID  optional identification of the sent message
   *                      within the underlying messaging infrastructure
   */
  public MessageID send(Message msg, MsgProducer pr)
    throws MessageException, GatewayException
  {
    final String method = CLASS_PREFIX+"send";
    // The producer passed in must be an AQ producer, normally one obtained from getProducer on the
    // same link.
    AQMsgProducer aqPr = AQUtil.castAQ(pr);
    String prodId = aqPr.getId();

    if (m_apiTracer.isTraceEntry())
    { m_apiTracer.methodEntry(method, (new StringBuffer())
        .append("prodId=").append(prodId).toString());
    }
    // The producer's parameters are fetched only to trace them at high detail; the send itself
    // does not need them.
    if (DEBUG && m_tracer.isLevel(TRACE_DEBUG_HIGH))
    { AQProducerParams prodP = (AQProducerParams) getProducerP(prodId);
      m_apiTracer.trace(method, trcString(prodP), TRACE_DEBUG_HIGH);
    }

    // The enqueue is carried out by the producer on its handle's connection. The returned ID is
    // passed on to the caller unchanged.
    MessageID msgId = aqPr.enqueue(msg);

    if (m_apiTracer.isTraceExit())
    { m_apiTracer.methodExit(method, (new StringBuffer(150))
        .append("prodId=").append(prodId).append(", msgId=").append(AQUtil.trcString(msgId)).toString());
    }
    return msgId;
  }


  /** Reads a message from the queue for the given message consumer. */
  public Message receive(MsgConsumer cons)
    throws MessageException, GatewayException, FatalException
  {
    final String method = CLASS_PREFIX+"receive";
    // The consumer must be an AQ consumer obtained from getConsumer; its ID is used only for
    // tracing.
    AQMsgConsumer aqCons = AQUtil.castAQ(cons);
    String consId = aqCons.getId();

    if (m_apiTracer.isTraceEntry())
    { m_apiTracer.methodEntry(method, (new StringBuffer())
        .append("consId=").append(consId).toString());
    }
    // The parameter lookup serves only the high-detail trace.
    if (DEBUG && m_tracer.isLevel(TRACE_DEBUG_HIGH))
    { AQConsumerParams consP = (AQConsumerParams) getConsumerP(consId);
      m_apiTracer.trace(method, trcString(consP), TRACE_DEBUG_HIGH);
    }

    // The dequeue runs on the consumer's handle, so it is committed or rolled back together with
    // the rest of that operation.
    Message msg = aqCons.dequeue();

    if (m_apiTracer.isTraceExit())
    { m_apiTracer.methodExit(method, (new StringBuffer(150))
        .append("consId=").append(consId).append(", msgId=").append(AQUtil.trcString(msg)).toString());
    }
    return msg;
  }


  /** Reads a specific message identified by message ID from the queue
   *  for the given message consumer.
   *
   *  If not found return null.
   */
  public Message receive(MsgConsumer cons, MessageID mid)
    throws MessageException, GatewayException, FatalException
  {
    final String method = CLASS_PREFIX+"receive(mid)";
    AQMsgConsumer aqCons = AQUtil.castAQ(cons);
    String consId = aqCons.getId();

    if (m_apiTracer.isTraceEntry())
    { m_apiTracer.methodEntry(method, (new StringBuffer(150))
        .append("consId=").append(consId).append(", msgId=").append(AQUtil.trcString(mid)).toString());
    }
    // As in registerProducer, the cast is kept only for its check that mid is an AQ message ID;
    // its result is not used.
    AQUtil.castAQ(mid);
    if (DEBUG && m_apiTracer.isLevel(TRACE_DEBUG_HIGH))
    { AQConsumerParams consP = (AQConsumerParams) getConsumerP(consId);
      m_apiTracer.trace(method, trcString(consP), TRACE_DEBUG_HIGH);
    }

    // Dequeues only the message with this ID; the exit trace records found=false when nothing came
    // back.
    Message msg = aqCons.dequeue(mid);

    if (m_apiTracer.isTraceExit())
    { m_apiTracer.methodExit(method, (new StringBuffer(150))
        .append("consId=").append(consId).append(", msgId=").append(AQUtil.trcString(mid))
        .append(", found=").append(null != msg).toString());
    }
    return msg;
  }


  /** Removes the message specified by message ID from the queue.
   *  Return true if message was deleted, return false if the message wasn't found.
   *  On SQL error throws GatewayException.
   */
  public boolean removeMsg(OPHandle oph, String consId, MessageID mid)
    throws GatewayException, FatalException
  {
    final String method = CLASS_PREFIX+"removeMsg";
    if (m_apiTracer.isTraceEntry())
    { m_apiTracer.methodEntry(method, (new StringBuffer(150))
        .append("consId=").append(consId).append(", msgId=").append(AQUtil.trcString(mid)).toString());
    }
    // A null message ID is refused with error 203 before the consumer's parameters are read.
    if (null == mid)
    {
      throw MgwUtil.GatewayException(null, 203, "MessageID");
    }

    // The consumer's parameters give both the queue and the subscriber name for the removal.
    AQConsumerParams consP = (AQConsumerParams) getConsumerP(consId);
    if (DEBUG && m_apiTracer.isLevel(TRACE_DEBUG_HIGH))
    { m_apiTracer.trace(method, trcString(consP), TRACE_DEBUG_HIGH); }

    AQOPHandle aqOph = AQUtil.castAQ(oph);
    AQDestData aqDest = AQUtil.castAQ(consP.getDestination());

    // For a queue the subscriber name is null, because registerConsumer sets one only for topics.
    String  queue = aqDest.getFullName();
    String  subName = consP.getSubName();

    // The removal uses the connection of the caller's handle, the same handle the caller later
    // passes to commit or rollback.
    Connection conn = aqOph.getConnection();

    boolean found = false;
    try
    {
      // A false result means no such message exists for this queue and subscriber; this is not
      // treated as an error.
      found = AQAdminMgr.removeMessage(conn, queue, subName, AQUtil.castAQ(mid));
    }
    catch (SQLException sqlE)
    {
      // SQL failures become error 243, with the SQL error code as text as the only argument.
      throw MgwUtil.GatewayException(sqlE, 243, String.valueOf(sqlE.getErrorCode()));
    }

    // A missing message is only traced at TRACE_LITE, with a null subscriber shown as empty, and
    // false is returned.
    if (! found && m_tracer.isLevel(MgwLog.TRACE_LITE))
    { m_tracer.trace(MgwUtil.format(
        "removeMsg: message to be removed does not exist\n"+
        "msgId: {0}, consId: {1}, queue: {2}, subName: {3}",
        AQUtil.trcString(mid), consId, queue, MgwUtil.nvl_empty(subName)), MgwLog.TRACE_LITE);
    }

    if (m_apiTracer.isTraceExit())
    { m_apiTracer.methodExit(method, (new StringBuffer(150))
        .append("consId=").append(consId).append(", msgId=").append(AQUtil.trcString(mid))
        .append(", found=").append(found).toString());
    }
    return found;
  }


  /** Moves the message specified by message consumer and message ID from the
   *  consumer's queue to another (exception) queue.
   *
   *  Returns the message ID in the exception queue, or null if the message
   *  to be moved does not exist.
   */
  public MessageID moveToExceptionQueue(OPHandle oph, String consId, DestData dest, MessageID mid)
    throws GatewayException, FatalException
  {
    final String method = CLASS_PREFIX+"moveToExceptionQueue";
    if (m_apiTracer.isTraceEntry())
    { m_apiTracer.methodEntry(method, (new StringBuffer(150))
        .append("consId=").append(consId).append(", msgId=").append(AQUtil.trcString(mid)).toString());
    }
    // Only this method and subscribe-style methods check the link before their null checks, so an
    // invalid link fails first here.
    checkValidLink();

    if (null == mid)
    {
      throw MgwUtil.GatewayException(null, 203, "MessageID");
    }
    if (null == dest)
    {
      throw MgwUtil.GatewayException(null, 203, "destination queue");
    }

    MessageID       midExq = null;
    // The source queue and subscriber come from the consumer's registration, while the target
    // exception queue comes from the caller.
    AQConsumerParams consP = (AQConsumerParams) getConsumerP(consId);
    AQMessageID     midSrc = AQUtil.castAQ(mid);
    AQDestData      excD = AQUtil.castAQ(dest);
    AQDestData      srcD = AQUtil.castAQ(consP.getDestination());

    String          subName = consP.getSubName();
    AQOPHandle      aqOph = AQUtil.castAQ(oph);
    Connection      conn = aqOph.getConnection();

    String          srcQueue = srcD.getFullName();
    String          excQueue = excD.getFullName();

    // The high-detail trace shows the source ID, both queues and the subscriber, with a null
    // subscriber shown as empty.
    if (DEBUG & m_apiTracer.isLevel(TRACE_DEBUG_HIGH))
    { String trcm = MgwUtil.format("msgId: {0}, srcQ: {1}, subName: {2}, excQ: {3}",
                                   AQUtil.trcString(midSrc), srcQueue, MgwUtil.nvl_empty(subName), excQueue);
      m_apiTracer.trace(method, trcm, TRACE_DEBUG_HIGH);
    }

    try
    {
      // The move runs on the caller's handle connection and returns the message's new ID in the
      // exception queue.
      midExq = AQAdminMgr.moveMessage(conn, srcQueue, midSrc, subName, excQueue);
    }
    catch (SQLException sqlE)
    {
      // SQL error 25263 is handled as the message-missing case, as the trace text below says: it
      // is traced at TRACE_LITE and midExq stays null, so the method returns null. Any other error
      // code becomes error 243.
      if (25263 != sqlE.getErrorCode())
      {
        throw MgwUtil.GatewayException(sqlE, 243, String.valueOf(sqlE.getErrorCode()));
      }
      else
      if (m_tracer.isLevel(MgwLog.TRACE_LITE))
      { String trcm = MgwUtil.format("moveToExceptionQueue: message to be moved does not exist\n"+
                                     "msgId: {0}, srcQueue: {1}, subName: {2}",
                                     AQUtil.trcString(midSrc), srcQueue, MgwUtil.nvl_empty(subName));
        m_tracer.trace(trcm, MgwLog.TRACE_LITE);
      }
    }

    if (m_apiTracer.isTraceExit())
    { m_apiTracer.methodExit(method, (new StringBuffer(150))
        .append("msgId=").append(AQUtil.trcString(mid)).append(", excMsgId=").append(AQUtil.trcString(midExq)).toString());
    }
    return midExq;
  }


  /** Not implemented: always throws GatewayException. */
  public MessageID sendToExceptionQueue(OPHandle oph, DestData dest, Message msg)
    throws GatewayException, FatalException
  {
    final String method = CLASS_PREFIX+"sendToExceptionQueue";
    // The destination is cast and named first so that the entry trace can show the target queue.
    AQDestData aqDest = AQUtil.castAQ(dest);
    String destQueue = aqDest.getFullName();

    if (m_apiTracer.isTraceEntry())
    { m_apiTracer.methodEntry(method, (new StringBuffer(150))
        .append("msgId=").append(AQUtil.trcString(msg)).append(", excQ=").append(destQueue).toString());
    }

    AQOPHandle  aqOph = AQUtil.castAQ(oph);
    MessageID   midExq = null;
    // temporary producer handle without producer ID
    AQMsgProducer aqProducer = null;
    // The temporary producer has no ID, no transformation and no options, and is never added to a
    // handle's cache.
    AQProducerParams prodP = new AQProducerParams
      (null, dest, null, false, null, isForeignLink(), m_tracer);
    aqProducer = new AQMsgProducer(prodP, aqOph, null, m_tracer);

    try
    {
      // Error 201 is always thrown. The finally block destroys the temporary producer rather than
      // checking anything back into a pool.
      throw MgwUtil.GatewayException(null, 201, "not implemented");
    }
    finally
    {
      // destruction of temporary handles -> no pool checkins
      aqProducer.destroy();
    }
  }


  /** Creates a durable subscriber for the consumer's queue (foreign links only)
   *  and refreshes the cached subscriber data.
   *  Works also if the subscriber already exists.
   */
  public void subscribe(String consId) throws GatewayException
  {
    final String method = CLASS_PREFIX+"subscribe";
    m_apiTracer.methodEntry(method, consId);
    checkValidLink();

    // The consumer's registered parameters supply the destination and the subscriber name, for
    // example "MGW_SUB1".
    AQConsumerParams  consP = (AQConsumerParams) getConsumerP(consId);
    AQDestData        aqDest = AQUtil.castAQ(consP.getDestination());
    String            subName = consP.getSubName();

    // All subscriber changes take m_adminLock and the admin handle, just like lookups, so they
    // never run at the same time as another admin call on this link.
    synchronized (m_adminLock)
    {
      AQOPHandle oph = startAdminOperation();
      try
      {
        Connection conn = oph.getConnection();

        // The subscriber is added only for a foreign link, using the consumer's filter as its
        // rule. For other links it must already exist, or the check below throws error 235.
        if (isForeignLink())
        { // add the subscriber with the consumer's filter
          String filter = consP.getFilter();
          String queue = aqDest.getFullName();
          try
          {
            // A successful add logs message 41. SQL error 24034, meaning the subscriber already
            // exists, logs message 42 instead and carries on, so calling subscribe twice has no
            // ill effect. Any other code becomes error 236.
            AQAdminMgr.addQueueSubscriber(conn, queue, subName, filter);
            m_logger.logMsg(FACILITY, 41, subName, queue, m_linkName);
          }
          catch (SQLException sqlE)
          { if (24034 != sqlE.getErrorCode()) 
            {
              throw MgwUtil.GatewayException(sqlE, 236, subName, queue);
            }
            m_logger.logMsg(FACILITY, 42, subName, queue, m_linkName);
          } // sql code = 24034: subscriber already exists
        }

        // update cached SubscriberData
        aqDest.removeSubData(subName);

        // The cached entry is dropped first so that this lookup reads the subscriber again from
        // the database, picking up a newly added subscriber or its new rule. If it still cannot be
        // found, error 235 is thrown.
        if (null == getSubscriberData(conn, aqDest, subName))
        { throw MgwUtil.GatewayException(null, 235, subName, aqDest.getFullName()); }
      } // finally { operation object checkin }
      finally
      {
        // The admin handle is returned even when the add or the lookup throws.
        oph.checkin(true);
      }
    } // synchronized (m_adminLock)

    m_apiTracer.methodExit(method, consId);
    return;
  }


  /**
   * Removes a durable subscriber of the consumer's queue.
   *
   *  All consumers related to the durable subscriber are closed first.
   */
  public void unsubscribe(String consId) throws GatewayException
  {
    final String method = CLASS_PREFIX+"unsubscribe";
    m_apiTracer.methodEntry(method, consId);
    checkValidLink();

    // The subscriber name comes from the consumer's registration; the destination must be an AQ
    // topic.
    AQConsumerParams  consP = (AQConsumerParams) getConsumerP(consId);
    AQDestData        aqDest = AQUtil.castAQ(consP.getDestination());
    String            subName = consP.getSubName();

    // close the consumers of this subscriber before removing it
    closeAllConsumers(consId);

    // The consumers for this ID are closed before the lock is taken, so none of them is left
    // reading from the subscriber being removed.
    synchronized (m_adminLock)
    {
      AQOPHandle oph = startAdminOperation();
      try
      {
        Connection conn = oph.getConnection();
        String queue = aqDest.getFullName();

        try
        {
          // Success logs message 43. SQL error 24035, meaning the subscriber does not exist, logs
          // message 44 and is otherwise ignored, so unsubscribing twice does not fail. Other codes
          // become error 237.
          AQAdminMgr.removeQueueSubscriber(conn, queue, subName);
          m_logger.logMsg(FACILITY, 43, subName, queue, m_linkName);
        }
        catch (SQLException sqlE)
        { if (24035 != sqlE.getErrorCode())
          {
            throw MgwUtil.GatewayException(sqlE, 237, subName, queue);
          }
          m_logger.logMsg(FACILITY, 44, subName, queue, m_linkName);
          // sql code = 24035: cannot remove a non-existent subscriber
        }

        // update cached SubscriberData
        aqDest.removeSubData(subName);

      } // finally { operation object checkin }
      finally
      {
        // The cached subscriber data is dropped without a reload, because the subscriber is meant
        // to be gone; the handle is checked in on every path.
        oph.checkin(true);
      }
    } // synchronized (m_adminLock)

    m_apiTracer.methodExit(method, consId);
    return;
  }


  /** Updates the rule of a durable subscriber of the consumer's queue
   *  (foreign links only) and refreshes the cached subscriber data.
   */
  public void updateSub(String consId) throws GatewayException
  {
    final String method = CLASS_PREFIX+"updateSub";
    m_apiTracer.methodEntry(method, consId);
    checkValidLink();

    // The filter stored in the consumer's parameters, which may have been changed through
    // alterConsumer, becomes the new subscriber rule.
    AQConsumerParams  consP = (AQConsumerParams) getConsumerP(consId);
    AQDestData        aqDest = AQUtil.castAQ(consP.getDestination());
    String            subName = consP.getSubName();

    synchronized (m_adminLock)
    {
      AQOPHandle oph = startAdminOperation();
      try
      {
        Connection conn = oph.getConnection();
        
        // The rule is changed in the database only for a foreign link. For other links, only the
        // cached data is refreshed from the database.
        if (isForeignLink())
        {
          String filter = consP.getFilter();
          String queue = aqDest.getFullName();

          try
          {
            // Success logs message 45. Any SQL failure becomes error 238, with a null filter
            // reported as an empty string.
            AQAdminMgr.alterSubscriberRule(conn, queue, subName, filter);
            m_logger.logMsg(FACILITY, 45, subName, queue, m_linkName);
            // The trace shows the full new rule at TRACE_DEBUG, which can help when a rule is
            // rejected or behaves unexpectedly.
            if (DEBUG && m_tracer.isLevel(MgwLog.TRACE_DEBUG))
            {
              String trcm = MgwUtil.format
                ("altered subscriber rule; queue: {0}, subName: {1}\nrule: [{2}]", queue, subName, filter);
              m_tracer.trace(trcm, MgwLog.TRACE_DEBUG);
            }
          }
          catch (SQLException sqlE)
          {
            throw MgwUtil.GatewayException(sqlE, 238, subName, queue, (String) MgwUtil.nvl(filter, ""));
          }
        } // if (isForeignLink())

        // update cached SubscriberData
        aqDest.removeSubData(subName);

        // Removing the cached entry and then looking it up again reloads the subscriber with its
        // new rule; a subscriber that has vanished gives error 235.
        if (null == getSubscriberData(conn, aqDest, subName))
        { throw MgwUtil.GatewayException(null, 235, subName, aqDest.getFullName()); }
      } // finally { operation object checkin }
      finally
      {
        oph.checkin(true);
      }
    } // synchronized (m_adminLock)

    m_apiTracer.methodExit(method, consId);
    return;
  }




  /* **************************************************************************

              EVENT PROCESSING RELATED METHODS

     ************************************************************************** */


  public void handleEvent(Event event)
  {
    // event.trcString is called only when entry tracing is on. All event handling is done in the
    // base class.
    final String method = CLASS_PREFIX+"handleEvent";
    if (m_apiTracer.isTraceEntry())
    { m_apiTracer.methodEntry(method, event.trcString());
    }

    super.handleEvent(event);
    m_apiTracer.methodExit(method);
    return;
  }




  /* **************************************************************************

              INTERNAL METHODS

     ************************************************************************** */

  /**
   * Initializes the handles' factories and assigns them to the OPHandle pools.
   */
  protected void initHandlesFactories() throws GatewayException
  {
    final String method = CLASS_PREFIX+"initHandlesFactories";
    // The entry event number is passed to each trace call below, so the trace lines for this
    // start-up can be linked together.
    int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry(method, null, MgwLog.TRACE_DEBUG);

    AQLinkParamsNFactory params = null;
    m_apiTracer.trace(method, "request OCI conn pool", MgwLog.TRACE_DEBUG, event);
    // An OCI pool may or may not be available. When it is not, the factory falls back to the
    // connection type, database, user and password from the link parameters.
    OracleOCIConnectionPool ociPool = requestOCIPool();

    // An existing factory is kept. Only closeResetHandlesFactories sets the field back to null, so
    // a new factory is built only after a teardown.
    if (null == m_jdbcConnFactory)
    {
      m_apiTracer.trace(method, "initialize JdbcConnFactory: use ociPool? "+(null != ociPool), MgwLog.TRACE_DEBUG, event);
      if (null != ociPool)
      {
        m_jdbcConnFactory = new JdbcConnFactory(ociPool, m_tracer);
      }
      else
      {
        params = aqLinkParams();

        m_jdbcConnFactory = new JdbcConnFactory(params.getConnType(), params.getDatabase(),
                                                params.getUser(), params.getPassword(),
                                                m_tracer);
      }
    }
    else
    { m_apiTracer.trace(method, "JdbcConnFactory is already non-NULL", MgwLog.TRACE_LITE); }

    // Guards against both branches above leaving the field null, before any OPHandle factory is
    // built on it.
    if (null == m_jdbcConnFactory)
    {
      throw MgwUtil.GatewayException(null, 201, "JdbcConnFactory is NULL");
    }

    // The value stays -1 when statement caching is off. The admin factory always gets -1, whatever
    // the setting.
    int stmtCacheSize = -1;
    if (MgwConstants.isStatementCaching())
      stmtCacheSize = MgwConstants.msgStatementCacheSize();
    m_apiTracer.trace(method, "implicit statment cache size: "+stmtCacheSize, MgwLog.TRACE_DEBUG, event);

    m_apiTracer.trace(method, "initialize OPHandle factories", MgwLog.TRACE_DEBUG, event);
    // One factory serves both the message pool and the log pool, so they share its statement cache
    // size; the admin pool has a factory of its own.
    AQOPHandleFactory msgOphFactory = new AQOPHandleFactory(m_jdbcConnFactory, stmtCacheSize, m_linkName, m_tracer);
    AQOPHandleFactory adminOphFactory = new AQOPHandleFactory(m_jdbcConnFactory, -1, m_linkName, m_tracer);

    // assign factories to pools
    m_apiTracer.trace(method, "assign OPHandle factories to pools", MgwLog.TRACE_DEBUG, event);
    // The true flag given here sets a factory; closeResetHandlesFactories clears it again with
    // null and false.
    m_msgOphPool.setOPHandleFactory(msgOphFactory, true);
    m_logOphPool.setOPHandleFactory(msgOphFactory, true);
    m_adminOphPool.setOPHandleFactory(adminOphFactory, true);

    m_apiTracer.methodExit(method, null, MgwLog.TRACE_DEBUG);
    return;
  }

  /**
   * Destroys the pooled handles, then closes and resets the factories
   * and releases the OCI connection pool.
   *
   * Exceptions from closing the JdbcConnFactory are traced, not thrown.
   */
  protected void closeResetHandlesFactories()
  {
    final String method = CLASS_PREFIX+"closeResetHandlesFactories";
    int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry(method, null, MgwLog.TRACE_DEBUG);

    m_apiTracer.trace(method, "close pooled OPHandles", MgwLog.TRACE_DEBUG, event);
    // Each pool is checked for null separately, so teardown still runs when start-up stopped part
    // way. Handles are destroyed before the factory is removed.
    if (null != m_msgOphPool)
    { m_msgOphPool.destroyHandles();
      m_msgOphPool.setOPHandleFactory(null, false);
    }
    if (null != m_logOphPool)
    { m_logOphPool.destroyHandles();
      m_logOphPool.setOPHandleFactory(null, false);
    }
    if (null != m_adminOphPool)
    { m_adminOphPool.destroyHandles();
      m_adminOphPool.setOPHandleFactory(null, false);
    }

    // Errors while closing the connection factory are only traced. The field is always set back to
    // null, so the next initHandlesFactories builds a fresh factory.
    if (null != m_jdbcConnFactory)
    {
      m_apiTracer.trace(method, "close JdbcConnFactory", MgwLog.TRACE_DEBUG, event);
      try
      {
        m_jdbcConnFactory.close();
      }
      catch (Exception e)
      {
        m_tracer.exception(e);
      }
      m_jdbcConnFactory = null;
    }

    m_apiTracer.trace(method, "release OCI conn pool", MgwLog.TRACE_DEBUG, event);
    // The OCI pool is released last, after the handles and the connection factory that may draw on
    // it are gone.
    releaseOCIPool();

    m_apiTracer.methodExit(method, null, MgwLog.TRACE_DEBUG);
    return;
  }


  /** Implements of the AQBaseLink's method. */
  protected void alterCachedConsumer(MsgConsumer cons, ConsumerParams newParams)
    throws GatewayException
  {
    // A null consumer is ignored; any other consumer is cast to AQMsgConsumer and altered in place
    // with the new parameters.
    if (null != cons)
    { ((AQMsgConsumer) cons).alter(newParams); }
    return;
  }


  /** Implements of the AQBaseLink's method. */
  protected void alterCachedProducer(MsgProducer prod, ProducerParams newParams)
    throws GatewayException
  {
    // Same as for consumers: null is ignored, and any other producer is cast to AQMsgProducer and
    // altered.
    if (null != prod)
    { ((AQMsgProducer) prod).alter(newParams); }
    return;
  }
  

  /** Starts a new admin operation; throws if the admin handle is already in use. */
  private AQOPHandle startAdminOperation() throws GatewayException
  {
    final String method = CLASS_PREFIX+"startAdminOperation";
    m_apiTracer.methodEntry(method, null, MgwLog.TRACE_DEBUG);

    AQOPHandle oph = null;

    // The result of resetHandles is ignored here; the admin handle is requested in any case.
    resetHandles();
    // A null handle means it is already in use. The exit trace is written before error 201 is
    // thrown. Callers avoid this case by holding m_adminLock.
    oph = (AQOPHandle) m_adminOphPool.getHandle();
    if (null == oph)
    { m_apiTracer.methodExit(method, "null handle!", MgwLog.TRACE_DEBUG);
      throw MgwUtil.GatewayException(null, 201,
        "startAdminOperation: admin OPHandle already in use; link: "+m_linkName);
    }

    m_apiTracer.methodExit(method, null, MgwLog.TRACE_DEBUG);
    return oph;
  }


  /** Retrieves the data of a queue or topic destination; returns null if not found. */
  protected DestData getAQDest(DestParams dParams)
    throws GatewayException
  {
    final String method = CLASS_PREFIX+"getAQDest";
    // A null DestParams is refused with error 203 before the admin lock is taken.
    if (null == dParams)
    {
      throw MgwUtil.GatewayException(null, 203, "DestParams");
    }

    DestData aqDest = null;
    String   nativeName = dParams.getNativeName();

    m_apiTracer.methodEntry(method, nativeName, MgwLog.TRACE_DEBUG);

    synchronized (m_adminLock)
    {
      AQOPHandle oph = startAdminOperation();
      try
      {
        Connection conn = oph.getConnection();
        // A null result means the queue was not found, and the method returns null. Otherwise slot
        // 0 holds the queue data and slot 1 holds the queue table data.
        Object oa[] = retrieveQueueNTableData(conn, nativeName);

        if (null != oa)
        {
          QueueData qData = (QueueData) oa[0];
          QTableData qtData = (QTableData) oa[1];

          // The destination is built from the queue's name, owner and table, the table's payload
          // type and its multiple-consumers setting, with a fixed true argument between them.
          aqDest = new AQDestData(dParams, this, qData.getQueueName(), qData.getOwner(),
                                  qData.getQueueTable(), qtData.getPayloadObjectType(),
                                  true, qtData.isMultipleConsumers());
        }
      }
      finally
      {
        // Both the checkin and the exit trace are in finally, so they happen even when the lookup
        // throws.
        oph.checkin(true);
        m_apiTracer.methodExit(method, nativeName, MgwLog.TRACE_DEBUG);
      }
    }
    return aqDest;
  }


  /** Fetches the transformation data; returns null if not found. */
  private TransformData getTransformation(String transformation)
    throws GatewayException
  {
    TransformData tdata = null;

    // Transformation lookups use the same admin lock and handle as the other admin calls, so they
    // can be called from getConsumer and getProducer while a message handle is held.
    synchronized (m_adminLock)
    {
      AQOPHandle oph = startAdminOperation();
      try
      {
        Connection conn = oph.getConnection();
        // retrieveTransformData returns null for an unknown name, and callers turn that into error
        // 703.
        tdata = retrieveTransformData(conn, transformation);
      }
      finally
      {
        oph.checkin(true);
      }
    }
    return tdata;
  }


  /** Returns SubscriberData for the given queue and subscriber; retrieves
   *  SubscriberData from database and stores info in AQDestData instance;
   *  returns null if subscriber doesn't exist. */
  private SubscriberData getSubscriberData(Connection conn, AQDestData aqDest,
                                           String subName)
    throws GatewayException
  {
    SubscriberData subData = null;

    // A null destination is refused with error 203 before the cache is consulted.
    if (null == aqDest)
    {
      throw MgwUtil.GatewayException(null, 203, "DestData");
    }

    // Cached data is used when present. Only callers that first call removeSubData, or clear the
    // cache with clearSubData, force a fresh read.
    subData = aqDest.getSubData(subName);

    if (null == subData)
    {
      try
      {
        // The database lookup returns null when the subscriber does not exist; SQL failures become
        // error 243 with the SQL error code.
        subData = AQAdminMgr.describeSubscriber(conn, aqDest.getSchema(),
                                                aqDest.getQueueTable(), aqDest.getQueueName(),
                                                subName);
      }
      catch (SQLException sqlE)
      {
        throw MgwUtil.GatewayException(sqlE, 243, String.valueOf(sqlE.getErrorCode()));
      }

      // Only found subscribers are cached, so repeated lookups of a missing subscriber go to the
      // database each time.
      if (null != subData)
      {
        aqDest.putSubData(subData);
        if (m_tracer.isLevel(TRACE_DEBUG_HIGH))
        { m_tracer.trace("caching subscriber data; "+subData.toTraceString(), TRACE_DEBUG_HIGH); }
      }
    }
    return subData;
  }

  
  /** Converts a subscriber ID to the AQ subscriber name ("MGW_" prefix, upper case). */
  private String subscriberIdToName(String subId)
  {
    String subName = null;
    // A null ID gives a null name. Otherwise "orders" becomes "MGW_ORDERS", because the prefix is
    // added before the whole string is upper-cased.
    if (null != subId)
    { subName = (new StringBuffer()).append("MGW_").append(subId).toString();
      subName = subName.toUpperCase();
    }
    return subName;
  }

}

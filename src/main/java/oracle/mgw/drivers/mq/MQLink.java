/*
 * Connects the gateway's generic link operations to an IBM MQ queue manager, building on BaseLink.
 * initHandlesFactories creates one MQOPHandleFactory from the link parameters and assigns it to
 * the message, log and admin handle pools, and closeResetHandlesFactories destroys those pooled
 * handles and detaches the factory. A caller takes an OPHandle from startOperation or
 * startLogOperation, obtains per-handle cached consumers or producers through getConsumer and
 * getProducer, then sends, receives or removes messages, and ends with commit or rollback, which
 * check the handle back into its pool. Consumer and producer parameters are registered by id and
 * read when a handle first needs an object for that id. Administrative calls serialize on
 * m_adminLock and use the admin pool, while the subscription calls always throw.
 */
package oracle.mgw.drivers.mq;

import com.ibm.mq.MQMessage;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.BaseLink;
import oracle.mgw.drivers.ConsumerParams;
import oracle.mgw.drivers.PooledOPHandleFactory;
import oracle.mgw.drivers.ProducerParams;

/*
 * Implementation of a BaseLink for IBM MQSeries queuing systems.
 */

public final class MQLink extends BaseLink
{
  /**
   * Facility tag passed to BaseLink and used when logging the exception swallowed in
   * unregisterDestination.
   */
  public static final String FACILITY = "MQD";
  /**
   * Component number handed to BaseLink by the constructor.
   */
  public static final int COMPONENT = 512;

  /**
   * One factory shared by the message, log and admin pools; assigned in initHandlesFactories and
   * cleared in closeResetHandlesFactories.
   */
  private PooledOPHandleFactory m_handleFactory;
  /**
   * Connection properties derived from the link parameters and the message pool, then given to the
   * handle factory.
   */
  private Hashtable m_connProps;

  /**
   * Forwards the parameters and thread limit to BaseLink together with this driver's component
   * number and facility tag.
   */
  protected MQLink(MQLinkParamsNFactory params, int maxThreads)
  {
    super(params, maxThreads, true, COMPONENT, FACILITY);
  }// MQLink

  /**
   * Adds only entry and exit tracing around the base class behaviour.
   */
  @Override
  public void alterLinkParams(MsgLinkParamsNFactory params)
  {
    m_apiTracer.methodEntry("MQLink.alterLinkParams");

    super.alterLinkParams(params);

    m_apiTracer.methodExit("MQLink.alterLinkParams");
  }// alterLinkParams

  /**
   * Returns the fixed value 1 for every MQ link.
   */
  public int loggingSupport()
  {
    return 1;
  }// loggingSupport

  /**
   * Builds the destination for a log queue; the first DestParams argument is the queue name
   * prefixed with "MQ_", so "LOGQ" becomes "MQ_LOGQ", and the plain name is also passed as the
   * native queue name. The DestData is marked transactional and not a topic, matching the flags
   * registerDestination uses.
   */
  protected DestData getLogQDest(String qname) throws GatewayException
  {
    DestParams dp = new DestParams(new StringBuffer().append("MQ_").append(qname).toString(),
        qname, m_linkName, qname, null, null);
    return new DestData(dp, this, true, false);
  }// getLogQDest

  /**
   * Returns the shared log set for a log type, creating and caching it on first use. It returns
   * null when getLogDest has no destination for that type.
   */
  public LogIdSet registerLogSet(int whichLog, String subName, String jobId) throws GatewayException
  {
    String method = "MQLink.registerLogSet";

    if (m_apiTracer.isTraceEntry())
      m_apiTracer.methodEntry("MQLink.registerLogSet", new StringBuffer(150).append("whichLog=")
          .append(whichLog).toString());

    LogIdSet logSet = null;

    // Validates the link before the log-queue lock is taken.
    checkValidLink();

    // Lookup and registration run under one lock so two callers that both miss the cache cannot
    // each register a set under the same id.
    synchronized (m_syncLogQ)
    {
      // select the correct destination for requested log type
      DestData dest = getLogDest(whichLog);

      // With no destination for this log type nothing is registered and logSet stays null.
      if (null != dest)
      {
        // get sequence for the requested log type
        int seq = getLogSetSequence(whichLog);

        // A whichLog of 2 gives a "_dest" id and any other value gives "_src"; for example
        // whichLog 2 with sequence 3 yields "_dest3", and whichLog 1 with sequence 0 yields
        // "_src0".
        String id = ((2 == whichLog) ? new StringBuffer().append("_dest")
            .append(seq).toString() : new StringBuffer().append("_src").append(seq).toString());

        // Reuses a set already cached under this id instead of building new parameters.
        logSet = logSetCache_get(id, true);

        if (null == logSet)
        {
          // create LogIdSet for new set of apps requesting logging
          String prodId = new StringBuffer().append("log_producer").append(id).toString();
          String consId = new StringBuffer().append("log_consumer").append(id).toString();
          String browserId = new StringBuffer().append("log_browser").append(id).toString();

          // The fourth argument true marks this as a log producer, the flag that registerProducer
          // passes as false.
          ProducerParams prodP = new ProducerParams(prodId, dest, null, true, null);
          // Dequeuing log consumer: the sixth argument (browser) is false and the seventh (log
          // consumer) is true, unlike registerConsumer, which always passes false for the log
          // flag.
          ConsumerParams consP = new ConsumerParams(consId, dest, null, null, null, false, true,
              null);
          // Same destination as the consumer, but the browser flag is true, so this entry reads
          // log messages without taking them.
          ConsumerParams browserP = new ConsumerParams(browserId, dest, null, null, null, true,
              true, null);

          logSet = logSetCache_register(id, prodP, consP, browserP, true);
        }// if (null == logSet)
      }// if (null != dest)
    }// synchronized (m_syncLogQ)

    if (m_apiTracer.isTraceExit())
      m_apiTracer.methodExit("MQLink.registerLogSet", new StringBuffer(150).append("whichLog=")
          .append(whichLog).append(", setId=").append((null == logSet) ? "null" : logSet.getId())
          .toString());

    return logSet;
  }// registerLogSet

  /**
   * Drops a log set from the cache. The trace calls read logSet.getId(), so a null set fails
   * whenever entry or exit tracing is on.
   */
  public void unregisterLogSet(LogIdSet logSet)
  {
    String method = "MQLink.unregisterLogSet";
    boolean removed = false;

    if (m_apiTracer.isTraceEntry())
      m_apiTracer
          .methodEntry("MQLink.unregisterLogSet", new StringBuffer().append("setId=").append(
              logSet.getId()).toString());

    isValidLink();

    removed = logSetCache_unregister(logSet, true);

    if (m_apiTracer.isTraceExit())
      m_apiTracer.methodExit("MQLink.unregisterLogSet", new StringBuffer(150).append("setId=")
          .append(logSet.getId()).append(", removed=").append(removed).toString());
  }// unregisterLogSet

  public void close()
  {
    m_apiTracer.methodEntry("MQLink.close");

    super.close();

    m_apiTracer.methodExit("MQLink.close");
  }// close

  /**
   * Wraps raw id bytes in MQMessageID, the type every MessageID castMQ overload in this class
   * requires.
   */
  public MessageID makeMessageID(byte[] mid) throws GatewayException
  {
    return new MQMessageID(mid);
  }// makeMessageID

  /**
   * Counts messages for a registered consumer on an admin-pool handle. The consumer is fetched or
   * created on that handle, counted, and the handle's work is committed, while the finally block
   * returns the handle to the pool even when counting fails.
   */
  public int getMsgCount(String consId) throws GatewayException
  {
    m_apiTracer.methodEntry("MQLink.getMsgCount");
    checkValidLink();
    resetHandles();

    int count = 0;

    // Holding the admin lock keeps this admin handle use from running at the same time as
    // registerDestination.
    synchronized (m_adminLock) // synchronized with registerDestination
    {
      MQOPHandle oph = (MQOPHandle) m_adminOphPool.getHandle();
      MQMsgConsumer consumer = null;

      try
      {
        consumer = (MQMsgConsumer) getConsumer(consId, oph);
        count = consumer.getMsgCount();
        // Commits before check-in, so the handle goes back to the pool with no open work from the
        // count.
        commitOph(oph);
      }
      finally
      {
        oph.checkin(true);
      }
    }

    m_apiTracer.methodExit("MQLink.getMsgCount");

    return count;
  }// getMsgCount

  /**
   * Verifies that the queue can be opened by creating and destroying a transactional producer on
   * an admin handle. If opening fails, the exception propagates after the handle is checked in and
   * no DestData is returned.
   */
  public DestData registerDestination(DestParams dest) throws GatewayException
  {
    m_apiTracer.methodEntry("MQLink.registerDestination");
    boolean isTx = true;
    boolean isTopic = false; // MQS does not use topic
    DestData data = null;

    checkValidLink();

    synchronized (m_adminLock) // synchronized with getMsgCount
    {
      resetHandles();

      MQOPHandle oph = (MQOPHandle) m_adminOphPool.getHandle();

      try
      {
        // open and close a producer to verify the queue is accessible
        String qname = dest.getNativeName();
        // The producer is named after the link, so link "L1" gives "L1.registerDest".
        MQMsgProducer producer = new MQMsgProducer(qname, oph, isTx, 32768,
            new StringBuffer().append(m_linkName).append(".registerDest").toString(), false, false,
            false);
        // Only the open matters here, so the producer is destroyed right away.
        producer.destroy();
      }
      finally
      {
        oph.checkin(true);
      }
    }

    // Every destination from this driver is transactional and never a topic.
    data = new DestData(dest, this, isTx, isTopic);

    m_apiTracer.methodExit("MQLink.registerDestination");

    return data;
  }// registerDestination

  /**
   * Closes any consumer cached on an admin handle under the destination's GUID. A GatewayException
   * is logged and swallowed, so callers never see a failure.
   */
  public void unregisterDestination(DestData dest)
  {
    m_apiTracer.methodEntry("MQLink.unregisterDestination");

    isValidLink();
    synchronized (m_adminLock)
    {
      MQOPHandle oph = null;

      try
      {
        resetHandles();
        oph = (MQOPHandle) m_adminOphPool.getHandle();
        oph.closeConsumer(dest.getDestParams().getGuid());
      }
      catch (GatewayException ge)
      {
        m_logger.exception(FACILITY, ge);
      }
      finally
      {
        // oph is still null when resetHandles or getHandle threw before the handle was assigned,
        // so no check-in is attempted then.
        if (null != oph)
        {
          oph.checkin(true);
        }
      }
    }

    m_apiTracer.methodExit("MQLink.unregisterDestination");
  }// unregisterDestination

  /**
   * Returns a message-pool handle, or null without touching the pool when resetHandles returns
   * false.
   */
  public OPHandle startOperation() throws GatewayException
  {
    m_apiTracer.methodEntry("MQLink.startOperation");

    checkValidLink();

    OPHandle handle = null;

    if (resetHandles())
    {
      handle = m_msgOphPool.getHandle();
    }

    m_apiTracer.methodExit("MQLink.startOperation");

    return handle;
  }// startOperation

  /**
   * Unlike startOperation, this ignores the result of resetHandles and always asks the log pool. A
   * null handle is traced as the log handle being in use and returned to the caller.
   */
  public OPHandle startLogOperation() throws GatewayException
  {
    String method = "MQLink.startLogOperation";
    m_apiTracer.methodEntry("MQLink.startLogOperation");

    checkValidLink();

    resetHandles();

    OPHandle handle = m_logOphPool.getHandle();

    if (null == handle)
    {
      m_apiTracer.trace(method, "log OPHandle already in use", 0);
    }

    m_apiTracer.methodExit("MQLink.startLogOperation");

    return handle;
  }// startLogOperation

  /**
   * Rejects a null handle with error 203 and a non-MQ handle with error 204 through castMQ, then
   * commits and checks the handle into its pool.
   */
  public void commit(OPHandle oph) throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQLink.commit");

    if (oph == null)
    {
      throw MgwUtil.GatewayException(null, 203, "OPHandle");
    }

    MQOPHandle moph = castMQ(oph);
    moph.commit();

    moph.checkin(true);

    m_apiTracer.methodExit("MQLink.commit");
  }// commit

  /**
   * Rolls back the handle's work. On a GatewayException the handle is closed before the exception
   * is rethrown, and the finally block checks the handle in on every path, including a
   * FatalException.
   */
  public void rollback(OPHandle oph) throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQLink.rollback");

    if (oph == null)
    {
      throw MgwUtil.GatewayException(null, 203, "OPHandle");
    }

    MQOPHandle moph = castMQ(oph);

    // make sure handle is checked in on failure...
    try
    {
      moph.rollback();
    }
    catch (GatewayException e)
    {
      moph.close();
      throw e;
    }
    finally
    {
      moph.checkin(true);
    }

    m_apiTracer.methodExit("MQLink.rollback");
  }// rollback

  /**
   * Stores consumer parameters with the log-consumer flag false. It does nothing when the link is
   * not valid, and a duplicate id is logged rather than thrown.
   */
  public void registerConsumer(String consId, DestData dest, String subname, String filter,
      String transformation, boolean isBrowser, Hashtable options)
  {
    String method = "MQLink.registerConsumer";
    m_apiTracer.methodEntry("MQLink.registerConsumer");

    if (isValidLink())
    {
      ConsumerParams consP = new ConsumerParams(consId, dest, subname, filter, transformation,
          isBrowser, false, options);

      if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
        m_tracer.trace(new StringBuffer().append("Register Consumer:\n").append(
            consP.toTraceString()).toString(), MgwLog.TRACE_DEBUG);
      // A false result is treated as the id already being registered.
      if (!registerConsumerP(consP, false))
        m_tracer
            .log(new StringBuffer()
                .append("MQLink.registerConsumer: Error: consumer ID already registered: ").append(
                    consId).toString());
    }// isValidLink

    m_apiTracer.methodExit("MQLink.registerConsumer");
  }// registerConsumer

  /**
   * Rebuilds the parameters, keeping the destination, subscriber name, browser flag and log flag
   * and replacing only the filter, transformation and options. alterParamsCheck picks the cache
   * action: NO_CHANGE leaves everything as is, CACHE_INVALIDATE closes cached consumers so new
   * ones are built, and CACHE_CHANGE alters them in place. A GatewayException is traced, not
   * thrown.
   */
  public void alterConsumer(String consId, String filter, String transformation, Hashtable options)
  {
    m_apiTracer.methodEntry("MQLink.alterConsumer");

    if (isValidLink())
    {
      try
      {
        ConsumerParams params = (ConsumerParams) getConsumerP(consId);

        int cacheAction = params.alterParamsCheck(options);

        if (cacheAction != ConsumerParams.NO_CHANGE)
        {
          // create new ConsumerParams with requested changes
          ConsumerParams newParams = new ConsumerParams(consId, params.getDestination(), params
              .getSubName(), filter, transformation, params.isBrowser(), params.isLogConsumer(),
              options);

          // put will overwrite existing Params
          putConsumerP(newParams, true);

          // invalidation closes the cached consumers so new consumers with new Params spawn
          if (cacheAction == ConsumerParams.CACHE_INVALIDATE)
          {
            closeAllConsumers(consId);
          }

          // alter the cached consumers in place
          if (cacheAction == ConsumerParams.CACHE_CHANGE)
          {
            alterAllConsumers(consId, newParams);
          }
        }// if (cacheAction != ConsumerParams.NO_CHANGE)
      }// try
      catch (GatewayException e)
      {
        m_tracer.exception(e);
      }
    }// if isValidLink

    m_apiTracer.methodExit("MQLink.alterConsumer");
  }// alterConsumer

  /**
   * Pushes new parameters into one cached MQ consumer in place and skips null entries.
   */
  @Override
  protected void alterCachedConsumer(MsgConsumer cons, ConsumerParams newParams)
      throws GatewayException
  {
    if (null != cons)
    {
      ((MQMsgConsumer) cons).alter(newParams);
    }
  }// alterCachedConsumer

  /**
   * Producer counterpart of alterCachedConsumer: alters one cached MQ producer and skips null
   * entries.
   */
  @Override
  protected void alterCachedProducer(MsgProducer prod, ProducerParams newParams)
      throws GatewayException
  {
    if (null != prod)
    {
      ((MQMsgProducer) prod).alter(newParams);
    }
  }// alterCachedProducer

  /**
   * Removes the consumer parameters without a link validity check.
   */
  public void unregisterConsumer(String consId)
  {
    m_apiTracer.methodEntry("MQLink.unregisterConsumer");
    unregisterConsumerP(consId, false);
    m_apiTracer.methodExit("MQLink.unregisterConsumer");
  }// unregisterConsumer

  /**
   * Stores producer parameters with the log-producer flag false. A duplicate id is logged, and
   * nothing happens when the link is not valid.
   */
  public void registerProducer(String prodId, DestData dest, String transformation, Hashtable options)
  {
    String method = "MQLink.registerProducer";
    m_apiTracer.methodEntry("MQLink.registerProducer");

    if (isValidLink())
    {
      ProducerParams prodP = new ProducerParams(prodId, dest, transformation, false, options);

      if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
        m_tracer.trace(new StringBuffer().append("Register Producer:\n").append(
            prodP.toTraceString()).toString(), MgwLog.TRACE_DEBUG);
      if (!registerProducerP(prodP, false))
        m_tracer
            .log(new StringBuffer()
                .append("MQLink.registerProducer: Error: producer ID already registered: ").append(
                    prodId).toString());
    }// isValidLink

    m_apiTracer.methodExit("MQLink.registerProducer");
  }// registerProducer

  /**
   * Keeps the destination and log-producer flag and replaces the transformation and options, then
   * applies the cache action from alterParamsCheck the same way alterConsumer does. Errors are
   * traced, not thrown.
   */
  public void alterProducer(String prodId, String transformation, Hashtable options)
  {
    m_apiTracer.methodEntry("MQLink.alterProducer");

    try
    {
      ProducerParams params = (ProducerParams) getProducerP(prodId);

      int cacheAction = params.alterParamsCheck(options);

      if (cacheAction != ProducerParams.NO_CHANGE)
      {
        // create new ProducerParams with requested changes
        ProducerParams newParams = new ProducerParams(prodId, params.getDestination(),
            transformation, params.isLogProducer(), options);

        // put will overwrite existing Params
        putProducerP(newParams, true);

        // invalidation closes the cached producers so new producers with new Params spawn
        if (cacheAction == ProducerParams.CACHE_INVALIDATE)
        {
          closeAllProducers(prodId);
        }

        // alter the cached producers in place
        if (cacheAction == ProducerParams.CACHE_CHANGE)
        {
          alterAllProducers(prodId, newParams);
        }
      }// if (cacheAction != ProducerParams.NO_CHANGE)
    }// try
    catch (GatewayException e)
    {
      m_tracer.exception(e);
    }

    m_apiTracer.methodExit("MQLink.alterProducer");
  }// alterProducer

  public void unregisterProducer(String prodId)
  {
    m_apiTracer.methodEntry("MQLink.unregisterProducer");
    unregisterProducerP(prodId, false);
    m_apiTracer.methodExit("MQLink.unregisterProducer");
  }// unregisterProducer

  /**
   * Each handle caches consumers by id. The first request for an id builds an MQMsgConsumer from
   * the registered parameters and stores it on the handle, and later requests reuse it after
   * resetBrowser.
   */
  public MsgConsumer getConsumer(String consId, OPHandle goph) throws GatewayException
  {
    m_apiTracer.methodEntry("MQLink.getConsumer");
    checkValidLink();

    if (goph == null)
    {
      throw MgwUtil.GatewayException(null, 203, "OPHandle");
    }

    MQOPHandle oph = castMQ(goph);
    MQMsgConsumer consumer = (MQMsgConsumer) oph.getConsumer(consId);

    if (null == consumer)
    {
      consumer = createConsumer(consId, oph);

      oph.addConsumer(consId, consumer);
    }// if (null == consumer)
    else
    {
      consumer.resetBrowser();
    }

    m_apiTracer.methodExit("MQLink.getConsumer");

    return consumer;
  }// getConsumer

  /**
   * Requires registered parameters with a non-null destination, failing with error 203 otherwise.
   */
  private MQMsgConsumer createConsumer(String consId, MQOPHandle oph) throws GatewayException
  {
    ConsumerParams params = (ConsumerParams) getConsumerP(consId);

    DestData dest = params.getDestination();

    if (dest == null)
    {
      throw MgwUtil.GatewayException(null, 203, "DestData");
    }

    String qname = dest.getDestParams().getNativeName();

    return new MQMsgConsumer(params, oph, m_linkName);
  }// createConsumer

  /**
   * Each handle caches producers by id. A missing producer is built from the registered parameters
   * and stored on the handle, and a null destination fails with error 201.
   */
  public MsgProducer getProducer(String prodId, OPHandle goph) throws GatewayException
  {
    m_apiTracer.methodEntry("MQLink.getProducer");
    checkValidLink();

    if (goph == null)
    {
      throw MgwUtil.GatewayException(null, 203, "OPHandle");
    }

    MQOPHandle oph = castMQ(goph);
    MQMsgProducer producer = (MQMsgProducer) oph.getProducer(prodId);

    if (producer == null)
    {
      ProducerParams params = (ProducerParams) getProducerP(prodId);
      DestData dest = params.getDestination();
      if (dest == null)
      {
        throw MgwUtil.GatewayException(null, 201, "DestData is null");
      }

      producer = new MQMsgProducer(params, oph, m_linkName);

      oph.addProducer(prodId, producer);
    }

    m_apiTracer.methodExit("MQLink.getProducer");

    return producer;
  }// getProducer

  /**
   * Delegates to the MQ producer after castMQ checks its type and returns the id assigned to the
   * sent message.
   */
  public MessageID send(Message msg, MsgProducer pr) throws MessageException, GatewayException
  {
    m_apiTracer.methodEntry("MQLink.send");
    MQMsgProducer mqProd = castMQ(pr);

    MessageID msgId = mqProd.send(msg);

    m_apiTracer.methodExit("MQLink.send");

    return msgId;
  }// send

  /**
   * Takes the message with the given id from the consumer's queue without waiting, using the
   * consumer cached on this handle. It returns true when a message was taken and false when none
   * matched at that moment.
   */
  public boolean removeMsg(OPHandle oph, String consId, MessageID mid) throws GatewayException,
      FatalException
  {
    m_apiTracer.methodEntry("MQLink.removeMsg");
    MQOPHandle mqOph = castMQ(oph);
    MQMessageID mqMid = castMQ(mid);
    MQMsgConsumer consumer = (MQMsgConsumer) getConsumer(consId, mqOph);
    MQMessage mqMsg = consumer.mqReceive(MQMsgConsumer.NO_BLOCK, mqMid);
    m_apiTracer.methodExit("MQLink.removeMsg");
    if (mqMsg == null)
    {
      return false;
    }
    else
    {
      return true;
    }
  }// removeMsg

  /**
   * Same non-blocking removal by id, applied to a consumer the caller already holds.
   */
  public boolean removeMsg(MsgConsumer cons, MessageID mid) throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQLink.removeMsg");
    MQMsgConsumer mqCons = castMQ(cons);
    MQMessageID mqMid = castMQ(mid);
    MQMessage mqMsg = mqCons.mqReceive(MQMsgConsumer.NO_BLOCK, mqMid);
    m_apiTracer.methodExit("MQLink.removeMsg");
    if (mqMsg == null)
    {
      return false;
    }
    else
    {
      return true;
    }
  }// removeMsg

  /**
   * Non-blocking receive of the next message; the result comes straight from the MQ consumer.
   */
  public Message receive(MsgConsumer cons) throws MessageException, GatewayException,
      FatalException
  {
    m_apiTracer.methodEntry("MQLink.receive");
    MQMsgConsumer mqCons = castMQ(cons);
    // immediate dequeue without waiting
    Message msg = mqCons.receive(MQMsgConsumer.NO_BLOCK);
    m_apiTracer.methodExit("MQLink.receive");
    return msg;
  }// receive

  /**
   * Non-blocking receive restricted to the given message id.
   */
  public Message receive(MsgConsumer cons, MessageID mid) throws MessageException,
      GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQLink.receive.messageID");
    MQMsgConsumer mqCons = castMQ(cons);
    MQMessageID mqMid = castMQ(mid);
    // immediate dequeue by message ID without waiting
    Message msg = mqCons.receive(MQMsgConsumer.NO_BLOCK, mqMid);
    m_apiTracer.methodExit("MQLink.receive.messageID");
    return msg;
  }// receive

  /**
   * Takes the message by id without waiting, converts it with convertForExceptionQueue and resends
   * it to the exception destination through a temporary producer on the same handle. It returns
   * the new id, or null when no message matched. A MessageException during the send becomes
   * GatewayException 200 with the same reason.
   */
  public MessageID moveToExceptionQueue(OPHandle oph, String consId, DestData dest, MessageID mid)
      throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQLink.moveToExceptionQueue");
    MessageID smid = null;
    MQMessageID mqMid = castMQ(mid);
    MQMsgConsumer consumer = (MQMsgConsumer) getConsumer(consId, oph);
    MQMessage mqMsg = consumer.mqReceive(MQMsgConsumer.NO_BLOCK, mqMid);

    if (mqMsg != null)
    {
      // The temporary producer takes the destination's transactional flag and options and is named
      // after the link, for example "L1.exq_only".
      MQMsgProducer prod = new MQMsgProducer(dest.getDestParams().getNativeName(), (MQOPHandle) oph,
          dest.isTransactional(), dest.getDestParams().getOptions(), new StringBuffer().append(
              m_linkName).append(".exq_only").toString(), false, false, false);

      consumer.convertForExceptionQueue(mqMsg);
      try
      {
        smid = prod.mqSend(mqMsg, null, mqMid);
      }
      catch (MessageException me)
      {
        throw new GatewayException(200, me.getReason(), me);
      }
      finally
      {
        // The temporary producer is destroyed whether or not the send succeeded.
        prod.destroy();
      }
    }// if (mqMsg != null)

    m_apiTracer.methodExit("MQLink.moveToExceptionQueue");

    return smid;
  }// moveToExceptionQueue

  /**
   * Sends an already-built message to the exception destination through a temporary producer,
   * which is destroyed afterwards. A null message sends nothing and returns null, and a
   * MessageException is rewrapped as GatewayException 200.
   */
  public MessageID sendToExceptionQueue(OPHandle oph, DestData dest, Message msg)
      throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQLink.sendToExceptionQueue");
    MessageID smid = null;
    MQOPHandle mqOph = castMQ(oph);

    if (msg != null)
    {
      MQMsgProducer prod = new MQMsgProducer(dest.getDestParams().getNativeName(), mqOph, dest
          .isTransactional(), dest.getDestParams().getOptions(), new StringBuffer().append(
          m_linkName).append(".exq_only").toString(), false, false, false);
      try
      {
        smid = prod.send(msg);
      }
      catch (MessageException me)
      {
        throw new GatewayException(200, me.getReason(), me);
      }
      finally
      {
        prod.destroy();
      }
    }// if (msg != null)

    m_apiTracer.methodExit("MQLink.sendToExceptionQueue");

    return smid;
  }// sendToExceptionQueue

  /**
   * Always throws error 211 with the "MQSeries" argument.
   */
  public void subscribe(String consId) throws GatewayException
  {
    // MQseries is a queuing system and does not support subscribe
    throw MgwUtil.GatewayException(null, 211, "MQSeries");
  }// subscribe

  /**
   * Always throws error 211 with the "MQSeries" argument, the same as subscribe.
   */
  public void unsubscribe(String consId) throws GatewayException
  {
    // MQseries is a queuing system and does not support subscribe
    throw MgwUtil.GatewayException(null, 211, "MQSeries");
  }// unsubscribe

  /**
   * Always throws error 211 with the "MQSeries" argument, the same as subscribe.
   */
  public void updateSub(String consId) throws GatewayException
  {
    // MQseries is a queuing system and does not support subscribe
    throw MgwUtil.GatewayException(null, 211, "MQSeries");
  }// updateSub

  /**
   * Only adds tracing around the base event handling.
   */
  public void handleEvent(Event event)
  {
    m_apiTracer.methodEntry("MQLink.handleEvent");
    super.handleEvent(event);
    m_apiTracer.methodExit("MQLink.handleEvent");
  }// handleEvent

  /**
   * Connection properties are computed before the factory because the factory is built from them
   * and the queue manager name. All three pools then get the same factory.
   */
  protected void initHandlesFactories() throws GatewayException
  {
    String method = "MQLink.initHandlesFactories";
    int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry(method, null, MgwLog.TRACE_DEBUG);

    m_apiTracer.trace(method, "initialize OPHandle factories", MgwLog.TRACE_DEBUG, event);

    m_connProps = MQOPHandle.setConnectionProps((MQLinkParamsNFactory) m_linkParams, m_msgOphPool);
    m_handleFactory = new MQOPHandleFactory(((MQLinkParamsNFactory) m_linkParams).getQMgr(),
        m_connProps, m_linkName);

    m_apiTracer.trace(method, "assign OPHandle factories to pools", MgwLog.TRACE_DEBUG, event);

    m_msgOphPool.setOPHandleFactory(m_handleFactory, true);
    m_logOphPool.setOPHandleFactory(m_handleFactory, true);
    m_adminOphPool.setOPHandleFactory(m_handleFactory, true);

    m_apiTracer.methodExit(method, null, MgwLog.TRACE_DEBUG);
  }// initHandlesFactories

  /**
   * Each pool is null-checked, then its handles are destroyed and its factory set to null. The
   * shared factory field is cleared last.
   */
  protected void closeResetHandlesFactories()
  {
    String method = "MQLink.closeResetHandlesFactories";
    int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry(method, null, MgwLog.TRACE_DEBUG);

    m_apiTracer.trace(method, "close pooled OPHandles", MgwLog.TRACE_LITE, event);

    if (null != m_msgOphPool)
    {
      m_msgOphPool.destroyHandles();
      m_msgOphPool.setOPHandleFactory(null, false);
    }

    m_apiTracer.trace(method, "closed messaging connections", MgwLog.TRACE_DEBUG, event);

    if (null != m_logOphPool)
    {
      m_logOphPool.destroyHandles();
      m_logOphPool.setOPHandleFactory(null, false);
    }

    m_apiTracer.trace(method, "closed logging connection", MgwLog.TRACE_DEBUG, event);

    if (null != m_adminOphPool)
    {
      m_adminOphPool.destroyHandles();
      m_adminOphPool.setOPHandleFactory(null, false);
    }

    m_apiTracer.trace(method, "admin connection closed", MgwLog.TRACE_DEBUG, event);

    m_handleFactory = null;

    m_apiTracer.methodExit(method, null, MgwLog.TRACE_DEBUG);
  }// closeResetHandlesFactories

  /**
   * A null handle passes through as null, and a handle of any other type fails with error 204
   * naming both expected types.
   */
  private MQOPHandle castMQ(OPHandle obj) throws GatewayException
  {
    if (null == obj)
    {
      return null;
    }

    if (!(obj instanceof MQOPHandle))
    {
      throw MgwUtil.GatewayException(null, 204, "OPHandle", "MQOPHandle");
    }

    return (MQOPHandle) obj;
  }// castMQ

  /**
   * A null producer passes through as null, and any non-MQ producer fails with error 204.
   */
  private MQMsgProducer castMQ(MsgProducer obj) throws GatewayException
  {
    if (null == obj)
    {
      return null;
    }

    if (!(obj instanceof MQMsgProducer))
    {
      throw MgwUtil.GatewayException(null, 204, "MsgProducer", "MQMsgProducer");
    }

    return (MQMsgProducer) obj;
  }// castMQ

  /**
   * A null consumer passes through as null, and any non-MQ consumer fails with error 204.
   */
  private MQMsgConsumer castMQ(MsgConsumer obj) throws GatewayException
  {
    if (null == obj)
    {
      return null;
    }

    if (!(obj instanceof MQMsgConsumer))
    {
      throw MgwUtil.GatewayException(null, 204, "MsgConsumer", "MQMsgConsumer");
    }

    return (MQMsgConsumer) obj;
  }// castMQ

  /**
   * A null id passes through as null, and any id not built as MQMessageID fails with error 204.
   */
  private MQMessageID castMQ(MessageID obj) throws GatewayException
  {
    if (null == obj)
    {
      return null;
    }

    if (!(obj instanceof MQMessageID))
    {
      throw MgwUtil.GatewayException(null, 204, "MessageID", "MQMessageID");
    }

    return (MQMessageID) obj;
  }// castMQ

}// MQLink

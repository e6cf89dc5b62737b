/*
 * Provides the shared base for a messaging link. It holds the link parameters, three
 * operation-handle pools (messaging, logging and admin), and reference-counted caches of producer,
 * consumer and log-set registrations. Timer events enter through handleEvent, which holds the
 * link's own monitor, checks validity and then sweeps idle handles in every pool. Parameter
 * changes go through alterLinkParams: it compares old and new settings into a bit mask and applies
 * it, while resetHandles later rebuilds the handle factories once every pool has all handles
 * checked in. close marks the link invalid before tearing it down, so later events and parameter
 * changes are rejected.
 */
package oracle.mgw.drivers;

import java.util.HashMap;

import oracle.mgw.common.ApiTrace;
import oracle.mgw.common.DestData;
import oracle.mgw.common.Event;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.Trace;

/**
 * Subclasses supply the log destination lookup, the setup and teardown of handle factories, and
 * the in-place alteration of cached producers and consumers. The locks taken here nest in this
 * order: m_syncLogQ, then the pools in the order messaging, logging, admin; or m_syncLogQ, then a
 * cache map, then pools.
 */
public abstract class BaseLink implements MsgLink
{
  /**
   * Trace level at which commitOph adds the handle itself to its entry and exit trace text.
   */
  public static final int TRACE_DEBUG_HIGH = 4;

  public static final String CLASS_PREFIX = "BaseLink.";

  /**
   * Each flag is a distinct power of two, so alterLinkCompare can OR them into one mask. For
   * example, a changed password plus a changed connection count gives 2 | 16 = 18.
   */
  public static final int ALTER_USERNAME       = 1;
  public static final int ALTER_PASSWORD       = 2;
  public static final int ALTER_INBOUND_LOGQ   = 4;
  public static final int ALTER_OUTBOUND_LOGQ  = 8;
  public static final int ALTER_MAX_CONNS      = 16;

  protected MgwLog m_logger;
  protected Trace  m_tracer;
  protected ApiTrace m_apiTracer;

  /**
   * alterLink replaces this reference as a whole while holding m_syncLogQ, so getLogQueue and the
   * other readers must hold the same lock to see a consistent set of values.
   */
  protected MsgLinkParamsNFactory m_linkParams;  //Note: protect with syncronized(m_syncLogQ)
  protected String m_linkName;
  protected int m_maxThreads;
  /**
   * False until the constructor finishes, and set false again by markLinkInvalid. Nothing here
   * sets it back to true, so an invalidated link must be recreated.
   */
  private boolean m_valid = false;
  /**
   * Starts true so that the first resetHandles call initializes the factories. alterLink sets it
   * again when it asks for a rebuild, and only resetHandles clears it.
   */
  protected boolean m_resetHandles;  //should reset means resetable factories
  /**
   * Decides which configured log queue, inbound or outbound, answers to log selector 1 and which
   * to selector 2.
   */
  private boolean m_foreignLink;
  /**
   * The messaging pool also serves as the lock that alterLinkParams and resetHandles take while
   * they change the link settings.
   */
  protected OPHandlePool m_msgOphPool;   // handle pool for messaging operations
  protected OPHandlePool m_logOphPool;   // handle pool for logging operations
  protected OPHandlePool m_adminOphPool; // handle pool for admin operations
  protected Object m_syncLogQ;  // lock for the logging caches and link parameters

  /**
   * Values are ConsumerProducerParams objects that carry their own reference counts. Each map is
   * used as its own lock.
   */
  private HashMap m_consumerInfoCache;   // Cache of registered consumer params, indexed by id
  private HashMap m_producerInfoCache;   // Cache of registered producer params, indexed by id

  protected byte[] m_adminLock;    // lock for admin functions

  /**
   * Filled lazily by getLogDest. alterLink drops entries when a log queue name changes, and close
   * clears the map and sets it to null.
   */
  private HashMap m_logDests;              // HashMap of logging destinations indexed by name
  private HashMap m_logSetCache;           // Cache of logging sets, LogIdSet objects indexed by setId
  /**
   * These count how often the inbound and outbound log queue names have changed. alterLink
   * increments them and getLogSetSequence reads them.
   */
  private int m_inboundLogQSeq;
  private int m_outboundLogQSeq;

  /**
   * params must be non-null, because its name is read at once. The messaging pool starts at the
   * configured connection count and setMsgPoolSize then caps it at maxThreads: 8 connections with
   * 4 threads gives 4.
   */
  protected BaseLink(MsgLinkParamsNFactory params, int maxThreads, boolean foreignLink,
                     int component, String facility)
  {
    m_linkParams = params;
    m_maxThreads = maxThreads;
    m_foreignLink = foreignLink;
    m_linkName = params.getName();
    m_logger = MgwLog.getMgwLogger();
    m_tracer = new Trace(m_logger, component, facility, m_linkName);
    int event = 3;
    m_apiTracer = new ApiTrace(m_tracer, 0, event, 1, event);
    m_logSetCache = new HashMap();
    m_inboundLogQSeq = 0;
    m_outboundLogQSeq = 0;
    m_consumerInfoCache = new HashMap();
    m_producerInfoCache = new HashMap();
    m_logDests = new HashMap();  //queues indexed by queue name
    // Empty byte arrays serve only as monitor objects.
    m_syncLogQ = new byte[0];
    m_adminLock = new byte[0];
    m_resetHandles = true;

    // m_linkParams and this pool must both be assigned before setMsgPoolSize runs, because it
    // reads both.
    m_msgOphPool = new OPHandlePool(m_linkName + ".MsgOphPool", params.getConns(), m_tracer);
    setMsgPoolSize();
    m_logOphPool = new OPHandlePool(m_linkName + ".LogOphPool", 1, m_tracer); // always 1 for logging
    m_adminOphPool = new OPHandlePool(m_linkName + ".AdmOphPool", 1, m_tracer); //only 1 for admin ops

    // Validity is set last. Because of that, the isValidLink call that follows always reports true
    // here.
    m_valid = true;
    isValidLink(); //maybe log the valid link message
  }

  public MsgLinkParamsNFactory getLinkParamsNFactory()
  {
    return m_linkParams;
  }
  
  public boolean isForeignLink()
  {
    return m_foreignLink;
  }

  public Trace getTracer()
  {
    return m_tracer;
  }

  protected void markLinkInvalid()
  {
    m_valid = false;
  }

  /**
   * Throws error 218 with the link name once the link is marked invalid. handleEvent and
   * alterLinkParams call it before touching the pools, which close sets to null.
   */
  public void checkValidLink() throws GatewayException
  {
    if(! m_valid) {
      // link not valid, will need to recreate link
      throw MgwUtil.GatewayException(null, 218, m_linkName);
    }
  }

  /**
   * Builds the same error only so it can be traced, then returns false. No exception leaves this
   * method.
   */
  public boolean isValidLink()
  {
    if(m_valid) {
      return true;
    } else {
      try {
        throw MgwUtil.GatewayException(null, 218, m_linkName);
      } catch (GatewayException gwE) {
        m_tracer.exception(gwE);
        return false;
      }
    }
  }

  public boolean isValid()
  {
    return m_valid;
  }

  /**
   * The link is invalidated under the same monitor that handleEvent holds. So close waits for any
   * running event to finish, and later events fail their validity check before closeLink sets the
   * pools to null.
   */
  public void close()
  {
    String method = "BaseLink..close";
    m_apiTracer.methodEntry(method);
    m_tracer.trace("Link closing: " + m_linkName, MgwLog.TRACE_LITE);

    synchronized (this) {
      markLinkInvalid();
    }

    closeLink();

    // The null check lets a repeated close skip the map that the first call already released.
    if (null != m_logDests) {
      m_logDests.clear();
      m_logDests = null;
    }
    m_tracer.log("Link closed: " + m_linkName);
    m_apiTracer.methodExit(method);
  }

  // close link method to be overridden by subclasses
  protected void closeLink()
  {
    // The factories are closed before the pool references are dropped. Afterwards the closeAll and
    // alterAll helpers see null pools and return at once.
    String method = CLASS_PREFIX + "closeLink";
    m_apiTracer.methodEntry(method);

    // close reset handles factories first
    closeResetHandlesFactories();
    
    m_msgOphPool = null;
    m_logOphPool = null;
    m_adminOphPool = null;

    m_apiTracer.methodExit(method);
  }


  //---------------------------------------------------------------------------

  /* Handle the periodic and idleCheck events */
  public void handleEvent(Event event)
  {
    // Every exception, runtime ones included, is traced and swallowed, so a failing or closed link
    // never passes an error to the event source.
    String method = CLASS_PREFIX + "handleEvent";
    if (m_apiTracer.isTraceEntry())
      m_apiTracer.methodEntry(method, event.trcString());

    synchronized (this) {
      try {
        checkValidLink();
        processEvent(event);
      } catch (Exception e) {
        m_tracer.exception(e);
      }
    }
    m_apiTracer.methodExit(method);
  }

  /**
   * Only the "periodic" and "idleCheck" event names trigger work; any other name is ignored. Here
   * a periodic event does nothing beyond the idle check.
   */
  protected void processEvent(Event event) throws GatewayException
  {
    String method = CLASS_PREFIX + "processEvent";
    if (m_apiTracer.isTraceEntry())
      m_apiTracer.methodEntry(method, event.trcString(), MgwLog.TRACE_DEBUG);

    if (event.isEventName("periodic")) {
      periodicEvent();
    } else if (event.isEventName("idleCheck")) {
      idleCheckEvent();
    }
    m_apiTracer.methodExit(method, null, MgwLog.TRACE_DEBUG);
  }

  protected void periodicEvent() throws GatewayException
  {
    String method = CLASS_PREFIX + "periodicEvent";
    m_apiTracer.methodEntry(method, null, MgwLog.TRACE_DEBUG);
    idleCheckEvent();
    m_apiTracer.methodExit(method, null, MgwLog.TRACE_DEBUG);
  }

  protected void idleCheckEvent() throws GatewayException
  {
    String method = CLASS_PREFIX + "idleCheckEvent";
    m_apiTracer.methodEntry(method, null, MgwLog.TRACE_DEBUG);
    // One timestamp is shared by all three pools, so they all measure idle age against the same
    // instant.
    long currentTime = System.currentTimeMillis();
    m_msgOphPool.checkHandles(currentTime); // check handles for messaging operations pool
    m_logOphPool.checkHandles(currentTime); // check handles for logging operations pool
    m_adminOphPool.checkHandles(currentTime); // check handles for admin operations pool
    m_apiTracer.methodExit(method, null, MgwLog.TRACE_DEBUG);
  }


  //---------------------------------------------------------------------------
  // -- LogSet Cache: caching of already determined LogQs
  // Thread safe: require syncronization on m_syncLogQ

  protected LogIdSet logSetCache_register(String setId, 
      ProducerParams producerP, ConsumerParams consumerP, ConsumerParams browserP, 
      boolean regParams)
  {
    // Always creates a fresh LogIdSet with reference count 1 and stores it under setId, replacing
    // any earlier entry rather than incrementing it. When regParams is true, the producer is
    // registered with reference counting, while the consumer and browser are added only if not
    // already cached.
    String method = CLASS_PREFIX + "logSetCache_register";
    LogIdSet logSet = null;
    synchronized (m_syncLogQ) {
      logSet = new LogIdSet(setId,
                            (null == producerP ? null: producerP.getId()),
                            (null == consumerP ? null: consumerP.getId()),
                            (null == browserP ? null: browserP.getId()));
      logSet.incRefCount();
      m_logSetCache.put(setId, logSet);
      if (regParams) {
        if (null != producerP) {
          registerProducerP(producerP, true);
        }
        if (null != consumerP) {
          registerConsumerP(consumerP, false);
        }
        if (null != browserP) {
          registerConsumerP(browserP, false);
        }
      }
    }
    // logSet is non-null here, because it was always assigned inside the block above.
    if (m_apiTracer.isTraceExit(MgwLog.TRACE_DEBUG))
      m_apiTracer.methodExit(method, logSet.toTraceString(), MgwLog.TRACE_DEBUG);
    return logSet;
  }

  // unregParams => also unregister the consumer/producer params
  protected boolean logSetCache_unregister(LogIdSet logSet, boolean unregParams)
  {
    // Returns true only when the count falls to zero or below. For example, a set registered once
    // and fetched once with incrRef has count 2: the first unregister leaves 1 and returns false,
    // and the second removes it. When unregParams is true, the producer is decremented while the
    // consumer and browser entries are removed outright, mirroring register.
    boolean removed = false;
    synchronized (m_syncLogQ) {
      int refCount = logSet.decRefCount();
      if (0 >= refCount) {
        m_logSetCache.remove(logSet.getId());
        removed = true;
        if (unregParams) {
          unregisterProducerP(logSet.getProducerId(), true);
          unregisterConsumerP(logSet.getConsumerId(), false);
          unregisterConsumerP(logSet.getBrowserId(), false);
        }
      }
    }
    return removed;
  }

  /**
   * With incrRef true, each successful get must later be balanced by one logSetCache_unregister.
   * An absent set returns null and no count is touched.
   */
  protected LogIdSet logSetCache_get(String setId, boolean incrRef)
  {
    LogIdSet logSet = null;
    synchronized (m_syncLogQ) {
      logSet = (LogIdSet) m_logSetCache.get(setId);
      if (null != logSet && incrRef) {
        logSet.incRefCount();
      }
    }
    return logSet;
  }


  // -- Registration Info Cache: methods on cached Info/Params
  // Thread safe: all Cache-Maps sync on itself

  protected Object getConsumerP(String consId) throws GatewayException
  {
    // An unknown id throws error 201 instead of returning null, so callers always receive a cached
    // value.
    Object params = null;
    synchronized (m_consumerInfoCache) {
      params = m_consumerInfoCache.get(consId);
      if (null == params) {
        throw MgwUtil.GatewayException(null,
              201,
              "consumer ID not registered: " + consId);
      }
    }
    return params;
  }

  protected boolean registerConsumerP(ConsumerProducerParams params, boolean incrRef)
  {
    String method = CLASS_PREFIX + "registerConsumerP";
    return registerCPCache(m_consumerInfoCache, params, incrRef, method);
  }

  /**
   * Cached consumers in the messaging and logging handles are closed only when the entry actually
   * left the cache. A decrement that leaves a positive count keeps them open.
   */
  protected boolean unregisterConsumerP(String consId, boolean decrRef)
  {
    String method = CLASS_PREFIX + "unregisterConsumerP";
    boolean removed = unregisterCPCache(m_consumerInfoCache, consId, decrRef, method);
    if (removed) {
      closeAllConsumers(consId); // consumerId/setId does not exist anymore
    }
    return removed;
  }

  /**
   * Replaces any entry unconditionally and returns the previous value, or null.
   */
  protected Object putConsumerP(ConsumerProducerParams params, boolean preserveRef)
  {
    String method = CLASS_PREFIX + "putConsumerP";
    return putCPCache(m_consumerInfoCache, params, preserveRef, method);
  }

  
  protected Object getProducerP(String prodId) throws GatewayException
  {
    Object params = null;
    synchronized (m_producerInfoCache) {
      params = m_producerInfoCache.get(prodId);
      if (null == params) {
        throw MgwUtil.GatewayException(null,
              201,
              "producer ID not registered: " + prodId);
      }
    }
    return params;
  }

  protected boolean registerProducerP(ConsumerProducerParams params, boolean incrRef)
  {
    String method = CLASS_PREFIX + "registerProducerP";
    return registerCPCache(m_producerInfoCache, params, incrRef, method);
  }

  protected boolean unregisterProducerP(String prodId, boolean decrRef)
  {
    String method = CLASS_PREFIX + "unregisterProducerP";
    boolean removed = unregisterCPCache(m_producerInfoCache, prodId, decrRef, method);
    if (removed) {
      closeAllProducers(prodId); // producerId/setId does not exist anymore
    }
    return removed;
  }

  protected Object putProducerP(ConsumerProducerParams params, boolean preserveRef)
  {
    String method = CLASS_PREFIX + "putProducerP";
    return putCPCache(m_producerInfoCache, params, preserveRef, method);
  }

  /**
   * New id: params is stored, and its count is raised only when incrRef is true. Existing id with
   * incrRef: the cached object, not params, is incremented, params is dropped, and the result is
   * true. Existing id without incrRef: nothing changes and the result is false. For example,
   * registering id A twice with incrRef leaves the first object cached with count 2.
   */
  private boolean registerCPCache(HashMap cache, ConsumerProducerParams params,
                                  boolean incrRef, String method)
  {
    String id = params.getId();
    if (m_apiTracer.isTraceEntry(MgwLog.TRACE_DEBUG)) {
      m_apiTracer.methodEntry(method, 
              new StringBuffer(150).append("id=").append(id)
                .append(", incrRef=").append(incrRef).toString(),
              MgwLog.TRACE_DEBUG);
    }

    boolean success = true;
    int refCount = 0;
    synchronized (cache) {
      ConsumerProducerParams oldP = (ConsumerProducerParams) cache.get(id);
      if (null == oldP) {
        cache.put(id, params);
        if (incrRef) {
          refCount = params.incRefCount();
        }
      } else {
        if (incrRef) {
          refCount = oldP.incRefCount();
        } else {
          success = false; // do not register when entry already exists
          refCount = oldP.getRefCount();
          m_apiTracer.trace(method, "Entry already exists in cache for " + id, MgwLog.TRACE_HIGH);
        }
      }
    }
    if (m_apiTracer.isTraceExit(MgwLog.TRACE_DEBUG)) {
      m_apiTracer.methodExit(method,
              new StringBuffer(150).append("id=").append(id)
                .append(", success=").append(success)
                .append(", refCount=").append(refCount).toString(),
              MgwLog.TRACE_DEBUG);
    }

    return success;
  }

  /**
   * With decrRef false the entry is removed whatever its count. With decrRef true it is removed
   * only at zero or below: count 2 becomes 1, the entry stays, and the result is false. An id
   * missing under decrRef gives false.
   */
  protected boolean unregisterCPCache(HashMap cache, String id, boolean decrRef, String method)
  {
    if (m_apiTracer.isTraceEntry(MgwLog.TRACE_DEBUG)) {
      m_apiTracer.methodEntry(method, 
              new StringBuffer(150).append("id=").append(id)
                .append(", decrRef=").append(decrRef).toString(),
              MgwLog.TRACE_DEBUG);
    }

    boolean remove = true;
    Object params = null;
    int refCount = 0;
    synchronized (cache) {
      if (decrRef) {
        params = cache.get(id);
        if (null == params) {
          remove = false;
        } else {
          refCount = ((ConsumerProducerParams) params).decRefCount();
          remove = (refCount <= 0);
        }
      }
      if (remove) {
        params = cache.remove(id);
      }
    }
    if (null == params) {
      m_apiTracer.trace(method, "No entry found in cache for " + id, MgwLog.TRACE_HIGH);
    }

    if (m_apiTracer.isTraceExit(MgwLog.TRACE_DEBUG)) {
      m_apiTracer.methodExit(method,
              new StringBuffer(100).append("id=").append(id)
                .append(", removed=").append(remove)
                .append(", refCount=").append(refCount).toString(),
              MgwLog.TRACE_DEBUG);
    }
    return remove;
  }

  /**
   * With preserveRef the new params inherit the old count before the replace, so an old count of 3
   * carries over. Outstanding unregister calls then still balance against the new object.
   */
  private Object putCPCache(HashMap cache, ConsumerProducerParams params, boolean preserveRef, String method)
  {
    String id = params.getId();
    if (m_apiTracer.isTraceEntry(MgwLog.TRACE_DEBUG)) {
      m_apiTracer.methodEntry(method, 
              new StringBuffer(150).append("id=").append(id)
                .append(", preserveRef=").append(preserveRef).toString(),
              MgwLog.TRACE_DEBUG);
    }

    Object oldP = null;
    synchronized (cache) {
      if (preserveRef) {
        oldP = cache.get(id);
        if (null != oldP) {
          params.setRefCount(((ConsumerProducerParams) oldP).getRefCount());
        }
      }
      oldP = cache.put(id, params);
    }

    if (m_apiTracer.isTraceExit(MgwLog.TRACE_DEBUG))
      m_apiTracer.methodExit(method, new StringBuffer().append("id=").append(id).toString(), MgwLog.TRACE_DEBUG);
    return oldP;
  }


  //---------------------------------------------------------------------------
  // Logging related methods

  protected DestData getLogDest(int whichLog) throws GatewayException
  {
    // The selector is mapped through getLogQueue; any value other than 1 or 2, or an unset queue
    // name, yields null. Each name is resolved by getLogQDest at most once while m_syncLogQ is
    // held, so concurrent callers share one DestData. If the lookup throws, nothing is cached.
    String method = CLASS_PREFIX + "getLogDest";
    if (m_apiTracer.isTraceEntry(MgwLog.TRACE_DEBUG))
      m_apiTracer.methodEntry(method, "whichLog=" + whichLog, MgwLog.TRACE_DEBUG);
    DestData dest = null;

    synchronized (m_syncLogQ) {
      String qname = getLogQueue(whichLog);
      if (null != qname) {
        dest = (DestData) m_logDests.get(qname);
        if (null == dest) {
          dest = getLogQDest(qname);
          m_logDests.put(qname, dest);
        }
      }
    }

    if (m_apiTracer.isTraceExit(MgwLog.TRACE_DEBUG)) {
      String trcm = new StringBuffer(150).append("whichLog=").append(whichLog)
                                         .append(", queue=").append(null==dest?"":dest.getDestParams().getNativeName()).toString();
      m_apiTracer.methodExit(method, trcm, MgwLog.TRACE_DEBUG);
    }
    return dest;
  }

  protected abstract DestData getLogQDest(String queueName) throws GatewayException;

  protected void verifyLogDestType(DestData logDest) throws GatewayException
  {
    // The loggingSupport value decides the required kind. If isBitSet reports 2 set, a topic is
    // required; otherwise a queue is required. A mismatch throws error 200.
    int support = loggingSupport();
    if (MgwUtil.isBitSet(support, 2)) {
      if (! logDest.isTopic()) {
        throw MgwUtil.GatewayException(null, 200,
              "log destination is a Queue but a Topic was expected");
      }
    } else if (logDest.isTopic()) {
      throw MgwUtil.GatewayException(null, 200,
            "log destination is a Topic but a Queue was expected");
    }
  }

  // need to be in synchronized block on protected property: m_syncLogQ
  protected String getLogQueue(int whichLog)
  {
    // On a non-foreign link, selector 1 maps to the outbound queue and 2 to the inbound queue; a
    // foreign link swaps them. Any other selector gives null.
    String qname = null;
    if (1 == whichLog) {
      qname = m_foreignLink ? m_linkParams.getInboundLogQ() : m_linkParams.getOutboundLogQ();
    } else if (2 == whichLog) {
      qname = m_foreignLink ? m_linkParams.getOutboundLogQ() : m_linkParams.getInboundLogQ();
    }
    return qname;
  }

  // need to be in synchronized block on protected property: m_syncLogQ
  protected int getLogSetSequence(int whichLog)
  {
    // Uses the same selector mapping as getLogQueue, but returns change counters; an unknown
    // selector gives 0.
    int seq = 0;
    if (1 == whichLog) {
      seq = m_foreignLink ? m_inboundLogQSeq : m_outboundLogQSeq;
    } else if (2 == whichLog) {
      seq = m_foreignLink ? m_outboundLogQSeq : m_inboundLogQSeq;
    }
    return seq;
  }


  //---------------------------------------------------------------------------
  // link parameters
  /**
   * Alters various link parameters based on a new settings.
   * Only the link parameters that were altered will be modified.
   *
   * @param newParams
   * link parameters with altered link details
   */
  public void alterLinkParams(MsgLinkParamsNFactory newParams)
  {
    // The validity check must come before locking, because after close m_msgOphPool is null.
    // Errors, including a null newParams (error 203), are traced rather than thrown, and in that
    // case the settings stay unchanged.
    String method = CLASS_PREFIX + "alterLinkParams";
    m_apiTracer.methodEntry(method);

    try {
      checkValidLink(); // validate that link has not been invalidated
      if (null == newParams)
        throw MgwUtil.GatewayException(null, 203, "MsgLinkParamsNFactory");
      synchronized (m_syncLogQ) {
        synchronized (m_msgOphPool) {
          MsgLinkParamsNFactory oldParams = m_linkParams;
          int alter = alterLinkCompare(newParams, oldParams);
          alterLink(newParams, oldParams, alter);
        }
      }
    } catch (GatewayException gwE) {
      m_tracer.exception(gwE);
    }
    m_apiTracer.methodExit(method);
  }

  /**
   * Compare old link parameters with new link parameters,
   * to check which parameters where changed, e.g. passwd/username
   *
   * @returns int
   * alter flags with settings depending on which link settings where altered
   */
  protected int alterLinkCompare(MsgLinkParamsNFactory newParams, MsgLinkParamsNFactory oldParams)
  {
    // For example, if only the inbound log queue name differs, the result is 4; if the user name
    // and connection count differ, it is 1 | 16 = 17.
    int alter = 0;

    if (! MgwUtil.isEqual(oldParams.getUser(), newParams.getUser(), true)) {
      alter |= ALTER_USERNAME;
    }
    if (! MgwUtil.isEqual(oldParams.getPassword(), newParams.getPassword(), true)) {
      alter |= ALTER_PASSWORD;
    }
    if (oldParams.getConns() != newParams.getConns()) {
      alter |= ALTER_MAX_CONNS;
    }
    if (! MgwUtil.isEqual(oldParams.getInboundLogQ(), newParams.getInboundLogQ(), false)) {
      alter |= ALTER_INBOUND_LOGQ;
    }
    if (! MgwUtil.isEqual(oldParams.getOutboundLogQ(), newParams.getOutboundLogQ(), false)) {
      alter |= ALTER_OUTBOUND_LOGQ;
    }
    return alter;
  }

  protected void alterLink(MsgLinkParamsNFactory newParams, MsgLinkParamsNFactory oldParams, int alter)
    throws GatewayException
  {
    String method = CLASS_PREFIX + "alterLink";
    if (m_apiTracer.isTraceEntry())
      m_apiTracer.methodEntry(method, "alter=0x" + Integer.toHexString(alter), MgwLog.TRACE_DEBUG);
    // The new parameters are stored before any flag is applied, so setMsgPoolSize below reads the
    // new connection count.
    m_linkParams = newParams;
    m_tracer.log(newParams.msgLinkDescription(true));
    // A credential change does not rebuild anything here. It only marks the handles so that the
    // next resetHandles call that finds every handle checked in does the rebuild.
    if (isAlter_resetHandles(alter))
      m_resetHandles = true;
    if (isAlter_msgPoolSize(alter))
      setMsgPoolSize();
    if (isAlter_inboundLogQ(alter)) {
      // Dropping the old name from m_logDests forces the next getLogDest to resolve the new queue,
      // and the bumped sequence records the change.
      m_inboundLogQSeq++;
      String oldName = oldParams.getInboundLogQ();
      if (null != oldName)
        m_logDests.remove(oldName);
    }
    if (isAlter_outboundLogQ(alter)) {
      m_outboundLogQSeq++;
      String oldName = oldParams.getOutboundLogQ();
      if (null != oldName)
        m_logDests.remove(oldName);
    }

    m_apiTracer.methodExit(method, null, MgwLog.TRACE_DEBUG);
  }

  /* flag indicating if new handles need to be created (e.g. because of altered credentials) */
  protected boolean isAlter_resetHandles(int alter)
  {
    //username, passwd
    return MgwUtil.isBitSet(alter, ALTER_USERNAME + ALTER_PASSWORD);
  }

  protected boolean isAlter_msgPoolSize(int alter)
  {
    return MgwUtil.isBitSet(alter, ALTER_MAX_CONNS);
  }

  protected boolean isAlter_inboundLogQ(int alter)
  {
    return MgwUtil.isBitSet(alter, ALTER_INBOUND_LOGQ);
  }

  protected boolean isAlter_outboundLogQ(int alter)
  {
    return MgwUtil.isBitSet(alter, ALTER_OUTBOUND_LOGQ);
  }

  /**
   * The pool limit is the smaller of the configured connections and the thread limit: 10
   * connections with 6 threads gives 6, while 2 connections gives 2.
   */
  protected void setMsgPoolSize()
  {
    int maxHandles = m_linkParams.getConns();
    maxHandles = Math.min(m_maxThreads, maxHandles);
    m_msgOphPool.setMaxPoolSize(maxHandles);
  }


  /**
   * Principal (re)initialization method for OPHandle(s).
   * Only resets when all handles are checked in.
   * Closes the reset factories and (re)initializes the handle factories.
   * Used to apply any parameter changes...
   */
  protected boolean resetHandles() throws GatewayException
  {
    // Returns true at once when no reset is pending. Otherwise the rebuild runs only if all three
    // pools have every handle checked in; if not, it returns false and leaves the flag set for a
    // later attempt. A factory error is rethrown and also leaves the flag set.
    String method = CLASS_PREFIX + "resetHandles";
    boolean resetDone = true;
    if (m_resetHandles) {
      m_apiTracer.methodEntry(method);
      resetDone = false;
      try {
        synchronized (m_msgOphPool) {
          synchronized (m_logOphPool) {
            synchronized (m_adminOphPool) {
              if (m_msgOphPool.allCheckedIn() && m_logOphPool.allCheckedIn() &&
                  m_adminOphPool.allCheckedIn()) {
                m_tracer.trace("resetting OPHandles", MgwLog.TRACE_LITE);

                // Old factories are closed before new ones are built, so the two sets never exist
                // side by side.
                closeResetHandlesFactories(); // close reset handle factories
                initHandlesFactories(); // init handles

                m_resetHandles = false;
                resetDone = true;
              }
            }
          }
        }

      } catch (GatewayException ge) {
        if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
          m_tracer.exception(ge);
        throw ge;
      } finally {
        m_apiTracer.methodExit(method, String.valueOf(resetDone));
      }
    }
    return resetDone;
  }

  protected abstract void initHandlesFactories() throws GatewayException;

  /* close reset factories, methods to be overridden by subclasses */
  protected abstract void closeResetHandlesFactories();

  /**
   * Visits the messaging and logging pools only.
   */
  protected void closeAllConsumers(String consId)
  {
    // close all consumers for given consumerId/setId
    closeAllConsumers(consId, m_msgOphPool);
    closeAllConsumers(consId, m_logOphPool);
  }

  protected void closeAllConsumers(String consId, OPHandlePool ophPool)
  {
    // Pools are null after closeLink, and then there is nothing to close. A failure on one handle
    // is traced, and the loop moves on to the remaining handles.
    if (null == ophPool) return;
    synchronized (ophPool) {
      PooledOPHandle[] ophs = ophPool.getAllHandles();
      for (int i = 0; i < ophs.length; i++) {
        if (null != ophs[i]) {
          try {
            ((BaseOPHandle) ophs[i]).closeConsumer(consId);
          } catch (GatewayException gwE) {
            m_tracer.exception(gwE);
          }
        }
      }
    }
  }

  protected void closeAllProducers(String prodId)
  {
    // close all producers for given producerId/setId
    closeAllProducers(prodId, m_msgOphPool);
    closeAllProducers(prodId, m_logOphPool);
  }

  protected void closeAllProducers(String prodId, OPHandlePool ophPool)
  {
    // Pools are null after closeLink. Otherwise each handle is tried in turn, and a failure is
    // traced without stopping the loop.
    if (null == ophPool) return;
    synchronized (ophPool) {
      PooledOPHandle[] ophs = ophPool.getAllHandles();
      for (int i = 0; i < ophs.length; i++) {
        if (null != ophs[i]) {
          try {
            ((BaseOPHandle) ophs[i]).closeProducer(prodId);
          } catch (GatewayException gwE) {
            m_tracer.exception(gwE);
          }
        }
      }
    }
  }

  protected void alterAllConsumers(String consId, ConsumerParams newParams)
  {
    // alter all consumers for given consumerId/setId
    alterAllConsumers(consId, newParams, m_msgOphPool);
    alterAllConsumers(consId, newParams, m_logOphPool);
  }

  /**
   * If altering a cached consumer fails, that consumer is closed on its handle so it can be
   * reopened with the new params. The close error is ignored, and the original alteration error is
   * the one traced.
   */
  protected void alterAllConsumers(String consId, ConsumerParams newParams, OPHandlePool ophPool)
  {
    if (null == ophPool) return;
    synchronized (ophPool) {
      PooledOPHandle[] ophs = ophPool.getAllHandles();
      for (int i = 0; i < ophs.length; i++) {
        if (null != ophs[i]) {
          MsgConsumer cons = ((BaseOPHandle) ophs[i]).getConsumer(consId);
          if (null != cons) {
            try {
              alterCachedConsumer(cons, newParams);
            } catch (GatewayException ge) {
              try {
                ((BaseOPHandle) ophs[i]).closeConsumer(consId); // close, so can be re-opened with new params
              } catch (GatewayException ge2) {
              }
              m_tracer.exception(ge);            
            }
          }
        }
      }
    }
  }

  /**
   * Throwing here makes alterAllConsumers close the consumer instead of keeping it.
   */
  protected abstract void alterCachedConsumer(MsgConsumer consumer, ConsumerParams newParams)
          throws GatewayException;

  protected void alterAllProducers(String prodId, ProducerParams newParams)
  {
    // alter all producers for given producerId/setId
    alterAllProducers(prodId, newParams, m_msgOphPool);
    alterAllProducers(prodId, newParams, m_logOphPool);
  }

  /**
   * This mirrors alterAllConsumers: a producer that cannot be altered is closed on its handle, and
   * the alteration error is traced.
   */
  protected void alterAllProducers(String prodId, ProducerParams newParams, OPHandlePool ophPool)
  {
    if (null == ophPool) return;
    synchronized (ophPool) {
      PooledOPHandle[] ophs = ophPool.getAllHandles();
      for (int i = 0; i < ophs.length; i++) {
        if (null != ophs[i]) {
          MsgProducer prod = ((BaseOPHandle) ophs[i]).getProducer(prodId);
          if (null != prod) {
            try {
              alterCachedProducer(prod, newParams);
            } catch (GatewayException ge) {
              try {
                ((BaseOPHandle) ophs[i]).closeProducer(prodId); // close, so can be re-opened with new params
              } catch (GatewayException ge2) {
              }
              m_tracer.exception(ge);            
            }
          }
        }
      }
    }
  }

  protected abstract void alterCachedProducer(MsgProducer producer, ProducerParams newParams)
          throws GatewayException;


  //---------------------------------------------------------------------------

  protected void commitOph(BaseOPHandle oph) throws GatewayException
  {
    // When commit fails, a rollback is tried; if the rollback fails too, the handle is closed as
    // well. In both cases the original commit exception is rethrown from the finally block after
    // the exit trace.
    String method = CLASS_PREFIX + "commitOph";
    if (m_apiTracer.isTraceEntry())
        m_apiTracer.methodEntry(method, m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH) ? MgwUtil.nvl_null(oph) : null);
    try {
      oph.commit();
    } catch (GatewayException gwE) {
      boolean rethrow = false;
      try {
        oph.rollback();
        rethrow = true;
      } catch (GatewayException gwE2) {
        m_tracer.exception(gwE2);
        try {
          oph.close();
        } catch (GatewayException gwE3) {
          m_tracer.exception(gwE3);
        }
        rethrow = true;
      } finally {
        if (m_apiTracer.isTraceExit())
          m_apiTracer.methodExit(method, "commit error! " + (m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH) ? MgwUtil.nvl_null(oph) : null));
        if (rethrow) {
          throw gwE;
        } else {
          // an unexpected error from rollback/close propagates; keep the commit error in the log
          m_tracer.exception(gwE);
        }
      }
    }
    if (m_apiTracer.isTraceExit())
      m_apiTracer.methodExit(method, m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH) ? MgwUtil.nvl_null(oph) : null);
  }

  /**
   * consP must be non-null. The result is a single line of identifying fields, used only for trace
   * output.
   */
  public String trcString(ConsumerParams consP)
  {
    return new StringBuffer(300)
        .append("consId: ").append(consP.getId())
        .append(", dest: ").append(consP.getDestNativeName())
        .append(", subName: ").append(consP.getSubName())
        .append(", isLog: ").append(consP.isLogConsumer())
        .append(", isBrowser: ").append(consP.isBrowser())
        .toString();
  }

  /**
   * Producer counterpart of the consumer form above, so prodP must be non-null as well.
   */
  public String trcString(ProducerParams prodP)
  {
    return new StringBuffer(300)
        .append("prodId: ").append(prodP.getId())
        .append(", dest: ").append(prodP.getDestNativeName())
        .append(", isLog: ").append(prodP.isLogProducer())
        .toString();
  }
}

package oracle.mgw.drivers.mq.jms;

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
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.BaseLink;
import oracle.mgw.drivers.ConsumerParams;
import oracle.mgw.drivers.JmsConnection;
import oracle.mgw.drivers.JmsConsumer;
import oracle.mgw.drivers.JmsConsumerParams;
import oracle.mgw.drivers.JmsMessageID;
import oracle.mgw.drivers.JmsProducer;
import oracle.mgw.drivers.JmsProducerParams;
import oracle.mgw.drivers.JmsSession;
import oracle.mgw.drivers.JmsUtil;
import oracle.mgw.drivers.ProducerParams;
import oracle.mgw.drivers.mq.MQLinkParamsNFactory;

/**
 * MQJMS Driver:
 * Messaging link for WebSphere MQ using the JMS API.
 */
public final class MQJmsLink extends BaseLink
{
  public static final String FACILITY = "MQJMS";
  public static final int    COMPONENT = 2048;

  // JMS interface type from link params. 9=topic, 8=queue
  private int               m_interfaceType;


  /**
   * Constructor: MQJmsLink.
   * @param params driver-specific and common link parameters
   * @param throttle - max number of operation handles to allow in the message or
   *        log pool.
   */
  public MQJmsLink(MQLinkParamsNFactory params, int throttle)
  {
    super(params, throttle, true, COMPONENT, FACILITY);

    // set the JMS interface type
    m_interfaceType = params.getInterfaceType();

    // A factory failure marks the link invalid and is logged instead of thrown, so construction
    // always completes and m_connFactory stays null.
    try
    {
      // create a JMS connection factory for the MQ Connection
      m_connFactory = new MQJmsConnectionFactory(params, m_tracer);
    }
    catch(GatewayException ge)
    {
      markLinkInvalid();
      m_logger.exception(FACILITY, ge);
    }
  }


  public MsgLinkParamsNFactory getLinkParamsNFactory()
  {
    return m_linkParams;
  }


  public void alterLinkParams(MsgLinkParamsNFactory params)
  {
    m_apiTracer.methodEntry("MQJmsLink.alterLinkParams");
    super.alterLinkParams(params);
    m_apiTracer.methodExit("MQJmsLink.alterLinkParams");
  }


  public int loggingSupport()
  {
    // Bit 1 is always set and bit 2 only for the topic interface, so a topic link returns 3 and a
    // queue link returns 1.
    int loggingSupport = 1;

    // topic interface adds the extra logging support flag
    if(m_interfaceType == MQLinkParamsNFactory.MQ_JMS_TOPIC_INTERFACE)
      loggingSupport |= 2;

    return loggingSupport;
  }


  protected DestData getLogQDest(String qname)
    throws GatewayException
  {
    boolean isTopic = false;
    // check JMS interface type for topic
    if (m_interfaceType == MQLinkParamsNFactory.MQ_JMS_TOPIC_INTERFACE)
      isTopic = true;

    // get the durable subscriber queue, if configured
    Hashtable options = null;
    // The durable-subscriber queue option is added only when one is configured; otherwise options
    // stays null.
    String durSubQueue = ((MQLinkParamsNFactory)m_linkParams).getJmsDurSubQueue();

    if(null != durSubQueue)
    {
      options = new Hashtable(1);
      options.put(MgwConstants.LINK_OPT_MQJMS_DURSUBQ,
        ((MQLinkParamsNFactory)m_linkParams).getJmsDurSubQueue());
    }

    // create the logging queue / destination using the JMS topic or queue
    DestParams dp = new DestParams(new StringBuffer().append("MQ_").append(qname).toString(),
                                   qname, m_linkName, qname,
                                   new Boolean(isTopic),
                                   options);

    return new MQJmsDestData(dp, isTopic, this, COMPONENT, FACILITY);
  }


  public LogIdSet registerLogSet(final int whichLog, String subName, String jobId)
    throws GatewayException
  {
    final String method = "MQJmsLink.registerLogSet";

    if (m_apiTracer.isTraceEntry())
      m_apiTracer.methodEntry(method,
        new StringBuffer(150).append("whichLog=").append(whichLog)
                             .append(", subName=").append(subName).toString()
        );

    LogIdSet logSet = null;
    checkValidLink();

    // only 1 thread at a time can look up / create a LogIdSet
    synchronized(m_syncLogQ)
    {
      DestData dest = this.getLogDest(whichLog);

      // if no queue to use, don't return a LogIdSet
      if(null != dest)
      {
        int seq = this.getLogSetSequence(whichLog);
        String id;
        String baseId;

        // assign base ID for this set
        if(whichLog == 2)
          baseId = new StringBuffer().append("_dest").append(seq).toString();
        else
          baseId = new StringBuffer().append("_src").append(seq).toString();

        // assign ID for the LogIdSet
        if(null == subName)
        {
          // With no subscriber name, topic sets subscribe as "MGL_" plus the link name, but the id
          // stays the bare base id. All such sets for one log and sequence therefore share one
          // cache entry.
          if(m_interfaceType == MQLinkParamsNFactory.MQ_JMS_TOPIC_INTERFACE)
            subName = new StringBuffer().append("MGL_").append(m_linkParams.getName()).toString();

          id = baseId;
        }
        else
        {
          if(m_interfaceType == MQLinkParamsNFactory.MQ_JMS_TOPIC_INTERFACE)
            subName = new StringBuffer().append("MGL_").append(subName).toString();

          // The id combines the base with the possibly prefixed subscriber name. For example,
          // whichLog 2, seq 3, subName "ABC" on the topic interface gives "_dest3MGL_ABC"; on the
          // queue interface it gives "_dest3ABC".
          id = new StringBuffer().append(baseId).append(subName).toString();
        }

        // check in cache
        logSet = logSetCache_get(id, true);

        // LogIdSet not found - create 1 object and its underlying producer / consumers
        if(null == logSet)
        {
          String filter = null;
          // The producer id is built from baseId, not id. Sets that differ only by subscriber name
          // use the same producer id, for example "log_producer_dest3".
          String prodId = new StringBuffer().append("log_producer").append(baseId).toString();
          String consId = new StringBuffer().append("log_consumer").append(id).toString();
          String browserId = new StringBuffer().append("log_browser").append(id).toString();

          // select by job ID when one is given
          if(jobId != null)
            filter = JmsUtil.buildSelector_JobId(jobId);

          ProducerParams prodP = new JmsProducerParams(prodId, dest, null, true, null);
          ConsumerParams consP = new JmsConsumerParams(consId, dest, subName, filter, null, false, true, null);
          ConsumerParams browserP = new JmsConsumerParams(browserId, dest, subName, filter, null, true, true, null);

          // register the set: producer, consumer and browser
          logSet = logSetCache_register(id, prodP, consP, browserP, true);
        }
      }
    }

    if(m_apiTracer.isTraceExit())
      m_apiTracer.methodExit(method,
        new StringBuffer(150).append("whichLog=").append(whichLog)
                             .append(", subName=").append(subName)
                             .append(", setId=").append((null == logSet)?"null":logSet.getId()).toString()
        );

    return logSet;
  }


  public void unregisterLogSet(LogIdSet logSet)
  {
    final String method = "MQJmsLink.unregisterLogSet";

    if (m_apiTracer.isTraceEntry())
      m_apiTracer.methodEntry(method,
        new StringBuffer().append("setId=").append(logSet.getId()).toString());

    boolean removed = false;

    isValidLink();

    // The result of isValidLink() above is not used, so the set is removed from the cache even on
    // an invalid link.
    removed = logSetCache_unregister(logSet, true);

    if (m_apiTracer.isTraceExit())
      m_apiTracer.methodExit(method,
        new StringBuffer(150).append("setId=").append(logSet.getId())
                             .append(", removed=").append(removed).toString()
        );
  }


  // Implements abstract ============================================================================


  /**
   * Closes the link.
   */
  public void close()
  {
    m_apiTracer.methodEntry("MQJmsLink.close");
    super.close();
    m_apiTracer.methodExit("MQJmsLink.close");
  }


  /**
   * Returns a MessageID containing the contents of mid.
   */
  public MessageID makeMessageID(byte[] mid)
    throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.makeMessageID");
    MessageID id = new JmsMessageID(mid);
    m_apiTracer.methodExit("MQJmsLink.makeMessageID");

    return id;
  }


  /**
   * Message count is not available for this driver; always returns -1.
   */
  public int getMsgCount(String consId)
    throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.getMsgCount");
    m_apiTracer.methodExit("MQJmsLink.getMsgCount");

    // This driver has no message count, so -1 is returned for any consumer.
    return -1;
  }


  /**
   * Register the destination represented by the given
   * DestParams with the Link and return its DestData.
   * The JMS queue or topic is resolved using an admin session.
   */
  public DestData registerDestination(DestParams dest)
    throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.registerDestination");
    checkValidLink();

    MQJmsDestData data = new MQJmsDestData(dest, isTopic(dest), this, COMPONENT, FACILITY);

    JmsSession session = null;

    // The admin lock keeps one admin operation at a time on the pool. The finally block returns
    // the session even when resolving the destination throws.
    synchronized(m_adminLock)
    {
      resetHandles();

      try
      {
        // get a JMS session from the admin OperationHandle pool
        session = (JmsSession)m_adminOphPool.getHandle();

        // resolve the JMS queue or topic object
        data.getJmsDestination(session.getJmsSession(), session.getSessionType());
      }
      finally
      {
        // return the JMS admin session to the OperationHandle pool
        if(session != null)
          session.checkin(true);
      }
    }

    m_apiTracer.methodExit("MQJmsLink.registerDestination");

    return data;
  }


  /**Determine if a destination is a topic or a queue.
   * @return true for a topic, false otherwise
   * @throws GatewayException if a conflict is found for isTopic setting
   */
  private boolean isTopic(DestParams params)
    throws GatewayException
  {
    MQLinkParamsNFactory linkParams = (MQLinkParamsNFactory)getLinkParamsNFactory();
    String name = params.getNativeName();

    if (linkParams.getInterfaceType() == MQLinkParamsNFactory.MQ_JMS_TOPIC_INTERFACE)
    {
      // A link fixed to the topic interface (9) or queue interface (8) overrides the destination's
      // own flag. An explicit contradicting flag raises error 1009 instead of being silently
      // ignored.
      if (params.isTopic() != null && params.isTopic() == false)
        throw MgwUtil.GatewayException(null, 1009, "queue", name, "topic");
      return true;
    }
    else if (linkParams.getInterfaceType() == MQLinkParamsNFactory.MQ_JMS_QUEUE_INTERFACE)
    {
      if (params.isTopic() != null && params.isTopic() == true)
        throw MgwUtil.GatewayException(null, 1009, "topic", name, "queue");
      return false;
    }
    else
      return params.isTopic() == null ? false : params.isTopic().booleanValue();
  }


  /**
   * Un-register the destination represented by the given
   * DestData.
   */
  public void unregisterDestination(DestData dest)
  {
    m_apiTracer.methodEntry("MQJmsLink.unregisterDestination");
    // Only the validity check runs; the destination holds nothing that needs releasing here.
    isValidLink();
    m_apiTracer.methodExit("MQJmsLink.unregisterDestination");
  }


  /**
   * Start an operation using the message handle pool.
   */
  public OPHandle startOperation()
    throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.startOperation");
    checkValidLink();

    OPHandle handle = null;

    // When resetHandles() reports failure, no handle is taken and null is returned, so callers
    // must allow for a null OPHandle.
    if(resetHandles())
      handle = m_msgOphPool.getHandle();

    m_apiTracer.methodExit("MQJmsLink.startOperation");

    return handle;
  }


  /**
   * Start an operation to perform logging.
   * Same semantics as startOperation but uses the log handle pool.
   */
  public OPHandle startLogOperation()
    throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.startLogOperation");
    // Unlike startOperation, this neither checks link validity nor uses the result of
    // resetHandles(). An empty log pool is logged and yields a null handle.
    resetHandles();

    JmsSession session = (JmsSession)m_logOphPool.getHandle();

    if(null == session)
      m_logger.log(FACILITY, new StringBuffer().append(m_linkParams.getName()).append("log session already in use").toString());

    m_apiTracer.methodExit("MQJmsLink.startLogOperation");

    return session;
  }


  /**
   * Commit the work associated with the given OPHandle.
   * OPHandle is invalid after this method returns.
   */
  public void commit(OPHandle oph)
    throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.commit");

    if(oph == null)
      throw MgwUtil.GatewayException(null, 203, "OPHandle");

    JmsSession session = JmsUtil.castJms(oph);

    // Topic subscribers are closed before the commit. The handle goes back to its pool only after
    // commit returns.
    session.closeTopicSubscribers();
    session.commit();
    session.checkin(true);

    m_apiTracer.methodExit("MQJmsLink.commit");
  }


  /**
   * Rollback the work associated with the given OPHandle.
   * OPHandle is invalid after this method returns.
   */
  public void rollback(OPHandle oph)
    throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.rollback");
    boolean closeSession = true;

    if(oph == null)
      throw MgwUtil.GatewayException(null, 203, "OPHandle");

    JmsSession session = JmsUtil.castJms(oph);

    try
    {
      session.rollback();
      // Reached only if the rollback returned normally. Until then the finally block treats the
      // session as unusable and closes it.
      closeSession = false;
    }
    finally
    {
      // close the session if the rollback failed or the topic subscribers could not be closed
      if(!session.closeTopicSubscribers() || closeSession)
      {
        try
        {
          session.close();
        }
        catch(GatewayException ge)
        {
          m_logger.exception(FACILITY, ge);
        }
      }
      session.checkin(true);
    }

    m_apiTracer.methodExit("MQJmsLink.rollback");
  }


  /**
   * Register consumer represented by the given
   * parameters with the Link under <consId>.
   */
  public void registerConsumer(String consId, DestData dest,
                               String subname, String filter,
                               String transformation,
                               boolean isBrowser, Hashtable options)
  {
    final String method = "MQJmsLink.registerConsumer";
    m_apiTracer.methodEntry("MQJmsLink.registerConsumer");

    // On an invalid link nothing is registered and the caller is not told.
    if(isValidLink())
    {
      // Every registered consumer's subscriber name gets the "MGW_" prefix, whatever the interface
      // type. A null subname becomes "MGW_null" through StringBuffer.append.
      ConsumerParams consP = new JmsConsumerParams(
        consId, dest, new StringBuffer().append("MGW_").append(subname).toString(),
        filter, transformation, isBrowser, false, options
        );

      if(m_tracer.isLevel(MgwLog.TRACE_DEBUG))
        m_tracer.trace(new StringBuffer().append("Register Consumer:\n").append(consP.toTraceString()).toString(),
                       MgwLog.TRACE_DEBUG);

      // Put ConsumerParams into cache
      if(!registerConsumerP(consP, false))
        m_tracer.log(new StringBuffer().append(method).append(": Error: consumer ID already registered: ").append(consId).toString());
    }

    m_apiTracer.methodExit("MQJmsLink.registerConsumer");
  }


  /**
   * Alter the filter, transformation or options of a registered consumer.
   */
  public void alterConsumer(String consId, String filter, String transformation, Hashtable options)
  {
    m_apiTracer.methodEntry("MQJmsLink.alterConsumer");
    if(isValidLink())
    {
      try
      {
        JmsConsumerParams params = (JmsConsumerParams)getConsumerP(consId);

        int cacheAction = params.alterParamsCheck(filter, transformation, options);

        // NO_CHANGE leaves cache and live consumers untouched. Any other action first replaces the
        // cached parameters, so consumers created later use the new ones.
        if(cacheAction != JmsConsumerParams.NO_CHANGE)
        {
          JmsConsumerParams newParams = new JmsConsumerParams(params, filter, transformation, options);

          putConsumerP(newParams, true); // replace old with new

          // CACHE_INVALIDATE closes live consumers so they are rebuilt from the new parameters.
          // CACHE_CHANGE alters them in place.
          if(cacheAction == JmsConsumerParams.CACHE_INVALIDATE)
            closeAllConsumers(consId);

          if(cacheAction == JmsConsumerParams.CACHE_CHANGE)
            alterAllConsumers(consId, newParams);
        }
      }
      catch(GatewayException e)
      {
        // Errors are traced, not thrown, so a failed alter leaves the caller unaware.
        m_tracer.exception(e);
      }
    }

    m_apiTracer.methodExit("MQJmsLink.alterConsumer");
  }


  /**
   * Remove the given <consId>.
   */
  public void unregisterConsumer(String consId)
  {
    m_apiTracer.methodEntry("MQJmsLink.unregisterConsumer");
    unregisterConsumerP(consId, false);
    m_apiTracer.methodExit("MQJmsLink.unregisterConsumer");
  }


  protected void alterCachedConsumer(MsgConsumer cons, ConsumerParams newParams)
    throws GatewayException
  {
    if(null != cons)
      ((JmsConsumer)cons).alter((JmsConsumerParams)newParams);
  }


  /**
   * Register producer represented by the given
   * parameters with the Link under <prodId>.
   */
  public void registerProducer(String prodId, DestData dest,
                               String transformation,
                               Hashtable options)
  {
    final String method = "MQJmsLink.registerProducer";
    m_apiTracer.methodEntry("MQJmsLink.registerProducer");

    if(isValidLink())
    {
      ProducerParams prodP = new JmsProducerParams(prodId, dest,
                                  transformation, false, options);

      if(m_tracer.isLevel(MgwLog.TRACE_DEBUG))
        m_tracer.trace(new StringBuffer().append("Register Producer:\n").append(prodP.toTraceString()).toString(), MgwLog.TRACE_DEBUG);

      // Put ProducerParams into cache
      if(!registerProducerP(prodP, false))
        m_tracer.log(new StringBuffer().append(method).append(": Error: producer ID already registered: ").append(prodId).toString());
    }

    m_apiTracer.methodExit("MQJmsLink.registerProducer");
  }


  protected void alterCachedProducer(MsgProducer prod, ProducerParams newParams)
    throws GatewayException
  {
    if(null != prod)
      ((JmsProducer)prod).alter((JmsProducerParams)newParams);
  }


  /**
   * Alter the transformation or options of a registered producer.
   */
  public void alterProducer(String prodId, String transformation, Hashtable options)
  {
    m_apiTracer.methodEntry("MQJmsLink.alterProducer");

    try
    {
      JmsProducerParams params = (JmsProducerParams)getProducerP(prodId);

      int cacheAction = params.alterParamsCheck(transformation, options);

      if(cacheAction != ProducerParams.NO_CHANGE)
      {
        JmsProducerParams newParams = new JmsProducerParams(params, transformation, options);

        putProducerP(newParams, true);

        // Same cache actions as alterConsumer: invalidate closes live producers, change alters
        // them in place.
        if(cacheAction == JmsProducerParams.CACHE_INVALIDATE)
          closeAllProducers(prodId);

        if(cacheAction == JmsProducerParams.CACHE_CHANGE)
          alterAllProducers(prodId, newParams);
      }
    }
    catch(GatewayException e)
    {
      // Errors are traced, not thrown. Unlike alterConsumer, no link validity check is made first.
      m_tracer.exception(e);
    }

    m_apiTracer.methodExit("MQJmsLink.alterProducer");
  }


  /**
   * Remove the producer associated with the given
   * <prodId>.
   */
  public void unregisterProducer(String prodId)
  {
    m_apiTracer.methodEntry("MQJmsLink.unregisterProducer");
    unregisterProducerP(prodId, false);
    m_apiTracer.methodExit("MQJmsLink.unregisterProducer");
  }


  /**
   * Returns the consumer for <consId> in the session of the given
   * OPHandle, creating it from the registered consumer parameters
   * if the session has none yet.
   */
  public MsgConsumer getConsumer(String consId, OPHandle oph)
    throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.getConsumer");
    checkValidLink();

    if(oph == null)
      throw MgwUtil.GatewayException(null, 203, "OPHandle");

    JmsSession session = JmsUtil.castJms(oph);
    // Consumers are cached per session under consId. A second call on the same session reuses the
    // consumer and restarts its browser position.
    JmsConsumer consumer = (JmsConsumer)session.getConsumer(consId);

    if(null == consumer)
    {
      JmsConsumerParams params = (JmsConsumerParams)getConsumerP(consId);

      // An unregistered consId is an error here, not a null return.
      if(null == params)
        throw MgwUtil.GatewayException(null, 201, new StringBuffer().append("consumer ID not registered: ").append(consId).toString());

      consumer = session.createConsumer(params);

      session.addConsumer(consId, consumer);
    }
    else
    {
      // reuse the existing consumer, resetting its browser position
      consumer.resetBrowser();
    }

    m_apiTracer.methodExit("MQJmsLink.getConsumer");

    return consumer;
  }



  /**
   * Returns the producer for <prodId> in the session of the given
   * OPHandle, creating it if the session has none yet.
   */
  public MsgProducer getProducer(String prodId, OPHandle oph)
    throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.getProducer");
    checkValidLink();

    if(oph == null)
      throw MgwUtil.GatewayException(null, 203, "OPHandle");

    JmsSession session = JmsUtil.castJms(oph);
    JmsProducer producer = (JmsProducer)session.getProducer(prodId);

    if(producer == null)
    {
      JmsProducerParams params = (JmsProducerParams)getProducerP(prodId);
      producer = session.createProducer(params);

      session.addProducer(prodId, producer);
    }

    m_apiTracer.methodExit("MQJmsLink.getProducer");

    return producer;
  }



  /**
   * Sends the given message using the
   * given MsgProducer.
   */
  public MessageID send(Message msg, MsgProducer pr)
    throws MessageException, GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.send");
    JmsProducer jmsProd = JmsUtil.castJms(pr);
    MessageID msgId = jmsProd.produce(msg);

    m_apiTracer.methodExit("MQJmsLink.send");

    return msgId;
  }



  /**
   * Removes the message with the given MessageID from the
   * destination of the consumer registered as <consId>.
   * Returns false if no such message was received.
   */
  public boolean removeMsg(OPHandle oph, String consId, MessageID mid)
    throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.removeMsg");
    JmsSession session = JmsUtil.castJms(oph);

    // The registered parameters are copied with only the filter replaced by a message-ID selector,
    // so the receive matches just that message.
    JmsConsumerParams oldParams = (JmsConsumerParams)getConsumerP(consId);

    // Use Message ID as selector for the receive
    String selector = JmsUtil.buildSelector_MessageID(mid);

    // create new Consumer Params with only the filter changed
    JmsConsumerParams params = new JmsConsumerParams(oldParams, selector, null, null);

    // Create a private consumer with non-cached params
    JmsConsumer consumer = session.createConsumer(params);

    javax.jms.Message jmsMsg;

    try
    {
      jmsMsg = consumer.jmsReceive(JmsConsumer.NO_BLOCK);
    }
    finally
    {
      consumer.close();
    }

    m_apiTracer.methodExit("MQJmsLink.removeMsg");

    // True only when a message matching the ID was received.
    if(null == jmsMsg)
      return false;

    return true;
  }


  /**
   * Not supported by JMS drivers.
   */
  public boolean removeMsg(MsgConsumer cons, MessageID mid)
    throws GatewayException, FatalException
  {
    throw MgwUtil.GatewayException(null, 201, "Method removeMsg not supported by JMS drivers");
  }



  /**
   * Return the first message associated with the
   * given MsgConsumer.
   */
  public Message receive(MsgConsumer cons)
    throws MessageException, GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.receive");

    JmsConsumer jmsCons = JmsUtil.castJms(cons);

    Message msg = jmsCons.receive(JmsConsumer.NO_BLOCK);

    m_apiTracer.methodExit("MQJmsLink.receive");

    return msg;
  }


  /**
   * Not supported by JMS drivers.
   */
  public Message receive(MsgConsumer cons, MessageID mid)
    throws MessageException, GatewayException, FatalException
  {
    throw MgwUtil.GatewayException(null, 201, "Method receive by message ID not supported by JMS drivers");
  }


  /**
   * Moves the message with the given MessageID from the source
   * queue of the consumer <consId> to the exception queue.
   * Not supported for topics.
   */
  public MessageID moveToExceptionQueue(OPHandle oph, String consId, DestData exq, MessageID mid)
    throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.moveToExceptionQueue");
    JmsMessageID newMid = null; // return this

    JmsSession session = JmsUtil.castJms(oph);
    JmsConsumerParams oldParams = (JmsConsumerParams)getConsumerP(consId);
    DestData srcq = oldParams.getDestination();


    // a message cannot be moved from a JMS Topic

    if(srcq.isTopic())
      throw MgwUtil.GatewayException(null, 201, new StringBuffer().append("moveToExceptionQueue should not be called for a JMS Topic: ").append(srcq.getDestParams().getNativeName()).toString());

    // Use Message ID as selector for the receive

    String selector = JmsUtil.buildSelector_MessageID(mid);

    // create new Consumer Params with only the filter changed

    JmsConsumerParams consParams = new JmsConsumerParams(oldParams, selector, null, null);
    // The exception-queue producer is private to this call under the fixed id "temp" and is not
    // cached.
    JmsProducerParams prodParams = new JmsProducerParams("temp", exq, null, false, null);

    javax.jms.Message jmsMsg;

    JmsConsumer consumer = null;
    JmsProducer producer = null;

    try
    {
      // Create a private consumer with non-cached params
      consumer = session.createConsumer(consParams);
      producer = session.createProducer(prodParams);

      // Receive and re-send use the same session. When nothing matches, no message is sent and
      // null is returned.
      jmsMsg = consumer.jmsReceive(JmsConsumer.NO_BLOCK);

      if(jmsMsg != null)
        newMid = producer.produce(jmsMsg);
    }
    catch(MessageException me)
    {
      // Message-level failures are rethrown as a GatewayException with code 1000, keeping the
      // original as the cause.
      throw MgwUtil.GatewayException(me, 1000, me.getReason());
    }
    finally
    {
      // Both are closed whether or not creation, receive or send failed. A producer that was never
      // created is skipped.
      if(consumer != null)
        consumer.close();

      if(producer != null)
        producer.close();
    }

    m_apiTracer.methodExit("MQJmsLink.moveToExceptionQueue");

    return newMid;
  }


  /**
   * Send the given message onto the given queue
   * as an exception.
   */
  public MessageID sendToExceptionQueue(OPHandle oph, DestData dest, Message msg)
    throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.sendToExceptionQueue");
    MessageID smid = null;

    JmsSession session = JmsUtil.castJms(oph);

    // A null message sends nothing and returns null.
    if(msg != null)
    {
      JmsProducerParams params = new JmsProducerParams("temp", dest, null, false, null);
      JmsProducer prod = session.createProducer(params);

      try
      {
        smid = prod.produce(msg);
      }
      catch(MessageException me)
      {
        throw MgwUtil.GatewayException(me, 1000, me.getReason());
      }
      finally
      {
        prod.close();
      }
    }

    m_apiTracer.methodExit("MQJmsLink.sendToExceptionQueue");

    return smid;
  }


  /**
   * Create the durable subscription associated with the
   * given <consId>.
   */
  public void subscribe(String consId)
    throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.subscribe");

    JmsConsumerParams params = (JmsConsumerParams)getConsumerP(consId);

    // the consumer's destination must be a topic
    if(!params.getDestination().isTopic())
      throw MgwUtil.GatewayException(null, 201,
        new StringBuffer().append(params.getDestination().getDestParams().getNativeName()).append(" is not a topic.").toString()
        );

    resetHandles();

    synchronized(m_adminLock)
    {
      JmsSession session = (JmsSession)m_adminOphPool.getHandle();
      JmsConsumer subscriber = null;

      try
      {
        // creating the consumer creates the durable subscription
        subscriber = session.createConsumer(params);
        // The subscription is committed before the handle is checked in. The subscriber is closed
        // only after checkin; under JMS, closing a durable subscriber does not remove its
        // subscription.
        commitOph(session);
      }
      finally
      {
        session.checkin(true);

        try
        {
          if(subscriber != null)
            subscriber.close();
        }
        catch(GatewayException e)
        {
          // A failed subscriber close is logged only, because the subscription already exists.
          m_logger.exception(FACILITY, e);  // just log it
        }
      }
    }

    if(m_logger.isTRACE_LITE(COMPONENT))
      m_logger.trace(FACILITY,
        new StringBuffer().append("created durable subscriber: ").append(params.getSubName()).toString(),
        MgwLog.TRACE_LITE, COMPONENT
        );

    m_apiTracer.methodExit("MQJmsLink.subscribe");
  }


  /**
   * Delete the durable subscription associated with the
   * given <consId>.
   */
  public void unsubscribe(String consId)
    throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.unsubscribe");
    JmsConsumerParams params = (JmsConsumerParams)getConsumerP(consId);

    resetHandles();

    synchronized(m_adminLock)
    {
      JmsSession session = (JmsSession)m_adminOphPool.getHandle();

      try
      {
        // The subscription name comes from the registered consumer parameters, so it carries the
        // "MGW_" prefix added in registerConsumer.
        session.unsubscribe(params.getSubName());
        commitOph(session);
      }
      finally
      {
        session.checkin(true);
      }
    }

    if(m_logger.isTRACE_LITE(COMPONENT))
      m_logger.trace(FACILITY,
        new StringBuffer().append("removed durable subscriber: ").append(params.getSubName()).toString(),
        MgwLog.TRACE_LITE, COMPONENT
        );

    m_apiTracer.methodExit("MQJmsLink.unsubscribe");
  }


  /**
   * Update the subscription associated with
   * the given <consId>.
   */
  public void updateSub(String consId)
    throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.updateSub");
    // No subscription values to update
    m_apiTracer.methodExit("MQJmsLink.updateSub");
  }


  /**
   * Passes the event on to the base link.
   */
  public void handleEvent(Event event)
  {
    m_apiTracer.methodEntry("MQJmsLink.handleEvent");
    super.handleEvent(event);
    m_apiTracer.methodExit("MQJmsLink.handleEvent");
  }




  // Packet-Private / Protected =======================================================================================




  /**
   * Creates the JMS connection and assigns it as OPHandle factory
   * to the message, log and admin pools.
   */
  protected void initHandlesFactories()
    throws GatewayException
  {
    final String method = "MQJmsLink.initHandlesFactories";
    int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry("MQJmsLink.initHandlesFactories", null, MgwLog.TRACE_DEBUG);
    m_apiTracer.trace("MQJmsLink.initHandlesFactories", "initialize OPHandle factories", MgwLog.TRACE_DEBUG, event);

    // apply the current link params to the connection factory
    m_connFactory.changeParams((MQLinkParamsNFactory)m_linkParams);

    // create a connection
    m_conn = m_connFactory.createConnection();

    m_apiTracer.trace("MQJmsLink.initHandlesFactories", "assign OPHandle factories to pools", MgwLog.TRACE_DEBUG, event);

    // initialize the OperationHandle pools with the connection
    m_msgOphPool.setOPHandleFactory(m_conn, true);
    m_logOphPool.setOPHandleFactory(m_conn, true);
    m_adminOphPool.setOPHandleFactory(m_conn, true);

    m_apiTracer.methodExit("MQJmsLink.initHandlesFactories", null, MgwLog.TRACE_DEBUG);
  }


  protected void closeResetHandlesFactories()
  {
    final String method = "MQJmsLink.closeResetHandlesFactories";
    int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry("MQJmsLink.closeResetHandlesFactories", null, MgwLog.TRACE_DEBUG);
    m_apiTracer.trace("MQJmsLink.closeResetHandlesFactories", "close pooled OPHandles", MgwLog.TRACE_LITE, event);

    if(null != m_msgOphPool)
    {
      // Pooled handles are destroyed and factories cleared before the connection is closed, so no
      // pool can open a handle on a closed connection.
      m_msgOphPool.destroyHandles();
      m_msgOphPool.setOPHandleFactory(null, false);
    }
    m_apiTracer.trace("MQJmsLink.closeResetHandlesFactories", "closed messaging connections", MgwLog.TRACE_DEBUG, event);

    if(null != m_logOphPool)
    {
      m_logOphPool.destroyHandles();
      m_logOphPool.setOPHandleFactory(null, false);
    }
    m_apiTracer.trace("MQJmsLink.closeResetHandlesFactories", "closed logging connection", MgwLog.TRACE_DEBUG, event);

    if(null != m_adminOphPool)
    {
      m_adminOphPool.destroyHandles();
      m_adminOphPool.setOPHandleFactory(null, false);
    }
    m_apiTracer.trace("MQJmsLink.closeResetHandlesFactories", "admin connection closed", MgwLog.TRACE_DEBUG, event);

    if(null != m_conn)
    {
      try
      {
        m_conn.close();
        m_apiTracer.trace("MQJmsLink.closeResetHandlesFactories", "JMS connection closed", MgwLog.TRACE_DEBUG, event);
      }
      catch(Exception e)
      {
        // A failed close is only logged, and the connection reference is cleared either way.
        m_logger.exception(FACILITY, e);
      }
    }

    m_conn = null;

    m_apiTracer.methodExit("MQJmsLink.closeResetHandlesFactories", null, MgwLog.TRACE_DEBUG);
  }


  // Private Variables ============================================================================

  private MQJmsConnectionFactory    m_connFactory;
  /**
   * Null until initHandlesFactories runs and again after closeResetHandlesFactories.
   */
  private JmsConnection             m_conn;

}

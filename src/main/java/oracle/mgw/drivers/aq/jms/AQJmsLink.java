package oracle.mgw.drivers.aq.jms;

import java.sql.Connection;
import java.util.Hashtable;

import javax.jms.JMSException;

import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.jms.AQjmsException;
import oracle.jms.AQjmsSession;
import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LinkWrapperException;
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
import oracle.mgw.drivers.aq.AQBaseLink;
import oracle.mgw.drivers.aq.AQLinkMgr;
import oracle.mgw.drivers.aq.AQLinkParamsNFactory;
import oracle.mgw.drivers.aq.AQUtil;
import oracle.mgw.drivers.aq.QTableData;
import oracle.mgw.drivers.aq.QueueData;

/**
 * The AQJmsLink class is Oracle Advanced Queuing implementation via JMS. Rather than directly using the
 * Oracle Advanced Queuing Java driver APIs, this class leverages the JMS implementation provided by Oracle.
 * 
 */
public class AQJmsLink extends AQBaseLink 
{
  /** Class name prefix (used in trace statements). */
  public static final String CLASS_PREFIX = "AQJmsLink.";
  
  /** Facility name as it appears in messages. */
  public static final String FACILITY = "AQJMS";
  /** Facility identifier as it appears in trace statements. */
  public static final int COMPONENT = 4096;
 
  
  /** Prefix string used for JMS subscriber IDs corresponding to MGW subscribers */
  public static final String MSG_SUBID_PREFIX = "MGW_";
  
  /** Prefix string used for JMS subscriber IDs corresponding to MGW log subscribers */
  public static final String LOG_SUBID_PREFIX = "MGL_";
  
  /** Indicates whether to trace consumer/producer parameters for debugging purposes */
  private boolean DEBUG = true;
      
  /** JMS Connection associated with link */
  private JmsConnection m_jmsConnection = null;
  
    
  /**
   * AQ link constructor.
   * @param linkMgr Link Manager
   * @param params AQ link parameters 
   * @param maxThreads Max outstanding threads for handling message delivery events
   */
  public AQJmsLink(AQLinkMgr linkMgr, AQLinkParamsNFactory params,int maxThreads)
  {
    super(linkMgr,params,maxThreads,COMPONENT,FACILITY);
  }
  
  
  
  /**
   * Factory method to create a JMS message ID({@link JmsMessageID}) for the internal (or "native") 
   * JMS message ID.
   * @throws GatewayException if a reported error occurs creating the gateway message ID
   */
  public MessageID makeMessageID(byte[] mid)
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "makeMessageID";
    
    MessageID id = new JmsMessageID(mid);
    
    // No entry trace is written; only the exit is traced, at level 3.
    m_apiTracer.methodExit(method,id.getIDAsString(),MgwLog.TRACE_DEBUG);
    return id;
  }
  
  
  
  /**
   * Returns the logging support defined for this link; the topic support flag is added
   * if logTopic is enabled.
   */
  public int loggingSupport()
  {
    final String method = CLASS_PREFIX + "loggingSupport";
    m_apiTracer.methodEntry(method);
    
    // Bit 1 is always set, and bit 2 is added for a log topic. For example, a link with logTopic
    // enabled returns 0x3.
    int support = 1;
    if (aqLinkParams().isLogTopic())
      support |= 2;
    
    if (m_apiTracer.isTraceExit()) 
      m_apiTracer.methodExit(method,"0x"+Integer.toHexString(support));
    return support;
  }
  
  
  
  /**
   * Alters the link parameters.
   */
  public void alterLinkParams(MsgLinkParamsNFactory params)
  {
    final String method = CLASS_PREFIX + "alterLinkParams";
    m_apiTracer.methodEntry(method);
    
    super.alterLinkParams(params);
    
    m_apiTracer.methodExit(method);
  }
  
  
  
  /**
   * Alters the link parameters.
   */
  public void alterLinkParams(MsgLinkParamsNFactory newParams, int alter)
  {
    final String method = CLASS_PREFIX + "alterLinkParams";
    m_apiTracer.methodEntry(method);
    
    super.alterLinkParams(newParams,alter);
    
    m_apiTracer.methodExit(method);
  }
  
  
  
  /**
   * Registers an independent subscriber for MGW logging.
   * If logging to a JMS Topic, a subscription name is derived from the specified subscriber name
   * or the link name.
   */
  public LogIdSet registerLogSet(int whichLog, String subName, String jobId)
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "registerLogSet";

    if (m_apiTracer.isTraceEntry()) 
      m_apiTracer.methodEntry(method,new StringBuffer(150)
          .append("whichLog=").append(whichLog)
          .append(", subName=").append(subName)
          .toString());
    checkValidLink();
    
    LogIdSet logSet = null;
    
    // The lookup and the registration below happen under one lock, so two concurrent calls for the
    // same setId cannot both register it. A null log destination skips all of this, and the method
    // then returns null.
    synchronized(m_syncLogQ)
    {
      DestData dest = getLogDest(whichLog);
      if (null!=dest)
      {
        String setId = null;
        String baseId = null;
        String jmsSubId = null;
        
        verifyAQPayloadSupported(dest);
        
        verifyLogDestType(dest);
        
        // next sequence ID for the log set type ("_src" or "_dest")
        int seq = getLogSetSequence(whichLog);
        
        // whichLog 1 is the source log and 2 is the destination log. For example, with whichLog=1,
        // seq=3 and subName "A", baseId is "_src3", setId is "_src3_A" and, on a log topic,
        // jmsSubId is "MGL_A". Without subName, jmsSubId is "MGL_" plus the link name.
        if (1 == whichLog)
        {
          baseId = new StringBuffer().append("_src").append(seq).toString();
        }
        else if (2 == whichLog)
        {
          baseId = new StringBuffer().append("_dest").append(seq).toString();
        }
        
        // append subscriber name to the ID if specified
        if (null==subName)
        {
          if (aqLinkParams().isLogTopic())
            jmsSubId = new StringBuffer(LOG_SUBID_PREFIX).append(m_linkName).toString();
          setId = baseId;
        }
        else
        {
          if (aqLinkParams().isLogTopic())
            jmsSubId = new StringBuffer(LOG_SUBID_PREFIX).append(subName).toString();
          setId = new StringBuffer().append(baseId).append("_").append(subName).toString();
        }
        
        // check if already registered
        logSet = logSetCache_get(setId,true);
        
        if (null==logSet)
        {
          // The producer ID is built from baseId, while the consumer and browser IDs are built
          // from setId. For example, that gives "log_producer_src3" alongside
          // "log_consumer_src3_A".
          String producerId = new StringBuffer().append("log_producer").append(baseId).toString();           
          String consumerId = new StringBuffer().append("log_consumer").append(setId).toString();
          String browserId = new StringBuffer().append("log_browser").append(setId).toString();
          
          String filter = null;
          // Without a jobId there is no selector, so the log consumer and browser see every
          // message on the log destination.
          if (null!=jobId)
            filter = JmsUtil.buildSelector_JobId(jobId);
          
          JmsProducerParams producerP = new JmsProducerParams(producerId,dest,null,true,null);
          JmsConsumerParams consumerP = new JmsConsumerParams(consumerId,dest,jmsSubId,filter,null,false,true,null);
          JmsConsumerParams browserP = new JmsConsumerParams(browserId,dest,jmsSubId,filter,null,true,true,null);
          
          // create and cache the "log" set of parameters and handles          
          logSet = logSetCache_register(setId,producerP,consumerP,browserP,true);
        }
      }
    }
    
    if (m_apiTracer.isTraceExit())
      m_apiTracer.methodExit(method,new StringBuffer(150)
          .append("whichLog=").append(whichLog)
          .append(", subName=").append(subName)
          .append(", setId=").append((null==logSet) ? "null" : logSet.getId())
          .toString());
    return logSet;
  }

  
  
  
  /**
   * Removes our cached log handles for the log set.
   */
  public void unregisterLogSet(LogIdSet logSet)
  {
    final String method = CLASS_PREFIX + "unregisterLogSet";
    
    if (m_apiTracer.isTraceEntry()) 
      m_apiTracer.methodEntry(method,new StringBuffer().append("setId=").append(logSet.getId()).toString());
    
    boolean removed = false;
    try
    {
      checkValidLink();
      
      removed = logSetCache_unregister(logSet,true);
    } 
    catch(Exception e)
    {
      m_tracer.exception(e);
    }

    if (m_apiTracer.isTraceExit())
      m_apiTracer.methodExit(method,new StringBuffer(150)
          .append("setId=").append(logSet.getId())
          .append(", removed=").append(removed)
          .toString());
  }
  
  
  
  
  /** 
   * Closes the link.
   */
  public void close()
  {
    final String method = "AQLink.close";
    m_apiTracer.methodEntry(method);
    
    super.close();
       
    m_apiTracer.methodExit(method);
  }
  


  /**
   * Message counts are not available for JMS drivers; always returns -1.
   */
  public int getMsgCount(String consId)
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "getMsgCount";
    
    if (m_apiTracer.isTraceEntry()) 
      m_apiTracer.methodEntry(method,new StringBuffer().append("consId=").append(consId).toString());
    
    // This value is fixed and consId is not looked up, so an unknown ID also gives -1.
    int count = -1;
    
    if (m_apiTracer.isTraceExit()) 
      m_apiTracer.methodExit(method,new StringBuffer(150)
          .append("consId=").append(consId)
          .append(", count=").append(count).toString());
    return count;
  }



  /**
   * Registers the destination by verifying its existence and payload type, and returns a DestData 
   * instance for it.
   * @param dParams destination parameters; the native name is [schema.]name of queue
   * @throws GatewayException if the queue is not found or its payload type is not supported
   */
  public DestData registerDestination(DestParams dParams)
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "registerDestination";
    
    String nativeName = dParams.getNativeName();
    m_apiTracer.methodEntry(method,nativeName);
    checkValidLink();
    
    DestData aqDest = getAQDest(dParams);
    // Not found is reported as error 221 with "AQ" and the queue's native name.
    if (null==aqDest)
      throw MgwUtil.GatewayException(null,221,"AQ",nativeName);
    
    verifyAQPayloadSupported(aqDest);
    
    // The cast relies on getAQDest creating AQJmsDestData instances.
    if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
      m_tracer.trace(((AQJmsDestData)aqDest).toTraceString(),MgwLog.TRACE_DEBUG);
    
    m_apiTracer.methodExit(method,nativeName);
    return aqDest;
  }
  
  
  
  /**
   * Only validates the link and the destination type; no cache is maintained for JMS drivers.
   */
  public void unregisterDestination(DestData dest)
  {
    final String method = CLASS_PREFIX + "unregisterDestination";
    
    String nativeName = dest.getDestParams().getNativeName();
    m_apiTracer.methodEntry(method,nativeName);
    
    try
    {
      checkValidLink();
      
      // The cast is used only as a type check, and a failure is only traced.
      JmsUtil.castJms(dest);
    }
    catch(Exception e)
    {
      m_tracer.exception(e);
    }
    
    m_apiTracer.methodExit(method,nativeName);
  }
  


  /** 
   * Updates the internal data cache for a consumer's parameters. 
   * 
   * @param consId unique ID representing the consumer
   * @param dest previously registered destination
   * @param subname if a topic subscription, identifies the subscriber, or null
   * @param filter message filter to apply during consumer 'receive'
   * @param transformation optional transformation, or null
   * @param isBrowser if true, only support 'look mode' retrieval of the next message
   * @param options optional destination-specific parameters, or null
   */
  public void registerConsumer(
    String consId, 
    DestData dest, 
    String subname, 
    String filter,  
    String transformation, 
    boolean isBrowser, 
    Hashtable options) 
  {
    final String method = CLASS_PREFIX + "registerConsumer";
    m_apiTracer.methodEntry(method,consId);
    
    try
    {
      checkValidLink();
      JmsUtil.castJms(dest);
      
      String jmsSubId = null;
      if (dest.isTopic())
      {
        // Only topic consumers get a JMS subscriber ID, which is subname with "MGW_" in front. For
        // example, subname "S1" becomes "MGW_S1". Queue consumers pass null.
        jmsSubId = new StringBuffer(MSG_SUBID_PREFIX).append(subname).toString();
      }

      JmsConsumerParams consP = new JmsConsumerParams(consId,dest,jmsSubId,filter,transformation,isBrowser,false,options);
      
      if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
        m_tracer.trace("Register Consumer:\n"+consP.toTraceString(),MgwLog.TRACE_DEBUG);
      
      // A duplicate consumer ID raises error 201, but the catch below only traces it, so the
      // caller is not told.
      if (!registerConsumerP(consP,false))
        throw MgwUtil.GatewayException(null,201, "consumer ID already registered: "+consId);
    }
    catch(Exception e)
    {
      m_tracer.exception(e);
    }
    
    m_apiTracer.methodExit(method,consId);
  }
  
  
  
  /**
   * Alters the parameters of an existing consumer registration.
   */
  public void alterConsumer(String consId, String filter, String transformation, Hashtable options)
  {
    final String method = CLASS_PREFIX + "alterConsumer";
    
    m_apiTracer.methodEntry(method,consId);
    
    try
    {
      checkValidLink();
      
      JmsConsumerParams oldP = (JmsConsumerParams) getConsumerP(consId);
      int action = oldP.alterParamsCheck(filter,transformation,options);
          
      if (ConsumerParams.NO_CHANGE!=action)
      {
        JmsConsumerParams newP = new JmsConsumerParams(oldP,filter,transformation,options);
        // The new parameters are cached before any cached consumers are touched. A consumer closed
        // by CACHE_INVALIDATE is then rebuilt from the new parameters on the next getConsumer,
        // while CACHE_CHANGE updates the existing instances in place.
        putConsumerP(newP,true);
        
        if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
          m_tracer.trace("Altered Consumer:\n"+newP.toTraceString(),MgwLog.TRACE_DEBUG);
        
          if (ConsumerParams.CACHE_INVALIDATE==action)
          {
            closeAllConsumers(consId);
          }
          else if (ConsumerParams.CACHE_CHANGE==action)
          {
            alterAllConsumers(consId,newP);
          }
      }
    } 
    catch(Exception e)
    {
      m_tracer.exception(e);
    }
    
    m_apiTracer.methodExit(method,consId);
  }
  
  
  
    
  /** 
   * Removes consumer parameters from the internal data cache.
   * @param consId consumer identifier
   */
  public void unregisterConsumer(String consId)
  {
    final String method = CLASS_PREFIX + "unregisterConsumer";
    
    m_apiTracer.methodEntry(method,consId);
    
    try
    {
      checkValidLink();
      
      unregisterConsumerP(consId,false);
    } 
    catch(Exception e)
    {
      m_tracer.exception(e);
    }
    
    m_apiTracer.methodExit(method,consId);
  }
  
  
  
  /** 
   * Updates the data cache for producer parameters. 
   * 
   * @param prodId unique ID representing the producer
   * @param dest previously registered destination
   * @param transformation message data transformation, or null
   * @param options optional destination-specific parameters, or null
   */
  public void registerProducer(
    String prodId, 
    DestData dest, 
    String transformation, 
    Hashtable options) 
  {
    final String method = CLASS_PREFIX + "registerProducer";
    m_apiTracer.methodEntry(method,prodId);
    
    try
    {
      checkValidLink();
      JmsUtil.castJms(dest);
      
      JmsProducerParams prodP = new JmsProducerParams(prodId,dest,transformation,false,options);
      
      if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
        m_tracer.trace("Register Producer:\n"+prodP.toTraceString(),MgwLog.TRACE_DEBUG);
      
      // A duplicate producer ID raises error 201, but the catch below only traces it, so the
      // caller is not told.
      if (!registerProducerP(prodP,false))
        throw MgwUtil.GatewayException(null,201, "producer ID already registered: "+prodId);
    }
    catch(Exception e)
    {
      m_tracer.exception(e);
    }
    
    m_apiTracer.methodExit(method,prodId);
  }
    


  /**
   * Alters the parameters of an existing producer registration. New producer parameters are 
   * cached, and cached producers are closed or altered as required by the change.
   */
  public void alterProducer(String prodId, String transformation, Hashtable options)
  {
    final String method = CLASS_PREFIX + "alterProducer";
    
    m_apiTracer.methodEntry(method,prodId);
    
    try
    {
      checkValidLink();
      
      JmsProducerParams oldP = (JmsProducerParams) getProducerP(prodId);
      int action = oldP.alterParamsCheck(transformation,options);
          
      if (ProducerParams.NO_CHANGE!=action)
      {
        JmsProducerParams newP = new JmsProducerParams(oldP,transformation,options);
        // The new parameters are cached first. Producers closed by CACHE_INVALIDATE are then
        // rebuilt from them in getProducer, while CACHE_CHANGE alters the existing ones in place.
        putProducerP(newP,true);
        
        if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
          m_tracer.trace("Altered Producer:\n"+newP.toTraceString(),MgwLog.TRACE_DEBUG);
        
        if (ProducerParams.CACHE_INVALIDATE==action)
        {
          closeAllProducers(prodId);
        }
        else if (ProducerParams.CACHE_CHANGE==action)
        {
          alterAllProducers(prodId,newP);
        }
      }
    } 
    catch(Exception e)
    {
      m_tracer.exception(e);
    }
    
    m_apiTracer.methodExit(method,prodId);
  }
   


  /** 
   * Removes producer parameters from the internal data cache.
   * @param prodId producer identifier
   */
  public void unregisterProducer(String prodId)
  {
    final String method = CLASS_PREFIX + "unregisterProducer";
    
    m_apiTracer.methodEntry(method,prodId);
    
    try
    {
      checkValidLink();
      
      unregisterProducerP(prodId,false);
    } 
    catch(Exception e)
    {
      m_tracer.exception(e);
    }
    
    m_apiTracer.methodExit(method,prodId);
  }
    
  
  
  /**
   * Returns an OPHandle from the message handle pool, or null.
   * @return an opaque OPHandle object, or null
   */
  public OPHandle startOperation()
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "startOperation";
    m_apiTracer.methodEntry(method);
    OPHandle oph = null;

    checkValidLink();
    
    // A handle is taken from the pool only when resetHandles returns true. Otherwise null is
    // returned without an error.
    if (resetHandles())
    {
      oph = m_msgOphPool.getHandle();
    }
    
    traceSession((JmsSession) oph);
    
    m_apiTracer.methodExit(method,(m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH)) ? MgwUtil.nvl_null(oph) : null);
    return oph;
  }



  /** 
   * Returns an OPHandle to be used for logging purposes, or null if already in use.
   */
  public OPHandle startLogOperation()
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "startLogOperation";
    m_apiTracer.methodEntry(method);
    
    checkValidLink();

    // Unlike startOperation, the result of resetHandles is ignored here. A null return only means
    // the single log handle is in use.
    resetHandles();
    OPHandle oph = m_logOphPool.getHandle();
    if (null==oph)
      m_tracer.trace("startLogOperation: log OPHandle already in use",0);

    traceSession((JmsSession) oph);
      
    m_apiTracer.methodExit(method,(m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH)) ? MgwUtil.nvl_null(oph) : null);
    return oph;
  }
  
    


  /** 
   * Commits the current OPHandle. 
   */
  public void commit(OPHandle oph) 
    throws GatewayException, FatalException
  {
    final String method = CLASS_PREFIX + "commit";
    m_apiTracer.methodEntry(method,(m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH)) ? MgwUtil.nvl_null(oph) : null);
    
    if (null==oph)
      throw MgwUtil.GatewayException(null,203,"OPHandle");
    
    JmsSession session = JmsUtil.castJms(oph);
    
    session.commit();
    
    // Topic subscribers are closed after the commit. If that fails, the whole session is closed so
    // it is not returned to the pool with subscribers open. If commit itself throws, this method
    // leaves without closing or checking in the session.
    if (!session.closeTopicSubscribers())
    {
      try { session.close(); }
      catch(GatewayException gwE) { m_tracer.exception(gwE); }        
    }

    session.checkin(true);
    
    m_apiTracer.methodExit(method);
  }
  
    
  
  /**
   * Executes a rollback on the current OPHandle connection.
   */
  public void rollback(OPHandle oph) 
    throws GatewayException, FatalException
  {
    final String method = CLASS_PREFIX + "rollback";
    m_apiTracer.methodEntry(method,(m_apiTracer.isTraceExit(TRACE_DEBUG_HIGH)) ? MgwUtil.nvl_null(oph) : null);
      
    if (null==oph)
      throw MgwUtil.GatewayException(null,203,"OPHandle");
    
    JmsSession session = JmsUtil.castJms(oph);
    
    boolean closeSession = true;
    try
    {
      session.rollback();
      closeSession = false;
    }
    finally
    {
      // This runs whether or not the rollback succeeded. closeSession is still true if rollback
      // threw, and it also becomes true if the topic subscribers fail to close. Either way the
      // session is closed before it goes back to the pool. An exception from rollback still
      // propagates, but only after checkin.
      if (!session.closeTopicSubscribers())
        closeSession = true;
      
      if (closeSession)
        try { session.close(); }
        catch(GatewayException gwE) { m_tracer.exception(gwE); }

      session.checkin(true);
    }
    
    m_apiTracer.methodExit(method);
  }


  /** 
   * Returns the consumer associated with the specified consumer ID for the session.
   * A consumer already cached by the session has its browser reset. 
   */
  public MsgConsumer getConsumer(String consId, OPHandle oph)
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "getConsumer";
    m_apiTracer.methodEntry(method,consId);
    
    checkValidLink();
    JmsSession session = JmsUtil.castJms(oph);
    JmsConsumer consumer = null;

    // Consumers are cached per session under their consumer ID. A new consumer is built from the
    // registered parameters, and a reused one has resetBrowser called before it is handed out.
    consumer = (JmsConsumer) session.getConsumer(consId);
    if (null==consumer)
    {
      // create the consumer instance
      JmsConsumerParams consP = (JmsConsumerParams) getConsumerP(consId);
      consumer = session.createConsumer(consP);
      
      // cache the MsgConsumer instance for the session
      session.addConsumer(consId,consumer);
    }
    else
    {
      // consumer has been used previously, reset its browser
      consumer.resetBrowser();
    }
    m_apiTracer.methodExit(method,consId);
    return consumer;
  }



  /** 
   * Returns the producer associated with the specified producer ID for the session. 
   */
  public MsgProducer getProducer(String prodId, OPHandle oph)
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "getProducer";
    m_apiTracer.methodEntry(method,prodId);
    checkValidLink();
    
    JmsSession session = JmsUtil.castJms(oph);
    JmsProducer producer = null;
    
    // Producers are cached per session under their producer ID. A reused producer is returned
    // without any reset.
    producer = (JmsProducer) session.getProducer(prodId);
    if (null==producer)
    {
      // create the producer instance
      JmsProducerParams prodP = (JmsProducerParams) getProducerP(prodId);
      producer = session.createProducer(prodP);
      
      // cache the MsgProducer instance for the session
      session.addProducer(prodId,producer);
    }
    
    m_apiTracer.methodExit(method,prodId);
    return producer;
  }



  /** 
   * Enqueues a message to be delivered by the protocol back end. 
   * 
   * @param msg message to send
   * @param pr message producer
   * @return messageID for msg
   */
  public MessageID send(Message msg, MsgProducer pr)
    throws MessageException, GatewayException
  {
    final String method = CLASS_PREFIX + "send";
    
    JmsProducer jpr = JmsUtil.castJms(pr);
    String prodId = jpr.getId();
    
    if (m_apiTracer.isTraceEntry()) 
      m_apiTracer.methodEntry(method,new StringBuffer()
        .append("prodId=").append(prodId)
        .toString());
    
    if (DEBUG && m_tracer.isLevel(TRACE_DEBUG_HIGH))
    {
      ProducerParams prodP = (ProducerParams) getProducerP(prodId);
      m_apiTracer.trace(method,trcString(prodP),TRACE_DEBUG_HIGH);
    }
    
    MessageID msgId = null;
    try
    {
      // Only GatewayException is translated here. An OJMS error 108, either direct or inside one
      // LinkWrapperException, comes back as a MessageException that keeps the gateway code, reason
      // and linked cause and adds msg's ID. Every other GatewayException is rethrown as is.
      msgId = jpr.produce(msg);
    }
    catch(GatewayException gwE)
    {
      // OJMS error 108 is reported as a message-specific failure
      if (isOJMSError(gwE.getLinkedException(),108))
        throw new MessageException(msg.getMsgId(),gwE.getCode(),gwE.getReason(),gwE.getLinkedException());
      else
        throw gwE;
    }
    
    if (m_apiTracer.isTraceExit()) 
      m_apiTracer.methodExit(method,new StringBuffer(150)
          .append("prodId=").append(prodId)
          .append(", msgId=").append(AQUtil.trcString(msgId))
          .toString());
    return msgId;
  }


  
  /**
   * Retrieves the next message for the consumer without waiting.
   * 
   * @return the message retrieved, or null
   */
  public Message receive(MsgConsumer cons) 
    throws MessageException, GatewayException, FatalException
  {
    final String method = CLASS_PREFIX + "receive";
    
    JmsConsumer jcons = JmsUtil.castJms(cons);    
    String consId = jcons.getId();
    
    if (m_apiTracer.isTraceEntry()) 
      m_apiTracer.methodEntry(method,new StringBuffer().append("consId=").append(consId).toString());
    
    if (DEBUG && m_tracer.isLevel(TRACE_DEBUG_HIGH))
    {
      ConsumerParams consP = (ConsumerParams) getConsumerP(consId);
      m_apiTracer.trace(method,trcString(consP),TRACE_DEBUG_HIGH);
    }
    
    // The consumer is called with a wait of NO_BLOCK. A null result means no message was available.
    Message msg = jcons.receive(JmsConsumer.NO_BLOCK);

    if (m_apiTracer.isTraceExit()) 
      m_apiTracer.methodExit(method,new StringBuffer(150)
          .append("consId=").append(consId)
          .append(", msgId=").append(AQUtil.trcString(msg))
          .toString());
    return msg;
  }
  
  
  
  /**
   * Receiving by message ID is not supported by JMS drivers.
   */
  public Message receive(MsgConsumer cons, MessageID mid)
    throws MessageException, GatewayException, FatalException
  {
    throw MgwUtil.GatewayException(null,201,
        "receive by message ID not supported by JMS drivers");
  }


  
  /**
   * Removes the message from the queue.
   * 
   * @return true if the message was removed.
   */
  public boolean removeMsg(OPHandle oph, String consId, MessageID mid)
    throws GatewayException, FatalException
  {
    final String method = CLASS_PREFIX + "removeMsg";
    
    if (m_apiTracer.isTraceEntry()) 
      m_apiTracer.methodEntry(method,new StringBuffer(150)
          .append("consId=").append(consId)
          .append(", msgId=").append(AQUtil.trcString(mid))
          .toString());
    
    if (null==mid)
      throw MgwUtil.GatewayException(null,203,"MessageID");
    
    JmsConsumerParams cacheP = (JmsConsumerParams) getConsumerP(consId);
    
    String selector = JmsUtil.buildSelector_MessageID(mid);
    
    // copy the consumer params with a message ID selector for the remove
    JmsConsumerParams consP = new JmsConsumerParams(cacheP,selector,null,null);
    
    if (DEBUG && m_apiTracer.isLevel(TRACE_DEBUG_HIGH))
    {
      m_apiTracer.trace(method,trcString(consP),TRACE_DEBUG_HIGH);
    }
  
    boolean found = false;
    
    // create consumer and receive using the specified MessageID selector
    JmsSession session = JmsUtil.castJms(oph);
    // The consumer is created before the try block, so if creation fails there is nothing to
    // close. Once it exists, it is closed even if the receive throws, and a failed close is only
    // traced.
    JmsConsumer consumer = session.createConsumer(consP);
    
    try
    {
      // The receive through a consumer selected on this one message ID is the removal; nothing
      // else deletes the message. It runs on the caller's session, so it belongs to that
      // OPHandle's unit of work. A null result means no match, and the method returns false
      // instead of throwing.
      javax.jms.Message jmsMsg = consumer.jmsReceive(JmsConsumer.NO_BLOCK);
      if (null!=jmsMsg)
        found = true;
    }
    finally
    {
      try { consumer.close(); }
      catch(Exception e) { m_tracer.exception(e); }
    }

    if (!found && m_tracer.isLevel(MgwLog.TRACE_LITE)) 
      m_tracer.trace(MgwUtil.format(
          "removeMsg: message to be removed does not exist\n" +
          "msgId: {0}, consId: {1}, queue: {2}, subName: {3}",
          AQUtil.trcString(mid), consId, consP.getDestNativeName(), MgwUtil.nvl_empty(consP.getSubName())),
          MgwLog.TRACE_LITE);
    
    if (m_apiTracer.isTraceExit()) 
      m_apiTracer.methodExit(method,new StringBuffer(150)
          .append("consId=").append(consId)
          .append(", msgId=").append(AQUtil.trcString(mid))
          .append(", found=").append(found)
          .toString());
    return found;
  }



  /**
   * Moves the message to the supplied exception queue. Not supported for JMS Topics.
   * 
   * @param oph operating handle for a current unit of work
   * @param consId Associated consumer ID of the retrieved message
   * @param dest Associated exception queue destination
   * @param mid the messageID of the message to be removed from the queue
   * @return the new messageID of the message on the exception queue, or null if the message was not found
   */
  public MessageID moveToExceptionQueue(OPHandle oph, String consId, DestData dest, MessageID mid)
    throws GatewayException, FatalException
  {
    final String method = CLASS_PREFIX + "moveToExceptionQueue";
    
    if (m_apiTracer.isTraceEntry()) 
      m_apiTracer.methodEntry(method,new StringBuffer(150)
          .append("consId=").append(consId)
          .append(", msgId=").append(AQUtil.trcString(mid))
          .append(", excQ=").append(dest.getDestParams().getNativeName())
          .toString());
    
    if (null==mid)
      throw MgwUtil.GatewayException(null,203,"MessageID");
    
    JmsSession session = JmsUtil.castJms(oph);
    JmsConsumerParams cacheP = (JmsConsumerParams) getConsumerP(consId);

    DestData srcDest = cacheP.getDestination();
    // Topics are rejected before any consumer or producer is created, so nothing needs to be
    // cleaned up on this path.
    if (srcDest.isTopic())
      throw MgwUtil.GatewayException(null,201,"moveToExceptionQueue not supported for JMS Topic: "+cacheP.getDestNativeName());
    
    String selector = JmsUtil.buildSelector_MessageID(mid);
    
    // copy the consumer params with a message ID selector for the move
    JmsConsumerParams consP = new JmsConsumerParams(cacheP,selector,null,null);
    
    if (DEBUG && m_apiTracer.isLevel(TRACE_DEBUG_HIGH))
    {
      m_apiTracer.trace(method,trcString(consP),TRACE_DEBUG_HIGH);
    }
    
    // This "temp" producer is never added to the producer cache or to the session. It is closed in
    // the finally block below.
    JmsProducerParams prodP = new JmsProducerParams("temp",dest,null,false,null);
    if (DEBUG && m_apiTracer.isLevel(TRACE_DEBUG_HIGH))
    {
      m_apiTracer.trace(method,trcString(prodP),TRACE_DEBUG_HIGH);
    }
    
    MessageID midExq = null;
    
    JmsConsumer consumer = null;
    JmsProducer producer = null;
    boolean found = false;
    try
    {
      javax.jms.Message jmsMsg = null;
      
      consumer = session.createConsumer(consP);
      producer = session.createProducer(prodP);
      
      // The receive and the produce both run on the caller's session, so the removal from the
      // source queue and the enqueue to the exception queue share one unit of work. If no message
      // matches, nothing is produced and null is returned.
      jmsMsg = consumer.jmsReceive(JmsConsumer.NO_BLOCK);
      if (null!=jmsMsg)
      {
        found = true;
        midExq = producer.produce(jmsMsg);
      }
    } catch(MessageException me)
    {
      // A MessageException from the produce becomes a GatewayException with code 1000, so callers
      // of this method see no message-level failure.
      throw MgwUtil.GatewayException(me,1000,me.getReason());
    }
    finally
    {
      if (null!=consumer)
      {
        try { consumer.close(); }
        catch(GatewayException gwE) { m_tracer.exception(gwE); }
      }
      
      if (null!=producer)
      {
        try { producer.close(); }
        catch(GatewayException gwE) { m_tracer.exception(gwE); }
      }
    }
    
    if (!found && m_tracer.isLevel(MgwLog.TRACE_LITE)) 
      m_tracer.trace(MgwUtil.format(
          "moveToExceptionQueue: message to be moved does not exist\n" +
          "msgId: {0}, consId: {1}, queue: {2}, subName: {3}",
          AQUtil.trcString(mid), consId, consP.getDestNativeName(), MgwUtil.nvl_empty(consP.getSubName())),
          MgwLog.TRACE_LITE);
    
    if (m_apiTracer.isTraceExit()) 
      m_apiTracer.methodExit(method,new StringBuffer(150)
          .append("mid=").append(AQUtil.trcString(mid))
          .append(", excMsgId=").append(AQUtil.trcString(midExq))
          .toString());
    
    return midExq;
  }
  
  
  
  /**
   * Sends a message to the supplied exception queue destination and returns the new messageID 
   * of the message on that queue.
   */
  public MessageID sendToExceptionQueue(OPHandle oph, DestData dest, Message msg)
    throws GatewayException, FatalException
  {
    final String method = CLASS_PREFIX + "sendToExceptionQueue";
    
    if (m_apiTracer.isTraceEntry()) 
    {
      String destQueue = dest.getDestParams().getNativeName();
      m_apiTracer.methodEntry(method,new StringBuffer(150)
        .append("msgId=").append(AQUtil.trcString(msg))
        .append(", excQ=").append(destQueue)
        .toString());
    }
    
    JmsSession session = JmsUtil.castJms(oph);
    
    MessageID midExq = null;
    JmsProducerParams params = new JmsProducerParams("temp",dest,null,false,null);
    JmsProducer producer = session.createProducer(params);
    
    try
    {
      midExq = producer.produce(msg);
    } catch(MessageException me)
    {
      throw new GatewayException(1000,me.getReason(),me);
    }
    finally
    {
      try { producer.close(); }
      catch(Exception e) { m_tracer.exception(e); }
    }
    
    if (m_apiTracer.isTraceExit()) 
      m_apiTracer.methodExit(method,new StringBuffer(150)
        .append("msgId=").append(AQUtil.trcString(msg))
        .append(", excMsgId=").append(AQUtil.trcString(midExq))
        .toString());
    
    return midExq;
  }
  
  
  
  /**
   * Create a durable subscriber for the consumer cache ID parameters. 
   * @param consId consumer identifier
   * @throws GatewayException
   */
  public void subscribe(String consId)
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "subscribe";
    m_apiTracer.methodEntry(method,consId);
    checkValidLink();
    
    JmsConsumerParams consP = (JmsConsumerParams) getConsumerP(consId);
    
    String topicName = consP.getDestNativeName();
    if (!consP.getDestination().isTopic())
      throw MgwUtil.GatewayException(null,201,topicName+" is not a topic");
    
    // A link has one admin handle. Holding m_adminLock keeps admin operations on this link from
    // competing for it, because startAdminOperation throws if the handle is already in use.
    synchronized(m_adminLock)
    {
      JmsConsumer subscriber = null;
      JmsSession session = startAdminOperation();
      try
      {
        // Creating a consumer for a topic subscription is what creates the durable subscriber. It
        // is committed and then closed, and the subscription stays after the consumer is closed.
        subscriber = session.createConsumer(consP);
        commitOph(session);
      }
      finally
      {
        if (null!=subscriber)
        {
          try
          {
            subscriber.close();
          }
          catch(GatewayException gwE)
          {
            m_tracer.exception(gwE);
          }
        }
        // The admin session is always returned to its pool, even when create or commit fails.
        session.checkin(true);
      }
    }
    
    if (m_tracer.isLevel(MgwLog.TRACE_LITE)) 
    {
      String trcm = MgwUtil.format("created durable subscriber: {0}, queue: {1}",consP.getSubName(),topicName);
      m_tracer.trace(trcm,MgwLog.TRACE_LITE);
    }
  
    m_apiTracer.methodExit(method,consId);
  }
 
  
  
  /**
   * Remove the durable subscriber specified by the consumer cache ID parameters. 
   * @param consId consumer identifier
   * @throws GatewayException
   */
  public void unsubscribe(String consId)
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "unsubscribe";
    m_apiTracer.methodEntry(method,consId);
    checkValidLink();
    
    JmsConsumerParams consP = (JmsConsumerParams) getConsumerP(consId);
    
    String topicName = consP.getDestNativeName();
    if (!consP.getDestination().isTopic())
      throw MgwUtil.GatewayException(null,201,topicName+" is not a topic");
    
    synchronized(m_adminLock)
    {
      JmsSession session = startAdminOperation();
      try
      {
        // The durable subscription is removed by its subscriber name and then committed, and the
        // admin session is always checked in.
        session.unsubscribe(consP.getSubName());
        commitOph(session);
      }
      finally { session.checkin(true); }
    }
    
    if (m_tracer.isLevel(MgwLog.TRACE_LITE)) 
    {
      String trcm = MgwUtil.format("removed durable subscriber: {0}, queue: {1}",consP.getSubName(),topicName);
      m_tracer.trace(trcm,MgwLog.TRACE_LITE);
    }
  
    m_apiTracer.methodExit(method,consId);
  }



  /**
   * Does nothing for JMS drivers.
   *
   * @param consId Consumer Id.
   * @throws GatewayException
   */
  public void updateSub(String consId)
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "updateSub";
    
    m_apiTracer.methodEntry(method,consId);
    
    m_apiTracer.methodExit(method,consId);
  }
  
  
  
  /**
   * Event delivered by handler specifying subscriber processing or link administration.
   */
  public void handleEvent(Event event)
  {
    final String method = CLASS_PREFIX + "handleEvent";
    
    if (m_apiTracer.isTraceEntry()) 
    {
      m_apiTracer.methodEntry(method,event.trcString());
    }
    
    super.handleEvent(event);
        
    m_apiTracer.methodExit(method);
  }
  
  
  //----------------------------------------------------------------------------
  // IMPLEMENTED - methods specific to each driver (abstract)
  //----------------------------------------------------------------------------

  
  protected void initHandlesFactories()
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "initHandlesFactories";
    final int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry(method,null,MgwLog.TRACE_DEBUG);
    
    m_apiTracer.trace(method,"request OCI conn pool",MgwLog.TRACE_DEBUG,event);
    OracleOCIConnectionPool ociPool = requestOCIPool();
    
    // The connection is built once per link and reused until closeResetHandlesFactories sets it
    // back to null. ociPool may be null, and the factory is still created in that case. A null
    // result from createConnection is turned into error 201 below.
    if (null==m_jmsConnection)
    {
      m_apiTracer.trace(method,"initialize AQJmsConnectionFactory: use ociPool? "+(null!=ociPool),MgwLog.TRACE_DEBUG,event);
      AQJmsConnectionFactory jmsConnFactory = new AQJmsConnectionFactory(aqLinkParams(),ociPool,m_tracer);    
      m_jmsConnection = jmsConnFactory.createConnection();
    }
    else
      m_apiTracer.trace(method,"AQJmsConnectionFactory is already non-NULL",MgwLog.TRACE_LITE);
    
    if (null==m_jmsConnection)
      throw MgwUtil.GatewayException(null,201,"JmsConnection is NULL");
  
    m_apiTracer.trace(method,"assign OPHandle factories to pools",MgwLog.TRACE_DEBUG,event);
    // All three pools take their handles from this one connection, so closing it affects message,
    // log and admin handles alike.
    m_msgOphPool.setOPHandleFactory(m_jmsConnection,false);
    m_logOphPool.setOPHandleFactory(m_jmsConnection,false);
    m_adminOphPool.setOPHandleFactory(m_jmsConnection,false);

    m_apiTracer.methodExit(method,null,MgwLog.TRACE_DEBUG);
  }
  
  
  
  /**
   * Teardown order matters. The pooled handles are destroyed and their factory cleared first,
   * while the connection they came from is still open. Then the JmsConnection is closed and
   * nulled, so the next initHandlesFactories builds a new one. The OCI pool the connection may use
   * is released last. A failed connection close is only traced, so teardown always runs to the
   * end.
   */
  protected void closeResetHandlesFactories()
  {
    final String method = CLASS_PREFIX + "closeResetHandlesFactories";
    final int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry(method,null,MgwLog.TRACE_DEBUG);

    m_apiTracer.trace(method,"close pooled OPHandles",MgwLog.TRACE_DEBUG,event);
    if (null!=m_msgOphPool) { m_msgOphPool.destroyHandles(); m_msgOphPool.setOPHandleFactory(null,false); }
    if (null!=m_logOphPool) { m_logOphPool.destroyHandles(); m_logOphPool.setOPHandleFactory(null,false); }
    if (null!=m_adminOphPool) { m_adminOphPool.destroyHandles(); m_adminOphPool.setOPHandleFactory(null,false); }    
    
    if (null!=m_jmsConnection)
    {
      m_apiTracer.trace(method,"close JmsConnection",MgwLog.TRACE_DEBUG,event);
      try
      {
        m_jmsConnection.close();
      }
      catch(GatewayException gwE)
      {
        m_tracer.exception(gwE);
      }
      m_jmsConnection=null;
    }
    
    m_apiTracer.trace(method,"release OCI conn pool",MgwLog.TRACE_DEBUG,event);
    releaseOCIPool();
    
    m_apiTracer.methodExit(method,null,MgwLog.TRACE_DEBUG);
  }

 
  
  protected void alterCachedConsumer(MsgConsumer cons, ConsumerParams newParams)
    throws GatewayException
  {
    // A null cached consumer is skipped.
    if (null!=cons)
      ((JmsConsumer)cons).alter((JmsConsumerParams)newParams);
  }
  
  
  
  protected void alterCachedProducer(MsgProducer prod, ProducerParams newParams)
    throws GatewayException
  {
    // A null cached producer is skipped.
    if (null!=prod)
      ((JmsProducer)prod).alter((JmsProducerParams)newParams);
  }
  

  
  
  //----------------------------------------------------------------------------
  // INTERNAL
  //----------------------------------------------------------------------------
  

  /**
   * Returns the session from the admin handle pool, used for administrative operations
   * (as opposed to message processing).
   * @throws GatewayException if the admin handle is already in use
   */
  private JmsSession startAdminOperation()
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "startAdminOperation";
    m_apiTracer.methodEntry(method,null,MgwLog.TRACE_DEBUG);
    
    JmsSession session = null;
    
    resetHandles();
    
    // This returns null while another admin operation holds the handle, and that becomes error 201
    // below. Callers must check the session back in, which they do in a finally block.
    session = (JmsSession) m_adminOphPool.getHandle();
    if (null==session)
    {
      m_apiTracer.methodExit(method,"null handle!",MgwLog.TRACE_DEBUG);
      throw MgwUtil.GatewayException(null,201,
            "startAdminOperation: admin OPHandle already in use; link: "+m_linkName);
    }
    
    traceSession(session);
    
    m_apiTracer.methodExit(method,null,MgwLog.TRACE_DEBUG);
    return session;
  }

  
  /** 
   * Retrieves AQ and table data for the named queue, constructs and returns a new DestData instance,
   * or null if not found.
   */
  protected DestData getAQDest(DestParams dParams)
    throws GatewayException
  {
    final String method = CLASS_PREFIX + "getAQDest";
    
    if (null==dParams)
      throw MgwUtil.GatewayException(null,203,"DestParams");
    
    AQJmsDestData destD = null;
    String nativeName = dParams.getNativeName();
    m_apiTracer.methodEntry(method,nativeName,MgwLog.TRACE_DEBUG);
    
    synchronized(m_adminLock)
    {
      // The queue and queue table are looked up over the database connection behind the admin JMS
      // session. The session is checked in even if the lookup fails.
      JmsSession session = startAdminOperation();
      try
      {
        AQjmsSession jmsSess = (AQjmsSession) session.getJmsSession();
        Connection conn = jmsSess.getDBConnection();
        
        Object[] oa = retrieveQueueNTableData(conn,nativeName);
        // A null result means the queue was not found, and the method then returns null. Otherwise
        // oa[0] holds the QueueData and oa[1] the QTableData.
        if (null!=oa)
        {
          QueueData qData = (QueueData) oa[0];
          QTableData qtData = (QTableData) oa[1];
          destD=new AQJmsDestData(dParams,this,
              qData.getQueueName(),qData.getOwner(),qData.getQueueTable(),
              qtData.getPayloadObjectType(),
              true,qtData.isMultipleConsumers(),
              m_tracer);
        }
      }
      catch(JMSException jmsE)
      {
        // A JMSException is reported as gateway error 1000 with the JMS error code as its
        // argument.
        throw MgwUtil.GatewayException(jmsE,1000,jmsE.getErrorCode());
      }
      finally
      {
        session.checkin(true);
        m_apiTracer.methodExit(method,nativeName,MgwLog.TRACE_DEBUG);
      }
    }
    return destD;
  }
  

  
  //----------------------------------------------------------------------------
  // PAYLOAD SUPPORT
  //----------------------------------------------------------------------------

  /**
   * Throws a GatewayException if the destination payload type is not supported.
   * @see #isAQPayloadSupported
   */
  private void verifyAQPayloadSupported(DestData dest) throws GatewayException
  {
    AQJmsDestData jdest = (AQJmsDestData) dest;
    String payloadType = jdest.getPayloadType();
    // A null payload type counts as unsupported and is reported as error 720 with the type and the
    // queue name.
    if ( isAQPayloadSupported(payloadType) == false)
    {
      throw MgwUtil.GatewayException(null,720,
              payloadType, jdest.getDestParams().getNativeName());
    }
  }

  /**
   * Returns if the specified AQ payload type is supported. All of the JMS payload types are
   * supported as well as SYS.ANYDATA.
   */
  private boolean isAQPayloadSupported(String payloadType)
  {
    final String method = CLASS_PREFIX + "isPayloadSupported";
    boolean supported = false;

    if(null != payloadType)
    {
      // The comparison ignores case, so "sys.anydata" is accepted too.
      supported = payloadType.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
                  payloadType.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
                  payloadType.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
                  payloadType.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
                  payloadType.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE") ||
                  payloadType.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
                  payloadType.equalsIgnoreCase("SYS.ANYDATA");
    }

    if (m_apiTracer.isLevel(MgwLog.TRACE_DEBUG))
    {
      m_apiTracer.trace(method,new StringBuffer(150)
        .append("payload=").append(MgwUtil.nvl_empty(payloadType))
        .append(", supported=").append(supported)
        .toString(),MgwLog.TRACE_DEBUG);
    }
    return supported;
  }
  
  
  
  /**
   * Returns whether the (possibly wrapped) throwable is an OJMS exception with the given error number.
   */
  private boolean isOJMSError(Throwable th, int errorCode)
  {
    boolean ret = false;

    if (null != th)
    {
      if (th instanceof LinkWrapperException)
      {
        // unwrap
        th = ((LinkWrapperException) th).getWrappedException();
      }

      if (th instanceof AQjmsException)
      {
        
      ret =
        (((AQjmsException) th).getErrorNumber() == errorCode);
      }
    }
    
    return ret;
  }
  
  


  private void traceSession(JmsSession mgwSession)
  {
    final String method = CLASS_PREFIX + "traceSession";
    
    // A null session from the pools is not traced at all.
    if (mgwSession != null)
    {
      AQjmsSession jmsSession = (AQjmsSession) mgwSession.getJmsSession();

      Connection conn = null;
      try
      {
        // A failure to get the JDBC connection is only traced, and the trace then shows an empty
        // connection.
        conn = jmsSession.getDBConnection();
      }
      catch(JMSException jmse)
      {
        m_tracer.exception(jmse);
      }
      
      if (m_apiTracer.isLevel(MgwLog.TRACE_DEBUG))
      { 
        m_apiTracer.trace(method,new StringBuffer(150)
            .append("\n mgwSession=").append(MgwUtil.nvl_empty(mgwSession))
            .append("\n jmsSession=").append(MgwUtil.nvl_empty(jmsSession))
            .append("\n jdbcConnection=").append(MgwUtil.nvl_empty(conn))
            .toString(),MgwLog.TRACE_DEBUG);
      }
    }
  }
  
}

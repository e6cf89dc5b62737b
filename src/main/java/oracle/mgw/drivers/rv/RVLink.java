package oracle.mgw.drivers.rv;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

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
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;

/**
 * A Rendezvous link. Maps to a Rendezvous transport connection
 */

public class RVLink implements MsgLink 
{
  /* parameters and parameter factory of the RV link */
  private RVLinkParamsNFactory m_rvLPF;
  
  /* RV service parameter*/
  private String m_service;

  /* RV network parameter*/
  private String m_network;

  /* RV daemon parameter*/
  private String m_daemon; 

  /* RV version parameter */
  private String m_version;

  private Hashtable m_options;

  /** RV destinations, map from Destination ID to DestData, requires 
      synchronization. */
  private Hashtable m_dests = new Hashtable();

  /** The RV transport of this link */
  private TibrvTransport m_transport = null;

  /* MgwLogger, used for traces and alerts */
  private MgwLog m_logger = MgwLog.getMgwLogger();

  /* consumer map: consumerId ==> RVConsumerParams */
  private Hashtable m_consParams;

  /* producer map: producerId ==> RVProducerParams */
  private Hashtable m_prodParams;

  private Hashtable m_subscribers;
  
  /* Maximum number of OPHandles allowed. */
  private int m_maxHandles;

  /* the number of OPHandles currently started but not yet committed 
     or rolledback. */
  private int m_handleCount = 0;

  /* object used to synchronize opHandles creation and removal */
  private Object m_handleSync = new Object();

  /* an object used for synchronized access to the transport */
  private Object m_syncObj = new Object();

  /* a vector of the transport sepcific advisory listeners */
  private Vector m_tranAdvListeners = new Vector();
  
  private static final String FACILITY = "RVD";
  public final static int COMPONENT = 1024;

  /* object used for synchronization when multiple RVLinks are created. */
  private static Object c_syncObj = new Object();

  /* number of currently opened RV links */
  private static int c_rvlinkCount = 0;

  /* a flag telling if the encoding being set successfully. */
  private static boolean c_encodingSet = false;
  
  /* IntraProcess advisory message listener, only one for
     all RV links:
  */
  private static TibrvMsgCallback c_advHandler = null;
  private static boolean c_intraAdvSet = false;
  private static Vector c_intraAdvListeners = new Vector();

  /* intraprocess dispatcher, only one for multiple RVlinks. */
  private static TibrvDispatcher c_dispatcher = null;

  /**
   * Constructor for internal use
   *
   * @param params  RVLinkParamsNFactory parameters and factory of the new link
   * @param maxThreads maximum number of opHandles allowed on this RV link
   */
  RVLink(RVLinkParamsNFactory params, int maxThreads) 
    {
      m_rvLPF = params;
      m_service = params.getService();
      m_network = params.getNetwork();
      m_daemon = params.getDaemon();
      m_options = params.getOptions();
      m_maxHandles = maxThreads;
      m_consParams = new Hashtable();
      m_prodParams = new Hashtable();
      m_subscribers = new Hashtable();

      /* update number of opened RVlink */
      synchronized(c_syncObj)
	{
	  // The link is counted before it connects. This keeps the decrement in close() balanced even
	  // when the connection attempt below fails.
	  c_rvlinkCount ++;
	  if(m_logger.isTRACE_LITE(COMPONENT))
	    m_logger.trace(FACILITY, (new StringBuffer()).append("created a new RVLink: ").
			 append(m_rvLPF.getName()).
			 append(", total number of RVlinks: ").
			 append(c_rvlinkCount).toString(),MgwLog.TRACE_LITE,COMPONENT);
	}								 

      // A failed connection is only logged, so the link exists even without a usable transport.
      // getProducer() and subscribe() check the connection and retry it before they use the
      // transport.
      try
	{
	  makeConnection();
	}
      catch(GatewayException ge)
	{
	  m_logger.logMsgEx(FACILITY, 900, m_rvLPF.getName(), ge);
	}
    }

  /**
   * Close the link. Destroys the transport and, when the last link
   * is closed, the advisory dispatcher and the tibrv machinery.
   */
  public void close()
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, (new StringBuffer()).append("entering close ").append(m_rvLPF.getName()).toString(),
		     MgwLog.TRACE_LITE, COMPONENT);
      // The transport is destroyed under the same lock that makeConnection() and checkConnection()
      // use to read and replace it.
      synchronized(m_syncObj)
	{
	  if(m_transport != null)
	    m_transport.destroy();
	}
      synchronized(c_syncObj)
	{
	  c_rvlinkCount --;
	  if(m_logger.isTRACE_LITE(COMPONENT))
	    m_logger.trace(FACILITY, (new StringBuffer()).append("closed RVLink: ").
			 append(m_rvLPF.getName()).
			 append(", total number of RVlinks: ").
			 append(c_rvlinkCount).toString(),MgwLog.TRACE_LITE,COMPONENT);
				 
	  // Only the last open link tears down the shared dispatcher and the Tibrv machinery. The next
	  // makeConnection() then finds Tibrv invalid and rebuilds the shared state.
	  if(c_rvlinkCount == 0)
	    {
	      if(c_dispatcher != null)
		{
		  c_dispatcher.destroy();
		  if(m_logger.isTRACE_LITE(COMPONENT))
		    m_logger.trace(FACILITY, "destroyed the advisory dispatcher.", 
				 MgwLog.TRACE_LITE, COMPONENT);
		}

	       /* close tibrv */
	      if(Tibrv.isValid())
		{
		  try
		    {
		      Tibrv.close();
		      if(m_logger.isTRACE_LITE(COMPONENT))
			m_logger.trace(FACILITY, "closed tibrv machinery.", 
				     MgwLog.TRACE_LITE, COMPONENT);
		    }
		  catch(TibrvException te)
		    {
		      m_logger.logMsgEx(FACILITY, 900, m_rvLPF.getName(), te);
		    }
		}
	    }
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, (new StringBuffer()).append("leaving close ").append(m_rvLPF.getName()).toString(),
		     MgwLog.TRACE_LITE, COMPONENT);
    }

  /**
   * Get details about this link
   *
   * @return the link parameters of this link
   */
  public MsgLinkParamsNFactory getLinkParamsNFactory() 
    {
      return m_rvLPF;
    }

  /**
   * Apply new link parameters
   *
   */
  public void alterLinkParams(MsgLinkParamsNFactory params) 
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, (new StringBuffer()).append("entering alterLinkParams ").
		     append(params.getName()).toString(),
		     MgwLog.TRACE_LITE, COMPONENT);

      // Parameters of another link type are logged with 204 and ignored.
      if(! (params instanceof RVLinkParamsNFactory)) 
	{
	  m_logger.logMsg(FACILITY, 204, "MsgLinkParamsNFactory", "RVLinkParamsNFactory");
	  return;
	}
      
      m_rvLPF = (RVLinkParamsNFactory)params;
      m_service = m_rvLPF.getService();
      m_network = m_rvLPF.getNetwork();
      m_daemon = m_rvLPF.getDaemon();
      m_options = m_rvLPF.getOptions();
      try
	{
	  // makeConnection() replaces only an invalid transport, so the old one is destroyed first;
	  // the running subscribers then listen on the new one.
	  synchronized(m_syncObj)
	    {
	      if(m_transport != null)
		m_transport.destroy();
	    }
	  makeConnection();
	  Object[] consIds = m_subscribers.keySet().toArray();
	  for(int i = 0; i < consIds.length; i++)
	    {
	      unsubscribe((String)consIds[i]);
	      subscribe((String)consIds[i]);
	    }
	}
      catch(GatewayException ge)
	{
	  m_logger.logMsgEx(FACILITY, 900, m_rvLPF.getName(),ge);
	}

      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, (new StringBuffer()).append("leaving alterLinkParams ").
		     append(params.getName()).toString(),
		     MgwLog.TRACE_LITE, COMPONENT);
    }

  /* Check the connection of this link is still valid or not */
  private boolean checkConnection()
    {
      // Reading under the lock means the check sees the transport most recently assigned by
      // makeConnection() or destroyed by close().
      boolean connected;
      synchronized(m_syncObj)
	{
	  connected = (m_transport != null) && m_transport.isValid();
	}
      return connected;
    }

  /** Connect to the RV system*/
  private void makeConnection() throws GatewayException
    {
      try
      	{
	  // Process-wide setup runs under the class lock so that links connecting at the same time
	  // open Tibrv and create the shared handler and dispatcher only once. The transport is built
	  // afterwards under this link's own lock, and the two locks are never held together.
	  synchronized(c_syncObj)
	    {

	      /* start tibrv machiniry it is not started */
	      if(!Tibrv.isValid())
		{
		  // Reaching this call means no Tibrv session is open: either this is the first link, or
		  // close() shut the machinery down when the last link went away. Everything in the static
		  // fields belongs to the earlier session, so the flags are cleared to make the steps
		  // below set up the encoding, advisory handler, intra-process listeners and dispatcher
		  // again.
		  Tibrv.open(2); 
		  // make sure things are reset when Tibrv is AWOL
		  c_encodingSet = false;
		  c_advHandler = null;
		  c_intraAdvSet = false;
		  if(c_dispatcher != null)
		    {
		      c_dispatcher.destroy();
		      c_dispatcher = null;
		    }

		  if(m_logger.isTRACE_LITE(COMPONENT))
		    m_logger.trace(FACILITY, "start tibrv machinery.", 
				 MgwLog.TRACE_LITE, COMPONENT);
		}

	      /** setting encoding scheme:*/
	      String code = System.getProperty("oracle.mgw.tibrv.encoding");
	      // The encoding is applied at most once per Tibrv session, and only when the property is
	      // set. An unsupported name throws 910 and leaves the flag false, so the next connection
	      // attempt tries again.
	      if (code != null && !c_encodingSet)
		{
		  try
		    {
		      TibrvMsg.setStringEncoding(code);
		      c_encodingSet = true;

		      if(m_logger.isTRACE_LITE(COMPONENT)) 
			{
			  m_logger.trace(FACILITY, (new StringBuffer()).append("set RV encoding to ").
				       append(code).toString(),
				       MgwLog.TRACE_LITE, COMPONENT);
			}
		    } //try
		  catch(UnsupportedEncodingException se )
		    {
		      throw MgwUtil.GatewayException(se, 910, code);
		    }
		}//if


	      /** setting the System advisory message handler*/
	      if(c_advHandler == null)
		{
		  String className = System.getProperty("oracle.mgw.tibrv.advMsgCallback");
		  if(className != null)
		    {
		      Object obj = MgwUtil.getObjInstance(className);
		      if(!(obj instanceof TibrvMsgCallback))
			{
			  throw MgwUtil.GatewayException(null, 912, className);
			}
		      c_advHandler = (TibrvMsgCallback)obj;
		      if(m_logger.isTRACE_LITE(COMPONENT)) 
			{
			  m_logger.trace(FACILITY, (new StringBuffer()).append("set advisory msg handler to ").
				       append(className).toString(),
				       MgwLog.TRACE_LITE, COMPONENT);
			}
		    }
		  else
		    {
		      c_advHandler = new RVAdvisoryHandler();
		      if(m_logger.isTRACE_LITE(COMPONENT)) 
			m_logger.trace(FACILITY, "set advisory msg handler to the default", 
				     MgwLog.TRACE_LITE, COMPONENT);
		    }
		}
	      
	      /* Setting up all system-wide advisory topic listeneres */
	      String advStr = System.getProperty("oracle.mgw.tibrv.intraProcAdvSubjects");
	      // Subjects are separated by colons, so "A:B" yields two listeners; StringTokenizer skips
	      // empty tokens, so "A::B" also yields two. A subject that fails is logged with 911 and
	      // skipped. The flag is still set, so failed subjects are not retried until Tibrv is
	      // reopened.
	      if(advStr != null && !c_intraAdvSet)
		{
		  StringTokenizer st = new StringTokenizer(advStr, ":");
		  while(st.hasMoreTokens())
		    {
		      String advTopic = st.nextToken();
		      try
			{
			  TibrvListener advListener = new TibrvListener(Tibrv.defaultQueue(),
								 c_advHandler,
								 Tibrv.processTransport(),
								 advTopic,
								 null);
			  if(m_logger.isTRACE_LITE(COMPONENT))
			    m_logger.trace(FACILITY, (new StringBuffer()).append("listening on system advisory topic: ").
					 append(advTopic).toString(),
					 MgwLog.TRACE_LITE, COMPONENT);
			  c_intraAdvListeners.add(advListener);
			}//try
		      catch(TibrvException ae) 
			{
			  m_logger.logMsgEx(FACILITY, 911, advTopic, ae);
			} //catch
		    } //while
		  
		  c_intraAdvSet = true;

		} //if

	      /* starting an TibrvDispatcher to make intraprocess advisory handling
		 asynchronous.
	      */
	      if(c_dispatcher == null)
		{
		  c_dispatcher = new TibrvDispatcher("MGW_Intraproc_Adv_Dispatcher",
						     Tibrv.defaultQueue());
		  if(m_logger.isTRACE_LITE(COMPONENT))
		    m_logger.trace(FACILITY, "started advisory dispachter.", 
				 MgwLog.TRACE_LITE, COMPONENT);
		}
	    }

	  /* making connection with the tibrv serivce, network, and daemon: 
	  */
	  synchronized(m_syncObj)
	    {
	      // A transport that is still valid is reused unchanged. Only a missing or invalid one is
	      // destroyed and replaced.
	      if(m_transport == null || (!m_transport.isValid()))
		{
		  if(m_transport != null)
		    m_transport.destroy();
		  
		  m_transport =  
		    new TibrvRvdTransport(m_service, m_network, m_daemon);
		  // The listeners in this list were bound to the old transport. They are dropped here and
		  // recreated below from RV_ADVSUBJECTS against the new one.
		  m_tranAdvListeners.clear();
		  if(m_logger.isTRACE_LITE(COMPONENT))
		    m_logger.trace(FACILITY, (new StringBuffer()).append("creating tibrv transport: ").
				 append("service:").append(m_service).
				 append(" network:").append(m_network).
				 append(" daemon:").append(m_daemon).
				 append(" for link: ").append(m_rvLPF.getName()).toString(),
				 MgwLog.TRACE_LITE, COMPONENT);
		  
		  /* add a name to this transport session: */
		  m_transport.setDescription(m_rvLPF.getName()); 
		  
		  /* setting up transport specific advisory topic listener for this link.*/
		  String advStr = null;
		  // The link options may be null. Per-link advisory subjects come from the RV_ADVSUBJECTS
		  // option, separated by colons like the system property; a failing subject is logged with
		  // 911 and skipped.
		  if(m_options != null)
		    {
		      advStr = (String)m_options.get("RV_ADVSUBJECTS");
		    }
		  if(advStr != null)
		    {
		      StringTokenizer st = new StringTokenizer(advStr, ":");
		      while(st.hasMoreTokens())
			{
			  String advTopic = st.nextToken();
			  try
			    {
			      /* using m_transport not Tibrv.processTransport() */
			      TibrvListener linkAdvListener = new TibrvListener(Tibrv.defaultQueue(),
								       c_advHandler, 
								       m_transport,
								       advTopic,
								       null);
			      m_tranAdvListeners.add(linkAdvListener);
			      if(m_logger.isTRACE_LITE(COMPONENT))
				m_logger.trace(FACILITY, (new StringBuffer()).
					 append("listening on transport specific advisory topic: ").
					 append(advTopic).append(" for link ").
					 append(m_rvLPF.getName()).toString(),
					 MgwLog.TRACE_LITE, COMPONENT);
			    }//try
			  catch(TibrvException ae) 
			    {
			      m_logger.logMsgEx(FACILITY, 911, advTopic, ae);
			    } //catch
			} //while
		    } //if
		} //if
	  } //sync. block
	} //try
      catch(TibrvException te)
	{
	  throw MgwUtil.GatewayException(te, 900, m_rvLPF.getName());
	} //catch
      return;
    }
      
  /**
   * Check whether this link supports message logging function.
   * This link supports no logging at all.
   * 
   * @return 0, no logging supported
   */
  public int loggingSupport()
    {
      // Because 0 is returned, the agent should not call the log-set methods. registerLogSet() and
      // startLogOperation() fail with 201, while unregisterLogSet() only logs, so cleanup paths do
      // not throw.
      return 0;
    }

  /**
   * Register an extern logging table and related parameters
   * the link will use
   *
   * @throws GatewayException,should never be called since this
   *     link doesn't support logging
   */
   public LogIdSet registerLogSet(int whichLog, String subName, String subGuid)
     throws GatewayException
   {
     throw MgwUtil.GatewayException(null, 201,
	       "TIBRV does not support logging." + 
	       "registerLogSet() is called.");
   }

   /**
    * Disassociate the log set with this consumer.
    * Exception is intenionally kept away here.
    *
    * @param idSet the log set associated with this consumer
    */
   public void unregisterLogSet(LogIdSet idSet)
   {
     m_logger.logMsg(FACILITY,201,
	"TIBRV does not support logging."+
	"unregisterLogSet is called.");
   }

  /**
   * Return a OPHandle for the agent to use if it
   * decides to commit the log table, logTable should not see
   * this operation
   *
   * @return an OPHandle to commit or rollback
   * @throws GatewayException, should never be called since this link
   *     doesn't support logging
   */
  public OPHandle startLogOperation() throws GatewayException
    {
      throw MgwUtil.GatewayException(null,201,
	     "TIBRV does not support logging." + 
	     "startLogOperation is called.");
    }

  /**
   * Create a MesageID obj from its byte representaion
   */
  public MessageID makeMessageID(byte[] mid) throws GatewayException
    {
      return RVMessageID.makeRVMsgID(mid);
    }
 
  /**
   * Get the number of outstanding messages for a specific consumer
   * on this link.
   */
  public int getMsgCount(String consId) throws GatewayException
    {
      if(m_logger.isTRACE_HIGH(COMPONENT)) 
	m_logger.trace(FACILITY, "entering getMsgCount ",MgwLog.TRACE_HIGH, COMPONENT);
      /* get the subscriber for this consumer: */
      RVSubscriber sub = (RVSubscriber)m_subscribers.get(consId);
      // Counts exist only for consumers that have a running subscriber, that is, after subscribe()
      // and before unsubscribe().
      if(sub == null)
	{
	  throw MgwUtil.GatewayException(null, 201, "subscriber for get polling does not exist:"+ consId);
	}
       if(m_logger.isTRACE_HIGH(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving getMsgCount ", MgwLog.TRACE_HIGH, COMPONENT);
       return  sub.getCount();
    }

  /**
   * Register a destination as to be used by this connection causing
   * any resources required by the agent to work with that destination
   * to be allocated.
   *
   * @param   dest  the Destination Parameter
   * @return  the DestData for this Destination Params
   * @throws GatewayException
   *
   */
  public DestData registerDestination(DestParams dest) throws GatewayException
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, (new StringBuffer()).append("entering registerDestination ").
		     append(dest.getDestID()).toString(),
		     MgwLog.TRACE_LITE, COMPONENT);
      DestData rdata;
      synchronized(m_dests)
	{
	  // A duplicate destination ID is logged, but the new DestData still replaces the old one, so
	  // the latest registration wins.
	  if(m_dests.containsKey(dest.getDestID()))
	    {
	      m_logger.logMsg(FACILITY, 200, 
			    (new StringBuffer()).append("destination already registered:").
			    append(dest.getDestID()).toString());
	    }
	  rdata = new DestData(dest, this, false, true);
	  m_dests.put(dest.getDestID(),rdata);
	  if(m_logger.isTRACE_LITE(COMPONENT)) 
	    m_logger.trace(FACILITY, "leaving registerDestination ",MgwLog.TRACE_LITE, COMPONENT);
	}
      return rdata;
    }
  
  /**
   * Removes a destination from the list of registered destinations.
   */
  public void unregisterDestination(DestData dest)
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, (new StringBuffer()).append("entering unregisterDestination ").
		     append(dest.getDestID()).toString(),
		     MgwLog.TRACE_LITE, COMPONENT);
      synchronized(m_dests)
	{
	  if(m_dests.remove(dest.getDestID())== null)
	    {
	      m_logger.logMsg(FACILITY, 201, 
			    (new StringBuffer()).append("destination not registered: ").
			    append(dest.getDestID()).toString());
	    }
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving unregisterDestination ",MgwLog.TRACE_LITE, COMPONENT);
    }
  
  /**
   * Return a new, started OperationHandle - which 
   * represents a new transaction. 
   *
   * @return  OPHandle, a handle to the new operation
   * @throws GatewayException
   */
  public OPHandle startOperation() throws GatewayException
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering startOperation ",MgwLog.TRACE_LITE, COMPONENT);
      //synchronized to keep the handle count consistent:
      synchronized(m_handleSync)
	{
	  // The number of open operations is capped at m_maxHandles. Each startOperation() must be
	  // matched by exactly one commit() or rollback(), because only those decrement the count.
	  if(m_handleCount >= m_maxHandles)
	    throw MgwUtil.GatewayException(null, 201, "too many opHandles");
	  m_handleCount ++;
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving startOperation ",MgwLog.TRACE_LITE, COMPONENT);
      return(new RVOPHandle());
    }

  /**
   * Commit all changes associated with a given operation
   *
   * @param oph the OperationHandle to commit
   * @throws GatewayException, FataException
   */
  public void  commit(OPHandle oph) throws GatewayException, FatalException
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering commit ",MgwLog.TRACE_LITE, COMPONENT);
      ((RVOPHandle)oph).commit();
      /* decrement handle count */
      synchronized(m_handleSync)
	{
	  // The count is decremented only after the handle has committed without throwing. A count
	  // already at zero means more commits or rollbacks than started operations; this is reported
	  // as 201 rather than letting the count go negative.
	  if(m_handleCount <= 0)
	    throw MgwUtil.GatewayException(null, 201, "opHandle count error");
	  m_handleCount --;
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving commit ",MgwLog.TRACE_LITE, COMPONENT);
    }

  /**
   * Rollback all changes made by this operation
   *
   * @param oph the OperationHandle to rollback on
   */
  public void  rollback(OPHandle oph) throws GatewayException, FatalException
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering rollback ",MgwLog.TRACE_LITE, COMPONENT);
      ((RVOPHandle)oph).rollback();
       /* decrement handle count */
      synchronized(m_handleSync)
	{
	  // Same rule as in commit(): the decrement happens only after the handle's rollback returned
	  // normally.
	  if(m_handleCount <= 0)
	    throw MgwUtil.GatewayException(null, 201, "opHandle count error");
	  m_handleCount --;
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving rollback", MgwLog.TRACE_LITE, COMPONENT);
    }
  
  /**
   * Register a new Consumer.
   *
   * @param consId String, the unique ID the agent uses to refer to a this algorithm
   * @param dest, the agent's reference to a queue on this link
   * @param subname, User defined subscriber name, only for TIBCO 
   * @param filter String, a string to filter incoming messages at the link level 
   *     Link dependent.
   * @param transformation String, a agent chosen algorithm for transforming the message
   *      at the link level. Link dependent.
   * @param isBrowser flag tells if this consumer is a browser consumer
   * @param options Hashtable, name/value data used by link to 
   *      initialize queue/topic connections.   
   */ 
  public void registerConsumer(String consId, DestData dest, String subname,
			       String filter, String transformation,
			        boolean isBrowser, Hashtable options)
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering registerConsumer ",MgwLog.TRACE_LITE, COMPONENT);
      RVConsumerParams consInfo = new RVConsumerParams(consId, dest, subname, filter,
						       transformation, isBrowser, options);
      synchronized(m_consParams)
	{
	  // Unlike destinations, a duplicate consumer ID is logged and the first registration is kept.
	  if(m_consParams.containsKey(consId))
	    {
	      m_logger.logMsg(FACILITY, 201, 
			(new StringBuffer()).append("consumer ID already registered: ").
			append(consId).toString());
	    }
	  else
	    {
	      m_consParams.put(consId, consInfo);
	    }
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving registerConsumer ",MgwLog.TRACE_LITE, COMPONENT);
    }

  /**
   * Register a new Producer.
   *
   * @param prodId, a unique ID the agent uses to refer to a this algorithm: 
   * @param dest, the agent's reference to a queue on this link
   * @param transformation, a agent chosen algorithm for transforming the message:
   *      at the link level. Link dependent.
   * @param options, name/value data used by link to initialize queue/topic 
   *      connections.  
   */
  public void registerProducer(String prodId, DestData dest, 
				 String transformation, Hashtable options)
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering registerProducer ",MgwLog.TRACE_LITE, COMPONENT);
      RVProducerParams prodInfo = new RVProducerParams(prodId, dest, transformation, options);
      synchronized(m_prodParams)
	{
	  // A duplicate producer ID is logged and the first registration is kept.
	  if(m_prodParams.containsKey(prodId))
	    {
	      m_logger.logMsg(FACILITY, 201, 
			(new StringBuffer()).append("producer ID already registered: ").
			append(prodId).toString());
	    }
	  else
	    {
	      m_prodParams.put(prodId, prodInfo);
	    }
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving registerProducer ",MgwLog.TRACE_LITE, COMPONENT);
    }

  /**
   * Alter a consumer's options.
   *
   * @param consId, a unique ID the agent uses to refer to a this consumer.
   * @param filter, a string to filter incoming messages at the link level,
   *     Link dependent.
   * @param transformation, a agent chosen algorithm for(maybe) transforming the message
   *      at the link level, Link dependent.
   * @param options, name/value data used by link to initialize queue/topic 
   *       connection.  
   */
  public void alterConsumer(String consId, String filter, 
			   String transformation, Hashtable options)
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering alterConsumer ",MgwLog.TRACE_LITE, COMPONENT);
      synchronized(m_consParams)
	{
	  RVConsumerParams consInfo = (RVConsumerParams)m_consParams.get(consId);
	  if(consInfo == null)
	    {
	      m_logger.logMsg(FACILITY, 201, 
			   (new StringBuffer()).append("consumer to alter does not exist: ").
			   append(consId).toString());
	    }
	  else
	    {
	      // Only the options are stored here. A running subscriber keeps its old options until
	      // updateSub() is called for this consumer.
	      consInfo.setOptions(options);
	    }
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving alterConsumer ",MgwLog.TRACE_LITE, COMPONENT);
    }
  
  
  /**
   * Alter a producer's options.
   *
   * @param prodId, a unique ID the agent uses to refer to a this producer
   * @param transformation, a agent chosen algorithm for transforming the message
   *      at the link level. Link dependent.
   * @param options, name/value data used by link to initialize queue/topic connection.  
   */
  public void alterProducer(String prodId, 
			   String transformation, Hashtable options)
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering alterProducer ",MgwLog.TRACE_LITE, COMPONENT);
      synchronized(m_prodParams)
	{
	  RVProducerParams prodInfo = (RVProducerParams)m_prodParams.get(prodId);
	  if(prodInfo == null)
	    {
	      m_logger.logMsg(FACILITY, 201, 
			   (new StringBuffer()).append("producer to alter does not exist: ").
			   append(prodId).toString());
	    }
	  else
	    {
	      prodInfo.setOptions(options);
	    }
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving alterProducer ",MgwLog.TRACE_LITE, COMPONENT);
    }
  
  /**
   * Unregister a consumer
   *
   * @param consId, a unique ID the agent uses to refer to a this consumer 
   */
  public void unregisterConsumer(String consId)
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering unregisterConsumer ",MgwLog.TRACE_LITE, COMPONENT);
      // Only the registration is removed here. A subscriber started for this ID stays in
      // m_subscribers until unsubscribe() is called.
      if(m_consParams.remove(consId) == null)
	{
	  m_logger.logMsg(FACILITY, 201, 
			(new StringBuffer()).append("consumer to unregister does not exist: ").
			append(consId).toString());
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving unregisterConsumer ",MgwLog.TRACE_LITE, COMPONENT);
    }
  
  /**
   * Unregister a producer
   *
   * @param prodId, a unique ID the agent uses to refer to a this producer 
   */
  public void unregisterProducer(String prodId)
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering unregisterProducer ",MgwLog.TRACE_LITE, COMPONENT);
      if(m_prodParams.remove(prodId)==null)
	{
	  m_logger.logMsg(FACILITY, 201, 
			(new StringBuffer()).append("producer to unregister does not exist: ").
			append(prodId).toString());
	}
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving unregisterProducer ",MgwLog.TRACE_LITE, COMPONENT);
    }

  /**
   * Create a new instance of a previously registered MsgConsumer
   *
   * @param consID the non-null identifier used at registration time
   * @param oph the opHandle to use with this consumer
   *
   * @return the MsgConsumer interface
   * @throws GatewayException
   */
  public MsgConsumer getConsumer(String consID, OPHandle oph) 
    throws GatewayException
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering getConsumer ",MgwLog.TRACE_LITE, COMPONENT);
      /* get the existing subscriber for this consumer: */
      RVSubscriber sub = (RVSubscriber)m_subscribers.get(consID);
      if(sub == null)
	{
	  throw MgwUtil.GatewayException(null, 201, "subscriber does not exist:"+ consID);
	}
      // The consumer is attached to the handle, so committing or rolling back that handle also
      // covers this consumer's work.
      RVMsgConsumer consumer = sub.createConsumer();
      ((RVOPHandle)oph).addConsumer(consumer);
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving getConsumer ",MgwLog.TRACE_LITE, COMPONENT);
      return consumer;
    }

  /**
   * Create a new instance of a previously registered MsgProducer
   *
   * @param prodID the unique ID used at registration time for this producer
   * @param oph the matching OperationHandle
   *
   * @return the MsgProducer Interface
   */
  public MsgProducer getProducer(String prodID, OPHandle oph) 
    throws GatewayException
  {
    if(m_logger.isTRACE_LITE(COMPONENT)) 
      m_logger.trace(FACILITY, "entering getProducer ",MgwLog.TRACE_LITE, COMPONENT);
    // The producer keeps the transport it is given here. Reconnecting first ensures it gets a
    // valid one, and a transport rebuilt later does not reach producers that already exist.
    if(!checkConnection())
      makeConnection();
    RVProducerParams prodInfo = (RVProducerParams)m_prodParams.get(prodID);
    if(prodInfo == null)
      {
	throw MgwUtil.GatewayException(null, 201, 
			(new StringBuffer()).append("producerId does not exist: ").
			append(prodID).toString());
      }

    RVMsgProducer producer = new RVMsgProducer(m_transport, 
					       prodInfo.getDestNativeName(), 
					       prodInfo.getWithAQProp(), 
					       prodInfo.getTestBadMsg(),
					       prodInfo.getCheckBadMsg());
    ((RVOPHandle)oph).addProducer(producer);
    if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving getProducer ",MgwLog.TRACE_LITE, COMPONENT);
    return producer;
  }

  /** 
   * Send a message.
   *
   * @param msg the Message to send
   * @param pr the MsgProducer to use to send this message.
   *
   * @return the MessageID which is unique to (agent,link)
   * @throws MessageException, GatewayException
   */ 
  public MessageID send(Message msg, MsgProducer pr)
    throws MessageException, GatewayException
  {
    // Only producers created by this link can send; any other type fails with 204.
    if(pr instanceof RVMsgProducer)
      return ((RVMsgProducer)pr).send(msg);
    else
      throw MgwUtil.GatewayException(null, 204,"MsgProducer","RVMsgProducer");
  }
  
  /**
   * Receive a Message through the given consumer.
   *
   * @param cons the consumer to read the message on
   * @return the message
   * @throws GatewayException, MessageException, FatalException
   */
  public Message receive(MsgConsumer cons)
    throws MessageException, GatewayException, FatalException
  {
    // Only consumers created by this link can receive; any other type fails with 204.
    if(cons instanceof RVMsgConsumer)
      {
	return ((RVMsgConsumer)cons).receive();
      }
    else
      {
	throw MgwUtil.GatewayException(null, 204,"MsgConsumer","RVMsgConsumer");
      }
  }

  /**
   * Receive a particular message from the queue. Not implemented since
   * tibrv does not allow for this.
   *
   */
  public Message receive(MsgConsumer cons, MessageID mid)
    throws MessageException, GatewayException, FatalException
    {
      throw MgwUtil.GatewayException(null,201, "TIBRV does not support "+
			 "receive by msgid.");
    }
  
  
  /**
   * Remove the message from the queue associated with the given 
   * consumer.  This is used by the agent when the 
   * message is determined to be non processable.
   *
   * @param oph the OPHandle to use to remove the message
   * @param consId the consumer from which to remove the message
   * @param mid the message id to remove
   * @return if the msg is successfully removed
   * @throws GatewayException, FatalException
   */
  public boolean removeMsg(OPHandle oph, String consId, MessageID mid) 
    throws GatewayException, FatalException
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering removeMsg ",MgwLog.TRACE_LITE, COMPONENT);
      RVSubscriber sub = (RVSubscriber)m_subscribers.get(consId);
      if(sub == null)
	{
	  throw MgwUtil.GatewayException(null, 201, "subscriber does not exist:"+ consId);
	}
      RVOPHandle rvOph = (RVOPHandle)oph;
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving removeMsg ",MgwLog.TRACE_LITE, COMPONENT);
      return rvOph.removeMsg(mid, sub);
    }
  
  /**
   * Move the message to the exception queue specified, using the
   * destination's native name as the subject.
   * 
   */
  public MessageID moveToExceptionQueue(OPHandle oph,
					String consId, 
					DestData dest,
					MessageID mid)
    throws GatewayException, FatalException
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering moveToExceptionQueue ",MgwLog.TRACE_LITE, COMPONENT);
      // The target destination must be registered on this link. Its native name becomes the
      // subject under which the message is moved.
      if(!m_dests.containsKey(dest.getDestID()))
	{
	  throw MgwUtil.GatewayException(null,201, "destination not registered: " + 
			     dest.getDestID());
	}
      String subject = dest.getDestParams().getNativeName();
      RVSubscriber sub = (RVSubscriber)m_subscribers.get(consId);
      if(sub == null)
	{
	  throw MgwUtil.GatewayException(null, 201, "subscriber does not exist:"+ consId);
	}
      RVOPHandle rvOph = (RVOPHandle)oph;
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving moveToExceptionQueue ",MgwLog.TRACE_LITE, COMPONENT);
      return rvOph.moveMessage(subject, mid, sub);
    }
 
 /**
   * This is much like move to exception queue. It takes a given non-processable
   * message and rewrites it to a given queue which is called the exception
   * queue. Not implemented since TIBRV does not support this.
   *
   */
  public MessageID sendToExceptionQueue(OPHandle oph,
					DestData dest,
					Message msg)
    throws GatewayException, FatalException
    {
      throw MgwUtil.GatewayException(null, 201, 
                "TIBRV does not support sendToExceptionQueue.");
    }
  
  /**
   * methods which follow here are tibrv specific
   */
   

  /**
   * Start a new subscriber for the given consumer id:
   * Must be performed for both stream and reliable consumers
   */
  public void subscribe(String consId) throws GatewayException
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering subscribe",MgwLog.TRACE_LITE, COMPONENT);
      /* if the transport is not valid, try to make a new connection: */
      if(!checkConnection())
	makeConnection();
      // A consumer must be registered before it can subscribe. Each consumer ID can have only one
      // subscriber; a second subscribe() fails with 201 until unsubscribe() removes the first.
      RVConsumerParams consInfo = (RVConsumerParams)m_consParams.get(consId);
      if(consInfo == null)
	{
	  throw MgwUtil.GatewayException(null, 201, 
			    (new StringBuffer()).append("consumer does not exist: ").
			    append(consId).toString());       
	}
      if(m_subscribers.containsKey(consId))
	{
	  throw MgwUtil.GatewayException(null,201,
			    "subscriber already exists: "+ consId);
	}
      
      /* get details for the new sub: */
      String nativeName = consInfo.getDestNativeName();
      RVSubscriber sub = new RVSubscriber(consInfo.getSubName(),
					  nativeName,
					  m_transport,
					  consInfo.getOptions(), 
					  m_maxHandles);
      m_subscribers.put(consId,sub);
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving subscribe.",MgwLog.TRACE_LITE, COMPONENT);
    }

  /**
   * Unsubscribe for the given consumer id:
   *
   */
  public void unsubscribe(String consId) throws GatewayException
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering unsubscribe",MgwLog.TRACE_LITE, COMPONENT);
      /* get the subscriber: */
      RVSubscriber sub = (RVSubscriber)m_subscribers.remove(consId);
      if(sub != null)
	  sub.destroy();
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving unsubscribe.",MgwLog.TRACE_LITE, COMPONENT);
    }

  /**
   * alter the options of an existing subscriber.
   *
   */
  public void updateSub(String consId) throws GatewayException
    {
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "entering updateSub.",MgwLog.TRACE_LITE, COMPONENT);
      /* get the consumer info: */
      RVConsumerParams consInfo = (RVConsumerParams)m_consParams.get(consId);
      if(consInfo == null)
	{
	  throw MgwUtil.GatewayException(null, 201, 
                            (new StringBuffer()).append("consumer does not exist: ").
			    append(consId).toString());       
	}
      /* now update the sub options: */
      RVSubscriber sub = (RVSubscriber)m_subscribers.get(consId);
      if(sub == null)
	{
	  throw MgwUtil.GatewayException(null, 201, "subscriber does not exist:"+ consId);
	}
      
      // The options come from the consumer registration, so alterConsumer() must run first for any
      // change to take effect here.
      sub.setOptions(consInfo.getOptions());
      if(m_logger.isTRACE_LITE(COMPONENT)) 
	m_logger.trace(FACILITY, "leaving updateSub.",MgwLog.TRACE_LITE, COMPONENT);
    }
  

  /**
   * Events from the agent are ignored by this link.
   */
  public void handleEvent(Event event)
    {}

  /** Destroys the shared intraprocess advisory dispatcher, if any.
   */
  public static void destroy()
    {
      // Only the shared dispatcher is destroyed here. Transports and the Tibrv machinery are left
      // to close().
      if(c_dispatcher != null)
	c_dispatcher.destroy();
    }
}

/*
 * Turns configuration notification messages read from the SYS.Mgw_Config_Queue into calls on a
 * NotifHandler, supplying the initLoop, createMsgSrc, handleMessage and noMessageAvailable methods
 * for its NotificationProcessor base. handleMessage switches on the message's action code and
 * hands the message to one private command method per action. Most command methods read named
 * attributes from the message's attribute Hashtable through AdminUtil and turn the message GUID
 * bytes into a hex string. The link, subscriber and schedule commands first build a parameter
 * object in a getXXXInfo method, then pass it to the handler. The handler in m_notifHandler must
 * be set, by constructor or setNotifHandler, before initLoop runs.
 */
package oracle.mgw.admin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.mgw.admin.sqlj.MgwNotifMsg;
import oracle.mgw.common.DBParams;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.MGWException;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.SchParams;
import oracle.mgw.common.SubParams;
import oracle.mgw.drivers.aq.AQLinkParamsNFactory;
import oracle.mgw.drivers.mq.MQLinkParamsNFactory;
import oracle.mgw.drivers.rv.RVLinkParamsNFactory;
import oracle.mgw.engine.Agent;
import oracle.mgw.engine.NotifHandler;

/**
 * The ConfigNotifier is responsible for processing messages from the MGW Admin package. It reads
 * messages from the MGW configuration notification queue SYS.Mgw_Config_Queue and calls NotifHandler 
 * methods in response to configuration notifications.
 */
public class ConfigNotifier
    extends NotificationProcessor
{
  /**
   * Timeout handed to the NotificationProcessor constructor; both constructors pass it, so every
   * instance shares it.
   */
  public static final Integer TIMEOUT = new Integer(3);

  /**
   * Constructor - without a NotifHandler; it must be set with setNotifHandler
   *
   * @param db  DBParams
   * @param agent  the MGW Agent
   */
  public ConfigNotifier(DBParams db, Agent agent)
  {
    // Leaves the handler null, so initLoop fails with error 201 until setNotifHandler has been
    // called.
    this(db, null, agent);
  }

  /**
   * Constructor
   *
   * @param db  DBParams
   * @param handler  process the notifications
   * @param agent  the MGW Agent
   */
  public ConfigNotifier(DBParams db, NotifHandler handler, Agent agent)
  {
    // The base class gets the shared TIMEOUT and the name used for this processor, along with the
    // database parameters, handler and agent.
    super(db, handler, agent, TIMEOUT, false, "ConfigNotifier", 
          64);

    // Only the presence of this system property is tested; whatever value it holds, it turns the
    // idle timeout off.
    String notimeoutProp = 
      System.getProperty("oracle.mgw.notifier.no_idle_timeout");
    // Example: with the property unset the timeout comes from MgwConstants.connIdleTimeout(); with
    // it set, m_idleTimeout is -1.
    if(notimeoutProp != null)
      m_idleTimeout = -1;
    else
      m_idleTimeout = MgwConstants.connIdleTimeout();
    
    // The chosen value, -1 included, is kept in m_idleTimeout and also passed to the base class.
    super.setIdleTimeout(m_idleTimeout);
  }
  
  /**
   * Set the NotifHandler
   *
   * @param handler
   */
  public void setNotifHandler(NotifHandler handler)
  {
    // Replaces any handler given earlier; it takes effect for messages handled after this point,
    // and the trace is written only at debug level.
    m_notifHandler = handler;
    if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
      m_tracer.trace("NotifHandler set", MgwLog.TRACE_DEBUG);
  }

  protected void initLoop()
    throws SQLException, MgwAdminException
  {
    // The base initialisation runs first, and the missing-handler check follows, so a null handler
    // is reported only when the loop starts, not at construction.
    super.initLoop();
    if (m_notifHandler == null)
      throw new MgwAdminException(201, 
                                  "NotifHandler has not been set.");
  }

  protected DBMsgSrc createMsgSrc(Connection conn, boolean response)
    throws SQLException, MgwAdminException
  {
    // Reads from the configuration queue over the connection returned by getConnection().
    return new DBQueue(getConnection(), DBConstants.CONFIG_QUEUE);
  }  

  protected void noMessageAvailable()
    throws MgwAdminException, SQLException
  {
    // Called when the queue has nothing to deliver, so the connection's idle time is checked
    // against the current clock only while no messages arrive.
    checkConnectionIdleTimeout(System.currentTimeMillis());
  }  

  /**
   * msg.getAction() must be non-null, since intValue() is called on it directly. Each known action
   * code maps to exactly one command method. Action codes with no case here, such as SHUTDOWN (1),
   * PING (2), the MSMQ link codes (7, 10) and CONFIG_NOTIFY_AVAILABLE (29), reach the default
   * branch and are only logged.
   */
  protected void handleMessage(MgwNotifMsg msg)
    throws SQLException, MgwAdminException, MGWException, FatalException
  {
    /*------------------------------------------ 
      Process a configuration notification message.
                          
      @param msg
     */
    switch(msg.getAction().intValue()) 
    {
      /*--------------------------------------------------
       Update the agent connection information.
       */
      case DBConstants.UPDATE_CONNECTION: //3

        updateAgentConnection(msg);
        break;

      /*--------------------------------------------------
       Update the agent configuration.
       */
      case DBConstants.UPDATE_CONFIG: //4

        updateAgentConfig(msg);
        break;

     /*--------------------------------------------------
       Create an MQSeries (or AQ foreign) link.
      */    
      case DBConstants.CREATE_MQ_LINK: //5

        // Goes through getMQLinkInfo, which builds either MQSeries or AQ foreign link parameters,
        // depending on the link options.
        createMQLink(msg);
        break;
      
      /*--------------------------------------------------
       Create a TIBCO link.
       */
      case DBConstants.CREATE_TIBCO_LINK: //6

        createTibcoLink(msg);
        break;
       
      /*--------------------------------------------------
       Alter an existing MQSeries link.
       */
      case DBConstants.ALTER_MQ_LINK: //8

        // Uses the same builder as create, so an altered link is again classed as AQ or MQSeries
        // by its AQ_FOREIGN_MSGLINK option.
        alterMQLink(msg);      
        break;

      /*--------------------------------------------------
       Alter an existing TIBCO link.
       */
      case DBConstants.ALTER_TIBCO_LINK: //9

        alterTibcoLink(msg);      
        break;

      /*--------------------------------------------------
       Delete a MSGLINK binding.
       */
      case DBConstants.REMOVE_LINK: //11

        removeMsgLink(msg);
        break;

      /*--------------------------------------------------
       Register a foreign queue for propagation to a message channel.
       */
      case DBConstants.ADD_FQUEUE: //12

        registerQueue(msg);
        break;

      /*--------------------------------------------------
       Remove a foreign queue binding.
       */
      case DBConstants.REMOVE_FQUEUE: //13

        unregisterQueue(msg);
        break;

      /*--------------------------------------------------
       Add a subscriber to a foreign queue.
       */
      case DBConstants.ADD_SUBSCRIBER: //14
            
        addSubscriber(msg);
        break;

      /*--------------------------------------------------
       Alter an existing subscriber.
       */
      case DBConstants.ALTER_SUBSCRIBER: //15

        alterSubscriber(msg);      
        break;

      /*--------------------------------------------------
       Remove a subscriber, forced if the "force" attribute is 1.
       */
      case DBConstants.REMOVE_SUBSCRIBER: //16

        removeSubscriber(msg);
        break;

      /*--------------------------------------------------
       Reset a subscriber.
       */
      case DBConstants.RESET_SUBSCRIBER: //17

        resetSubscriber(msg);
        break;

      /*----------------------------------------------------
       Create a propagation schedule.
       */
      case DBConstants.ADD_SCHEDULE: //18

        schedule(msg);
        break;

      /*--------------------------------------------------
       Alter a propagation schedule.
       */
      case DBConstants.ALTER_SCHEDULE: //19

        alterSchedule(msg);
        break;

      /*--------------------------------------------------
       Enable a schedule.
       */
      case DBConstants.ENABLE_SCHEDULE: //21

        enableSchedule(msg);
        break;

      /*--------------------------------------------------
       Disable a schedule.
       */
      case DBConstants.DISABLE_SCHEDULE: //22

        disableSchedule(msg);
        break;

      /*--------------------------------------------------
       Delete a schedule.
       */
      case DBConstants.REMOVE_SCHEDULE: //20

        unschedule(msg);
        break;

      /*--------------------------------------------------
       Set the MGW_LOG level parameter
       */
      case DBConstants.SET_LOG_LEVEL: //23

        setLogLevel(msg);
        break;

      /*--------------------------------------------------
       Set MGW_LOG event level and component.
       */
      case DBConstants.SET_LOG_EVENTS: //24

        setLogEvents(msg);
        break;

      /*--------------------------------------------------
       Clear outbound and inbound LOG queues
      */
      case DBConstants.CLEAN_LOG_QUEUES: //25

        cleanLogQueues(msg);
        break;

      /*--------------------------------------------------
       Fix a subscriber for which log entries are missing.
       */
      case DBConstants.RESET_SUB_MISSING_LOG_REC: //26

        resetSubMissingLogRec(msg);
        break;

      /*--------------------------------------------------
       Fix a subscriber for which messages are missing.
       */
      case DBConstants.RESET_SUB_MISSING_MSG: //27

        resetSubMissingMsg(msg);
        break;

      /*--------------------------------------------------
       Write an entry to the MGW log
       */
      case DBConstants.WRITE_LOG_ENTRY: // 28

        // Handled inline rather than by a command method: the message goes straight to AdminUtil
        // together with the tracer's logger, which is cast to MgwLog.
        AdminUtil.writeLogEntry(msg, (MgwLog)m_tracer.getLogger());
        break;
       
      /*--------------------------------------------------
       Notify the managers of an event on a managed foreign queue.
       */
      case DBConstants.MANAGER_EVENT: // 30

        notifyMgrs(msg);
        break;
            
      // Unknown action codes are logged and otherwise ignored, so no exception reaches the caller
      // for them.
      default:
        m_tracer.log("unknown notification message type " + 
                                msg.getAction().intValue());
    } // end switch
  }
  

  /*--------------------------------------------------------------------------
   *  Command processor methods
   *------------------------------------------------------------------------*/

  /*--------------------------------------------------
   *  AGENT: List of parameters
   *------------------------------------------------*/

  private void updateAgentConnection(MgwNotifMsg msg)
    throws SQLException, MgwAdminException
  {
    // The attribute table is read once, and each value below is looked up in it by name.
    Hashtable h = AdminUtil.getAttributes(msg);

    String agentDb = AdminUtil.getString(h, "agent_database");
    String agentUser = AdminUtil.getString(h, "agent_user");
    // The password attribute arrives as bytes and is decrypted through the current database
    // connection before the handler sees it. The trace below shows only the user and the database.
    String agentPwd = 
        AdminUtil.decrypt(getConnection(), 
                          AdminUtil.getBytes(h, "agent_password"));
      
    if (m_tracer.isLevel(MgwLog.TRACE_HIGH))
      m_tracer.trace("Resetting connection: \nAgent - username: "+agentUser+
        "\nAgent - database: "+agentDb, MgwLog.TRACE_HIGH);

    m_notifHandler.updateAgentConnection(agentDb, agentUser, agentPwd);
  }

  private void updateAgentConfig(MgwNotifMsg msg)
    throws SQLException, MgwAdminException
  {
    Hashtable h = AdminUtil.getAttributes(msg);

    // Only max_connections reaches the handler; the value read for max_threads is not kept.
    int maxConns = AdminUtil.getInt(h, "max_connections");

    // max_threads is read but not used
    AdminUtil.getInt(h, "max_threads");
    
    m_notifHandler.updateAgentConfig(maxConns);
  }

  /*--------------------------------------------------
   *  LINK: List of parameters
   *------------------------------------------------*/
  private void createMQLink(MgwNotifMsg msg)
    throws SQLException, MgwAdminException, FatalException
  {
    // The returned object may be an AQLinkParamsNFactory or an MQLinkParamsNFactory; the handler
    // receives it through the common MsgLinkParamsNFactory type.
    MsgLinkParamsNFactory params = getMQLinkInfo(msg);
    m_notifHandler.createMsgLink(params);
  }

  private void createTibcoLink(MgwNotifMsg msg)
    throws SQLException, MgwAdminException, FatalException
  {
    // TIBCO links have their own builder and no AQ/MQ choice; creation and alteration both go
    // through getTibcoLinkInfo.
    RVLinkParamsNFactory params = getTibcoLinkInfo(msg);
    m_notifHandler.createMsgLink(params);
  }

  private void alterMQLink(MgwNotifMsg msg)
    throws SQLException, MgwAdminException
  {
    MsgLinkParamsNFactory params = getMQLinkInfo(msg);
    m_notifHandler.alterMsgLink(params);
  }

  private void alterTibcoLink(MgwNotifMsg msg)
    throws SQLException, MgwAdminException
  {
    RVLinkParamsNFactory params = getTibcoLinkInfo(msg);
    m_notifHandler.alterMsgLink(params);
  }

  private void removeMsgLink(MgwNotifMsg msg)
    throws SQLException, MgwAdminException
  {
    // The link is identified only by its GUID in hex, and no other message attribute is read for
    // removal.
    String guid = MgwUtil.bytesToHex(msg.getGuid());
    m_notifHandler.removeMsgLink(guid);
  }

  private void registerQueue(MgwNotifMsg msg)
    throws SQLException, MgwAdminException, MGWException
  {
    Hashtable h = AdminUtil.getAttributes(msg);

    String guid = MgwUtil.bytesToHex(msg.getGuid());
    String qid = AdminUtil.getString(h,"name");
    String providerQ = AdminUtil.getString(h,"provider_queue");
    String linkname = AdminUtil.getString(h,"link_name");
    // domain may be absent. Null leaves isTopic null, 2 (IS_TOPIC) gives TRUE, and any other
    // value, for example 1 (IS_QUEUE), gives FALSE.
    Integer domain = AdminUtil.getInteger(h,"domain");
    Boolean isTopic = null;
    if (domain != null)
      isTopic = new Boolean(domain.intValue() == DBConstants.IS_TOPIC);
    Hashtable options = AdminUtil.getHashtable(h, "options"); 

    if (m_tracer.isLevel(MgwLog.TRACE_HIGH))
      m_tracer.trace(
        "ForeignQueue -- name: " + qid +
        "\nForeignQueue -- link_name: " + linkname +
        "\nForeignQueue -- provider_queue: " + providerQ +
        "\nForeignQueue -- domain: " + domain +
        "\nForeignQueue -- options: " + AdminUtil.displayOptions(options)
          , MgwLog.TRACE_HIGH);

    // The hex GUID, name, link, provider queue, topic flag and options table are bundled into one
    // DestParams for the handler.
    DestParams params = new DestParams(guid, qid, linkname, providerQ,
                                      isTopic, options);

    m_notifHandler.registerQueue(params);
  }

  
  private void unregisterQueue(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    // Unregistration needs only the queue GUID; no attribute table is read.
    String guid = MgwUtil.bytesToHex(msg.getGuid());
    
    m_notifHandler.unregisterQueue(guid);
  }

  
  /*--------------------------------------------------
   *  SUBSCRIBER: List of parameters
   *------------------------------------------------*/
  private void addSubscriber(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    // Add and alter share getSubscriberInfo, so both reject a subscriber in state CREATE_USER
    // before the handler is called.
    SubParams params = getSubscriberInfo(msg);
    
    m_notifHandler.addSubscriber(params);
  }

  
  private void alterSubscriber(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    SubParams params = getSubscriberInfo(msg);
    
    m_notifHandler.alterSubscriber(params);
  }

  
  private void removeSubscriber(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    String guid = MgwUtil.bytesToHex(msg.getGuid());
    Hashtable h = AdminUtil.getAttributes(msg);
    // force is optional in the attribute table.
    Integer force = AdminUtil.getInteger(h, "force");
    
    // The force flag is true only when force equals 1. Null gives false, and so does any other
    // number, for example 0 or 2.
    m_notifHandler.removeSubscriber(guid, 
                                    (force == null) ? 
                                    false :      //no
                                    force.intValue() == 1);     //yes
  }

  
  private void resetSubscriber(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    String guid = MgwUtil.bytesToHex(msg.getGuid());

    m_notifHandler.resetSubscriber(guid);
  }
  
  /*--------------------------------------------------
   *  Schedule: List of parameters
   *------------------------------------------------*/

  private void schedule(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    // Create and alter share getScheduleInfo, which also picks the trace label from the message's
    // action code.
    SchParams params = getScheduleInfo(msg);
    m_notifHandler.schedule(params);
  }
  

  private void alterSchedule(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    SchParams params = getScheduleInfo(msg);
    
    m_notifHandler.alterSchedule(params);
  }


  private void enableSchedule(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    // Enable, disable and unschedule all identify the schedule only by its hex GUID.
    String guid = MgwUtil.bytesToHex(msg.getGuid());

    m_notifHandler.enableSchedule(guid);
  }

  
  private void disableSchedule(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    String guid = MgwUtil.bytesToHex(msg.getGuid());

    m_notifHandler.disableSchedule(guid);
  }


  private void unschedule(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    String guid = MgwUtil.bytesToHex(msg.getGuid());

    m_notifHandler.unschedule(guid);
  }
  
  
  /*--------------------------------------------------
   *  MGW System Properties: List of parameters
   *------------------------------------------------*/

  private void setLogLevel(MgwNotifMsg msg)
    throws SQLException, MGWException
  {
    Hashtable h = AdminUtil.getAttributes(msg);
    // The level is passed on as a plain int, with no range check here.
    int level = AdminUtil.getInt(h, "log_level");

    m_notifHandler.setLogLevel(level);
  }


  private void setLogEvents(MgwNotifMsg msg)
    throws SQLException, MgwAdminException
  {
    Hashtable h = AdminUtil.getAttributes(msg);
    // The event level and component are read from two separate attributes and passed together in
    // one call.
    int events = AdminUtil.getInt(h, "log_event");
    int components = AdminUtil.getInt(h, "component");

    m_notifHandler.setLogEvents(events, components);
  }
 
  
  /*--------------------------------------------------
   *  Miscellaneous Commands: List of parameters
   *------------------------------------------------*/
  private void cleanLogQueues(MgwNotifMsg msg)
    throws SQLException, MgwAdminException, FatalException
  {
    // No message attributes are needed; the handler clears both log queues on its own.
    m_notifHandler.cleanLogQueues();
  }
  
  
  private void resetSubMissingLogRec(MgwNotifMsg msg)
    throws SQLException, MgwAdminException, FatalException
  {
    String guid = MgwUtil.bytesToHex(msg.getGuid());

    m_notifHandler.resetSubMissingLogRec(guid);
  }

  
  private void resetSubMissingMsg(MgwNotifMsg msg)
    throws SQLException, MgwAdminException, FatalException
  {
    String guid = MgwUtil.bytesToHex(msg.getGuid());

    m_notifHandler.resetSubMissingMsg(guid);
  }
  

  private void notifyMgrs(MgwNotifMsg msg)
    throws SQLException, MgwAdminException, FatalException
  {
    Hashtable h = AdminUtil.getAttributes(msg);
    // Manager id, event name and the event_data table are passed to the handler without changes;
    // event_data is printed directly in the debug trace.
    String mgrId = AdminUtil.getString(h, "manager");
    String eventName = AdminUtil.getString(h, "event_name");
    Hashtable options = AdminUtil.getHashtable(h, "event_data");

    if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
      m_tracer.trace("MANAGER_EVENT message received: manager = " + mgrId +
                     ", event_name = " + eventName + 
                     ", event_data = " + options, MgwLog.TRACE_DEBUG);

    m_notifHandler.notifyMgrs(mgrId, eventName, options);
  }

  
  /*-------------------------------------------------------------------------
   *  getXXXInfo methods to construct xxxParams objects
   *-----------------------------------------------------------------------*/

  private MsgLinkParamsNFactory getMQLinkInfo(MgwNotifMsg msg)
    throws SQLException, MgwAdminException
  {
    String guid = null;
    String linkname = null;
    String username = null;
    byte[] password = null;
    String qmgr = null;
    String host = null;
    String inlogq = null;
    String outlogq = null;
    String channel = null;
    Integer port = null;
    // Any value of -1 returned by getInt for max_connections is treated as missing and rejected.
    int conns = -1; //rejected below if still unset
    Integer interfaceType = null;
    
    Hashtable h = AdminUtil.getAttributes(msg);
    
    guid = MgwUtil.bytesToHex(msg.getGuid());
      
    linkname = AdminUtil.getString(h, "link_name");
    username = AdminUtil.getString(h, "username");
    password = AdminUtil.getBytes(h, "password");
    conns = AdminUtil.getInt(h, "max_connections");
    // Fails the whole link command with error 201 before any other attribute is read or a password
    // is decrypted.
    if (conns == -1)
      throw new MgwAdminException(201,
                                  "MQLink attribute,connections, is null");
    
    qmgr = AdminUtil.getString(h, "queue_manager");
    host = AdminUtil.getString(h, "hostname");
    port = AdminUtil.getInteger(h, "port");
    inlogq = AdminUtil.getString(h, "inbound_log_queue");
    outlogq = AdminUtil.getString(h, "outbound_log_queue");
    channel = AdminUtil.getString(h, "channel");
    interfaceType = AdminUtil.getInteger(h, "interface_type");
    // The options table decides below which kind of link parameters is built.
    Hashtable options = AdminUtil.getHashtable(h, "options");

    if (m_tracer.isLevel(MgwLog.TRACE_HIGH))
      m_tracer.trace(
          "MQLink - guid:                 " + guid +
          "\nMQLink - linkname:             " + linkname +
          "\nMQLink - username:             " + username +
          "\nMQLink - queue_mgr:            " + qmgr + 
          "\nMQLink - host:                 " + host +
          "\nMQLink - num_conns:            " + conns +
          "\nMQLink - port:                 " + port +
          "\nMQLink - channel:              " + channel +
          "\nMQLink - interface_type:       " + interfaceType + 
          "\nMQLink - inbound_log_queue:    " + inlogq + 
          "\nMQLink - outbound_log_queue:   " + outlogq + 
          "\nMQLink - options:              " + AdminUtil.displayOptions(options) 
            , MgwLog.TRACE_HIGH);

    MsgLinkParamsNFactory linkParams;
    
    boolean isAQLink = false;
    // Only the presence of the AQ_FOREIGN_MSGLINK key counts, not its value; a null options table
    // means an MQSeries link.
    if(options != null && options.get("AQ_FOREIGN_MSGLINK") != null)
    {
      isAQLink = true;
    }
          
    /*--------------------------------------------------------------
     *  Links with the AQ_FOREIGN_MSGLINK option are AQ links,
     *  all others are MQSeries links
     *------------------------------------------------------------*/
    if(isAQLink)
    {
      // AQ links take only the credentials, connection count, log queues and options. Queue
      // manager, host, port, channel and interface type are read and traced, but they are not
      // passed on.
      linkParams =  
        new AQLinkParamsNFactory(guid, linkname, username, 
                        AdminUtil.decrypt(getConnection(), password), 
                        conns, inlogq, outlogq, options);
    }
    else
    {
      // The password is decrypted here, after the trace, so the trace never includes the password
      // bytes or the decrypted value.
      linkParams =  
        new MQLinkParamsNFactory(guid, linkname, username, 
                        AdminUtil.decrypt(getConnection(), password), 
                        conns, qmgr, host, port, 
                        channel, inlogq, outlogq, interfaceType, options);
    }

    return linkParams;
  }

  private RVLinkParamsNFactory getTibcoLinkInfo(MgwNotifMsg msg)
    throws SQLException, MgwAdminException
  {
    String guid = null;
    String linkname = null;
    String service = null;
    String network = null;
    String daemon = null;
    String cmName = null;
    String cmLedger = null;

    Hashtable h = AdminUtil.getAttributes(msg);

    guid = MgwUtil.bytesToHex(msg.getGuid());
    linkname = AdminUtil.getString(h,"link_name");
    service = AdminUtil.getString(h,"service");
    network = AdminUtil.getString(h,"network");
    daemon = AdminUtil.getString(h,"daemon");
    cmName = AdminUtil.getString(h,"cm_name");
    cmLedger = AdminUtil.getString(h,"cm_ledger");
    Hashtable options = AdminUtil.getHashtable(h, "options");
    
    if (m_tracer.isLevel(MgwLog.TRACE_HIGH))
      m_tracer.trace(
          "TibcoLink - guid:      " + guid +
          "\nTibcoLink - linkname:  " + linkname +
          "\nTibcoLink - service:   " + service +
          "\nTibcoLink - network:   " + network +
          "\nTibcoLink - daemon:    " + daemon +
          "\nTibcoLink - cm_name:   " + cmName  +
          "\nTibcoLink - cm_ledger: " + cmLedger +
          "\nTibcoLink - options:   " + AdminUtil.displayOptions(options)
            , MgwLog.TRACE_HIGH);

    // TIBCO link parameters carry no credentials, so no decryption is done in this method.
    return new RVLinkParamsNFactory(guid, linkname, service, network, daemon,
                             cmName, cmLedger, options);
  }

    
  
  private SubParams getSubscriberInfo(MgwNotifMsg msg)
    throws SQLException, MgwAdminException
  {
    Hashtable h = AdminUtil.getAttributes(msg);
    
    String guid = MgwUtil.bytesToHex(msg.getGuid());
    String subId = AdminUtil.getString(h, "subscriber_id");
    String src = AdminUtil.getString(h, "queue_name");
    String dest = AdminUtil.getString(h, "destination");
    String sel = AdminUtil.getString(h, "rule");
    String transformation = AdminUtil.getString(h, "transformation");
    // prop_type 2 (INBOUND_PROPAGATION) makes the subscriber inbound; any other value, 1 included,
    // is treated as outbound.
    int temp = AdminUtil.getInt(h,"prop_type");
    
    boolean isInbound = temp == DBConstants.INBOUND_PROPAGATION;
    String exQ = AdminUtil.getString(h,"exception_queue");
    
    int subState = AdminUtil.getInt(h,"config_state");
    // config_state 1 (CREATE_USER) aborts with error 201.
    if (subState == DBConstants.CREATE_USER.intValue()) 
      throw new MgwAdminException(201, 
                                  "Subscriber in illegal state CREATE_USER");

    // Only state 2 (CREATE_AGENT) yields a valid subscriber; 3 (DELETE_PENDING) or any other value
    // gives isValid false.
    boolean isValid = subState == DBConstants.CREATE_AGENT.intValue();

    temp = AdminUtil.getInt(h, "flags");
    // Tests bit 0 alone: flags 3 gives true, and flags 2 gives false.
    boolean jmsSubscriber = ((temp & DBConstants.SUB_FLAG_JMS_PROP) != 0);
    
    Hashtable options = AdminUtil.getHashtable(h, "options");

    return new SubParams(guid, subId, src, dest, sel, transformation, 
                         isInbound, exQ, isValid, jmsSubscriber, options);
  }
  
  private SchParams getScheduleInfo(MgwNotifMsg msg)
    throws SQLException, MgwAdminException 
  {
    Hashtable h = AdminUtil.getAttributes(msg);
    
    // The action code here is used only to choose the trace heading between create and alter.
    int msgType = msg.getAction().intValue();
    String guid = MgwUtil.bytesToHex(msg.getGuid());
    
    String schId = AdminUtil.getString(h,"schedule_id");
    String src = AdminUtil.getString(h,"source");
    String dest = AdminUtil.getString(h,"destination");

    int type = AdminUtil.getInt(h,"prop_type");
    // Same rule as for subscribers: only 2 is inbound.
    boolean isInbound = type == DBConstants.INBOUND_PROPAGATION;
    
    int state = AdminUtil.getInt(h,"state");
    // Only state 1 (SCHED_ENABLED) enables the schedule; 0 or any other value leaves it disabled.
    boolean isEnabled = state == DBConstants.SCHED_ENABLED;
    
    BigDecimal tmpNum = AdminUtil.getNumber(h, "latency");
    Integer latency = null;
    // A missing latency stays null. A present value has its fraction dropped, so 2.7 becomes 2,
    // and it is then narrowed to int by BigInteger.intValue().
    if (tmpNum != null)
      latency = new Integer(tmpNum.toBigInteger().intValue());

    if (m_tracer.isLevel(MgwLog.TRACE_HIGH))
      m_tracer.trace(
        (msgType == DBConstants.ADD_SCHEDULE ? 
          "Creating schedule" : "Altering schedule") +
        "Schedule -- schedule_id: "+schId+
        "\nSchedule -- source: "+src+
        "\nSchedule -- destination: "+dest+
        "\nSchedule -- prop_type: "+type+
        "\nSchedule -- enabled?: "+isEnabled+
        "\nSchedule -- latency: "+latency
          , MgwLog.TRACE_HIGH);

    return new SchParams(guid, schId, src, dest, latency, isInbound, isEnabled);
  }
  
}

/*
 * Holds the shared numeric codes and names that the admin code uses to read and write gateway
 * database objects: gateway and subscriber states, flag bits, option value types, propagation and
 * schedule states, the action codes of configuration notifications, shutdown sub-states, and queue
 * and pipe names. ConfigNotifier matches a message's action code against the command values and
 * compares message attributes with the state, flag and domain values. The command codes run 1 to
 * 30 with no gaps. Response values start at 101, apart from the command range.
 */
package oracle.mgw.admin;

/**
 * DBConstants
 *
 * Constants used to read and write information to MGW database objects.
 */
public class DBConstants
{
  /*----------------------------------------------------------------------
   *  Gateway States
   *--------------------------------------------------------------------*/
  public static final int NOT_STARTED          = 0;
  /**
   * The state values skip 1 and 2, so code comparing a gateway state must use these names and not
   * assume the values are consecutive.
   */
  public static final int INITIALIZING         = 3;
  public static final int RUNNING              = 4;
  public static final int SHUTTING_DOWN        = 5;
  public static final int STATUS_BROKEN        = 6;
  
  /*----------------------------------------------------------------------
   *  Subscriber configuration state values
   *--------------------------------------------------------------------*/
  public static final Integer CREATE_USER   = new Integer(1);
  /**
   * ConfigNotifier treats a subscriber as valid only when its config_state equals this value.
   */
  public static final Integer CREATE_AGENT  = new Integer(2);
  /**
   * Declared as an Integer, like the other subscriber states, so comparisons with an int attribute
   * go through intValue().
   */
  public static final Integer DELETE_PENDING= new Integer(3);

  /*----------------------------------------------------------------------
   *  Subscriber flag values (bitfield)
   *  --------------------------------------------------------------------
   *  If bit 0 is set, propagation is done using JMS properties
   *--------------------------------------------------------------------*/
  public static final int SUB_FLAG_JMS_PROP = 0x01;

  /*----------------------------------------------------------------------
   *  Schedule flag values
   *--------------------------------------------------------------------*/
  public static final int TRANSACTIONAL = 1;

  /*----------------------------------------------------------------------
   *  Link and subscriber option value types
   *--------------------------------------------------------------------*/
  public static final int VAL_TYPE_STRING    = 1;
  /**
   * Option value type codes 1 to 5 form one numbering; each names the kind of value stored with a
   * link or subscriber option.
   */
  public static final int VAL_TYPE_INTEGER   = 2;
  public static final int VAL_TYPE_NUMBER    = 3;
  public static final int VAL_TYPE_DATE      = 4;
  public static final int VAL_TYPE_RAW       = 5;

  /*----------------------------------------------------------------------
   *  Propagation type
   *--------------------------------------------------------------------*/
  public static final int OUTBOUND_PROPAGATION = 1;
  /**
   * Subscriber and schedule builders test prop_type for equality with this value; everything else,
   * OUTBOUND_PROPAGATION included, counts as outbound.
   */
  public static final int INBOUND_PROPAGATION  = 2;

  /*----------------------------------------------------------------------
   *  Schedule status
   *--------------------------------------------------------------------*/
  public static final int SCHED_DISABLED     = 0;
  /**
   * Only this exact value marks a schedule as enabled when ConfigNotifier reads the state
   * attribute.
   */
  public static final int SCHED_ENABLED      = 1;

  /*----------------------------------------------------------------------
   *  Configuration commands sent to the ConfigNotifier
   *--------------------------------------------------------------------*/
  public static final int SHUTDOWN                  =  1;
  /**
   * Codes from here to DISABLE_SCHEDULE are compared with the action code of each configuration
   * message in ConfigNotifier.handleMessage.
   */
  public static final int PING                      =  2;
  /**
   * Each of the codes from 3 upward, apart from the two MSMQ values, has its own case in
   * ConfigNotifier's switch.
   */
  public static final int UPDATE_CONNECTION         =  3;
  public static final int UPDATE_CONFIG             =  4;
  public static final int CREATE_MQ_LINK            =  5;
  public static final int CREATE_TIBCO_LINK         =  6;
  /**
   * handleMessage has no case for this code, so such a message is logged as unknown.
   */
  public static final int CREATE_MSMQ_LINK          =  7; //NOTE: NOT SUPPORTED
  public static final int ALTER_MQ_LINK             =  8;
  public static final int ALTER_TIBCO_LINK          =  9;
  /**
   * Like CREATE_MSMQ_LINK, this code is not matched in handleMessage and ends up in its default
   * branch.
   */
  public static final int ALTER_MSMQ_LINK           = 10; //NOTE: NOT SUPPORTED
  public static final int REMOVE_LINK               = 11;
  public static final int ADD_FQUEUE                = 12;
  public static final int REMOVE_FQUEUE             = 13;
  public static final int ADD_SUBSCRIBER            = 14;
  public static final int ALTER_SUBSCRIBER          = 15;
  public static final int REMOVE_SUBSCRIBER         = 16;
  public static final int RESET_SUBSCRIBER          = 17;
  /**
   * ConfigNotifier also compares against this value to label a schedule trace as "Creating"
   * instead of "Altering".
   */
  public static final int ADD_SCHEDULE              = 18;
  public static final int ALTER_SCHEDULE            = 19;
  public static final int REMOVE_SCHEDULE           = 20;
  public static final int ENABLE_SCHEDULE           = 21;
  public static final int DISABLE_SCHEDULE          = 22;

  /*----------------------------------------------------------------------
   *  Control commands
   *--------------------------------------------------------------------*/
  public static final int SET_LOG_LEVEL             = 23;
  /**
   * Unlike SET_LOG_LEVEL, the message for this code carries two attributes, log_event and
   * component.
   */
  public static final int SET_LOG_EVENTS            = 24;

  /*----------------------------------------------------------------------
   *  Miscellaneous Commands
   *--------------------------------------------------------------------*/
  public static final int CLEAN_LOG_QUEUES          = 25;
  /**
   * This code and RESET_SUB_MISSING_MSG both identify the subscriber only by the message GUID.
   */
  public static final int RESET_SUB_MISSING_LOG_REC = 26;
  public static final int RESET_SUB_MISSING_MSG     = 27;
  /**
   * Handled directly in handleMessage through AdminUtil, without a command method.
   */
  public static final int WRITE_LOG_ENTRY           = 28;

  /*----------------------------------------------------------------------
   *  Configuration event indicating that a configuration
   *  notification is available on the configuration change notification
   *  queue.
   *--------------------------------------------------------------------*/
  public static final int CONFIG_NOTIFY_AVAILABLE   = 29;

  /*----------------------------------------------------------------------
   *  Gateway event indicating that the AQ manager has notified the agent
   *  of some event related to an MGW-managed queue.
   *--------------------------------------------------------------------*/
  public static final int MANAGER_EVENT             = 30;

  /*----------------------------------------------------------------------
   *  Configuration Return Values
   *--------------------------------------------------------------------*/
  public static final int PING_RESPONSE                   = 101;

  /*----------------------------------------------------------------------
   *  Connection Sub-State values
   *  --------------------------------------------------------------------*/
  public static final int SHUTDOWN_NORMAL   = 0;
  /**
   * Shutdown sub-states form a separate numbering from 0 to 3 and overlap in value with the
   * gateway states above.
   */
  public static final int SHUTDOWN_IMMEDIATE= 1;
  public static final int SHUTDOWN_DATABASE = 2;  //Database instance is shutdown
  public static final int SHUTDOWN_ROGUE    = 3;  //Agent has become a rogue

  /*----------------------------------------------------------------------
   *  Strings
   *--------------------------------------------------------------------*/
  public static final String CONFIG_QUEUE     = "SYS.Mgw_Config_Queue";
  /**
   * These queue names are schema-qualified with SYS, like CONFIG_QUEUE, while the two pipe names
   * below carry no schema prefix.
   */
  public static final String NOTIFY_QUEUE     = "SYS.Mgw_Notify_Queue";
  public static final String RESPONSE_QUEUE   = "SYS.Mgw_Response_Queue";
  public static final String NOTIFY_PIPE      = "Mgw_Notify_Pipe"; 
  public static final String RESPONSE_PIPE    = "Mgw_Response_Pipe"; 

  /*----------------------------------------------------------------------
   *  Property values
   *--------------------------------------------------------------------*/
  public static final String PROP_PREFIX     = "[MPR]";
  public static final String PROP_PREFIX_CASE_SENS = "[MPRCS]";
  public static final String PROP_SEPARATOR  = ":";
  /**
   * ConfigNotifier compares a foreign queue's domain attribute only against IS_TOPIC; this value,
   * like any value other than 2, maps to a non-topic destination.
   */
  public static final int IS_QUEUE  = 1;
  public static final int IS_TOPIC  = 2;
}

package oracle.mgw.common;

/**
 * Agent tunables and option keys. The tunables can be set with system properties
 * (-Doracle.mgw.xxx=value); times are in milliseconds.
 */
public class MgwConstants
{
  // most messages moved by one job in one batch
  public static final int MAX_BATCH_SIZE = 30;

  // property: seconds the agent sleeps at start (to attach a debugger)
  public static final String DEBUG_SLEEP_TIME = "oracle.mgw.debug_sleep_time";

  // link option (MQ JMS): durable subscriber queue for the link's log topic. It is passed on as
  // the log destination's option, so it has the same key as the queue option below.
  public static final String LINK_OPT_MQJMS_DURSUBQ = "MQ_JMSDURSUBQUEUE";

  // foreign queue options (MQ JMS)
  public static final String FQ_OPT_MQ_JMS_TARGET_CLIENT = "MQ_JMSTARGETCLIENT";
  public static final String FQ_OPT_MQ_JMS_DURABLE_SUBSCRIBER_QUEUE = "MQ_JMSDURSUBQUEUE";
  public static final String FQ_OPT_MQ_JMS_CHARACTER_SET = "MQ_JMSCHARACTERSET";

  private static final String POLLING_INTERVAL = "oracle.mgw.polling_interval";
  private static final String EVENT_INTERVAL = "oracle.mgw.event_interval";
  private static final String CONN_IDLE_TIMEOUT = "oracle.mgw.conn_idle_timeout";
  private static final String STATEMENT_CACHING = "oracle.mgw.statement_caching";
  private static final String MSG_STATEMENT_CACHE_SIZE = "oracle.mgw.msg_statement_cache_size";
  private static final String AQ_LOG_TIMING_EVENTS = "oracle.mgw.aq_log_timing_events";
  private static final String FLAT_MGWBASICMSG = "oracle.mgw.flat_mgwbasicmsg";

  private static final int DEF_POLLING_INTERVAL = 5000;
  private static final int DEF_EVENT_INTERVAL = 60000;
  private static final int DEF_CONN_IDLE_TIMEOUT = 300000;
  private static final boolean DEF_STATEMENT_CACHING = true;
  private static final int DEF_MSG_STATEMENT_CACHE_SIZE = 10;
  private static final int DEF_AQ_LOG_TIMING_EVENTS = 0;
  private static final boolean DEF_FLAT_MGWBASICMSG = false;

  private MgwConstants() {}

  // default latency of a propagation schedule
  public static long pollingInterval()
  {
    return(MgwUtil.getIntProperty(POLLING_INTERVAL, DEF_POLLING_INTERVAL));
  }

  // time between periodic events; 0 or less waits for a wake-up only
  public static long eventInterval()
  {
    return(MgwUtil.getIntProperty(EVENT_INTERVAL, DEF_EVENT_INTERVAL));
  }

  // idle time after which a pooled connection is closed; -1 never
  public static long connIdleTimeout()
  {
    return(MgwUtil.getIntProperty(CONN_IDLE_TIMEOUT, DEF_CONN_IDLE_TIMEOUT));
  }

  // whether database connections use implicit statement caching
  public static boolean isStatementCaching()
  {
    return(MgwUtil.getBoolProperty(STATEMENT_CACHING, DEF_STATEMENT_CACHING));
  }

  // statement cache size of a message connection
  public static int msgStatementCacheSize()
  {
    return(MgwUtil.getIntProperty(MSG_STATEMENT_CACHE_SIZE, DEF_MSG_STATEMENT_CACHE_SIZE));
  }

  // AQ timing trace events: bit 1 dequeue timing, bit 2 dequeue operation timing
  public static int AQLogTimingEvents()
  {
    return(MgwUtil.getIntProperty(AQ_LOG_TIMING_EVENTS, DEF_AQ_LOG_TIMING_EVENTS));
  }

  // whether SYS.MGW_BASIC_MSG_T messages are dequeued in flattened form
  public static boolean flatMgwBasicMsg()
  {
    return(MgwUtil.getBoolProperty(FLAT_MGWBASICMSG, DEF_FLAT_MGWBASICMSG));
  }
}

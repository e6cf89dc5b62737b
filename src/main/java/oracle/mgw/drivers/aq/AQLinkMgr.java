package oracle.mgw.drivers.aq;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import oracle.mgw.common.ApiTrace;
import oracle.mgw.common.DBParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.EventHandler;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.Trace;

/**
 * This class manages an AQ Native link as well as an AQ JMS link.
 */

public class AQLinkMgr implements EventHandler
{
  public static final String CLASS_PREFIX = "AQLinkMgr.";
  public static final String FACILITY = "AQLM";
  public static final int COMPONENT = 8192;

  // Local reference to the tracer for this class
  //
  private Trace m_tracer = new Trace(MgwLog.getMgwLogger(), COMPONENT, FACILITY, "AQLinkMgr");
  private ApiTrace m_apiTracer;

  private DBParams m_dbParams;
  private int m_maxConns;
  private int m_maxThreads;
  private boolean m_useOCIPool;
  private OCIPoolHolder m_ociPoolHolder;

  private MsgLink m_nativeLink;
  private MsgLink m_jmsLink;


  public AQLinkMgr(DBParams dbParams, int maxConns, int maxThreads)
  {
    int event = 3;
    m_apiTracer = new ApiTrace(m_tracer, 0, event, 1, event);
    m_dbParams = dbParams;
    m_maxConns = maxConns;
    m_maxThreads = maxThreads;
    m_nativeLink = null;
    m_jmsLink = null;

    m_useOCIPool = false;

    // The OCI connection pool is only used with the OCI JDBC driver (connection
    // type 1), and can be turned off with a property.
    //
    if (1 == m_dbParams.getConnType())
      if (MgwUtil.getBoolProperty("oracle.mgw.aq_use_ociconnpool", true))
        m_useOCIPool = true;

    // This must come last: makeOCIPoolHolder reads m_useOCIPool, m_dbParams and m_maxThreads. It
    // gives null when pooling is off or the holder cannot be built.
    m_ociPoolHolder = makeOCIPoolHolder();
  }


  /**
   * Get the AQ native link.
   *
   * @return  a MsgLink that can send and receive AQ Native messages
   */
  public synchronized MsgLink getNativeLink() 
  {
    final String method = CLASS_PREFIX + "getNativeLink";
    m_apiTracer.methodEntry(method);

    boolean created = false;
    if (null == m_nativeLink)
    {
      AQLinkParamsNFactory linkParams = new AQLinkParamsNFactory(
        m_dbParams, m_maxConns, AQLinkParamsNFactory.NATIVE_LINK, m_ociPoolHolder);
      m_nativeLink = linkParams.createMsgLink(this, m_maxThreads);
      created = true;
    }

    if (m_apiTracer.isTraceExit())
      m_apiTracer.methodExit(method, "created=" + created);
    return m_nativeLink;
  }


  /**
   * Get the AQ JMS link.
   *
   * @return  a MsgLink that can send and receive AQ JMS messages
   */
  public synchronized MsgLink getJmsLink() 
  {
    final String method = CLASS_PREFIX + "getJmsLink";
    m_apiTracer.methodEntry(method);

    boolean created = false;
    if (null == m_jmsLink)
    {
      AQLinkParamsNFactory linkParams = new AQLinkParamsNFactory(
        m_dbParams, m_maxConns, AQLinkParamsNFactory.JMS_UNIVERSAL_LINK, m_ociPoolHolder);
      m_jmsLink = linkParams.createMsgLink(this, m_maxThreads);
      created = true;
    }

    if (m_apiTracer.isTraceExit())
      m_apiTracer.methodExit(method, "created=" + created);
    return m_jmsLink;
  }


  /**
   * Returns the existing MsgLink that has been registered -- in this case, a native 
   * link or a JMS link matching the name parameter -- or null if no such link exists.
   */
  public synchronized MsgLink getLinkByName(String name)
  {
    final String method = CLASS_PREFIX + "getLinkByName";
    m_apiTracer.methodEntry(method, name);

    MsgLink msgLink = null;
    if (isLinkNameMatch(name, m_nativeLink))
      msgLink = m_nativeLink;
    else if (isLinkNameMatch(name, m_jmsLink))
      msgLink = m_jmsLink;

    if (m_apiTracer.isTraceExit())
      m_apiTracer.methodExit(method, "found=" + (null != msgLink));
    return msgLink;
  }


  private boolean isLinkNameMatch(String name, MsgLink link)
  {
    if ((null != link) && (null != name))
      return name.equals(link.getLinkParamsNFactory().getName());
    return false;
  }


  /**
   * Close all links managed by this object.  Note that the link close() method will 
   * call back into the AQLinkMgr.linkClose() method to set the corresponding 
   * m_nativeLink or m_jmsLink reference to NULL.
   */
  public synchronized void closeLinks()
  {
    final String method = CLASS_PREFIX + "closeLinks";
    m_apiTracer.methodEntry(method);

    // Each field is copied to a local first because closing can clear it through linkClose. That
    // callback re-enters this object's monitor, which Java allows on the same thread.
    MsgLink msgLink = m_nativeLink;
    if (null != msgLink)
      msgLink.close();
 
    msgLink = m_jmsLink;
    if (null != msgLink)
      msgLink.close();

    m_apiTracer.methodExit(method);
  }


  /**
   * Called by the link's close() to set the corresponding m_xxxLink instance variable 
   * reference to NULL.
   */
  public synchronized void linkClose(MsgLink msgLink)
  {
    final String method = CLASS_PREFIX + "linkClose";
    AQLinkParamsNFactory linkParams = (AQLinkParamsNFactory)msgLink.getLinkParamsNFactory();
    String linkName = linkParams.getName();
    m_apiTracer.methodEntry(method, linkName);

    if (linkParams.isJMSLink())
    {
      // The identity check stops a link that was already replaced from clearing the newer link
      // when it closes.
      if (msgLink == m_jmsLink)
        m_jmsLink = null;
    }
    else
    {
      if (msgLink == m_nativeLink)
        m_nativeLink = null;
    }
    m_apiTracer.methodExit(method, linkName);
  }


  /**
   * Handle an event: a JVM system property event sets the properties, any
   * other event is forwarded to the 2 possible AQ links managed by this object.
   */
  public synchronized void handleEvent(Event event)
  {
    // Because this is synchronized, events reach the links one at a time and never overlap an
    // alter or close run through this manager.
    final String method = CLASS_PREFIX + "handleEvent";
    if (m_apiTracer.isTraceEntry())
      m_apiTracer.methodEntry(method, event.trcString());

    if (event.isEventName( "setJVMProp" ))
      setJVMProperties(event);
    else
      sendEventToLinks(event);

    m_apiTracer.methodExit(method);
  }


  /**
   * This is called by handleEvent() to set the JVM system properties.
   */
  private void setJVMProperties(Event event)
  {
    final String method = CLASS_PREFIX + "setJVMProperties";
    Hashtable ht = (Hashtable)event.getEventData();

    if (null != ht)
    {
      Properties prop = System.getProperties();

      Enumeration enumeration = ht.keys();
      while (enumeration.hasMoreElements())
      {
        String key = (String)enumeration.nextElement();
        // Keys and values must be Strings or the cast throws. These properties are set for the
        // whole JVM, not just for this manager.
        prop.setProperty(key, (String)ht.get(key));
      }

      if (m_apiTracer.isTraceEntry(MgwLog.TRACE_DEBUG))
        m_apiTracer.trace(method, "JVM properties added:\n" + ht.toString(), MgwLog.TRACE_DEBUG);
    }
  }


  /**
   * Send an event to the 2 possible AQ links managed by this object.
   */
  private void sendEventToLinks(Event event)
  {
    MsgLink msgLink = m_nativeLink;
    if (null != msgLink)
      msgLink.handleEvent(event);
 
    msgLink = m_jmsLink;
    if (null != msgLink)
      msgLink.handleEvent(event);
  }


  /**
   * Alter all links managed by this object based on the parameters provided
   * in the DBParams input object.
   */
  public synchronized void alterLink_dbParams(DBParams dbParams)
  {
    final String method = CLASS_PREFIX + "alterLink_dbParams";
    m_apiTracer.methodEntry(method);

    // The connection type is not compared, so m_useOCIPool keeps its value from the constructor.
    // ALTER_OCI_POOL is added only when some other change was found.
    int alter = alterCompare_dbParams(dbParams, m_dbParams);
    if (0 != alter)
    {
      // Also flag the OCI connection pool as changed if it is in use.
      //
      if (m_useOCIPool)
        alter |= AQBaseLink.ALTER_OCI_POOL;

      // Set the LinkMgr m_dbParams so its available if there is
      // a subsequent link close/open down the road
      //
      m_dbParams = dbParams; 
      m_ociPoolHolder = makeOCIPoolHolder();
      alterAllLinks(alter);
    }

    m_apiTracer.methodExit(method);
  }


  /**
   * Change the maximum number of connections used for all links 
   * managed by this object.
   */
  public synchronized void alterLink_maxConns(int maxConns)  
  {
    final String method = CLASS_PREFIX + "alterLink_maxConns";
    m_apiTracer.methodEntry(method);

    int alter = 0;
    if (maxConns != m_maxConns)
    {
      // ALTER_MAX_CONNS is none of the bits isAlter_resetHandles tests, so a change in max
      // connections alone does not reset the handles.
      alter = AQBaseLink.ALTER_MAX_CONNS;
      m_maxConns = maxConns;
      alterAllLinks(alter);
    }

    m_apiTracer.methodExit(method);
  }


  /**
   * Process a dynamic "alter" to each native and JMS link managed by the object.
   * The local update of m_dbParams has already occurred.
   */
  private void alterAllLinks(int alter)
  {
    alterLink(m_nativeLink, alter);
    alterLink(m_jmsLink, alter);
  }


  private void alterLink(MsgLink msgLink, int alter)
  {
    final String method = CLASS_PREFIX + "alterLink";
    if (null != msgLink)
    {
      AQLinkParamsNFactory oldLP = (AQLinkParamsNFactory)msgLink.getLinkParamsNFactory();
      m_apiTracer.trace(method, oldLP.getName(), MgwLog.TRACE_LITE);

      AQLinkParamsNFactory newLP = new AQLinkParamsNFactory(
        m_dbParams, m_maxConns, oldLP.getLinkType(), m_ociPoolHolder);
      ((AQBaseLink)msgLink).alterLinkParams(newLP, alter);
    }
  }


  /**
   * Compare new set of dbParams and a previous set and return the appropriate
   * ALTER_XX indicators needed for creating new DB connections.
   */
  private int alterCompare_dbParams(DBParams newParams, DBParams oldParams)
  {
    int alter = 0;

    if (!MgwUtil.isEqual(oldParams.getUserName(), newParams.getUserName(), true))
      alter |= AQBaseLink.ALTER_USERNAME;

    if (!MgwUtil.isEqual(oldParams.getPassword(), newParams.getPassword(), true))
      alter |= AQBaseLink.ALTER_PASSWORD;

    if (!MgwUtil.isEqual(oldParams.getDatabase(), newParams.getDatabase(), false))
      alter |= AQBaseLink.ALTER_DATABASE;

    return alter;
  }


  //
  // START of support for the OCI transactional connection pool model
  //

  /**
   * Construct a holder for connection pool manager, or null if no pool is needed.
   */
  private OCIPoolHolder makeOCIPoolHolder()
  {
    if (m_useOCIPool)
    {
      try
      {
        return new OCIPoolHolder(m_dbParams, ociPoolMaxLimit(m_maxThreads), m_tracer);
      }
      catch (GatewayException gwE)
      {
        // Don't rethrow, since this is called from a constructor.
        m_tracer.exception(gwE);
      }
    }
    return null;
  }


  /**
   * Update the current OCI connection pool limit.
   */
  private void updateOCIPoolLimit()
  {
    if (null != m_ociPoolHolder)
    {
      try
      {
        m_ociPoolHolder.setMaxLimit(ociPoolMaxLimit(m_maxThreads));
      }
      catch (GatewayException gwE)
      {
        m_tracer.exception(gwE);
      }
    }
  }


  /**
   * Compute the maximum connection pool limit as MAX_LIMIT = TH + IL, where TH is
   * maxThreads (at least 1) and IL is the "oracle.mgw.aq_ociconnpool_max_limit"
   * property (default 3), capped at 15.
   */
  private int ociPoolMaxLimit(int maxThreads)
  {
    final String method = CLASS_PREFIX + "ociPoolMaxLimit";
    // Only the property is capped at 15, not the sum. With the property unset and maxThreads 4,
    // the limit is 4 + 3 = 7; maxThreads 0 counts as 1, giving 4; a property of 20 gives
    // maxThreads + 15.
    int maxLimit = 15;
    maxLimit = Math.min(maxLimit, MgwUtil.getIntProperty("oracle.mgw.aq_ociconnpool_max_limit", 3));
    maxLimit = Math.max(1, maxThreads ) + maxLimit;
    m_apiTracer.trace(method, String.valueOf(maxLimit), MgwLog.TRACE_DEBUG);

    return maxLimit;
  }

  //
  // END of support for the OCI transactional connection pool model
  //

}

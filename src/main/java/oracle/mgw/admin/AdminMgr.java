/*
 * Loads and updates the messaging gateway's configuration and runtime status in the sys.mgw$_
 * tables over one JDBC connection owned by this object. checkAndResetConnection opens that
 * connection on demand with auto-commit off, and it also rebuilds the four entry helpers that read
 * links, foreign queues, subscribers and schedules through it. getConfig switches to serializable
 * isolation and then builds a Config from agent parameters, links, foreign queues, subscribers and
 * schedules. Each list is built the same way: a query for names or ids, then one helper load per
 * entry. Status and counter writes commit or roll back their own work, and SQL failures are passed
 * to AdminUtil.packageSQLError with a message number.
 */
package oracle.mgw.admin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.mgw.admin.sqlj.MgwMqseriesProperties;
import oracle.mgw.admin.sqlj.MgwProperties;
import oracle.mgw.admin.sqlj.MgwProperty;
import oracle.mgw.admin.sqlj.MgwTibrvProperties;
import oracle.mgw.admin.sqlj.MgwiForeignQueue;
import oracle.mgw.admin.sqlj.MgwiMsgLink;
import oracle.mgw.admin.sqlj.MgwiSchedule;
import oracle.mgw.admin.sqlj.MgwiSubscriber;
import oracle.mgw.common.ApiTrace;
import oracle.mgw.common.DBParams;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.SchParams;
import oracle.mgw.common.SubParams;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.AQLinkParamsNFactory;
import oracle.mgw.drivers.mq.MQLinkParamsNFactory;
import oracle.mgw.drivers.rv.RVLinkParamsNFactory;
import oracle.mgw.engine.Agent;
import oracle.mgw.engine.AgentParams;
import oracle.mgw.engine.Config;

/**
 * Each instance holds one shared connection, so its synchronized methods take turns on it, and
 * reconnecting replaces both the connection and the helpers bound to it.
 */
public class AdminMgr
{
  /**
   * Facility name given to the Trace built in the constructor.
   */
  private static final String FACILITY = "AdminMgr";
  private static final String BASE_OCI_CONN_STRING = "jdbc:oracle:oci8:@";
  private static final String BASE_THIN_CONN_STRING = "jdbc:oracle:thin:@";
  private Trace m_tracer;
  private ApiTrace m_apiTracer;
  private Agent m_agent;
  /**
   * Stays null until the constructor's first checkAndResetConnection; whenever it is found closed
   * it is replaced.
   */
  private Connection m_conn = null;
  private String m_connString;
  private DBParams m_dbparams;
  /**
   * These four helpers are bound to m_conn and are recreated each time the connection is replaced,
   * so they always use the current one.
   */
  private MgwiMsgLink m_staticLink;
  private MgwiForeignQueue m_staticQ;
  private MgwiSubscriber m_staticSub;
  private MgwiSchedule m_staticSched;
  /**
   * Cleared after the first getMgwInfo call, even when the gateway query returns no row; the
   * fields below then keep their defaults (null or 0).
   */
  private boolean m_mgwInfoNotObtained = true;
  /**
   * These four fields are cached from the single sys.mgw$_gateway row by getMgwInfo and are not
   * refreshed afterwards.
   */
  private AgentParams m_ap;
  private String m_mgwguid;
  private int m_mgwjob;
  private int m_dbinst;
  /**
   * Binds the propagated count, then the exception count, then the subscriber GUID as raw bytes.
   */
  private static final String s_subStateStmt = "update sys.mgw$_subscribers set curr_prop_msgs = ?,curr_exq_msgs = ?  where guid = ?";

  /**
   * Connects at construction time, so a usable instance already has an open connection and built
   * helpers; a SQLException here is reported as message 241 carrying the vendor error code and the
   * connect string.
   */
  public AdminMgr(DBParams dbparams, Agent agent)
    throws MgwAdminException
  {
     m_tracer = new Trace(MgwLog.getLogger(), 32, FACILITY, "AdminMgr");

    m_apiTracer = new ApiTrace(m_tracer, 0, 1, 1, 1); 

    m_dbparams = dbparams;
    m_connString = AdminUtil.getConnectionString(dbparams);
    
      m_agent = agent;
    try {
      m_tracer.log("Connecting to database using connect string = " + m_connString);
    
      // A null connection makes checkAndResetConnection take its reconnect branch.
      m_conn = null;
      checkAndResetConnection();
    } 
    catch(SQLException e) {
      String err = m_tracer.getLogger().getMsg(241, String.valueOf(e.getErrorCode()), m_connString);
      AdminUtil.packageSQLError(m_tracer, e, 241, err);
    }
  }

  /**
   * The order of the reads matters: links are read before foreign queues because the links vector
   * is passed to getForeignQueues, and all reads run after the isolation level is raised.
   */
  public Config getConfig()
      throws MgwAdminException
  {
    m_apiTracer.methodEntry("getConfig");

    Config cfg = new Config();

    try 
    {
      // set isolation level to serializable
      m_conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

      // The first call anywhere triggers the one-time gateway row read, here inside the
      // serializable transaction.
      cfg.agentParams = getAgentParams();
      cfg.links = getLinks();
      cfg.dests = getForeignQueues(cfg.links);
      cfg.subscribers = getSubscribers();
      cfg.schedules = getSchedules();

      // set isolation level back to read committed
      m_conn.commit();
      // The commit just above ends the transaction the reads started, and later transactions then
      // run read committed; implicit statement caching with a cache of one statement is enabled
      // only after the configuration has been read.
      m_conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

      // enable JDBC statement caching
      if (MgwConstants.isStatementCaching())
      {
        ((OracleConnection)m_conn).setImplicitCachingEnabled(true);
        ((OracleConnection)m_conn).setStatementCacheSize(1);
        if (m_tracer.isLevel(MgwLog.TRACE_LITE))
          m_tracer.trace("JDBC statement caching enabled", MgwLog.TRACE_LITE);
      }
    } catch(SQLException e) {
      // End the read and set the isolation level back, so later work on the connection does not
      // run serializable inside this transaction.
      try {
        // Failures of the rollback or of the isolation reset are ignored, so that the original
        // SQLException is the one reported as message 600.
        m_conn.rollback();
        m_conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      } catch(SQLException se) {}
      AdminUtil.packageSQLError(m_tracer, e, 600, null);
    }
    m_apiTracer.methodExit("getConfig");
    return cfg;
  }

  /**
   * Swaps in new database parameters and forces a reconnect; it never throws, but asks the agent
   * to shut down instead.
   */
  public synchronized void setConnectionInfo(DBParams dp)
  {
    m_apiTracer.methodEntry("setConnectionInfo");
    m_dbparams = dp;
    try {
      m_connString = AdminUtil.getConnectionString(dp);
      // After the connection is closed, isClosed reports true, so checkAndResetConnection opens a
      // new connection with the new parameters and rebuilds the helpers.
      if(m_conn != null)
        m_conn.close();
      checkAndResetConnection();
      if(m_tracer.isLevel(MgwLog.TRACE_LITE))
        m_tracer.trace("reset connection", MgwLog.TRACE_LITE);
    } 
    catch(SQLException sqle) {
      String reason = m_tracer.getLogger().getMsg(241, String.valueOf(sqle.getErrorCode()), m_connString);
      // A SQLException classified as a database shutdown stops the agent with mode 2, and any
      // other SQLException with mode 5.
      int exClass = AdminUtil.classifySQLException(sqle);
      if(exClass == MgwAdminException.ERROR_DB_SHUTDOWN)
        m_agent.shutdown(reason, sqle, 2);
      else
        m_agent.shutdown(reason, sqle, 5);
    }
    catch(MgwAdminException mae) {
      m_agent.shutdown(mae.getReason(), mae);
    }

    m_apiTracer.methodExit("setConnectionInfo");
  }

  /**
   * Records an error for a subscriber stamped with the current time; passing a null status leaves
   * config_state unchanged.
   */
  public void setSubInfo(String guid, int numErrs, String errMsg)
      throws MgwAdminException
  {
    Timestamp errStamp = new Timestamp(System.currentTimeMillis());
    pSetSubInfo(guid, null, numErrs, errMsg, errStamp);
  }

  /**
   * Picks between two UPDATE shapes. With a null status there are four binds and the GUID is the
   * fourth; otherwise config_state is the fourth and the GUID the fifth. For example, resetSubInfo
   * passes (guid, state, 0, null, null), which sets num_fails to 0, clears err_time and
   * err_message, and writes the state.
   */
  synchronized void pSetSubInfo(String guid, Integer status,  
      int numErrs, String errMsg, Timestamp errTime)
      throws MgwAdminException
  {
    m_apiTracer.methodEntry("pSetSubInfo");

    // A null GUID is rejected with 201 before the connection is touched.
    if(guid == null) {
      throw new MgwAdminException(201, "subscriber GUID is null");
    }
    PreparedStatement pstmt = null;
    String sql_stmt = null;

    try {
      checkAndResetConnection();

      if (status == null)
      {
        sql_stmt = "update sys.mgw$_subscribers set num_fails = ?, err_time = ?, err_message = ? where guid = ?";
      } else
      {
        sql_stmt = "update sys.mgw$_subscribers set num_fails = ?,err_time = ?,err_message = ?,config_state = ? where guid = ?";
      }

      // This statement is excluded from the implicit statement cache that getConfig may enable.
      pstmt = m_conn.prepareStatement(sql_stmt);
      ((OraclePreparedStatement)pstmt).setDisableStmtCaching(true);  

      pstmt.setInt(1, numErrs);
      pstmt.setTimestamp(2, errTime);
      pstmt.setString(3, errMsg);
      if (status != null) 
      {
        pstmt.setInt(4, status.intValue());
        pstmt.setBytes(5, MgwUtil.hexToBytes(guid));
      }
      else 
        pstmt.setBytes(4, MgwUtil.hexToBytes(guid));

      pstmt.execute();
      m_conn.commit();
    } catch(SQLException e) {
      // A rollback failure is ignored; the SQL error is reported as message 601 with the GUID.
      try { m_conn.rollback(); } catch(SQLException se) {}
      String err = m_tracer.getLogger().getMsg(601, guid);
      AdminUtil.packageSQLError(m_tracer, e, 601, err);
    }
    finally {
      // The statement is closed whether the update succeeded or failed.
      try {
        if(pstmt != null)
          pstmt.close();
        pstmt = null;
      } catch(SQLException ex) {}
    }

    m_apiTracer.methodExit("pSetSubInfo");
  }

  /**
   * Overwrites a subscriber's current message counters and commits; resetSubInfo calls it with
   * zeros.
   */
  public synchronized void setSubStatistic(String guid, int numMsgs, int numExceptionMsgs)
      throws MgwAdminException
  {
    m_apiTracer.methodEntry("setSubStatistic");
    PreparedStatement pstmt = null;
 
    // A null GUID is rejected with 201 before any database work.
    if(guid == null) {
      throw new MgwAdminException(201, "subscriber GUID is null");
    }

    try {
      checkAndResetConnection();

      pstmt = m_conn.prepareStatement(s_subStateStmt);
      pstmt.setInt(1, numMsgs);
      pstmt.setInt(2, numExceptionMsgs);
      pstmt.setBytes(3, MgwUtil.hexToBytes(guid));

      pstmt.execute();
      m_conn.commit();
    } catch(SQLException e) {
      try { m_conn.rollback(); } catch(SQLException se) {}
      String err = m_tracer.getLogger().getMsg(601, guid);
      AdminUtil.packageSQLError(m_tracer, e, 601, err);
    } 
    finally {
      try {
        if(pstmt != null)
          pstmt.close();
        pstmt = null;
      } catch(SQLException ex) {}
    }

    m_apiTracer.methodExit("setSubStatistic");
  } 

  /**
   * Writes the agent status in one transaction: the SELECT ... FOR UPDATE locks the gateway row,
   * so the broken check and the update cannot be split by another session changing the status. The
   * info argument does not reach the database.
   */
  public synchronized void setAgentStateInfo(int state, String info)
    throws MgwAdminException
  {
    m_apiTracer.methodEntry("setAgentStateInfo");

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {

        // Refuse to change the agent state while the gateway row
        // reports the agent as broken.
        String sql_stmt = "select agent_status from sys.mgw$_gateway for update";
        // The connection is checked before the first statement, so a closed connection is replaced
        // here.
        checkAndResetConnection();
        pstmt = m_conn.prepareStatement(sql_stmt);
        rs = pstmt.executeQuery();
        // With no gateway row the check is skipped and the UPDATE below changes nothing.
        if(rs.next() && rs.getInt("agent_status") == DBConstants.STATUS_BROKEN)
        {
            String err = m_tracer.getLogger().getMsg(609);
            try
            {
                // The rollback releases the row lock before the broken-agent exception is thrown;
                // if the rollback itself fails, that failure is reported under 609 instead.
                m_conn.rollback();
            }
            catch(SQLException se)
            {
                m_tracer.exception(se);
                AdminUtil.packageSQLError(m_tracer, se, 609, err);
            }
            // The error type ERROR_BROKEN_AGENT lets shutdown pick exit mode 4.
            throw new MgwAdminException(609, err, MgwAdminException.ERROR_BROKEN_AGENT);
        }
        
        // The select statement is closed before the variable is reused, because the finally block
        // only closes the statement the variable holds at the end.
        pstmt.close();
        // There is no WHERE clause, so every row of sys.mgw$_gateway gets the new status.
        sql_stmt = "update sys.mgw$_gateway set agent_status = ?";
        pstmt = m_conn.prepareStatement(sql_stmt);

        pstmt.setInt(1, state);
        pstmt.execute();
        // The commit also releases the lock taken by FOR UPDATE.
        m_conn.commit();
    } catch(SQLException e) {

      try { m_conn.rollback(); } catch(SQLException se) {}
      AdminUtil.packageSQLError(m_tracer, e, 602, null);
    } 
    finally {
      try {
        if(rs != null)
          rs.close();
        rs = null;
      } catch(SQLException ex) {}
      try {
        if(pstmt != null)
          pstmt.close();
        pstmt = null;
      } catch(SQLException ex) {}
    }

    m_apiTracer.methodExit("setAgentStateInfo");
  }

 
  /**
   * Calls a PL/SQL function through an anonymous block whose single out parameter receives the
   * version string; errors roll back and are reported as message 608.
   */
  public synchronized String getMgwComponentVersion()
     throws MgwAdminException
  {
    OracleCallableStatement cstmt = null;
    String componentVersion = null;

    try {
      String sql_stmt =
        "begin ?:=sys.mgwi_admin.mgw_component_version; end;";

      checkAndResetConnection();
      cstmt = (OracleCallableStatement)m_conn.prepareCall(sql_stmt);
      cstmt.registerOutParameter(1, Types.VARCHAR);
      cstmt.execute();
       
      componentVersion = cstmt.getString(1);
      // The commit closes the transaction opened by the call.
      m_conn.commit();
    } 
    catch(SQLException e) {
      try { m_conn.rollback(); } catch(SQLException se) {}
      AdminUtil.packageSQLError(m_tracer, e, 608, null);
    } 
    finally {
      try {
        if(cstmt != null)
          cstmt.close();
        cstmt = null;
      } catch(SQLException ex) {}
    }

    return componentVersion;
  }

  /**
   * Reads the gateway row at most once per instance. SQL errors propagate to the caller as
   * SQLException here, unlike the write methods.
   */
  public synchronized void getMgwInfo()
      throws MgwAdminException, SQLException
  {
    if(m_mgwInfoNotObtained) {
        // rawtohex returns the GUID as a hex string, the same form the other methods convert with
        // MgwUtil.hexToBytes.
        String sql_stmt = "select max_connections, max_memory, max_threads, rawtohex(gw_guid) mgw_guid, agent_job, agent_instance from sys.mgw$_gateway";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = m_conn.prepareStatement(sql_stmt);
            rs = pstmt.executeQuery();
            if(rs.next()) {
                // AgentParams takes memory, then connections, then threads, which is not the order
                // of the columns in the select.
                m_ap = new AgentParams(rs.getInt("max_memory"), rs.getInt("max_connections"), rs.getInt("max_threads"));
                m_mgwguid = rs.getString("mgw_guid");
                m_mgwjob = rs.getInt("agent_job");
                m_dbinst = rs.getInt("agent_instance");
            }
        }
        finally {
            if(rs != null)
                rs.close();
            if(pstmt != null)
                pstmt.close();
            pstmt = null;
        }
        // The flag is cleared only after the query and the cleanup have finished without throwing,
        // so a failed read is retried on the next call.
        m_mgwInfoNotObtained = false;
    }
    return;
  }

  /**
   * This getter and the next three share the cache: whichever is called first triggers the query,
   * and the rest return stored values.
   */
  protected AgentParams getAgentParams()
      throws SQLException, MgwAdminException
  {
    getMgwInfo();    
    return m_ap;
  }

  public String getMgwGuid()
      throws SQLException, MgwAdminException
  {
    getMgwInfo();
    return m_mgwguid;
  }

  public int getMgwJob()
      throws SQLException, MgwAdminException
  {
    getMgwInfo();
    return m_mgwjob;
  }

  public int getDbInst()
      throws SQLException, MgwAdminException
  {
    getMgwInfo();
    return m_dbinst;
  }


  /**
   * Deletes one subscriber row by its hex GUID and commits; SQL errors roll back and are reported
   * as message 603 with the GUID.
   */
  public void removeSubscriber(String guid)
      throws MgwAdminException
  {
    m_apiTracer.methodEntry("removeSubscriber");

    if(m_tracer.isLevel(MgwLog.TRACE_LITE)) {
        m_tracer.trace("removing subscriber, " + guid + ", from configuration", MgwLog.TRACE_LITE);
    }
    try {
      m_staticSub.deleteGuid(MgwUtil.hexToBytes(guid));
      m_conn.commit();
    } 
    catch(SQLException e) {
      try { m_conn.rollback(); } catch(SQLException se) {}
      String err = m_tracer.getLogger().getMsg(603, guid);
      AdminUtil.packageSQLError(m_tracer, e, 603, err);
    }

    m_apiTracer.methodExit("removeSubscriber");
  }

  /**
   * Always tries to close the connection. MgwAdminException and SQLException are traced and can
   * only change the agent's exit value: mode 2 for a database shutdown, mode 4 for a broken agent,
   * and no change otherwise.
   */
  public synchronized void shutdown()
  {
    try {
      // State 5 is written before the connection is closed, because setAgentStateInfo needs an
      // open connection. The connection is closed even when writing the state fails.
      try {
        setAgentStateInfo(DBConstants.SHUTTING_DOWN, "Shutting down");
      } finally {
        if(m_conn != null && !m_conn.isClosed())
          m_conn.close();
      }
    }
    catch(MgwAdminException me) {
      m_tracer.exception(me);
      // The error type set by setAgentStateInfo or packageSQLError selects the exit mode.
      if(me.getErrorType() == MgwAdminException.ERROR_DB_SHUTDOWN)
        m_agent.setExitValueFromMode(2);
      else if(me.getErrorType() == MgwAdminException.ERROR_BROKEN_AGENT)
        m_agent.setExitValueFromMode(4);
    }
    catch(SQLException se) {
      // SQLException can only come from isClosed or close in the finally block, since
      // setAgentStateInfo reports its own SQL errors as MgwAdminException.
      m_tracer.exception(se);
      int exClass = AdminUtil.classifySQLException(se);
      if(exClass == MgwAdminException.ERROR_DB_SHUTDOWN)
        m_agent.setExitValueFromMode(2);
    }
  }

  /**
   * Uses a timeout of 30 for lock_admin.
   */
  public synchronized void lockAgentConfig()
      throws MgwAdminException
  {
      lockAgentConfig(30);  
  }

  /**
   * Passes the timeout to sys.mgwi_admin.lock_admin; neither this method nor unlockAgentConfig
   * commits or rolls back, and errors are reported as message 604.
   */
  public synchronized void lockAgentConfig(int timeout)
      throws MgwAdminException
  {
    m_apiTracer.methodEntry("lockAgentConfig");

    OracleCallableStatement pstmt = null;
    String sql_stmt = "begin sys.mgwi_admin.lock_admin(?); end;";

    try {
      pstmt = (OracleCallableStatement)m_conn.prepareCall(sql_stmt);
      pstmt.setInt(1, timeout);
      pstmt.execute();
    } catch(SQLException e) {
      AdminUtil.packageSQLError(m_tracer, e, 604, null);
    } 
    finally {
      try {
        if(pstmt != null)
          pstmt.close();
        pstmt = null;
      } catch(SQLException ex) {}
    }

    m_apiTracer.methodExit("lockAgentConfig");
  }

  /**
   * Counterpart of lockAgentConfig that calls unlock_admin; errors are reported as message 605.
   */
  public synchronized void unlockAgentConfig()
      throws MgwAdminException
  {
    m_apiTracer.methodEntry("unlockAgentConfig");

    OracleCallableStatement pstmt = null;
    String sql_stmt = "begin sys.mgwi_admin.unlock_admin; end;";

    try {
      pstmt = (OracleCallableStatement)m_conn.prepareCall(sql_stmt);
      pstmt.execute();
    } catch(SQLException e) {
      AdminUtil.packageSQLError(m_tracer, e, 605, null);
    }
    finally {
      try {
        if(pstmt != null)
          pstmt.close();
        pstmt = null;
      } catch(SQLException ex) {}
    }

    m_apiTracer.methodExit("unlockAgentConfig");
  }

  /**
   * Unlike subscribers, queues and links, any schedule that does not load, or that has a null
   * propagation type or state, makes the whole read fail with 201.
   */
  protected Vector getSchedules()
      throws SQLException, MgwAdminException
  {
      checkAndResetConnection();
      Vector schednames = getSchedIds(m_conn);
      Vector scheds = new Vector();

      for(int i=0; i<schednames.size(); i++)
      {
          SchParams schedParams = null;
          MgwiSchedule isched = m_staticSched.loadEntry((String)schednames.elementAt(i));
          if(isched == null)
              throw new MgwAdminException(201, "schedule, " + schednames.elementAt(i) + ", is null");

          Integer propType = isched.getMProptype();
          if(propType == null)
              throw new MgwAdminException(201, "attribute, propType, is null");

          boolean isInbound = (propType.intValue() == DBConstants.INBOUND_PROPAGATION);

          Integer state = isched.getMState();
          if(state == null)
              throw new MgwAdminException(201, "attribute, state, is null");

          boolean isEnabled = (state.intValue() == DBConstants.SCHED_ENABLED);

          // The latency is truncated to an integer, so 2.9 becomes 2; a value outside the int
          // range keeps only its low-order 32 bits, as BigInteger.intValue does, and a null
          // latency stays null.
          BigDecimal tmpBD = isched.getMLatency();
          Integer latency = null;
          if(tmpBD != null)
              latency = new Integer(tmpBD.toBigInteger().intValue());
          schedParams = new SchParams(MgwUtil.bytesToHex(isched.getMGuid()), isched.getMId(), isched.getMSource(),
                               isched.getMDestination(), latency, isInbound, isEnabled);

          scheds.addElement(schedParams);
      }

      return scheds;
  }


  /**
   * Subscribers whose entry does not load are skipped. Each loaded one first goes through
   * resetSubInfo, which writes and commits its state and counters, and only then is it turned into
   * a SubParams.
   */
  protected Vector getSubscribers()
      throws SQLException, MgwAdminException
  {
    checkAndResetConnection();
    Vector subnames = getSubIds(m_conn);
    Vector subs = new Vector();

    for(int i=0; i<subnames.size(); i++)
    {
      SubParams subParams = null;

      MgwiSubscriber isub = m_staticSub.loadEntry((String)subnames.elementAt(i));
      if(isub != null)
      {
          isub = resetSubInfo(isub);
          boolean isInbound = (isub.getMProptype().intValue() == DBConstants.INBOUND_PROPAGATION);
          // Only the CREATE_AGENT state makes a subscriber valid; after resetSubInfo, CREATE_USER
          // rows have already become CREATE_AGENT, and every other state is invalid.
          boolean isValid = false;
          Integer configState = isub.getMConfigstate(); 
          if(configState != null)
          {
              if(configState.equals(DBConstants.CREATE_AGENT))
                  isValid = true; 
              else if (configState.equals(DBConstants.DELETE_PENDING))
                  isValid = false;  
          }

          // The result is null when the entry has no options.
          Hashtable options = getOptionHashtable(isub.getMOptions(), "AdminMgr: Subscriber options"); 

          // bit 0 of the flags marks a JMS subscriber
          boolean jmsSubscriber = false;
          Integer flags = isub.getMFlags();
          if (flags != null)
          {
            if ((flags.intValue() & DBConstants.SUB_FLAG_JMS_PROP) != 0)
              jmsSubscriber = true;
          }
 
          // The GUID is converted from raw bytes back to hex, the form every other method here
          // takes.
          subParams = new SubParams(MgwUtil.bytesToHex(isub.getMGuid()), isub.getMId(), isub.getMSource(), isub.getMDestination(), 
                                    isub.getMRule(), isub.getMTransformation(), isInbound,
                                    isub.getMExceptionqueue(), isValid, jmsSubscriber, options);

          subs.addElement(subParams);
      }
    }

    return subs;
  }

  /**
   * The links vector is not read in this method.
   */
  protected Vector getForeignQueues(Vector links)
      throws SQLException, MgwAdminException
  {
    checkAndResetConnection();
    // The names come as a flat list of pairs, name then link name, for each row.
    Vector destnames = getForeignQueueNames(m_conn);
    Vector dests = new Vector();

    // The loop steps by two so that each load gets one pair: [Q1, L1, Q2, L2] loads (Q1, L1) and
    // then (Q2, L2).
    for(int i=0; i<destnames.size(); i +=2)
    {
      DestParams destParams = null;
      MgwiForeignQueue iqueue = m_staticQ.loadEntry((String)destnames.elementAt(i),
                                                  (String)destnames.elementAt(i+1));
      if(iqueue != null)
      {
        Integer domain = iqueue.getMDomain();
        Boolean isTopic = null;
        // A null domain leaves isTopic null; otherwise it is true only when the domain equals
        // IS_TOPIC.
        if(domain != null)
            isTopic = new Boolean(domain.intValue() == DBConstants.IS_TOPIC);

        Hashtable options = getOptionHashtable(iqueue.getMOptions(), "AdminMgr: Foreign Queue options");
        String linkname = iqueue.getMLink();

        destParams = new DestParams(MgwUtil.bytesToHex(iqueue.getMGuid()), iqueue.getMName(), linkname,
                                    iqueue.getMProviderQueue(), isTopic, options);

        dests.addElement(destParams);
      }
    }

    return dests;
  }

  /**
   * Builds each link with getLink; names whose entry does not load are skipped.
   */
  protected Vector getLinks()
      throws SQLException, MgwAdminException
  {
    checkAndResetConnection();
    Vector linknames = getLinkNames(m_conn);
    Vector links = new Vector();

    for(int i=0; i<linknames.size(); i++)
    {
        MsgLinkParamsNFactory linkParams = null;
        linkParams = getLink((String)linknames.elementAt(i));
        if(linkParams != null)
            links.addElement(linkParams);
    }
    return links;
  }

  /**
   * Loads one link and builds the parameters factory that matches its type. It returns null when
   * the link does not exist and throws 201 for missing required properties or an unknown type.
   */
  public MsgLinkParamsNFactory getLink(String linkname)
      throws SQLException, MgwAdminException
  {
    MsgLinkParamsNFactory linkParams = null;
    MgwMqseriesProperties mqprops = null;
    MgwTibrvProperties tbprops = null;
    Integer port = null;
    Integer maxConns = null;

    // Text fields are decrypted with a key fetched through the current connection.
    MgwiMsgLink link = m_staticLink.loadEntryDecryptText(linkname, AdminUtil.getKey(m_conn));
    if(link == null)
        return null;

    if(link.getMLinktype() == null)
        throw new MgwAdminException(201, "link type is null for, " + linkname);

    // The option keys come back upper-cased, so the lookups below use upper-case names.
    Hashtable options = getOptionHashtable(link.getMOptions(), "AdminMgr: Message Link options"); 

    boolean isAQLink = false;

    switch(link.getMLinktype().intValue())
    {
      // For type 1, maxConns is required but the port may be null. The MQ factory takes maxConns
      // as an Integer, while the AQ factory takes it as an int.
      case 1:
        mqprops = link.getMMqseriesprop();
        if(mqprops == null)
            throw new MgwAdminException(201, "mqseries props  is null for, " + linkname);
        port = mqprops.getPort();

        maxConns = mqprops.getMaxConnections();
        if(maxConns == null)
            throw new MgwAdminException(201, "Invalid value: maxConns");

        // The presence of this option with any non-null value selects the AQ factory over the MQ
        // one.
        if(options != null && options.get("AQ_FOREIGN_MSGLINK") != null)        
            isAQLink = true;

        if(isAQLink)
        {
          linkParams = new AQLinkParamsNFactory(MgwUtil.bytesToHex(link.getMGuid()), link.getMLinkname(),
                                          mqprops.getUsername(), mqprops.getPassword(),
                                          maxConns.intValue(),
                                          mqprops.getInboundLogQueue(), mqprops.getOutboundLogQueue(),
                                          options);
        } else 
        {
          linkParams = new MQLinkParamsNFactory(MgwUtil.bytesToHex(link.getMGuid()), link.getMLinkname(),
                                                mqprops.getUsername(), mqprops.getPassword(), maxConns,
                                                mqprops.getQueueManager(),
                                                mqprops.getHostname(), port,
                                                mqprops.getChannel(),
                                                mqprops.getInboundLogQueue(), mqprops.getOutboundLogQueue(),
                                                mqprops.getInterfaceType(), options);
        }
        break;
      // Type 2 builds its factory only from the TIBRV properties plus the options.
      case 2:
        tbprops = link.getMTibrvprop();
        if(tbprops == null)
            throw new MgwAdminException(201, "tbseries props is null for, " + linkname);
        linkParams = new RVLinkParamsNFactory(MgwUtil.bytesToHex(link.getMGuid()), link.getMLinkname(), 
                                              tbprops.getService(), tbprops.getNetwork(),
                                              tbprops.getDaemon(), tbprops.getCmName(), tbprops.getCmLedger(),
                                              options);
        break;
      default:
        throw new MgwAdminException(201, "unsupported link type for, " + linkname);
    }
    return linkParams;
  }

  /**
   * This method and the three that follow each run one query on the connection given to them, not
   * on m_conn, and close the result set and statement in finally. A SQLException propagates, and
   * with no ORDER BY the rows come back in whatever order the database returns them.
   */
  public Vector getLinkNames(Connection conn)
      throws SQLException
  {
    Vector linknames = new Vector();
    String sql_stmt = "select link_name from sys.mgw$_links";
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
        pstmt = conn.prepareStatement(sql_stmt);
        rs = pstmt.executeQuery();
        while(rs.next())
        {
            linknames.addElement(rs.getString("link_name"));
        }
    } 
    finally {
      if(rs != null)
        rs.close();
      if(pstmt != null)
        pstmt.close();
      pstmt = null;
    }
    return linknames;
  }

  public Vector getForeignQueueNames(Connection conn)
      throws SQLException
  {
    Vector fqnames = new Vector();
    String sql_stmt = "select name, link_name from sys.mgw$_foreign_queues";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
        pstmt = conn.prepareStatement(sql_stmt);
        rs = pstmt.executeQuery();
        // Each row adds two elements, so the size of the list is twice the row count.
        while(rs.next())
        {
            fqnames.addElement(rs.getString("name"));
            fqnames.addElement(rs.getString("link_name"));
        }
      } 
      finally {
        if(rs != null)
          rs.close();
        if(pstmt != null)
          pstmt.close();
        pstmt = null;
      }
    return fqnames;
  }

  public Vector getSubIds(Connection conn)
      throws SQLException
  {
    Vector subIds = new Vector();
    String sql_stmt = "select subscriber_id from sys.mgw$_subscribers";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
        pstmt = conn.prepareStatement(sql_stmt);
        rs = pstmt.executeQuery();
        while(rs.next())
        {
            subIds.addElement(rs.getString("subscriber_id"));
        }
      } 
      finally {
        if(rs != null)
          rs.close();
        if(pstmt != null)
          pstmt.close();
        pstmt = null;
      }

    return subIds;
  }

  public Vector getSchedIds(Connection conn)
      throws SQLException
  {
    Vector schedIds = new Vector();
    String sql_stmt = "select schedule_id from sys.mgw$_schedules";
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      pstmt = conn.prepareStatement(sql_stmt);
      rs = pstmt.executeQuery();
      while(rs.next())
        schedIds.addElement(rs.getString("schedule_id"));
    } 
    finally {
      if(rs != null)
        rs.close();
      if(pstmt != null)
        pstmt.close();
      pstmt = null;
    }
    return schedIds;   
  }

  // reset the config state of the subscriber if necessary so
  // it gets validated.  reset err_time, num_fails and err_msg
  // so the subscribers status is updated to not be errored.
  MgwiSubscriber resetSubInfo(MgwiSubscriber sub)
      throws SQLException, MgwAdminException
  {
    // A subscriber without a configuration state stops the whole getSubscribers read with 201.
    Integer status = sub.getMConfigstate();
    if(status == null)
        throw new MgwAdminException(201, "subscriber status is null");

    Integer newstatus = status;
    // Only CREATE_USER changes, and it becomes CREATE_AGENT both in the database and in the
    // returned object; any other state is written back unchanged.
    if(status.equals(DBConstants.CREATE_USER))
    {
      newstatus = DBConstants.CREATE_AGENT;
      sub.setMConfigstate(DBConstants.CREATE_AGENT);
    }
    // These are two separate commits: the first clears the error columns and sets the state, and
    // the second zeroes the counters.
    pSetSubInfo(MgwUtil.bytesToHex(sub.getMGuid()), newstatus, 0, null, null);
    setSubStatistic(MgwUtil.bytesToHex(sub.getMGuid()), 0, 0);

    return sub;
  }

  /**
   * Reconnects only when there is no connection or it reports closed; an open connection and its
   * helpers are kept as they are.
   */
  private void checkAndResetConnection()
    throws SQLException, MgwAdminException
  {
    if(m_conn == null || m_conn.isClosed())
    {
      if(m_conn != null)
        m_conn.close();
      m_conn = AdminUtil.getJdbcConnection(m_dbparams);

      if(m_tracer.isLevel(MgwLog.TRACE_LITE))
        m_tracer.trace("connection internal set/reset", MgwLog.TRACE_LITE);

      // With auto-commit off, each caller ends its own work with commit or rollback.
      m_conn.setAutoCommit(false);
      // The helpers are rebuilt in the same step, so they never keep using the replaced
      // connection.
      m_staticLink = new MgwiMsgLink(m_conn);
      m_staticQ = new MgwiForeignQueue(m_conn);
      m_staticSub = new MgwiSubscriber(m_conn);
      m_staticSched = new MgwiSchedule(m_conn);
    }
  }

  /**
   * Turns a property array into a Hashtable keyed by upper-cased name, or returns null when there
   * are no properties.
   */
  private Hashtable getOptionHashtable(MgwProperties opts, String traceStr) 
      throws SQLException
  {
    Hashtable options = null;

    if(opts != null)
    {
      MgwProperty[] props = opts.getArray();
      options = new Hashtable(props.length);
      String name;
      String value;
      for(int j=0; j<props.length; j++)
      {
        name = props[j].getName();
        value = props[j].getValue();

        // Properties with a null name or a null value are dropped.
        if(name != null && value != null)
        {
          // Names differing only in case collide, and the later one wins: "aq_foreign_msglink" and
          // "AQ_Foreign_MsgLink" both map to "AQ_FOREIGN_MSGLINK".
          options.put(name.toUpperCase(), value);
          if(m_tracer.isLevel(MgwLog.TRACE_DEBUG))
              m_tracer.trace(traceStr + ": " + props[j].getName().toUpperCase() + " = " + value, MgwLog.TRACE_DEBUG);
        }
      }
    }              
    // null here means that the entry had no property array at all, while an empty array gives an
    // empty table.
    return options;
  }
}

/*
 * Runs a managed thread that waits for notification messages from a database message source and
 * passes each one to the subclass's handleMessage. start() launches the thread and blocks until
 * initLoop() has opened and primed the JDBC connection, which it signals through m_initSyncObj.
 * myRun() then loops until stopped: it reopens the connection when it is closed or flagged by
 * setConnectionInfo, polls m_dbMsgSrc with m_timeout, commits and dispatches each received
 * message, and sends each failure to logging, a connection reset or an agent shutdown. Subclasses
 * supply createMsgSrc and handleMessage and may override the loop hooks, while m_paramsSyncObj
 * keeps parameter swaps apart from resetConnection.
 */
package oracle.mgw.admin;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.mgw.admin.sqlj.MgwNotifMsg;
import oracle.mgw.common.DBParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.EventHandler;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.MGWException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.Trace;
import oracle.mgw.engine.Agent;
import oracle.mgw.engine.ManagedThr;
import oracle.mgw.engine.NotifHandler;

/**
 * Base class for agent notification processing
 */
public abstract class NotificationProcessor extends ManagedThr implements EventHandler
{

  /**
   * The Agent which uses this NotificationProcessor
   */
  protected Agent        m_agent;
  /**
   * Connection parameters, replaced by setConnectionInfo and read by resetConnection, both while
   * holding m_paramsSyncObj.
   */
  protected DBParams     m_dbparams;
  /**
   * Derived from m_dbparams on each reset; used in the purge error message.
   */
  protected String       m_connString;
  /**
   * One JDBC connection shared by m_dbMsgSrc and m_dbMsgDest, so the commit in myRun() covers work
   * done through either source.
   */
  protected Connection   m_conn;
  protected DBMsgSrc     m_dbMsgSrc;
  protected DBMsgSrc     m_dbMsgDest; // only if messages are sent
  protected NotifHandler m_notifHandler;

  /**
   * Written by setConnectionInfo from another thread, checked before each loop pass and cleared by
   * resetConnection once new parameters are in use.
   */
  protected boolean      m_resetConn     = false;
  /**
   * Set by shutdownAgent so the loop in myRun() ends after the current pass.
   */
  protected boolean      m_shutdownStarted = false;
  protected Trace        m_tracer;

  /**
   * Zero-length array used only as a lock around m_dbparams and m_resetConn.
   */
  protected byte[]       m_paramsSyncObj = new byte[0];
  /**
   * Monitor on which checkConnectionIdleTimeout parks the thread and which wakeThread and
   * forceStop notify.
   */
  protected Object       m_syncObj       = new Object();
  /**
   * Idle limit in milliseconds, compared with the time since m_lastUseTime; -1 turns the idle
   * check off.
   */
  protected long         m_idleTimeout   = -1;
  protected long         m_lastUseTime;
  /**
   * Loop passes since the connection was last primed; msgLoopProcessing1 primes again on the 201st
   * pass.
   */
  protected int          m_primeCount    = 0;
  /**
   * Wait passed to getMessage on each pass; the constructor replaces this initial value with its
   * timeout argument.
   */
  public Integer         m_timeout       = new Integer(3);
  /**
   * When true, resetConnection also builds the response source m_dbMsgDest.
   */
  protected boolean      m_sendMessages;

  /**
   * Handshake between start() and initLoop(): m_initialized is read and written only while holding
   * this lock.
   */
  protected Object       m_initSyncObj     = new Object();
  protected boolean      m_initialized     = false;

  // ------------------------------------------------------------------
  // constructor
  // ------------------------------------------------------------------
  protected NotificationProcessor(
                        DBParams dbparams, 
                        NotifHandler notifHandler, 
                        Agent agent,
                        Integer timeout, 
                        boolean sendMessages,
                        String notificationName,
                        int component)
  {
    // notificationName names the thread and is also passed to the Trace built below.
    super(notificationName);
    m_dbparams = dbparams;
    m_notifHandler = notifHandler;
    m_agent = agent;
    m_timeout = timeout;
    m_sendMessages = sendMessages;
    m_tracer = new Trace(MgwLog.getLogger(), component, notificationName, null);
  }

  /**
   * A value of -1 disables the idle check; otherwise the connection is released only when idle
   * time is strictly greater than this value.
   */
  protected void setIdleTimeout(long timeout)
  {
    m_idleTimeout = timeout;
  }

  // ------------------------------------------------------------------
  // createMsgSrc
  // ------------------------------------------------------------------
  /**
   * abstract method - to be overwritten by subclasses
   */
  protected abstract DBMsgSrc createMsgSrc(Connection con, boolean response)
      throws SQLException, MgwAdminException;

  public void handleEvent(Event e)
  {
    // nothing to do here, method to be overwritten only
    // if subclass has an 'event' dependent behaviour
  }

  // ------------------------------------------------------------------
  // purgeMessageSources
  // ------------------------------------------------------------------
  public void purgeMessageSources() throws MgwAdminException
  {
    // Opens the connection first when there is none or a reset is pending, then purges the receive
    // source and, if present, the send source; an SQLException is wrapped as message 241 with the
    // vendor error code and connection string.
    try
    {
      if (m_conn == null || m_resetConn == true)
        resetConnection();
      m_dbMsgSrc.purge();
      if (m_dbMsgDest != null) m_dbMsgDest.purge();
      if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
        m_tracer.trace("Purged message sources.", MgwLog.TRACE_DEBUG);
    }
    catch (SQLException e)
    {
      String msg = m_tracer.getLogger().getMsg(241,
                                               String.valueOf(e.getErrorCode()), m_connString);
      AdminUtil.packageSQLError(m_tracer, e, 241, msg);
    }
  }

  // ------------------------------------------------------------------
  // initLoop
  // ------------------------------------------------------------------
  protected void initLoop()
  throws SQLException, MgwAdminException
  {
    // The finally block marks the thread initialized and notifies even when opening or priming
    // throws, so start() is released either way; the exception still reaches myRun(), which shuts
    // the agent down.
    try
    {
      if (m_conn == null || m_resetConn == true) resetConnection();
      m_lastUseTime = System.currentTimeMillis();
      // Prime the connection now.
      AdminUtil.primeConnection(getConnection(), m_tracer);
    }
    finally
    {
      synchronized (m_initSyncObj)
      {
        m_initialized = true;
        m_initSyncObj.notify(); // notify start() that this thread is ready
      }
    }
  }
  
  // ------------------------------------------------------------------
  // msgLoopProcessing1
  // ------------------------------------------------------------------    
  protected void msgLoopProcessing1()
  throws SQLException, MgwAdminException
  {
    // Example: starting from 0, passes 1 to 200 only count; pass 201 primes the connection and
    // resets the count to 0.
    m_primeCount++;
    if (m_primeCount > 200)
    {
      AdminUtil.primeConnection(getConnection(), m_tracer);
      m_primeCount = 0;
    }
  }
  
  // ------------------------------------------------------------------
  // msgLoopProcessing2
  // ------------------------------------------------------------------    
  protected void msgLoopProcessing2()
  throws MgwAdminException
  {
  }
  
  // ------------------------------------------------------------------
  // noMessageAvailable
  // ------------------------------------------------------------------    
  protected void noMessageAvailable()
  throws MgwAdminException, SQLException
  {
  }

  // ------------------------------------------------------------------
  // handleMessage
  // ------------------------------------------------------------------
  protected abstract void handleMessage(MgwNotifMsg notif)
                        throws SQLException, MgwAdminException, MGWException, FatalException;

  // ------------------------------------------------------------------
  // myRun
  // ------------------------------------------------------------------
  protected void myRun()
  {
    try
    {
      initLoop();

      while (!getStop() && !m_shutdownStarted)
      {
        try
        {
          // isClosed also catches a connection that closeConnection closed, because
          // closeConnection leaves m_conn referring to the closed object.
          if (m_conn.isClosed() || m_resetConn == true)
            resetConnection();

          if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
            m_tracer.trace("Waiting for notification.", MgwLog.TRACE_DEBUG);
          // A null result means nothing arrived within m_timeout; the priming count advances on
          // either outcome.
          MgwNotifMsg notifMsg = m_dbMsgSrc.getMessage(m_timeout);
          msgLoopProcessing1();

          // test if message was received ...
          if (null == notifMsg)
          {
            noMessageAvailable();
          }
          else
          { // process received message
            // Commits before handleMessage runs, so a failure in handleMessage does not roll back
            // what getMessage did on this connection.
            m_conn.commit();
            if (m_tracer.isLevel(MgwLog.TRACE_LITE))
              m_tracer.trace("received notification message of type: " + notifMsg.getAction().intValue(),
                     MgwLog.TRACE_LITE);
            m_lastUseTime = System.currentTimeMillis(); // update last connection use time
            handleMessage(notifMsg);
          }
          msgLoopProcessing2();

        }

        catch (MgwAdminException mae)
        {
          // Admin errors are only logged; the loop continues with the next message.
          m_tracer.exception(mae);
        }
        catch (FatalException me)
        {
          // Shutdown mode 5 is passed, as for the other unrecoverable errors below.
          shutdownAgent("Caught FatalException", me, 5);
        }
        catch (MGWException me)
        { // caught recoverable exception -> report notification as error and continue with next message
          m_tracer.exception(me);
        }
        catch (SQLException se)
        {
          // Database shutdown stops the agent with mode 2, a resettable error opens a new
          // connection, and anything else is rethrown as MgwAdminException 200; that rethrow
          // escapes this try and reaches the outer handlers, which shut the agent down with mode
          // 5.
          int exClass = AdminUtil.classifySQLException(se);
          switch (exClass)
          {
            case MgwAdminException.ERROR_DB_SHUTDOWN:
            {
              shutdownAgent(m_tracer.getFacility() + ": Database is shutting down", se, 2);
              break;
            }
            case MgwAdminException.ERROR_RESET:
            {
              if (m_tracer.isLevel(MgwLog.TRACE_LITE))
                m_tracer.trace(m_tracer.getFacility() + ": Resetting connection due to error", MgwLog.TRACE_LITE);
              // the error is swallowed and we continue with a new connection
              resetConnection();
              break;
            }
            default:
            {
              throw new MgwAdminException(200,
                                          m_tracer.getFacility() + ": " + se.getMessage(), se);
            }
          }
        }
      }
    }
    catch (SQLException se)
    {
      // SQL errors arriving here come from initLoop or from resetConnection inside the reset case
      // above.
      int exClass = AdminUtil.classifySQLException(se);
      if (exClass == MgwAdminException.ERROR_DB_SHUTDOWN)
      {
        shutdownAgent(m_tracer.getFacility() + ": Database is shutting down", se, 2);
      }
      else
      {
        shutdownAgent("Error in notification handler", se, 5);
      }
    }
    catch (RuntimeException rtEx)
    {
      shutdownAgent("RTX in notification handler", rtEx, 5);
    }
    catch (Error er)
    {
      shutdownAgent("Error in notification handler", er, 5);
    }
    catch (Exception ex)
    {
      shutdownAgent("Error in notification handler", ex, 5);
    }
    // cleanup runs on every exit path, both after a normal stop and after shutdownAgent.
    cleanup();
    if (m_tracer.isLevel(MgwLog.TRACE_LITE))
      m_tracer.trace("NotificationProcessor is closed", MgwLog.TRACE_LITE);
  }

  // ------------------------------------------------------------------
  // setConnectionInfo
  // ------------------------------------------------------------------
  public void setConnectionInfo(DBParams dbparams)
  {
    // Swapping the parameters under the lock means a resetConnection in progress finishes with the
    // old values, and the flag set afterwards forces another reset on the next pass.
    synchronized (m_paramsSyncObj)
    {
      m_dbparams = dbparams;
      m_resetConn = true;
    }

    if (m_tracer.isLevel(MgwLog.TRACE_LITE))
      m_tracer.trace("Connection reset flag set: \n" +
                  "Agent - username: " + dbparams.getUserName(), MgwLog.TRACE_LITE);
  }

  // ------------------------------------------------------------------
  // wakeThread
  // ------------------------------------------------------------------
  public void wakeThread()
  {
    // Releases a thread parked in checkConnectionIdleTimeout; a notify with no waiter is lost.
    synchronized (m_syncObj)
    {
      m_syncObj.notify();
    }
  }

  // ------------------------------------------------------------------
  // start
  // ------------------------------------------------------------------
  public void start()
  {
    // The thread is launched before taking the lock; checking m_initialized under the lock catches
    // the case where initLoop already signalled, so start() never waits for a notify that has
    // already passed. An interrupt ends the wait and start() returns anyway.
    super.start();
    synchronized (m_initSyncObj)
    {
      // Did the loop complete its init sequence
      if (!m_initialized)
      {
        // No
        if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
          m_tracer.trace("Waiting on " + m_initSyncObj, MgwLog.TRACE_DEBUG);
        try
        {
          // Only wait if the loop has not signaled completion.
          m_initSyncObj.wait();
        }
        catch (InterruptedException ie)
        {
        }
        if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
          m_tracer.trace("Thread is initialized.", MgwLog.TRACE_DEBUG);
      }
    }
  }

  /** 
   * wake up all waiting threads
   */
  protected void forceStop()
  {
    // Notifies both monitors so neither start() nor an idle wait stays blocked while the thread is
    // stopping.
    synchronized (m_initSyncObj)
    {
      m_initSyncObj.notify(); // notify start() in case myRun() waits to signal initialization
    }
    wakeThread(); // notify m_syncobj in case handling loop is stuck on jdbc 'wait' operation
  }

  /**
   * cleanup resources, start shutdown of the MGW Agent and mark
   * the shutdown as started so the myRun() loop exits
   * 
   * @param reason the reason for shutdown
   * @param thr the thrown exception
   * @param shutdownMode the Agents shutdown mode 
   */
  protected void shutdownAgent(String reason, Throwable thr, int shutdownMode)
  {
      // Releases the sources and connection before asking the agent to shut down; the flag set
      // last ends the loop in myRun().
      cleanup();
      m_agent.shutdown(reason, thr, shutdownMode);
      m_shutdownStarted = true;
  }
  
  // ------------------------------------------------------------------
  // closeConnection
  // ------------------------------------------------------------------
  protected void closeConnection() throws SQLException
  {
    // Goes through getConnection so subclasses that override the accessor pair close the
    // connection they actually use.
    Connection conn = getConnection();
    if (conn != null)
    {
      conn.close();
      conn = null;
      if (m_tracer.isLevel(MgwLog.TRACE_LITE))
        m_tracer.trace("closing connection", MgwLog.TRACE_LITE);
    }
  }

  // ------------------------------------------------------------------
  // cleanup
  // ------------------------------------------------------------------
  protected void cleanup()
  {
    // Errors from the sources' own cleanup are ignored so the connection is still closed below.
    if (m_dbMsgSrc != null)
    {
      try
      {
        m_dbMsgSrc.cleanup();
      }
      catch (SQLException e)
      {
      }
    }
    if (m_dbMsgDest != null)
    {
        try
        {
          m_dbMsgDest.cleanup();
        }
        catch (SQLException e)
        {
        }
    }

    try
    {
      closeConnection();
    }
    catch (SQLException se)
    {
      m_tracer.exception(se);
    }
  }

  // ------------------------------------------------------------------
  // resetConnection
  // ------------------------------------------------------------------
  protected void resetConnection() throws SQLException, MgwAdminException
  {
    // Order matters: the old connection is closed, the new one opened, the flag cleared, and only
    // then are the sources created on the new connection, all under m_paramsSyncObj so the
    // parameters cannot change midway.
    if (m_tracer.isLevel(MgwLog.TRACE_LITE)) m_tracer.trace("Creating/Resetting connection", MgwLog.TRACE_LITE);
    synchronized (m_paramsSyncObj)
    {
      closeConnection();
      m_connString = AdminUtil.getConnectionString(m_dbparams);
      setConnection(AdminUtil.getJdbcConnection(m_dbparams));
      m_resetConn = false;
      m_dbMsgSrc = createMsgSrc(getConnection(), false);
      if (m_sendMessages)
      {
        // The send side is created only when messages are sent, with response set to true.
        m_dbMsgDest = createMsgSrc(getConnection(), true);
      }
    }
  }
    /**
     * Get the db connection used in this thread to perform a task.
     * If null, then a new connection must be created.
     * 
     * @return Connection
     */
  protected Connection getConnection()
  {
    return m_conn;
  }
    /**
    * Store the connection used in this thread perform a task.
    * 
    * @param conn
    */
  protected void setConnection(Connection conn)
  {
    m_conn = conn;
  }

  // ------------------------------------------------------------------
  // checkConnectionIdleTimeout
  // ------------------------------------------------------------------
  protected void checkConnectionIdleTimeout(long currentTime)
          throws SQLException, MgwAdminException
  {
    // Example: with m_idleTimeout 60000 and last use at 1000, a call at 62000 sees 61000 > 60000,
    // closes the connection, parks until woken, then reconnects and restarts both the idle clock
    // and the priming count.
    if (m_idleTimeout != -1 && (currentTime - m_lastUseTime) > m_idleTimeout)
    {
      closeConnection();
      // close the connection, then wait until the thread is woken up
      synchronized (m_syncObj)
      {
        try
        {
          m_syncObj.wait();
        }
        catch (InterruptedException ie)
        {
        }
      }
      resetConnection();
      m_lastUseTime = System.currentTimeMillis(); // update before next idle period starts
      m_primeCount = 0;
    }
  }

}

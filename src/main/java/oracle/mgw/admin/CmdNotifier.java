/*
 * Serves the gateway's command channel: it reads notification messages from a database queue or
 * pipe and acts on each one according to its action code. Ping messages are answered on a response
 * destination, shutdown messages stop the agent, and log-entry messages are written to the local
 * log. Configuration notices wake the agent's config notifier. The NotificationProcessor base
 * class appears to drive the receive loop, calling createMsgSrc to open sources, handleMessage per
 * message and noMessageAvailable when a wait ends empty.
 */
package oracle.mgw.admin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.mgw.admin.sqlj.MgwNotifMsg;
import oracle.mgw.common.DBParams;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.MGWException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.engine.Agent;

public class CmdNotifier extends NotificationProcessor 
{
   /**
    * Set by each ping and cleared after the response destination is purged once the source runs
    * dry.
    */
   private boolean          m_pinged = false;
   public final static Integer TIMEOUT = new Integer(3);

   public CmdNotifier(DBParams db, Agent agent)
   {
      super(db, null, agent, TIMEOUT, true, "CmdNotifier", 
            128);
   }

   /**
    * When the system property oracle.mgw.ping_msg_src equals "pipe" in any case, DBPipe sources
    * are used; otherwise SYS queues are used. The response flag chooses the response destination
    * over the notify source. The conn argument is not read; getConnection() is used instead.
    */
   protected DBMsgSrc createMsgSrc(Connection conn, boolean response)
      throws SQLException, MgwAdminException                     
   {
      DBMsgSrc dbMsgSrc;
      String srcType = System.getProperty("oracle.mgw.ping_msg_src");

      if ((srcType !=null) && (srcType.equalsIgnoreCase("pipe"))) 
      {
         if (response)
            dbMsgSrc = new DBPipe(getConnection(), "Mgw_Response_Pipe", true);
         else
            dbMsgSrc = new DBPipe(getConnection(), "Mgw_Notify_Pipe", true);
      }
      else
      {
         if (response)
            dbMsgSrc = new DBQueue(getConnection(), "SYS.Mgw_Response_Queue");
         else
            dbMsgSrc = new DBQueue(getConnection(), "SYS.Mgw_Notify_Queue");
      }
      return dbMsgSrc;
   }

   protected void handleMessage(MgwNotifMsg msg) 
       throws SQLException, MgwAdminException, MGWException, FatalException
   {
      switch (msg.getAction().intValue())
      {
         case DBConstants.PING:
            m_pinged = true;
            ping();
            break;

         case DBConstants.SHUTDOWN:
            handleShutdownMsg(msg);
            break;

         case DBConstants.CONFIG_NOTIFY_AVAILABLE:
            if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
               m_tracer.trace("A message is in the Notifier queue.", MgwLog.TRACE_DEBUG);
            if (m_agent.getConfigNotifier() != null)
               m_agent.getConfigNotifier().wakeThread();
            break;

         case DBConstants.WRITE_LOG_ENTRY:
            // The tracer's logger is cast to MgwLog because writeLogEntry needs its event-level
            // filter.
            AdminUtil.writeLogEntry(msg, (MgwLog)m_tracer.getLogger());
            break;

         default:
            m_tracer.log("unknown notification message type " + msg.getAction().intValue());
            break;
      }
   }

   /**
    * After a burst of pings, any responses still left on the response destination are discarded.
    * This happens at most once per burst, because the flag is then cleared.
    */
   protected void noMessageAvailable()
       throws MgwAdminException, SQLException
   {
      if (m_pinged)
      {  
         // have no more pings, purge the queue.
         if (m_dbMsgDest  != null)
            m_dbMsgDest.purge();
         m_pinged = false;
      }
   }

   private void ping() throws SQLException, MgwAdminException
   {
      if (m_tracer.isLevel(MgwLog.TRACE_LITE))
         m_tracer.trace("received notification: PING message", 
                       MgwLog.TRACE_LITE);

      // The response is committed even when m_sendMessages is false, since the connection does not
      // auto-commit.
      MgwNotifMsg msg = new MgwNotifMsg(getConnection());
      msg.setAction(new Integer(DBConstants.PING_RESPONSE));

      if (m_sendMessages)
         m_dbMsgDest.sendMessage(msg, null);
      getConnection().commit();
   }

   /**
    * sdmode starts at 5 and becomes 0, 1 or 3 depending on the message's mode, or 2 when reading
    * the message fails with a SQLException classified as a database shutdown. An absent sdmode
    * reaches the switch as -1 and, unless it matches a constant, is appended to the default text.
    * Read errors do not prevent shutdown: shutdownAgent is always called, with any exception
    * attached.
    */
   private void handleShutdownMsg(MgwNotifMsg msg)
   {
      String modeStr = "Shutdown message received: reason unknown";
      int sdmode = 5;
      
      // attempt to extract the mode from the shutdown message, getting attributes
      // throws an exception so the catch clause will attempt classification of the
      // error.

      Exception e = null;
      try 
      {
         Hashtable ht = AdminUtil.getAttributes(msg);
         int msgMode = AdminUtil.getInt(ht, "sdmode");
         switch (msgMode)
         { 
            case DBConstants.SHUTDOWN_NORMAL:
            case DBConstants.SHUTDOWN_IMMEDIATE:
               sdmode = 0;
               modeStr = m_tracer.getLogger().getMsg(680);
               break;

            case DBConstants.SHUTDOWN_DATABASE:
               sdmode = 1;
               modeStr = m_tracer.getLogger().getMsg(681);
               break;

            case DBConstants.SHUTDOWN_ROGUE:
               sdmode = 3;
               modeStr = m_tracer.getLogger().getMsg(682);
               break;

            default:
               modeStr = modeStr + ": " + msgMode;
         }
      }
      catch (MgwAdminException me)
      {
         e = me;
      }
      catch (SQLException se)
      {
         e = se;
         int exClass = AdminUtil.classifySQLException(se);
         if (exClass == MgwAdminException.ERROR_DB_SHUTDOWN)
            sdmode = 2;
      }
      shutdownAgent(modeStr, e, sdmode);
   }
}

package oracle.mgw.admin;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.mgw.admin.sqlj.MgwNotifMsg;

/**
 * Notification transport over a database queue whose payload type is SYS.MGW_NOTIF_MSG (e.g.
 * SYS.Mgw_Config_Queue, SYS.Mgw_Notify_Queue, SYS.Mgw_Response_Queue).
 * <p>
 * Receiving and sending are one DBMS_AQ call each in the notifier's transaction (visibility
 * ON_COMMIT): a received message is gone for other sessions at once and for good on commit, and
 * comes back on rollback; a sent message becomes visible on commit. The payload is bound as a
 * STRUCT of SYS.MGW_NOTIF_MSG. Receiving from an empty queue ends, after the wait, with error
 * 25228, which gives null. Purge removes the pending messages one by one, without waiting, until
 * the queue answers 25228, each with visibility IMMEDIATE: the removal is committed at once, apart
 * from the notifier's transaction, so no purged message stays locked until the notifier commits.
 */
public class DBQueue extends DBMsgSrc
{
  /**
   * DBMS_AQ wait value in seconds: no wait.
   */
  private static final int NO_WAIT = 0;

  /**
   * Error raised by a dequeue that finds no message within the wait.
   */
  private static final int NO_MESSAGE_ERROR = 25228;

  /**
   * Removes the first message of a queue.
   * IN 1 wait in seconds (INTEGER; 0 no wait); IN 2 queue name (VARCHAR);
   * OUT 3 payload (STRUCT SYS.MGW_NOTIF_MSG).
   */
  private static final String DEQUEUE_SQL =
    "DECLARE " +
    "  deq_opt   DBMS_AQ.DEQUEUE_OPTIONS_T; " +
    "  msg_prop  DBMS_AQ.MESSAGE_PROPERTIES_T; " +
    "  msg_id    RAW(16); " +
    "BEGIN " +
    "  deq_opt.wait := ?; " +
    "  deq_opt.navigation := DBMS_AQ.FIRST_MESSAGE; " +
    "  deq_opt.visibility := DBMS_AQ.ON_COMMIT; " +
    "  deq_opt.dequeue_mode := DBMS_AQ.REMOVE; " +
    "  DBMS_AQ.DEQUEUE(queue_name => ?, dequeue_options => deq_opt, " +
    "    message_properties => msg_prop, payload => ?, msgid => msg_id); " +
    "END;";

  /**
   * As DEQUEUE_SQL, with visibility IMMEDIATE: the removal is committed at once.
   */
  private static final String PURGE_SQL =
    DEQUEUE_SQL.replace("DBMS_AQ.ON_COMMIT", "DBMS_AQ.IMMEDIATE");

  /**
   * Adds a message to a queue.
   * IN 1 queue name (VARCHAR); IN 2 payload (STRUCT SYS.MGW_NOTIF_MSG).
   */
  private static final String ENQUEUE_SQL =
    "DECLARE " +
    "  enq_opt   DBMS_AQ.ENQUEUE_OPTIONS_T; " +
    "  msg_prop  DBMS_AQ.MESSAGE_PROPERTIES_T; " +
    "  msg_id    RAW(16); " +
    "BEGIN " +
    "  enq_opt.visibility := DBMS_AQ.ON_COMMIT; " +
    "  DBMS_AQ.ENQUEUE(queue_name => ?, enqueue_options => enq_opt, " +
    "    message_properties => msg_prop, payload => ?, msgid => msg_id); " +
    "END;";

  /**
   * @param conn the notifier's connection
   * @param queueName the queue, [schema.]name
   */
  public DBQueue(Connection conn, String queueName)
  {
    super(conn, queueName);
  }

  public MgwNotifMsg getMessage(Integer timeout) throws SQLException
  {
    OracleCallableStatement stmt = getStatement(DEQUEUE_SQL);
    if (!dequeue(stmt, timeout.intValue()))
      return null;
    return (MgwNotifMsg) stmt.getORAData(3, MgwNotifMsg.getORADataFactory());
  }

  public void sendMessage(MgwNotifMsg msg, String destName) throws SQLException
  {
    OracleCallableStatement stmt = getStatement(ENQUEUE_SQL);
    stmt.setString(1, m_name);
    stmt.setORAData(2, msg);
    stmt.execute();
  }

  public void purge() throws SQLException
  {
    OracleCallableStatement stmt = getStatement(PURGE_SQL);
    while (dequeue(stmt, NO_WAIT))
      ;
  }

  // removes the first message, waiting up to wait seconds; false when there is none
  private boolean dequeue(OracleCallableStatement stmt, int wait) throws SQLException
  {
    stmt.setInt(1, wait);
    stmt.setString(2, m_name);
    stmt.registerOutParameter(3, OracleTypes.STRUCT, MgwNotifMsg._SQL_NAME);
    try
    {
      stmt.execute();
    }
    catch (SQLException se)
    {
      if (se.getErrorCode() == NO_MESSAGE_ERROR)
        return false;
      throw se;
    }
    return true;
  }
}

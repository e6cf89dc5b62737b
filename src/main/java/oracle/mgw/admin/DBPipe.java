package oracle.mgw.admin;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.mgw.admin.sqlj.MgwNotifMsg;

/**
 * Notification transport over a database pipe (DBMS_PIPE), e.g. Mgw_Notify_Pipe and
 * Mgw_Response_Pipe. Pipes are not transactional: a sent message can be received at once, a
 * received one is gone at once, and commit or rollback change neither.
 * <p>
 * A pipe message carries scalar items only, so a SYS.MGW_NOTIF_MSG travels as this sequence of
 * items, packed and unpacked in this order:
 * <ol>
 * <li>action: NUMBER</li>
 * <li>guid: RAW (NULL when the message has none)</li>
 * <li>then for each element of data, in list order:
 *   <ol>
 *   <li>name: VARCHAR2</li>
 *   <li>val_type: NUMBER</li>
 *   <li>the value that val_type selects: 1 str_val as VARCHAR2; 2 or 3 num_val as NUMBER;
 *       4 date_val as DATE; any other val_type (5) raw_val as RAW</li>
 *   </ol></li>
 * </ol>
 * The message ends after the last element (DBMS_PIPE.NEXT_ITEM_TYPE gives 0). A message without
 * elements is received with a NULL data list. For example a ping is the items 2, NULL; a
 * shutdown is 1, NULL, 'sdmode', 2, 0.
 * <p>
 * RECEIVE_MESSAGE waits the given seconds; status 1 (timeout) gives null. Purge empties the pipe.
 * The pipe is created at construction as a private pipe (DBMS_PIPE.CREATE_PIPE with private
 * TRUE), so that only sessions of the agent's database user (and the administrator) can use it.
 */
public class DBPipe extends DBMsgSrc
{
  /**
   * Seconds a send waits for room in a full pipe.
   */
  private static final int SEND_TIMEOUT = 3;

  /**
   * DBMS_PIPE status values.
   */
  private static final int STATUS_OK      = 0;
  private static final int STATUS_TIMEOUT = 1;

  /**
   * Receives the next message of a pipe and unpacks it into a SYS.MGW_NOTIF_MSG.
   * IN 1 pipe name (VARCHAR); IN 2 timeout in seconds (INTEGER); OUT 3 status (INTEGER:
   * 0 received, 1 timeout, 2 message too large, 3 interrupted); OUT 4 message (STRUCT
   * SYS.MGW_NOTIF_MSG), set only for status 0.
   */
  private static final String RECEIVE_SQL =
    "DECLARE " +
    "  status     INTEGER; " +
    "  action     NUMBER; " +
    "  guid       RAW(2000); " +
    "  elem_name  VARCHAR2(4000); " +
    "  val_type   NUMBER; " +
    "  str_val    VARCHAR2(4000); " +
    "  num_val    NUMBER; " +
    "  date_val   DATE; " +
    "  raw_val    RAW(2000); " +
    "  elems      SYS.MGW_NOTIF_ELEMENT_LIST; " +
    "BEGIN " +
    "  status := DBMS_PIPE.RECEIVE_MESSAGE(?, ?); " +
    "  ? := status; " +
    "  IF status = 0 THEN " +
    "    DBMS_PIPE.UNPACK_MESSAGE(action); " +
    "    DBMS_PIPE.UNPACK_MESSAGE_RAW(guid); " +
    "    WHILE DBMS_PIPE.NEXT_ITEM_TYPE <> 0 LOOP " +
    "      DBMS_PIPE.UNPACK_MESSAGE(elem_name); " +
    "      DBMS_PIPE.UNPACK_MESSAGE(val_type); " +
    "      str_val := NULL; num_val := NULL; date_val := NULL; raw_val := NULL; " +
    "      IF val_type = 1 THEN DBMS_PIPE.UNPACK_MESSAGE(str_val); " +
    "      ELSIF val_type IN (2, 3) THEN DBMS_PIPE.UNPACK_MESSAGE(num_val); " +
    "      ELSIF val_type = 4 THEN DBMS_PIPE.UNPACK_MESSAGE(date_val); " +
    "      ELSE DBMS_PIPE.UNPACK_MESSAGE_RAW(raw_val); " +
    "      END IF; " +
    "      IF elems IS NULL THEN elems := SYS.MGW_NOTIF_ELEMENT_LIST(); END IF; " +
    "      elems.EXTEND; " +
    "      elems(elems.LAST) := SYS.MGW_NOTIF_ELEMENT(elem_name, str_val, num_val, " +
    "        date_val, raw_val, val_type); " +
    "    END LOOP; " +
    "    ? := SYS.MGW_NOTIF_MSG(action, guid, elems); " +
    "  END IF; " +
    "END;";

  /**
   * Packs a SYS.MGW_NOTIF_MSG and sends it to a pipe.
   * IN 1 message (STRUCT SYS.MGW_NOTIF_MSG); OUT 2 status (INTEGER: 0 sent, 1 timeout,
   * 3 interrupted); IN 3 pipe name (VARCHAR); IN 4 timeout in seconds (INTEGER).
   */
  private static final String SEND_SQL =
    "DECLARE " +
    "  msg   SYS.MGW_NOTIF_MSG := ?; " +
    "  elem  SYS.MGW_NOTIF_ELEMENT; " +
    "BEGIN " +
    "  DBMS_PIPE.RESET_BUFFER; " +
    "  DBMS_PIPE.PACK_MESSAGE(msg.action); " +
    "  DBMS_PIPE.PACK_MESSAGE_RAW(msg.guid); " +
    "  IF msg.data IS NOT NULL THEN " +
    "    FOR i IN 1 .. msg.data.COUNT LOOP " +
    "      elem := msg.data(i); " +
    "      DBMS_PIPE.PACK_MESSAGE(elem.name); " +
    "      DBMS_PIPE.PACK_MESSAGE(elem.val_type); " +
    "      IF elem.val_type = 1 THEN DBMS_PIPE.PACK_MESSAGE(elem.str_val); " +
    "      ELSIF elem.val_type IN (2, 3) THEN DBMS_PIPE.PACK_MESSAGE(elem.num_val); " +
    "      ELSIF elem.val_type = 4 THEN DBMS_PIPE.PACK_MESSAGE(elem.date_val); " +
    "      ELSE DBMS_PIPE.PACK_MESSAGE_RAW(elem.raw_val); " +
    "      END IF; " +
    "    END LOOP; " +
    "  END IF; " +
    "  ? := DBMS_PIPE.SEND_MESSAGE(?, ?); " +
    "END;";

  /**
   * Removes every message of a pipe.
   * IN 1 pipe name (VARCHAR).
   */
  private static final String PURGE_SQL =
    "BEGIN DBMS_PIPE.PURGE(?); END;";

  /**
   * Creates a private pipe, or keeps the existing pipe of that name and its messages.
   * OUT 1 status (INTEGER: 0 success); IN 2 pipe name (VARCHAR).
   */
  private static final String CREATE_SQL =
    "BEGIN ? := DBMS_PIPE.CREATE_PIPE(pipename => ?, private => TRUE); END;";

  /**
   * @param conn the notifier's connection
   * @param pipeName the pipe name
   * @param unique true (the pipe is created as a private pipe of the agent's user)
   */
  public DBPipe(Connection conn, String pipeName, boolean unique)
    throws SQLException, MgwAdminException
  {
    super(conn, pipeName);
    OracleCallableStatement stmt = getStatement(CREATE_SQL);
    stmt.registerOutParameter(1, OracleTypes.INTEGER);
    stmt.setString(2, m_name);
    stmt.execute();
    checkStatus("CREATE_PIPE", stmt.getInt(1));
  }

  public MgwNotifMsg getMessage(Integer timeout)
    throws SQLException, MgwAdminException
  {
    OracleCallableStatement stmt = getStatement(RECEIVE_SQL);
    stmt.setString(1, m_name);
    stmt.setInt(2, timeout.intValue());
    stmt.registerOutParameter(3, OracleTypes.INTEGER);
    stmt.registerOutParameter(4, OracleTypes.STRUCT, MgwNotifMsg._SQL_NAME);
    stmt.execute();
    int status = stmt.getInt(3);
    if (status == STATUS_TIMEOUT)
      return null;
    checkStatus("RECEIVE_MESSAGE", status);
    return (MgwNotifMsg) stmt.getORAData(4, MgwNotifMsg.getORADataFactory());
  }

  public void sendMessage(MgwNotifMsg msg, String destName)
    throws SQLException, MgwAdminException
  {
    OracleCallableStatement stmt = getStatement(SEND_SQL);
    stmt.setORAData(1, msg);
    stmt.registerOutParameter(2, OracleTypes.INTEGER);
    stmt.setString(3, m_name);
    stmt.setInt(4, SEND_TIMEOUT);
    stmt.execute();
    checkStatus("SEND_MESSAGE", stmt.getInt(2));
  }

  public void purge() throws SQLException
  {
    OracleCallableStatement stmt = getStatement(PURGE_SQL);
    stmt.setString(1, m_name);
    stmt.execute();
  }

  // a status other than 0 fails the call
  private void checkStatus(String call, int status) throws MgwAdminException
  {
    if (status != STATUS_OK)
      throw new MgwAdminException(201, "DBMS_PIPE." + call + " on pipe " + m_name +
                                  " returned status " + status);
  }
}

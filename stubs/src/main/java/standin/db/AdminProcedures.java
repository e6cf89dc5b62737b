/*
 * Stand-in for the database side of the gateway's administration (the package sys.mgwi_admin,
 * the load functions of the repository object types, the key block and the notification
 * constructors) over PostgreSQL: the Java procedures behind the blocks the agent runs to start
 * against its repository, working on the repository tables (src/main/sql/repository.sql).
 */
package standin.db;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/**
 * The administration procedures of the stand-in database, registered with Plsql by register().
 * <ul>
 * <li>sys.mgwi_admin: mgw_component_version; lock_admin(timeout) and unlock_admin, a session
 *     lock (a PostgreSQL advisory lock) that survives commits, waited for up to timeout seconds,
 *     error 30006 on timeout; decrypt_raw_as_str(key, data).</li>
 * <li>The key block: the 24 bytes of the string made of the gateway GUID's hex digits and a salt,
 *     DES-encrypted (ECB) under the key text of the block.</li>
 * <li>Passwords are stored encrypted with triple DES (CBC, zero IV, PKCS5 padding) under that
 *     key, as the SQL function sys.mgw_encrypt (stubs/sql/admin.sql) writes them.</li>
 * <li>Load functions of SYS.MGWI_MSGLINK (LOAD_ENTRY_DECRYPT_TEXT), SYS.MGWI_FOREIGNQUEUE,
 *     SYS.MGWI_SUBSCRIBER and SYS.MGWI_SCHEDULE (LOAD_ENTRY): the object of the row, NULL when
 *     there is no such row; the options (jsonb) become a SYS.MGW_PROPERTIES collection.
 *     SYS.MGWI_SUBSCRIBER.DELETE_GUID deletes a subscriber.</li>
 * <li>The block that primes a notifier connection, built with the SYS.MGW_NOTIF_MSG and
 *     SYS.MGW_NOTIF_ELEMENT constructors.</li>
 * </ul>
 */
public class AdminProcedures
{
  /** version of the database-side component, that of the agent release it serves */
  static final String COMPONENT_VERSION = "10.1.0.2";

  /** the advisory lock key of the administration lock */
  private static final String LOCK_NAME = "sys.mgwi_admin.lock_admin";

  /** the salt and the DES key text of the key block */
  private static final String KEY_SALT = "SALT__";
  private static final String KEY_TEXT = "KEY_HERE";

  /** val_type of a string element of a notification */
  private static final int VAL_TYPE_STRING = 1;

  private static final String LINK_SQL =
    "select link_name, link_type, guid, queue_manager, hostname, port, channel, interface_type,"
    + " max_connections, username, password, inbound_log_queue, outbound_log_queue, service,"
    + " daemon, network, cm_name, cm_ledger, options::text as options, comment, flags"
    + " from sys.mgw$_links where link_name = ?";

  private static final String FOREIGN_QUEUE_SQL =
    "select name, link_name, provider_queue, domain, options::text as options, comment, guid,"
    + " flags from sys.mgw$_foreign_queues where name = ? and link_name = ?";

  private static final String SUBSCRIBER_SQL =
    "select subscriber_id, prop_type, queue_name, destination, rule, transformation,"
    + " exception_queue, guid, config_state, flags, options::text as options"
    + " from sys.mgw$_subscribers where subscriber_id = ?";

  private static final String SCHEDULE_SQL =
    "select schedule_id, prop_type, source, destination, start_time, duration, next_time,"
    + " latency, state, guid, flags from sys.mgw$_schedules where schedule_id = ?";

  /** Registers the procedures with Plsql. */
  public static void register()
  {
    Plsql.register("begin ?:=sys.mgwi_admin.mgw_component_version; end;",
                   call -> call.setOut(1, COMPONENT_VERSION));
    Plsql.register("begin sys.mgwi_admin.lock_admin(?); end;",
                   call -> lockAdmin(call.pg(), call.inInt(1).intValue()));
    Plsql.register("begin sys.mgwi_admin.unlock_admin; end;",
                   call -> unlockAdmin(call.pg()));
    Plsql.register("begin ? := sys.mgwi_admin.decrypt_raw_as_str(?,?); end;",
                   call -> call.setOut(1, decrypt(call.inBytes(2), call.inBytes(3))));
    Plsql.registerCall("dbms_obfuscation_toolkit.DESEncrypt",
                       call -> call.setOut(1, obfuscationKey(call.pg())));
    Plsql.register("BEGIN :1 := SYS.MGWI_MSGLINK.LOAD_ENTRY_DECRYPT_TEXT(\n       :2 ,\n"
                   + "       :3 )  \n; END;",
                   call -> call.setOut(1, loadLink(call, call.inString(2), call.inBytes(3))));
    Plsql.register("BEGIN :1 := SYS.MGWI_FOREIGNQUEUE.LOAD_ENTRY(\n       :2 ,\n       :3 )  \n"
                   + "; END;",
                   call -> call.setOut(1, loadForeignQueue(call, call.inString(2),
                                                           call.inString(3))));
    Plsql.register("BEGIN :1 := SYS.MGWI_SUBSCRIBER.LOAD_ENTRY(\n       :2 )  \n; END;",
                   call -> call.setOut(1, loadSubscriber(call, call.inString(2))));
    Plsql.register("BEGIN :1 := SYS.MGWI_SCHEDULE.LOAD_ENTRY(\n       :2 )  \n; END;",
                   call -> call.setOut(1, loadSchedule(call, call.inString(2))));
    Plsql.register("BEGIN SYS.MGWI_SUBSCRIBER.DELETE_GUID(\n       :1 ) \n; END;",
                   call -> deleteSubscriber(call.pg(), call.inBytes(1)));
    Plsql.register(
      "declare " +
      "  msg_elems    sys.mgw_notif_element_list;" +
      "begin " +
      " msg_elems := sys.mgw_notif_element_list( " +
      "   sys.mgw_notif_element.construct_str('test_element'," +
      "'test_value')); " +
      " ? := SYS.MGW_NOTIF_MSG.construct(1, null, msg_elems);" +
      "end;",
      call -> call.setOut(1, notifMsg(call.connection(), Integer.valueOf(1), null,
        new ARRAY("SYS.MGW_NOTIF_ELEMENT_LIST", call.connection(), new Object[] {
          notifElementStr(call.connection(), "test_element", "test_value") }))));
  }

  // ---- sys.mgwi_admin

  /**
   * Takes the administration lock for the session of pg, waiting up to timeout seconds; error
   * 30006 when it is still held by another session then.
   */
  static void lockAdmin(Connection pg, int timeout) throws SQLException
  {
    long deadline = System.currentTimeMillis() + timeout * 1000L;
    PreparedStatement ps = pg.prepareStatement("select pg_try_advisory_lock(hashtext(?))");
    try
    {
      ps.setString(1, LOCK_NAME);
      while (true)
      {
        ResultSet rs = ps.executeQuery();
        rs.next();
        if (rs.getBoolean(1))
          return;
        if (System.currentTimeMillis() >= deadline)
          throw DbErrors.ora(30006, "resource busy; acquire with WAIT timeout expired");
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw DbErrors.ora(1013, "user requested cancel of current operation", e);
        }
      }
    }
    finally
    {
      ps.close();
    }
  }

  /** Releases the administration lock held by the session of pg. */
  static void unlockAdmin(Connection pg) throws SQLException
  {
    PreparedStatement ps = pg.prepareStatement("select pg_advisory_unlock(hashtext(?))");
    try
    {
      ps.setString(1, LOCK_NAME);
      ps.executeQuery().close();
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * Returns data (triple DES, CBC, zero IV, PKCS5 padding) decrypted under key as text, null for
   * null data; error 28817 when it does not decrypt.
   */
  static String decrypt(byte[] key, byte[] data) throws SQLException
  {
    if (data == null)
      return null;
    try
    {
      Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"),
             new IvParameterSpec(new byte[8]));
      return new String(c.doFinal(data), StandardCharsets.UTF_8);
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      throw DbErrors.ora(28817, "PL/SQL function returned an error. (" + e + ")", e);
    }
  }

  // ---- the key block

  /**
   * Returns the key of the key block: the hex of the one gateway row's GUID, digits 7-14, the
   * salt, digits 15-20 and 2-5, DES-encrypted (ECB) under the key text; 1403 when there is no
   * gateway row, 1422 when there are several.
   */
  static byte[] obfuscationKey(Connection pg) throws SQLException
  {
    Vector guids = new Vector();
    PreparedStatement ps = pg.prepareStatement("select gw_guid from sys.mgw$_gateway");
    try
    {
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        guids.addElement(rs.getBytes(1));
    }
    finally
    {
      ps.close();
    }
    if (guids.size() == 0)
      throw DbErrors.ora(1403, "no data found");
    if (guids.size() > 1)
      throw DbErrors.ora(1422, "exact fetch returns more than requested number of rows");
    String hex = HexFormat.of().withUpperCase().formatHex((byte[]) guids.elementAt(0));
    String text = hex.substring(6, 14) + KEY_SALT + hex.substring(14, 20) + hex.substring(1, 5);
    try
    {
      Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
      c.init(Cipher.ENCRYPT_MODE,
             new SecretKeySpec(KEY_TEXT.getBytes(StandardCharsets.US_ASCII), "DES"));
      return c.doFinal(text.getBytes(StandardCharsets.US_ASCII));
    }
    catch (GeneralSecurityException e)
    {
      throw DbErrors.ora(28232, "invalid input length for obfuscation toolkit (" + e + ")", e);
    }
  }

  // ---- load functions

  /** Makes the object of a load function from the row its query found. */
  private interface RowStruct
  {
    STRUCT make(ResultSet rs) throws SQLException;
  }

  /**
   * Runs the load function's query sql with keys bound in order; returns the object that make
   * gives for its row, or null when there is no row.
   */
  private static STRUCT loadEntry(PlsqlCall call, String sql, String[] keys, RowStruct make)
    throws SQLException
  {
    PreparedStatement ps = call.pg().prepareStatement(sql);
    try
    {
      for (int i = 0; i < keys.length; i++)
        ps.setString(i + 1, keys[i]);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? make.make(rs) : null;
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * Returns the SYS.MGWI_MSGLINK of the link linkName with its password decrypted under key, or
   * null when there is no such link. A link of type 1 has its MQ properties, one of type 2 its
   * Rendezvous properties.
   */
  static STRUCT loadLink(PlsqlCall call, String linkName, byte[] key) throws SQLException
  {
    Connection conn = call.connection();
    return loadEntry(call, LINK_SQL, new String[] { linkName }, rs ->
    {
      Integer type = (Integer) rs.getObject("link_type");
      STRUCT mq = null;
      STRUCT rv = null;
      if (type != null && type.intValue() == 1)
        mq = TypeCatalog.struct(conn, "SYS.MGW_MQSERIES_PROPERTIES",
                                "queue_manager", rs.getString("queue_manager"),
                                "hostname", rs.getString("hostname"),
                                "port", rs.getObject("port"),
                                "channel", rs.getString("channel"),
                                "interface_type", rs.getObject("interface_type"),
                                "max_connections", rs.getObject("max_connections"),
                                "username", rs.getString("username"),
                                "password", decrypt(key, rs.getBytes("password")),
                                "inbound_log_queue", rs.getString("inbound_log_queue"),
                                "outbound_log_queue", rs.getString("outbound_log_queue"));
      else if (type != null && type.intValue() == 2)
        rv = TypeCatalog.struct(conn, "SYS.MGW_TIBRV_PROPERTIES",
                                "service", rs.getString("service"),
                                "daemon", rs.getString("daemon"),
                                "network", rs.getString("network"),
                                "cm_name", rs.getString("cm_name"),
                                "cm_ledger", rs.getString("cm_ledger"));
      return TypeCatalog.struct(conn, "SYS.MGWI_MSGLINK",
                                "m_linkname", rs.getString("link_name"),
                                "m_linktype", type,
                                "m_mqseriesprop", mq,
                                "m_tibrvprop", rv,
                                "m_options", properties(call, rs.getString("options")),
                                "m_comment", rs.getString("comment"),
                                "m_guid", rs.getBytes("guid"),
                                "m_flags", rs.getObject("flags"));
    });
  }

  /**
   * Returns the SYS.MGWI_FOREIGNQUEUE of the queue name registered on link linkName, or null
   * when there is none.
   */
  static STRUCT loadForeignQueue(PlsqlCall call, String name, String linkName)
    throws SQLException
  {
    return loadEntry(call, FOREIGN_QUEUE_SQL, new String[] { name, linkName }, rs ->
      TypeCatalog.struct(call.connection(), "SYS.MGWI_FOREIGNQUEUE",
                         "m_name", rs.getString("name"),
                         "m_link", rs.getString("link_name"),
                         "m_provider_queue", rs.getString("provider_queue"),
                         "m_domain", rs.getObject("domain"),
                         "m_options", properties(call, rs.getString("options")),
                         "m_comment", rs.getString("comment"),
                         "m_guid", rs.getBytes("guid"),
                         "m_flags", rs.getObject("flags")));
  }

  /** Returns the SYS.MGWI_SUBSCRIBER of the subscriber id, or null when there is none. */
  static STRUCT loadSubscriber(PlsqlCall call, String id) throws SQLException
  {
    return loadEntry(call, SUBSCRIBER_SQL, new String[] { id }, rs ->
      TypeCatalog.struct(call.connection(), "SYS.MGWI_SUBSCRIBER",
                         "m_id", rs.getString("subscriber_id"),
                         "m_proptype", rs.getObject("prop_type"),
                         "m_source", rs.getString("queue_name"),
                         "m_destination", rs.getString("destination"),
                         "m_rule", rs.getString("rule"),
                         "m_transformation", rs.getString("transformation"),
                         "m_exceptionqueue", rs.getString("exception_queue"),
                         "m_guid", rs.getBytes("guid"),
                         "m_configstate", rs.getObject("config_state"),
                         "m_flags", rs.getObject("flags"),
                         "m_options", properties(call, rs.getString("options"))));
  }

  /** Returns the SYS.MGWI_SCHEDULE of the schedule id, or null when there is none. */
  static STRUCT loadSchedule(PlsqlCall call, String id) throws SQLException
  {
    return loadEntry(call, SCHEDULE_SQL, new String[] { id }, rs ->
      TypeCatalog.struct(call.connection(), "SYS.MGWI_SCHEDULE",
                         "m_id", rs.getString("schedule_id"),
                         "m_proptype", rs.getObject("prop_type"),
                         "m_source", rs.getString("source"),
                         "m_destination", rs.getString("destination"),
                         "m_starttime", rs.getTimestamp("start_time"),
                         "m_duration", rs.getBigDecimal("duration"),
                         "m_nexttime", rs.getString("next_time"),
                         "m_latency", rs.getBigDecimal("latency"),
                         "m_state", rs.getObject("state"),
                         "m_guid", rs.getBytes("guid"),
                         "m_flags", rs.getObject("flags")));
  }

  /** SYS.MGWI_SUBSCRIBER.DELETE_GUID: deletes the subscriber whose guid is guid. */
  static void deleteSubscriber(Connection pg, byte[] guid) throws SQLException
  {
    PreparedStatement ps = pg.prepareStatement("delete from sys.mgw$_subscribers where guid = ?");
    try
    {
      ps.setBytes(1, guid);
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * Returns the options json (a JSON object as text, or null) as a SYS.MGW_PROPERTIES collection
   * of (name, value) SYS.MGW_PROPERTY objects, null for null.
   */
  static ARRAY properties(PlsqlCall call, String json) throws SQLException
  {
    if (json == null)
      return null;
    Vector props = new Vector();
    PreparedStatement ps =
      call.pg().prepareStatement("select key, value from jsonb_each_text(?::jsonb)");
    try
    {
      ps.setString(1, json);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        props.addElement(TypeCatalog.struct(call.connection(), "SYS.MGW_PROPERTY",
                                            "name", rs.getString(1),
                                            "value", rs.getString(2)));
    }
    finally
    {
      ps.close();
    }
    return new ARRAY("SYS.MGW_PROPERTIES", call.connection(), props.toArray());
  }

  // ---- notification constructors

  /** SYS.MGW_NOTIF_MSG.construct(action, guid, data). */
  static STRUCT notifMsg(Connection conn, Integer action, byte[] guid, ARRAY data)
    throws SQLException
  {
    return TypeCatalog.struct(conn, "SYS.MGW_NOTIF_MSG", "action", action, "guid", guid,
                              "data", data);
  }

  /** SYS.MGW_NOTIF_ELEMENT.construct_str(name, value): a string element. */
  static STRUCT notifElementStr(Connection conn, String name, String value) throws SQLException
  {
    return TypeCatalog.struct(conn, "SYS.MGW_NOTIF_ELEMENT", "name", name, "str_val", value,
                              "val_type", Integer.valueOf(VAL_TYPE_STRING));
  }
}

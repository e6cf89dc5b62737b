package oracle.mgw.drivers.aq;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.drivers.BaseLink;

/**
 * <b>Part of the AQ native driver.</b>
 * <p>
 * Management procedures that interact with Oracle&reg; Database.
 * </p>
 *
 */
public class AQAdminMgr {
  /**
   * With DEBUG false, isLogLevel always returns false and trace does nothing, so no query text is
   * traced whatever the logger's level.
   */
  private static final boolean DEBUG = true;
  private static final String DOT = ".";

  /**
   * Gets the number of READY message instances for a
   * multi-consumer queue in the internal multi-consumer queue table.
   * @param conn a connection to the database
   * @param schema the schema that contains the queue
   * @param qtable the name of the queue table that contains the queue
   * @param qname the name of the queue
   * @return the number of READY messages
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static int getCountForQueue(Connection conn, String schema,
                                   String qtable, String qname)
      throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    // Names are uppercased before they are spliced or bound. Because the bound values are compared
    // with "=", only names held in uppercase can match.
    schema = toUpper(schema);
    qtable = toUpper(qtable);
    qname = toUpper(qname);
    try {
      // Schema and table names cannot be bind variables, so they are spliced into the SQL text and
      // only the state and queue values are bound. With schema "scott" and qtable "orders_qt" the
      // object becomes "SCOTT.AQ$ORDERS_QT".
      String qtObj = new StringBuffer(100)
                      .append(schema)
                      .append(".")
                      .append("AQ$")
                      .append(qtable)
                      .toString();
      String msgState = "READY";
      sql = new StringBuffer(200)
                .append("select count(*)")
                .append(" from ").append(qtObj).append(" qt ")
                .append(" where qt.msg_state = ? AND qt.queue = ?")
                .toString();
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, msgState);
      stmt.setString(2, qname);
      // Check log level
      if (isLogLevel(BaseLink.TRACE_DEBUG_HIGH)) {
        // The trace text is built only when level 4 is enabled, so formatting costs nothing
        // otherwise.
        String trcm = MgwUtil.format("AQAdminMgr.getCountForQueue query: \n" +
                             "query: {0}\n" +
                             "qtable={1}, queue={2}, state={3}",
                             sql, 
                             new StringBuffer().append(schema).append(DOT)
                                       .append(qtable).toString(), 
                             qname, msgState);
        trace(trcm, BaseLink.TRACE_DEBUG_HIGH);
      }
      rs = stmt.executeQuery();
      // A count(*) query without GROUP BY returns exactly one row, so this branch only guards
      // against a driver returning none. The message carries the query and its bind values.
      if (!rs.next()) {
        String errm = MgwUtil.format("no result set returned:\n" +
                             "query: {0}\n" +
                             "qtable={1}, queue={2}, state={3}",
                             sql, 
                             new StringBuffer().append(schema).append(DOT)
                                 .append(qtable).toString(), 
                             qname, msgState);
        throw new SQLException(errm);
      }
      return rs.getInt(1);
    } finally {
      // The result set is closed before the statement that produced it. Close failures are only
      // logged, so they never replace the return value or an exception already in flight.
      closeRSet(rs);
      closeStmt(stmt);
    }
  }


  /**
   * Gets the number of READY message instances for
   * a subscriber of a multi-consumer queue in the internal multi-consumer
   * queue table.
   * @param conn a connection to the database
   * @param schema the schema that contains the queue
   * @param qtable the name of the queue table that contains the queue
   * @param qname the name of the queue
   * @param subName the name of the subscriber
   * @return the number of READY messages
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static int getCountForSubscriber(Connection conn, String schema,
                                   String qtable, String qname, String subName)
      throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    schema = toUpper(schema);
    qtable = toUpper(qtable);
    qname = toUpper(qname);
    subName = toUpper(subName);
    try {
      String qtObj = new StringBuffer(100)
                      .append(schema)
                      .append(".")
                      .append("AQ$")
                      .append(qtable)
                      .toString();
      String msgState = "READY";
      sql = new StringBuffer(200)
                .append("select count(*)")
                .append(" from ").append(qtObj).append(" qt ")
                .append(" where qt.msg_state = ? AND qt.queue = ?")
                .append("  AND qt.consumer_name = ?")
                .append("  AND qt.address IS NULL AND qt.protocol = 0")
                .toString();
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, msgState);
      stmt.setString(2, qname);
      stmt.setString(3, subName);
      // Check log level
      if (isLogLevel(BaseLink.TRACE_DEBUG_HIGH)) {
        String trcm = MgwUtil.format("AQAdminMgr.getCountForSubscriber query: \n" +
                             "query: {0}\n" +
                             "qtable={1}, queue={2}, subscriber={3}, state={4}",
                             sql, 
                             new StringBuffer().append(schema).append(DOT)
                                   .append(qtable).toString(), 
                             qname, subName, msgState);
        trace(trcm, BaseLink.TRACE_DEBUG_HIGH);
      }
      rs = stmt.executeQuery();
      if (!rs.next()) {
        String errm = MgwUtil.format("no result set returned:\n" +
                             "query: {0}\n" +
                             "qtable={1}, queue={2}, subscriber={3}, state={4}",
                             sql, 
                             new StringBuffer().append(schema).append(DOT)
                               .append(qtable).toString(), 
                             qname, subName, msgState);
        throw new SQLException(errm);
      }
      return rs.getInt(1);
    } finally {
      closeRSet(rs);
      closeStmt(stmt);
    }
  }


  /**
   * Gets the unique internal numeric ID of a subscriber of a multi-consumer
   * queue in the internal multi-consumer queue table.
   * @param conn a connection to the database
   * @param schema the schema that contains the queue
   * @param qtable the name of the queue table that contains the queue
   * @param qname the name of the queue
   * @param subName the name of the subscriber
   * @return the numeric ID for the subscriber
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static long getSubscriberID(Connection conn, String schema,
                                   String qtable, String qname, String subName)
      throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    schema = toUpper(schema);
    qtable = toUpper(qtable);
    qname = toUpper(qname);
    subName = toUpper(subName);
    try {
      // Subscriber rows live in a separate object: schema "scott" and qtable "orders_qt" give
      // "SCOTT.AQ$_ORDERS_QT_S". isSubscriber and describeSubscriber build the same name and must
      // stay in step.
      String subObj = new StringBuffer(100)
                      .append(schema)
                      .append(".")
                      .append("AQ$_")
                      .append(qtable)
                      .append("_S")
                      .toString();
      // The bitand test keeps only rows whose subscriber_type has bit 0 set, the same test
      // isSubscriber applies in Java. The address and protocol filter matches
      // getCountForSubscriber, so the count, the ID and the descriptor all refer to the same rows.
      sql = new StringBuffer(200)
                .append("select subscriber_id ")
                .append(" from ").append(subObj)
                .append(" where (bitand(subscriber_type,1) = 1) ")
                .append("   AND queue_name = ? and name = ? ")
                .append("   AND address IS NULL AND protocol = 0")
                .toString();
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, qname);
      stmt.setString(2, subName);
      if (isLogLevel(BaseLink.TRACE_DEBUG_HIGH)) {
        // Here the traced label is schema and queue name, not schema and queue table as in the
        // count methods.
        String trcm = MgwUtil.format("AQAdminMgr.getSubscriberID query: \n" +
                             "query: {0}\n" +
                             "queue={1}, subscriber={2}",
                             sql, 
                             new StringBuffer().append(schema).append(DOT)
                                    .append(qname).toString(),
                             subName);
        trace(trcm, BaseLink.TRACE_DEBUG_HIGH);
      }
      rs = stmt.executeQuery();
      if (!rs.next()) {
        String errm = MgwUtil.format("no result set returned:\n" +
                             "query: {0}\n" +
                             "queue={1}, subscriber={2}",
                             sql, 
                             new StringBuffer().append(schema).append(DOT)
                                   .append(qname).toString(), 
                             subName);
        // The three-argument constructor sets an empty SQL state and vendor code -17. A caller can
        // therefore tell a missing subscriber from other failures by getErrorCode() instead of
        // parsing the message text.
        throw new SQLException(errm, "", -17);
      }
      return rs.getLong(1);
    } finally {
      closeRSet(rs);
      closeStmt(stmt);
    }
  }


  /**
   * Test that a name (consumer or gateway link) is a subscriber on a given
   * multi-consumer queue.
   * @param conn a connection to the database
   * @param schema the schema that contains the queue
   * @param qtable the name of the queue table that contains the queue
   * @param qname the name of the queue
   * @param subName the name of the subscriber
   * @return <code>true</code> if the named subscriber is on the queue
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static boolean isSubscriber(Connection conn, String schema,
                                   String qtable, String qname, String subName)
      throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    schema = toUpper(schema);
    qtable = toUpper(qtable);
    qname = toUpper(qname);
    subName = toUpper(subName);
    try {
      String subObj = new StringBuffer(100)
                      .append(schema)
                      .append(".")
                      .append("AQ$_")
                      .append(qtable)
                      .append("_S")
                      .toString();
      sql = new StringBuffer(200)
                .append("select subscriber_type ")
                .append(" from ").append(subObj).append(" subs ")
                .append(" where name = ? and queue_name = ?")
                .append("   AND address IS NULL AND protocol = 0")
                .toString();
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, subName);
      stmt.setString(2, qname);
      if (isLogLevel(BaseLink.TRACE_DEBUG_HIGH)) {
        String trcm = MgwUtil.format("AQAdminMgr.isSubscriber query: \n" +
                             "query: {0}\n" +
                             "queue={1}, subscriber={2}",
                             sql, 
                             new StringBuffer().append(schema).append(DOT)
                                   .append(qname).toString(),
                             subName);
        trace(trcm, BaseLink.TRACE_DEBUG_HIGH);
      }
      rs = stmt.executeQuery();
      boolean validSub = false;
      // Only the first row is examined. No row yields false rather than an exception, unlike
      // getSubscriberID. The type bit is tested here rather than in the WHERE clause, so a row
      // with bit 0 clear also gives false.
      if (rs.next()) {
        int sub_type = rs.getInt(1);
        // Check that subscriber type indicates "consumer"
        if ((sub_type & 0x01) != 0) {
          validSub = true;
        }
      }
      return validSub;
    } finally {
      closeRSet(rs);
      closeStmt(stmt);
    }
  }


  /**
   * Adds a subscriber to a multi-consumer queue.
   * @param conn a connection to the database
   * @param queueName the name of the queue
   * @param subName the name of the subscriber agent
   * @param rule an optional rule for the subscriber
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static void addQueueSubscriber(Connection conn, String queueName,
                                        String subName, String rule)
      throws SQLException {
    CallableStatement stmt = null;
    try {
      // The procedure calls pass queue and subscriber names as given, without the uppercasing the
      // queries apply. Any case handling is left to sys.mgw_aqdriver.
      String sql = "{call sys.mgw_aqdriver.add_queue_subscriber(?,?,?)}";
      stmt = conn.prepareCall(sql);
      stmt.setString(1, queueName);
      stmt.setString(2, subName);
      stmt.setString(3, rule);
      stmt.execute();
    } finally {
      closeStmt(stmt);
    }
  }


  /**
   * Removes a subscriber from a multi-consumer queue.
   * <p>
   * Undoes actions by the addQueueSubscriber method.
   * </p>
   * @param conn a connection to the database
   * @param queueName the name of the queue
   * @param subName the name of the subscriber
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static void removeQueueSubscriber(Connection conn, String queueName,
                                           String subName) 
      throws SQLException {
    CallableStatement stmt = null;
    try {
      String sql = "{call sys.mgw_aqdriver" + 
                   ".remove_queue_subscriber(?,?)}";
      stmt = conn.prepareCall(sql);
      stmt.setString(1, queueName);
      stmt.setString(2, subName);
      stmt.execute();
    } finally {
      closeStmt(stmt);
    }
  }


  /**
   * Sets the rule for a subscriber of a multi-consumer queue.
   * @param conn a connection to the database
   * @param queueName the name of the queue
   * @param subName the name of the subscriber
   * @param rule an optional rule for the subscriber
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static void alterSubscriberRule(Connection conn, String queueName,
                               String subName, String rule) throws SQLException {
    CallableStatement stmt = null;
    try {
      String sql = "{call sys.mgw_aqdriver" + 
                   ".alter_subscriber_rule(?,?,?)}";
      stmt = conn.prepareCall(sql);
      stmt.setString(1, queueName);
      stmt.setString(2, subName);
      stmt.setString(3, rule);
      stmt.execute();
    } finally {
      closeStmt(stmt);
    }
  }

  /**
   * Moves a message from one queue to another queue and returns the ID
   * of the moved message.
 * @param conn a connection to the database
 * @param srcQueue the name of the source queue
 * @param msgId the original ID of the message to move
 * @param subName the name of the subscriber
 * @param destQueue the name of the destination queue
 * @return the ID of the moved message
 * @throws SQLException a JDBC error occurred
 * @throws GatewayException a gateway error occurred
 */
  public static AQMessageID moveMessage(Connection conn, String srcQueue,
                                        AQMessageID msgId,
                                        String subName, String destQueue) 
      throws SQLException, GatewayException {
    AQMessageID midDest = null;
    CallableStatement stmt = null;
    try {
      String sql = "{call sys.mgw_aqdriver" + 
                   ".move_message(?,?,?,?,?)}";
      stmt = conn.prepareCall(sql);
      stmt.setString(1, srcQueue);
      // msgId must be non-null; its byte form is bound as the second argument.
      stmt.setBytes(2, msgId.getIDAsBytes());
      stmt.setString(3, subName);
      stmt.setString(4, destQueue);
      // The OUT parameter must be registered before execute. Its bytes must be read before the
      // finally block closes the statement.
      stmt.registerOutParameter(5, Types.BINARY);
      stmt.execute();
      midDest = new AQMessageID(stmt.getBytes(5));
    } finally {
      closeStmt(stmt);
    }
    return midDest;
  }


  /**
   * Removes a message from a multi-consumer queue.
   * @param conn a connection to the database
   * @param queueName the name of the queue
   * @param subName the name of the subscriber
   * @param msgId the ID of the message to remove
   * @return <code>true</code> if the message was removed,
   *         <code>false</code> if the message was not found in the queue
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static boolean removeMessage(Connection conn, String queueName,
                                      String subName, AQMessageID msgId)
      throws SQLException {
    boolean found = false;
    CallableStatement stmt = null;
    try {
      String sql = "{call sys.mgw_aqdriver.remove_message(?,?,?)}";
      stmt = conn.prepareCall(sql);
      stmt.setString(1, queueName);
      stmt.setBytes(2, msgId.getIDAsBytes());
      stmt.setString(3, subName);
      stmt.execute();
      // found becomes true only after execute returns. Error 25263 becomes a false result, every
      // other SQLException is rethrown, and the statement is closed on all paths.
      found = true;
    } catch (SQLException sqlE) {
      // Error 25263 means the message was not found
      if (25263 != sqlE.getErrorCode()) {
        throw sqlE;
      }
    } finally {
      closeStmt(stmt);
    }
    return found;
  }


  /**
   * Returns a descriptor for the specified queue-table.
   * @param conn a connection to the database
   * @param schema the schema that contains the queue table
   * @param tableName the name of the queue table
   * @return the descriptor object for the queue-table
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static QTableData describeQueueTable(Connection conn, String schema,
                                              String tableName)
                                     throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    schema = toUpper(schema);
    tableName = toUpper(tableName);
    try {
      sql = "select * from all_queue_tables" +
            " where queue_table = ? and owner = ?";
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, tableName);
      stmt.setString(2, schema);
      rs = stmt.executeQuery();
      // A missing queue table yields null rather than an exception. If several rows match, only
      // the first is converted.
      if (!rs.next()) {
        // Queue table not found
        return null;
      }
      return toQTableData(rs);
    } finally {
      closeRSet(rs);
      closeStmt(stmt);
    }
  }


  /**
   * Returns a descriptor for the specified queue.
   * @param conn a connection to the database
   * @param schema the schema that contains the queue
   * @param queueName the name of the queue
   * @return the descriptor object for the queue
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static QueueData describeQueue(Connection conn, String schema,
                                        String queueName) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    schema = toUpper(schema);
    queueName = toUpper(queueName);
    try {
      sql = "select * from all_queues" +
            " where name = ? and owner = ?";
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, queueName);
      stmt.setString(2, schema);
      rs = stmt.executeQuery();
      // A missing queue yields null; only the first matching row is converted.
      if (!rs.next()) {
        // Queue not found
        return null;
      }
      return toQueueData(rs);
    } finally {
      closeRSet(rs);
      closeStmt(stmt);
    }
  }


  /**
   * Returns a descriptor for the specified transformation.
   * @param conn a connection to the database
   * @param fullName the schema qualified name of the transformation
   * @return the descriptor object for the transformation
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static TransformData describeTransformation(Connection conn,
                                                     String fullName)
                                                throws SQLException {
    // This relies on parseFullName returning the owner at index 0 and the name at index 1. The
    // three-argument overload uppercases both parts.
    String[] array = AQUtil.parseFullName(fullName);
    return describeTransformation(conn, array[0], array[1]);
  }


  /**
   * Returns a descriptor for the specified transformation.
   * @param conn a connection to the database
   * @param owner the schema that owns the transformation
   * @param name the name of the transformation
   * @return the descriptor object for the transformation
   * @throws SQLException a JDBC error occurred
   * 
   */
  public static TransformData describeTransformation(Connection conn, String owner,
                                                     String name)
                                     throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    owner = toUpper(owner);
    name = toUpper(name);
    try {
      // The transformation is looked up by uppercased name and owner; absence yields null.
      sql = "select * from sys.dba_transformations" +
            " where name = ? and owner = ?";
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, name);
      stmt.setString(2, owner);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // Transformation not found
        return null;
      }
      return toTransformData(rs);
    } finally {
      closeRSet(rs);
      closeStmt(stmt);
    }
  }


  /**
   * Returns a descriptor for the specified subscriber of a multi-consumer
   * queue.
   * @param conn a connection to the database
   * @param schema the schema that contains the queue
   * @param tableName the name of the queue table that contains the queue
   * @param queueName the name of the queue
   * @param subName the name of the subscriber
   * @return the descriptor object for the subscriber, or
   *         <code>null</code> if not found
   * @throws SQLException if an exception occurs
   * 
   */
  public static SubscriberData describeSubscriber(Connection conn, String schema,
                                 String tableName, String queueName, String subName)
        throws SQLException {
    SubscriberData subsData = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    schema = toUpper(schema);
    tableName = toUpper(tableName);
    queueName = toUpper(queueName);
    subName = toUpper(subName);
    try {
      String subObj = new StringBuffer(100)
                      .append(schema)
                      .append(".")
                      .append("AQ$_")
                      .append(tableName)
                      .append("_S")
                      .toString();
      // The select list order is fixed because toSubscriberData reads columns by position, 1 to 8.
      // Adding or reordering a column here needs the same change there.
      sql = new StringBuffer(200)
                .append("select s.subscriber_id, s.queue_name, ")
                .append(" s.name, s.address, s.protocol, s.subscriber_type, ")
                .append(" s.trans_name, s.rule_name ")
                .append("from ").append(subObj).append(" s ")
                .append("where (bitand(s.subscriber_type,1) = 1) ")
                .append(" and s.queue_name = ? and s.name = ? ")
                .append(" and s.address is NULL and s.protocol = 0 ")
                .toString();
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, queueName);
      stmt.setString(2, subName);
      if (isLogLevel(BaseLink.TRACE_DEBUG_HIGH)) {
        String trcm = MgwUtil.format("AQAdminMgr.describeSubscriber query: \n" +
                             "query: {0}\n" +
                             "queue={1}, subscriber={2}",
                             sql, 
                             new StringBuffer().append(schema).append(DOT)
                                   .append(queueName).toString(),
                             subName);
        trace(trcm, BaseLink.TRACE_DEBUG_HIGH);
      }
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // No subscriber found
        return null;
      }
      // The uppercased schema is passed so the queue name in the descriptor comes back qualified
      // with it.
      return toSubscriberData(rs, schema);
    } finally {
      closeRSet(rs);
      closeStmt(stmt);
    }
  }


  /**
   * Builds a SubscriberData from a ResultSet.
   * @param rs a ResultSet with a row of subscriber information
   * @param schema the schema that contains the queue
   * @return a filled-in SubscriberData
   * @throws SQLException if a column could not be read
   */
  private static SubscriberData toSubscriberData(ResultSet rs, String schema)
                                         throws SQLException {
    // A null result set yields null rather than an exception. Callers in this class only pass a
    // set already positioned on a row.
    if (null == rs) {
      return null;
    }
    // Column numbering starts at 1
    long subsId = rs.getLong(1);    // SUBSCRIBER_ID
    String qname = rs.getString(2); // QUEUE_NAME
    // A null queue name is rejected because it is qualified with the schema below. The other
    // columns pass through as read, and protocol and type read as 0 when SQL NULL.
    if (null == qname) {
      throw new SQLException("\"queue_name\" is null");
    }
    // Add schema to queue name
    qname = AQUtil.fullName(schema, qname.toUpperCase());
    String agentName = rs.getString(3);         // NAME
    String agentAddress = rs.getString(4);      // ADDRESS
    int agentProtocol = rs.getInt(5);           // PROTOCOL
    int subsType = rs.getInt(6);                // SUBSCRIBER_TYPE
    String transformName = rs.getString(7);     // TRANS_NAME
    String ruleName = rs.getString(8);          // RULE_NAME
    return new SubscriberData(subsId, qname, agentName, agentAddress,
                              agentProtocol, subsType, transformName,
                              ruleName);
  }


  /**
   * Builds a QueueData from a ResultSet.
   * @param rs a ResultSet with a row of queue information
   * @return a filled-in QueueData
   * @throws SQLException if a column could not be read
   */
  private static QueueData toQueueData(ResultSet rs) throws SQLException {
    if (null == rs) {
      return null;
    }

    String qname = rs.getString("name");
    String qtable = rs.getString("queue_table");
    long qid =rs.getLong("qid");
    String owner = rs.getString("owner");
    // Check queue_type descriptor; unknown types map to 0
    int qtype = 0;
    // NORMAL_QUEUE maps to 1, EXCEPTION_QUEUE to 2 and NON_PERSISTENT_QUEUE to 3, matched without
    // regard to case. A null queue_type is an error, not 0.
    String s = rs.getString("queue_type");
    if (null == s) {
      throw new SQLException("\"queue_type\" is null");
    }
    if (s.equalsIgnoreCase("NORMAL_QUEUE")) {
      qtype = 1;
    } else if (s.equalsIgnoreCase("EXCEPTION_QUEUE")) {
      qtype = 2;
    } else if (s.equalsIgnoreCase("NON_PERSISTENT_QUEUE")) {
      qtype = 3;
    }
    @SuppressWarnings("unused")
    int maxRetries = rs.getInt("max_retries");
    @SuppressWarnings("unused")
    int retryDelay = rs.getInt("retry_delay");
    s = rs.getString("enqueue_enabled");
    if (null == s) {
      throw new SQLException("\"enqueue_enabled\" is null");
    }
    @SuppressWarnings("unused")
    boolean enqEnabled = true;
    if (s.equalsIgnoreCase("no")) {
      enqEnabled = false;
    }
    s = rs.getString("dequeue_enabled");
    if (null == s) {
      throw new SQLException("\"dequeue_enabled\" is null");
    }
    @SuppressWarnings("unused")
    boolean deqEnabled = true;
    if (s.equalsIgnoreCase("no")) {
      deqEnabled = false;
    }
    return new QueueData(qname, owner, qtable, qid, qtype);
  }


  /**
   * Builds a QTableData from a ResultSet.
   * @param rs a ResultSet with a row of queue table information
   * @return a filled-in QTableData
   * @throws SQLException if a column could not be read
   */
  private static QTableData toQTableData(ResultSet rs) throws SQLException {
    if (null == rs) {
      return null;
    }

    String qtable = rs.getString("queue_table");
    if (null == qtable) {
      throw new SQLException("\"queue_table\" is null");
    }
    // Put queue table name to uppercase
    qtable = qtable.toUpperCase();
    // payloadType stays 0 and objectTypeName stays null for any type value other than variant, raw
    // or object.
    int payloadType = 0;
    String objectTypeName = null;
    String s = rs.getString("type");
    if (null == s) {
      throw new SQLException("\"type\" is null");
    }
    if (s.equalsIgnoreCase("variant")) {
      payloadType = 1;
      throw new SQLException("type 'variant' not supported");
    } else if (s.equalsIgnoreCase("raw")) {
      // RAW payloads get code 3 and the fixed name "RAW". Object payloads get code 2 and the
      // uppercased object_type, so objectTypeName is non-null for both.
      payloadType = 3;
      // Message Queue type = RAW
      objectTypeName = "RAW";
    } else if (s.equalsIgnoreCase("object")) {
      payloadType = 2;
      objectTypeName = rs.getString("object_type");
      if (objectTypeName == null) {
        throw new SQLException("\"object_type\" is null");
      }
      // Put object type name to uppercase
      objectTypeName = objectTypeName.toUpperCase();
    }
    String schema = rs.getString("owner");
    if (null == schema) {
      throw new SQLException("\"owner\" is null");
    }
    // Put owner to uppercase
    schema = schema.toUpperCase();
    // sort_order is passed through unchecked and may be null, unlike the other columns read here.
    String sortOrder = rs.getString("sort_order");
    boolean multipleConsumers = false;
    s = rs.getString("recipients");
    if (null == s) {
      throw new SQLException("\"recipients\" is null");
    }
    // Only "MULTIPLE", in any case, marks the table as multi-consumer; any other non-null value
    // means single-consumer.
    if (s.equalsIgnoreCase("MULTIPLE")) {
      multipleConsumers = true;
    }
    boolean txMsgGrouping = true;
    s = rs.getString("message_grouping");
    if (null == s) {
      throw new SQLException("\"message_grouping\" is null");
    }
    // Grouping defaults to true and only "NONE" turns it off; any other non-null value keeps it
    // on.
    if (s.equalsIgnoreCase("NONE")) {
      txMsgGrouping = false;
    }
    String compatible = rs.getString("compatible");
    if (null == compatible) {
      throw new SQLException("\"compatible\" is null");
    }
    return new QTableData(qtable, schema, payloadType, objectTypeName,
                          multipleConsumers, txMsgGrouping,
                          sortOrder, compatible);
  }


  /**
   * Builds a TransformData from a ResultSet.
   * @param rs a ResultSet with a row of transformation information
   * @return a filled-in TransformData
   * @throws SQLException if a column could not be read
   */
  private static TransformData toTransformData(ResultSet rs)
                                       throws SQLException {
    if (null == rs) {
      return null;
    }

    // name and owner are passed as read, while from_type and to_type must be non-null and are
    // uppercased.
    String name = rs.getString("name");
    String owner =rs.getString("owner");
    long transId = rs.getLong("transformation_id");
    String fromType = rs.getString("from_type");
    if (null == fromType) {
      throw new SQLException("\"from_type\" is null");
    }
    fromType = fromType.toUpperCase();
    String toType = rs.getString("to_type");
    if (null == toType) {
      throw new SQLException("\"to_type\" is null");
    }
    toType = toType.toUpperCase();
    return new TransformData(name, owner, transId, fromType, toType);
  }


  /**
   * Closes a statement and logs any exceptions.
   * @param stmt a SQL statement
   */
  private static void closeStmt(Statement stmt) {
    // Errors on close are logged under "AQN" and swallowed. A finally block that calls this cannot
    // mask the exception thrown by its body.
    if (null != stmt) {
      try {
        stmt.close();
      } catch (SQLException sqlE) {
        MgwLog.getMgwLogger().exception("AQN", sqlE);
      }
    }
  }


  /**
   * Closes a ResultSet and logs any exceptions.
   * @param rset a query results
   */
  private static void closeRSet(ResultSet rset) {
    if (null != rset) {
      try {
        rset.close();
      } catch (SQLException sqlE) {
        MgwLog.getMgwLogger().exception("AQN", sqlE);
      }
    }
  }


  /**
   * Returns a string in uppercase.
   * @param s the string
   * @return the string in uppercase, or
   *         <code>null</code> if string is null
   */
  public static String toUpper(String s) {
    // null passes through unchanged, so an absent name stays null when it is bound or spliced.
    if (null == s) {
      return s;
    }
    return s.toUpperCase();
  }


 /**
   * Checks if the module log-level is above a certain level.
   * @param level the level of interest
   * @return <code>true</code> if above level
   */
  private static boolean isLogLevel(int level) {
    if (DEBUG) {
      // trace uses the same level number and module mask 256, so this check tells whether a trace
      // call will print.
      return MgwLog.getMgwLogger().isLevel(level, AQLink.COMPONENT);
    }
    return false;
  }


  /**
   * Calls the MGW logger for trace of message.
   *
   * @param message the message
   * @param level the trace level
   */
  private static void trace(String message, int level)
  {
    if (DEBUG) {
      MgwLog.getMgwLogger().trace("AQN", message, level,
                                  AQLink.COMPONENT);
    }
  }


} // AQAdminMgr

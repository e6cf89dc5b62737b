/*
 * Stand-in for the database's message queuing and pipes as the agent calls them (the package
 * sys.mgw_aqdriver, the DBMS_AQ blocks of oracle.mgw.admin.DBQueue and the DBMS_PIPE blocks of
 * oracle.mgw.admin.DBPipe) over PostgreSQL: Java procedures working on the queue storage of
 * stubs/sql/queues.sql (schema aq).
 */
package standin.db;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/**
 * The queue and pipe procedures of the stand-in database, registered with Plsql by register().
 * <ul>
 * <li>Queues: a message is a row of aq.messages per consumer. Dequeue (REMOVE), remove_message,
 *     move_message and enqueue work on the caller's PostgreSQL connection and so join its
 *     transaction: a removed message is locked (SELECT ... FOR UPDATE SKIP LOCKED) and deleted,
 *     so no other connection gets it and a rollback gives it back; an enqueued one is visible to
 *     others on commit; a DBQueue dequeue with visibility IMMEDIATE runs on a second
 *     connection, committed at once. Dequeue takes the first READY message by priority (lower
 *     first), enqueue time and arrival; BROWSE reads without taking, FIRST_MESSAGE starting
 *     again and NEXT_MESSAGE going on after the message last returned on that connection for
 *     that queue and consumer. Nothing available within the wait gives 25228, no message with
 *     the id asked for 25263. A transformation named in the options is the PostgreSQL function its
 *     sys.dba_transformations row names, called on the stored payload; its failure gives 25229
 *     with the message id in the text.</li>
 * <li>Subscribers: add, remove and alter run the SQL functions aq.add_subscriber etc. on a
 *     second connection, committed at once (24034 already a subscriber, 24035 not one).</li>
 * <li>Pipes: not transactional; their messages (aq.pipe_messages, a JSON array of the items)
 *     are read and written on a second, auto-commit connection.</li>
 * </ul>
 * Errors the SQL side raises as <code>ORA-nnnnn: text</code> come back with that number.
 */
public class QueueProcedures
{
  /** dequeue_mode and navigation values of the dequeue options */
  private static final int BROWSE        = 1;
  private static final int REMOVE        = 3;
  private static final int FIRST_MESSAGE = 1;
  private static final int NEXT_MESSAGE  = 3;

  /** DBMS_PIPE status values */
  private static final int PIPE_OK          = 0;
  private static final int PIPE_TIMEOUT     = 1;
  private static final int PIPE_INTERRUPTED = 3;

  /** milliseconds between looks at an empty queue or pipe while waiting */
  private static final long POLL_MILLIS = 100;

  private static final Pattern ORA = Pattern.compile("ORA-(\\d{5}): ([^\\n]*)");

  private static final HexFormat HEX = HexFormat.of().withUpperCase();

  /**
   * Browse positions: by PostgreSQL connection, a HashMap from "queue consumer" to the sort key
   * {priority, enq_time, id} of the message last returned.
   */
  private static final Map s_positions = Collections.synchronizedMap(new WeakHashMap());

  // ---- SQL over the storage

  private static final String QUEUE_SQL =
    "SELECT q.owner || '.' || q.name, t.type, t.object_type, t.recipients"
    + " FROM aq.queues q JOIN aq.queue_tables t"
    + " ON t.owner = q.owner AND t.queue_table = q.queue_table"
    + " WHERE q.owner || '.' || q.name = aq.full_name(?)";

  private static final String IS_SUBSCRIBER_SQL =
    "SELECT 1 FROM aq.subscribers WHERE queue = ? AND name = ? AND address IS NULL";

  private static final String MESSAGE_COLUMNS =
    "SELECT id, msgid, priority, delay, expiration, corr_id, attempts, exception_queue,"
    + " enq_time, original_msgid, raw_payload, obj_payload::text FROM aq.messages";

  private static final String DELETE_SQL = "DELETE FROM aq.messages WHERE id = ?";

  private static final String INSERT_SQL =
    "INSERT INTO aq.messages (msgid, queue, priority, delay, expiration, corr_id, attempts,"
    + " exception_queue, original_msgid, raw_payload, obj_payload, consumer_name)"
    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CAST(? AS jsonb), ?)";

  private static final String TRANSFORMATION_SQL =
    "SELECT owner || '.' || name, from_type, to_type, function_name"
    + " FROM sys.dba_transformations WHERE owner || '.' || name = aq.full_name(?)";

  private static final String PIPE_TAKE_SQL =
    "DELETE FROM aq.pipe_messages WHERE id ="
    + " (SELECT id FROM aq.pipe_messages WHERE pipe = upper(trim(?))"
    + " ORDER BY id LIMIT 1 FOR UPDATE SKIP LOCKED) RETURNING items::text";

  private static final String PIPE_ITEMS_SQL =
    "SELECT jsonb_typeof(e), e #>> '{}'"
    + " FROM jsonb_array_elements(CAST(? AS jsonb)) WITH ORDINALITY AS t (e, n) ORDER BY n";

  private static final String PIPE_SEND_SQL =
    "INSERT INTO aq.pipe_messages (pipe, items) VALUES (?, CAST(? AS jsonb))";

  private static final String PIPE_PURGE_SQL =
    "DELETE FROM aq.pipe_messages WHERE pipe = upper(trim(?))";

  private static final String PIPE_CREATE_SQL =
    "INSERT INTO aq.pipes (name, owner, private) VALUES (upper(trim(?)), upper(current_user),"
    + " true) ON CONFLICT (name) DO NOTHING";

  /** A queue as the catalogue describes it. */
  private static class Queue
  {
    /** OWNER.NAME */
    String  m_name;
    /** RAW or the object type */
    String  m_payloadType;
    boolean m_multiple;
  }

  /** A message of a queue, for one consumer, as stored. */
  private static class Msg
  {
    long           m_id;
    byte[]         m_msgid;
    int            m_priority;
    int            m_delay;
    int            m_expiration;
    String         m_corrId;
    int            m_attempts;
    String         m_exceptionQueue;
    OffsetDateTime m_enqTime;
    byte[]         m_originalMsgid;
    /** the payload: byte[] for RAW, the JSON text for an object type, or null */
    Object         m_payload;
  }

  /** Registers the procedures with Plsql. */
  public static void register()
  {
    Plsql.registerCall("DBMS_AQ.DEQUEUE", QueueProcedures::dbQueueDequeue);
    Plsql.registerCall("DBMS_AQ.ENQUEUE", QueueProcedures::dbQueueEnqueue);
    Plsql.registerCall("DBMS_PIPE.RECEIVE_MESSAGE", QueueProcedures::pipeReceive);
    Plsql.registerCall("DBMS_PIPE.SEND_MESSAGE", QueueProcedures::pipeSend);
    Plsql.registerCall("DBMS_PIPE.PURGE", QueueProcedures::pipePurge);
    Plsql.registerCall("DBMS_PIPE.CREATE_PIPE", QueueProcedures::pipeCreate);
    Plsql.register("{call sys.mgw_aqdriver.DEQUEUE_RAW_MSG(?,?,?,?)}",
                   call -> dequeue(call, "RAW"));
    Plsql.register("{call sys.mgw_aqdriver.DEQUEUE_BASIC_MSG(?,?,?,?)}",
                   call -> dequeue(call, "SYS.MGW_BASIC_MSG_T"));
    Plsql.register("{call sys.mgw_aqdriver.DEQUEUE_FLAT_BASIC_MSG(?,?,?,?,?,?,?,?,?)}",
                   QueueProcedures::dequeueFlatBasic);
    Plsql.register("{call sys.mgw_aqdriver.DEQUEUE_TIBRV_MSG(?,?,?,?)}",
                   call -> dequeue(call, "SYS.MGW_TIBRV_MSG_T"));
    Plsql.register("{call sys.mgw_aqdriver.ENQUEUE_RAW_MSG(?,?,?,?,?)}",
                   call -> enqueue(call, "RAW"));
    Plsql.register("{call sys.mgw_aqdriver.ENQUEUE_BASIC_MSG(?,?,?,?,?)}",
                   call -> enqueue(call, "SYS.MGW_BASIC_MSG_T"));
    Plsql.register("{call sys.mgw_aqdriver.ENQUEUE_TIBRV_MSG(?,?,?,?,?)}",
                   call -> enqueue(call, "SYS.MGW_TIBRV_MSG_T"));
    Plsql.register("{call sys.mgw_aqdriver.remove_message(?,?,?)}",
                   QueueProcedures::removeMessage);
    Plsql.register("{call sys.mgw_aqdriver.move_message(?,?,?,?,?)}",
                   QueueProcedures::moveMessage);
    Plsql.register("{call sys.mgw_aqdriver.add_queue_subscriber(?,?,?)}",
                   call -> autonomous(call, "SELECT aq.add_subscriber(?, ?, ?)",
                                      call.inString(1), call.inString(2), call.inString(3)));
    Plsql.register("{call sys.mgw_aqdriver.remove_queue_subscriber(?,?)}",
                   call -> autonomous(call, "SELECT aq.remove_subscriber(?, ?)",
                                      call.inString(1), call.inString(2)));
    Plsql.register("{call sys.mgw_aqdriver.alter_subscriber_rule(?,?,?)}",
                   call -> autonomous(call, "SELECT aq.alter_subscriber(?, ?, ?)",
                                      call.inString(1), call.inString(2), call.inString(3)));
  }

  // ---- DBQueue

  /**
   * IN 1 wait (seconds), IN 2 queue; OUT 3 the payload. With visibility IMMEDIATE
   * the message is taken on a second connection, committed at once.
   */
  private static void dbQueueDequeue(PlsqlCall call) throws SQLException
  {
    boolean immediate = call.block().contains("DBMS_AQ.IMMEDIATE");
    try (Connection auto = immediate ? call.openAutonomous() : null)
    {
      Connection pg = immediate ? auto : call.pg();
      Queue q = queue(pg, call.inString(2));
      Msg m = take(pg, q, null, REMOVE, FIRST_MESSAGE, call.inInt(1).intValue(), null, null);
      Object payload = payload(call, q, m, null, q.m_payloadType);
      finish(pg, q, null, m, false);
      call.setOut(3, payload);
    }
  }

  /** IN 1 queue, IN 2 the payload (an object). */
  private static void dbQueueEnqueue(PlsqlCall call) throws SQLException
  {
    STRUCT payload = call.inStruct(2);
    insert(call.pg(), queue(call.pg(), call.inString(1)), newMsgId(), null,
           payload == null ? null : payload.getSQLTypeName(),
           payload == null ? null : DatumJson.toJson(payload), null, null);
  }

  // ---- sys.mgw_aqdriver

  /**
   * DEQUEUE_RAW_MSG, DEQUEUE_BASIC_MSG, DEQUEUE_TIBRV_MSG: IN 1 queue, IN 2 dequeue options;
   * OUT 3 message properties, OUT 4 the payload of type payloadType.
   */
  private static void dequeue(PlsqlCall call, String payloadType) throws SQLException
  {
    Object[] res = dequeueWithOptions(call, payloadType);
    call.setOut(3, res[0]);
    call.setOut(4, res[1]);
  }

  /**
   * DEQUEUE_FLAT_BASIC_MSG: as DEQUEUE_BASIC_MSG, with the payload in parts: OUT 4 the content
   * mask (0 no payload; 0x01 a payload, 0x02 header, 0x04 text body with 0x10 small and 0x20
   * large value, 0x08 raw body with 0x40 small and 0x80 large value), OUT 5 header, OUT 6 small
   * text, OUT 7 large text, OUT 8 small raw, OUT 9 large raw; each part set only with its bit.
   */
  private static void dequeueFlatBasic(PlsqlCall call) throws SQLException
  {
    Object[] res = dequeueWithOptions(call, "SYS.MGW_BASIC_MSG_T");
    call.setOut(3, res[0]);
    STRUCT msg = (STRUCT) res[1];
    int content = 0;
    // header, small text, large text, small raw, large raw: OUT 5 to 9
    Object[] parts = new Object[5];
    if (msg != null)
    {
      content = 0x01;
      parts[0] = TypeCatalog.get(msg, "header");
      if (parts[0] != null)
        content |= 0x02;
      STRUCT text = (STRUCT) TypeCatalog.get(msg, "text_body");
      if (text != null)
      {
        content |= 0x04;
        parts[1] = TypeCatalog.get(text, "small_value");
        parts[2] = TypeCatalog.get(text, "large_value");
        content |= (parts[1] != null ? 0x10 : 0) | (parts[2] != null ? 0x20 : 0);
      }
      STRUCT raw = (STRUCT) TypeCatalog.get(msg, "raw_body");
      if (raw != null)
      {
        content |= 0x08;
        parts[3] = TypeCatalog.get(raw, "small_value");
        parts[4] = TypeCatalog.get(raw, "large_value");
        content |= (parts[3] != null ? 0x40 : 0) | (parts[4] != null ? 0x80 : 0);
      }
    }
    call.setOut(4, Integer.valueOf(content));
    for (int i = 0; i < parts.length; i++)
      call.setOut(5 + i, parts[i]);
  }

  /**
   * Dequeues as the options at 2 say from the queue at 1; returns the message properties and
   * the payload, of type payloadType.
   */
  private static Object[] dequeueWithOptions(PlsqlCall call, String payloadType)
    throws SQLException
  {
    Connection pg = call.pg();
    Queue q = queue(pg, call.inString(1));
    STRUCT opts = call.inStruct(2);
    String consumer = (String) TypeCatalog.get(opts, "consumer_name");
    int mode = intValue(TypeCatalog.get(opts, "dequeue_mode"), REMOVE);
    int navigation = intValue(TypeCatalog.get(opts, "navigation"), FIRST_MESSAGE);
    int wait = intValue(TypeCatalog.get(opts, "wait"), -1);
    byte[] msgid = (byte[]) TypeCatalog.get(opts, "msgid");
    String correlation = (String) TypeCatalog.get(opts, "correlation");
    String transformation = (String) TypeCatalog.get(opts, "transformation");

    consumer = consumer(pg, q, consumer);
    Msg m = take(pg, q, consumer, mode, navigation, wait, msgid, correlation);
    Object payload = payload(call, q, m, transformation, payloadType);
    finish(pg, q, consumer, m, mode == BROWSE);
    STRUCT props = TypeCatalog.struct(call.connection(), "SYS.MGW_AQ_MESSAGE_PROPS_T",
      "priority", Integer.valueOf(m.m_priority), "delay", Integer.valueOf(m.m_delay),
      "expiration", Integer.valueOf(m.m_expiration), "correlation", m.m_corrId,
      "attempts", Integer.valueOf(m.m_attempts), "exception_queue", m.m_exceptionQueue,
      "enqueue_time", Timestamp.from(m.m_enqTime.toInstant()), "state", Integer.valueOf(0),
      "original_msgid", m.m_originalMsgid, "message_id", m.m_msgid,
      "dequeue_time", mode == BROWSE ? null : new Timestamp(System.currentTimeMillis()));
    return new Object[] { props, payload };
  }

  /**
   * ENQUEUE_RAW_MSG, ENQUEUE_BASIC_MSG, ENQUEUE_TIBRV_MSG: IN 1 queue, IN 2 enqueue options,
   * IN 3 message properties, IN 4 the payload of type payloadType; OUT 5 the message id.
   */
  private static void enqueue(PlsqlCall call, String payloadType) throws SQLException
  {
    Connection pg = call.pg();
    Queue q = queue(pg, call.inString(1));
    STRUCT opts = call.inStruct(2);
    Object payload = call.in(4);
    if (payload instanceof STRUCT)
      payload = DatumJson.toJson((STRUCT) payload);
    byte[] msgid = newMsgId();
    String transformation = opts == null ? null
                            : (String) TypeCatalog.get(opts, "transformation");
    if (transformation != null)
    {
      Object[] res = transform(pg, transformation, payload, msgid);
      payloadType = (String) res[0];
      payload = res[1];
    }
    insert(pg, q, msgid, call.inStruct(3), payloadType, payload, null, null);
    call.setOut(5, msgid);
  }

  /** remove_message: IN 1 queue, IN 2 message id, IN 3 consumer (null in a single-consumer queue). */
  private static void removeMessage(PlsqlCall call) throws SQLException
  {
    Connection pg = call.pg();
    Queue q = queue(pg, call.inString(1));
    Msg m = byId(pg, q, consumer(pg, q, call.inString(3)), call.inBytes(2));
    delete(pg, m);
  }

  /**
   * move_message: IN 1 source queue, IN 2 message id, IN 3 consumer, IN 4 exception queue;
   * OUT 5 the id of the copy. Takes the message from the source queue and enqueues a copy (same
   * payload, priority, correlation, attempts and exception queue; original message id the old
   * id; no delay or expiration) into the exception queue, for the same consumer when that
   * queue has consumers (an exception queue has no subscribers of its own).
   */
  private static void moveMessage(PlsqlCall call) throws SQLException
  {
    Connection pg = call.pg();
    Queue q = queue(pg, call.inString(1));
    String consumer = consumer(pg, q, call.inString(3));
    Msg m = byId(pg, q, consumer, call.inBytes(2));
    Queue exq = queue(pg, call.inString(4));
    byte[] msgid = newMsgId();
    STRUCT props = TypeCatalog.struct(call.connection(), "SYS.MGW_AQ_MESSAGE_PROPS_T",
      "priority", Integer.valueOf(m.m_priority), "correlation", m.m_corrId,
      "attempts", Integer.valueOf(m.m_attempts), "exception_queue", m.m_exceptionQueue);
    insert(pg, exq, msgid, props, q.m_payloadType, m.m_payload, m.m_msgid,
           exq.m_multiple ? consumer : null);
    delete(pg, m);
    call.setOut(5, msgid);
  }

  /**
   * Runs sql with the IN values args on a second connection, committed at once; the errors
   * of the SQL functions come back with their numbers.
   */
  private static void autonomous(PlsqlCall call, String sql, String... args)
    throws SQLException
  {
    try (Connection auto = call.openAutonomous();
         PreparedStatement ps = auto.prepareStatement(sql))
    {
      for (int i = 0; i < args.length; i++)
        ps.setString(i + 1, args[i]);
      ps.execute();
    }
    catch (SQLException e)
    {
      throw oraError(e);
    }
  }

  // ---- queues

  /** Returns the queue named name ([schema.]name, any case); 24010 if there is none. */
  private static Queue queue(Connection pg, String name) throws SQLException
  {
    try (PreparedStatement ps = pg.prepareStatement(QUEUE_SQL))
    {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery())
      {
        if (!rs.next())
          throw DbErrors.ora(24010, "QUEUE " + name + " does not exist");
        Queue q = new Queue();
        q.m_name = rs.getString(1);
        q.m_payloadType = "RAW".equals(rs.getString(2)) ? "RAW" : rs.getString(3);
        q.m_multiple = "MULTIPLE".equals(rs.getString(4));
        return q;
      }
    }
  }

  /**
   * Returns the consumer to dequeue for: null in a single-consumer queue; in a
   * multiple-consumer queue the subscriber name upper case (25231 without one, 24035 when it
   * is not a subscriber).
   */
  private static String consumer(Connection pg, Queue q, String consumer) throws SQLException
  {
    if (!q.m_multiple)
      return null;
    if (consumer == null)
      throw DbErrors.ora(25231, "cannot dequeue because CONSUMER_NAME not specified");
    consumer = consumer.trim().toUpperCase();
    try (PreparedStatement ps = pg.prepareStatement(IS_SUBSCRIBER_SQL))
    {
      ps.setString(1, q.m_name);
      ps.setString(2, consumer);
      try (ResultSet rs = ps.executeQuery())
      {
        if (!rs.next())
          throw DbErrors.ora(24035, "AQ agent " + consumer + " not subscriber of queue "
                             + q.m_name);
      }
    }
    return consumer;
  }

  /**
   * Returns the first READY message of q for consumer that the options select, locked to the
   * caller's transaction unless mode is BROWSE, waiting up to wait seconds (-1 without limit)
   * for one to come; 25263 when msgid names none, 25228 when none came.
   */
  private static Msg take(Connection pg, Queue q, String consumer, int mode, int navigation,
                          int wait, byte[] msgid, String correlation)
    throws SQLException
  {
    Object[] after = navigation == NEXT_MESSAGE && msgid == null ? position(pg, q, consumer)
                     : null;
    StringBuilder sql = new StringBuilder(MESSAGE_COLUMNS)
      .append(" WHERE queue = ? AND consumer_name ")
      .append(consumer == null ? "IS NULL" : "= ?")
      .append(" AND aq.msg_state(enq_time, delay, expiration) = 'READY'");
    if (msgid != null)
      sql.append(" AND msgid = ?");
    if (correlation != null)
      sql.append(" AND corr_id LIKE ?");
    if (after != null)
      sql.append(" AND (priority, enq_time, id) > (?, ?, ?)");
    sql.append(" ORDER BY priority, enq_time, id LIMIT 1");
    if (mode != BROWSE)
      sql.append(" FOR UPDATE SKIP LOCKED");

    long deadline = wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait * 1000L;
    try (PreparedStatement ps = pg.prepareStatement(sql.toString()))
    {
      int i = 1;
      ps.setString(i++, q.m_name);
      if (consumer != null)
        ps.setString(i++, consumer);
      if (msgid != null)
        ps.setBytes(i++, msgid);
      if (correlation != null)
        ps.setString(i++, correlation);
      if (after != null)
      {
        ps.setInt(i++, ((Integer) after[0]).intValue());
        ps.setObject(i++, after[1]);
        ps.setLong(i++, ((Long) after[2]).longValue());
      }
      while (true)
      {
        try (ResultSet rs = ps.executeQuery())
        {
          if (rs.next())
            return message(rs);
        }
        if (msgid != null)
          throw DbErrors.ora(25263, "no message in queue " + q.m_name + " with message ID "
                             + HEX.formatHex(msgid));
        long left = deadline - System.currentTimeMillis();
        if (left <= 0 || !sleep(Math.min(left, POLL_MILLIS)))
          throw DbErrors.ora(25228, "timeout or end-of-fetch during message dequeue from "
                             + q.m_name);
      }
    }
  }

  /**
   * Returns the message of q with id msgid for consumer, locked to the caller's transaction;
   * 25263 if there is none (or another transaction holds it).
   */
  private static Msg byId(Connection pg, Queue q, String consumer, byte[] msgid)
    throws SQLException
  {
    String sql = MESSAGE_COLUMNS + " WHERE queue = ? AND msgid = ? AND consumer_name "
                 + (consumer == null ? "IS NULL" : "= ?") + " FOR UPDATE SKIP LOCKED";
    try (PreparedStatement ps = pg.prepareStatement(sql))
    {
      ps.setString(1, q.m_name);
      ps.setBytes(2, msgid);
      if (consumer != null)
        ps.setString(3, consumer);
      try (ResultSet rs = ps.executeQuery())
      {
        if (!rs.next())
          throw DbErrors.ora(25263, "no message in queue " + q.m_name + " with message ID "
                             + HEX.formatHex(msgid));
        return message(rs);
      }
    }
  }

  private static Msg message(ResultSet rs) throws SQLException
  {
    Msg m = new Msg();
    m.m_id = rs.getLong(1);
    m.m_msgid = rs.getBytes(2);
    m.m_priority = rs.getInt(3);
    m.m_delay = rs.getInt(4);
    m.m_expiration = rs.getInt(5);
    m.m_corrId = rs.getString(6);
    m.m_attempts = rs.getInt(7);
    m.m_exceptionQueue = rs.getString(8);
    m.m_enqTime = rs.getObject(9, OffsetDateTime.class);
    m.m_originalMsgid = rs.getBytes(10);
    byte[] raw = rs.getBytes(11);
    m.m_payload = raw != null ? (Object) raw : rs.getString(12);
    return m;
  }

  /**
   * Returns the payload of m as the OUT value of type payloadType: byte[] for RAW, else the
   * object value; with a transformation, the payload it gives. 25215 when the type is not
   * payloadType.
   */
  private static Object payload(PlsqlCall call, Queue q, Msg m, String transformation,
                                String payloadType)
    throws SQLException
  {
    String type = q.m_payloadType;
    Object payload = m.m_payload;
    if (transformation != null)
    {
      Object[] res = transform(call.pg(), transformation, payload, m.m_msgid);
      type = (String) res[0];
      payload = res[1];
    }
    if (!type.equals(payloadType))
      throw DbErrors.ora(25215, "user_data type and queue type do not match: " + type
                         + " is not " + payloadType);
    if (payload == null || "RAW".equals(type))
      return payload;
    try
    {
      return DatumJson.fromJson(call.connection(), type, (String) payload);
    }
    catch (SQLException e)
    {
      if (transformation == null)
        throw e;
      throw transformError(m.m_msgid, e);
    }
  }

  /**
   * Ends the dequeue of m: deletes it unless browsing, and makes it the browse position of the
   * connection for (q, consumer).
   */
  private static void finish(Connection pg, Queue q, String consumer, Msg m, boolean browse)
    throws SQLException
  {
    if (!browse)
      delete(pg, m);
    Map positions;
    synchronized (s_positions)
    {
      positions = (Map) s_positions.get(pg);
      if (positions == null)
      {
        positions = new HashMap();
        s_positions.put(pg, positions);
      }
    }
    positions.put(q.m_name + " " + consumer, new Object[] { Integer.valueOf(m.m_priority),
                                                            m.m_enqTime, Long.valueOf(m.m_id) });
  }

  /** Returns the browse position of the connection for (q, consumer), or null. */
  private static Object[] position(Connection pg, Queue q, String consumer)
  {
    Map positions = (Map) s_positions.get(pg);
    return positions == null ? null : (Object[]) positions.get(q.m_name + " " + consumer);
  }

  private static void delete(Connection pg, Msg m) throws SQLException
  {
    try (PreparedStatement ps = pg.prepareStatement(DELETE_SQL))
    {
      ps.setLong(1, m.m_id);
      ps.executeUpdate();
    }
  }

  /**
   * Enqueues into q the message msgid with the properties props (null: the defaults) and the
   * payload of type payloadType (byte[] for RAW, else its JSON text; null for none); 25215 when
   * q holds another type. The insert trigger of aq.messages gives a multiple-consumer queue's
   * subscribers their copies, or with consumer (not null) that consumer alone its copy.
   */
  private static void insert(Connection pg, Queue q, byte[] msgid, STRUCT props,
                             String payloadType, Object payload, byte[] originalMsgid,
                             String consumer)
    throws SQLException
  {
    if (payloadType != null && !payloadType.equals(q.m_payloadType))
      throw DbErrors.ora(25215, "user_data type and queue type do not match: queue " + q.m_name
                         + " holds " + q.m_payloadType + ", not " + payloadType);
    try (PreparedStatement ps = pg.prepareStatement(INSERT_SQL))
    {
      ps.setBytes(1, msgid);
      ps.setString(2, q.m_name);
      ps.setObject(3, props == null ? null : TypeCatalog.get(props, "priority"),
                   java.sql.Types.INTEGER);
      ps.setObject(4, props == null ? null : TypeCatalog.get(props, "delay"),
                   java.sql.Types.INTEGER);
      ps.setObject(5, props == null ? null : TypeCatalog.get(props, "expiration"),
                   java.sql.Types.INTEGER);
      ps.setString(6, props == null ? null : (String) TypeCatalog.get(props, "correlation"));
      ps.setObject(7, props == null ? null : TypeCatalog.get(props, "attempts"),
                   java.sql.Types.INTEGER);
      ps.setString(8, props == null ? null
                      : (String) TypeCatalog.get(props, "exception_queue"));
      ps.setBytes(9, originalMsgid != null || props == null ? originalMsgid
                     : (byte[]) TypeCatalog.get(props, "original_msgid"));
      boolean raw = "RAW".equals(q.m_payloadType);
      ps.setBytes(10, raw ? (byte[]) payload : null);
      ps.setString(11, raw ? null : (String) payload);
      ps.setString(12, consumer);
      ps.executeUpdate();
    }
    catch (SQLException e)
    {
      throw oraError(e);
    }
  }

  /**
   * Applies the transformation named name to payload (byte[] or JSON text) of the message
   * msgid; returns its target type and the payload it gives. 24185 when there is no such
   * transformation, 25229 when it fails.
   */
  private static Object[] transform(Connection pg, String name, Object payload, byte[] msgid)
    throws SQLException
  {
    String fromType;
    String toType;
    String function;
    try (PreparedStatement ps = pg.prepareStatement(TRANSFORMATION_SQL))
    {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery())
      {
        if (!rs.next())
          throw DbErrors.ora(24185, "transformation " + name + " does not exist");
        fromType = rs.getString(2);
        toType = rs.getString(3);
        function = rs.getString(4);
      }
    }
    String sql = "SELECT " + function + "(CAST(? AS "
                 + ("RAW".equals(fromType) ? "bytea" : "jsonb") + "))";
    try (PreparedStatement ps = pg.prepareStatement(sql))
    {
      if (payload instanceof byte[])
        ps.setBytes(1, (byte[]) payload);
      else
        ps.setString(1, (String) payload);
      try (ResultSet rs = ps.executeQuery())
      {
        rs.next();
        return new Object[] { toType, "RAW".equals(toType) ? (Object) rs.getBytes(1)
                                                            : rs.getString(1) };
      }
    }
    catch (SQLException e)
    {
      throw transformError(msgid, e);
    }
  }

  /** Error 25229 for the message msgid, in the form AQUtil.msgIdFromSQL25229 reads. */
  private static SQLException transformError(byte[] msgid, SQLException cause)
  {
    return DbErrors.ora(25229, "error on transformation of message id " + HEX.formatHex(msgid)
                        + ": " + cause.getMessage(), cause);
  }

  // ---- pipes

  /**
   * IN 1 pipe, IN 2 timeout (seconds); OUT 3 status (0 received, 1 timeout, 3 interrupted),
   * OUT 4 the message, unpacked from its items: action, guid, then per element name, val_type
   * and the value val_type selects.
   */
  private static void pipeReceive(PlsqlCall call) throws SQLException
  {
    String pipe = call.inString(1);
    long deadline = System.currentTimeMillis() + call.inInt(2).intValue() * 1000L;
    try (Connection auto = call.openAutonomous();
         PreparedStatement ps = auto.prepareStatement(PIPE_TAKE_SQL))
    {
      ps.setString(1, pipe);
      while (true)
      {
        String items = null;
        try (ResultSet rs = ps.executeQuery())
        {
          if (rs.next())
            items = rs.getString(1);
        }
        if (items != null)
        {
          call.setOut(3, Integer.valueOf(PIPE_OK));
          call.setOut(4, unpack(call, auto, items));
          return;
        }
        long left = deadline - System.currentTimeMillis();
        if (left <= 0)
        {
          call.setOut(3, Integer.valueOf(PIPE_TIMEOUT));
          return;
        }
        if (!sleep(Math.min(left, POLL_MILLIS)))
        {
          call.setOut(3, Integer.valueOf(PIPE_INTERRUPTED));
          return;
        }
      }
    }
  }

  /** IN 1 the message, OUT 2 status (0), IN 3 pipe, IN 4 timeout: packs and sends it. */
  private static void pipeSend(PlsqlCall call) throws SQLException
  {
    STRUCT msg = call.inStruct(1);
    StringBuilder items = new StringBuilder("[");
    item(items, TypeCatalog.get(msg, "action"));
    item(items, TypeCatalog.get(msg, "guid"));
    ARRAY data = (ARRAY) TypeCatalog.get(msg, "data");
    Object[] elems = data == null ? new Object[0] : data.getArray();
    for (int i = 0; i < elems.length; i++)
    {
      STRUCT e = (STRUCT) elems[i];
      Integer valType = (Integer) TypeCatalog.get(e, "val_type");
      int vt = valType == null ? 0 : valType.intValue();
      item(items, TypeCatalog.get(e, "name"));
      item(items, valType);
      item(items, TypeCatalog.get(e, valueAttr(vt)));
    }
    items.append(']');
    try (Connection auto = call.openAutonomous();
         PreparedStatement ps = auto.prepareStatement(PIPE_SEND_SQL))
    {
      ps.setString(1, call.inString(3));
      ps.setString(2, items.toString());
      ps.executeUpdate();
    }
    call.setOut(2, Integer.valueOf(PIPE_OK));
  }

  /** IN 1 pipe: removes its messages. */
  private static void pipePurge(PlsqlCall call) throws SQLException
  {
    try (Connection auto = call.openAutonomous();
         PreparedStatement ps = auto.prepareStatement(PIPE_PURGE_SQL))
    {
      ps.setString(1, call.inString(1));
      ps.executeUpdate();
    }
  }

  /** OUT 1 status (0), IN 2 pipe: records the pipe as a private pipe of the user, if new. */
  private static void pipeCreate(PlsqlCall call) throws SQLException
  {
    try (Connection auto = call.openAutonomous();
         PreparedStatement ps = auto.prepareStatement(PIPE_CREATE_SQL))
    {
      ps.setString(1, call.inString(2));
      ps.executeUpdate();
    }
    call.setOut(1, Integer.valueOf(PIPE_OK));
  }

  /** Returns the attribute of a SYS.MGW_NOTIF_ELEMENT that holds a value of val_type vt. */
  private static String valueAttr(int vt)
  {
    return vt == 1 ? "str_val" : vt == 2 || vt == 3 ? "num_val" : vt == 4 ? "date_val"
           : "raw_val";
  }

  /** Appends the pipe item v (a number, text, RAW as hex, DATE as ISO text, or null). */
  private static void item(StringBuilder items, Object v)
  {
    if (items.length() > 1)
      items.append(", ");
    if (v == null)
      items.append("null");
    else if (v instanceof BigDecimal)
      items.append(((BigDecimal) v).toPlainString());
    else if (v instanceof Number)
      items.append(v);
    else if (v instanceof byte[])
      items.append('"').append(HEX.formatHex((byte[]) v)).append('"');
    else if (v instanceof Timestamp)
      DatumJson.writeString(items,
                            ((Timestamp) v).toLocalDateTime().format(DatumJson.ISO_SECONDS));
    else
      DatumJson.writeString(items, (String) v);
  }

  /**
   * Returns the SYS.MGW_NOTIF_MSG that the items (JSON text) of a pipe message unpack to; a
   * message without elements has NULL data. 6556 when an item is missing, 6559 when an item is
   * not of the type unpacked.
   */
  private static STRUCT unpack(PlsqlCall call, Connection auto, String json)
    throws SQLException
  {
    ArrayList types = new ArrayList();
    ArrayList values = new ArrayList();
    try (PreparedStatement ps = auto.prepareStatement(PIPE_ITEMS_SQL))
    {
      ps.setString(1, json);
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
        {
          types.add(rs.getString(1));
          values.add(rs.getString(2));
        }
      }
    }
    Connection conn = call.connection();
    int[] pos = { 0 };
    Object action = unpackItem(types, values, pos, "number");
    Object guid = unpackItem(types, values, pos, "raw");
    ArrayList elems = new ArrayList();
    while (pos[0] < values.size())
    {
      Object name = unpackItem(types, values, pos, "string");
      BigDecimal valType = (BigDecimal) unpackItem(types, values, pos, "number");
      int vt = valType == null ? 0 : valType.intValue();
      String attr = valueAttr(vt);
      Object value = unpackItem(types, values, pos, vt == 1 ? "string"
                                : vt == 2 || vt == 3 ? "number" : vt == 4 ? "date" : "raw");
      elems.add(TypeCatalog.struct(conn, "SYS.MGW_NOTIF_ELEMENT", "name", name,
                                   "val_type", valType, attr, value));
    }
    return TypeCatalog.struct(conn, "SYS.MGW_NOTIF_MSG", "action", action, "guid", guid,
                              "data", elems.isEmpty() ? null
                                      : new ARRAY("SYS.MGW_NOTIF_ELEMENT_LIST", conn,
                                                  elems.toArray()));
  }

  /**
   * Returns the next item as kind (number: BigDecimal, string, raw: byte[], date: Timestamp);
   * JSON null gives null.
   */
  private static Object unpackItem(ArrayList types, ArrayList values, int[] pos, String kind)
    throws SQLException
  {
    if (pos[0] >= values.size())
      throw DbErrors.ora(6556, "the pipe is empty, cannot fulfill the unpack_message request");
    String type = (String) types.get(pos[0]);
    String v = (String) values.get(pos[0]++);
    if (v == null)
      return null;
    try
    {
      if (kind.equals("number") && type.equals("number"))
        return new BigDecimal(v);
      if (kind.equals("string") && type.equals("string"))
        return v;
      if (kind.equals("raw") && type.equals("string"))
        return HEX.parseHex(v);
      if (kind.equals("date") && type.equals("string"))
        return Timestamp.valueOf(LocalDateTime.parse(v.trim().replace(' ', 'T')));
    }
    catch (IllegalArgumentException | DateTimeParseException e)
    {
      // reported below
    }
    throw DbErrors.ora(6559, "wrong datatype requested, " + kind + ", actual item is " + type
                       + " " + v + " (item " + pos[0] + ")");
  }

  // ---- helpers

  /**
   * Gives an error that the SQL side raised as <code>ORA-nnnnn: text</code> that number;
   * others come back as they are.
   */
  private static SQLException oraError(SQLException e)
  {
    if (e.getErrorCode() != 0 || e.getMessage() == null)
      return e;
    Matcher m = ORA.matcher(e.getMessage());
    if (!m.find())
      return e;
    return DbErrors.ora(Integer.parseInt(m.group(1)), m.group(2), e);
  }

  /** Sleeps millis; false when interrupted (the interrupt stays set). */
  private static boolean sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
      return true;
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private static int intValue(Object v, int dflt)
  {
    return v == null ? dflt : ((Integer) v).intValue();
  }

  /** A new message id: 16 random bytes. */
  private static byte[] newMsgId()
  {
    UUID u = UUID.randomUUID();
    return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
      .putLong(u.getLeastSignificantBits()).array();
  }
}

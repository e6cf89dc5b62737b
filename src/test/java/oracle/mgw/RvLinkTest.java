/*
 * Tests the agent's Rendezvous link in both directions between database queues and subjects. The
 * class-level setup starts the broker, opens Rendezvous, creates one transport to the broker's
 * daemon address and creates the queue tables and queues. Each test creates link RVL with its
 * foreign queues, subscribes, creates its Listener before starting the agent, and then publishes
 * or inserts messages. Results are read back from the messages the Listener collects, from
 * aq.messages and from the subscriber counters in sys.mgw$_subscribers. The final test builds and
 * removes a link entirely through repository rows and notifications while the agent runs.
 */
package oracle.mgw;

import static oracle.mgw.AgentHarness.await;
import static oracle.mgw.AgentHarness.data;
import static oracle.mgw.AgentHarness.query;
import static oracle.mgw.AgentHarness.queue;
import static oracle.mgw.AgentHarness.queueTable;
import static oracle.mgw.AgentHarness.sql;
import static oracle.mgw.AgentHarness.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvIPAddr;
import com.tibco.tibrv.TibrvIPPort;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;
import com.tibco.tibrv.TibrvXml;

import standin.broker.StandinBroker;

/**
 * Propagation to and from Rendezvous subjects through a Rendezvous link on the stand-in broker,
 * set up with plain SQL as the README's "To and from Rendezvous subjects" does; the test
 * publishes and listens on the subjects through the Rendezvous classes, as a Rendezvous
 * application does, and changes the configuration of the running agent by notifications.
 */
class RvLinkTest extends AgentTest
{
    private static String daemon;
    /**
     * One transport, created after Tibrv.open, shared by publish and every Listener.
     */
    private static TibrvTransport transport;

    @BeforeAll
    static void broker() throws Exception
    {
        daemon = "tcp:127.0.0.1:" + AgentHarness.startBroker("rv-broker");
        // Rendezvous must be opened before the transport is created; stopBroker closes it again.
        Tibrv.open(0);
        transport = new TibrvRvdTransport(null, null, daemon);

        queueTable("MGW.TRV_QT", "SYS.MGW_TIBRV_MSG_T", true);
        queueTable("MGW.TRV_RAW_QT", "RAW", true);
        queueTable("MGW.TRV_IN_QT", "SYS.MGW_TIBRV_MSG_T", true);
        queueTable("MGW.TRV_IN1_QT", "SYS.MGW_TIBRV_MSG_T", false);
        for (String q : new String[] {"TRV_OUT", "TRV_FT"})
            queue("MGW." + q, "TRV_QT", "NORMAL_QUEUE");
        queue("MGW.TRV_EXC", "TRV_QT", "EXCEPTION_QUEUE");
        for (String q : new String[] {"TRV_RAW", "TRV_LNK"})
            queue("MGW." + q, "TRV_RAW_QT", "NORMAL_QUEUE");
        queue("MGW.TRV_IN", "TRV_IN_QT", "NORMAL_QUEUE");
        queue("MGW.TRV_IN1", "TRV_IN1_QT", "NORMAL_QUEUE");
        // The consumer APP is the recipient whose rule the wildcard test changes.
        AgentHarness.consumer("MGW.TRV_IN", "APP");
    }

    @AfterAll
    static void stopBroker() throws Exception
    {
        // Rendezvous is closed before the broker stops.
        Tibrv.close();
        StandinBroker.stop();
    }

    /** The link RVL to the test's broker, with the foreign queue (subject) of each name. */
    private static void link(String... nameSubject) throws Exception
    {
        // Arguments come in name, subject pairs, with link RVL created first; an odd count would
        // index past the end of the array.
        AgentHarness.rvLink("RVL", daemon);
        for (int i = 0; i < nameSubject.length; i += 2)
            AgentHarness.foreignQueue(nameSubject[i], "RVL", nameSubject[i + 1], 2);
    }

    /** The send subjects of the queue's messages in arrival order, " | " between. */
    private static final String SUBJECTS = "select string_agg(obj_payload->>'send_subject', ' | '"
        + " order by id) from aq.messages where queue = ?";

    /** The subscriber's figures: propagated, to the exception queue, failing, last failure. */
    private static final String STATE = "select concat_ws(' ', curr_prop_msgs, curr_exq_msgs,"
        + " sign(num_fails), err_message) from sys.mgw$_subscribers where subscriber_id = ?";

    /** Publishes a message with the fields (name, data, ...: String, Integer) on the subject. */
    private static void publish(String subject, Object... fields) throws Exception
    {
        // Arguments alternate name and value; each value is added as its Java type, so an Integer
        // becomes an I32 field and a String a STRING field.
        TibrvMsg msg = new TibrvMsg();
        msg.setSendSubject(subject);
        for (int i = 0; i < fields.length; i += 2)
            msg.add((String) fields[i], fields[i + 1]);
        transport.send(msg);
    }

    /** Posts a configuration notification of the row guid whose elements are data(elems). */
    private static void notify(int action, String guid, Object... elems) throws Exception
    {
        // The JSON is built by concatenation, with action and guid written into it verbatim and
        // data(elems) as the data object.
        AgentHarness.post("SYS.MGW_CONFIG_QUEUE", "{\"action\": " + action + ", \"guid\": \""
                          + guid + "\", \"data\": " + data(elems) + "}");
    }

    /** Listens on a subject (wildcards allowed) and keeps what arrives, in order. */
    private static class Listener implements TibrvMsgCallback
    {
        /**
         * Filled only inside timedDispatch on the test thread, so it is read without locking.
         */
        final List<TibrvMsg> msgs = new ArrayList<>();
        /**
         * Each Listener has its own event queue, so dispatching one does not run another's
         * callbacks.
         */
        private final TibrvQueue queue = new TibrvQueue();
        private final TibrvListener listener;

        Listener(String subject) throws Exception
        {
            // Listening starts in the constructor, which is why tests create the Listener before
            // the agent can publish.
            listener = new TibrvListener(queue, this, transport, subject, null);
        }

        public void onMsg(TibrvListener l, TibrvMsg msg)
        {
            // Runs on the thread that calls timedDispatch and keeps every message in arrival
            // order.
            msgs.add(msg);
        }

        /** Dispatches until n messages have come or 60 s have passed; then stops listening. */
        List<TibrvMsg> await(int n) throws Exception
        {
            // Returns what has arrived, possibly fewer than n after the timeout, so callers check
            // the size. The listener and queue are destroyed afterwards, which makes each Listener
            // good for one await only.
            long end = System.currentTimeMillis() + 60000;
            while (msgs.size() < n && System.currentTimeMillis() < end)
                queue.timedDispatch(0.5);
            listener.destroy();
            queue.destroy();
            return msgs;
        }
    }

    /** The fields of a message as "name TYPE value" (hex for opaque data), ", " between. */
    private static String fields(TibrvMsg msg) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < msg.getNumFields(); i++)
        {
            TibrvMsgField f = msg.getFieldByIndex(i);
            Object d = f.data;
            String type = TibrvMsg.getTypeName(f.type);
            String v;
            // A byte[] that is not I8ARRAY prints as lower-case hex, for example "cafe". Other
            // arrays go through deepToString of a one-element wrapper, so [1, -2] becomes "[[1,
            // -2]]", and the outer brackets are then stripped.
            if (d instanceof byte[] && !type.equals("I8ARRAY"))
                v = HexFormat.of().formatHex((byte[]) d);
            else if (d.getClass().isArray())
                v = Arrays.deepToString(new Object[] {d}).replaceAll("^\\[|\\]$", "");
            else if (d instanceof TibrvIPAddr)
                v = ((TibrvIPAddr) d).getAsString();
            else if (d instanceof TibrvIPPort)
                v = String.valueOf(((TibrvIPPort) d).getPort());
            else if (d instanceof TibrvXml)
                v = new String(((TibrvXml) d).getBytes(), StandardCharsets.UTF_8);
            else if (d instanceof Date)
                v = String.valueOf(((Date) d).getTime());
            else
                v = String.valueOf(d);
            // Values over 40 characters are replaced by their length, so 50000 t's print as "50000
            // chars" and 30000 opaque bytes as 60000 hex digits, "60000 chars".
            sb.append(sb.length() == 0 ? "" : ", ").append(f.name).append(' ').append(type)
                .append(' ').append(v.length() > 40 ? v.length() + " chars" : v);
        }
        return sb.toString();
    }

    @Test
    void tibrvAndRawMessagesArePublishedOnTheSubject() throws Exception
    {
        // One subject, trv.out, receives both the TIB/RV-typed messages and the raw messages,
        // which carry their AQ properties.
        link("TOUT", "trv.out");
        subscribe("TRVOUT", "MGW.TRV_OUT", "TOUT@RVL", null, null, null, 0);
        subscribe("TRVRAW", "MGW.TRV_RAW", "TOUT@RVL", null, null,
                  "{\"AQ_MSGPROPERTIES\": \"TRUE\"}", 0);
        // One field of each type, plus a text field and an opaque field held in the CLOB slot 1
        // and BLOB slot 2 of the payload.
        sql("insert into aq.messages (queue, obj_payload, priority) values ('MGW.TRV_OUT', ?::jsonb, 2)",
            "{\"reply_subject\": \"trv.reply\", \"fields\": ["
            + "{\"name\": \"b\", \"id\": 1, \"field_type\": 1, \"number_value\": 1},"
            + " {\"name\": \"f\", \"id\": 2, \"field_type\": 2, \"number_value\": 1.5},"
            + " {\"name\": \"d\", \"field_type\": 3, \"number_value\": 2.25},"
            + " {\"name\": \"i8\", \"field_type\": 4, \"number_value\": -8},"
            + " {\"name\": \"i16\", \"field_type\": 5, \"number_value\": 1600},"
            + " {\"name\": \"i32\", \"field_type\": 6, \"number_value\": 320000},"
            + " {\"name\": \"i64\", \"field_type\": 7, \"number_value\": 6400000000},"
            + " {\"name\": \"ip\", \"field_type\": 8, \"text_value\": \"10.1.2.3\"},"
            + " {\"name\": \"port\", \"field_type\": 9, \"number_value\": 7500},"
            + " {\"name\": \"when\", \"field_type\": 10, \"date_value\": \"2024-05-01T13:45:00\"},"
            + " {\"name\": \"fa\", \"field_type\": 11, \"number_array_value\": [1.5, 2.5]},"
            + " {\"name\": \"da\", \"field_type\": 12, \"number_array_value\": [0.125]},"
            + " {\"name\": \"i8a\", \"field_type\": 13, \"number_array_value\": [1, -2]},"
            + " {\"name\": \"i16a\", \"field_type\": 14, \"number_array_value\": [300]},"
            + " {\"name\": \"i32a\", \"field_type\": 15, \"number_array_value\": [70000, 3]},"
            + " {\"name\": \"i64a\", \"field_type\": 16, \"number_array_value\": [9000000000]},"
            + " {\"name\": \"raw\", \"field_type\": 17, \"raw_value\": \"CAFE\"},"
            + " {\"name\": \"s\", \"field_type\": 18, \"text_value\": \"hello\"},"
            + " {\"name\": \"x\", \"field_type\": 19, \"raw_value\": \"3C612F3E\"},"
            + " {\"name\": \"big\", \"field_type\": 18, \"clob_index\": 1},"
            + " {\"name\": \"bigraw\", \"field_type\": 17, \"blob_index\": 2}],"
            + " \"clob_data1\": \"" + "t".repeat(50000) + "\", \"blob_data2\": \""
            + "AB".repeat(30000) + "\"}");
        sql("insert into aq.messages (queue, obj_payload) values ('MGW.TRV_OUT',"
            + " '{\"fields\": [{\"name\": \"s\", \"field_type\": 18, \"text_value\": \"first\"}]}')");
        sql("insert into aq.messages (queue, raw_payload, priority, corr_id) values"
            + " ('MGW.TRV_RAW', '\\x0102ff'::bytea, 3, 'R1'), ('MGW.TRV_RAW', '\\x04'::bytea, 1, 'R2')");
        // The listener exists before the agent starts, so no publication can be missed.
        Listener listener = new Listener("trv.out");
        agent = AgentHarness.startRunning("rv-out");

        // Four messages are awaited: two typed and two raw.
        List<TibrvMsg> msgs = listener.await(4);
        List<TibrvMsg> tibrvMsgs = new ArrayList<>();
        List<String> tibrv = new ArrayList<>();
        List<String> raw = new ArrayList<>();
        for (TibrvMsg m : msgs)
        {
            assertEquals("trv.out", m.getSendSubject());
            // The MGW_RAW_MSG field tells a raw message from a typed one.
            if (m.get("MGW_RAW_MSG") == null)
            {
                tibrvMsgs.add(m);
                tibrv.add(fields(m) + " reply " + m.getReplySubject());
            }
            else
                raw.add(fields(m));
        }
        // Timestamp.valueOf reads the time in the JVM's default zone, so the assertion expects
        // date_value to be read as local time.
        long when = Timestamp.valueOf("2024-05-01 13:45:00").getTime();
        // The message inserted without a priority arrives before the priority 2 message, and raw
        // R2 (priority 1) arrives before R1 (priority 3) even though it was inserted later.
        assertEquals(List.of("s STRING first reply null", "b BOOL true, f F32 1.5, d F64 2.25,"
            + " i8 I8 -8, i16 I16 1600, i32 I32 320000, i64 I64 6400000000, ip IPADDR32 10.1.2.3,"
            + " port IPPORT16 7500, when DATETIME " + when + ", fa F32ARRAY [1.5, 2.5],"
            + " da F64ARRAY [0.125], i8a I8ARRAY [1, -2], i16a I16ARRAY [300],"
            + " i32a I32ARRAY [70000, 3], i64a I64ARRAY [9000000000], raw OPAQUE cafe,"
            + " s STRING hello, x XML <a/>, big STRING 50000 chars, bigraw OPAQUE 60000 chars"
            + " reply trv.reply"), tibrv, agent.log());
        // fields() abbreviates long values, so the CLOB text is compared in full here.
        assertEquals("t".repeat(50000), tibrvMsgs.get(1).get("big"));
        assertEquals(2, raw.size());
        assertTrue(raw.get(0).startsWith("MGW_RAW_MSG OPAQUE 04, MGW_AQ_priority I32 1,"
            + " MGW_AQ_expiration I32 -1, MGW_AQ_delay I32 0, MGW_AQ_correlation STRING R2,"
            + " MGW_AQ_enqueue_time DATETIME "), raw.get(0));
        assertTrue(raw.get(1).startsWith("MGW_RAW_MSG OPAQUE 0102ff, MGW_AQ_priority I32 3,"), raw.get(1));
        // Both source queues must end up empty.
        assertEquals(0L, await(60, 0L, () -> query("select count(*) from aq.messages where queue"
                                                   + " in ('MGW.TRV_OUT', 'MGW.TRV_RAW')")));
    }

    @Test
    void wildcardSubjectsArriveInOrderAndARolledBackBatchComesAgain() throws Exception
    {
        // The wildcard subject trv.in.> matches trv.in.a.1 and the other trv.in. subjects, but not
        // trv.out.x.
        link("TIN", "trv.in.>");
        subscribe("TRVIN", "TIN@RVL", "MGW.TRV_IN", null, null, null, 0);
        // the destination has no recipient for the third message: its batch is rolled back
        sql("select aq.alter_subscriber('MGW.TRV_IN', 'APP', ?)",
            "tab.user_data->>'send_subject' <> 'trv.in.b.3'");
        agent = AgentHarness.startRunning("rv-in");
        // Publishing waits for this log line, since anything published before the listener exists
        // is not received.
        agent.awaitLog("listener and event queue have been created for subscriber TRVIN");

        publish("trv.in.a.1", "n", 1, "big", "y".repeat(5000));
        publish("trv.out.x", "n", 0);
        publish("trv.in.b.2", "n", 2);
        publish("trv.in.b.3", "n", 3);
        publish("trv.in.c.4", "n", 4);
        // One failure is counted, and neither b.3 nor c.4 is stored, which shows that their batch
        // was rolled back.
        assertEquals(1L, await(60, 1L, () -> query("select count(*) from sys.mgw$_subscribers"
                               + " where subscriber_id = 'TRVIN' and num_fails > 0")), agent.log());
        assertTrue(((String) query(STATE, "TRVIN")).contains("No message recipients"));
        assertEquals(0L, query("select count(*) from aq.messages where queue = 'MGW.TRV_IN' and"
                               + " obj_payload->>'send_subject' in ('trv.in.b.3', 'trv.in.c.4')"));
        // Clearing the rule makes APP a recipient of every message again, so the rolled-back batch
        // can come again.
        sql("select aq.alter_subscriber('MGW.TRV_IN', 'APP', null)");

        String all = "trv.in.a.1 | trv.in.b.2 | trv.in.b.3 | trv.in.c.4";
        // All four subjects arrive in publish order, with b.3 and c.4 delivered after the retry.
        assertEquals(all, await(60, all, () -> query(SUBJECTS, "MGW.TRV_IN")), agent.log());
        assertEquals("4 0 0", await(60, "4 0 0", () -> query(STATE, "TRVIN")));
        // the large text field of the first message is in the first CLOB slot
        assertEquals("6 1 1 5000", query("select concat_ws(' ', obj_payload #>> '{fields,0,field_type}',"
            + " obj_payload #>> '{fields,0,number_value}', obj_payload #>> '{fields,1,clob_index}',"
            + " length(obj_payload->>'clob_data1')) from aq.messages where queue = 'MGW.TRV_IN'"
            + " and obj_payload->>'send_subject' = 'trv.in.a.1'"));
        // After the pause the list must be unchanged, so no message arrived twice.
        Thread.sleep(2000);
        assertEquals(all, query(SUBJECTS, "MGW.TRV_IN"));
    }

    @Test
    void messageThatCannotBeReceivedMovesToTheExceptionSubject() throws Exception
    {
        // TEXQ listens on trv.exc.* and TERR is the subject where messages that cannot be received
        // are published.
        link("TEXQ", "trv.exc.*", "TERR", "trv.errors");
        subscribe("TRVEXC", "TEXQ@RVL", "MGW.TRV_IN1", "TERR@RVL", null,
                  "{\"AQ_MSGPROPERTIES\": \"TRUE\"}", 0);
        Listener errors = new Listener("trv.errors");
        agent = AgentHarness.startRunning("rv-exc");
        agent.awaitLog("listener and event queue have been created for subscriber TRVEXC");

        publish("trv.exc.1", "n", 1, "MGW_AQ_priority", 5, "MGW_AQ_correlation", "C1");
        // MGW_AQ_priority must be an I32, so this string value makes the message unreadable.
        publish("trv.exc.2", "n", 2, "MGW_AQ_priority", "high");   // not an I32: cannot be read
        publish("trv.exc.3", "n", 3, "MGW_AQ_correlation", "C3");

        List<TibrvMsg> moved = errors.await(1);
        assertEquals(1, moved.size(), agent.log());
        // The moved message is published on trv.errors with its original fields unchanged.
        assertEquals("trv.errors n I32 2, MGW_AQ_priority STRING high",
                     moved.get(0).getSendSubject() + " " + fields(moved.get(0)));
        // C1 takes priority 5 from its field; C3 has no priority field and is stored with 1.
        String arrived = "5 C1 trv.exc.1 | 1 C3 trv.exc.3";
        assertEquals(arrived, await(60, arrived, () -> query("select string_agg(concat_ws(' ',"
            + " priority, corr_id, obj_payload->>'send_subject'), ' | ' order by id) from"
            + " aq.messages where queue = 'MGW.TRV_IN1'")), agent.log());
        // Two propagated, one moved to the exception subject, and no failures.
        assertEquals("2 1 0", await(60, "2 1 0", () -> query(STATE, "TRVEXC")));
        assertTrue(agent.log().contains("MGW-00731"), agent.log());
    }

    @Test
    void fieldTypeThatCannotBeCarriedGoesToTheExceptionQueue() throws Exception
    {
        link("TFT", "trv.ft");
        subscribe("TRVFT", "MGW.TRV_FT", "TFT@RVL", "MGW.TRV_EXC", null, null, 0);
        // Only F2 carries field type 99, which the agent reports as unknown.
        sql("insert into aq.messages (queue, obj_payload, corr_id) values"
            + " ('MGW.TRV_FT', '{\"fields\": [{\"name\": \"s\", \"field_type\": 18, \"text_value\": \"a\"}]}', 'F1'),"
            + " ('MGW.TRV_FT', '{\"fields\": [{\"name\": \"u8\", \"field_type\": 99, \"number_value\": 1}]}', 'F2'),"
            + " ('MGW.TRV_FT', '{\"fields\": [{\"name\": \"s\", \"field_type\": 18, \"text_value\": \"c\"}]}', 'F3')");
        Listener listener = new Listener("trv.ft");
        agent = AgentHarness.startRunning("rv-fieldtype");

        // F1 and F3 arrive in order while F2 is set aside.
        List<TibrvMsg> msgs = listener.await(2);
        assertEquals("s STRING a | s STRING c", fields(msgs.get(0)) + " | " + fields(msgs.get(1)));
        // The exception row is named MGW_ plus the subscriber id and keeps F2's correlation and
        // field type.
        assertEquals("MGW_TRVFT F2 99", await(60, "MGW_TRVFT F2 99", () -> query("select"
            + " concat_ws(' ', consumer_name, corr_id, obj_payload #>> '{fields,0,field_type}')"
            + " from aq.messages where queue = 'MGW.TRV_EXC'")), agent.log());
        assertEquals("2 1 0", await(60, "2 1 0", () -> query(STATE, "TRVFT")));
        assertTrue(agent.log().contains("unknown TIB/RV field type: 99"), agent.log());
    }

    @Test
    void badLimitPolicyFailsTheSubscriber() throws Exception
    {
        link("TLIM", "trv.lim");
        subscribe("TRVLIM", "TLIM@RVL", "MGW.TRV_IN1", null, null,
                  "{\"RV_LIMITPOLICY\": \"DISCARD_SOME\"}", 0);
        agent = AgentHarness.startRunning("rv-limit");

        // Nothing propagated, and the subscriber fails to create its subscription because of the
        // limit policy given in its options.
        String failed = "0 0 1 Failed to create native subscription for TRVLIM errorcode = 408";
        assertEquals(failed, await(60, failed, () -> query(STATE, "TRVLIM")), agent.log());
        agent.awaitLog("MGW-00908: Invalid limit policy parameters on subject trv.lim for"
                       + " subscriber TRVLIM");
    }

    @Test
    void linkCreatedAlteredAndRemovedWhileTheAgentRuns() throws Exception
    {
        agent = AgentHarness.startRunning("rv-live");
        // The consumer name is MGW_ plus the subscriber id that is added later.
        AgentHarness.consumer("MGW.TRV_LNK", "MGW_TRVLNK");
        String closedPort;
        // The socket is closed as soon as its port is read, so nothing listens at closedPort.
        try (ServerSocket s = new ServerSocket(0))
        {
            closedPort = "tcp:127.0.0.1:" + s.getLocalPort();
        }
        // created on a daemon that does not answer
        sql("insert into sys.mgw$_links (link_name, link_type, service, daemon, guid) values"
            + " ('RVL', 2, '7500', ?, '\\xa1'::bytea)", closedPort);
        notify(6, "A1", "link_name", "RVL", "service", "7500", "daemon", closedPort);
        agent.awaitLog("Link RVL has been added.");
        // the repository rows first, then the notifications, as the administration does
        sql("insert into sys.mgw$_foreign_queues (name, link_name, provider_queue, domain, guid)"
            + " values ('TLNK', 'RVL', 'trv.lnk', 2, '\\xa2'::bytea)");
        sql("insert into sys.mgw$_schedules (schedule_id, prop_type, source, destination, latency,"
            + " state, guid) values ('TRVLNK', 1, 'MGW.TRV_LNK', 'TLNK@RVL', 1, 1, '\\xa3'::bytea)");
        sql("insert into sys.mgw$_subscribers (subscriber_id, prop_type, queue_name, destination,"
            + " config_state, guid) values ('TRVLNK', 1, 'MGW.TRV_LNK', 'TLNK@RVL', 2, '\\xa4'::bytea)");
        notify(12, "A2", "name", "TLNK", "link_name", "RVL", "provider_queue", "trv.lnk",
               "domain", 2);
        notify(18, "A3", "schedule_id", "TRVLNK", "source", "MGW.TRV_LNK", "destination",
               "TLNK@RVL", "prop_type", 1, "state", 1, "latency", new java.math.BigDecimal(1));
        notify(14, "A4", "subscriber_id", "TRVLNK", "queue_name", "MGW.TRV_LNK", "destination",
               "TLNK@RVL", "prop_type", 1, "config_state", 2, "flags", 0);
        // The subscriber is added even though the link's daemon does not answer.
        agent.awaitLog("MGW subscriber TRVLNK (MGW.TRV_LNK --> TLNK@RVL) has been added.");
        sql("insert into aq.messages (queue, raw_payload) values ('MGW.TRV_LNK', '\\x01'::bytea),"
            + " ('MGW.TRV_LNK', '\\x02'::bytea)");
        String failed = "0 0 1 Failed to make Tibrv connection for message link RVL";
        // The messages stay queued while the connection cannot be made.
        assertEquals(failed, await(60, failed, () -> query(STATE, "TRVLNK")), agent.log());

        // altered to the daemon that answers: the messages go out
        Listener listener = new Listener("trv.lnk");
        // The same guid A1 alters the existing link to the answering daemon, and the two queued
        // messages go out.
        notify(9, "A1", "link_name", "RVL", "service", "7500", "daemon", daemon);
        List<TibrvMsg> msgs = listener.await(2);
        assertEquals(2, msgs.size(), agent.log());
        assertEquals("MGW_RAW_MSG OPAQUE 01 | MGW_RAW_MSG OPAQUE 02",
                     fields(msgs.get(0)) + " | " + fields(msgs.get(1)));

        // removed with what uses it; the last Rendezvous link closes the machinery
        notify(20, "A3");
        notify(16, "A4", "force", 0);
        notify(13, "A2");
        notify(11, "A1");
        agent.awaitLog("Link RVL has been removed.");
        // With RVL gone no Rendezvous link is left, and the agent logs that it has closed its
        // Rendezvous resources.
        agent.awaitLog("closed tibrv machinery.");
    }
}

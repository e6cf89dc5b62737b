package oracle.mgw;

import static oracle.mgw.AgentHarness.query;
import static oracle.mgw.AgentHarness.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.jms.Connection;
import javax.jms.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import standin.broker.StandinBroker;
import standin.jms.BrokerJms;

/**
 * Propagation to and from MQ queues through a link of interface type 1 (the base Java MQ
 * classes), set up with plain SQL as the README's "Between database queues and MQ queues" does.
 * The stand-in broker, whose queues are the MQ queues, runs in this JVM; the tests put, browse
 * and count MQ messages with the MQ classes as an MQ application does.
 */
class MqLinkTest
{
    private static int port;
    private AgentHarness agent;
    private AgentHarness restarted;

    @BeforeAll
    static void setUp() throws Exception
    {
        File data = new File("target/mq-test-broker");
        if (data.exists())
            try (Stream<java.nio.file.Path> files = Files.walk(data.toPath()))
            {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                     .forEach(File::delete);
            }
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        port = StandinBroker.start(port, data.getPath())
            .getTransportConnectors().get(0).getConnectUri().getPort();
        define("T.LOGIN", "T.LOGOUT");
        queueTable("MGW.TMQ_RAW_QT", "RAW", true);
        queueTable("MGW.TMQ_BASIC_QT", "SYS.MGW_BASIC_MSG_T", true);
        queueTable("MGW.TMQ_IN_QT", "SYS.MGW_BASIC_MSG_T", false);
        queueTable("MGW.TMQ_INRAW_QT", "RAW", false);
        for (String q : new String[] {"OUT_RAW", "KILL_SRC", "BAD_SRC", "NOPE_SRC", "LIVE_SRC"})
            queue("MGW.TMQ_" + q, "TMQ_RAW_QT", "NORMAL_QUEUE");
        queue("MGW.TMQ_RAW_EXC", "TMQ_RAW_QT", "EXCEPTION_QUEUE");
        queue("MGW.TMQ_OUT_BASIC", "TMQ_BASIC_QT", "NORMAL_QUEUE");
        queue("MGW.TMQ_BASIC_EXC", "TMQ_BASIC_QT", "EXCEPTION_QUEUE");
        queue("MGW.TMQ_IN", "TMQ_IN_QT", "NORMAL_QUEUE");
        queue("MGW.TMQ_IN_RAW", "TMQ_INRAW_QT", "NORMAL_QUEUE");
    }

    @AfterAll
    static void stopBroker() throws Exception
    {
        StandinBroker.stop();
    }

    private static void queueTable(String name, String type, boolean multiple) throws Exception
    {
        sql("select aq.create_queue_table(?, ?, ?) where not exists (select 1 from"
            + " aq.queue_tables where owner || '.' || queue_table = ?)", name, type, multiple, name);
    }

    private static void queue(String name, String table, String type) throws Exception
    {
        sql("select aq.create_queue(?, ?, ?) where not exists (select 1 from aq.queues"
            + " where owner || '.' || name = ?)", name, table, type, name);
    }

    /** The MQ link TMQLINK (interface type 1) to the broker, with its MQ log queues. */
    @BeforeEach
    void link() throws Exception
    {
        AgentHarness.reset();
        sql("insert into sys.mgw$_links (link_name, link_type, queue_manager, hostname, port,"
            + " channel, interface_type, max_connections, username, password, inbound_log_queue,"
            + " outbound_log_queue) values ('TMQLINK', 1, 'QM1', '127.0.0.1', ?, 'CHAN1', 1, 1,"
            + " 'mquser', sys.mgw_encrypt('mqsecret'), 'T.LOGIN', 'T.LOGOUT')", port);
    }

    @AfterEach
    void kill() throws Exception
    {
        if (agent != null)
            agent.kill();
        if (restarted != null)
            restarted.kill();
    }

    // ---- the repository, as a user sets it up in psql

    private static void foreignQueue(String name, String link, String mqQueue) throws Exception
    {
        sql("insert into sys.mgw$_foreign_queues (name, link_name, provider_queue, domain)"
            + " values (?, ?, ?, 1)", name, link, mqQueue);
    }

    /**
     * The subscriber id from src to dest (outbound when src is a database queue, which gets the
     * consumer MGW_id; inbound when it is a foreign queue), with exception queue exq and options
     * (JSON; each may be null), and its enabled schedule with a latency of 1 s.
     */
    private static void subscribe(String id, String src, String dest, String exq, String options)
        throws Exception
    {
        int propType = src.contains("@") ? 2 : 1;
        if (propType == 1)
            sql("select aq.add_subscriber(?, ?) where not exists (select 1 from aq.subscribers"
                + " where queue = ? and name = ?)", src, "MGW_" + id, src, "MGW_" + id);
        sql("insert into sys.mgw$_subscribers (subscriber_id, prop_type, queue_name, destination,"
            + " exception_queue, options, config_state) values (?, ?, ?, ?, ?, ?::jsonb, 2)",
            id, propType, src, dest, exq, options);
        sql("insert into sys.mgw$_schedules (schedule_id, prop_type, source, destination,"
            + " latency, state) values (?, ?, ?, ?, 1, 1)", id, propType, src, dest);
    }

    /**
     * Posts a configuration change for the rows of table that where selects, as the README
     * does: the action, the row's guid and the elements (SQL expressions over the row, built
     * with jsonb_build_object), then wakes the configuration notifier.
     */
    private static void notify(int action, String table, String where, String... elements)
        throws Exception
    {
        sql("insert into aq.messages (queue, obj_payload) select 'SYS.MGW_CONFIG_QUEUE',"
            + " jsonb_build_object('action', ?, 'guid', encode(guid, 'hex'), 'data',"
            + " jsonb_build_array(" + String.join(", ", elements) + ")) from " + table
            + " where " + where, action);
        AgentHarness.post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 29}");
    }

    private static String element(String name, int valType, String value)
    {
        String column = valType == 1 ? "str_val" : valType == 5 ? "raw_val" : "num_val";
        return "jsonb_build_object('name', '" + name + "', 'val_type', " + valType + ", '"
            + column + "', " + value + ")";
    }

    private static String[] linkElements()
    {
        return new String[] {element("link_name", 1, "link_name"),
            element("queue_manager", 1, "queue_manager"), element("hostname", 1, "hostname"),
            element("port", 2, "port"), element("channel", 1, "channel"),
            element("interface_type", 2, "interface_type"),
            element("max_connections", 2, "max_connections"), element("username", 1, "username"),
            element("password", 5, "encode(password, 'hex')"),
            element("inbound_log_queue", 1, "inbound_log_queue"),
            element("outbound_log_queue", 1, "outbound_log_queue")};
    }

    private AgentHarness startRunning(String name) throws Exception
    {
        AgentHarness a = AgentHarness.start(name);
        assertTrue(a.waitForStatus(4, 60), "agent_status 4; log:\n" + a.log());
        return a;
    }

    /** Waits up to 60 s for what to give expected, and returns what it gives last. */
    private static Object await(Object expected, Callable what) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        Object v = what.call();
        while (!Objects.equals(expected, v) && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
            v = what.call();
        }
        return v;
    }

    private static long count(String queue) throws Exception
    {
        return ((Number) query("select count(*) from aq.messages where queue = ?", queue))
            .longValue();
    }

    /** Waits for the database queue to hold n messages; asserts it does. */
    private void awaitCount(String queue, long n) throws Exception
    {
        assertEquals(n, await(n, () -> count(queue)), queue + "; log:\n" + agent.log());
    }

    /** Waits for the MQ queue to hold n messages; asserts it does. */
    private void awaitDepth(String queue, int n) throws Exception
    {
        assertEquals(n, await(n, () -> depth(queue)), queue + "; log:\n" + agent.log());
    }

    /** The column expression expr over the queue's messages in arrival order, " | " between. */
    private static Object rows(String queue, String expr) throws Exception
    {
        return query("select string_agg(" + expr + ", ' | ' order by id) from aq.messages"
                     + " where queue = ?", queue);
    }

    // ---- the MQ queues, as an MQ application sees them

    /** Makes the queues on the broker (what stubs/mq.sh define does). */
    private static void define(String... queues) throws Exception
    {
        Connection c = BrokerJms.factory(BrokerJms.HOST, port).createConnection();
        try
        {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            for (String q : queues)
                s.createConsumer(s.createQueue(q)).close();
        }
        finally
        {
            c.close();
        }
    }

    private static MQQueueManager connect() throws MQException
    {
        Hashtable props = new Hashtable();
        props.put("transport", "MQSeries Client");
        props.put("hostname", BrokerJms.HOST);
        props.put("port", port);
        props.put("channel", "CHAN1");
        return new MQQueueManager("QM1", props);
    }

    /**
     * Puts the bodies (a String as an MQSTR message, a byte[] in the blank format) with MQ
     * priority 7 in one unit of work, and returns their message ids in hex.
     */
    private static List<String> put(String queue, Object... bodies) throws Exception
    {
        MQQueueManager qm = connect();
        MQQueue q = qm.accessQueue(queue, 0x10, null, null, null);
        MQPutMessageOptions pmo = new MQPutMessageOptions();
        pmo.options = 2;
        List<String> ids = new ArrayList<>();
        for (Object body : bodies)
        {
            MQMessage m = new MQMessage();
            m.priority = 7;
            if (body instanceof String)
            {
                m.format = "MQSTR   ";
                m.writeString((String) body);
            }
            else
                m.write((byte[]) body);
            q.put(m, pmo);
            ids.add(hex(m.messageId));
        }
        qm.commit();
        qm.disconnect();
        return ids;
    }

    /** The messages on the queue in order, none removed. */
    private static List<MQMessage> browse(String queue) throws Exception
    {
        MQQueueManager qm = connect();
        MQQueue q = qm.accessQueue(queue, 8, null, null, null);
        MQGetMessageOptions gmo = new MQGetMessageOptions();
        gmo.options = 0x10;
        List<MQMessage> res = new ArrayList<>();
        try
        {
            for (;;)
            {
                MQMessage m = new MQMessage();
                q.get(m, gmo);
                res.add(m);
                gmo.options = 0x20;
            }
        }
        catch (MQException e)
        {
            assertEquals(2033, e.reasonCode);
        }
        qm.disconnect();
        return res;
    }

    private static int depth(String queue) throws Exception
    {
        MQQueueManager qm = connect();
        try
        {
            return qm.accessQueue(queue, 0x20, null, null, null).getCurrentDepth();
        }
        finally
        {
            qm.disconnect();
        }
    }

    /** A message's body: the text of an MQSTR message, else the bytes in hex. */
    private static String body(MQMessage m) throws Exception
    {
        byte[] b = new byte[m.getMessageLength()];
        m.readFully(b);
        return "MQSTR   ".equals(m.format) ? new String(b, StandardCharsets.UTF_8) : hex(b);
    }

    private static String hex(byte[] b)
    {
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    // ---- the jobs

    @Test
    void rawAndBasicMessagesArriveOnTheMqQueueWithTheFieldsTheLinkSets() throws Exception
    {
        define("T.OUT");
        foreignQueue("T_OUT", "TMQLINK", "T.OUT");
        subscribe("RAWSUB", "MGW.TMQ_OUT_RAW", "T_OUT@TMQLINK", null, null);
        subscribe("BASICSUB", "MGW.TMQ_OUT_BASIC", "T_OUT@TMQLINK", null, null);
        sql("insert into aq.messages (queue, raw_payload, priority, expiration) values"
            + " ('MGW.TMQ_OUT_RAW', convert_to('hello', 'UTF8'), 2, 600),"
            + " ('MGW.TMQ_OUT_RAW', '\\x0102ff'::bytea, 1, -1)");
        sql("insert into aq.messages (queue, obj_payload, priority) values ('MGW.TMQ_OUT_BASIC',"
            + " ?::jsonb, 3)", "{\"header\": ["
            + "{\"name\": \"MGW_MQ_correlationId\", \"type\": 2, \"raw_value\": \"C0FFEE\"},"
            + " {\"name\": \"MGW_MQ_putApplicationName\", \"type\": 1, \"text_value\": \"orders\"},"
            + " {\"name\": \"MGW_MQ_expiry\", \"type\": 6, \"integer_value\": 3000}],"
            + " \"text_body\": {\"small_value\": \"text body\"}}");
        sql("insert into aq.messages (queue, obj_payload) values ('MGW.TMQ_OUT_BASIC', ?::jsonb)",
            "{\"header\": [{\"name\": \"MGW_MQ_format\", \"type\": 1, \"text_value\": \"RAWFMT  \"}],"
            + " \"raw_body\": {\"small_value\": \"CAFE\"}}");
        agent = startRunning("mq-out");

        awaitDepth("T.OUT", 4);
        awaitCount("MGW.TMQ_OUT_RAW", 0);
        awaitCount("MGW.TMQ_OUT_BASIC", 0);
        // format, priority 9 - AQ priority, expiry in tenths of a second (to the 1000),
        // correlation id, put application, body
        TreeSet<String> got = new TreeSet<>();
        for (MQMessage m : browse("T.OUT"))
            got.add(String.join("/", m.format, "" + m.priority,
                "" + (m.expiry < 0 ? -1 : Math.round(m.expiry / 1000.0) * 1000),
                hex(m.correlationId).replaceAll("(00)+$", ""), m.putApplicationName, body(m)));
        assertEquals("[MGW_Byte/7/6000///68656C6C6F, MGW_Byte/8/-1///0102FF,"
            + " MQSTR   /6/3000/C0FFEE/orders/text body, RAWFMT  /8/-1///CAFE]", got.toString());
    }

    @Test
    void textAndBytesPutOnAnMqQueueArriveWithTheMqHeaderAndLeaveIt() throws Exception
    {
        define("T.IN");
        foreignQueue("T_IN", "TMQLINK", "T.IN");
        subscribe("INSUB", "T_IN@TMQLINK", "MGW.TMQ_IN", null, null);
        List<String> ids = put("T.IN", "hello", new byte[] {1, 2, (byte) 0xff}, "world");
        agent = startRunning("mq-in");

        awaitCount("MGW.TMQ_IN", 3);
        awaitDepth("T.IN", 0);
        // AQ priority 9 - MQ priority; the text or raw body; MGW_MQ_format and MGW_MQ_messageId
        assertEquals("2 hello MQSTR    " + ids.get(0) + " | 2 0102FF          " + ids.get(1)
            + " | 2 world MQSTR    " + ids.get(2), rows("MGW.TMQ_IN", "concat_ws(' ', priority,"
            + " coalesce(obj_payload #>> '{text_body,small_value}', obj_payload #>> '{raw_body,"
            + "small_value}'), (select h->>'text_value' from jsonb_array_elements(obj_payload->"
            + "'header') h where h->>'name' = 'MGW_MQ_format'), (select h->>'raw_value' from"
            + " jsonb_array_elements(obj_payload->'header') h where h->>'name' ="
            + " 'MGW_MQ_messageId'))"));
    }

    @Test
    void messagesThatCannotBePropagatedGoToTheExceptionQueues() throws Exception
    {
        define("T.OUT2", "T.IN2", "T.IN2.EXC");
        foreignQueue("T_OUT2", "TMQLINK", "T.OUT2");
        foreignQueue("T_IN2", "TMQLINK", "T.IN2");
        foreignQueue("T_IN2_EXC", "TMQLINK", "T.IN2.EXC");
        // outbound: an MQ priority above 9 is refused by the put
        subscribe("BASICSUB", "MGW.TMQ_OUT_BASIC", "T_OUT2@TMQLINK", "MGW.TMQ_BASIC_EXC", null);
        sql("insert into aq.messages (queue, obj_payload, corr_id) values"
            + " ('MGW.TMQ_OUT_BASIC', '{\"text_body\": {\"small_value\": \"one\"}}', 'E1'),"
            + " ('MGW.TMQ_OUT_BASIC', '{\"header\": [{\"name\": \"MGW_MQ_priority\", \"type\": 6,"
            + " \"integer_value\": 12}], \"text_body\": {\"small_value\": \"two\"}}', 'E2'),"
            + " ('MGW.TMQ_OUT_BASIC', '{\"text_body\": {\"small_value\": \"three\"}}', 'E3')");
        // inbound: a text message has no form in a RAW queue
        subscribe("INSUB", "T_IN2@TMQLINK", "MGW.TMQ_IN_RAW", "T_IN2_EXC@TMQLINK", null);
        List<String> ids = put("T.IN2", new byte[] {1}, "text", new byte[] {3});
        agent = startRunning("mq-exception");

        awaitDepth("T.OUT2", 2);
        awaitCount("MGW.TMQ_BASIC_EXC", 1);
        awaitCount("MGW.TMQ_OUT_BASIC", 0);
        assertEquals("MGW_BASICSUB E2 two", rows("MGW.TMQ_BASIC_EXC",
            "concat_ws(' ', consumer_name, corr_id, obj_payload #>> '{text_body,small_value}')"));
        awaitCount("MGW.TMQ_IN_RAW", 2);
        awaitDepth("T.IN2.EXC", 1);
        awaitDepth("T.IN2", 0);
        assertEquals("01 | 03", rows("MGW.TMQ_IN_RAW", "encode(raw_payload, 'hex')"));
        MQMessage moved = browse("T.IN2.EXC").get(0);
        assertEquals(ids.get(1) + " -1 text", hex(moved.messageId) + " " + moved.expiry + " "
                     + body(moved));
    }

    @Test
    void agentKilledMidPropagationDeliversEveryMessageOnceAfterRestart() throws Exception
    {
        define("T.KILL", "T.INKILL");
        foreignQueue("T_KILL", "TMQLINK", "T.KILL");
        foreignQueue("T_INKILL", "TMQLINK", "T.INKILL");
        subscribe("KILLSUB", "MGW.TMQ_KILL_SRC", "T_KILL@TMQLINK", null, null);
        subscribe("INKILLSUB", "T_INKILL@TMQLINK", "MGW.TMQ_IN", null, null);
        sql("insert into aq.messages (queue, raw_payload) select 'MGW.TMQ_KILL_SRC',"
            + " convert_to('out' || i, 'UTF8') from generate_series(1, 300) i");
        Object[] texts = new Object[300];
        for (int i = 0; i < 300; i++)
            texts[i] = "in" + (i + 1);
        put("T.INKILL", texts);
        agent = startRunning("mq-kill");
        long end = System.currentTimeMillis() + 60000;
        while ((depth("T.KILL") == 0 || count("MGW.TMQ_IN") == 0)
               && System.currentTimeMillis() < end)
            Thread.sleep(20);
        agent.kill();
        assertTrue(depth("T.KILL") < 300 || count("MGW.TMQ_IN") < 300,
                   "the agent was killed after the last batch");

        restarted = startRunning("mq-kill-restart");
        assertEquals(300, await(300, () -> depth("T.KILL")), restarted.log());
        assertEquals(300L, await(300L, () -> count("MGW.TMQ_IN")), restarted.log());
        assertEquals(0, await(0, () -> depth("T.INKILL")), restarted.log());
        assertEquals(0L, count("MGW.TMQ_KILL_SRC"));
        Thread.sleep(3000);
        TreeSet<String> out = new TreeSet<>();
        for (MQMessage m : browse("T.KILL"))
            out.add(body(m));
        assertEquals(300, out.size());
        assertEquals(300L, query("select count(distinct obj_payload #>> '{text_body,small_value}')"
                                 + " from aq.messages where queue = 'MGW.TMQ_IN'"));
        assertEquals(300L, count("MGW.TMQ_IN"));
    }

    @Test
    void mqLinkCreatedAlteredAndRemovedWhileTheAgentRuns() throws Exception
    {
        define("T.LIVE");
        agent = startRunning("mq-live");
        sql("insert into sys.mgw$_links (link_name, link_type, queue_manager, hostname, port,"
            + " channel, interface_type, max_connections, username, password, inbound_log_queue,"
            + " outbound_log_queue) values ('TMQLIVE', 1, 'QM1', '127.0.0.1', ?, 'CHAN1', 1, 1,"
            + " 'mquser', sys.mgw_encrypt('mqsecret'), 'T.LOGIN', 'T.LOGOUT')", port);
        notify(5, "sys.mgw$_links", "link_name = 'TMQLIVE'", linkElements());
        assertTrue(agent.waitForLog("Link TMQLIVE has been added.", 30), agent.log());

        foreignQueue("T_LIVE", "TMQLIVE", "T.LIVE");
        notify(12, "sys.mgw$_foreign_queues", "name = 'T_LIVE'", element("name", 1, "name"),
               element("link_name", 1, "link_name"), element("provider_queue", 1, "provider_queue"),
               element("domain", 2, "domain"));
        assertTrue(agent.waitForLog("Queue T_LIVE@TMQLIVE has been registered", 30), agent.log());
        subscribe("LIVESUB", "MGW.TMQ_LIVE_SRC", "T_LIVE@TMQLIVE", null, null);
        notify(14, "sys.mgw$_subscribers", "subscriber_id = 'LIVESUB'",
               element("subscriber_id", 1, "subscriber_id"), element("prop_type", 2, "prop_type"),
               element("queue_name", 1, "queue_name"), element("destination", 1, "destination"),
               element("config_state", 2, "config_state"), element("flags", 2, "0"));
        notify(18, "sys.mgw$_schedules", "schedule_id = 'LIVESUB'",
               element("schedule_id", 1, "schedule_id"), element("prop_type", 2, "prop_type"),
               element("source", 1, "source"), element("destination", 1, "destination"),
               element("latency", 3, "latency"), element("state", 2, "state"));
        sql("insert into aq.messages (queue, raw_payload) values"
            + " ('MGW.TMQ_LIVE_SRC', '\\x01'::bytea), ('MGW.TMQ_LIVE_SRC', '\\x02'::bytea)");
        awaitDepth("T.LIVE", 2);

        sql("update sys.mgw$_links set max_connections = 2, password = sys.mgw_encrypt('new')"
            + " where link_name = 'TMQLIVE'");
        notify(8, "sys.mgw$_links", "link_name = 'TMQLIVE'", linkElements());
        assertTrue(agent.waitForLog("Link TMQLIVE has been altered.", 30), agent.log());
        assertTrue(agent.log().contains("connections   : 2"), agent.log());
        sql("insert into aq.messages (queue, raw_payload) values ('MGW.TMQ_LIVE_SRC', '\\x03')");
        awaitDepth("T.LIVE", 3);

        notify(20, "sys.mgw$_schedules", "schedule_id = 'LIVESUB'");
        notify(16, "sys.mgw$_subscribers", "subscriber_id = 'LIVESUB'", element("force", 2, "0"));
        notify(13, "sys.mgw$_foreign_queues", "name = 'T_LIVE'");
        notify(11, "sys.mgw$_links", "link_name = 'TMQLIVE'");
        assertTrue(agent.waitForLog("Link TMQLIVE has been removed.", 30), agent.log());
        assertTrue(agent.log().contains("Queue T_LIVE@TMQLIVE has been unregistered."));
        StringBuilder bodies = new StringBuilder();
        for (MQMessage m : browse("T.LIVE"))
            bodies.append(body(m));
        assertEquals("010203", bodies.toString());
    }

    // ---- error paths a user can reach

    @Test
    void unknownMqQueueIsReportedUntilItIsDefined() throws Exception
    {
        foreignQueue("T_NOPE", "TMQLINK", "T.NOPE");
        subscribe("NOPESUB", "MGW.TMQ_NOPE_SRC", "T_NOPE@TMQLINK", null, null);
        sql("insert into aq.messages (queue, raw_payload) values ('MGW.TMQ_NOPE_SRC', '\\x01')");
        agent = startRunning("mq-unknown");
        String state = "select concat_ws(' ', curr_prop_msgs, sign(num_fails), err_message)"
            + " from sys.mgw$_subscribers where subscriber_id = 'NOPESUB'";

        String failed = "0 1 Unable to access queue T_NOPE@TMQLINK for subscriber NOPESUB"
            + " errorcode = 442";
        assertEquals(failed, await(failed, () -> query(state)), agent.log());
        assertTrue(agent.log().contains("reason 2085: unknown queue T.NOPE"), agent.log());
        define("T.NOPE");
        assertEquals("1 0", await("1 0", () -> query(state)), agent.log());
        awaitDepth("T.NOPE", 1);
    }

    @Test
    void badMessageFlagSendsTheMessageToTheExceptionQueue() throws Exception
    {
        define("T.BAD");
        foreignQueue("T_BAD", "TMQLINK", "T.BAD");
        subscribe("BADSUB", "MGW.TMQ_BAD_SRC", "T_BAD@TMQLINK", "MGW.TMQ_RAW_EXC",
                  "{\"TEST_BAD_MESSAGES\": \"TRUE\"}");
        // the correlation MGWBAD2 marks a message the destination must refuse
        sql("insert into aq.messages (queue, raw_payload, corr_id) values"
            + " ('MGW.TMQ_BAD_SRC', '\\x01', 'G1'), ('MGW.TMQ_BAD_SRC', '\\x02', 'MGWBAD2'),"
            + " ('MGW.TMQ_BAD_SRC', '\\x03', 'G3')");
        agent = startRunning("mq-bad");

        awaitDepth("T.BAD", 2);
        awaitCount("MGW.TMQ_RAW_EXC", 1);
        assertEquals("MGWBAD2 02", rows("MGW.TMQ_RAW_EXC", "corr_id || ' ' || encode(raw_payload, 'hex')"));
        // the flags travel as the MQ format
        List<String> got = new ArrayList<>();
        for (MQMessage m : browse("T.BAD"))
            got.add(m.format + " " + body(m));
        assertEquals("[MGWBAD0 01, MGWBAD0 03]", got.toString());
        assertTrue(agent.log().contains("bad destination message"), agent.log());
    }
}

/*
 * Checks that the agent's MQ link moves messages both ways between database queues and MQ queues,
 * built with SQL rows and then verified through the MQ client classes. The class-level setup
 * starts the broker, publishes its port as a system property and creates the log queues, the queue
 * tables and the database queues. The setup before each test then defines the link TMQLINK. Each
 * test defines its own MQ queues, foreign queues and subscribers, inserts or puts messages, and
 * only then starts the agent. The put, browse, depth and body helpers each open their own queue
 * manager connection and disconnect before returning.
 */
package oracle.mgw;

import static oracle.mgw.AgentHarness.await;
import static oracle.mgw.AgentHarness.config;
import static oracle.mgw.AgentHarness.count;
import static oracle.mgw.AgentHarness.data;
import static oracle.mgw.AgentHarness.query;
import static oracle.mgw.AgentHarness.queue;
import static oracle.mgw.AgentHarness.queueTable;
import static oracle.mgw.AgentHarness.rows;
import static oracle.mgw.AgentHarness.sql;
import static oracle.mgw.AgentHarness.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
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
import standin.mq.MqTool;

/**
 * Propagation to and from MQ queues through a link of interface type 1 (the base Java MQ
 * classes), set up with plain SQL as the README's "Between database queues and MQ queues" does.
 * The stand-in broker, whose queues are the MQ queues, runs in this JVM; the tests put, browse
 * and count MQ messages with the MQ classes as an MQ application does.
 */
class MqLinkTest extends AgentTest
{
    /**
     * Broker port returned by startBroker; connect, the link definitions and linkData all read it,
     * so it must be set before anything else runs.
     */
    private static int port;

    @BeforeAll
    static void setUp() throws Exception
    {
        // The broker comes up first because define, connect and the link all need its port.
        port = AgentHarness.startBroker("mq-test-broker");
        // Set before the first define and cleared in stopBroker, so the value stays in place for
        // every test in the class.
        System.setProperty("standin.broker.port", String.valueOf(port));
        define("T.LOGIN", "T.LOGOUT");
        queueTable("MGW.TMQ_RAW_QT", "RAW", true);
        queueTable("MGW.TMQ_BASIC_QT", "SYS.MGW_BASIC_MSG_T", true);
        queueTable("MGW.TMQ_IN_QT", "SYS.MGW_BASIC_MSG_T", false);
        queueTable("MGW.TMQ_INRAW_QT", "RAW", false);
        // Five raw source queues, each used by one test, share one queue table and the exception
        // queue MGW.TMQ_RAW_EXC.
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
        // The property is cleared before the broker stops, undoing setUp in reverse order.
        System.clearProperty("standin.broker.port");
        StandinBroker.stop();
    }

    /** The MQ link TMQLINK (interface type 1) to the broker, with its MQ log queues. */
    @BeforeEach
    void link() throws Exception
    {
        // Redefined before each test, so every test starts from the same TMQLINK row with the
        // broker port and both log queues.
        AgentHarness.mqLink("TMQLINK", port, 1, "T.LOGIN", "T.LOGOUT");
    }

    // ---- the repository, as a user sets it up in psql

    private static void foreignQueue(String name, String link, String mqQueue) throws Exception
    {
        // Passes 1 as the last argument, where RvLinkTest passes 2 for its subjects.
        AgentHarness.foreignQueue(name, link, mqQueue, 1);
    }

    /** The elements of a notification for the MQ link name as its row holds it. */
    private static String linkData(String name) throws Exception
    {
        // max_connections and password are read back from the row, so after an update the
        // notification carries exactly what the row holds, including the encrypted password.
        return data("link_name", name, "queue_manager", "QM1", "hostname", "127.0.0.1",
            "port", port, "channel", "CHAN1", "interface_type", 1, "max_connections",
            query("select max_connections from sys.mgw$_links where link_name = ?", name),
            "username", "mquser", "password",
            query("select password from sys.mgw$_links where link_name = ?", name),
            "inbound_log_queue", "T.LOGIN", "outbound_log_queue", "T.LOGOUT");
    }

    // ---- the MQ queues, as an MQ application sees them

    /** Makes the queues on the broker, as stubs/mq.sh define does. */
    private static void define(String... queues)
    {
        // Each name is passed to MqTool as its own define command, one queue per call.
        for (String q : queues)
            MqTool.main(new String[] {"define", q});
    }

    private static MQQueueManager connect() throws MQException
    {
        // A raw Hashtable of client settings for queue manager QM1 over channel CHAN1 at the
        // broker's host and port; the caller must disconnect the manager it gets.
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
        // The queue is opened for putting only.
        MQQueue q = qm.accessQueue(queue, 0x10, null, null, null);
        MQPutMessageOptions pmo = new MQPutMessageOptions();
        // With these put options the puts stay uncommitted until qm.commit below, giving the
        // single unit of work the javadoc describes.
        pmo.options = 2;
        List<String> ids = new ArrayList<>();
        for (Object body : bodies)
        {
            MQMessage m = new MQMessage();
            // MQ priority 7 arrives in AQ as 9 - 7 = 2, which the inbound tests assert.
            m.priority = 7;
            if (body instanceof String)
            {
                // The format is padded to eight characters; body() compares against this exact
                // string to choose between text and hex.
                m.format = "MQSTR   ";
                m.writeString((String) body);
            }
            else
                m.write((byte[]) body);
            q.put(m, pmo);
            // The message id is read after the put, which fills it in, so the hex ids can be
            // matched against MGW_MQ_messageId in the database rows.
            ids.add(hex(m.messageId));
        }
        // All the bodies become visible to the agent together when the commit runs.
        qm.commit();
        qm.disconnect();
        return ids;
    }

    /** The messages on the queue in order, none removed. */
    private static List<MQMessage> browse(String queue) throws Exception
    {
        MQQueueManager qm = connect();
        // Opened for browsing, so get leaves every message on the queue.
        MQQueue q = qm.accessQueue(queue, 8, null, null, null);
        MQGetMessageOptions gmo = new MQGetMessageOptions();
        // Options for the first get only; after the first message the loop switches to the options
        // at 166 and keeps walking forward.
        gmo.options = 0x10;
        List<MQMessage> res = new ArrayList<>();
        try
        {
            // The loop stops only when get throws.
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
            // Any reason code other than 2033 fails the test; in that case the disconnect below is
            // skipped.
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
            // The finally block disconnects even when accessing the queue or reading its depth
            // throws.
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
        // The buffer holds the whole message and readFully fills it from the current read
        // position.
        byte[] b = new byte[m.getMessageLength()];
        m.readFully(b);
        // An MQSTR message is decoded as UTF-8 text; any other format, including blank, becomes
        // upper-case hex such as "0102FF".
        return "MQSTR   ".equals(m.format) ? new String(b, StandardCharsets.UTF_8) : hex(b);
    }

    private static String hex(byte[] b)
    {
        // Upper case so the strings compare directly with the hex that the database rows and the
        // put ids hold.
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    // ---- the jobs

    @Test
    void rawAndBasicMessagesArriveOnTheMqQueueWithTheFieldsTheLinkSets() throws Exception
    {
        // The outbound test: two subscribers, one on a RAW queue and one on a basic-message queue,
        // both send to the MQ queue T.OUT.
        define("T.OUT");
        foreignQueue("T_OUT", "TMQLINK", "T.OUT");
        subscribe("RAWSUB", "MGW.TMQ_OUT_RAW", "T_OUT@TMQLINK", null, null, null, 0);
        subscribe("BASICSUB", "MGW.TMQ_OUT_BASIC", "T_OUT@TMQLINK", null, null, null, 0);
        // Two raw messages: priority 2 with expiration 600 seconds, and priority 1 with no
        // expiration (-1).
        sql("insert into aq.messages (queue, raw_payload, priority, expiration) values"
            + " ('MGW.TMQ_OUT_RAW', convert_to('hello', 'UTF8'), 2, 600),"
            + " ('MGW.TMQ_OUT_RAW', '\\x0102ff'::bytea, 1, -1)");
        // The basic message sets its MQ correlation id, put application name and expiry through
        // MGW_MQ_ header elements.
        sql("insert into aq.messages (queue, obj_payload, priority) values ('MGW.TMQ_OUT_BASIC',"
            + " ?::jsonb, 3)", "{\"header\": ["
            + "{\"name\": \"MGW_MQ_correlationId\", \"type\": 2, \"raw_value\": \"C0FFEE\"},"
            + " {\"name\": \"MGW_MQ_putApplicationName\", \"type\": 1, \"text_value\": \"orders\"},"
            + " {\"name\": \"MGW_MQ_expiry\", \"type\": 6, \"integer_value\": 3000}],"
            + " \"text_body\": {\"small_value\": \"text body\"}}");
        // The second basic message carries only a format header and a raw body.
        sql("insert into aq.messages (queue, obj_payload) values ('MGW.TMQ_OUT_BASIC', ?::jsonb)",
            "{\"header\": [{\"name\": \"MGW_MQ_format\", \"type\": 1, \"text_value\": \"RAWFMT  \"}],"
            + " \"raw_body\": {\"small_value\": \"CAFE\"}}");
        // The agent starts only after all four messages are queued, so its first run finds them
        // all.
        agent = AgentHarness.startRunning("mq-out");

        // Depth is awaited first and the source queues are checked for emptiness afterwards, so
        // the test only reads T.OUT once all four messages are there.
        assertEquals(4, await(60, 4, () -> depth("T.OUT")), agent.log());
        agent.awaitCount("MGW.TMQ_OUT_RAW", 0);
        agent.awaitCount("MGW.TMQ_OUT_BASIC", 0);
        // format, priority 9 - AQ priority, expiry in tenths of a second (to the 1000),
        // correlation id, put application, body
        TreeSet<String> got = new TreeSet<>();
        // The TreeSet sorts the rows, so the order of arrival does not matter. Worked example: AQ
        // priority 2 becomes 7, 600 s becomes 6000 tenths, and an expiry that has already counted
        // down from 6000 is rounded back to 6000. The header expiry of 3000 replaces the AQ value.
        // Trailing zero bytes are stripped from the fixed-length correlation id, leaving C0FFEE.
        // The message inserted without a priority arrives with priority 8.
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
        // The inbound test: three messages put on the MQ queue T.IN must reach MGW.TMQ_IN and
        // leave T.IN.
        define("T.IN");
        foreignQueue("T_IN", "TMQLINK", "T.IN");
        subscribe("INSUB", "T_IN@TMQLINK", "MGW.TMQ_IN", null, null, null, 0);
        // Two text messages with one byte message between them; ids holds their message ids in put
        // order.
        List<String> ids = put("T.IN", "hello", new byte[] {1, 2, (byte) 0xff}, "world");
        agent = AgentHarness.startRunning("mq-in");

        // Awaiting three rows and then depth 0 shows the messages were both delivered and removed.
        agent.awaitCount("MGW.TMQ_IN", 3);
        assertEquals(0, await(60, 0, () -> depth("T.IN")), agent.log());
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
        // Tests both directions: an outbound message the MQ put refuses, and an inbound message
        // the RAW queue cannot hold.
        define("T.OUT2", "T.IN2", "T.IN2.EXC");
        foreignQueue("T_OUT2", "TMQLINK", "T.OUT2");
        foreignQueue("T_IN2", "TMQLINK", "T.IN2");
        foreignQueue("T_IN2_EXC", "TMQLINK", "T.IN2.EXC");
        // outbound: an MQ priority above 9 is refused by the put
        subscribe("BASICSUB", "MGW.TMQ_OUT_BASIC", "T_OUT2@TMQLINK", "MGW.TMQ_BASIC_EXC", null,
                  null, 0);
        // Only E2 carries MGW_MQ_priority 12; E1 and E3 must still be delivered around it.
        sql("insert into aq.messages (queue, obj_payload, corr_id) values"
            + " ('MGW.TMQ_OUT_BASIC', '{\"text_body\": {\"small_value\": \"one\"}}', 'E1'),"
            + " ('MGW.TMQ_OUT_BASIC', '{\"header\": [{\"name\": \"MGW_MQ_priority\", \"type\": 6,"
            + " \"integer_value\": 12}], \"text_body\": {\"small_value\": \"two\"}}', 'E2'),"
            + " ('MGW.TMQ_OUT_BASIC', '{\"text_body\": {\"small_value\": \"three\"}}', 'E3')");
        // inbound: a text message has no form in a RAW queue
        subscribe("INSUB", "T_IN2@TMQLINK", "MGW.TMQ_IN_RAW", "T_IN2_EXC@TMQLINK", null, null,
                  0);
        // The text message in the middle is the one that must go to T.IN2.EXC; ids.get(1) is its
        // message id.
        List<String> ids = put("T.IN2", new byte[] {1}, "text", new byte[] {3});
        agent = AgentHarness.startRunning("mq-exception");

        assertEquals(2, await(60, 2, () -> depth("T.OUT2")), agent.log());
        agent.awaitCount("MGW.TMQ_BASIC_EXC", 1);
        agent.awaitCount("MGW.TMQ_OUT_BASIC", 0);
        // The exception row is named by the subscriber with an MGW_ prefix and keeps E2's
        // correlation and body.
        assertEquals("MGW_BASICSUB E2 two", rows("MGW.TMQ_BASIC_EXC",
            "concat_ws(' ', consumer_name, corr_id, obj_payload #>> '{text_body,small_value}')"));
        agent.awaitCount("MGW.TMQ_IN_RAW", 2);
        assertEquals(1, await(60, 1, () -> depth("T.IN2.EXC")), agent.log());
        assertEquals(0, await(60, 0, () -> depth("T.IN2")), agent.log());
        // Only the two byte messages reach the RAW queue, in put order.
        assertEquals("01 | 03", rows("MGW.TMQ_IN_RAW", "encode(raw_payload, 'hex')"));
        MQMessage moved = browse("T.IN2.EXC").get(0);
        // The moved message keeps its MQ message id, expiry -1 and text body.
        assertEquals(ids.get(1) + " -1 text", hex(moved.messageId) + " " + moved.expiry + " "
                     + body(moved));
    }

    @Test
    void agentKilledMidPropagationDeliversEveryMessageOnceAfterRestart() throws Exception
    {
        // The kill test runs 300 messages each way so that the kill is likely to land while both
        // directions are still in progress.
        define("T.KILL", "T.INKILL");
        foreignQueue("T_KILL", "TMQLINK", "T.KILL");
        foreignQueue("T_INKILL", "TMQLINK", "T.INKILL");
        subscribe("KILLSUB", "MGW.TMQ_KILL_SRC", "T_KILL@TMQLINK", null, null, null, 0);
        subscribe("INKILLSUB", "T_INKILL@TMQLINK", "MGW.TMQ_IN", null, null, null, 0);
        // generate_series produces bodies out1 to out300, all distinct, so a duplicate or a
        // missing message shows up as a count other than 300.
        sql("insert into aq.messages (queue, raw_payload) select 'MGW.TMQ_KILL_SRC',"
            + " convert_to('out' || i, 'UTF8') from generate_series(1, 300) i");
        Object[] texts = new Object[300];
        for (int i = 0; i < 300; i++)
            texts[i] = "in" + (i + 1);
        put("T.INKILL", texts);
        agent = AgentHarness.startRunning("mq-kill");
        // Waits up to 60 s until each direction has moved at least one message, then kills the
        // agent.
        long end = System.currentTimeMillis() + 60000;
        while ((depth("T.KILL") == 0 || count("MGW.TMQ_IN") == 0)
               && System.currentTimeMillis() < end)
            Thread.sleep(20);
        agent.kill();
        // If both directions had already finished, the restart would prove nothing, so the test
        // fails here.
        assertTrue(depth("T.KILL") < 300 || count("MGW.TMQ_IN") < 300,
                   "the agent was killed after the last batch");

        restarted = AgentHarness.startRunning("mq-kill-restart");
        assertEquals(300, await(60, 300, () -> depth("T.KILL")), restarted.log());
        assertEquals(300L, await(60, 300L, () -> count("MGW.TMQ_IN")), restarted.log());
        assertEquals(0, await(60, 0, () -> depth("T.INKILL")), restarted.log());
        assertEquals(0L, count("MGW.TMQ_KILL_SRC"));
        // The pause gives a restarted agent time to send any duplicate before the final counts are
        // taken.
        Thread.sleep(3000);
        TreeSet<String> out = new TreeSet<>();
        for (MQMessage m : browse("T.KILL"))
            out.add(body(m));
        // out holds distinct bodies, so 300 means every outbound body arrived.
        assertEquals(300, out.size());
        // 300 distinct bodies together with 300 rows at 331 means each inbound message was stored
        // exactly once.
        assertEquals(300L, query("select count(distinct obj_payload #>> '{text_body,small_value}')"
                                 + " from aq.messages where queue = 'MGW.TMQ_IN'"));
        assertEquals(300L, count("MGW.TMQ_IN"));
    }

    @Test
    void mqLinkCreatedAlteredAndRemovedWhileTheAgentRuns() throws Exception
    {
        define("T.LIVE");
        // The agent starts before the link exists, so the link, queue, subscriber and schedule all
        // reach it only through notifications.
        agent = AgentHarness.startRunning("mq-live");
        AgentHarness.mqLink("TMQLIVE", port, 1, "T.LOGIN", "T.LOGOUT");
        // The row is written first and the notification follows, and each later step waits for the
        // agent's log line before going on.
        config(5, "sys.mgw$_links", "link_name", "TMQLIVE", linkData("TMQLIVE"));
        agent.awaitLog("Link TMQLIVE has been added.");

        foreignQueue("T_LIVE", "TMQLIVE", "T.LIVE");
        config(12, "sys.mgw$_foreign_queues", "name", "T_LIVE", data("name", "T_LIVE",
               "link_name", "TMQLIVE", "provider_queue", "T.LIVE", "domain", 1));
        agent.awaitLog("Queue T_LIVE@TMQLIVE has been registered");
        subscribe("LIVESUB", "MGW.TMQ_LIVE_SRC", "T_LIVE@TMQLIVE", null, null, null, 0);
        // The subscriber notification comes before the schedule notification, and the foreign
        // queue is registered before either.
        config(14, "sys.mgw$_subscribers", "subscriber_id", "LIVESUB", data("subscriber_id",
               "LIVESUB", "prop_type", 1, "queue_name", "MGW.TMQ_LIVE_SRC", "destination",
               "T_LIVE@TMQLIVE", "config_state", 2, "flags", 0));
        config(18, "sys.mgw$_schedules", "schedule_id", "LIVESUB", data("schedule_id",
               "LIVESUB", "prop_type", 1, "source", "MGW.TMQ_LIVE_SRC", "destination",
               "T_LIVE@TMQLIVE", "latency", new BigDecimal(1), "state", 1));
        sql("insert into aq.messages (queue, raw_payload) values"
            + " ('MGW.TMQ_LIVE_SRC', '\\x01'::bytea), ('MGW.TMQ_LIVE_SRC', '\\x02'::bytea)");
        assertEquals(2, await(60, 2, () -> depth("T.LIVE")), agent.log());

        // max_connections and the password change in the row; linkData then reads both back, so
        // the alter notification matches the row.
        sql("update sys.mgw$_links set max_connections = 2, password = sys.mgw_encrypt('new')"
            + " where link_name = 'TMQLIVE'");
        config(8, "sys.mgw$_links", "link_name", "TMQLIVE", linkData("TMQLIVE"));
        agent.awaitLog("Link TMQLIVE has been altered.");
        // The altered link logs its new connection count, 2.
        assertTrue(agent.log().contains("connections   : 2"), agent.log());
        sql("insert into aq.messages (queue, raw_payload) values ('MGW.TMQ_LIVE_SRC', '\\x03')");
        assertEquals(3, await(60, 3, () -> depth("T.LIVE")), agent.log());

        // Removal runs in reverse order of dependency: schedule, subscriber, foreign queue, then
        // the link.
        config(20, "sys.mgw$_schedules", "schedule_id", "LIVESUB", data());
        config(16, "sys.mgw$_subscribers", "subscriber_id", "LIVESUB", data("force", 0));
        config(13, "sys.mgw$_foreign_queues", "name", "T_LIVE", data());
        config(11, "sys.mgw$_links", "link_name", "TMQLIVE", data());
        agent.awaitLog("Link TMQLIVE has been removed.");
        assertTrue(agent.log().contains("Queue T_LIVE@TMQLIVE has been unregistered."));
        StringBuilder bodies = new StringBuilder();
        for (MQMessage m : browse("T.LIVE"))
            bodies.append(body(m));
        // Bodies 01, 02 and 03 in order show that both messages sent before the alter and the one
        // sent after it arrived once each.
        assertEquals("010203", bodies.toString());
    }

    // ---- error paths a user can reach

    @Test
    void unknownMqQueueIsReportedUntilItIsDefined() throws Exception
    {
        foreignQueue("T_NOPE", "TMQLINK", "T.NOPE");
        subscribe("NOPESUB", "MGW.TMQ_NOPE_SRC", "T_NOPE@TMQLINK", null, null, null, 0);
        sql("insert into aq.messages (queue, raw_payload) values ('MGW.TMQ_NOPE_SRC', '\\x01')");
        agent = AgentHarness.startRunning("mq-unknown");
        // concat_ws drops a null err_message, so a healthy subscriber reads just "propagated
        // fails", for example "1 0".
        String state = "select concat_ws(' ', curr_prop_msgs, sign(num_fails), err_message)"
            + " from sys.mgw$_subscribers where subscriber_id = 'NOPESUB'";

        // No message propagated, and sign(num_fails) is 1 while the queue is missing.
        String failed = "0 1 Unable to access queue T_NOPE@TMQLINK for subscriber NOPESUB"
            + " errorcode = 442";
        assertEquals(failed, await(60, failed, () -> query(state)), agent.log());
        assertTrue(agent.log().contains("reason 2085: unknown queue T.NOPE"), agent.log());
        define("T.NOPE");
        // After the define, one message has propagated, the fail count is back to 0 and the error
        // text is gone.
        assertEquals("1 0", await(60, "1 0", () -> query(state)), agent.log());
        assertEquals(1, await(60, 1, () -> depth("T.NOPE")), agent.log());
    }

    @Test
    void badMessageFlagSendsTheMessageToTheExceptionQueue() throws Exception
    {
        define("T.BAD");
        foreignQueue("T_BAD", "TMQLINK", "T.BAD");
        // The option map switches on the handling of messages marked bad, and MGW.TMQ_RAW_EXC is
        // the exception queue.
        subscribe("BADSUB", "MGW.TMQ_BAD_SRC", "T_BAD@TMQLINK", "MGW.TMQ_RAW_EXC", null,
                  "{\"TEST_BAD_MESSAGES\": \"TRUE\"}", 0);
        // the correlation MGWBAD2 marks a message the destination must refuse
        sql("insert into aq.messages (queue, raw_payload, corr_id) values"
            + " ('MGW.TMQ_BAD_SRC', '\\x01', 'G1'), ('MGW.TMQ_BAD_SRC', '\\x02', 'MGWBAD2'),"
            + " ('MGW.TMQ_BAD_SRC', '\\x03', 'G3')");
        agent = AgentHarness.startRunning("mq-bad");

        // Only G1 and G3 reach T.BAD; the MGWBAD2 message goes to the exception queue with its
        // correlation id and payload.
        assertEquals(2, await(60, 2, () -> depth("T.BAD")), agent.log());
        agent.awaitCount("MGW.TMQ_RAW_EXC", 1);
        assertEquals("MGWBAD2 02", rows("MGW.TMQ_RAW_EXC", "corr_id || ' ' || encode(raw_payload, 'hex')"));
        // the flags travel as the MQ format
        List<String> got = new ArrayList<>();
        for (MQMessage m : browse("T.BAD"))
            got.add(m.format + " " + body(m));
        // Both delivered messages carry MGWBAD0 as their MQ format and their bytes as hex.
        assertEquals("[MGWBAD0 01, MGWBAD0 03]", got.toString());
        assertTrue(agent.log().contains("bad destination message"), agent.log());
    }
}

package oracle.mgw;

import static oracle.mgw.AgentHarness.post;
import static oracle.mgw.AgentHarness.query;
import static oracle.mgw.AgentHarness.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Configuration changes taken by the running agent, posted as the README's "Changing the
 * running agent" does: the repository row written, then its notification (with the row's guid)
 * on SYS.MGW_CONFIG_QUEUE and action 29 on SYS.MGW_NOTIFY_QUEUE. Propagation goes through a link
 * with option AQ_FOREIGN_MSGLINK to the repository's own database; each test has its own source
 * queue.
 */
class ConfigChangeTest
{
    private AgentHarness agent;

    @BeforeAll
    static void queues() throws Exception
    {
        queueTable("MGW.L_SRC_QT", true);
        queueTable("MGW.L_DEST_QT", false);
        for (String q : new String[] {"L_LINK_SRC", "L_SUB_SRC", "L_SCH_SRC", "L_MISS_SRC",
                                        "L_EVT_SRC", "L_CONN_SRC"})
            queue("MGW." + q, "L_SRC_QT");
        for (String q : new String[] {"L_DEST", "L_IN_LOG", "L_OUT_LOG"})
            queue("MGW." + q, "L_DEST_QT");
        sql("create or replace function mgw.l_upper(r bytea) returns bytea language sql as"
            + " $$ select convert_to(upper(convert_from(r, 'UTF8')), 'UTF8') $$");
        sql("select aq.create_transformation('MGW.L_UPPER', 'RAW', 'RAW', 'mgw.l_upper') where"
            + " not exists (select 1 from sys.dba_transformations where name = 'L_UPPER')");
    }

    private static void queueTable(String name, boolean multiple) throws Exception
    {
        sql("select aq.create_queue_table(?, 'RAW', ?) where not exists (select 1 from"
            + " aq.queue_tables where owner || '.' || queue_table = ?)", name, multiple, name);
    }

    private static void queue(String name, String table) throws Exception
    {
        sql("select aq.create_queue(?, ?) where not exists (select 1 from aq.queues"
            + " where owner || '.' || name = ?)", name, table, name);
    }

    @BeforeEach
    void reset() throws Exception
    {
        AgentHarness.reset();
    }

    @AfterEach
    void kill() throws Exception
    {
        if (agent != null)
            agent.kill();
    }

    // ---- repository rows, as a user writes them in psql

    /** The link name to the repository's database, logging to MGW.L_IN_LOG and outLog. */
    private static void linkRow(String name, String outLog) throws Exception
    {
        sql("insert into sys.mgw$_links (link_name, link_type, max_connections, username,"
            + " password, inbound_log_queue, outbound_log_queue, options) values (?, 1, 1, ?,"
            + " sys.mgw_encrypt(?), 'MGW.L_IN_LOG', ?, jsonb_build_object('AQ_FOREIGN_MSGLINK',"
            + " 'TRUE', 'AQ_DATABASE', ?::text, 'AQ_DBCONN_TYPE', 'thin'))", name,
            AgentHarness.USER, AgentHarness.PASSWORD, outLog, AgentHarness.DATABASE);
    }

    /** The foreign queue name of link on the queue MGW.L_DEST. */
    private static void queueRow(String name, String link) throws Exception
    {
        sql("insert into sys.mgw$_foreign_queues (name, link_name, provider_queue, domain)"
            + " values (?, ?, 'MGW.L_DEST', 1)", name, link);
    }

    /** The outbound subscriber id from src to dest, with its consumer MGW_id on src. */
    private static void subscriberRow(String id, String src, String dest) throws Exception
    {
        sql("select aq.add_subscriber(?, ?) where not exists (select 1 from aq.subscribers"
            + " where queue = ? and name = ?)", src, "MGW_" + id, src, "MGW_" + id);
        sql("insert into sys.mgw$_subscribers (subscriber_id, prop_type, queue_name, destination)"
            + " values (?, 1, ?, ?)", id, src, dest);
    }

    private static void scheduleRow(String id, String src, int latency, int state)
        throws Exception
    {
        sql("insert into sys.mgw$_schedules (schedule_id, prop_type, source, destination,"
            + " latency, state) values (?, 1, ?, 'L_DEST@LLINK', ?, ?)", id, src, latency, state);
    }

    /** The link LLINK, its foreign queue L_DEST and the subscriber id from src to it. */
    private static void propagationRows(String id, String src) throws Exception
    {
        linkRow("LLINK", "MGW.L_OUT_LOG");
        queueRow("L_DEST", "LLINK");
        subscriberRow(id, src, "L_DEST@LLINK");
    }

    // ---- notifications

    /**
     * The elements of a notification from name, value pairs: a String is val_type 1, an Integer
     * 2, a BigDecimal 3, a byte[] 5; a null value leaves its element out.
     */
    private static String data(Object... nv)
    {
        List els = new ArrayList();
        for (int i = 0; i < nv.length; i += 2)
        {
            Object v = nv[i + 1];
            String e = "{\"name\": \"" + nv[i] + "\", ";
            if (v instanceof String)
                els.add(e + "\"val_type\": 1, \"str_val\": \"" + v + "\"}");
            else if (v instanceof Integer)
                els.add(e + "\"val_type\": 2, \"num_val\": " + v + "}");
            else if (v instanceof BigDecimal)
                els.add(e + "\"val_type\": 3, \"num_val\": " + v + "}");
            else if (v != null)
                els.add(e + "\"val_type\": 5, \"raw_val\": \""
                        + HexFormat.of().formatHex((byte[]) v) + "\"}");
        }
        return "[" + String.join(", ", els) + "]";
    }

    /**
     * Posts the configuration change action with the guid of the row of table whose key is id
     * and the elements data (null for none), then action 29.
     */
    private static void config(int action, String table, String key, String id, String data)
        throws Exception
    {
        sql("insert into aq.messages (queue, obj_payload) select 'SYS.MGW_CONFIG_QUEUE',"
            + " jsonb_build_object('action', ?, 'guid', rawtohex(guid), 'data', ?::jsonb)"
            + " from " + table + " where " + key + " = ?", action, data, id);
        post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 29}");
    }

    /** Posts the configuration change action with the elements data and no guid. */
    private static void config(int action, String data) throws Exception
    {
        post("SYS.MGW_CONFIG_QUEUE", "{\"action\": " + action + ", \"data\": " + data + "}");
        post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 29}");
    }

    private static void link(int action, String name, String outLog) throws Exception
    {
        config(action, "sys.mgw$_links", "link_name", name, data("link_name", name,
            "username", AgentHarness.USER, "password",
            query("select password from sys.mgw$_links where link_name = ?", name),
            "max_connections",
            query("select max_connections from sys.mgw$_links where link_name = ?", name),
            "inbound_log_queue", "MGW.L_IN_LOG", "outbound_log_queue", outLog,
            "[MPR]options:AQ_FOREIGN_MSGLINK", "TRUE",
            "[MPR]options:AQ_DATABASE", AgentHarness.DATABASE,
            "[MPR]options:AQ_DBCONN_TYPE", "thin"));
    }

    private static void foreignQueue(String name, String link) throws Exception
    {
        config(12, "sys.mgw$_foreign_queues", "name", name, data("name", name,
            "link_name", link, "provider_queue", "MGW.L_DEST", "domain", 1));
    }

    private static void subscriber(int action, String id, String src, String dest, String tr)
        throws Exception
    {
        config(action, "sys.mgw$_subscribers", "subscriber_id", id, data("subscriber_id", id,
            "queue_name", src, "destination", dest, "transformation", tr, "prop_type", 1,
            "config_state", 2));   // no flags element: not a JMS subscriber
    }

    private static void schedule(int action, String id, String src, int latency, int state)
        throws Exception
    {
        config(action, "sys.mgw$_schedules", "schedule_id", id, data("schedule_id", id,
            "source", src, "destination", "L_DEST@LLINK", "prop_type", 1, "state", state,
            "latency", new BigDecimal(latency)));
    }

    // ---- checks

    private void startRunning(String name) throws Exception
    {
        agent = AgentHarness.start(name);
        assertTrue(agent.waitForStatus(4, 60), "agent_status 4; log:\n" + agent.log());
    }

    private void awaitLog(String text) throws Exception
    {
        assertTrue(agent.waitForLog(text, 30), text + "; log:\n" + agent.log());
    }

    /** Waits up to 30 s for the query to give expected, and asserts it does. */
    private void await(Object expected, String query, Object... binds) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        Object v = query(query, binds);
        while (!Objects.equals(expected, v) && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
            v = query(query, binds);
        }
        assertEquals(expected, v, query + "; log:\n" + agent.log());
    }

    private static void enqueue(String queue, String text) throws Exception
    {
        sql("insert into aq.messages (queue, raw_payload) values (?, convert_to(?, 'UTF8'))",
            queue, text);
    }

    /** The texts in MGW.L_DEST, in arrival order, " " between. */
    private static final String ARRIVED = "select string_agg(convert_from(raw_payload, 'UTF8'),"
        + " ' ' order by id) from aq.messages where queue = 'MGW.L_DEST'";

    private static long count(String queue) throws Exception
    {
        return ((Number) query("select count(*) from aq.messages where queue = ?", queue))
            .longValue();
    }

    // ---- the action groups

    @Test
    void linkAndForeignQueueCreatedAlteredAndRemoved() throws Exception
    {
        startRunning("live-link");
        propagationRows("LSUB", "MGW.L_LINK_SRC");
        scheduleRow("LSCH", "MGW.L_LINK_SRC", 1, 1);
        link(5, "LLINK", "MGW.L_OUT_LOG");
        awaitLog("Link LLINK has been added.");
        foreignQueue("L_DEST", "LLINK");
        awaitLog("Queue L_DEST@LLINK has been registered; provider queue: MGW.L_DEST.");
        subscriber(14, "LSUB", "MGW.L_LINK_SRC", "L_DEST@LLINK", null);
        schedule(18, "LSCH", "MGW.L_LINK_SRC", 1, 1);
        enqueue("MGW.L_LINK_SRC", "through the new link");
        await("through the new link", ARRIVED);

        sql("update sys.mgw$_links set max_connections = 3 where link_name = 'LLINK'");
        link(8, "LLINK", "MGW.L_OUT_LOG");
        awaitLog("Link LLINK has been altered.");
        assertTrue(agent.log().contains("  connections     : 3\n"), agent.log());

        sql("update sys.mgw$_subscribers set config_state = 3 where subscriber_id = 'LSUB'");
        config(16, "sys.mgw$_subscribers", "subscriber_id", "LSUB", null);
        awaitLog("MGW-00015: MGW subscriber LSUB(");
        await(0L, "select count(*) from sys.mgw$_subscribers"); // the agent removed its row
        config(20, "sys.mgw$_schedules", "schedule_id", "LSCH", null);
        config(13, "sys.mgw$_foreign_queues", "name", "L_DEST", null);
        config(11, "sys.mgw$_links", "link_name", "LLINK", null);
        awaitLog("Link LLINK has been removed.");
        assertTrue(agent.log().contains("Propagation schedule LSCH has been removed."));
        assertTrue(agent.log().contains("Queue L_DEST@LLINK has been unregistered."));
    }

    @Test
    void subscriberAlteredAndForcedRemoved() throws Exception
    {
        propagationRows("SSUB", "MGW.L_SUB_SRC");
        scheduleRow("SSCH", "MGW.L_SUB_SRC", 1, 1);
        // a link whose outbound log queue does not exist: its subscriber cannot be cleaned up
        linkRow("NOLOGLINK", "MGW.L_NO_SUCH_LOG");
        queueRow("L_NOLOG", "NOLOGLINK");
        subscriberRow("NOLOGSUB", "MGW.L_SUB_SRC", "L_NOLOG@NOLOGLINK");
        startRunning("live-subscriber");

        sql("update sys.mgw$_subscribers set transformation = 'MGW.L_UPPER' where"
            + " subscriber_id = 'SSUB'");
        subscriber(15, "SSUB", "MGW.L_SUB_SRC", "L_DEST@LLINK", "MGW.L_UPPER");
        awaitLog("MGW subscriber SSUB has been altered.");
        enqueue("MGW.L_SUB_SRC", "altered");
        await("ALTERED", ARRIVED);

        sql("update sys.mgw$_subscribers set config_state = 3 where subscriber_id = 'NOLOGSUB'");
        config(16, "sys.mgw$_subscribers", "subscriber_id", "NOLOGSUB", null);
        awaitLog("MGW-00018: MGW subscriber NOLOGSUB"); // ...is in delete pending state.
        assertTrue(agent.log().contains("MGW-00412: Failed to clean up subscriber NOLOGSUB"));
        assertEquals(1L, query("select count(*) from sys.mgw$_subscribers where"
                               + " subscriber_id = 'NOLOGSUB'"));
        config(16, "sys.mgw$_subscribers", "subscriber_id", "NOLOGSUB", data("force", 1));
        awaitLog("MGW-00015: MGW subscriber NOLOGSUB"); // ...has been removed.
        await(0L, "select count(*) from sys.mgw$_subscribers where subscriber_id = 'NOLOGSUB'");
    }

    @Test
    void schedulesStartStopAndPacePropagation() throws Exception
    {
        propagationRows("PSUB", "MGW.L_SCH_SRC");
        startRunning("live-schedule");
        enqueue("MGW.L_SCH_SRC", "one");
        Thread.sleep(3000);
        assertEquals(1L, count("MGW.L_SCH_SRC"), "no schedule, no propagation");

        scheduleRow("PSCH", "MGW.L_SCH_SRC", 1, 0);
        schedule(18, "PSCH", "MGW.L_SCH_SRC", 1, 0);
        awaitLog("Propagation schedule PSCH (MGW.L_SCH_SRC --> L_DEST@LLINK) has been added.");
        Thread.sleep(3000);
        assertEquals(1L, count("MGW.L_SCH_SRC"), "a disabled schedule");

        config(21, "sys.mgw$_schedules", "schedule_id", "PSCH", null);
        await("one", ARRIVED);
        config(22, "sys.mgw$_schedules", "schedule_id", "PSCH", null);
        awaitLog("MGW subscriber PSUB has been deactivated.");
        enqueue("MGW.L_SCH_SRC", "two");
        Thread.sleep(3000);
        assertEquals(1L, count("MGW.L_SCH_SRC"), "the schedule disabled again");
        config(21, "sys.mgw$_schedules", "schedule_id", "PSCH", null);
        await("one two", ARRIVED);

        // polled every second, then every 3 s
        List<Long> gaps = pollGaps(3, agent.log().length());
        assertTrue(gaps.stream().allMatch(g -> g < 1500), gaps.toString());
        schedule(19, "PSCH", "MGW.L_SCH_SRC", 3, 1);
        awaitLog("Propagation schedule PSCH has been altered.");
        int from = agent.log().indexOf("Propagation schedule PSCH has been altered.");
        gaps = pollGaps(3, from);
        assertTrue(gaps.stream().allMatch(g -> g > 2500), gaps.toString());

        config(20, "sys.mgw$_schedules", "schedule_id", "PSCH", null);
        awaitLog("Propagation schedule PSCH has been removed.");
        enqueue("MGW.L_SCH_SRC", "three");
        Thread.sleep(4000);
        assertEquals(1L, count("MGW.L_SCH_SRC"), "the schedule removed");
    }

    /**
     * Waits for n + 1 polls of PSUB's source logged after the log offset from, and returns the
     * n times between them in ms.
     */
    private List<Long> pollGaps(int n, int from) throws Exception
    {
        Pattern poll = Pattern.compile("(\\S+ \\S+) Engine: Polling thread: PSUB ");
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long end = System.currentTimeMillis() + 30000;
        List<Long> at = new ArrayList<>();
        while (at.size() <= n && System.currentTimeMillis() < end)
        {
            Thread.sleep(500);
            at.clear();
            Matcher m = poll.matcher(agent.log().substring(from));
            while (m.find())
                at.add(time.parse(m.group(1)).getTime());
        }
        List<Long> gaps = new ArrayList<>();
        for (int i = at.size() - n; i > 0 && i < at.size(); i++)
            gaps.add(at.get(i) - at.get(i - 1));
        assertEquals(n, gaps.size(), agent.log());
        return gaps;
    }

    @Test
    void missingLogRecordAndMissingMessageAreReset() throws Exception
    {
        propagationRows("MSUB", "MGW.L_MISS_SRC");
        scheduleRow("MSCH", "MGW.L_MISS_SRC", 1, 1);
        startRunning("live-missing");
        enqueue("MGW.L_MISS_SRC", "one");
        await("one", ARRIVED);

        // a second live record of the last batch in the receiving log queue: reset (17) runs
        // the recovery, which finds it
        sql("insert into aq.messages (queue, raw_payload) select queue, raw_payload from"
            + " aq.messages where queue = 'MGW.L_OUT_LOG'");
        config(17, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        await("1 Missing log records in receiving log queue for subscriber MSUB errorcode = 416",
              "select concat_ws(' ', sign(num_fails), err_message) from sys.mgw$_subscribers");
        enqueue("MGW.L_MISS_SRC", "two");
        config(26, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        awaitLog("Request to reset missing logs for subscriber MSUB");
        await("one two", ARRIVED);
        await(0, "select num_fails from sys.mgw$_subscribers");

        // a sending log record of the last batch (version, job, guid and sequence number of the
        // live receiving record; type 1, one persistent message) naming a message the source
        // never had
        sql("insert into aq.messages (queue, raw_payload) select 'SYS.MGW_SEND_LOG',"
            + " substring(raw_payload from 1 for 52) || int4send(1) || int4send(1) || int4send(16)"
            + " || gen_random_bytes(16) || '\\x01'::bytea from aq.messages"
            + " where queue = 'MGW.L_OUT_LOG'");
        config(17, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        await("1 Missing messages from source queue of subscriber MSUB errorcode = 415",
              "select concat_ws(' ', sign(num_fails), err_message) from sys.mgw$_subscribers");
        enqueue("MGW.L_MISS_SRC", "three");
        config(27, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        awaitLog("Request to ignore missing messages for subscriber MSUB");
        await("one two three", ARRIVED);
        assertTrue(agent.log().matches("(?s).*MGW-00049: Ignored missing message \\w+ for"
                                       + " subscriber MSUB.*"));
        await(0, "select num_fails from sys.mgw$_subscribers");
    }

    @Test
    void logEntryManagerEventAndCleanLogQueues() throws Exception
    {
        propagationRows("ESUB", "MGW.L_EVT_SRC");
        scheduleRow("ESCH", "MGW.L_EVT_SRC", 1, 1);
        startRunning("live-misc");

        config(28, data("text", "written on request", "facility", "T", "level", 0,
                        "component", 0));
        config(25, "[]");
        // the job manager dumps the subscriber's log records at its next recovery (17)
        config(30, data("manager", "JobMgr", "event_name", "dumpLogRec",
                        "[MPR]event_data:subname", "ESUB"));
        config(17, "sys.mgw$_subscribers", "subscriber_id", "ESUB", null);
        awaitLog("Dumping receiving log records for job ESUB");
        awaitLog("Job=ESUB   Guid=");
        String log = agent.log();
        assertTrue(log.contains("(UE)T: written on request"), log);
        assertTrue(log.contains("MGW-00200: cleaning log queues not implemented."), log);
    }

    @Test
    void agentConnectionAndMaxConnectionsChange() throws Exception
    {
        assumeTrue(AgentHarness.DATABASE.startsWith("localhost:"));
        String other = AgentHarness.DATABASE.replaceFirst("localhost", "127.0.0.1");
        propagationRows("CSUB", "MGW.L_CONN_SRC");
        scheduleRow("CSCH", "MGW.L_CONN_SRC", 1, 1);
        sql("update sys.mgw$_gateway set max_connections = 1");
        startRunning("live-connection");
        awaitLog("MGW subscriber CSUB has been activated.");

        sql("update sys.mgw$_gateway set max_connections = 2");
        config(4, data("max_connections", 2, "max_threads", 1));
        awaitLog("Altering AQ messaging link:\n  link            : oracleMgwAq\n");
        assertTrue(agent.log().contains("  connections     : 2\n"), agent.log());

        sql("insert into aq.messages (queue, obj_payload) values ('SYS.MGW_CONFIG_QUEUE',"
            + " jsonb_build_object('action', 3, 'data', jsonb_build_array("
            + "jsonb_build_object('name', 'agent_database', 'val_type', 1, 'str_val', ?::text),"
            + " jsonb_build_object('name', 'agent_user', 'val_type', 1, 'str_val', ?::text),"
            + " jsonb_build_object('name', 'agent_password', 'val_type', 5, 'raw_val',"
            + " encode(sys.mgw_encrypt(?), 'hex')))))", other, AgentHarness.USER,
            AgentHarness.PASSWORD);
        awaitLog("  database        : " + other + "\n");
        // propagation and both notifiers go on over the new connections
        enqueue("MGW.L_CONN_SRC", "after the new connection");
        await("after the new connection", ARRIVED);
        config(28, data("text", "config notifier reconnected", "facility", "T", "level", 0,
                        "component", 0));
        awaitLog("(UE)T: config notifier reconnected");
        post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 2}");
        assertEquals(1, AgentHarness.responses(20).size());
    }
}

/*
 * Drives a running agent through live configuration changes and checks each change in the agent's
 * log and in queries on the repository and message tables. A test writes or updates a repository
 * row, through AgentHarness or plain SQL, and then sends the matching request through config with
 * an action number, table, key and data. The link, foreignQueue, subscriber and schedule helpers
 * build that data. Results are awaited either with agent.awaitLog or by polling a query with await
 * until it returns the expected value, such as ARRIVED for the texts in MGW.L_DEST. A row is
 * written before its request because link() reads some of its values back from the row.
 */
package oracle.mgw;

import static oracle.mgw.AgentHarness.await;
import static oracle.mgw.AgentHarness.config;
import static oracle.mgw.AgentHarness.count;
import static oracle.mgw.AgentHarness.data;
import static oracle.mgw.AgentHarness.notification;
import static oracle.mgw.AgentHarness.post;
import static oracle.mgw.AgentHarness.query;
import static oracle.mgw.AgentHarness.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Configuration changes taken by the running agent, posted as the README's "Changing the
 * running agent" does: the repository row written, then its notification (with the row's guid)
 * on SYS.MGW_CONFIG_QUEUE and action 29 on SYS.MGW_NOTIFY_QUEUE. Propagation goes through a link
 * with option AQ_FOREIGN_MSGLINK to the repository's own database; each test has its own source
 * queue.
 */
class ConfigChangeTest extends AgentTest
{
    /**
     * Runs once before the tests. It makes one source queue per test in L_SRC_QT, so each test's
     * enqueued texts start in their own queue. It also makes the shared destination and LLINK's
     * two log queues in L_DEST_QT.
     */
    @BeforeAll
    static void queues() throws Exception
    {
        AgentHarness.queueTable("MGW.L_SRC_QT", "RAW", true);
        AgentHarness.queueTable("MGW.L_DEST_QT", "RAW", false);
        for (String q : new String[] {"L_LINK_SRC", "L_SUB_SRC", "L_SCH_SRC", "L_MISS_SRC",
                                        "L_EVT_SRC", "L_CONN_SRC"})
            AgentHarness.queue("MGW." + q, "L_SRC_QT", "NORMAL_QUEUE");
        // MGW.L_NO_SUCH_LOG, the outbound log queue that NOLOGLINK names, is not made here.
        for (String q : new String[] {"L_DEST", "L_IN_LOG", "L_OUT_LOG"})
            AgentHarness.queue("MGW." + q, "L_DEST_QT", "NORMAL_QUEUE");
        // Uppercases a RAW payload by decoding it as UTF-8 and encoding it again. For example,
        // 'altered' becomes 'ALTERED', which the subscriber test expects once SSUB uses L_UPPER.
        sql("create or replace function mgw.l_upper(r bytea) returns bytea language sql as"
            + " $$ select convert_to(upper(convert_from(r, 'UTF8')), 'UTF8') $$");
        // The transformation is registered only when sys.dba_transformations has no L_UPPER row,
        // so a repeated run adds no second one.
        sql("select aq.create_transformation('MGW.L_UPPER', 'RAW', 'RAW', 'mgw.l_upper') where"
            + " not exists (select 1 from sys.dba_transformations where name = 'L_UPPER')");
    }

    // ---- repository rows, as a user writes them in psql

    /**
     * The link LLINK, its foreign queue L_DEST and the subscriber id from src to it, with its
     * schedule id.
     */
    private static void propagationRows(String id, String src) throws Exception
    {
        // The link uses the two log queues made in queues(). Domain 1 and the subscriber's last
        // argument 0 match the domain and flags that foreignQueue() and subscriber() send in their
        // notifications.
        AgentHarness.aqLink("LLINK", "MGW.L_IN_LOG", "MGW.L_OUT_LOG");
        AgentHarness.foreignQueue("L_DEST", "LLINK", "MGW.L_DEST", 1);
        AgentHarness.subscribe(id, src, "L_DEST@LLINK", null, null, null, 0);
    }

    // ---- notifications

    private static void link(int action, String name, String outLog) throws Exception
    {
        // The password and max_connections are read back from the row, so the notification carries
        // whatever the repository holds at that moment, such as the 3 set just before action 8 in
        // the first test. The options entries point the link at the repository's own database over
        // a thin connection.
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
        // The provider queue is fixed at MGW.L_DEST and the domain at 1, matching what
        // propagationRows writes.
        config(12, "sys.mgw$_foreign_queues", "name", name, data("name", name,
            "link_name", link, "provider_queue", "MGW.L_DEST", "domain", 1));
    }

    private static void subscriber(int action, String id, String src, String dest, String tr)
        throws Exception
    {
        // tr may be null, meaning no transformation. The data always sends config_state 2,
        // prop_type 1 and flags 0.
        config(action, "sys.mgw$_subscribers", "subscriber_id", id, data("subscriber_id", id,
            "queue_name", src, "destination", dest, "transformation", tr, "prop_type", 1,
            "config_state", 2, "flags", 0));
    }

    private static void schedule(int action, String id, String src, int latency, int state)
        throws Exception
    {
        // The data comes from the arguments, not from sys.mgw$_schedules, and latency travels as a
        // BigDecimal.
        config(action, "sys.mgw$_schedules", "schedule_id", id, data("schedule_id", id,
            "source", src, "destination", "L_DEST@LLINK", "prop_type", 1, "state", state,
            "latency", new BigDecimal(latency)));
    }

    // ---- checks

    private static void enqueue(String queue, String text) throws Exception
    {
        // Each call adds one message row holding the text as UTF-8 bytes, which ARRIVED decodes
        // the same way.
        sql("insert into aq.messages (queue, raw_payload) values (?, convert_to(?, 'UTF8'))",
            queue, text);
    }

    /** The texts in MGW.L_DEST, in arrival order, " " between. */
    private static final String ARRIVED = "select string_agg(convert_from(raw_payload, 'UTF8'),"
        + " ' ' order by id) from aq.messages where queue = 'MGW.L_DEST'";

    /** Whether the subscriber fails (1, 0) and its last failure. */
    private static final String FAILURE = "select concat_ws(' ', sign(num_fails), err_message)"
        + " from sys.mgw$_subscribers";

    // ---- the action groups

    @Test
    void linkAndForeignQueueCreatedAlteredAndRemoved() throws Exception
    {
        // The agent runs before any row exists, so every object below reaches it only through its
        // notification.
        agent = AgentHarness.startRunning("live-link");
        propagationRows("LSUB", "MGW.L_LINK_SRC");
        // Action 5 is sent, and the added-link line is awaited before the foreign queue that names
        // LLINK is sent.
        link(5, "LLINK", "MGW.L_OUT_LOG");
        agent.awaitLog("Link LLINK has been added.");
        foreignQueue("L_DEST", "LLINK");
        agent.awaitLog("Queue L_DEST@LLINK has been registered; provider queue: MGW.L_DEST.");
        // Action 14 adds the subscriber, then action 18 adds its schedule with latency 1 and state
        // 1.
        subscriber(14, "LSUB", "MGW.L_LINK_SRC", "L_DEST@LLINK", null);
        schedule(18, "LSUB", "MGW.L_LINK_SRC", 1, 1);
        enqueue("MGW.L_LINK_SRC", "through the new link");
        // await polls the query until it returns the expected text or 30 s pass; the agent log is
        // the failure message.
        assertEquals("through the new link",
                     await(30, "through the new link", () -> query(ARRIVED)), agent.log());

        // The row changes first because link() sends the max_connections it reads from the row.
        sql("update sys.mgw$_links set max_connections = 3 where link_name = 'LLINK'");
        link(8, "LLINK", "MGW.L_OUT_LOG");
        agent.awaitLog("Link LLINK has been altered.");
        assertTrue(agent.log().contains("  connections     : 3\n"), agent.log());

        // The row is set to config_state 3 before remove request 16 is sent for it.
        sql("update sys.mgw$_subscribers set config_state = 3 where subscriber_id = 'LSUB'");
        config(16, "sys.mgw$_subscribers", "subscriber_id", "LSUB", null);
        agent.awaitLog("MGW-00015: MGW subscriber LSUB(");
        // the agent removed its row
        assertEquals(0L, await(30, 0L, () -> query("select count(*) from sys.mgw$_subscribers")),
                     agent.log());
        // Dependents go first: the schedule, then the foreign queue, then the link. Only the
        // link's removal is awaited, and the other two lines are expected to be in the log by
        // then.
        config(20, "sys.mgw$_schedules", "schedule_id", "LSUB", null);
        config(13, "sys.mgw$_foreign_queues", "name", "L_DEST", null);
        config(11, "sys.mgw$_links", "link_name", "LLINK", null);
        agent.awaitLog("Link LLINK has been removed.");
        assertTrue(agent.log().contains("Propagation schedule LSUB has been removed."));
        assertTrue(agent.log().contains("Queue L_DEST@LLINK has been unregistered."));
    }

    @Test
    void subscriberAlteredAndForcedRemoved() throws Exception
    {
        // Rows are written before the start, so the agent loads SSUB and NOLOGSUB at startup
        // rather than through notifications.
        propagationRows("SSUB", "MGW.L_SUB_SRC");
        // a link whose outbound log queue does not exist: its subscriber cannot be cleaned up
        AgentHarness.aqLink("NOLOGLINK", "MGW.L_IN_LOG", "MGW.L_NO_SUCH_LOG");
        AgentHarness.foreignQueue("L_NOLOG", "NOLOGLINK", "MGW.L_DEST", 1);
        AgentHarness.subscribe("NOLOGSUB", "MGW.L_SUB_SRC", "L_NOLOG@NOLOGLINK", null, null, null,
                               0);
        agent = AgentHarness.startRunning("live-subscriber");

        // The row's transformation and action 15's data both name MGW.L_UPPER, so the text
        // enqueued after the altered line arrives as ALTERED.
        sql("update sys.mgw$_subscribers set transformation = 'MGW.L_UPPER' where"
            + " subscriber_id = 'SSUB'");
        subscriber(15, "SSUB", "MGW.L_SUB_SRC", "L_DEST@LLINK", "MGW.L_UPPER");
        agent.awaitLog("MGW subscriber SSUB has been altered.");
        enqueue("MGW.L_SUB_SRC", "altered");
        assertEquals("ALTERED", await(30, "ALTERED", () -> query(ARRIVED)), agent.log());

        // Without force, removal leaves NOLOGSUB in delete-pending state. MGW-00412 and a row
        // count of 1 show it survived.
        sql("update sys.mgw$_subscribers set config_state = 3 where subscriber_id = 'NOLOGSUB'");
        config(16, "sys.mgw$_subscribers", "subscriber_id", "NOLOGSUB", null);
        agent.awaitLog("MGW-00018: MGW subscriber NOLOGSUB"); // ...is in delete pending state.
        assertTrue(agent.log().contains("MGW-00412: Failed to clean up subscriber NOLOGSUB"));
        assertEquals(1L, query("select count(*) from sys.mgw$_subscribers where"
                               + " subscriber_id = 'NOLOGSUB'"));
        // its schedule disabled and enabled again: a delete-pending subscriber stays inactive
        config(22, "sys.mgw$_schedules", "schedule_id", "NOLOGSUB", null);
        // Of the disable (22) and enable (21), only the enable is awaited, through its MGW-00407
        // refusal.
        config(21, "sys.mgw$_schedules", "schedule_id", "NOLOGSUB", null);
        agent.awaitLog("MGW-00407: Cannot activate delete-pending subscriber NOLOGSUB");
        // Data force 1 turns the same action 16 into a removal that completes despite the failed
        // cleanup, so the row count falls to 0.
        config(16, "sys.mgw$_subscribers", "subscriber_id", "NOLOGSUB", data("force", 1));
        agent.awaitLog("MGW-00015: MGW subscriber NOLOGSUB"); // ...has been removed.
        assertEquals(0L, await(30, 0L, () -> query("select count(*) from sys.mgw$_subscribers"
                                                   + " where subscriber_id = 'NOLOGSUB'")),
                     agent.log());
    }

    @Test
    void schedulesStartStopAndPacePropagation() throws Exception
    {
        propagationRows("PSUB", "MGW.L_SCH_SRC");
        // Deleting the schedule row that propagationRows made means that, after the 3 s wait, the
        // count of 1 shows 'one' still in its source.
        sql("delete from sys.mgw$_schedules"); // none at first
        agent = AgentHarness.startRunning("live-schedule");
        enqueue("MGW.L_SCH_SRC", "one");
        Thread.sleep(3000);
        assertEquals(1L, count("MGW.L_SCH_SRC"), "no schedule, no propagation");

        // The row and action 18 both carry latency 1 and state 0, so the schedule exists but is
        // disabled and 'one' still waits.
        AgentHarness.schedule("PSCH", "MGW.L_SCH_SRC", "L_DEST@LLINK", 1, 0);
        schedule(18, "PSCH", "MGW.L_SCH_SRC", 1, 0);
        agent.awaitLog("Propagation schedule PSCH (MGW.L_SCH_SRC --> L_DEST@LLINK) has been"
                       + " added.");
        Thread.sleep(3000);
        assertEquals(1L, count("MGW.L_SCH_SRC"), "a disabled schedule");

        // Enabling (21) lets 'one' through. Disabling (22) is confirmed by PSUB's deactivation,
        // after which 'two' stays behind until the next enable delivers 'one two'.
        config(21, "sys.mgw$_schedules", "schedule_id", "PSCH", null);
        assertEquals("one", await(30, "one", () -> query(ARRIVED)), agent.log());
        config(22, "sys.mgw$_schedules", "schedule_id", "PSCH", null);
        agent.awaitLog("MGW subscriber PSUB has been deactivated.");
        enqueue("MGW.L_SCH_SRC", "two");
        Thread.sleep(3000);
        assertEquals(1L, count("MGW.L_SCH_SRC"), "the schedule disabled again");
        config(21, "sys.mgw$_schedules", "schedule_id", "PSCH", null);
        assertEquals("one two", await(30, "one two", () -> query(ARRIVED)), agent.log());

        // polled every second, then every 3 s
        List<Long> gaps = pollGaps(3, agent.log().length());
        // The offset is the log length before polling, so only polls after the re-enable count.
        // With latency 1, each of the 3 gaps must be under 1500 ms.
        assertTrue(gaps.stream().allMatch(g -> g < 1500), gaps.toString());
        // Action 19 sends latency 3 and state 1. Gaps are measured from the altered line onward,
        // so each must exceed 2500 ms, for example 3000.
        schedule(19, "PSCH", "MGW.L_SCH_SRC", 3, 1);
        agent.awaitLog("Propagation schedule PSCH has been altered.");
        int from = agent.log().indexOf("Propagation schedule PSCH has been altered.");
        gaps = pollGaps(3, from);
        assertTrue(gaps.stream().allMatch(g -> g > 2500), gaps.toString());

        // After removal, 'three' must still be in its source after 4 s, longer than the last
        // latency of 3 s.
        config(20, "sys.mgw$_schedules", "schedule_id", "PSCH", null);
        agent.awaitLog("Propagation schedule PSCH has been removed.");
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
        // Group 1 is the log line's date and time down to milliseconds, which the format below
        // parses.
        Pattern poll = Pattern.compile("(\\S+ \\S+) Engine: Polling thread: PSUB ");
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long end = System.currentTimeMillis() + 30000;
        List<Long> at = new ArrayList<>();
        // Every 500 ms the log is rescanned from the offset, and the list is rebuilt on each pass.
        // This stops once more than n polls are seen or 30 s pass.
        while (at.size() <= n && System.currentTimeMillis() < end)
        {
            Thread.sleep(500);
            at.clear();
            Matcher m = poll.matcher(agent.log().substring(from));
            while (m.find())
                at.add(time.parse(m.group(1)).getTime());
        }
        List<Long> gaps = new ArrayList<>();
        // Keeps the last n gaps. For n 3 and polls at 0, 1000, 2000, 3000 and 4000 ms, i runs from
        // 2 to 4 and gives 1000 three times. With n or fewer polls, i starts at 0 or below, no gap
        // is added, and the assertion below fails with the log.
        for (int i = at.size() - n; i > 0 && i < at.size(); i++)
            gaps.add(at.get(i) - at.get(i - 1));
        assertEquals(n, gaps.size(), agent.log());
        return gaps;
    }

    @Test
    void missingLogRecordAndMissingMessageAreReset() throws Exception
    {
        propagationRows("MSUB", "MGW.L_MISS_SRC");
        agent = AgentHarness.startRunning("live-missing");
        enqueue("MGW.L_MISS_SRC", "one");
        // One batch must pass first so that MGW.L_OUT_LOG holds a receiving log record to copy
        // below.
        assertEquals("one", await(30, "one", () -> query(ARRIVED)), agent.log());
        // nothing missing yet: both requests find nothing to do
        config(26, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        // Action 26 resets missing logs and 27 ignores missing messages. With nothing missing,
        // each answers with MGW-00051 or MGW-00048.
        config(27, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        agent.awaitLog("MGW-00051: No missing logs for subscriber MSUB to process");
        agent.awaitLog("MGW-00048: No missing messages to ignore for subscriber MSUB");

        // a second live record of the last batch in the receiving log queue: reset (17) runs
        // the recovery, which finds it
        sql("insert into aq.messages (queue, raw_payload) select queue, raw_payload from"
            + " aq.messages where queue = 'MGW.L_OUT_LOG'");
        // Recovery finds two live records for the last batch. FAILURE then reads '1 ... 416',
        // where the 1 is sign(num_fails).
        config(17, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        String missingLogs = "1 Missing log records in receiving log queue for subscriber MSUB"
            + " errorcode = 416";
        assertEquals(missingLogs, await(30, missingLogs, () -> query(FAILURE)), agent.log());
        // 'two' arrives only after action 26 resets the missing logs, and num_fails must then
        // return to 0.
        enqueue("MGW.L_MISS_SRC", "two");
        config(26, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        agent.awaitLog("Request to reset missing logs for subscriber MSUB");
        assertEquals("one two", await(30, "one two", () -> query(ARRIVED)), agent.log());
        assertEquals(0, await(30, 0, () -> query("select num_fails from sys.mgw$_subscribers")),
                     agent.log());

        // a sending log record of the last batch (version, job, guid and sequence number of the
        // live receiving record; type 1, one persistent message) naming a message the source
        // never had
        sql("insert into aq.messages (queue, raw_payload) select 'SYS.MGW_SEND_LOG',"
            + " substring(raw_payload from 1 for 52) || int4send(1) || int4send(1) || int4send(16)"
            + " || gen_random_bytes(16) || '\\x01'::bytea from aq.messages"
            + " where queue = 'MGW.L_OUT_LOG'");
        // Recovery meets the inserted sending record whose message id the source never had, so the
        // subscriber fails with 415.
        config(17, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        String missingMsgs = "1 Missing messages from source queue of subscriber MSUB"
            + " errorcode = 415";
        assertEquals(missingMsgs, await(30, missingMsgs, () -> query(FAILURE)), agent.log());
        enqueue("MGW.L_MISS_SRC", "three");
        // Action 27 skips that message and logs MGW-00049 with its id, after which 'three' is
        // delivered.
        config(27, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        agent.awaitLog("Request to ignore missing messages for subscriber MSUB");
        assertEquals("one two three", await(30, "one two three", () -> query(ARRIVED)),
                     agent.log());
        // (?s) lets .* span the log's newlines.
        assertTrue(agent.log().matches("(?s).*MGW-00049: Ignored missing message \\w+ for"
                                       + " subscriber MSUB.*"));
        assertEquals(0, await(30, 0, () -> query("select num_fails from sys.mgw$_subscribers")),
                     agent.log());

        // a receiving log record cut short: recovery (17) fails on it
        sql("insert into aq.messages (queue, raw_payload) select queue, substring(raw_payload from"
            + " 1 for length(raw_payload) - 3) from aq.messages where queue = 'MGW.L_OUT_LOG'");
        // Each copy drops its last 3 bytes, so recovery fails with 420, and the test ends with the
        // subscriber failed.
        config(17, "sys.mgw$_subscribers", "subscriber_id", "MSUB", null);
        String bad = "1 Bad log record. errorcode = 420";
        assertEquals(bad, await(30, bad, () -> query(FAILURE)), agent.log());
    }

    @Test
    void managerEventAndCleanLogQueues() throws Exception
    {
        propagationRows("ESUB", "MGW.L_EVT_SRC");
        agent = AgentHarness.startRunning("live-misc");

        // Action 25 is checked only at the end, by the MGW-00200 line. The awaits in between give
        // the agent time to log it.
        config(notification(25));
        // the job manager dumps the subscriber's log records at its next recovery (17)
        config(notification(30, "manager", "JobMgr", "event_name", "dumpLogRec",
                            "[MPR]event_data:subname", "ESUB"));
        // Both the dump header and at least one Job=ESUB record line must appear after this
        // recovery request.
        config(17, "sys.mgw$_subscribers", "subscriber_id", "ESUB", null);
        agent.awaitLog("Dumping receiving log records for job ESUB");
        agent.awaitLog("Job=ESUB   Guid=");
        String log = agent.log();
        assertTrue(log.contains("MGW-00200: cleaning log queues not implemented."), log);
    }

    @Test
    void agentConnectionAndMaxConnectionsChange() throws Exception
    {
        assumeTrue(AgentHarness.DATABASE.startsWith("localhost:"));
        String other = AgentHarness.DATABASE.replaceFirst("localhost", "127.0.0.1");
        propagationRows("CSUB", "MGW.L_CONN_SRC");
        // Starting with 1 connection makes the change to 2 visible in the altered-link log.
        sql("update sys.mgw$_gateway set max_connections = 1");
        agent = AgentHarness.startRunning("live-connection");
        agent.awaitLog("MGW subscriber CSUB has been activated.");

        sql("update sys.mgw$_gateway set max_connections = 2");
        // Action 4 with max_connections 2, the value the row now holds, makes the agent alter its
        // own AQ link oracleMgwAq.
        config(notification(4, "max_connections", 2, "max_threads", 1));
        agent.awaitLog("Altering AQ messaging link:\n  link            : oracleMgwAq\n");
        assertTrue(agent.log().contains("  connections     : 2\n"), agent.log());

        // Action 3 is posted straight to SYS.MGW_CONFIG_QUEUE as JSON. The database and user go in
        // str_val with val_type 1; the password is encrypted by sys.mgw_encrypt, hex-encoded and
        // sent in raw_val with val_type 5.
        sql("insert into aq.messages (queue, obj_payload) values ('SYS.MGW_CONFIG_QUEUE',"
            + " jsonb_build_object('action', 3, 'data', jsonb_build_array("
            + "jsonb_build_object('name', 'agent_database', 'val_type', 1, 'str_val', ?::text),"
            + " jsonb_build_object('name', 'agent_user', 'val_type', 1, 'str_val', ?::text),"
            + " jsonb_build_object('name', 'agent_password', 'val_type', 5, 'raw_val',"
            + " encode(sys.mgw_encrypt(?), 'hex')))))", other, AgentHarness.USER,
            AgentHarness.PASSWORD);
        agent.awaitLog("  database        : " + other + "\n");
        // propagation and both notifiers go on over the new connections
        enqueue("MGW.L_CONN_SRC", "after the new connection");
        assertEquals("after the new connection",
                     await(30, "after the new connection", () -> query(ARRIVED)), agent.log());
        // Logging action 28's text as '(UE)T: ...' shows the config notifier still reads after the
        // switch. Action 2 on the notify queue must then yield exactly one response.
        config(notification(28, "text", "config notifier reconnected", "facility", "T",
                            "level", 0, "component", 0));
        agent.awaitLog("(UE)T: config notifier reconnected");
        post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 2}");
        assertEquals(1, AgentHarness.responses(20).size());
    }
}

/*
 * Checks that a running agent moves messages from source queues of the repository database into
 * destination queues reached through foreign queues of the link TLINK, which points back at that
 * same database. Queue tables, queues and one SQL transformation are made once for the class.
 * Before each test the base class empties the repository (superclass @BeforeEach methods run
 * first), and then link() recreates TLINK and its foreign queues. Each test registers a subscriber
 * on its own source queue, inserts rows straight into aq.messages, starts the agent, waits for
 * queue counts and compares the rows that arrived.
 */
package oracle.mgw;

import static oracle.mgw.AgentHarness.count;
import static oracle.mgw.AgentHarness.query;
import static oracle.mgw.AgentHarness.queue;
import static oracle.mgw.AgentHarness.queueTable;
import static oracle.mgw.AgentHarness.rows;
import static oracle.mgw.AgentHarness.sql;
import static oracle.mgw.AgentHarness.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Propagation between two queues of the repository database through a link with option
 * AQ_FOREIGN_MSGLINK whose AQ_DATABASE is that same database, set up with plain SQL as the
 * README's "Between two database queues" does: source queues with the subscribers' consumers,
 * destination queues reached through foreign queues of the link, the link's log queues.
 */
class AqForeignLinkTest extends AgentTest
{
    /**
     * Runs once before every test. The queue tables must exist before the queues that name them,
     * so tables come first. Source tables are created with true; destination and log tables are
     * created with false.
     */
    @BeforeAll
    static void queues() throws Exception
    {
        queueTable("MGW.T_RAW_QT", "RAW", true);
        queueTable("MGW.T_BASIC_QT", "SYS.MGW_BASIC_MSG_T", true);
        queueTable("MGW.T_RAW_DQT", "RAW", false);
        queueTable("MGW.T_BASIC_DQT", "SYS.MGW_BASIC_MSG_T", false);
        queueTable("MGW.T_LOG_QT", "RAW", false);
        // Three raw source queues, so each test that reads raw messages has a queue of its own:
        // T_RAW_SRC, T_KILL_SRC and T_TR_SRC.
        for (String q : new String[] {"T_RAW_SRC", "T_KILL_SRC", "T_TR_SRC"})
            queue("MGW." + q, "T_RAW_QT", "NORMAL_QUEUE");
        // T_TR_EXC sits in the raw table because a message that fails its transformation reaches
        // it with its raw payload unchanged. The transformation test checks for "T2 ff" there.
        queue("MGW.T_TR_EXC", "T_RAW_QT", "EXCEPTION_QUEUE");
        for (String q : new String[] {"T_BASIC_SRC", "T_MIX_SRC", "T_LATE_SRC"})
            queue("MGW." + q, "T_BASIC_QT", "NORMAL_QUEUE");
        // T_EXC sits in the basic table: it is the exception queue for the subscribers whose
        // sources are basic (MIXSUB and LATESUB).
        queue("MGW.T_EXC", "T_BASIC_QT", "EXCEPTION_QUEUE");
        queue("MGW.T_RAW_DEST", "T_RAW_DQT", "NORMAL_QUEUE");
        queue("MGW.T_BASIC_DEST", "T_BASIC_DQT", "NORMAL_QUEUE");
        queue("MGW.T_IN_LOG", "T_LOG_QT", "NORMAL_QUEUE");
        queue("MGW.T_OUT_LOG", "T_LOG_QT", "NORMAL_QUEUE");
        // The function reads the raw bytes as UTF-8 and returns a basic message whose text body is
        // the upper-cased string. For example, 'hello' gives {"text_body": {"small_value":
        // "HELLO"}}. For bytes that are not valid UTF-8, convert_from raises an error, which is
        // the failure the transformation test relies on.
        sql("create or replace function mgw.t_raw_to_text(r bytea) returns jsonb language sql as"
            + " $$ select jsonb_build_object('text_body', jsonb_build_object('small_value',"
            + " upper(convert_from(r, 'UTF8')))) $$");
        // The not-exists guard registers the transformation only once, so running this setup again
        // in the same database does not fail on a duplicate.
        sql("select aq.create_transformation('MGW.T_RAW_TO_TEXT', 'RAW', 'SYS.MGW_BASIC_MSG_T',"
            + " 'mgw.t_raw_to_text') where not exists (select 1 from sys.dba_transformations"
            + " where owner = 'MGW' and name = 'T_RAW_TO_TEXT')");
    }

    /** The link TLINK to the repository's own database, with its foreign queues. */
    @BeforeEach
    void link() throws Exception
    {
        // Its inbound and outbound log queues are the two queues of T_LOG_QT.
        AgentHarness.aqLink("TLINK", "MGW.T_IN_LOG", "MGW.T_OUT_LOG");
        // Each foreign queue stands for the database queue of the same name. No queue
        // MGW.T_LATE_DEST is created here; the counts test creates it part-way through.
        for (String q : new String[] {"T_RAW_DEST", "T_BASIC_DEST", "T_LATE_DEST"})
            AgentHarness.foreignQueue(q, "TLINK", "MGW." + q, 1);
    }

    @Test
    void rawAndBasicMessagesArriveWithTheirPropertiesAndLeaveTheSource() throws Exception
    {
        // Arguments four to six are the exception queue and the transformation, both null here,
        // then a further argument, also null.
        subscribe("RAWSUB", "MGW.T_RAW_SRC", "T_RAW_DEST@TLINK", null, null, null, 0);
        subscribe("BASICSUB", "MGW.T_BASIC_SRC", "T_BASIC_DEST@TLINK", null, null, null, 0);
        // R1 carries expiration 600 and priority 5. The 6c61746572 in the assertion below is the
        // UTF-8 hex of 'later'.
        sql("insert into aq.messages (queue, raw_payload, priority, corr_id, expiration) values"
            + " ('MGW.T_RAW_SRC', convert_to('later', 'UTF8'), 5, 'R1', 600)");
        sql("insert into aq.messages (queue, raw_payload, priority, corr_id) values"
            + " ('MGW.T_RAW_SRC', '\\x0102ff'::bytea, 1, 'R2')");
        sql("insert into aq.messages (queue, obj_payload, priority, corr_id, expiration) values"
            + " ('MGW.T_BASIC_SRC', ?::jsonb, 2, 'B1', 900)", "{\"header\": ["
            + "{\"name\": \"color\", \"type\": 1, \"text_value\": \"red\"},"
            + " {\"name\": \"tag\", \"type\": 2, \"raw_value\": \"CAFE\"},"
            + " {\"name\": \"ok\", \"type\": 3, \"integer_value\": 1},"
            + " {\"name\": \"size\", \"type\": 6, \"integer_value\": 42},"
            + " {\"name\": \"pi\", \"type\": 9, \"number_value\": 3.5},"
            + " {\"name\": \"when\", \"type\": 10, \"date_value\": \"2024-05-01T13:45:00\"}],"
            + " \"text_body\": {\"small_value\": \"hello\"}, \"raw_body\": {\"small_value\": \"0A0B\"}}");
        sql("insert into aq.messages (queue, obj_payload, corr_id) values"
            + " ('MGW.T_BASIC_SRC', '{\"raw_body\": {\"small_value\": \"FF\"}}', 'B2')");
        agent = AgentHarness.startRunning("aq-props");

        // All four waits must pass: both destinations hold their two rows and both sources are
        // empty, which shows that delivered messages are removed from the source.
        agent.awaitCount("MGW.T_RAW_DEST", 2);
        agent.awaitCount("MGW.T_BASIC_DEST", 2);
        agent.awaitCount("MGW.T_RAW_SRC", 0);
        agent.awaitCount("MGW.T_BASIC_SRC", 0);
        // lower priority first, each with its priority, correlation and expiration
        assertEquals("1 R2 -1 0102ff | 5 R1 600 6c61746572", rows("MGW.T_RAW_DEST",
            "concat_ws(' ', priority, corr_id, expiration, encode(raw_payload, 'hex'))"));
        // B2 was inserted with no priority or expiration and arrives with priority 1 and
        // expiration -1, so it sorts ahead of B1 at priority 2.
        assertEquals("1 B2 -1 FF | 2 B1 900 0A0B hello", rows("MGW.T_BASIC_DEST",
            "concat_ws(' ', priority, corr_id, expiration, obj_payload #>> '{raw_body,small_value}',"
            + " obj_payload #>> '{text_body,small_value}')"));
        // The query filters on corr_id B1, and the source was already awaited empty, so it reads
        // only the delivered copy. All six typed header fields must keep their type number and
        // value; they are sorted by name.
        assertEquals("color 1 red, ok 3 1, pi 9 3.5, size 6 42, tag 2 CAFE, when 10 2024-05-01T13:45:00",
            query("select string_agg(concat_ws(' ', h->>'name', h->>'type', coalesce(h->>'text_value',"
                  + " h->>'raw_value', h->>'integer_value', h->>'number_value', h->>'date_value')),"
                  + " ', ' order by h->>'name') from aq.messages m,"
                  + " jsonb_array_elements(m.obj_payload->'header') h where m.corr_id = 'B1'"));
    }

    @Test
    void messagesGoWhenTheHeapStartsSmallButCanGrow() throws Exception
    {
        // the current heap has less free than 20% of max_memory (64 MB); its maximum has room
        subscribe("RAWSUB", "MGW.T_RAW_SRC", "T_RAW_DEST@TLINK", null, null, null, 0);
        sql("insert into aq.messages (queue, raw_payload) values ('MGW.T_RAW_SRC', '\\x01'::bytea)");
        // -Xms2m with MinHeapFreeRatio 1 and MaxHeapFreeRatio 5 keeps the committed heap close to
        // its used size under the serial collector, while -Xmx256m leaves room to grow. The single
        // message must still be delivered.
        agent = AgentHarness.startRunningWith(new String[] {"-XX:+UseSerialGC", "-Xms2m",
            "-Xmx256m", "-XX:MinHeapFreeRatio=1", "-XX:MaxHeapFreeRatio=5"}, "aq-small-heap");
        agent.awaitCount("MGW.T_RAW_DEST", 1);
    }

    @Test
    void messageThatCannotBeConvertedGoesToTheExceptionQueue() throws Exception
    {
        // a basic source to a RAW destination: a text body has no RAW form
        subscribe("MIXSUB", "MGW.T_MIX_SRC", "T_RAW_DEST@TLINK", "MGW.T_EXC", null, null, 0);
        // M1 and M3 carry raw bodies that fit the RAW destination. M2 has only a text body, so it
        // must go to T_EXC while the other two still pass.
        sql("insert into aq.messages (queue, obj_payload, corr_id) values"
            + " ('MGW.T_MIX_SRC', '{\"raw_body\": {\"small_value\": \"01\"}}', 'M1'),"
            + " ('MGW.T_MIX_SRC', '{\"text_body\": {\"small_value\": \"text\"}}', 'M2'),"
            + " ('MGW.T_MIX_SRC', '{\"raw_body\": {\"small_value\": \"02\"}}', 'M3')");
        agent = AgentHarness.startRunning("aq-exception");

        agent.awaitCount("MGW.T_RAW_DEST", 2);
        agent.awaitCount("MGW.T_EXC", 1);
        agent.awaitCount("MGW.T_MIX_SRC", 0);
        assertEquals("M1 01 | M3 02", rows("MGW.T_RAW_DEST",
                                             "corr_id || ' ' || encode(raw_payload, 'hex')"));
        // The exception copy names the consumer as MGW_ followed by the subscriber id.
        assertEquals("MGW_MIXSUB M2 text", rows("MGW.T_EXC",
            "concat_ws(' ', consumer_name, corr_id, obj_payload #>> '{text_body,small_value}')"));
        // The exception row must also point back to the message it came from.
        assertNotNull(query("select original_msgid from aq.messages where queue = 'MGW.T_EXC'"));
        assertTrue(agent.log().contains("MGW-00725"), agent.log());
    }

    @Test
    void agentKilledMidBatchDeliversEveryMessageOnceAfterRestart() throws Exception
    {
        subscribe("KILLSUB", "MGW.T_KILL_SRC", "T_RAW_DEST@TLINK", null, null, null, 0);
        // Each payload is distinct (m1 to m300), which lets the final distinct count detect
        // duplicates.
        sql("insert into aq.messages (queue, raw_payload) select 'MGW.T_KILL_SRC',"
            + " convert_to('m' || i, 'UTF8') from generate_series(1, 300) i");
        agent = AgentHarness.startRunning("aq-kill");
        long end = System.currentTimeMillis() + 60000;
        // Polls every 20 ms for up to 60 s for the first delivery, so the kill lands once
        // propagation has begun.
        while (count("MGW.T_RAW_DEST") == 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        agent.kill();
        long atKill = count("MGW.T_RAW_DEST");
        // Fewer than 300 delivered at kill time means part of the work was left for the restarted
        // agent.
        assertTrue(atKill < 300, "the agent was killed after the last batch");

        restarted = AgentHarness.startRunning("aq-kill-restart");
        assertEquals(300L, AgentHarness.await(60, 300L, () -> count("MGW.T_RAW_DEST")),
                     restarted.log());
        // After the source is empty, the 3 s pause gives any late duplicate time to appear before
        // the total is checked again. The count of 300 distinct payloads then shows that each
        // message arrived exactly once.
        restarted.awaitCount("MGW.T_KILL_SRC", 0);
        Thread.sleep(3000);
        assertEquals(300L, count("MGW.T_RAW_DEST"));
        assertEquals(300L, query("select count(distinct raw_payload) from aq.messages"
                                 + " where queue = 'MGW.T_RAW_DEST'"));
    }

    @Test
    void transformationDeliversTheTransformedPayload() throws Exception
    {
        subscribe("TRSUB", "MGW.T_TR_SRC", "T_BASIC_DEST@TLINK", "MGW.T_TR_EXC",
                  "MGW.T_RAW_TO_TEXT", null, 0);
        // T2's byte ff is not valid UTF-8, so the function fails for it while T1 and T3 pass.
        sql("insert into aq.messages (queue, raw_payload, corr_id) values"
            + " ('MGW.T_TR_SRC', convert_to('hello', 'UTF8'), 'T1'),"
            + " ('MGW.T_TR_SRC', '\\xff'::bytea, 'T2'),"         // not UTF-8: the function fails
            + " ('MGW.T_TR_SRC', convert_to('world', 'UTF8'), 'T3')");
        agent = AgentHarness.startRunning("aq-transform");

        agent.awaitCount("MGW.T_BASIC_DEST", 2);
        agent.awaitCount("MGW.T_TR_EXC", 1);
        // The delivered bodies are the upper-cased originals, which shows the transformation ran.
        assertEquals("T1 HELLO | T3 WORLD", rows("MGW.T_BASIC_DEST",
            "corr_id || ' ' || (obj_payload #>> '{text_body,small_value}')"));
        assertEquals("T2 ff", rows("MGW.T_TR_EXC", "corr_id || ' ' || encode(raw_payload, 'hex')"));
    }

    @Test
    void subscriberCountsAndFailureTextFollowWhatHappened() throws Exception
    {
        // the destination queue is missing until the failure has been written
        sql("delete from aq.queues where owner = 'MGW' and name = 'T_LATE_DEST'");
        // At this point T_LATE_DEST@TLINK has no database queue behind it, so the first
        // propagation attempt fails.
        subscribe("LATESUB", "MGW.T_LATE_SRC", "T_LATE_DEST@TLINK", "MGW.T_EXC", null, null, 0);
        sql("insert into aq.messages (queue, obj_payload) values"
            + " ('MGW.T_LATE_SRC', '{\"raw_body\": {\"small_value\": \"01\"}}'),"
            // a header field of a type that has no value form: to the exception queue
            + " ('MGW.T_LATE_SRC', '{\"header\": [{\"name\": \"h\", \"type\": 99}]}'),"
            + " ('MGW.T_LATE_SRC', '{\"raw_body\": {\"small_value\": \"03\"}}')");
        agent = AgentHarness.startRunning("aq-counts");
        // sign(num_fails) turns any number of retries into 1, so the expected text does not depend
        // on how often the agent tried. concat_ws skips nulls, so "2 1 0" also requires
        // err_message to be null.
        String state = "select concat_ws(' ', curr_prop_msgs, curr_exq_msgs, sign(num_fails),"
            + " err_message) from sys.mgw$_subscribers where subscriber_id = 'LATESUB'";

        String failed = "0 0 1 Unable to access queue T_LATE_DEST@TLINK for subscriber LATESUB"
            + " errorcode = 442";
        assertEquals(failed, AgentHarness.await(60, failed, () -> query(state)), agent.log());
        // Creating the queue lets the next attempt succeed. The expected state then becomes two
        // propagated, one to the exception queue (the header of type 99), and failures cleared.
        queue("MGW.T_LATE_DEST", "T_RAW_DQT", "NORMAL_QUEUE");
        assertEquals("2 1 0", AgentHarness.await(60, "2 1 0", () -> query(state)), agent.log());
        assertTrue(agent.log().contains("MGW-00730"), agent.log());
        agent.awaitCount("MGW.T_LATE_DEST", 2);
    }
}

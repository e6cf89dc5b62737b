/*
 * Drives the running agent by posting notification messages to SYS.MGW_NOTIFY_QUEUE and
 * SYS.MGW_CONFIG_QUEUE, or rows to aq.pipe_messages, and then reads the agent's log, exit code and
 * repository status. The two helpers build write-log-entry notifications, whose text shows up in
 * the log after "(UE)T: ", and most tests wait on that line to know earlier messages were handled.
 * The checks cover idle reconnect, shutdown modes, pipe commands, log level and events, and
 * rejection of unknown actions and malformed elements. A status of 4 is expected while the agent
 * keeps running and 5 after it shuts down.
 */
package oracle.mgw;

import static oracle.mgw.AgentHarness.await;
import static oracle.mgw.AgentHarness.notification;
import static oracle.mgw.AgentHarness.post;
import static oracle.mgw.AgentHarness.query;
import static oracle.mgw.AgentHarness.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Commands to the running agent on SYS.MGW_NOTIFY_QUEUE and over the pipes, the logging
 * settings, and how the notifiers treat a message they cannot take, posted as the README's
 * "Changing the running agent" does.
 */
class CommandTest extends AgentTest
{
    /** A write-log-entry notification (action 28) of text at level 0, of no component. */
    private static String logEntry(String text)
    {
        // The log line for this entry reads "(UE)T: " followed by text, which the tests wait on.
        return notification(28, "text", text, "facility", "T", "level", 0, "component", 0);
    }

    /** A write-log-entry notification of text at the level for the event of component 16. */
    private static String entry(String text, int level, int event)
    {
        // Whether it is shown depends on the log level and on which events are enabled for
        // component 16.
        return notification(28, "text", text, "facility", "T", "level", level, "event", event,
                            "component", 16);
    }

    @Test
    void logEntryAndWakeAfterIdleClose() throws Exception
    {
        // With an idle timeout of 2000 ms, the config notifier closes its connection. A message
        // posted to the config queue while it is closed must stay unread (checked after a 4 s
        // sleep) until action 29 on the notify queue wakes it. The notify-queue entry shows the
        // command notifier keeps reading meanwhile.
        agent = AgentHarness.startRunningWith(new String[] {"-Doracle.mgw.conn_idle_timeout=2000"},
                                              "cmd-wake");
        agent.awaitLog("ConfigNotifier: closing connection");
        post("SYS.MGW_CONFIG_QUEUE", logEntry("posted while idle"));
        post("SYS.MGW_NOTIFY_QUEUE", logEntry("a command entry"));
        agent.awaitLog("(UE)T: a command entry");
        Thread.sleep(4000);
        assertFalse(agent.log().contains("posted while idle"), "read before the wake-up");
        post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 29}");
        agent.awaitLog("(UE)T: posted while idle");
    }

    /** sdmode 0 is the README's shutdown. */
    @ParameterizedTest
    @CsvSource({"0, 0, user has requested shutdown", "2, 153, database shutdown",
                "3, 151, rogue agent", "9, 155, reason unknown: 9"})
    void shutdownModeSetsTheExitCode(int sdmode, int exitCode, String reason) throws Exception
    {
        agent = AgentHarness.startRunning("cmd-shutdown-" + sdmode);
        post("SYS.MGW_NOTIFY_QUEUE", notification(1, "sdmode", sdmode));
        assertEquals(exitCode, agent.waitForExit(60), agent.log());
        // Status 5 follows every shutdown mode, whatever the exit code.
        assertEquals(5, AgentHarness.agentStatus());
        assertTrue(agent.log().contains("Shutdown message received: " + reason), agent.log());
        assertTrue(agent.log().contains("Agent is shut down."));
    }

    @Test
    void commandsOverThePipes() throws Exception
    {
        // With ping_msg_src=pipe, commands come as JSON arrays on Mgw_Notify_Pipe. Each named item
        // is followed by a number and its value(s).
        agent = AgentHarness.startRunningWith(new String[] {"-Doracle.mgw.ping_msg_src=pipe"},
                                              "cmd-pipe");
        sql("insert into aq.pipe_messages (pipe, items) values ('Mgw_Notify_Pipe', '[2, null]'),"
            + " ('Mgw_Notify_Pipe', '[28, null, \"text\", 1, \"over the pipe\", \"facility\", 1,"
            + " \"T\", \"level\", 2, 0, \"component\", 2, 0]'), ('Mgw_Notify_Pipe', '[29, null]')");
        String answer = "delete from aq.pipe_messages where pipe = 'MGW_RESPONSE_PIPE'"
            + " returning items::text";
        // The delete-returning query takes the answer as it reads it. await keeps polling until
        // the ping reply [101, null] appears on MGW_RESPONSE_PIPE.
        assertEquals("[101, null]", await(20, "[101, null]", () -> query(answer)), agent.log());
        agent.awaitLog("(UE)T: over the pipe");
        agent.awaitLog("CmdNotifier: received notification message of type: 29");
        assertEquals(0L, query("select count(*) from aq.messages"), "the queues are not used");

        // The sdmode item carries 0, and the exit code of 0 matches the README's shutdown in the
        // parameterized test.
        sql("insert into aq.pipe_messages (pipe, items) values ('Mgw_Notify_Pipe',"
            + " '[1, null, \"sdmode\", 2, 0]')");
        assertEquals(0, agent.waitForExit(60), agent.log());
    }

    @Test
    void logLevelAndEventsChangeWhatTheLogShows() throws Exception
    {
        // The config queue is read in order, so each entry is judged by the level and events set
        // by the messages before it. A level 1 entry is hidden before action 23 and shown after
        // it; an event 4 entry is hidden until action 24 enables event 4 for component 16.
        agent = AgentHarness.startRunning("cmd-logging", "-logLevel", "0");
        post("SYS.MGW_CONFIG_QUEUE", entry("level 1 at level 0", 1, 0));
        post("SYS.MGW_CONFIG_QUEUE", notification(23, "log_level", 1));
        post("SYS.MGW_CONFIG_QUEUE", entry("level 1 at level 1", 1, 0));
        post("SYS.MGW_CONFIG_QUEUE", entry("event 4 not enabled", 0, 4));
        post("SYS.MGW_CONFIG_QUEUE", notification(24, "log_event", 4, "component", 16));
        post("SYS.MGW_CONFIG_QUEUE", entry("event 4 enabled", 0, 4));
        agent.awaitLog("(UE)T: event 4 enabled");

        String log = agent.log();
        // Its position splits the log: no notification traces before it, and action 28 traces
        // after it.
        int levelSet = log.indexOf("MGW-00021: Agent logging level is set to 1.");
        assertTrue(levelSet > 0, log);
        // -logLevel 0: no traces until action 23 sets level 1
        assertFalse(log.substring(0, levelSet).contains("received notification message"), log);
        assertTrue(log.substring(levelSet).contains("received notification message of type: 28"));
        assertFalse(log.contains("level 1 at level 0"), log);
        assertTrue(log.contains("(UE)T: level 1 at level 1"), log);
        assertTrue(log.contains("MGW-00024: Events 4 enabled for Components 10."), log);
        assertFalse(log.contains("event 4 not enabled"), log);
    }

    @Test
    void unknownActionIsLoggedAndSkipped() throws Exception
    {
        // Action 99 is unknown on both queues, and action 1 is a command that the config queue
        // does not take. Each is logged and skipped, the entries posted after them are still
        // written, and status stays 4.
        agent = AgentHarness.startRunning("cmd-unknown");
        post("SYS.MGW_CONFIG_QUEUE", "{\"action\": 99}");
        // a command, not a configuration change
        post("SYS.MGW_CONFIG_QUEUE", notification(1, "sdmode", 0));
        post("SYS.MGW_CONFIG_QUEUE", logEntry("config queue goes on"));
        post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 99}");
        post("SYS.MGW_NOTIFY_QUEUE", logEntry("notify queue goes on"));
        agent.awaitLog("(UE)T: config queue goes on");
        agent.awaitLog("(UE)T: notify queue goes on");
        String log = agent.log();
        assertTrue(log.contains("ConfigNotifier: unknown notification message type 99"), log);
        assertTrue(log.contains("ConfigNotifier: unknown notification message type 1"), log);
        assertTrue(log.contains("CmdNotifier: unknown notification message type 99"), log);
        assertEquals(4, AgentHarness.agentStatus());
    }

    @Test
    void messageWithABadElementIsRejected() throws Exception
    {
        // Each malformed action-23 element is rejected with MGW-00201. The log level stays
        // unchanged, and the later entry still shows that processing goes on.
        agent = AgentHarness.startRunning("cmd-bad-element");
        post("SYS.MGW_CONFIG_QUEUE", "{\"action\": 23, \"data\": [{\"name\": \"log_level\","
             + " \"val_type\": 1, \"str_val\": \"3\"}]}");            // an integer as text
        post("SYS.MGW_CONFIG_QUEUE", "{\"action\": 23, \"data\": [{\"name\": \"log_level\","
             + " \"val_type\": 9, \"num_val\": 3}]}");                // no such value type
        post("SYS.MGW_CONFIG_QUEUE", "{\"action\": 23, \"data\": [{\"val_type\": 2,"
             + " \"num_val\": 3}]}");                                 // no name
        post("SYS.MGW_CONFIG_QUEUE", logEntry("after the bad ones"));
        agent.awaitLog("(UE)T: after the bad ones");
        String log = agent.log();
        assertTrue(log.contains("MGW-00201: Attribute ,log_level, not of expected type"), log);
        assertTrue(log.contains("MGW-00201: AdminUtil.getAttributes:  attribute type is"
                                + " unsupported"), log);
        assertTrue(log.contains("MGW-00201: AdminUtil.getAttributes:  attribute name is null"));
        assertFalse(log.contains("Agent logging level is set to"), log);
        assertEquals(4, AgentHarness.agentStatus());
    }
}

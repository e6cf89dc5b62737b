package oracle.mgw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.broker.StandinBroker;

/**
 * The agent started against the repository as the README starts it: it loads a configuration
 * row of every kind, reports itself running, answers a ping (its shutdown on request is in
 * CommandTest); and refuses a wrong gateway GUID, a BROKEN gateway row and a repository it
 * cannot reach. The Rendezvous link connects to its daemon when it is created, so the stand-in
 * broker runs in this JVM.
 */
class AgentStartTest extends AgentTest
{
    private static int brokerPort;

    @BeforeAll
    static void broker() throws Exception
    {
        brokerPort = AgentHarness.startBroker("agent-start-broker");
    }

    @AfterAll
    static void stopBroker() throws Exception
    {
        StandinBroker.stop();
    }

    /** Starts the agent (with the arguments args after the README's) and waits until it runs. */
    private void startRunning(String name, String... args) throws Exception
    {
        agent = AgentHarness.startRunning(name, args);
        agent.awaitLog("Agent is up and running.");
    }

    @Test
    void startLoadsEveryKindOfConfiguration() throws Exception
    {
        AgentHarness.mqLink("MQLINK", brokerPort, 1, null, null);
        AgentHarness.aqLink("DBLINK", null, null);
        AgentHarness.rvLink("RVLINK", "tcp:127.0.0.1:" + brokerPort);
        AgentHarness.foreignQueue("DESTQ", "MQLINK", "Q.DEST", 1);
        // the subscriber's source queue, with the subscriber's consumer on it
        AgentHarness.queueTable("MGW.SRC_QT", "RAW", true);
        AgentHarness.queue("MGW.SRCQ", "SRC_QT", "NORMAL_QUEUE");
        AgentHarness.consumer("MGW.SRCQ", "MGW_SUB1");
        AgentHarness.sql("insert into sys.mgw$_subscribers (subscriber_id, prop_type, queue_name,"
            + " destination) values ('SUB1', 1, 'MGW.SRCQ', 'DESTQ@MQLINK')");
        AgentHarness.schedule("SCH1", "MGW.SRCQ", "DESTQ@MQLINK", 5, 0);

        startRunning("agent-start", "-mgwguid",
                     (String) AgentHarness.query("select rawtohex(gw_guid) from sys.mgw$_gateway"));
        String log = agent.log();
        assertTrue(log.contains("Link MQLINK has been added."), log);
        assertTrue(log.contains("Link DBLINK has been added."), log);
        assertTrue(log.contains("link type       : native"), log);
        assertTrue(log.contains("Link RVLINK has been added."), log);
        assertFalse(log.contains("MGW-00900"), log); // the Rendezvous daemon answered
        assertTrue(log.contains("Queue DESTQ@MQLINK has been registered; provider queue: Q.DEST."));
        assertTrue(log.contains("Propagation schedule SCH1"), log);
        assertTrue(log.contains("MGW subscriber SUB1"), log);
        agent.awaitLog("leaving createDurableSub for job SUB1");
        assertFalse(agent.log().contains("MGW-00408"), agent.log()); // its subscription is made
        // the subscriber created by a user is now taken by the agent
        assertEquals(2, ((Number) AgentHarness.query("select config_state from"
            + " sys.mgw$_subscribers where subscriber_id = 'SUB1'")).intValue());
    }

    @Test
    void pingIsAnswered() throws Exception
    {
        startRunning("agent-ping");
        AgentHarness.post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 2}");
        List responses = AgentHarness.responses(20);
        assertEquals(1, responses.size());
        assertTrue(((String) responses.get(0)).contains("\"action\": 101"), responses.toString());

        // an answer not taken at once: the agent empties the response queue about 3 s after
        // answering, and the README's take then returns at once with no row
        AgentHarness.post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 2}");
        String queue = "SYS.MGW_RESPONSE_QUEUE";
        assertEquals(1L, AgentHarness.await(20, 1L, () -> AgentHarness.count(queue)));
        assertEquals(0L, AgentHarness.await(20, 0L, () -> AgentHarness.count(queue)), agent.log());
        try (java.sql.Connection c = AgentHarness.connect();
             java.sql.PreparedStatement take = c.prepareStatement("DELETE FROM aq.messages"
                 + " WHERE queue = 'SYS.MGW_RESPONSE_QUEUE' RETURNING obj_payload"))
        {
            take.setQueryTimeout(3);
            assertFalse(take.executeQuery().next());
        }
    }

    @Test
    void wrongGatewayGuidIsRefused() throws Exception
    {
        agent = AgentHarness.start("agent-wrong-guid", "-mgwguid", "00112233445566778899AABBCCDDEEFF");
        assertEquals(155, agent.waitForExit(60));
        assertTrue(agent.log().contains("MGW-00400"), agent.log());
    }

    @Test
    void brokenGatewayIsRefused() throws Exception
    {
        AgentHarness.sql("update sys.mgw$_gateway set agent_status = 6");
        agent = AgentHarness.start("agent-broken");
        assertEquals(150, agent.waitForExit(60));
        assertTrue(agent.log().contains("MGW-00609"), agent.log());
        assertEquals(6, AgentHarness.agentStatus());
    }

    @Test
    void unreachableRepositoryIsReported() throws Exception
    {
        agent = AgentHarness.start("agent-no-db", "-database", "127.0.0.1:1/mgw");
        assertEquals(152, agent.waitForExit(60));
        assertTrue(agent.log().contains("MGW-00241"), agent.log());
    }
}

package oracle.mgw;

import static oracle.mgw.AgentHarness.queue;
import static oracle.mgw.AgentHarness.queueTable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.broker.StandinBroker;
import standin.jms.BrokerJms;
import standin.jms.JmsSessionWrapper;

/**
 * JMS propagation between JMS queues and topics of the repository database and MQ JMS, set up
 * as the README's "JMS propagation" does: JMS subscribers (flags 1) through MQ links of
 * interface 8 (queues), 9 (topics) and 10 (generic); messages sent and read as stubs/jms.sh
 * does, on the stand-in broker, which runs in this JVM and which the agent finds through
 * standin.broker.port.
 */
class JmsPropagationTest extends AgentTest
{
    private static Connection connection;
    private static Session session;

    @BeforeAll
    static void brokerAndQueues() throws Exception
    {
        int port = AgentHarness.startBroker("jms-test-broker");
        System.setProperty("standin.broker.port", String.valueOf(port));
        connection = BrokerJms.factory().createConnection();
        connection.start();
        session = JmsSessionWrapper.wrap(connection.createSession(false, Session.AUTO_ACKNOWLEDGE));

        queueTable("MGW.JT_QT", "SYS.AQ$_JMS_MESSAGE", false);
        queueTable("MGW.JT_TOPIC_QT", "SYS.AQ$_JMS_MESSAGE", true);
        queueTable("MGW.JT_TEXT_QT", "SYS.AQ$_JMS_TEXT_MESSAGE", false);
        for (String q : new String[] {"Q8_OUT", "Q8_IN", "Q10_OUT", "Q10_IN", "K_OUT", "K_IN"})
            queue("MGW.JT_" + q, "JT_QT", "NORMAL_QUEUE");
        for (String q : new String[] {"T9_OUT", "T9_IN", "K_TOUT", "K_TIN"})
            queue("MGW.JT_" + q, "JT_TOPIC_QT", "NORMAL_QUEUE");
        queue("MGW.JT_TEXT_IN", "JT_TEXT_QT", "NORMAL_QUEUE");
    }

    @AfterAll
    static void stopBroker() throws Exception
    {
        connection.close();
        System.clearProperty("standin.broker.port");
        StandinBroker.stop();
    }

    /** The links JLINK8, JLINK9 and JLINK10 (MQ JMS interfaces 8, 9, 10) on the broker. */
    @BeforeEach
    void links() throws Exception
    {
        for (int type = 8; type <= 10; type++)
            AgentHarness.mqLink("JLINK" + type, BrokerJms.port(), type, "LOG" + type + ".IN",
                                "LOG" + type + ".OUT");
    }

    /**
     * The JMS subscriber id (flags 1), inbound or outbound, between the database queue dbQueue
     * and the foreign queue registered for fq (provider queue@link; domain 1 queue, 2 topic),
     * with exception queue exq (or null), and its schedule.
     */
    private static void subscribe(String id, boolean inbound, String dbQueue, String fq,
                                  int domain, String exq) throws Exception
    {
        String provider = fq.substring(0, fq.indexOf('@'));
        String link = fq.substring(fq.indexOf('@') + 1);
        String name = provider.replace('.', '_');
        AgentHarness.foreignQueue(name, link, provider, domain);
        String src = inbound ? name + "@" + link : dbQueue;
        String dest = inbound ? dbQueue : name + "@" + link;
        AgentHarness.subscribe(id, src, dest, exq, null, null, 1);
    }

    /**
     * Starts the agent and waits until it runs and has recovered the jobs (which makes their
     * durable subscriptions).
     */
    private void startRunning(String name, String... jobs) throws Exception
    {
        agent = AgentHarness.startRunning(name);
        for (String id : jobs)
            agent.awaitLog("leaving recoverJob for job " + id);
    }

    /** queue:NAME or topic:NAME on the broker. */
    private static Destination dest(String name) throws Exception
    {
        String n = name.substring(name.indexOf(':') + 1);
        return name.startsWith("topic:") ? session.createTopic(n) : session.createQueue(n);
    }

    /** The broker queue that holds what dest (a queue, or a topic with subscriber sub) holds. */
    private static String held(String dest, String sub)
    {
        String n = dest.substring(dest.indexOf(':') + 1);
        return sub == null ? n : JmsSessionWrapper.subscriberQueue(sub, n);
    }

    /** Sends a text and a bytes message, each with properties, priority and delivery mode. */
    private static void sendTextAndBytes(String dest) throws Exception
    {
        MessageProducer p = session.createProducer(dest(dest));
        TextMessage text = session.createTextMessage("hello " + dest);
        text.setStringProperty("color", "red");
        text.setIntProperty("size", 42);
        p.send(text, DeliveryMode.PERSISTENT, 7, 0);
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeBytes(new byte[] {1, 2, (byte) 0xff});
        bytes.setStringProperty("kind", "bytes");
        p.send(bytes, DeliveryMode.NON_PERSISTENT, 2, 0);
        p.close();
    }

    private static String describe(Message m) throws Exception
    {
        List props = new ArrayList();
        for (Enumeration e = m.getPropertyNames(); e.hasMoreElements();)
        {
            String n = (String) e.nextElement();
            if (!n.startsWith("JMSX"))
                props.add(n + "=" + m.getObjectProperty(n));
        }
        Collections.sort(props);
        String body;
        if (m instanceof TextMessage)
            body = "text " + ((TextMessage) m).getText();
        else
        {
            byte[] b = new byte[(int) ((BytesMessage) m).getBodyLength()];
            ((BytesMessage) m).readBytes(b);
            body = "bytes " + HexFormat.of().formatHex(b);
        }
        return body + " " + m.getJMSPriority() + " " + m.getJMSDeliveryMode() + " " + props;
    }

    /** The messages that dest (a queue, or a topic with subscriber sub) holds, taking none. */
    private static List browse(String dest, String sub) throws Exception
    {
        List res = new ArrayList();
        Enumeration e = session.createBrowser(session.createQueue(held(dest, sub)))
            .getEnumeration();
        while (e.hasMoreElements())
            res.add(e.nextElement());
        return res;
    }

    /** Waits up to 60 s for dest (subscriber sub) to hold n messages; returns what it holds. */
    private List await(String dest, String sub, int n) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        List msgs = browse(dest, sub);
        while (msgs.size() != n && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
            msgs = browse(dest, sub);
        }
        assertEquals(n, msgs.size(), held(dest, sub) + "; log:\n" + agent.log());
        return msgs;
    }

    private static List describeAll(List msgs) throws Exception
    {
        List res = new ArrayList();
        for (Object m : msgs)
            res.add(describe((Message) m));
        return res;
    }

    /**
     * Interface 8 between JMS queues, 9 between JMS topics (durable subscribers on both sides,
     * the link logging to topics), 10 from a database queue to an MQ topic and from an MQ queue
     * to a database queue on generic sessions: a text and a bytes message each way arrive with
     * body, properties, priority and delivery mode, and leave their source.
     */
    @ParameterizedTest
    @ValueSource(ints = {8, 9, 10})
    void textAndBytesMessagesCrossBothWays(int type) throws Exception
    {
        String link = "@JLINK" + type;
        boolean topics = type == 9;
        String dbOut = topics ? "MGW.JT_T9_OUT" : "MGW.JT_Q" + type + "_OUT";
        String dbIn = topics ? "MGW.JT_T9_IN" : "MGW.JT_Q" + type + "_IN";
        String mqOut = (type == 8 ? "queue:Q8.DEST" : "topic:T" + type + ".DEST");
        String mqIn = (topics ? "topic:T9.SRC" : "queue:Q" + type + ".SRC");
        String outSub = type == 8 ? null : "READER";
        String inSub = topics ? "APP1" : null;
        String kind = topics ? "topic:" : "queue:";
        subscribe("OUT" + type, false, dbOut, mqOut.substring(6) + link, type == 8 ? 1 : 2, null);
        subscribe("IN" + type, true, dbIn, mqIn.substring(6) + link, topics ? 2 : 1, null);
        // the readers' durable subscribers exist before anything is sent
        if (outSub != null)
            session.createDurableSubscriber((Topic) dest(mqOut), outSub).close();
        if (inSub != null)
            session.createDurableSubscriber((Topic) dest(kind + dbIn), inSub).close();
        startRunning("jms-" + type, topics ? new String[] {"OUT9", "IN9"} : new String[0]);

        sendTextAndBytes(kind + dbOut);
        sendTextAndBytes(mqIn);
        assertEquals(List.of("text hello " + kind + dbOut + " 7 2 [color=red, size=42]",
                             "bytes 0102ff 2 1 [kind=bytes]"),
                     describeAll(await(mqOut, outSub, 2)));
        assertEquals(List.of("text hello " + mqIn + " 7 2 [color=red, size=42]",
                             "bytes 0102ff 2 1 [kind=bytes]"),
                     describeAll(await(kind + dbIn, inSub, 2)));
        await(kind + dbOut, topics ? "MGW_OUT9" : null, 0);
        await(mqIn, topics ? "MGW_IN9" : null, 0);

        // more batches each way, each removing log records by message id from log queues that
        // hold other subscribers' records too: none is missed, no subscriber fails
        MessageProducer out = session.createProducer(dest(kind + dbOut));
        MessageProducer in = session.createProducer(dest(mqIn));
        for (int i = 0; i < 150; i++)
        {
            out.send(session.createTextMessage("out " + i));
            in.send(session.createTextMessage("in " + i));
        }
        await(mqOut, outSub, 152);
        await(kind + dbIn, inSub, 152);
        String log = agent.log();
        assertFalse(log.contains("does not exist") || log.contains("MGW-0041"), log);
    }

    @Test
    void messageTheDestinationCannotTakeGoesToTheExceptionQueue() throws Exception
    {
        // the destination takes text messages only; the exception queue is on the source's link
        AgentHarness.foreignQueue("JEXC", "JLINK8", "Q8.EXC", 1);
        subscribe("JX", true, "MGW.JT_TEXT_IN", "Q8.XSRC@JLINK8", 1, "JEXC@JLINK8");
        startRunning("jms-exception");

        MessageProducer p = session.createProducer(dest("queue:Q8.XSRC"));
        p.send(session.createTextMessage("first"));
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeBytes(new byte[] {9});
        p.send(bytes);
        p.send(session.createTextMessage("third"));

        List arrived = describeAll(await("queue:MGW.JT_TEXT_IN", null, 2));
        assertEquals(List.of("text first 4 2 []", "text third 4 2 []"), arrived);
        assertEquals(List.of("bytes 09 4 2 []"), describeAll(await("queue:Q8.EXC", null, 1)));
        await("queue:Q8.XSRC", null, 0);
        assertTrue(agent.log().contains("MGW-00046"), agent.log());
    }

    /** The property n of the messages dest (subscriber sub) holds, each once. */
    private static Set numbers(String dest, String sub) throws Exception
    {
        Set res = new HashSet();
        for (Object m : browse(dest, sub))
            assertTrue(res.add(((Message) m).getIntProperty("n")), "twice on " + dest);
        return res;
    }

    /**
     * Killed while it propagates each way between queues (interface 8: the JMS log queues and
     * the link's log queues) and between topics (interface 9: the link's log topics), the agent
     * delivers after its restart every message, once.
     */
    @Test
    void agentKilledDuringJmsPropagationDeliversEveryMessageOnce() throws Exception
    {
        subscribe("KOUT", false, "MGW.JT_K_OUT", "K8.DEST@JLINK8", 1, null);
        subscribe("KIN", true, "MGW.JT_K_IN", "K8.SRC@JLINK8", 1, null);
        subscribe("KTOUT", false, "MGW.JT_K_TOUT", "K9.DEST@JLINK9", 2, null);
        subscribe("KTIN", true, "MGW.JT_K_TIN", "K9.SRC@JLINK9", 2, null);
        session.createDurableSubscriber(session.createTopic("K9.DEST"), "READER").close();
        session.createDurableSubscriber(session.createTopic("MGW.JT_K_TIN"), "APP1").close();
        startRunning("jms-kill", "KTOUT", "KTIN");
        String[][] ways = {{"queue:MGW.JT_K_OUT", null, "queue:K8.DEST", null},
                           {"queue:K8.SRC", null, "queue:MGW.JT_K_IN", null},
                           {"topic:MGW.JT_K_TOUT", "MGW_KTOUT", "topic:K9.DEST", "READER"},
                           {"topic:K9.SRC", "MGW_KTIN", "topic:MGW.JT_K_TIN", "APP1"}};
        for (String[] way : ways)
        {
            MessageProducer p = session.createProducer(dest(way[0]));
            for (int i = 1; i <= 200; i++)
            {
                TextMessage m = session.createTextMessage("m" + i);
                m.setIntProperty("n", i);
                p.send(m);
            }
            p.close();
        }
        // killed once a quarter has arrived, while the jobs take turns with their batches
        int atKill = 0;
        long end = System.currentTimeMillis() + 60000;
        while (atKill < 200 && System.currentTimeMillis() < end)
        {
            atKill = 0;
            for (String[] way : ways)
                atKill += browse(way[2], way[3]).size();
        }
        agent.kill();
        atKill = 0;
        for (String[] way : ways)
            atKill += browse(way[2], way[3]).size();
        assertTrue(atKill < 800, "the agent was killed after the last batch");

        startRunning("jms-kill-restart");
        for (String[] way : ways)
        {
            await(way[2], way[3], 200);
            await(way[0], way[1], 0);
        }
        Thread.sleep(3000);
        for (String[] way : ways)
            assertEquals(200, numbers(way[2], way[3]).size(), way[2]);
    }
}

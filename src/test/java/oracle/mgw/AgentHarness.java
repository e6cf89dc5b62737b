package oracle.mgw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import standin.broker.StandinBroker;

/**
 * The agent run as the README runs it, against the repository database that stubs/db.sh sets
 * up: settings from the system properties mgw.db.name, mgw.db.user, mgw.db.password,
 * mgw.db.host, mgw.db.port or the environment (MGW_DB_NAME...), with db.sh's defaults; the
 * repository seen through plain SQL, as a user sees it in psql, and set up and notified as the
 * README does; the stand-in broker run in the test's JVM.
 */
public class AgentHarness
{
    public static final String USER = setting("user", "mgw");
    public static final String PASSWORD = setting("password", "mgw");
    /** the agent's -database argument */
    public static final String DATABASE = setting("host", "localhost") + ":"
        + setting("port", "5432") + "/" + setting("name", "mgw");

    private final Process process;
    private final File logFile;

    private static String setting(String name, String dflt)
    {
        String env = System.getenv("MGW_DB_" + name.toUpperCase());
        return System.getProperty("mgw.db." + name, env != null ? env : dflt);
    }

    /** Returns a new connection to the repository (auto-commit on). */
    public static Connection connect() throws SQLException
    {
        return DriverManager.getConnection("jdbc:postgresql://" + DATABASE, USER, PASSWORD);
    }

    /** Runs the statement sql with the bind values binds. */
    public static void sql(String sql, Object... binds) throws SQLException
    {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < binds.length; i++)
                ps.setObject(i + 1, binds[i]);
            ps.execute();
        }
    }

    /** Returns the first column of the first row of the query sql, null when there is no row. */
    public static Object query(String sql, Object... binds) throws SQLException
    {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < binds.length; i++)
                ps.setObject(i + 1, binds[i]);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Returns the agent_status of the gateway row. */
    public static int agentStatus() throws SQLException
    {
        return ((Number) query("select agent_status from sys.mgw$_gateway")).intValue();
    }

    /**
     * Empties the configuration tables, the queues and the pipes, and sets the gateway row's
     * status to 0 (not started).
     */
    public static void reset() throws SQLException
    {
        sql("delete from sys.mgw$_schedules");
        sql("delete from sys.mgw$_subscribers");
        sql("delete from sys.mgw$_foreign_queues");
        sql("delete from sys.mgw$_links");
        sql("update sys.mgw$_gateway set agent_status = 0");
        sql("delete from aq.messages");
        sql("delete from aq.pipe_messages");
    }

    /**
     * Posts a notification (a SYS.MGW_NOTIF_MSG in its JSON form) to the queue, as a user does:
     * <code>post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 2}")</code>.
     */
    public static void post(String queue, String json) throws SQLException
    {
        sql("insert into aq.messages (queue, obj_payload) values (?, ?::jsonb)", queue, json);
    }

    /** Makes the queue table name (OWNER.TABLE) of the payload type unless it exists. */
    public static void queueTable(String name, String type, boolean multiple) throws SQLException
    {
        sql("select aq.create_queue_table(?, ?, ?) where not exists (select 1 from"
            + " aq.queue_tables where owner || '.' || queue_table = ?)",
            name, type, multiple, name);
    }

    /**
     * Makes the queue name (OWNER.QUEUE) of type (NORMAL_QUEUE, EXCEPTION_QUEUE) in the queue
     * table of its owner unless it exists.
     */
    public static void queue(String name, String table, String type) throws SQLException
    {
        sql("select aq.create_queue(?, ?, ?) where not exists (select 1 from aq.queues"
            + " where owner || '.' || name = ?)", name, table, type, name);
    }

    /** Adds the consumer name to the queue unless it has it. */
    public static void consumer(String queue, String name) throws SQLException
    {
        sql("select aq.add_subscriber(?, ?) where not exists (select 1 from aq.subscribers"
            + " where queue = ? and name = ?)", queue, name, queue, name);
    }

    /**
     * The link name to the repository's own database (option AQ_FOREIGN_MSGLINK), with the log
     * queues inLog and outLog (each may be null).
     */
    public static void aqLink(String name, String inLog, String outLog) throws SQLException
    {
        sql("insert into sys.mgw$_links (link_name, link_type, max_connections, username,"
            + " password, inbound_log_queue, outbound_log_queue, options) values (?, 1, 1, ?,"
            + " sys.mgw_encrypt(?), ?, ?, jsonb_build_object('AQ_FOREIGN_MSGLINK', 'TRUE',"
            + " 'AQ_DATABASE', ?::text, 'AQ_DBCONN_TYPE', 'thin'))",
            name, USER, PASSWORD, inLog, outLog, DATABASE);
    }

    /**
     * The MQ link name of the interface type to queue manager QM1 on the broker at port
     * (channel CHAN1, user mquser), with the log queues inLog and outLog (each may be null).
     */
    public static void mqLink(String name, int port, int interfaceType, String inLog,
                              String outLog) throws SQLException
    {
        sql("insert into sys.mgw$_links (link_name, link_type, queue_manager, hostname, port,"
            + " channel, interface_type, max_connections, username, password, inbound_log_queue,"
            + " outbound_log_queue) values (?, 1, 'QM1', '127.0.0.1', ?, 'CHAN1', ?, 1,"
            + " 'mquser', sys.mgw_encrypt('mqsecret'), ?, ?)",
            name, port, interfaceType, inLog, outLog);
    }

    /** The Rendezvous link name to the daemon (tcp:host:port), service 7500. */
    public static void rvLink(String name, String daemon) throws SQLException
    {
        sql("insert into sys.mgw$_links (link_name, link_type, service, daemon) values"
            + " (?, 2, '7500', ?)", name, daemon);
    }

    /** The foreign queue name of link on the provider queue, of domain 1 (queue) or 2 (topic). */
    public static void foreignQueue(String name, String link, String provider, int domain)
        throws SQLException
    {
        sql("insert into sys.mgw$_foreign_queues (name, link_name, provider_queue, domain)"
            + " values (?, ?, ?, ?)", name, link, provider, domain);
    }

    /**
     * The subscriber id from src to dest (inbound when src is a foreign queue, name@link), with
     * the exception queue exq, the transformation tr and the options (JSON) (each may be null)
     * and the flags (1 for a JMS subscriber), and its enabled schedule id with a latency of
     * 1 s. An outbound subscriber that is not a JMS one gets its consumer MGW_id on src.
     */
    public static void subscribe(String id, String src, String dest, String exq, String tr,
                                 String options, int flags) throws SQLException
    {
        if (!src.contains("@") && flags != 1)
            consumer(src, "MGW_" + id);
        sql("insert into sys.mgw$_subscribers (subscriber_id, prop_type, queue_name, destination,"
            + " exception_queue, transformation, options, flags) values (?, ?, ?, ?, ?, ?,"
            + " ?::jsonb, ?)", id, src.contains("@") ? 2 : 1, src, dest, exq, tr, options, flags);
        schedule(id, src, dest, 1, 1);
    }

    /**
     * The propagation schedule id from src to dest (inbound when src is a foreign queue,
     * name@link) with the latency in seconds and the state (1 enabled, 0 disabled).
     */
    public static void schedule(String id, String src, String dest, int latency, int state)
        throws SQLException
    {
        sql("insert into sys.mgw$_schedules (schedule_id, prop_type, source, destination,"
            + " latency, state) values (?, ?, ?, ?, ?, ?)",
            id, src.contains("@") ? 2 : 1, src, dest, latency, state);
    }

    /**
     * The elements of a notification from name, value pairs: a String is val_type 1, an Integer
     * 2, a BigDecimal 3, a byte[] 5; a null value leaves its element out.
     */
    public static String data(Object... nv)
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

    /** A notification of the action with the elements data(nv). */
    public static String notification(int action, Object... nv)
    {
        return "{\"action\": " + action + ", \"data\": " + data(nv) + "}";
    }

    /**
     * Posts the configuration change action with the guid of the row of table whose column key
     * is id and the elements data (null for none), then action 29, as the README does.
     */
    public static void config(int action, String table, String key, String id, String data)
        throws SQLException
    {
        sql("insert into aq.messages (queue, obj_payload) select 'SYS.MGW_CONFIG_QUEUE',"
            + " jsonb_build_object('action', ?, 'guid', rawtohex(guid), 'data', ?::jsonb)"
            + " from " + table + " where " + key + " = ?", action, data, id);
        post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 29}");
    }

    /** Posts the configuration change notification, which names no row, then action 29. */
    public static void config(String notification) throws SQLException
    {
        post("SYS.MGW_CONFIG_QUEUE", notification);
        post("SYS.MGW_NOTIFY_QUEUE", "{\"action\": 29}");
    }

    /** Returns the number of messages on the queue. */
    public static long count(String queue) throws SQLException
    {
        return ((Number) query("select count(*) from aq.messages where queue = ?", queue))
            .longValue();
    }

    /** The column expression expr over the queue's messages in arrival order, " | " between. */
    public static Object rows(String queue, String expr) throws SQLException
    {
        return query("select string_agg(" + expr + ", ' | ' order by id) from aq.messages"
                     + " where queue = ?", queue);
    }

    /** Waits up to seconds for what to give expected, and returns what it gives last. */
    public static Object await(int seconds, Object expected, Callable what) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        Object v = what.call();
        while (!Objects.equals(expected, v) && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
            v = what.call();
        }
        return v;
    }

    /**
     * Starts the stand-in broker in this JVM on a free port, with its store in target/dir
     * emptied first, and returns its port.
     */
    public static int startBroker(String dir) throws Exception
    {
        File data = new File("target", dir);
        if (data.exists())
            try (Stream<Path> files = Files.walk(data.toPath()))
            {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        return StandinBroker.start(port, data.getPath()).getTransportConnectors().get(0)
            .getConnectUri().getPort();
    }

    /**
     * Takes the messages on the response queue, waiting up to seconds for the first, and
     * returns their JSON payloads (none when nothing came).
     */
    public static List responses(int seconds) throws Exception
    {
        List res = new ArrayList();
        long end = System.currentTimeMillis() + seconds * 1000L;
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(
                 "delete from aq.messages where queue = 'SYS.MGW_RESPONSE_QUEUE'"
                 + " returning obj_payload::text"))
        {
            while (res.isEmpty() && System.currentTimeMillis() < end)
            {
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    res.add(rs.getString(1));
                if (res.isEmpty())
                    Thread.sleep(200);
            }
        }
        return res;
    }

    private AgentHarness(Process process, File logFile)
    {
        this.process = process;
        this.logFile = logFile;
    }

    /**
     * Starts the agent in a child process as the README does, with the log file
     * target/name.log (its output in target/name.out); args follow the README's arguments, so
     * one given again there replaces the README's. The stand-ins' settings set in this JVM
     * (system properties standin.*, e.g. standin.broker.port) are given to the agent too.
     */
    public static AgentHarness start(String name, String... args) throws Exception
    {
        return startWith(new String[0], name, args);
    }

    /**
     * Starts the agent as start does, with the java options javaOptions (e.g.
     * "-Doracle.mgw.ping_msg_src=pipe") before its class name.
     */
    public static AgentHarness startWith(String[] javaOptions, String name, String... args)
        throws Exception
    {
        File log = new File("target", name + ".log");
        Files.deleteIfExists(log.toPath());
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(Arrays.asList(javaOptions));
        for (String p : System.getProperties().stringPropertyNames())
            if (p.startsWith("standin."))
                cmd.add("-D" + p + "=" + System.getProperty(p));
        cmd.addAll(Arrays.asList(
            "-cp", System.getProperty("java.class.path"), "oracle.mgw.engine.Agent",
            "-database", DATABASE, "-username", USER, "-password", PASSWORD,
            "-connType", "THIN", "-logLevel", "1", "-logFile", log.getPath()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(new File("target", name + ".out")).start();
        return new AgentHarness(p, log);
    }

    /**
     * Starts the agent as start does and waits up to 60 s until it runs (agent_status 4);
     * asserts it does, killing it if not.
     */
    public static AgentHarness startRunning(String name, String... args) throws Exception
    {
        return startRunningWith(new String[0], name, args);
    }

    /** Starts the agent as startWith does and waits until it runs as startRunning does. */
    public static AgentHarness startRunningWith(String[] javaOptions, String name,
                                                String... args) throws Exception
    {
        AgentHarness a = startWith(javaOptions, name, args);
        if (!Objects.equals(4, await(60, 4, AgentHarness::agentStatus)))
        {
            a.kill();
            fail("agent_status 4; log:\n" + a.log());
        }
        return a;
    }

    /** Waits up to 30 s for the log file to hold text; asserts it does. */
    public void awaitLog(String text) throws Exception
    {
        assertEquals(true, await(30, true, () -> log().contains(text)), text + "; log:\n" + log());
    }

    /** Waits up to 60 s for the queue to hold n messages; asserts it does. */
    public void awaitCount(String queue, long n) throws Exception
    {
        assertEquals(n, await(60, n, () -> count(queue)), queue + "; log:\n" + log());
    }

    /** Returns the agent's log file as it is now. */
    public String log() throws Exception
    {
        return logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()),
                                             StandardCharsets.UTF_8) : "";
    }

    /** Waits up to seconds for the agent to end and returns its exit code; -1 if it runs on. */
    public int waitForExit(int seconds) throws Exception
    {
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    /** Kills the agent (kill -9) if it still runs. */
    public void kill() throws Exception
    {
        process.destroyForcibly().waitFor();
    }
}

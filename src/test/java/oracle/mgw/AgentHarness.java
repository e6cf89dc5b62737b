package oracle.mgw;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The agent run as the README runs it, against the repository database that stubs/db.sh sets
 * up: settings from the system properties mgw.db.name, mgw.db.user, mgw.db.password,
 * mgw.db.host, mgw.db.port or the environment (MGW_DB_NAME...), with db.sh's defaults; the
 * repository seen through plain SQL, as a user sees it in psql.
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

    /** Waits up to seconds for the gateway row's agent_status to be status; false if not. */
    public boolean waitForStatus(int status, int seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (agentStatus() != status)
        {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(200);
        }
        return true;
    }

    /** Waits up to seconds for the log file to hold text; false if not. */
    public boolean waitForLog(String text, int seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!log().contains(text))
        {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(200);
        }
        return true;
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

/*
 * Stand-in machinery for the database client libraries (oracle.jdbc and friends) over
 * PostgreSQL: the connections of the stand-in driver, which hand plain SQL to a PostgreSQL
 * connection and PL/SQL blocks to the stand-in's Java procedures.
 */
package standin.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

/**
 * One connection of the stand-in driver: an OracleConnection (a dynamic proxy) over a PostgreSQL
 * connection.
 * <ul>
 * <li>prepareCall, and prepareStatement of a text beginning with BEGIN, DECLARE or {, give an
 *     OracleCallableStatement that runs the block's Java procedure (PlsqlCall); other
 *     prepareStatement and createStatement calls give PostgreSQL's statements (as
 *     OraclePreparedStatement / Statement).</li>
 * <li>Once closed, every call but close and isClosed fails with error 17008.</li>
 * <li>A PostgreSQL error that means the session is lost comes back as error 3113 or 1089
 *     (DbErrors.fromPostgres).</li>
 * <li>A failed statement undoes only its own work, not the transaction (the PostgreSQL
 *     connection saves a savepoint before each statement).</li>
 * </ul>
 */
public class DbConnection implements InvocationHandler
{
  private static final Pattern URL =
    Pattern.compile("jdbc:oracle:(thin|oci8):@(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern PLSQL =
    Pattern.compile("\\s*(BEGIN|DECLARE|\\{).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final Connection       m_pg;
  private final String           m_pgUrl;
  private final OracleConnection m_proxy;
  private volatile boolean       m_closed;
  /** the connection properties (user, password), for openAutonomous */
  private Properties             m_props;

  private DbConnection(Connection pg, String pgUrl)
  {
    m_pg = pg;
    m_pgUrl = pgUrl;
    m_proxy = (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                                                        new Class[] { OracleConnection.class },
                                                        this);
  }

  /**
   * Returns the PostgreSQL URL for a URL of the driver (<code>jdbc:oracle:thin:@</code> or
   * <code>jdbc:oracle:oci8:@</code> followed by host:port/db, or by nothing for the setting
   * <code>standin.db.default</code>), or null for any other URL.
   */
  public static String postgresUrl(String url)
  {
    if (url == null)
      return null;
    Matcher m = URL.matcher(url.trim());
    if (!m.matches())
      return null;
    String db = m.group(2).trim();
    if (db.length() == 0)
      db = System.getProperty("standin.db.default", "localhost:5432/mgw");
    return "jdbc:postgresql://" + db;
  }

  /**
   * Opens a PostgreSQL connection to pgUrl with the properties info ("user", "password") and
   * returns it as an OracleConnection.
   */
  public static OracleConnection open(String pgUrl, Properties info) throws SQLException
  {
    Properties props = new Properties();
    if (info != null)
      props.putAll(info);
    props.setProperty("autosave", "always");
    Connection pg;
    try
    {
      pg = new org.postgresql.Driver().connect(pgUrl, props);
    }
    catch (SQLException e)
    {
      throw DbErrors.fromPostgres(e);
    }
    DbConnection conn = new DbConnection(pg, pgUrl);
    conn.m_props = props;
    return conn.m_proxy;
  }

  /** Returns the PostgreSQL connection. */
  Connection pg()
  {
    return m_pg;
  }

  /**
   * Opens another PostgreSQL connection to the same database as the same user, in auto-commit
   * mode, for work outside the caller's transaction; the caller closes it.
   */
  Connection openAutonomous() throws SQLException
  {
    try
    {
      return new org.postgresql.Driver().connect(m_pgUrl, m_props);
    }
    catch (SQLException e)
    {
      throw DbErrors.fromPostgres(e);
    }
  }

  /** Returns the connection as the project sees it. */
  OracleConnection proxy()
  {
    return m_proxy;
  }

  /** Fails with error 17008 when the connection is closed. */
  void checkOpen() throws SQLException
  {
    if (m_closed || m_pg.isClosed())
      throw DbErrors.closedConnection();
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    if (method.getDeclaringClass() == Object.class)
      return objectMethod(proxy, method, args, "stand-in connection "
                          + Integer.toHexString(System.identityHashCode(proxy)) + " to " + m_pgUrl);
    if (name.equals("isClosed"))
      return Boolean.valueOf(m_closed || m_pg.isClosed());
    if (name.equals("close"))
    {
      m_closed = true;
      return delegate(method, args);
    }
    checkOpen();
    if (name.equals("setImplicitCachingEnabled") || name.equals("setStatementCacheSize"))
      return null;
    if (name.equals("prepareCall")
        || (name.equals("prepareStatement") && PLSQL.matcher((String) args[0]).matches()))
      return PlsqlCall.create(this, (String) args[0]);
    if (name.equals("prepareStatement"))
      return DbStatement.wrap(this, (Statement) delegate(method, args),
                              OraclePreparedStatement.class);
    if (name.equals("createStatement"))
      return DbStatement.wrap(this, (Statement) delegate(method, args), Statement.class);
    return delegate(method, args);
  }

  /** An Object method of proxy: equals is identity, hashCode the identity hash, toString text. */
  static Object objectMethod(Object proxy, Method method, Object[] args, String text)
  {
    if (method.getName().equals("equals"))
      return Boolean.valueOf(proxy == args[0]);
    if (method.getName().equals("hashCode"))
      return Integer.valueOf(System.identityHashCode(proxy));
    return text;
  }

  /** Calls method on the PostgreSQL connection. */
  private Object delegate(Method method, Object[] args) throws Throwable
  {
    return call(m_pg, method, args);
  }

  /**
   * Calls method on target, throwing what it throws; a PostgreSQL error is first given its
   * database number (DbErrors.fromPostgres).
   */
  static Object call(Object target, Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getCause();
      if (t instanceof SQLException)
        throw DbErrors.fromPostgres((SQLException) t);
      throw t;
    }
  }
}

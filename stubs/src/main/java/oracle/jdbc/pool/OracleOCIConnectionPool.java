/*
 * Stand-in for the database client class OracleOCIConnectionPool (the vendor's client library is
 * not used here): the connection pool the project shares between its database links, over the
 * stand-in driver. It keeps no idle connections: each getConnection opens one, and close closes
 * the connections still open.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import standin.db.DbErrors;

/**
 * A pool of connections for one URL, user and password, with its limits.
 */
public class OracleOCIConnectionPool extends OracleDataSource
{
  /** Pool setting: the least number of connections. */
  public static final String CONNPOOL_MIN_LIMIT = "connpool_min_limit";
  /** Pool setting: the greatest number of connections. */
  public static final String CONNPOOL_MAX_LIMIT = "connpool_max_limit";
  /** Pool setting: the number of connections opened at a time. */
  public static final String CONNPOOL_INCREMENT = "connpool_increment";

  private final Vector m_conns = new Vector();
  private Properties   m_config = new Properties();
  private boolean      m_closed;

  /**
   * Makes the pool for url, user and password, with the pool settings in info (see
   * setPoolConfig).
   */
  public OracleOCIConnectionPool(String user, String password, String url, Properties info)
    throws SQLException
  {
    m_user = user;
    m_password = password;
    m_url = url;
    if (info != null)
      setPoolConfig(info);
  }

  /**
   * Sets the pool settings CONNPOOL_MIN_LIMIT, CONNPOOL_MAX_LIMIT and CONNPOOL_INCREMENT
   * (numbers as strings; a setting not given keeps its value).
   *
   * (The stand-in opens a connection per getConnection, so the limits bound nothing.)
   *
   * @throws SQLException 17068 when a setting is not a number
   */
  public synchronized void setPoolConfig(Properties info) throws SQLException
  {
    Properties config = new Properties();
    config.putAll(m_config);
    config.putAll(info);
    checkNumber(config, CONNPOOL_MIN_LIMIT);
    checkNumber(config, CONNPOOL_MAX_LIMIT);
    checkNumber(config, CONNPOOL_INCREMENT);
    m_config = config;
  }

  /** Fails with error 17068 when the setting key of config is given and is not a number. */
  private static void checkNumber(Properties config, String key) throws SQLException
  {
    String v = config.getProperty(key);
    if (v == null)
      return;
    try
    {
      if (Integer.parseInt(v.trim()) >= 0)
        return;
    }
    catch (NumberFormatException e)
    {
    }
    throw DbErrors.ora(17068, "Invalid argument(s) in call: " + key + "=" + v);
  }

  /** Opens a connection of the pool; error 17008 once the pool is closed. */
  public synchronized Connection getConnection() throws SQLException
  {
    if (m_closed)
      throw DbErrors.closedConnection();
    for (Iterator it = m_conns.iterator(); it.hasNext();)
      if (((Connection) it.next()).isClosed())
        it.remove();
    Connection conn = super.getConnection();
    m_conns.add(conn);
    return conn;
  }

  /** Closes the pool and the connections it opened that are still open. */
  public synchronized void close() throws SQLException
  {
    m_closed = true;
    SQLException first = null;
    for (Iterator it = m_conns.iterator(); it.hasNext();)
    {
      try
      {
        ((Connection) it.next()).close();
      }
      catch (SQLException e)
      {
        if (first == null)
          first = e;
      }
    }
    m_conns.clear();
    if (first != null)
      throw first;
  }
}

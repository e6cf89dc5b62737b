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
  }

  /**
   * Takes the pool settings CONNPOOL_MIN_LIMIT, CONNPOOL_MAX_LIMIT and CONNPOOL_INCREMENT. The
   * stand-in opens a connection per getConnection, so the settings bound nothing and are not
   * kept.
   */
  public void setPoolConfig(Properties info) throws SQLException
  {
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

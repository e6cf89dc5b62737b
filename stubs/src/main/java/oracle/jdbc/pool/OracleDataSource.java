/*
 * Stand-in for the database client class OracleDataSource (the vendor's client library is not
 * used here): a DataSource that opens connections through the stand-in driver
 * (oracle.jdbc.OracleDriver) over PostgreSQL.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;

import standin.db.DbErrors;

/**
 * A data source for one URL, user and password.
 */
public class OracleDataSource implements DataSource
{
  protected String    m_url;
  protected String    m_user;
  protected String    m_password;
  private PrintWriter m_logWriter;
  private int         m_loginTimeout;

  /** Opens a connection with the data source's user and password. */
  public Connection getConnection() throws SQLException
  {
    return getConnection(m_user, m_password);
  }

  /**
   * Opens a connection with user and password.
   *
   * @throws SQLException 17067 when the URL is not one of the driver's
   */
  public Connection getConnection(String user, String password) throws SQLException
  {
    Properties info = new Properties();
    if (user != null)
      info.setProperty("user", user);
    if (password != null)
      info.setProperty("password", password);
    Connection conn = new OracleDriver().connect(m_url, info);
    if (conn == null)
      throw DbErrors.ora(17067, "Invalid Oracle URL specified: " + m_url);
    return conn;
  }

  /** Returns the data source's URL. */
  public String getURL() throws SQLException
  {
    return m_url;
  }

  public PrintWriter getLogWriter()
  {
    return m_logWriter;
  }

  public void setLogWriter(PrintWriter out)
  {
    m_logWriter = out;
  }

  public void setLoginTimeout(int seconds)
  {
    m_loginTimeout = seconds;
  }

  public int getLoginTimeout()
  {
    return m_loginTimeout;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("the stand-in data source does not log");
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("not a wrapper for " + iface.getName());
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    return iface.isInstance(this);
  }
}

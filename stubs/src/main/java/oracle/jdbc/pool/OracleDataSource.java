/*
 * Stand-in for the database client class OracleDataSource (the vendor's client library is not
 * used here): a DataSource that opens connections through the stand-in driver
 * (oracle.jdbc.OracleDriver) over PostgreSQL.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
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
  protected String m_url;
  protected String m_user;
  protected String m_password;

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

  // the members of DataSource the project does not call

  public PrintWriter getLogWriter()
  {
    throw new UnsupportedOperationException();
  }

  public void setLogWriter(PrintWriter out)
  {
    throw new UnsupportedOperationException();
  }

  public void setLoginTimeout(int seconds)
  {
    throw new UnsupportedOperationException();
  }

  public int getLoginTimeout()
  {
    throw new UnsupportedOperationException();
  }

  public Logger getParentLogger()
  {
    throw new UnsupportedOperationException();
  }

  public <T> T unwrap(Class<T> iface)
  {
    throw new UnsupportedOperationException();
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    throw new UnsupportedOperationException();
  }
}

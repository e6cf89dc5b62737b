/*
 * Stand-in for the database client class OracleDriver (the vendor's JDBC driver is not used
 * here): a JDBC driver that takes the project's database URLs and opens PostgreSQL connections
 * to the same host, port and database (see standin.db.DbConnection).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import standin.db.DbConnection;

/**
 * The driver for <code>jdbc:oracle:thin:@&lt;host:port/db&gt;</code> and
 * <code>jdbc:oracle:oci8:@&lt;host:port/db&gt;</code>. An empty &lt;host:port/db&gt; means the
 * setting <code>standin.db.default</code> (system property; default
 * <code>localhost:5432/mgw</code>). The connections are OracleConnections.
 */
public class OracleDriver implements Driver
{
  /**
   * Opens a connection for url with the properties "user" and "password"; null when url is not
   * one this driver takes.
   */
  public Connection connect(String url, Properties info) throws SQLException
  {
    String pgUrl = DbConnection.postgresUrl(url);
    if (pgUrl == null)
      return null;
    return DbConnection.open(pgUrl, info);
  }

  public boolean acceptsURL(String url)
  {
    return DbConnection.postgresUrl(url) != null;
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[] { new DriverPropertyInfo("user", info == null ? null
                                                                 : info.getProperty("user")),
                                      new DriverPropertyInfo("password", null) };
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("the stand-in driver does not log");
  }
}

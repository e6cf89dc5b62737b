package oracle.mgw.drivers.aq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleDriver;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;

/**                               
 * This class manages JDBC connections to a database for the AQ driver.
 *                              
 */
public class AQConnectionMgr
{
  // This identifies the network transport used for the OCI protocol
  //
  public static final String OCI_PROTOCOL_URL = "jdbc:oracle:oci8:@";

  // This identifies the network transport used for the THIN programmatic
  // environment JDBC implementation.
  //
  public static final String THIN_PROTOCOL_URL = "jdbc:oracle:thin:@";

  /**
   * Static flag to indicate whether or not we've registered the driver 
   */
  private static boolean s_registered = false;


  /**                         
   * Open a JDBC connection with auto-commit turned off.
   */
  static Connection getConnection(int connType, String database, 
                                  String username, String password)
    throws GatewayException
  {

    Connection conn = null;
    String connStr = null;
    // An invalid connection type fails here with error 201, before the driver is registered or any
    // connection is tried.
    connStr = getConnectionURL(connType, database);

    // Register the driver once for all time.
    //
    try
    {
      registerDriver();
      conn = DriverManager.getConnection(
               connStr, username, password);
    }
    catch (SQLException sqlE)
    {
      throw MgwUtil.GatewayException(sqlE, 241, 
                                     String.valueOf(sqlE.getErrorCode()), connStr);
    }

    try
    {
      // With auto-commit off, every caller must commit or roll back its own work.
      conn.setAutoCommit(false);
    }
    catch (SQLException sqlE)
    {
      throw MgwUtil.GatewayException(sqlE, 243, 
                                     String.valueOf(sqlE.getErrorCode()));
    }


    return conn;
  }


  public static String getConnectionURL(int connType, String database)
    throws GatewayException
  {
    String url = null;
    // 1 = OCI, 2 = THIN
    if (1 == connType)
    {
      url = OCI_PROTOCOL_URL;
      // A null database gives the bare prefix, for example "jdbc:oracle:thin:@".
      if (null != database)
        url = url + database;
    }
    else if (2 == connType)
    {
      url = THIN_PROTOCOL_URL;
      if (null != database)
        url = url + database;
    }
    else
      throw MgwUtil.GatewayException(null, 201, 
                                     "invalid connection type: " + connType);

    return url;
  }


  /**
   * Registers the Oracle JDBC driver with the DriverManager, once only.
   *
   * @exception SQLException Thrown if the driver cannot be registered.
   */
  private static void registerDriver() throws SQLException
  {
    // Synchronize on the class so that concurrent callers register the
    // driver only once.
    //
    synchronized ( AQConnectionMgr.class )
    {
      // The flag is set only after registration succeeds, so a failed attempt is retried on the
      // next call. It is read and written only under the class lock.
      if( !s_registered )
      {
        DriverManager.registerDriver( new OracleDriver() );
        s_registered = true;
      }
    }
  }

} // End class AQConnectionMgr

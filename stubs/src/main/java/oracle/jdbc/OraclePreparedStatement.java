/*
 * Stand-in for the database client interface OraclePreparedStatement (the vendor's client
 * library is not used here): the prepared statements of the stand-in driver's connections.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A prepared statement of the stand-in database.
 */
public interface OraclePreparedStatement extends PreparedStatement
{
  /**
   * Keeps this statement out of the driver's statement cache. The stand-in keeps no statement
   * cache, so this changes nothing.
   */
  void setDisableStmtCaching(boolean disable) throws SQLException;
}

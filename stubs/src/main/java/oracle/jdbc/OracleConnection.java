/*
 * Stand-in for the database client interface OracleConnection (the vendor's client library is
 * not used here): the connections the stand-in driver (OracleDriver) opens over PostgreSQL.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection to the stand-in database. Plain SQL goes to PostgreSQL as written; PL/SQL blocks
 * run as the stand-in's Java procedures (see standin.db.Plsql).
 */
public interface OracleConnection extends Connection
{
  /**
   * Turns the driver's statement cache on or off. The stand-in keeps no statement cache, so
   * this changes nothing.
   */
  void setImplicitCachingEnabled(boolean enabled) throws SQLException;

  /**
   * Sets the size of the driver's statement cache. The stand-in keeps no statement cache, so
   * this changes nothing.
   */
  void setStatementCacheSize(int size) throws SQLException;
}

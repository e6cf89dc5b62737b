/*
 * Stand-in for the database client interface ORAData (the vendor's client library is not used
 * here): a Java class that maps a SQL object or collection type turns itself into a Datum.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A Java object that can be written as a SQL value.
 */
public interface ORAData
{
  /**
   * Returns the SQL value (a STRUCT or ARRAY) for this object, made for the connection c.
   */
  Datum toDatum(Connection c) throws SQLException;
}

/*
 * Stand-in for the database client interface ORADataFactory (the vendor's client library is not
 * used here): builds the Java object for a SQL object or collection value read back from the
 * stand-in database.
 */
package oracle.sql;

import java.sql.SQLException;

/**
 * Makes ORAData objects from SQL values.
 */
public interface ORADataFactory
{
  /**
   * Returns the Java object for d, a value of SQL type code sqlType (2002 object, 2003
   * collection); d is null for a SQL NULL.
   */
  ORAData create(Datum d, int sqlType) throws SQLException;
}

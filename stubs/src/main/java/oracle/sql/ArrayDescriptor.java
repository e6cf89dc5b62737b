/*
 * Stand-in for the database client class ArrayDescriptor (the vendor's client library is not used
 * here): describes a SQL collection type of the stand-in's type catalogue
 * (standin.db.TypeCatalog).
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

import standin.db.TypeCatalog;

/**
 * A collection type of the catalogue.
 */
public class ArrayDescriptor
{
  private ArrayDescriptor()
  {
  }

  /**
   * Returns the descriptor of the collection type name.
   *
   * @throws SQLException 17074 when the catalogue has no such collection type
   */
  public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException
  {
    TypeCatalog.collectionType(name);
    return new ArrayDescriptor();
  }
}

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
 * The name and element type of a collection type.
 */
public class ArrayDescriptor
{
  private final TypeCatalog.Type m_type;

  private ArrayDescriptor(TypeCatalog.Type type)
  {
    m_type = type;
  }

  /**
   * Returns the descriptor of the collection type name.
   *
   * @throws SQLException 17074 when the catalogue has no such collection type
   */
  public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException
  {
    return new ArrayDescriptor(TypeCatalog.collectionType(name));
  }

  /** Returns the collection type name. */
  public String getName()
  {
    return m_type.getName();
  }

  /** Returns the SQL type code of the elements (java.sql.Types). */
  public int getBaseType()
  {
    return m_type.getElementCode();
  }

  /** Returns the element type name for object elements, null for scalar elements. */
  public String getBaseName()
  {
    return m_type.getElementTypeName();
  }
}

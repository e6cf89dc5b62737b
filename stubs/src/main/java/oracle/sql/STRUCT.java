/*
 * Stand-in for the database client class STRUCT (the vendor's client library is not used here):
 * a value of a SQL object type of the stand-in database, holding its attributes as Java values
 * in the order of the stand-in's type catalogue (standin.db.TypeCatalog).
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

import standin.db.TypeCatalog;

/**
 * An object value: its type name (upper case, schema-qualified), the connection it belongs to,
 * and its attributes. Attribute values are of the class that their SQL code gives (see
 * TypeCatalog); nested objects and collections are STRUCT and ARRAY values. A STRUCT does not
 * change once made.
 */
public class STRUCT extends Datum
{
  private final String     m_typeName;
  private final Connection m_conn;
  private final Object[]   m_attrs;

  /**
   * Makes a value of the catalogued object type typeName from its attributes in catalogue
   * order; each attribute is converted to the class its SQL code gives.
   *
   * @throws SQLException 17074 for a type the catalogue does not know, 17049 when the number of
   *         attributes differs from the type's, 17059 for an attribute value that does not
   *         convert
   */
  public STRUCT(String typeName, Connection conn, Object[] attributes) throws SQLException
  {
    TypeCatalog.Type type = TypeCatalog.objectType(typeName);
    m_typeName = type.getName();
    m_conn = conn;
    m_attrs = type.toAttributes(attributes, conn);
  }

  /** Returns the SQL type name, e.g. <code>SYS.MGW_NOTIF_MSG</code>. */
  public String getSQLTypeName()
  {
    return m_typeName;
  }

  /** Returns the connection this value was made for or read over. */
  public Connection getJavaSqlConnection()
  {
    return m_conn;
  }

  /** Returns a copy of the attribute values, in catalogue order. */
  public Object[] getAttributes()
  {
    return m_attrs.clone();
  }

  /** Returns the attribute at index (0-based, catalogue order). */
  public Object getAttribute(int index)
  {
    return m_attrs[index];
  }
}

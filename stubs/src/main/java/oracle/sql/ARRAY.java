/*
 * Stand-in for the database client class ARRAY (the vendor's client library is not used here):
 * a value of a SQL collection type of the stand-in database, holding its elements as Java values
 * (STRUCT values for object elements) as the stand-in's type catalogue (standin.db.TypeCatalog)
 * gives them.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

import standin.db.TypeCatalog;

/**
 * A collection value: its type name (upper case, schema-qualified) and its elements. An ARRAY
 * does not change once made.
 */
public class ARRAY extends Datum
{
  private final TypeCatalog.Type m_type;
  private final Object[]         m_elems;

  /**
   * Makes a value of the catalogued collection type typeName; each element is converted to the
   * class of the element type. A null elements array makes an empty collection.
   *
   * @throws SQLException 17074 for a type the catalogue does not know, 17059 for an element
   *         that does not convert
   */
  public ARRAY(String typeName, Connection conn, Object[] elements) throws SQLException
  {
    m_type = TypeCatalog.collectionType(typeName);
    m_elems = m_type.toElements(elements, conn);
  }

  /** Returns the SQL type name, e.g. <code>SYS.MGW_PROPERTIES</code>. */
  public String getSQLTypeName()
  {
    return m_type.getName();
  }

  /** Returns a copy of the elements. */
  public Object[] getArray()
  {
    return m_elems.clone();
  }

  /** Returns the SQL type code of the elements (java.sql.Types). */
  public int getBaseType()
  {
    return m_type.getElementCode();
  }
}

/*
 * Stand-in for the database client class MutableStruct (the vendor's client library is not used
 * here): the attribute store of the project's sqlj object classes, converting between their
 * Java values and the stand-in database's STRUCT values.
 */
package oracle.jpub.runtime;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.sql.Datum;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

import standin.db.DbErrors;

/**
 * The attributes of one object, in the order of its SQL type. An object or collection attribute
 * read from a STRUCT is turned into a Java object by the factory given for it the first time it
 * is read, and that object is kept (changes made to it are written by toDatum).
 */
public class MutableStruct
{
  private final Object[]         m_values;
  private final int[]            m_sqlTypes;
  private final ORADataFactory[] m_factories;

  /**
   * Makes the store over attrs (used as it is), with the SQL code of each attribute and the
   * factory of each object or collection attribute (null entries elsewhere).
   */
  public MutableStruct(Object[] attrs, int[] sqlTypes, ORADataFactory[] factories)
  {
    m_values = attrs;
    m_sqlTypes = sqlTypes;
    m_factories = factories;
  }

  /**
   * Makes the store from the attributes of s.
   *
   * @throws SQLException 17049 when s does not have one attribute per SQL code
   */
  public MutableStruct(STRUCT s, int[] sqlTypes, ORADataFactory[] factories) throws SQLException
  {
    m_values = s.getAttributes();
    if (m_values.length != sqlTypes.length)
      throw DbErrors.ora(17049, "Inconsistent java and sql object types: "
                         + s.getSQLTypeName() + " has " + m_values.length
                         + " attributes, the Java class " + sqlTypes.length);
    m_sqlTypes = sqlTypes;
    m_factories = factories;
  }

  /**
   * Returns attribute i (0-based): an Integer, BigDecimal, String, byte[], Timestamp, CLOB or
   * BLOB as its SQL code gives, or for an object or collection the factory's Java object (the
   * STRUCT or ARRAY itself when no factory was given).
   */
  public Object getAttribute(int i) throws SQLException
  {
    Object v = m_values[i];
    int code = m_sqlTypes[i];
    if (v instanceof Datum && (code == Types.STRUCT || code == Types.ARRAY)
        && m_factories[i] != null)
    {
      v = m_factories[i].create((Datum) v, code);
      m_values[i] = v;
    }
    return v;
  }

  /** Sets attribute i (0-based); objects and collections are given as their Java objects. */
  public void setAttribute(int i, Object v)
  {
    m_values[i] = v;
  }

  /** Returns the STRUCT of SQL type typeName holding these attributes, made for c. */
  public Datum toDatum(Connection c, String typeName) throws SQLException
  {
    return new STRUCT(typeName, c, m_values.clone());
  }
}

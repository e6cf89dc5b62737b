/*
 * Stand-in for the database client class MutableArray (the vendor's client library is not used
 * here): the element store of the project's sqlj collection classes, converting between their
 * Java elements and the stand-in database's ARRAY values.
 */
package oracle.jpub.runtime;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;

import standin.db.TypeCatalog;

/**
 * The elements of one collection. Element indexes are 0-based. An object element read from an
 * ARRAY is turned into a Java object by the factory the first time it is read, and that object
 * is kept (changes made to it are written by toDatum).
 */
public class MutableArray
{
  private final int            m_sqlType;
  private final ORADataFactory m_factory;
  private final Vector         m_elems = new Vector();
  /** the collection type, once known (read from an ARRAY or written by toDatum) */
  private String               m_typeName;

  /**
   * Makes the store with the elements of elems (none when elems is null); sqlType is the SQL
   * code of the elements, factory makes the Java objects of object elements (null for scalar
   * elements).
   */
  public MutableArray(int sqlType, Object[] elems, ORADataFactory factory)
  {
    m_sqlType = sqlType;
    m_factory = factory;
    if (elems != null)
      for (int i = 0; i < elems.length; i++)
        m_elems.add(elems[i]);
  }

  /** Makes the store with the elements of a. */
  public MutableArray(int sqlType, ARRAY a, ORADataFactory factory)
  {
    this(sqlType, a.getArray(), factory);
    m_typeName = a.getSQLTypeName();
  }

  /** Returns the number of elements. */
  public int length()
  {
    return m_elems.size();
  }

  /** Returns the SQL code of the elements. */
  public int getBaseType()
  {
    return m_sqlType;
  }

  /**
   * Returns the element type name of a collection of objects (null for scalar elements, and
   * while the collection type is not yet known).
   */
  public String getBaseTypeName() throws SQLException
  {
    return m_typeName == null ? null : TypeCatalog.collectionType(m_typeName).getElementTypeName();
  }

  /** Returns the descriptor of the collection type (null while it is not yet known). */
  public ArrayDescriptor getDescriptor() throws SQLException
  {
    return m_typeName == null ? null : ArrayDescriptor.createDescriptor(m_typeName, null);
  }

  /** Fills a with the elements from the first on, and returns a. */
  public Object[] getObjectArray(Object[] a) throws SQLException
  {
    return getObjectArray(0, a);
  }

  /** Fills a with the elements from index on (as many as fit and exist), and returns a. */
  public Object[] getObjectArray(long index, Object[] a) throws SQLException
  {
    for (int i = 0; i < a.length && index + i < m_elems.size(); i++)
      a[i] = getObjectElement(index + i);
    return a;
  }

  /** Returns how many elements there are from index on, at most count. */
  public int sliceLength(long index, int count)
  {
    return (int) Math.max(0, Math.min(count, m_elems.size() - index));
  }

  /** Replaces all elements with those of a. */
  public void setObjectArray(Object[] a)
  {
    m_elems.clear();
    if (a != null)
      for (int i = 0; i < a.length; i++)
        m_elems.add(a[i]);
  }

  /** Sets the elements from index on to those of a, growing the collection as needed. */
  public void setObjectArray(Object[] a, long index)
  {
    for (int i = 0; i < a.length; i++)
      setObjectElement(a[i], index + i);
  }

  /**
   * Returns element index: the factory's Java object for an object element, else the value
   * (Integer, BigDecimal, String, byte[], Timestamp...).
   */
  public Object getObjectElement(long index) throws SQLException
  {
    Object v = m_elems.get((int) index);
    if (v instanceof Datum && (m_sqlType == Types.STRUCT || m_sqlType == Types.ARRAY)
        && m_factory != null)
    {
      v = m_factory.create((Datum) v, m_sqlType);
      m_elems.set((int) index, v);
    }
    return v;
  }

  /** Sets element index, growing the collection with null elements as needed. */
  public void setObjectElement(Object v, long index)
  {
    while (m_elems.size() <= index)
      m_elems.add(null);
    m_elems.set((int) index, v);
  }

  /** Returns the ARRAY of collection type typeName holding these elements, made for c. */
  public Datum toDatum(Connection c, String typeName) throws SQLException
  {
    m_typeName = typeName;
    return new ARRAY(typeName, c, m_elems.toArray());
  }
}

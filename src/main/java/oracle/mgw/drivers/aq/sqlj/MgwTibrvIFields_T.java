package oracle.mgw.drivers.aq.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Java mapping of the collection type SYS.MGW_TIBRV_IFIELDS_T, whose elements are
 * SYS.MGW_TIBRV_IFIELD_T values (the fields of a SYS.MGW_TIBRV_MSG_T).
 */
public class MgwTibrvIFields_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_TIBRV_IFIELDS_T";
  public static final int _SQL_TYPECODE = 2003;

  MutableArray _array;

  private static final MgwTibrvIFields_T _MgwTibrvIFields_TFactory = new MgwTibrvIFields_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwTibrvIFields_TFactory; }

  /* constructors */
  public MgwTibrvIFields_T()
  { this((MgwTibrvIField_T[])null); }

  public MgwTibrvIFields_T(MgwTibrvIField_T[] a)
  { _array = new MutableArray(2002, a, MgwTibrvIField_T.getORADataFactory()); }

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _array.toDatum(c, _SQL_NAME); }

  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL collection maps to null, not to an empty array.
    if (d == null) return null;
    MgwTibrvIFields_T a = new MgwTibrvIFields_T();
    a._array = new MutableArray(2002, (ARRAY) d, MgwTibrvIField_T.getORADataFactory());
    return a;
  }

  public int length() throws SQLException
  { return _array.length(); }

  public MgwTibrvIField_T[] getArray() throws SQLException
  { return (MgwTibrvIField_T[]) _array.getObjectArray(new MgwTibrvIField_T[_array.length()]); }

}

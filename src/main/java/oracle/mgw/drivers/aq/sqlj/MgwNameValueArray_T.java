package oracle.mgw.drivers.aq.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Java mapping of the collection type SYS.MGW_NAME_VALUE_ARRAY_T, whose elements are
 * SYS.MGW_NAME_VALUE_T values (the header of a SYS.MGW_BASIC_MSG_T).
 */
public class MgwNameValueArray_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_NAME_VALUE_ARRAY_T";
  public static final int _SQL_TYPECODE = 2003;

  MutableArray _array;

  private static final MgwNameValueArray_T _MgwNameValueArray_TFactory = new MgwNameValueArray_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwNameValueArray_TFactory; }

  /* constructors */
  public MgwNameValueArray_T()
  { this((MgwNameValue_T[])null); }

  public MgwNameValueArray_T(MgwNameValue_T[] a)
  { _array = new MutableArray(2002, a, MgwNameValue_T.getORADataFactory()); }

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _array.toDatum(c, _SQL_NAME); }

  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL collection maps to null, not to an empty array.
    if (d == null) return null;
    MgwNameValueArray_T a = new MgwNameValueArray_T();
    a._array = new MutableArray(2002, (ARRAY) d, MgwNameValue_T.getORADataFactory());
    return a;
  }

  public int length() throws SQLException
  { return _array.length(); }

  public MgwNameValue_T[] getArray() throws SQLException
  { return (MgwNameValue_T[]) _array.getObjectArray(new MgwNameValue_T[_array.length()]); }

}

package oracle.mgw.drivers.aq.sqlj;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Java mapping of the collection type SYS.MGW_NUMBER_ARRAY_T, whose elements are NUMBER values
 * (the array values of a SYS.MGW_TIBRV_IFIELD_T).
 */
public class MgwNumberArray_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_NUMBER_ARRAY_T";
  public static final int _SQL_TYPECODE = 2003;

  MutableArray _array;

  private static final MgwNumberArray_T _MgwNumberArray_TFactory = new MgwNumberArray_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwNumberArray_TFactory; }

  /* constructors */
  public MgwNumberArray_T()
  { this((BigDecimal[])null); }

  /**
   * 2 is java.sql.Types.NUMERIC, the element type. The elements are plain BigDecimal values, so no
   * element factory is needed.
   */
  public MgwNumberArray_T(BigDecimal[] a)
  { _array = new MutableArray(2, a, null); }

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _array.toDatum(c, _SQL_NAME); }

  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL collection maps to null, not to an empty array.
    if (d == null) return null;
    MgwNumberArray_T a = new MgwNumberArray_T();
    a._array = new MutableArray(2, (ARRAY) d, null);
    return a;
  }

  public int length() throws SQLException
  { return _array.length(); }

  public BigDecimal[] getArray() throws SQLException
  { return (BigDecimal[]) _array.getObjectArray(new BigDecimal[_array.length()]); }

}

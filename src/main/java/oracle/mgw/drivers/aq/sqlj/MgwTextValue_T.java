/*
 * Wraps one SYS.MGW_TEXT_VALUE_T struct in a two-attribute MutableStruct, index 0 for the inline
 * string and index 1 for the CLOB. Getters and setters each touch one fixed index; create rebuilds
 * the wrapper from a fetched STRUCT via the shared factory instance, and toDatum converts it back
 * for binding.
 */
package oracle.mgw.drivers.aq.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Java mapping of SYS.MGW_TEXT_VALUE_T: a text value held either inline (small_value) or as a
 * CLOB (large_value). Only one of the two may be set.
 */
public class MgwTextValue_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_TEXT_VALUE_T";
  public static final int _SQL_TYPECODE = 2002;
  protected MutableStruct _struct;
  /**
   * 12 is VARCHAR for the small value, 2005 is CLOB for the large value.
   */
  private static int[] _sqlType = {12,2005};
  /**
   * Both attributes are built-in types, so no factory is registered in either slot.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[2];
  protected static final MgwTextValue_T _MgwTextValue_TFactory = new MgwTextValue_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwTextValue_TFactory; }
/* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[2], _sqlType, _factory); }
  public MgwTextValue_T() { _init_struct(true); }
  /**
   * MapProducerMsg_MgwBasicMsg supplies the string when its length is at most smallTextMaxLength()
   * and otherwise a CLOB from stringToClob, leaving the other argument null.
   */
  public MgwTextValue_T(String smallValue, CLOB largeValue) throws SQLException { _init_struct(true);
    setSmallValue(smallValue);
    setLargeValue(largeValue);
  }
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { return create(null, d, sqlType); }
  protected ORAData create(MgwTextValue_T o, Datum d, int sqlType) throws SQLException 
  {
    // A SQL NULL struct maps to null rather than an empty wrapper.
    if (d == null) return null;
    if (o == null) o = new MgwTextValue_T();
    // Any struct o already had is replaced by the fetched one.
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public String getSmallValue() throws SQLException
  { return (String) _struct.getAttribute(0); }
  public void setSmallValue(String smallValue) throws SQLException
  { _struct.setAttribute(0, smallValue); }

  public CLOB getLargeValue() throws SQLException
  { return (CLOB) _struct.getAttribute(1); }
  public void setLargeValue(CLOB largeValue) throws SQLException
  { _struct.setAttribute(1, largeValue); }

}

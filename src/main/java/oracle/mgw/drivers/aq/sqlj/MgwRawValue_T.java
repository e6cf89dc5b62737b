/*
 * Wraps one SYS.MGW_RAW_VALUE_T struct in a two-attribute MutableStruct, index 0 carrying the
 * inline bytes and index 1 the BLOB. The constructor sets both, create rebuilds the wrapper from a
 * fetched STRUCT through the shared factory instance, and toDatum converts it back for binding.
 */
package oracle.mgw.drivers.aq.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Java mapping of SYS.MGW_RAW_VALUE_T: a raw value held either inline (small_value) or as a
 * BLOB (large_value). Only one of the two may be set.
 */
public class MgwRawValue_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_RAW_VALUE_T";
  public static final int _SQL_TYPECODE = 2002;
  protected MutableStruct _struct;
  /**
   * -2 is RAW for the small value, 2004 is BLOB for the large value.
   */
  private static int[] _sqlType = {-2,2004};
  /**
   * Neither attribute is a user-defined type, so both factory slots remain null.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[2];
  protected static final MgwRawValue_T _MgwRawValue_TFactory = new MgwRawValue_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwRawValue_TFactory; }
/* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[2], _sqlType, _factory); }
  public MgwRawValue_T() { _init_struct(true); }
  /**
   * MapProducerMsg_MgwBasicMsg passes bytes here when the value is at most 2000 bytes and a BLOB
   * otherwise, with null in the other argument; a null byte array leaves both attributes null.
   */
  public MgwRawValue_T(byte[] smallValue, BLOB largeValue) throws SQLException { _init_struct(true);
    setSmallValue(smallValue);
    setLargeValue(largeValue);
  }
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { return create(null, d, sqlType); }
  protected ORAData create(MgwRawValue_T o, Datum d, int sqlType) throws SQLException 
  {
    // A SQL NULL struct yields null, not a wrapper with empty attributes.
    if (d == null) return null;
    if (o == null) o = new MgwRawValue_T();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public byte[] getSmallValue() throws SQLException
  { return (byte[]) _struct.getAttribute(0); }
  public void setSmallValue(byte[] smallValue) throws SQLException
  { _struct.setAttribute(0, smallValue); }

  public BLOB getLargeValue() throws SQLException
  { return (BLOB) _struct.getAttribute(1); }
  public void setLargeValue(BLOB largeValue) throws SQLException
  { _struct.setAttribute(1, largeValue); }

}

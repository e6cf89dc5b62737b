/*
 * Wraps one SYS.MGW_TIBRV_IFIELD_T struct in a ten-attribute MutableStruct, indices 0 to 9
 * following _sqlType. The only nested type is the number array at index 4, so the static block
 * registers MgwNumberArray_T's factory in that slot; a fetched field then carries a
 * MgwNumberArray_T there. MgwTibrvIFields_T uses this class's factory to turn each collection
 * element into an instance, and toDatum converts one back for binding.
 */
package oracle.mgw.drivers.aq.sqlj;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Java mapping of SYS.MGW_TIBRV_IFIELD_T, one field of a SYS.MGW_TIBRV_MSG_T: name, field id, the
 * Rendezvous field type code, and the value in the slot that the type selects. A large text or
 * raw value is held in the message's CLOB or BLOB slot 1-3 named by clob_index or blob_index.
 */
public class MgwTibrvIField_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_TIBRV_IFIELD_T";
  public static final int _SQL_TYPECODE = 2002;
  protected MutableStruct _struct;
  /**
   * name 12, id 4, field_type 4, number_value 2 NUMERIC, number_array_value 2003 (needs the
   * factory below), text_value 12, raw_value -2, date_value 91 (read back as Timestamp),
   * clob_index 4, blob_index 4.
   */
  private static int[] _sqlType = {12,4,4,2,2003,12,-2,91,4,4};
  /**
   * One factory slot per attribute; the slots left null belong to built-in types.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[10];
  static
  {
    // This entry is what lets MutableStruct build a MgwNumberArray_T for index 4, the type
    // getNumberArrayValue casts to.
    _factory[4] = MgwNumberArray_T.getORADataFactory();
  }
  /**
   * Static initializers run in textual order, so _factory is already filled when this instance is
   * constructed.
   */
  protected static final MgwTibrvIField_T _MgwTibrvIField_TFactory = new MgwTibrvIField_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwTibrvIField_TFactory; }
/* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[10], _sqlType, _factory); }
  public MgwTibrvIField_T() { _init_struct(true); }
  /**
   * Each of the ten attributes is set from its argument, so any argument passed as null leaves
   * that attribute SQL NULL.
   */
  public MgwTibrvIField_T(String name, Integer id, Integer fieldType, BigDecimal numberValue, MgwNumberArray_T numberArrayValue, String textValue, byte[] rawValue, java.sql.Timestamp dateValue, Integer clobIndex, Integer blobIndex) throws SQLException { _init_struct(true);
    setName(name);
    setId(id);
    setFieldType(fieldType);
    setNumberValue(numberValue);
    setNumberArrayValue(numberArrayValue);
    setTextValue(textValue);
    setRawValue(rawValue);
    setDateValue(dateValue);
    setClobIndex(clobIndex);
    setBlobIndex(blobIndex);
  }
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { return create(null, d, sqlType); }
  protected ORAData create(MgwTibrvIField_T o, Datum d, int sqlType) throws SQLException 
  {
    // A SQL NULL element maps to null.
    if (d == null) return null;
    if (o == null) o = new MgwTibrvIField_T();
    // The fetched STRUCT replaces any struct o held and reuses the same type and factory tables,
    // so index 4 again comes back as a MgwNumberArray_T.
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public String getName() throws SQLException
  { return (String) _struct.getAttribute(0); }
  public void setName(String name) throws SQLException
  { _struct.setAttribute(0, name); }

  public Integer getId() throws SQLException
  { return (Integer) _struct.getAttribute(1); }
  public void setId(Integer id) throws SQLException
  { _struct.setAttribute(1, id); }

  public Integer getFieldType() throws SQLException
  { return (Integer) _struct.getAttribute(2); }
  public void setFieldType(Integer fieldType) throws SQLException
  { _struct.setAttribute(2, fieldType); }

  public BigDecimal getNumberValue() throws SQLException
  { return (BigDecimal) _struct.getAttribute(3); }
  public void setNumberValue(BigDecimal numberValue) throws SQLException
  { _struct.setAttribute(3, numberValue); }

  public MgwNumberArray_T getNumberArrayValue() throws SQLException
  { return (MgwNumberArray_T) _struct.getAttribute(4); }
  public void setNumberArrayValue(MgwNumberArray_T numberArrayValue) throws SQLException
  { _struct.setAttribute(4, numberArrayValue); }

  public String getTextValue() throws SQLException
  { return (String) _struct.getAttribute(5); }
  public void setTextValue(String textValue) throws SQLException
  { _struct.setAttribute(5, textValue); }

  public byte[] getRawValue() throws SQLException
  { return (byte[]) _struct.getAttribute(6); }
  public void setRawValue(byte[] rawValue) throws SQLException
  { _struct.setAttribute(6, rawValue); }

  public java.sql.Timestamp getDateValue() throws SQLException
  { return (java.sql.Timestamp) _struct.getAttribute(7); }
  public void setDateValue(java.sql.Timestamp dateValue) throws SQLException
  { _struct.setAttribute(7, dateValue); }

  /**
   * The value at index 8 is a slot number in the enclosing MgwTibrvMsg_T, not a position in this
   * struct.
   */
  public Integer getClobIndex() throws SQLException
  { return (Integer) _struct.getAttribute(8); }
  public void setClobIndex(Integer clobIndex) throws SQLException
  { _struct.setAttribute(8, clobIndex); }

  public Integer getBlobIndex() throws SQLException
  { return (Integer) _struct.getAttribute(9); }
  public void setBlobIndex(Integer blobIndex) throws SQLException
  { _struct.setAttribute(9, blobIndex); }

}

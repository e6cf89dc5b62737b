/*
 * Wraps one SYS.MGW_NAME_VALUE_T struct in a MutableStruct of seven attributes, indexed 0 to 6 in
 * the order of _sqlType, and each getter and setter reads or writes one fixed index. toDatum
 * converts the struct for binding, and the shared factory instance turns a fetched STRUCT back
 * into an object through create. The codes in _sqlType must follow the SQL type's attribute order,
 * or values land in the wrong slot.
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
 * Java mapping of SYS.MGW_NAME_VALUE_T, the element of SYS.MGW_NAME_VALUE_ARRAY_T: a name, a type
 * code, and the value in the one slot that the type code selects (integer, number, text, raw or
 * date).
 */
public class MgwNameValue_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_NAME_VALUE_T";
  public static final int _SQL_TYPECODE = 2002;
  protected MutableStruct _struct;
  /**
   * name 12 VARCHAR, type 4 INTEGER, integer_value 4, number_value 2 NUMERIC, text_value 12,
   * raw_value -2 RAW, date_value 91 DATE (read back as Timestamp).
   */
  private static int[] _sqlType = {12,4,4,2,12,-2,91};
  /**
   * No attribute is itself a user-defined type, so all seven factory slots stay null.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[7];
  /**
   * Singleton returned by getORADataFactory; it serves only as a factory, so its own struct holds
   * no values.
   */
  protected static final MgwNameValue_T _MgwNameValue_TFactory = new MgwNameValue_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwNameValue_TFactory; }
/* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[7], _sqlType, _factory); }
  public MgwNameValue_T() { _init_struct(true); }
  /**
   * Every slot is set through its setter, so null arguments leave slots SQL NULL;
   * MapProducerMsg_MgwBasicMsg fills only the slot its type code selects, e.g. a TYPE_BOOLEAN true
   * gives integerValue 1 with number, text, raw and date null.
   */
  public MgwNameValue_T(String name, Integer type, Integer integerValue, BigDecimal numberValue, String textValue, byte[] rawValue, java.sql.Timestamp dateValue) throws SQLException { _init_struct(true);
    setName(name);
    setType(type);
    setIntegerValue(integerValue);
    setNumberValue(numberValue);
    setTextValue(textValue);
    setRawValue(rawValue);
    setDateValue(dateValue);
  }
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { return create(null, d, sqlType); }
  protected ORAData create(MgwNameValue_T o, Datum d, int sqlType) throws SQLException 
  {
    // A SQL NULL struct maps to null rather than to an object with null attributes.
    if (d == null) return null;
    if (o == null) o = new MgwNameValue_T();
    // The new MutableStruct replaces whatever struct o held, so a reused object takes on the
    // fetched values entirely.
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public String getName() throws SQLException
  { return (String) _struct.getAttribute(0); }
  public void setName(String name) throws SQLException
  { _struct.setAttribute(0, name); }

  public Integer getType() throws SQLException
  { return (Integer) _struct.getAttribute(1); }
  public void setType(Integer type) throws SQLException
  { _struct.setAttribute(1, type); }

  public Integer getIntegerValue() throws SQLException
  { return (Integer) _struct.getAttribute(2); }
  public void setIntegerValue(Integer integerValue) throws SQLException
  { _struct.setAttribute(2, integerValue); }

  public BigDecimal getNumberValue() throws SQLException
  { return (BigDecimal) _struct.getAttribute(3); }
  public void setNumberValue(BigDecimal numberValue) throws SQLException
  { _struct.setAttribute(3, numberValue); }

  public String getTextValue() throws SQLException
  { return (String) _struct.getAttribute(4); }
  public void setTextValue(String textValue) throws SQLException
  { _struct.setAttribute(4, textValue); }

  public byte[] getRawValue() throws SQLException
  { return (byte[]) _struct.getAttribute(5); }
  public void setRawValue(byte[] rawValue) throws SQLException
  { _struct.setAttribute(5, rawValue); }

  public java.sql.Timestamp getDateValue() throws SQLException
  { return (java.sql.Timestamp) _struct.getAttribute(6); }
  public void setDateValue(java.sql.Timestamp dateValue) throws SQLException
  { _struct.setAttribute(6, dateValue); }

}

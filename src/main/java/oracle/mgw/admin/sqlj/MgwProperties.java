/*
 * Maps the SQL collection SYS.MGW_PROPERTIES to a Java array of MgwProperty elements, so JDBC can
 * read it through create and write it back through toDatum. The static instance is only a factory:
 * create builds a new wrapper around each database ARRAY. Each accessor passes straight to the
 * MutableArray in _array, which uses MgwProperty's factory to turn each STRUCT element into an
 * MgwProperty.
 */
package oracle.mgw.admin.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Type declaration for user-defined type SYS.MGW_PROPERTIES
 **/
public class MgwProperties implements ORAData, ORADataFactory 
{
  public final static String _SQL_NAME = "SYS.MGW_PROPERTIES";  
  public final static int _SQL_TYPECODE = OracleTypes.ARRAY;  

  /**
   * All element state lives here; create replaces it as a whole on the new wrapper.
   */
  MutableArray _array;

  /**
   * Returned by getORADataFactory; create never changes this instance and always returns a fresh
   * object.
   */
  private static final MgwProperties _MgwPropertiesFactory = new MgwProperties();

  public static ORADataFactory getORADataFactory()
  {
    return _MgwPropertiesFactory;
  }

  /* constructor */
  public MgwProperties()
  {
    this((MgwProperty[])null);
  }
  
  public MgwProperties(MgwProperty[] a) 
  {
    _array = new MutableArray(OracleTypes.STRUCT, a, MgwProperty.getORADataFactory());
  }

  public Datum toDatum(Connection c) throws SQLException {
    return _array.toDatum(c, _SQL_NAME);
  }

  public ORAData create(Datum d, int sqlType) throws SQLException 
  {
    // A SQL NULL collection comes back as Java null, not as an empty wrapper.
    if (d == null) return null;
    MgwProperties a = new MgwProperties();
    // The cast assumes the Datum is an ARRAY; any other Datum type throws ClassCastException.
    a._array = new MutableArray(OracleTypes.STRUCT, (ARRAY) d, MgwProperty.getORADataFactory());
    return a;
  }

  public int length() throws SQLException
  {
    return _array.length();
  }

  public int getBaseType() throws SQLException 
  {
    return _array.getBaseType();
  }

  public String getBaseTypeName() throws SQLException 
  {
    return _array.getBaseTypeName();
  }

  public ArrayDescriptor getDescriptor() throws SQLException 
  {
    return _array.getDescriptor();
  }
  
  public MgwProperty[] getArray() throws SQLException 
  {
    // The target array is sized from length() so that it can hold every element.
    return (MgwProperty[]) _array.getObjectArray(new MgwProperty[_array.length()]);
  }

  public MgwProperty[] getArray(long index, int count) throws SQLException 
  {
    // The target is sized by sliceLength(index, count), so the slice that starts at index fits
    // exactly.
    return (MgwProperty[]) _array.getObjectArray(index,
                                new MgwProperty[_array.sliceLength(index, count)]);
  }
  
  public void setArray(MgwProperty[] a) throws SQLException
  {
    _array.setObjectArray(a);
  }

  public void setArray(MgwProperty[] a, long index) throws SQLException 
  {
    _array.setObjectArray(a, index);
  }
  
  public MgwProperty getElement(long index) throws SQLException
  {
    return (MgwProperty)_array.getObjectElement(index);
  }
  
  public void setElement(MgwProperty a, long index) throws SQLException 
  {
    _array.setObjectElement(a, index);
  }
  
}

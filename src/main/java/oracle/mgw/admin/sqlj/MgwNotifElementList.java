/*
 * Maps the database collection type SYS.MGW_NOTIF_ELEMENT_LIST to an array of MgwNotifElement
 * objects held in a MutableArray. Each element is a STRUCT converted through MgwNotifElement's
 * shared factory. The class's own static instance serves as the factory that wraps an ARRAY
 * fetched from the database.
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

public class MgwNotifElementList implements ORAData, ORADataFactory
{
 public static final String  _SQL_NAME       = "SYS.MGW_NOTIF_ELEMENT_LIST";
 /**
  * 2003 is the JDBC Types.ARRAY code; _SQL_NAME is the collection type name used by toDatum.
  */
 public static final int     _SQL_TYPECODE   = 2003;

 MutableArray                array;

 private static final MgwNotifElementList
   factory = new MgwNotifElementList();

 public static ORADataFactory getORADataFactory()
 { return factory; }

 /* constructors */
 public MgwNotifElementList()
 { this((MgwNotifElement []) null); }

 /**
  * The elements are of type STRUCT, each built by the MgwNotifElement factory.
  */
 public MgwNotifElementList(MgwNotifElement[] a)
 { array = new MutableArray(OracleTypes.STRUCT, a, MgwNotifElement.getORADataFactory());
 }

 /* ORAData interface */
 public Datum toDatum(Connection c) throws SQLException
 {
  return array.toDatum(c, _SQL_NAME);
 }

 /* ORADataFactory interface */
 public ORAData create(Datum d, int sqlType) throws SQLException
 {
  // A SQL NULL collection becomes a Java null rather than an empty list.
  if (d == null) return null;
  // The empty array made by the no-argument constructor is replaced at once by one wrapping the
  // fetched ARRAY.
  MgwNotifElementList a = new MgwNotifElementList();
  a.array = new MutableArray(OracleTypes.STRUCT, (ARRAY) d, 
                             MgwNotifElement.getORADataFactory());

  return a;
 }

 public int length() throws SQLException
 { return array.length(); }

 public int getBaseType() throws SQLException
 { return array.getBaseType(); }

 public String getBaseTypeName() throws SQLException
 { return array.getBaseTypeName(); }

 public ArrayDescriptor getDescriptor() throws SQLException
 { return array.getDescriptor(); }

 /* array accessor methods */
 public MgwNotifElement[] getArray() throws SQLException
 {
  return (MgwNotifElement[]) array.getObjectArray(
      new MgwNotifElement[array.length()]);
 }

 public MgwNotifElement[] getArray(long index, int count)
   throws SQLException
 {
  // The target array is sized by sliceLength for count elements starting at index, and
  // getObjectArray fills it from that position.
  return (MgwNotifElement[]) array.getObjectArray(index,
    new MgwNotifElement[array.sliceLength(index, count)]);
 }

 public void setArray(MgwNotifElement[] a) throws SQLException
 { array.setObjectArray(a); }

 public void setArray(MgwNotifElement[] a, long index) throws SQLException
 { array.setObjectArray(a, index); }

 public MgwNotifElement getElement(long index) throws SQLException
 { return (MgwNotifElement) array.getObjectElement(index); }

 public void setElement(MgwNotifElement a, long index) throws SQLException
 { array.setObjectElement(a, index); }

}

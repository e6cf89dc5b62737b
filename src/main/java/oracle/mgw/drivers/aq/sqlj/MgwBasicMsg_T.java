/*
 * Maps the database object type named in _SQL_NAME, a message of a header plus a text body and a
 * raw body, to Java. Unlike the flat option types, its three slots hold other custom types, so the
 * static block registers their factories for MutableStruct to convert nested values. Accessors
 * read and write slots 0 to 2, and toDatum converts the whole tree under the SQL name.
 */
package oracle.mgw.drivers.aq.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class MgwBasicMsg_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_BASIC_MSG_T";
  public static final int _SQL_TYPECODE = 2002;
  protected MutableStruct _struct;
  /**
   * Slot 0 is an array type and slots 1 and 2 are object types, matching the nested classes cast
   * by the getters.
   */
  private static int[] _sqlType = {2003,2002,2002};
  private static ORADataFactory[] _factory = new ORADataFactory[3];
  /**
   * Registers one factory per slot so nested values come back as MgwNameValueArray_T,
   * MgwTextValue_T and MgwRawValue_T; calling each getORADataFactory also initialises those
   * classes.
   */
  static
  {
    _factory[0] = MgwNameValueArray_T.getORADataFactory();
    _factory[1] = MgwTextValue_T.getORADataFactory();
    _factory[2] = MgwRawValue_T.getORADataFactory();
  }
  /**
   * Created after the static block, so _factory is filled before this instance builds its struct.
   */
  protected static final MgwBasicMsg_T _MgwBasicMsg_TFactory = new MgwBasicMsg_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwBasicMsg_TFactory; }
/* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[3], _sqlType, _factory); }
  public MgwBasicMsg_T() { _init_struct(true); }
  public MgwBasicMsg_T(MgwNameValueArray_T header, MgwTextValue_T textBody, MgwRawValue_T rawBody) throws SQLException { _init_struct(true);
    setHeader(header);
    setTextBody(textBody);
    setRawBody(rawBody);
  }
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { return create(null, d, sqlType); }
  /**
   * A null Datum gives null; otherwise o is rebound to a struct over the STRUCT that uses the
   * registered nested factories.
   */
  protected ORAData create(MgwBasicMsg_T o, Datum d, int sqlType) throws SQLException 
  {
    if (d == null) return null;
    if (o == null) o = new MgwBasicMsg_T();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public MgwNameValueArray_T getHeader() throws SQLException
  { return (MgwNameValueArray_T) _struct.getAttribute(0); }
  public void setHeader(MgwNameValueArray_T header) throws SQLException
  { _struct.setAttribute(0, header); }

  public MgwTextValue_T getTextBody() throws SQLException
  { return (MgwTextValue_T) _struct.getAttribute(1); }
  public void setTextBody(MgwTextValue_T textBody) throws SQLException
  { _struct.setAttribute(1, textBody); }

  public MgwRawValue_T getRawBody() throws SQLException
  { return (MgwRawValue_T) _struct.getAttribute(2); }
  public void setRawBody(MgwRawValue_T rawBody) throws SQLException
  { _struct.setAttribute(2, rawBody); }

}

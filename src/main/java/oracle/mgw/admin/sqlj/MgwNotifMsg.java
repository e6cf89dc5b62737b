/*
 * Maps the database object type SYS.MGW_NOTIF_MSG to Java: an integer action, a raw guid and a
 * nested MgwNotifElementList, stored by position in a MutableStruct. Connection handling and the
 * factory pattern match MgwNotifElement. The data slot is converted through the list's factory, so
 * a fetched message yields typed elements. The two construct methods call the database-side
 * constructors in a PL/SQL block, binding the list through its toDatum when one is given.
 */
package oracle.mgw.admin.sqlj;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

import sqlj.runtime.ExecutionContext;
import sqlj.runtime.error.RuntimeRefErrors;
import sqlj.runtime.ref.DefaultContext;

public class MgwNotifMsg implements ORAData, ORADataFactory
{
 public static final String _SQL_NAME            = "SYS.MGW_NOTIF_MSG";
 /**
  * 2002 is the JDBC Types.STRUCT code; _SQL_NAME names the object type for toDatum and
  * out-parameter registration.
  */
 public static final int    _SQL_TYPECODE        = 2002;

 protected DefaultContext __tx                   = null;
 protected Connection     __onn                  = null;

 protected MutableStruct  _struct;

 public void setConnectionContext(DefaultContext ctx)
   throws SQLException
 {
  this.release();
  this.__tx = ctx;
 }

 public DefaultContext getConnectionContext()
   throws SQLException
 {
  if (__tx == null)
    __tx = (__onn == null) ? DefaultContext.getDefaultContext()
      : new DefaultContext(__onn);
  return __tx;
 }

 public Connection getConnection()
   throws SQLException
 {
  return (__onn == null)
    ? ((__tx == null) ? null : __tx.getConnection())
      : __onn;
 }

 public void release()
   throws SQLException
 {
  if (__tx != null && __onn != null)
    __tx.close(false);        // We didn't create connection.

  __onn = null;
  __tx = null;
 }

 /**
  * Slot 2 uses 2003, the JDBC Types.ARRAY code, for the nested collection; the slot indices match
  * getAction, getGuid and getData.
  */
 private static int[]             sqlTypes        =
 { Types.INTEGER, Types.BINARY, 2003 };
 private static ORADataFactory[]  factories       =
 new ORADataFactory[3];

 protected static final MgwNotifMsg _MgwNotifMsgFactory;

 /**
  * Static initializers run in textual order, so sqlTypes and factories already exist when this
  * block runs. The list factory is placed in slot 2 before the shared instance is built, and the
  * other two slots stay null as scalars.
  */
 static
 {
  // the data attribute is a nested collection type
  factories[2] = MgwNotifElementList.getORADataFactory();
  _MgwNotifMsgFactory = new MgwNotifMsg();
 }

 public static ORADataFactory getORADataFactory()
 { return _MgwNotifMsgFactory; }

 protected void _init_struct(boolean init)
 { if (init) _struct = new MutableStruct(new Object[3],
                                         sqlTypes, factories); }

 public MgwNotifMsg()
 {
  _init_struct(true);
  __tx = DefaultContext.getDefaultContext();
 }

 public MgwNotifMsg(DefaultContext c)
 {
  _init_struct(true);
  __tx = c;
 }

 public MgwNotifMsg(Connection c)
 {
  _init_struct(true);
  __onn = c;
 }

 /* constructor */
 public MgwNotifMsg(Integer action, byte[] guid, MgwNotifElementList data)
   throws SQLException
 {
  // No context or connection is set, so getConnectionContext later uses the default context.
  this._init_struct(true);
  setAction(action);
  setGuid(guid);
  setData(data);
 }

 /* ORAData interface */
 public Datum toDatum(Connection c) throws SQLException
 {
  // A different connection drops the old context, so later construct calls wrap c.
  if (__tx != null && __onn != c)
    release();
  __onn = c;
  return _struct.toDatum(c, _SQL_NAME);
 }

 /* ORADataFactory interface */
 public ORAData create(Datum d, int sqlType) throws SQLException
 { return create((MgwNotifMsg) null, d, sqlType); }

 public void setFrom(MgwNotifMsg o) throws SQLException
 {
  setContextFrom(o);
  setValueFrom(o);
 }

 protected void setContextFrom(MgwNotifMsg o) throws SQLException
 {
  release();
  __tx = o.__tx;
  __onn = o.__onn;
 }

 /**
  * Shares the struct, including its nested list value, instead of copying it.
  */
 protected void setValueFrom(MgwNotifMsg o)
 { _struct = o._struct; }

 protected ORAData create(MgwNotifMsg o, Datum d, int sqlType)
   throws SQLException
 {
  if (d == null)
  {
   if (o != null) o.release();
   return null;
  }
  if (o == null) o = new MgwNotifMsg(((STRUCT) d).getJavaSqlConnection());
  // Because of the factories array, the data attribute comes back as an MgwNotifElementList rather
  // than a raw ARRAY.
  o._struct = new MutableStruct((STRUCT) d, sqlTypes, factories);
  o.__onn   = ((STRUCT) d).getJavaSqlConnection();

  return o;
 }

 public Integer getAction() throws SQLException
 { return (Integer) _struct.getAttribute(0); }

 public void setAction(Integer action) throws SQLException
 { _struct.setAttribute(0, action); }

 public byte[] getGuid() throws SQLException
 { return (byte[]) _struct.getAttribute(1); }

 public void setGuid(byte[] guid) throws SQLException
 { _struct.setAttribute(1, guid); }

 public MgwNotifElementList getData() throws SQLException
 { return (MgwNotifElementList) _struct.getAttribute(2); }

 public void setData(MgwNotifElementList data) throws SQLException
 { _struct.setAttribute(2, data); }

    
 public MgwNotifMsg construct() throws SQLException {
     OracleCallableStatement stmt = null;

     DefaultContext __cc = getConnectionContext();
     if (__cc == null) {
          RuntimeRefErrors.raise_NULL_CONN_CTX();
     }
     ExecutionContext.OracleContext __ec = (__cc.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : __cc.getExecutionContext().getOracleContext();

     try {
     String __sqljStr = "BEGIN :1 := SYS.MGW_NOTIF_MSG.CONSTRUCT() ";
     __sqljStr += " \n; END;";
     // The out parameter is registered only for a freshly prepared statement; the result is
     // rebuilt through the shared factory, and oracleClose runs in the finally block.
     stmt = __ec.prepareOracleCall(__cc, "0oracle.mgw.admin.sqlj.MgwNotifMsg", __sqljStr);
     if (__ec.isNew())
       stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_NOTIF_MSG");
     __ec.oracleExecuteUpdate();
     return (MgwNotifMsg)stmt.getORAData(1, getORADataFactory());
     } finally { __ec.oracleClose(); }
 }

    
 public MgwNotifMsg construct(Integer action, byte[] guid, MgwNotifElementList data) throws SQLException {
     OracleCallableStatement stmt = null;

     DefaultContext __cc = getConnectionContext();
     if (__cc == null) {
          RuntimeRefErrors.raise_NULL_CONN_CTX();
     }
     ExecutionContext.OracleContext __ec = (__cc.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : __cc.getExecutionContext().getOracleContext();

     try {
     String __sqljStr = "BEGIN :1 := SYS.MGW_NOTIF_MSG.CONSTRUCT(\n       :2 ,\n       :3 ,\n       :4 ) ";
     __sqljStr += " \n; END;";
     stmt = __ec.prepareOracleCall(__cc, "1oracle.mgw.admin.sqlj.MgwNotifMsg", __sqljStr);
     if (__ec.isNew())
       stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_NOTIF_MSG");
     // setNull is used explicitly because unboxing a null Integer would throw
     // NullPointerException.
     if (action == null) { stmt.setNull(2, Types.INTEGER); }
     else
       stmt.setInt(2, action.intValue());
     stmt.setBytes(3, guid);
     // A null list is bound as a typed NULL that names the collection type; otherwise setORAData
     // converts the list through its toDatum.
     if (data == null) { stmt.setNull(4, OracleTypes.ARRAY, "SYS.MGW_NOTIF_ELEMENT_LIST"); }
     else
       stmt.setORAData(4, data);
     __ec.oracleExecuteUpdate();
     return (MgwNotifMsg)stmt.getORAData(1, getORADataFactory());
     } finally { __ec.oracleClose(); }
 }

}

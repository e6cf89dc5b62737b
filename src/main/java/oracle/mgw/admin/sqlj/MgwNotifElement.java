/*
 * Maps the database object type SYS.MGW_NOTIF_ELEMENT to Java. Its six attributes (a name, a
 * string, a number, a date, raw bytes and an integer value type) are stored by position in a
 * MutableStruct and read and written through typed getters and setters. The class is both the
 * value and, through one shared static instance, the factory that turns a STRUCT fetched from the
 * database into an instance. A connection is held either as a SQLJ DefaultContext (__tx) or as a
 * raw Connection (__onn), and getConnectionContext builds the context from the connection when
 * needed. Each construct method runs a PL/SQL block that calls the matching database-side
 * constructor, then converts the returned STRUCT back through that factory.
 */
package oracle.mgw.admin.sqlj;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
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

public class MgwNotifElement implements ORAData, ORADataFactory
{
 /**
  * _SQL_NAME is the type name given to toDatum and to each out-parameter registration; 2002 is the
  * JDBC Types.STRUCT code.
  */
 public static final String _SQL_NAME            = "SYS.MGW_NOTIF_ELEMENT";
 public static final int    _SQL_TYPECODE        = 2002;

 /**
  * Context used by the construct methods; when it is null, getConnectionContext builds one from
  * __onn or falls back to the process default context.
  */
 protected DefaultContext __tx                   = null;
 /**
  * Raw connection set by the Connection constructor, toDatum and create; while it is set, release
  * closes __tx but keeps this connection open.
  */
 protected Connection     __onn                  = null;

 /**
  * Holds the six attribute values at positions 0 to 5, in the order given by sqlTypes.
  */
 protected MutableStruct  _struct;

 public void setConnectionContext(DefaultContext ctx)
   throws SQLException
 {
  // Releasing first closes any context wrapped around __onn before it is replaced, and clears
  // __onn so that getConnection then reports the new context's connection.
  this.release();
  this.__tx = ctx;
 }

 public DefaultContext getConnectionContext()
   throws SQLException
 {
  // Creates the context lazily and caches it: it wraps __onn when that is present, otherwise it
  // uses the default context.
  if (__tx == null)
    __tx = (__onn == null) ? DefaultContext.getDefaultContext()
      : new DefaultContext(__onn);
  return __tx;
 }

 public Connection getConnection()
   throws SQLException
 {
  // Prefers the raw connection, then the context's connection, and returns null when neither is
  // set, for example after release.
  return (__onn == null)
    ? ((__tx == null) ? null : __tx.getConnection())
      : __onn;
 }

 public void release()
   throws SQLException
 {
  // __tx is closed only when __onn is set, which is the case where the context may have been built
  // here around a supplied connection; close(false) leaves that connection open.
  if (__tx != null && __onn != null)
    __tx.close(false);        // We didn't create connection.

  __onn = null;
  __tx = null;
 }

 /**
  * JDBC type for each attribute slot, matching the getter and setter indices: name and strVal are
  * VARCHAR, numVal NUMERIC, dateVal DATE, rawVal BINARY and valType INTEGER.
  */
 private static int[]             sqlTypes        =
 { Types.VARCHAR, Types.VARCHAR, Types.NUMERIC, Types.DATE, Types.BINARY, Types.INTEGER };
 /**
  * No entry is ever assigned, so every slot is converted as a plain scalar value rather than
  * through a nested ORAData factory.
  */
 private static ORADataFactory[]  factories       =
 new ORADataFactory[6];

 /**
  * Shared instance returned as the factory; it is built with the no-argument constructor, so it
  * also holds the default context.
  */
 protected static final MgwNotifElement _MgwNotifElementFactory = new MgwNotifElement();

 public static ORADataFactory getORADataFactory()
 { return _MgwNotifElementFactory; }

 /**
  * The flag lets a subclass skip allocating a fresh struct; every constructor here passes true.
  */
 protected void _init_struct(boolean init)
 { if (init) _struct = new MutableStruct(new Object[6],
                                         sqlTypes, factories); }

 public MgwNotifElement()
 {
  _init_struct(true);
  __tx = DefaultContext.getDefaultContext();
 }

 public MgwNotifElement(DefaultContext c)
 {
  _init_struct(true);
  __tx = c;
 }

 public MgwNotifElement(Connection c)
 {
  _init_struct(true);
  __onn = c;
 }

 /* constructor */
 public MgwNotifElement(String name, String strVal, BigDecimal numVal,
                        Timestamp dateVal, byte[] rawVal, Integer valType)
   throws SQLException
 {
  // No context or connection is set here, so both stay null and getConnectionContext later falls
  // back to the default context.
  this._init_struct(true);
  setName(name);
  setStrVal(strVal);
  setNumVal(numVal);
  setDateVal(dateVal);
  setRawVal(rawVal);
  setValType(valType);
 }

 /* ORAData interface */
 public Datum toDatum(Connection c) throws SQLException
 {
  // Moving to a different connection drops the old context, so the next getConnectionContext wraps
  // c instead; with the same connection the context is kept.
  if (__tx != null && __onn != c)
    release();
  __onn = c;
  return _struct.toDatum(c, _SQL_NAME);
 }

 /* ORADataFactory interface */
 public ORAData create(Datum d, int sqlType) throws SQLException
 { return create((MgwNotifElement) null, d, sqlType); }

 public void setFrom(MgwNotifElement o) throws SQLException
 {
  // The context is copied before the value; setContextFrom first releases this object's own
  // context.
  setContextFrom(o);
  setValueFrom(o);
 }

 protected void setContextFrom(MgwNotifElement o) throws SQLException
 {
  release();
  __tx = o.__tx;
  __onn = o.__onn;
 }

 /**
  * Shares the other object's struct instead of copying it, so later setter calls on either object
  * are visible through both.
  */
 protected void setValueFrom(MgwNotifElement o)
 { _struct = o._struct; }

 protected ORAData create(MgwNotifElement o, Datum d, int sqlType)
   throws SQLException
 {
  // A SQL NULL maps to a Java null, and a reused target object gives up its context.
  if (d == null)
  {
   if (o != null) o.release();
   return null;
  }
  // When no target is supplied, a new instance is bound to the STRUCT's own connection.
  if (o == null) o = new MgwNotifElement(((STRUCT) d).getJavaSqlConnection());
  o._struct = new MutableStruct((STRUCT) d, sqlTypes, factories);
  // This assignment also matters when an existing o is reused, so that its connection follows the
  // datum it now wraps.
  o.__onn   = ((STRUCT) d).getJavaSqlConnection();

  return o;
 }

 public String getName() throws SQLException
 { return (String) _struct.getAttribute(0); }

 public void setName(String name) throws SQLException
 { _struct.setAttribute(0, name); }

 public String getStrVal() throws SQLException
 { return (String) _struct.getAttribute(1); }

 public void setStrVal(String strVal) throws SQLException
 { _struct.setAttribute(1, strVal); }

 public BigDecimal getNumVal() throws SQLException
 { return (BigDecimal) _struct.getAttribute(2); }

 public void setNumVal(BigDecimal numVal) throws SQLException
 { _struct.setAttribute(2, numVal); }

 public Timestamp getDateVal() throws SQLException
 { return (Timestamp) _struct.getAttribute(3); }

 public void setDateVal(Timestamp dateVal) throws SQLException
 { _struct.setAttribute(3, dateVal); }

 public byte[] getRawVal() throws SQLException
 { return (byte[]) _struct.getAttribute(4); }

 public void setRawVal(byte[] rawVal) throws SQLException
 { _struct.setAttribute(4, rawVal); }

 public Integer getValType() throws SQLException
 { return (Integer) _struct.getAttribute(5); }

 public void setValType(Integer valType) throws SQLException
 { _struct.setAttribute(5, valType); }

    
 public MgwNotifElement construct() throws SQLException {
     OracleCallableStatement stmt = null;

     // The null check covers the case where no default context is available; the execution context
     // supplies the statement used below.
     DefaultContext __cc = getConnectionContext();
     if (__cc == null) {
          RuntimeRefErrors.raise_NULL_CONN_CTX();
     }
     ExecutionContext.OracleContext __ec = (__cc.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : __cc.getExecutionContext().getOracleContext();

     try {
     String __sqljStr = "BEGIN :1 := SYS.MGW_NOTIF_ELEMENT.CONSTRUCT() ";
     __sqljStr += " \n; END;";
     // Each construct method passes its own key string with its SQL text; the out parameter is
     // registered only when isNew reports a freshly prepared statement, so a reused statement
     // keeps its earlier registration.
     stmt = __ec.prepareOracleCall(__cc, "0oracle.mgw.admin.sqlj.MgwNotifElement", __sqljStr);
     if (__ec.isNew())
       stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_NOTIF_ELEMENT");
     __ec.oracleExecuteUpdate();
     // The returned STRUCT is converted by the shared factory into a new MgwNotifElement bound to
     // the STRUCT's connection; oracleClose in the finally block runs even when execution throws.
     return (MgwNotifElement)stmt.getORAData(1, getORADataFactory());
     } finally { __ec.oracleClose(); }
 }

    
 public MgwNotifElement constructDate(String name, Timestamp value) throws SQLException {
     OracleCallableStatement stmt = null;

     DefaultContext __cc = getConnectionContext();
     if (__cc == null) {
          RuntimeRefErrors.raise_NULL_CONN_CTX();
     }
     ExecutionContext.OracleContext __ec = (__cc.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : __cc.getExecutionContext().getOracleContext();

     try {
     // Parameter 2 is the element name and parameter 3 is its value; the CONSTRUCT_ variants
     // differ only in how the value is bound.
     String __sqljStr = "BEGIN :1 := SYS.MGW_NOTIF_ELEMENT.CONSTRUCT_DATE(\n       :2 ,\n       :3 ) ";
     __sqljStr += " \n; END;";
     stmt = __ec.prepareOracleCall(__cc, "1oracle.mgw.admin.sqlj.MgwNotifElement", __sqljStr);
     if (__ec.isNew())
       stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_NOTIF_ELEMENT");
     stmt.setString(2, name);
     stmt.setTimestamp(3, value);
     __ec.oracleExecuteUpdate();
     return (MgwNotifElement)stmt.getORAData(1, getORADataFactory());
     } finally { __ec.oracleClose(); }
 }

    
 public MgwNotifElement constructInt(String name, Integer value) throws SQLException {
     OracleCallableStatement stmt = null;

     DefaultContext __cc = getConnectionContext();
     if (__cc == null) {
          RuntimeRefErrors.raise_NULL_CONN_CTX();
     }
     ExecutionContext.OracleContext __ec = (__cc.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : __cc.getExecutionContext().getOracleContext();

     try {
     String __sqljStr = "BEGIN :1 := SYS.MGW_NOTIF_ELEMENT.CONSTRUCT_INT(\n       :2 ,\n       :3 ) ";
     __sqljStr += " \n; END;";
     stmt = __ec.prepareOracleCall(__cc, "2oracle.mgw.admin.sqlj.MgwNotifElement", __sqljStr);
     if (__ec.isNew())
       stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_NOTIF_ELEMENT");
     stmt.setString(2, name);
     // The null case is bound explicitly because value.intValue() would throw NullPointerException
     // on a null Integer.
     if (value == null) { stmt.setNull(3, Types.INTEGER); }
     else
       stmt.setInt(3, value.intValue());
     __ec.oracleExecuteUpdate();
     return (MgwNotifElement)stmt.getORAData(1, getORADataFactory());
     } finally { __ec.oracleClose(); }
 }

    
 public MgwNotifElement constructNum(String name, BigDecimal value) throws SQLException {
     OracleCallableStatement stmt = null;

     DefaultContext __cc = getConnectionContext();
     if (__cc == null) {
          RuntimeRefErrors.raise_NULL_CONN_CTX();
     }
     ExecutionContext.OracleContext __ec = (__cc.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : __cc.getExecutionContext().getOracleContext();

     try {
     String __sqljStr = "BEGIN :1 := SYS.MGW_NOTIF_ELEMENT.CONSTRUCT_NUM(\n       :2 ,\n       :3 ) ";
     __sqljStr += " \n; END;";
     stmt = __ec.prepareOracleCall(__cc, "3oracle.mgw.admin.sqlj.MgwNotifElement", __sqljStr);
     if (__ec.isNew())
       stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_NOTIF_ELEMENT");
     stmt.setString(2, name);
     stmt.setBigDecimal(3, value);
     __ec.oracleExecuteUpdate();
     return (MgwNotifElement)stmt.getORAData(1, getORADataFactory());
     } finally { __ec.oracleClose(); }
 }

    
 public MgwNotifElement constructRaw(String name, byte[] value) throws SQLException {
     OracleCallableStatement stmt = null;

     DefaultContext __cc = getConnectionContext();
     if (__cc == null) {
          RuntimeRefErrors.raise_NULL_CONN_CTX();
     }
     ExecutionContext.OracleContext __ec = (__cc.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : __cc.getExecutionContext().getOracleContext();

     try {
     String __sqljStr = "BEGIN :1 := SYS.MGW_NOTIF_ELEMENT.CONSTRUCT_RAW(\n       :2 ,\n       :3 ) ";
     __sqljStr += " \n; END;";
     stmt = __ec.prepareOracleCall(__cc, "4oracle.mgw.admin.sqlj.MgwNotifElement", __sqljStr);
     if (__ec.isNew())
       stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_NOTIF_ELEMENT");
     stmt.setString(2, name);
     stmt.setBytes(3, value);
     __ec.oracleExecuteUpdate();
     return (MgwNotifElement)stmt.getORAData(1, getORADataFactory());
     } finally { __ec.oracleClose(); }
 }

    
 public MgwNotifElement constructStr(String name, String value) throws SQLException {
     OracleCallableStatement stmt = null;

     DefaultContext __cc = getConnectionContext();
     if (__cc == null) {
          RuntimeRefErrors.raise_NULL_CONN_CTX();
     }
     ExecutionContext.OracleContext __ec = (__cc.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : __cc.getExecutionContext().getOracleContext();

     try {
     String __sqljStr = "BEGIN :1 := SYS.MGW_NOTIF_ELEMENT.CONSTRUCT_STR(\n       :2 ,\n       :3 ) ";
     __sqljStr += " \n; END;";
     stmt = __ec.prepareOracleCall(__cc, "5oracle.mgw.admin.sqlj.MgwNotifElement", __sqljStr);
     if (__ec.isNew())
       stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_NOTIF_ELEMENT");
     stmt.setString(2, name);
     stmt.setString(3, value);
     __ec.oracleExecuteUpdate();
     return (MgwNotifElement)stmt.getORAData(1, getORADataFactory());
     } finally { __ec.oracleClose(); }
 }

}

/*
 * Maps the database object type SYS.MGWI_SCHEDULE to a Java object that holds eleven attributes in
 * a MutableStruct, and runs that type's PL/SQL functions and member procedures through SQLJ
 * callable statements. The driver turns an instance into a STRUCT datum with toDatum, and turns
 * fetched datums back into instances through the shared factory's create. Each call method gets a
 * connection context from the __tx/__onn pair, binds its arguments by position, executes, and
 * reads output parameter 1 back through that same factory. The two connection fields are shared
 * state: toDatum, create, release and setContextFrom all rewrite them, and getConnectionContext
 * fills __tx lazily from __onn.
 */
package oracle.mgw.admin.sqlj;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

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

/**
 * Serves both as the value class and, through the shared instance returned by getORADataFactory,
 * as the factory the driver calls to build instances from fetched datums.
 */
public class MgwiSchedule implements ORAData, ORADataFactory {

  /**
   * SQL type name passed to toDatum and to every out-parameter registration and NULL binding for
   * this object type.
   */
  public static final String _SQL_NAME = "SYS.MGWI_SCHEDULE";
  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;

  /**
   * Connection context the call methods use. A constructor or setConnectionContext may supply it,
   * or getConnectionContext builds it lazily from __onn.
   */
  protected DefaultContext __tx = null;
  /**
   * Raw JDBC connection. When it is set together with __tx, release treats the context as owned by
   * this object and closes it.
   */
  protected Connection __onn = null;

  /**
   * Drops any owned context before adopting ctx, so a context built earlier from __onn is closed
   * rather than left open. Because release also clears __onn, ctx becomes the only connection
   * source.
   */
  public void setConnectionContext(DefaultContext ctx) throws SQLException {
    release();
    __tx = ctx;
  }

  public DefaultContext getConnectionContext() throws SQLException {
    // The new context is cached in __tx. When it wraps __onn, both fields are then set, so a later
    // release closes it.
    if (__tx == null) {
      __tx = __onn == null ? DefaultContext.getDefaultContext() : new DefaultContext(__onn);
    }
    return (__tx);
  }

  public Connection getConnection() throws SQLException {
    // Prefers the raw connection, falls back to the context's connection, and yields null when
    // neither is set.
    return __onn == null ? __tx == null ? null : __tx.getConnection() : __onn;
  }

  public void release() throws SQLException {
    // Closes only when both fields are set, meaning a context held alongside this object's own
    // connection; close(false) keeps the underlying JDBC connection open. A caller-supplied
    // context with __onn null is simply forgotten.
    if (__tx != null && __onn != null) {
      __tx.close(false);
    }
    __onn = null;
    __tx = null;
  }

  /**
   * Holds the eleven attribute values. Positions 0 to 10 are fixed by the getters and setters
   * below and must match the attribute order of the SQL type.
   */
  protected MutableStruct _struct;

  /**
   * One SQL type code per attribute, in the same index order as _struct. Adding or reordering an
   * attribute means changing this array, the length of _factory and the accessors together.
   */
  private static int[] _sqlType =
  { 12, 4, 12, 12, 91, 2, 12, 2, 4, -2, 4 };
  /**
   * No entry is ever assigned here, so every slot stays null and no attribute is converted through
   * a nested factory.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[11];
  /**
   * Shared factory instance. It is built with the no-argument constructor, so it carries the
   * default context, which any call method invoked on it will use.
   */
  protected static final MgwiSchedule _MgwiScheduleFactory = new MgwiSchedule();

  public static ORADataFactory getORADataFactory() {
    return _MgwiScheduleFactory;
  }
  /* constructors */
  protected void _init_struct(boolean init) {
    // With init false no struct is created, and _struct stays null until create or setValueFrom
    // assigns one.
    if (init) {
      _struct = new MutableStruct(new Object[11], _sqlType, _factory);
    }
  }

  /**
   * getDefaultContext may return null; in that case getConnectionContext later finds __onn also
   * null and asks for the default context again.
   */
  public MgwiSchedule() {
    _init_struct(true);
    __tx = DefaultContext.getDefaultContext();
  }

  public MgwiSchedule(DefaultContext c) {
    _init_struct(true);
    __tx = c;
  }

  /**
   * Only the raw connection is kept. The context wrapping it is built on first use by
   * getConnectionContext.
   */
  public MgwiSchedule(Connection c) {
    _init_struct(true);
    __onn = c;
  }

  /**
   * Fills the struct through the setters, so each argument lands at the index its getter reads. No
   * connection is bound, so getConnectionContext falls back to the default context.
   */
  public MgwiSchedule(String mId, Integer mProptype, String mSource, String mDestination,
      java.sql.Timestamp mStarttime, BigDecimal mDuration, String mNexttime, BigDecimal mLatency,
      Integer mState, byte[] mGuid, Integer mFlags) throws SQLException {
    _init_struct(true);
    setMId(mId);
    setMProptype(mProptype);
    setMSource(mSource);
    setMDestination(mDestination);
    setMStarttime(mStarttime);
    setMDuration(mDuration);
    setMNexttime(mNexttime);
    setMLatency(mLatency);
    setMState(mState);
    setMGuid(mGuid);
    setMFlags(mFlags);
  }

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException {

    // Releases only when a context exists and c differs from the current connection. Example: an
    // instance built with a DefaultContext has __onn null, so any non-null c differs; release
    // clears __tx without closing it, __onn becomes c, and the next call method wraps c in a new
    // context. Passing the same connection again leaves the existing context untouched.
    if(__tx!=null)
     if(__onn!=c)release();

    __onn=c;

    // Converts the current attribute values into a STRUCT of type _SQL_NAME on connection c.
    return _struct.toDatum(c, _SQL_NAME);
  }

  /**
   * Driver entry point. Passing null as the target makes the helper allocate a fresh instance.
   */
  public ORAData create(Datum d, int sqlType) throws SQLException {
    return create(null, d, sqlType);
  }

  /**
   * Copies both the connection pair and the struct, so afterwards both objects share one context
   * and one MutableStruct.
   */
  public void setFrom(MgwiSchedule o) throws SQLException {
    setContextFrom(o);
    setValueFrom(o);
  }

  /**
   * Afterwards both objects reference the same context. If both fields are set, release on either
   * object closes the context the other still holds.
   */
  protected void setContextFrom(MgwiSchedule o) throws SQLException {
    release();
    __tx = o.__tx;
    __onn = o.__onn;
  }

  protected void setValueFrom(MgwiSchedule o) {
    // Copies the reference, not the values, so a setter called on either object changes the
    // attributes both of them see.
    _struct = o._struct;
  }

  protected ORAData create(MgwiSchedule o, Datum d, int sqlType) throws SQLException {
    // A SQL NULL datum yields a Java null. A supplied target is released first so that it no
    // longer keeps an owned context.
    if (d == null) {
      if(o!=null)
      o.release();
      return null;
    }
    // New instances are bound to the connection the STRUCT came from, so call methods on a fetched
    // object run on that same connection.
    if (o == null) o = new MgwiSchedule(((STRUCT) d).getJavaSqlConnection());
    // Wraps the fetched STRUCT; the getters then read its attributes by index, converted according
    // to _sqlType.
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    // Assigned again here so that a supplied target, which may have been bound elsewhere, also
    // ends up on the STRUCT's connection.
    o.__onn = ((STRUCT) d).getJavaSqlConnection();
    return o;
  }

  public String getMId() throws SQLException {
    // Each getter casts the attribute at a fixed index; a value of another Java type at that index
    // fails with ClassCastException.
    return (String) _struct.getAttribute(0);
  }

  public void setMId(String mId) throws SQLException {
    _struct.setAttribute(0, mId);
  }

  public Integer getMProptype() throws SQLException {
    return (Integer) _struct.getAttribute(1);
  }

  public void setMProptype(Integer mProptype) throws SQLException {
    _struct.setAttribute(1, mProptype);
  }

  public String getMSource() throws SQLException {
    return (String) _struct.getAttribute(2);
  }

  public void setMSource(String mSource) throws SQLException {
    _struct.setAttribute(2, mSource);
  }

  public String getMDestination() throws SQLException {
    return (String) _struct.getAttribute(3);
  }

  public void setMDestination(String mDestination) throws SQLException {
    _struct.setAttribute(3, mDestination);
  }

  public java.sql.Timestamp getMStarttime() throws SQLException {
    return (java.sql.Timestamp) _struct.getAttribute(4);
  }

  public void setMStarttime(java.sql.Timestamp mStarttime) throws SQLException {
    _struct.setAttribute(4, mStarttime);
  }

  public BigDecimal getMDuration() throws SQLException {
    return (BigDecimal) _struct.getAttribute(5);
  }

  public void setMDuration(BigDecimal mDuration) throws SQLException {
    _struct.setAttribute(5, mDuration);
  }

  public String getMNexttime() throws SQLException {
    return (String) _struct.getAttribute(6);
  }

  public void setMNexttime(String mNexttime) throws SQLException {
    _struct.setAttribute(6, mNexttime);
  }

  public BigDecimal getMLatency() throws SQLException {
    return (BigDecimal) _struct.getAttribute(7);
  }

  public void setMLatency(BigDecimal mLatency) throws SQLException {
    _struct.setAttribute(7, mLatency);
  }

  public Integer getMState() throws SQLException {
    return (Integer) _struct.getAttribute(8);
  }

  public void setMState(Integer mState) throws SQLException {
    _struct.setAttribute(8, mState);
  }

  public byte[] getMGuid() throws SQLException {
    return (byte[]) _struct.getAttribute(9);
  }

  public void setMGuid(byte[] mGuid) throws SQLException {
    _struct.setAttribute(9, mGuid);
  }

  public Integer getMFlags() throws SQLException {
    return (Integer) _struct.getAttribute(10);
  }

  public void setMFlags(Integer mFlags) throws SQLException {
    _struct.setAttribute(10, mFlags);
  }

  /**
   * Runs the member procedure ASSIGNGUID with this object as parameter 1 and returns the value the
   * database writes back. The result is a new instance built by the factory; this instance is not
   * modified.
   */
  public MgwiSchedule assignguid(byte[] pGuid) throws SQLException {
    MgwiSchedule temp = this;
    OracleCallableStatement stmt = null;
    // Resolving the context may create and cache one that wraps __onn.
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      // Parameter 1 is both the object receiving the member call and the slot its updated value
      // comes back through.
      String sqlText = "BEGIN\n       :1 .ASSIGNGUID(\n       :2 );\n      END;";
      stmt =
      orctx.prepareOracleCall(ctx, "0"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      // Registration happens only when isNew reports a newly prepared statement; a reused
      // statement keeps its earlier registration.
      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }
      if (temp==null) stmt.setNull(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      else stmt.setORAData(1, temp);
      stmt.setBytes(2, pGuid);

      orctx.oracleExecuteUpdate();
      // getORAData passes the returned STRUCT to the factory's create, which produces a new
      // instance bound to that STRUCT's connection.
      temp=(MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      // Runs on success and on failure alike, so the statement is closed out even when execution
      // throws.
      orctx.oracleClose();
    }
    return temp;
  }

  /**
   * Calls the type's no-argument function CONSTRUCT. This object supplies only the connection
   * context; its attribute values are not sent.
   */
  public MgwiSchedule construct() throws SQLException {
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN :1 := SYS.MGWI_SCHEDULE.CONSTRUCT()  \n; END;";
      stmt =
      orctx.prepareOracleCall(ctx, "1"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }

      orctx.oracleExecuteUpdate();
      return (MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      orctx.oracleClose();
    }
 }

  /**
   * Passes nine of the attributes. GUID and flags are not parameters, so whatever values the
   * returned object has for them come from the database function.
   */
  public MgwiSchedule construct(String pId, Integer pProptype, String pSource, String pDestination,
      java.sql.Timestamp pStarttime, BigDecimal pDuration, String pNexttime, BigDecimal pLatency,
      Integer pState) throws SQLException {
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN :1 := SYS.MGWI_SCHEDULE.CONSTRUCT(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 ,\n       :6 ,\n       :7 ,\n       :8 ,\n       :9 ,\n       :10 )  \n; END;";
      stmt =
      orctx.prepareOracleCall(ctx, "2"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }
      stmt.setString(2, pId);
      // setInt takes a primitive, and unboxing a null Integer would throw NullPointerException, so
      // a null becomes setNull with the INTEGER type.
      if (pProptype == null) {
        stmt.setNull(3, OracleTypes.INTEGER);
      }
      else {
        stmt.setInt(3, pProptype);
      }
      stmt.setString(4, pSource);
      stmt.setString(5, pDestination);
      stmt.setTimestamp(6, pStarttime);
      stmt.setBigDecimal(7, pDuration);
      stmt.setString(8, pNexttime);
      stmt.setBigDecimal(9, pLatency);
      // Uses the same null handling as pProptype.
      if (pState == null) {
        stmt.setNull(10, OracleTypes.INTEGER);
      }
      else {
        stmt.setInt(10, pState);
      }

      orctx.oracleExecuteUpdate();
      return (MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      orctx.oracleClose();
    }
 }

  /**
   * Member call DELETEDATA with this object as the receiver; the returned instance holds the
   * object as it stands after the call.
   */
  public MgwiSchedule deletedata() throws SQLException {
    MgwiSchedule temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN\n       :1 .DELETEDATA();\n      END;";
      stmt =
      orctx.prepareOracleCall(ctx, "3"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }
      if (temp==null) stmt.setNull(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      else stmt.setORAData(1, temp);

      orctx.oracleExecuteUpdate();
      temp=(MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      orctx.oracleClose();
    }
    return temp;
  }

  /**
   * Calls ENTRY_EXISTS for pId and returns its integer result.
   */
  public Integer entryExists(String pId) throws SQLException {
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN :1 := SYS.MGWI_SCHEDULE.ENTRY_EXISTS(\n       :2 )  \n; END;";
      stmt =
      orctx.prepareOracleCall(ctx, "4"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, OracleTypes.INTEGER);
      }
      stmt.setString(2, pId);

      orctx.oracleExecuteUpdate();
      // getInt returns 0 for SQL NULL, so wasNull is checked after reading. A NULL result becomes
      // null, while a real 0 stays 0.
      Integer result = new Integer(stmt.getInt(1));
      if (stmt.wasNull()) result = null;
      return result;
    } finally {
      orctx.oracleClose();
    }
 }

  /**
   * Returns the bytes of ENTRY_GUID's result for pId.
   */
  public byte[] entryGuid(String pId) throws SQLException {
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN :1 := SYS.MGWI_SCHEDULE.ENTRY_GUID(\n       :2 )  \n; END;";
      stmt =
      orctx.prepareOracleCall(ctx, "5"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        // Registered as VARBINARY so that getBytes can read it.
        stmt.registerOutParameter(1, OracleTypes.VARBINARY);
      }
      stmt.setString(2, pId);

      orctx.oracleExecuteUpdate();
      return stmt.getBytes(1);
    } finally {
      orctx.oracleClose();
    }
 }

  /**
   * Member call INSERTDATA with this object as the receiver; returns a new instance holding the
   * value written back.
   */
  public MgwiSchedule insertdata() throws SQLException {
    MgwiSchedule temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN\n       :1 .INSERTDATA();\n      END;";
      stmt =
      orctx.prepareOracleCall(ctx, "6"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }
      if (temp==null) stmt.setNull(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      else stmt.setORAData(1, temp);

      orctx.oracleExecuteUpdate();
      temp=(MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      orctx.oracleClose();
    }
    return temp;
  }

  /**
   * Calls LOAD_ENTRY for pId. A NULL result becomes null through the null-datum branch of create.
   */
  public MgwiSchedule loadEntry(String pId) throws SQLException {
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN :1 := SYS.MGWI_SCHEDULE.LOAD_ENTRY(\n       :2 )  \n; END;";
      stmt =
      orctx.prepareOracleCall(ctx, "7"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }
      stmt.setString(2, pId);

      orctx.oracleExecuteUpdate();
      return (MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      orctx.oracleClose();
    }
 }

  /**
   * Same as loadEntry, but the lookup key is a byte array passed to LOAD_GUID.
   */
  public MgwiSchedule loadGuid(byte[] pGuid) throws SQLException {
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN :1 := SYS.MGWI_SCHEDULE.LOAD_GUID(\n       :2 )  \n; END;";
      stmt =
      orctx.prepareOracleCall(ctx, "8"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }
      stmt.setBytes(2, pGuid);

      orctx.oracleExecuteUpdate();
      return (MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      orctx.oracleClose();
    }
 }

  /**
   * Member call NORMALIZEDATA with this object as the receiver; the adjusted value comes back as a
   * new instance.
   */
  public MgwiSchedule normalizedata() throws SQLException {
    MgwiSchedule temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN\n       :1 .NORMALIZEDATA();\n      END;";
      stmt =
      orctx.prepareOracleCall(ctx, "9"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }
      if (temp==null) stmt.setNull(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      else stmt.setORAData(1, temp);

      orctx.oracleExecuteUpdate();
      temp=(MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      orctx.oracleClose();
    }
    return temp;
  }

  /**
   * Member call UPDATEDATA with this object as the receiver, returning the value written back.
   */
  public MgwiSchedule updatedata() throws SQLException {
    MgwiSchedule temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN\n       :1 .UPDATEDATA();\n      END;";
      stmt =
      orctx.prepareOracleCall(ctx, "10"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }
      if (temp==null) stmt.setNull(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      else stmt.setORAData(1, temp);

      orctx.oracleExecuteUpdate();
      temp=(MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      orctx.oracleClose();
    }
    return temp;
  }

  /**
   * Member call UPDATESTATE with this object as the receiver, returning the value written back.
   */
  public MgwiSchedule updatestate() throws SQLException {
    MgwiSchedule temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN\n       :1 .UPDATESTATE();\n      END;";
      stmt =
      orctx.prepareOracleCall(ctx, "11"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }
      if (temp==null) stmt.setNull(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      else stmt.setORAData(1, temp);

      orctx.oracleExecuteUpdate();
      temp=(MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      orctx.oracleClose();
    }
    return temp;
  }

  /**
   * Member call UPDATE_FLAGS with this object as parameter 1 and pFlags as parameter 2.
   */
  public MgwiSchedule updateFlags(Integer pFlags) throws SQLException {
    MgwiSchedule temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext ctx = getConnectionContext();
    if (ctx==null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext execCtx = ctx.getExecutionContext();
    ExecutionContext.OracleContext orctx =
    execCtx == null ? ExecutionContext.raiseNullExecCtx() : execCtx.getOracleContext();
    try {
      String sqlText = "BEGIN\n       :1 .UPDATE_FLAGS(\n       :2 );\n      END;";
      stmt =
      orctx.prepareOracleCall(ctx, "12"+"oracle.mgw.admin.sqlj.MgwiSchedule", sqlText);

      if (orctx.isNew()) {
        stmt.registerOutParameter(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      }
      if (temp==null) stmt.setNull(1, _SQL_TYPECODE, "SYS.MGWI_SCHEDULE");
      else stmt.setORAData(1, temp);
      // A null pFlags is bound as SQL NULL, because setInt would fail when unboxing a null.
      if (pFlags == null) {
        stmt.setNull(2, OracleTypes.INTEGER);
      }
      else {
        stmt.setInt(2, pFlags);
      }

      orctx.oracleExecuteUpdate();
      temp=(MgwiSchedule)stmt.getORAData(1, getORADataFactory());
    } finally {
      orctx.oracleClose();
    }
    return temp;
  }

 }

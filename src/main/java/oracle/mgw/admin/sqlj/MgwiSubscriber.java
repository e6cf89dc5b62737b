/*
 * Maps a database object type to Java: eleven attribute values live in a MutableStruct indexed 0
 * to 10, and the get/set accessors read and write those slots by fixed position. Through ORAData
 * and ORADataFactory the JDBC driver turns an instance into a STRUCT when it is bound, and turns a
 * fetched STRUCT back into an instance. The connection is held either as a SQLJ DefaultContext or
 * as a raw Connection, and release and toDatum keep the two in step. Each remaining method runs
 * one PL/SQL block on the connection context. It prepares the block, binds its arguments, executes
 * it, reads the results and closes the statement in a finally block. Wrappers for member
 * procedures pass this object in and out, return a new instance holding the updated values, and
 * leave this object unchanged.
 */
package oracle.mgw.admin.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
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
 * Any instance can serve as the factory, because create(Datum, int) passes a null target and so
 * never uses the receiver's own attributes or connection.
 */
public class MgwiSubscriber implements ORAData, ORADataFactory
{
  /**
   * Used by toDatum and by every STRUCT bind, STRUCT null bind and out-parameter registration
   * below, so all of them name the same database type.
   */
  public static final String _SQL_NAME = "SYS.MGWI_SUBSCRIBER";
  public static final int _SQL_TYPECODE= OracleTypes.STRUCT;

  /**
   * Context the statement wrappers run on; getConnectionContext fills it lazily when it is null.
   */
  protected DefaultContext __tx= null;
  /**
   * Raw connection set by the Connection constructor, by toDatum and by create; while both fields
   * are set, release closes __tx.
   */
  protected Connection  __onn= null;
  
  public void setConnectionContext(DefaultContext ctx) throws SQLException
  {
    // Release comes first so that a context built over __onn is closed and __onn is cleared;
    // getConnection then reports the new context's connection.
    release();
    __tx= ctx;
  }

  public DefaultContext getConnectionContext() throws SQLException
  {
    // Built on first use and cached, so later calls return the same context until release or
    // setConnectionContext replaces it.
    if (__tx == null)
    {
      // A held raw connection takes priority and is wrapped in a new context; otherwise the
      // process-wide default context is used, which may itself be null.
      __tx= __onn==null ? DefaultContext.getDefaultContext() :
                              new DefaultContext(__onn);
    }
    return __tx;
  }

  public Connection getConnection() throws SQLException
  {
    // Prefers the raw connection, then the context's connection; the result is null when neither
    // field is set.
    return __onn==null ? (__tx==null ? null : __tx.getConnection()) : __onn;
  }

  public void release() throws SQLException
  {
    // Closes only when both fields are set, which is the state getConnectionContext produces when
    // it wraps __onn; false keeps the underlying JDBC connection open.
    if ( ( __tx != null) && ( __onn != null) )
    {
      __tx.close(false);
    }
    
    // Both fields are cleared even when nothing was closed, so the next getConnectionContext
    // starts again from the default context.
    __onn= null;
    __tx= null;
  }
  
  /**
   * Holds the attribute values in accessor order; setValueFrom shares one instance between objects
   * rather than copying it.
   */
  protected MutableStruct _struct;
  
  /**
   * One SQL type code per attribute, in the same order as the _struct indices; MutableStruct uses
   * it to convert each slot.
   */
  private static int[] _sqlType =  { 12,4,12,12,12,12,12,-2,4,4,2003 };
  /**
   * Per-attribute factories; only slot 10 gets one, in the static block below, so the options
   * attribute comes back as MgwProperties while the other slots convert by type code alone.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[11];
  static
  {
    _factory[10] = MgwProperties.getORADataFactory();
  }
  /**
   * Shared instance returned by getORADataFactory; every wrapper that reads an object result reads
   * it through this factory.
   */
  protected static final MgwiSubscriber _MgwiSubscriberFactory = new MgwiSubscriber();
  
  public static ORADataFactory getORADataFactory()
  { return _MgwiSubscriberFactory; }
  /* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[11], _sqlType, _factory); }
  public MgwiSubscriber()
  {
    // Allocates a fresh array of 11 nulls, so every attribute starts as SQL NULL.
    this._init_struct(true);
    // Binds to whatever default context exists when the object is constructed.
    this.__tx= DefaultContext.getDefaultContext();
  }
  public MgwiSubscriber(DefaultContext c)
  {
    this._init_struct(true);
    this.__tx= c;
  }
  public MgwiSubscriber(Connection c)
  {
    this._init_struct(true);
    // Only the raw connection is stored; getConnectionContext wraps it in a context on first use.
    this.__onn= c;
  }
  public MgwiSubscriber(String mId, Integer mProptype, String mSource, String mDestination, String mRule, String mTransformation, String mExceptionqueue, byte[] mGuid, Integer mConfigstate, Integer mFlags, MgwProperties mOptions) throws java.sql.SQLException
  {
    // No connection is recorded here, so both fields stay null and the wrappers fall back to the
    // default context.
    this._init_struct(true);
    setMId(mId);
    setMProptype(mProptype);
    setMSource(mSource);
    setMDestination(mDestination);
    setMRule(mRule);
    setMTransformation(mTransformation);
    setMExceptionqueue(mExceptionqueue);
    setMGuid(mGuid);
    setMConfigstate(mConfigstate);
    setMFlags(mFlags);
    // Setters only store values; nothing is checked or sent to the database until the object is
    // bound.
    setMOptions(mOptions);
  }
  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    // A different connection drops the held context, and release closes it only if it wrapped the
    // old __onn. Example: built with a context ctx, so __onn is null; toDatum(c) then clears __tx
    // without closing ctx and sets __onn to c.
    if ( (__tx != null) && (__onn != c) )
    {
      release();
    }
    __onn= c;
    // Serializes _struct as a STRUCT of _SQL_NAME on c; the driver calls this whenever the object
    // is bound with setORAData.
    return _struct.toDatum(c, _SQL_NAME);
  }
  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws java.sql.SQLException
  { return create(null, d, sqlType); }
  public void setFrom(MgwiSubscriber o) throws SQLException
  {
    // Connection fields first, then values; setContextFrom releases this object's own context
    // before taking the other object's.
    setContextFrom(o);
    setValueFrom(o);
  }
  protected void setContextFrom(MgwiSubscriber o) throws SQLException
  {
    release();
    this.__tx= o.__tx;
    this.__onn= o.__onn;
  }
  protected void setValueFrom(MgwiSubscriber o)
  {
    // Shares the same MutableStruct, so a later setter call on either object changes both.
    this._struct = o._struct;
  }

  protected ORAData create(MgwiSubscriber o, Datum d, int sqlType) throws java.sql.SQLException
  {
    // A null Datum stands for SQL NULL: a supplied target is released and the result is null.
    if (d == null) {
      if (o != null)
      {
        o.release();
      }
      return null;
    }
    // Without a target, a new instance bound to the STRUCT's connection is created; a supplied
    // target is reused and overwritten. Any Datum that is not a STRUCT fails the cast.
    if (o == null) o = new MgwiSubscriber(((STRUCT) d).getJavaSqlConnection());
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    // Overwrites the target's raw connection; its __tx is left as it was.
    o.__onn= ((STRUCT)d).getJavaSqlConnection();
    return o;
  }
  /* accessor methods */
  public String getMId() throws java.sql.SQLException
  { return (String) _struct.getAttribute(0); }
  
  public void setMId(String mId) throws java.sql.SQLException
  { _struct.setAttribute(0, mId); }
  
  public Integer getMProptype() throws java.sql.SQLException
  { return (Integer) _struct.getAttribute(1); }
  
  public void setMProptype(Integer mProptype) throws java.sql.SQLException
  { _struct.setAttribute(1, mProptype); }
  
  public String getMSource() throws java.sql.SQLException
  { return (String) _struct.getAttribute(2); }
  
  public void setMSource(String mSource) throws java.sql.SQLException
  { _struct.setAttribute(2, mSource); }
  
  public String getMDestination() throws java.sql.SQLException
  { return (String) _struct.getAttribute(3); }
  
  public void setMDestination(String mDestination) throws java.sql.SQLException
  { _struct.setAttribute(3, mDestination); }
  
  public String getMRule() throws java.sql.SQLException
  { return (String) _struct.getAttribute(4); }
  
  public void setMRule(String mRule) throws java.sql.SQLException
  { _struct.setAttribute(4, mRule); }
  
  public String getMTransformation() throws java.sql.SQLException
  { return (String) _struct.getAttribute(5); }
  
  public void setMTransformation(String mTransformation) throws java.sql.SQLException
  { _struct.setAttribute(5, mTransformation); }
  
  public String getMExceptionqueue() throws java.sql.SQLException
  { return (String) _struct.getAttribute(6); }
  
  public void setMExceptionqueue(String mExceptionqueue) throws java.sql.SQLException
  { _struct.setAttribute(6, mExceptionqueue); }
  
  /**
   * Slot 7 holds raw bytes, matching the byte arrays taken by assignguid, deleteGuid and loadGuid.
   */
  public byte[] getMGuid() throws java.sql.SQLException
  { return (byte[]) _struct.getAttribute(7); }
  
  public void setMGuid(byte[] mGuid) throws java.sql.SQLException
  { _struct.setAttribute(7, mGuid); }
  
  public Integer getMConfigstate() throws java.sql.SQLException
  { return (Integer) _struct.getAttribute(8); }
  
  public void setMConfigstate(Integer mConfigstate) throws java.sql.SQLException
  { _struct.setAttribute(8, mConfigstate); }
  
  public Integer getMFlags() throws java.sql.SQLException
  { return (Integer) _struct.getAttribute(9); }
  
  public void setMFlags(Integer mFlags) throws java.sql.SQLException
  { _struct.setAttribute(9, mFlags); }
  
  /**
   * The cast succeeds because _factory[10] builds MgwProperties values for this slot.
   */
  public MgwProperties getMOptions() throws java.sql.SQLException
  { return (MgwProperties) _struct.getAttribute(10); }
  
  public void setMOptions(MgwProperties mOptions) throws java.sql.SQLException
  { _struct.setAttribute(10, mOptions); }
  
  /* object methods */
  
  
  public MgwiSubscriber assignguid(byte[] pGuid) throws java.sql.SQLException
  {
    // Starts as this object; after execution it is replaced by the object read back from parameter
    // 1, which is then returned.
    MgwiSubscriber temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    // Raises a runtime error rather than continuing when no context is available, for example when
    // no default context is set.
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    // A missing execution context likewise raises through raiseNullExecCtx instead of yielding
    // null.
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN\n       :1 .ASSIGNGUID(\n       :2 );\n      END;";
      
      // Each wrapper passes its own key string, numbered 0 to 14, together with its SQL text.
      stmt = execCtx.prepareOracleCall(connCtx, "0oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      // The out-parameter type is registered only when the execution context reports a newly
      // prepared statement; a reused statement keeps the registration it already has.
      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      if (temp == null)
      {
        stmt.setNull(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      else
      {
        // Binding as ORAData calls toDatum with the statement's connection, which can release this
        // object's held context and replace __onn.
        stmt.setORAData(1, temp);
      }
      

      stmt.setBytes(2, pGuid);
      

      execCtx.oracleExecuteUpdate();

      // The returned object comes from create, so it holds the statement's connection as __onn and
      // is a separate instance from this one.
      temp = (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }
    finally
    {
      // Runs even if execution throws, so the statement is closed on every path.
      execCtx.oracleClose();
      
    }
    return temp;
  }

  
  
  
  /**
   * Calls the type's static no-argument constructor function; this object supplies only the
   * connection context.
   */
  public MgwiSubscriber construct() throws java.sql.SQLException
  {
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN :1 := SYS.MGWI_SUBSCRIBER.CONSTRUCT()  \n; END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "1oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      execCtx.oracleExecuteUpdate();

      // The return happens inside try, so oracleClose still runs before the value reaches the
      // caller.
      return (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }  
    finally
    {
      execCtx.oracleClose();
      
    }
  }
  
  /**
   * Passes eight attribute values; the GUID, config state and flags are not parameters of this
   * constructor call.
   */
  public MgwiSubscriber construct(String pId, Integer pProptype, String pSource, String pDestination, String pRule, String pTransformation, String pExceptionqueue, MgwProperties pOptions) throws java.sql.SQLException
  {
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN :1 := SYS.MGWI_SUBSCRIBER.CONSTRUCT(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 ,\n       :6 ,\n       :7 ,\n       :8 ,\n       :9 )  \n; END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "2oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      stmt.setString(2, pId);
      

      // setInt takes a primitive, so a null Integer must be bound with setNull instead.
      if (pProptype == null)
      {
        stmt.setNull(3, java.sql.Types.INTEGER);
      }
      else
      {
        stmt.setInt(3, pProptype.intValue());
      }
      

      stmt.setString(4, pSource);
      

      stmt.setString(5, pDestination);
      

      stmt.setString(6, pRule);
      

      stmt.setString(7, pTransformation);
      

      stmt.setString(8, pExceptionqueue);
      

      if (pOptions == null)
      {
        // A null options value is bound as NULL of the named collection type, because an untyped
        // null cannot be bound to a collection parameter.
        stmt.setNull(9, java.sql.Types.ARRAY, "SYS.MGW_PROPERTIES");
      }
      else
      {
        stmt.setORAData(9, pOptions);
      }
      

      execCtx.oracleExecuteUpdate();

      // Returns a new object read through the factory; this object's attributes are not changed.
      return (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }  
    finally
    {
      execCtx.oracleClose();
      
    }
  }
  
  
  
  /**
   * Same in-out pattern as assignguid without a second argument; the caller gets the object as the
   * procedure left it.
   */
  public MgwiSubscriber deletedata() throws java.sql.SQLException
  {
    MgwiSubscriber temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN\n       :1 .DELETEDATA();\n      END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "3oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      if (temp == null)
      {
        stmt.setNull(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      else
      {
        stmt.setORAData(1, temp);
      }
      

      execCtx.oracleExecuteUpdate();

      temp = (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }
    finally
    {
      execCtx.oracleClose();
      
    }
    return temp;
  }

  
  
  
  /**
   * Calls a static procedure with no result, so it uses a plain prepared statement and registers
   * no out parameter.
   */
  public void deleteGuid(byte[] pGuid) throws java.sql.SQLException
  {
    OraclePreparedStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN SYS.MGWI_SUBSCRIBER.DELETE_GUID(\n       :1 ) \n; END;";
      
      // prepareOracleStatement is used here because nothing is read back; every other wrapper uses
      // prepareOracleCall.
      stmt = execCtx.prepareOracleStatement(connCtx, "4oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      stmt.setBytes(1, pGuid);
      

      execCtx.oracleExecuteUpdate();

    }
    finally
    {
      execCtx.oracleClose();
      
    }
  }

  
  
  
  /**
   * Wraps a static function that takes an id and returns an integer.
   */
  public Integer entryExists(String pId) throws java.sql.SQLException
  {
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    Integer result;  
    try
    {
      String sql =
"BEGIN :1 := SYS.MGWI_SUBSCRIBER.ENTRY_EXISTS(\n       :2 )  \n; END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "5oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.INTEGER);
      }
      

      stmt.setString(2, pId);
      

      execCtx.oracleExecuteUpdate();

      // getInt yields 0 for SQL NULL, so wasNull is checked afterwards. Example: a NULL result is
      // first read as 0 and then becomes a null Integer, which keeps it apart from a real 0.
      result= new Integer(stmt.getInt(1));
      if (stmt.wasNull())
      { result= null; }
    }  
    finally
    {
      execCtx.oracleClose();
      
    }
    return result;
  }

  
  
  
  /**
   * Wraps a static function that looks up an id and returns raw bytes.
   */
  public byte[] entryGuid(String pId) throws java.sql.SQLException
  {
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN :1 := SYS.MGWI_SUBSCRIBER.ENTRY_GUID(\n       :2 )  \n; END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "6oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.VARBINARY);
      }
      

      stmt.setString(2, pId);
      

      execCtx.oracleExecuteUpdate();

      // Standard JDBC getBytes returns null when the function result is SQL NULL.
      return stmt.getBytes(1);
    }  
    finally
    {
      execCtx.oracleClose();
      
    }
  }

  
  
  
  /**
   * Same in-out pattern as deletedata; use the returned object, because this one keeps its old
   * values.
   */
  public MgwiSubscriber insertdata() throws java.sql.SQLException
  {
    MgwiSubscriber temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN\n       :1 .INSERTDATA();\n      END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "7oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      if (temp == null)
      {
        stmt.setNull(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      else
      {
        stmt.setORAData(1, temp);
      }
      

      execCtx.oracleExecuteUpdate();

      temp = (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }
    finally
    {
      execCtx.oracleClose();
      
    }
    return temp;
  }

  
  
  
  /**
   * The object is bound only as input :2, and the function's integer result arrives in :1, so
   * nothing object-typed is read back.
   */
  public Integer isoutbound() throws java.sql.SQLException
  {
    MgwiSubscriber temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    Integer result;  
    try
    {
      String sql =
"BEGIN\n       :1  :=  :2 .ISOUTBOUND();\n      END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "8oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.INTEGER);
      }
      

      if (temp == null)
      {
        stmt.setNull(2, java.sql.Types.STRUCT, _SQL_NAME);
      }
      else
      {
        stmt.setORAData(2, temp);
      }
      

      execCtx.oracleExecuteUpdate();

      // Same NULL handling as entryExists: a NULL result becomes null instead of 0.
      result= new Integer(stmt.getInt(1));
      if (stmt.wasNull())
      { result= null; }
    }  
    finally
    {
      execCtx.oracleClose();
      
    }
    return result;
  }

  
  
  
  /**
   * Static lookup by id; the returned object is new and independent of this one.
   */
  public MgwiSubscriber loadEntry(String pId) throws java.sql.SQLException
  {
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN :1 := SYS.MGWI_SUBSCRIBER.LOAD_ENTRY(\n       :2 )  \n; END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "9oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      stmt.setString(2, pId);
      

      execCtx.oracleExecuteUpdate();

      return (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }  
    finally
    {
      execCtx.oracleClose();
      
    }
  }

  
  
  
  /**
   * Static lookup by GUID bytes, otherwise the same as loadEntry.
   */
  public MgwiSubscriber loadGuid(byte[] pGuid) throws java.sql.SQLException
  {
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN :1 := SYS.MGWI_SUBSCRIBER.LOAD_GUID(\n       :2 )  \n; END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "10oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      stmt.setBytes(2, pGuid);
      

      execCtx.oracleExecuteUpdate();

      return (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }  
    finally
    {
      execCtx.oracleClose();
      
    }
  }

  
  
  
  /**
   * Same in-out pattern as insertdata; the procedure's changes appear only in the returned object.
   */
  public MgwiSubscriber normalizedata() throws java.sql.SQLException
  {
    MgwiSubscriber temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN\n       :1 .NORMALIZEDATA();\n      END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "11oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      if (temp == null)
      {
        stmt.setNull(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      else
      {
        stmt.setORAData(1, temp);
      }
      

      execCtx.oracleExecuteUpdate();

      temp = (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }
    finally
    {
      execCtx.oracleClose();
      
    }
    return temp;
  }

  
  
  
  /**
   * Same in-out pattern; the returned object reflects whatever the procedure assigned to the
   * attributes.
   */
  public MgwiSubscriber updatedata() throws java.sql.SQLException
  {
    MgwiSubscriber temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN\n       :1 .UPDATEDATA();\n      END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "12oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      if (temp == null)
      {
        stmt.setNull(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      else
      {
        stmt.setORAData(1, temp);
      }
      

      execCtx.oracleExecuteUpdate();

      temp = (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }
    finally
    {
      execCtx.oracleClose();
      
    }
    return temp;
  }

  
  
  
  /**
   * Binds this object plus one integer; a null state is sent as SQL NULL through setNull rather
   * than setInt.
   */
  public MgwiSubscriber updateConfigstate(Integer pState) throws java.sql.SQLException
  {
    MgwiSubscriber temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN\n       :1 .UPDATE_CONFIGSTATE(\n       :2 );\n      END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "13oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      if (temp == null)
      {
        stmt.setNull(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      else
      {
        stmt.setORAData(1, temp);
      }
      

      if (pState == null)
      {
        stmt.setNull(2, java.sql.Types.INTEGER);
      }
      else
      {
        stmt.setInt(2, pState.intValue());
      }
      

      execCtx.oracleExecuteUpdate();

      // The result replaces temp, so the updated config state appears only in the returned object.
      temp = (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }
    finally
    {
      execCtx.oracleClose();
      
    }
    return temp;
  }

  
  
  
  /**
   * Same shape as updateConfigstate, with the flags value as the second argument.
   */
  public MgwiSubscriber updateFlags(Integer pFlags) throws java.sql.SQLException
  {
    MgwiSubscriber temp = this;
    OracleCallableStatement stmt = null;
    DefaultContext connCtx = getConnectionContext();
    if (connCtx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    ExecutionContext.OracleContext execCtx =   
    (connCtx.getExecutionContext()  == null) ?  
      ExecutionContext.raiseNullExecCtx() :  
      connCtx.getExecutionContext().getOracleContext();   
    try
    {
      String sql =
"BEGIN\n       :1 .UPDATE_FLAGS(\n       :2 );\n      END;";
      
      stmt = execCtx.prepareOracleCall(connCtx, "14oracle.mgw.admin.sqlj.MgwiSubscriber", sql);

      if (execCtx.isNew())
      {
        stmt.registerOutParameter(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      

      if (temp == null)
      {
        stmt.setNull(1, java.sql.Types.STRUCT, _SQL_NAME);
      }
      else
      {
        stmt.setORAData(1, temp);
      }
      

      if (pFlags == null)
      {
        stmt.setNull(2, java.sql.Types.INTEGER);
      }
      else
      {
        stmt.setInt(2, pFlags.intValue());
      }
      

      execCtx.oracleExecuteUpdate();

      // As in the other in-out wrappers, read the flags from the returned object, not from this
      // one.
      temp = (MgwiSubscriber) stmt.getORAData(1, MgwiSubscriber.getORADataFactory());
    }
    finally
    {
      execCtx.oracleClose();
      
    }
    return temp;
  }

  
  
  
}

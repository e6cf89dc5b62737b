/*
 * Maps the database object type SYS.MGWI_FOREIGNQUEUE to a Java object whose eight attributes live
 * in a MutableStruct, and calls the type's PL/SQL constructors, type-level functions and member
 * procedures through anonymous blocks. An instance holds either a DefaultContext or a JDBC
 * Connection; getConnectionContext builds a context on demand, and release closes it only when it
 * was derived from this object's own Connection. Member calls bind this object as an in/out struct
 * parameter and return a new instance that the shared static factory builds from the returned
 * STRUCT. JDBC also uses that factory, through create, to turn fetched STRUCT values into
 * instances.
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

/**
 * Plays two roles: ORAData converts an instance to a database datum, and ORADataFactory builds
 * instances from a datum; the static factory instance is used only in the second role.
 */
public class MgwiForeignQueue
  implements ORAData, ORADataFactory 
{
  // default constructor:
  public MgwiForeignQueue()
  {
    // Allocates eight null attribute slots, so every getter returns null until its setter runs;
    // the context is taken from the SQLJ default at construction time.
    initStruct(true);
    connContext = DefaultContext.getDefaultContext();
  }
  
  // constructor specifying DefContext:
  public MgwiForeignQueue(DefaultContext c)
  {
    // The caller's context is kept as given, so release never closes it, because conn stays null.
    initStruct(true);
    connContext = c;
  }
  
  // constructor specifying Connection:
  public MgwiForeignQueue(java.sql.Connection c)
  {
    // Only the Connection is stored; getConnectionContext wraps it in a DefaultContext on first
    // use, and release later closes that wrapper.
    initStruct(true);
    conn = c;
  }
  
  // constructor specifying all attributes:
  public MgwiForeignQueue(String mName, String mLink, String mProviderQueue,    
    Integer mDomain, MgwProperties mOptions, String mComment, byte[] mGuid,
    Integer mFlags)
    throws SQLException
  {
    // Leaves both connContext and conn null, so database calls on this object fall back to
    // DefaultContext.getDefaultContext(); each setter writes the attribute slot of the same index,
    // 0 through 7.
    initStruct(true);
    setMName(mName);
    setMLink(mLink);
    setMProviderQueue(mProviderQueue);
    setMDomain(mDomain);
    setMOptions(mOptions);
    setMComment(mComment);
    setMGuid(mGuid);
    setMFlags(mFlags);
  }
  
  /**
   * Sets customized DefaultContext object in the instance.
   * DefaultContext object is used to get the connection and
   * execution contexts for database access.
   * If DefaultContext is not set in the instance, or set to NULL value,
   * it is created from the connection or taken from getDefaultContext().
   */
  public void setConnectionContext(DefaultContext ctx) throws SQLException
  {
    // Runs release first so that a context this object built from its own Connection is closed
    // before it is replaced; conn is then null, so the new context is never closed by a later
    // release.
    release();
    connContext = ctx;
  }
  
  // Get customized DefaultContext object from the instance or
  // create one from the connection or the default context.
  public DefaultContext getConnectionContext() throws SQLException
  {
    // When conn is set, the new context wraps it and is cached in connContext; release closes that
    // wrapper with close(false), which leaves the underlying connection open.
    if (connContext == null)
    {
      if (conn == null)
        connContext = DefaultContext.getDefaultContext();
      else
        connContext = new DefaultContext(conn);
    }
    return connContext;
  }

  // JDBC-based connection
  public java.sql.Connection getConnection() throws SQLException
  {
    // Prefers the stored Connection, then the context's connection; unlike getConnectionContext it
    // does not fall back to the default context and returns null when neither field is set.
    if (conn == null)
    {
      if (connContext == null)
        return null;
      else
        return connContext.getConnection();
    }
    return conn;
  }
  
  public void release() throws SQLException
  {
    // Free the implicitly created internal DefaultContext.
    // Note: If connContext is created externally and set using
    // setConnectionContext() API, then it should not call close().
    // Otherwise, its connection will become unusable.
    if (connContext != null && conn != null)
      connContext.close(false);
    // Both fields are cleared, so the next getConnectionContext falls back to the default context
    // unless conn or a context is set again.
    conn = null;
    connContext = null;
  }
  
  /**------------------------------------------------------------------
   * *** The following methods are for ORAData interface ***
   *------------------------------------------------------------------*/
  
  @Override
  public Datum toDatum(Connection c) throws SQLException
  {
    // A context tied to a different connection is discarded, closing it if it wrapped the old
    // conn, so later member calls wrap c instead; passing the same c keeps the cached context.
    if (connContext != null && conn != c)
      release();
    conn = c;
    // The attribute values are packed into a STRUCT of type SYS.MGWI_FOREIGNQUEUE for the given
    // connection.
    return struct.toDatum(c, _SQL_NAME);
  }

  @Override
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // Passing null as the object to reuse means every datum read through the factory yields a new
    // instance.
    return create(null, d, sqlType);
  }
  
  /**------------------------------------------------------------------
   * *** The following methods are for custom JDBC Type mapping ***
   *------------------------------------------------------------------*/
  
  // Copies context and attribute values from o to this object.
  public void setFrom(MgwiForeignQueue o) throws SQLException
  {
    // The context is copied before the value; setContextFrom releases this object's own context
    // first.
    setContextFrom(o);
    setValueFrom(o);
  }
  
  // Copies context from o to this object.
  protected void setContextFrom(MgwiForeignQueue o) throws SQLException
  {
    // This object's internally built context is closed before the other object's fields are taken
    // over; the two objects then share the same context and connection.
    release();
    connContext = o.connContext;
    conn = o.conn;
  }
  
  // Copies value from o to this object.
  protected void setValueFrom(MgwiForeignQueue o)
  {
    // Both objects then hold the same MutableStruct, so a setter called on either one changes the
    // attributes seen by both.
    struct = o.struct;
  }
  
  /**------------------------------------------------------------------
   * *** The following methods are for factory use ***
   *------------------------------------------------------------------*/
  
  // base factory method returning a new object trying to
  // re-use the input object if one is given.
  protected ORAData create(MgwiForeignQueue o, Datum d, int sqlType)
    throws SQLException
  {
    // A null datum, meaning a SQL NULL object, yields null; an object passed for reuse has its
    // context released first.
    if (d == null) {
      if (o != null)
        o.release();
      return null;
    }
    // A new instance is bound to the connection that produced the datum.
    if (o == null)
      o = new MgwiForeignQueue(((STRUCT) d).getJavaSqlConnection());
    // The attribute types and factories tell MutableStruct how to decode each slot; slot 4 is
    // decoded through the MgwProperties factory.
    o.struct = new MutableStruct((STRUCT)d, sqlTypes, factories);
    // Storing the datum's connection lets member calls on the returned object run on the same
    // session that fetched it.
    o.conn = ((STRUCT)d).getJavaSqlConnection();
    return o;
  }
  
  /**------------------------------------------------------------------
   * *** The following methods are for database object attributes ***
   *------------------------------------------------------------------*/
  
  public String getMName() throws SQLException
  {
    // Attribute slots follow the order of sqlTypes, so slot 0 holds a VARCHAR; each getter casts,
    // so a value stored with the wrong Java type fails at the cast.
    return (String) struct.getAttribute(0);
  }
  
  public void setMName(String mName) throws SQLException 
  {
    struct.setAttribute(0, mName);
  }

  public String getMLink() throws SQLException
  {
    return (String) struct.getAttribute(1);
  }
  
  public void setMLink(String mLink) throws SQLException 
  {
    struct.setAttribute(1, mLink);
  }

  public String getMProviderQueue() throws SQLException
  {
    return (String) struct.getAttribute(2);
  }

  public void setMProviderQueue(String mProviderQueue) throws SQLException 
  {
    struct.setAttribute(2, mProviderQueue);
  }
  
  /**
   * Slot 3 is declared INTEGER and read as Integer; null means the attribute is SQL NULL.
   */
  public Integer getMDomain() throws SQLException
  {
    return (Integer) struct.getAttribute(3);
  }
  
  public void setMDomain(Integer mDomain) throws SQLException 
  {
    struct.setAttribute(3, mDomain);
  }
  
  /**
   * Slot 4 is the only attribute with a registered factory, so it comes back as a MgwProperties
   * object.
   */
  public MgwProperties getMOptions() throws SQLException
  {
    return (MgwProperties) struct.getAttribute(4);
  }
  
  public void setMOptions(MgwProperties mOptions) throws SQLException 
  {
    struct.setAttribute(4, mOptions);
  }

  public String getMComment() throws SQLException
  {
    return (String) struct.getAttribute(5);
  }
  
  public void setMComment(String mComment) throws SQLException 
  {
    struct.setAttribute(5, mComment);
  }
  
  /**
   * Slot 6 is declared BINARY and read as a byte array.
   */
  public byte[] getMGuid() throws SQLException
  {
    return (byte[]) struct.getAttribute(6);
  }
  
  public void setMGuid(byte[] mGuid) throws SQLException 
  {
    struct.setAttribute(6, mGuid);
  }
  
  public Integer getMFlags() throws SQLException
  {
    return (Integer) struct.getAttribute(7);
  }
  
  public void setMFlags(Integer mFlags) throws SQLException 
  {
    struct.setAttribute(7, mFlags);
  }
  

  /**------------------------------------------------------------------
   * *** The following methods are for type Methods ***
   *------------------------------------------------------------------*/
  
  // assignguid
  public MgwiForeignQueue assignguid(byte[] pGuid) 
    throws SQLException
  {
    // The current attributes are sent as parameter 1, and the updated object that the database
    // returns comes back as a new instance; the attributes of this object itself are not
    // rewritten.
    MgwiForeignQueue temp = this;
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    // Fails at once when the context has no execution context; otherwise its Oracle-specific
    // context prepares, runs and closes the statement.
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    try {
      String _sqlj_sql_ = "BEGIN\n       :1 .ASSIGNGUID(\n       :2 );\n      END;";
      // The key string, with its numeric prefix, names this call site so that the prepared
      // statement can be cached and looked up again.
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "0oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      // The out parameter is registered only when the statement was newly prepared; a cached
      // statement keeps its earlier registration.
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      }
      if (temp == null) {
        _sqlj_stmt.setNull(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      } else {
        _sqlj_stmt.setORAData(1, temp);
      }
      _sqlj_stmt.setBytes(2, pGuid);
      _sqlj_execCtx.oracleExecuteUpdate();
      // The returned STRUCT is turned into an object by the shared factory, which creates a new
      // instance bound to the datum's connection.
      temp = (MgwiForeignQueue) _sqlj_stmt.getORAData(1, MgwiForeignQueue.getORADataFactory());
      
    } finally {
      // Runs in finally so that the statement is closed even when execution throws.
      _sqlj_execCtx.oracleClose();
    }
    return temp;
  }
  

  /**------------------------------------------------------------------
   * *** The following methods are for constructor functions ***
   *------------------------------------------------------------------*/
  
  // construct
  public MgwiForeignQueue construct() 
    throws SQLException
  {
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    MgwiForeignQueue result;
    try {
      // Calls the type's no-argument constructor function and returns the object it builds; this
      // object's attributes play no part.
      String _sqlj_sql_ = "BEGIN :1 := SYS.MGWI_FOREIGNQUEUE.CONSTRUCT()  \n; END;";
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "1oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      }
      _sqlj_execCtx.oracleExecuteUpdate();
      result = (MgwiForeignQueue) _sqlj_stmt.getORAData(1, MgwiForeignQueue.getORADataFactory());
      
    } finally {
      _sqlj_execCtx.oracleClose();
    }
    return result;
  }
  
  // construct
  public MgwiForeignQueue construct(String pName, String pLink, String pProviderQueue, 
    Integer pDomain, MgwProperties pOptions, String pComment) 
    throws SQLException
  {
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    MgwiForeignQueue result;
    try {
      // Parameter 1 receives the constructed object, and parameters 2 to 7 take the six arguments
      // in order; there is no GUID or flags argument.
      String _sqlj_sql_ = "BEGIN :1 := SYS.MGWI_FOREIGNQUEUE.CONSTRUCT(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 ,\n       :6 ,\n       :7 )  \n; END;";
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "2oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      }
      _sqlj_stmt.setString(2, pName);
      _sqlj_stmt.setString(3, pLink);
      _sqlj_stmt.setString(4, pProviderQueue);
      // A null Integer is bound as SQL NULL; calling intValue on it would throw
      // NullPointerException.
      if (pDomain == null) {
        _sqlj_stmt.setNull(5, OracleTypes.INTEGER);
      } else {
        _sqlj_stmt.setInt(5, pDomain.intValue());
      }
      if (pOptions == null) {
        // A null options value is bound as a NULL of the collection type SYS.MGW_PROPERTIES, not
        // of the object type.
        _sqlj_stmt.setNull(6, OracleTypes.ARRAY, "SYS.MGW_PROPERTIES");
      } else {
        _sqlj_stmt.setORAData(6, pOptions);
      }
      _sqlj_stmt.setString(7, pComment);
      _sqlj_execCtx.oracleExecuteUpdate();
      result = (MgwiForeignQueue) _sqlj_stmt.getORAData(1, MgwiForeignQueue.getORADataFactory());
      
    } finally {
      _sqlj_execCtx.oracleClose();
    }
    return result;
  }
    
  /**------------------------------------------------------------------
   * *** The following methods are for member functions ***
   *------------------------------------------------------------------*/
  
  // deletedata
  public MgwiForeignQueue deletedata() 
    throws SQLException
  {
    MgwiForeignQueue temp = this;
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    try {
      // Runs the DELETEDATA member procedure on the current attributes; the result is the object
      // as the procedure leaves it, and this instance keeps its old values.
      String _sqlj_sql_ = "BEGIN\n       :1 .DELETEDATA();\n      END;";
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "3oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      }
      if (temp == null) {
        _sqlj_stmt.setNull(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      } else {
        _sqlj_stmt.setORAData(1, temp);
      }
      _sqlj_execCtx.oracleExecuteUpdate();
      temp = (MgwiForeignQueue) _sqlj_stmt.getORAData(1, MgwiForeignQueue.getORADataFactory());
      
    } finally {
      _sqlj_execCtx.oracleClose();
    }
    return temp;
  }
  
  // entry_exists
  public Integer entryExists(String pQname, String pLinkname) 
    throws SQLException
  {
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    Integer result;
    try {
      // Returns the database function's INTEGER result for the queue name and link name pair.
      String _sqlj_sql_ = "BEGIN :1 := SYS.MGWI_FOREIGNQUEUE.ENTRY_EXISTS(\n       :2 ,\n       :3 )  \n; END;";
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "4oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.INTEGER);
      }
      _sqlj_stmt.setString(2, pQname);
      _sqlj_stmt.setString(3, pLinkname);
      _sqlj_execCtx.oracleExecuteUpdate();
      // getInt reports SQL NULL as 0, so wasNull is checked to tell the two apart: a NULL result
      // gives null, while an actual 0 gives Integer 0.
      result = new Integer(_sqlj_stmt.getInt(1));
      if (_sqlj_stmt.wasNull()) {
        result = null;
      }
      
    } finally {
      _sqlj_execCtx.oracleClose();
    }
    return result;
  }
 
  // entry_guid
  public byte[] entryGuid(String pQname, String pLinkname) 
    throws SQLException
  {
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    byte[] result;
    try {
      // Returns the RAW result as a byte array.
      String _sqlj_sql_ = "BEGIN :1 := SYS.MGWI_FOREIGNQUEUE.ENTRY_GUID(\n       :2 ,\n       :3 )  \n; END;";
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "5oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.VARBINARY);
      }
      _sqlj_stmt.setString(2, pQname);
      _sqlj_stmt.setString(3, pLinkname);
      _sqlj_execCtx.oracleExecuteUpdate();
      // getBytes already returns null for SQL NULL, so no wasNull check follows.
      result = _sqlj_stmt.getBytes(1);
      
    } finally {
      _sqlj_execCtx.oracleClose();
    }
    return result;
  }
  
  // insertdata
  public MgwiForeignQueue insertdata() 
    throws SQLException
  {
    MgwiForeignQueue temp = this;
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    try {
      // Sends the current attributes to the INSERTDATA member procedure and returns the object as
      // the procedure leaves it.
      String _sqlj_sql_ = "BEGIN\n       :1 .INSERTDATA();\n      END;";
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "6oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      }
      if (temp == null) {
        _sqlj_stmt.setNull(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      } else {
        _sqlj_stmt.setORAData(1, temp);
      }
      _sqlj_execCtx.oracleExecuteUpdate();
      temp = (MgwiForeignQueue) _sqlj_stmt.getORAData(1, MgwiForeignQueue.getORADataFactory());
      
    } finally {
      _sqlj_execCtx.oracleClose();
    }
    return temp;
  }
  
  // load_entry
  public MgwiForeignQueue loadEntry(String pName, String pLink) 
    throws SQLException
  {
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    MgwiForeignQueue result;
    try {
      // A type-level lookup by name and link; the result is a new instance or null when the
      // function returns NULL, and this object's attributes are not used.
      String _sqlj_sql_ = "BEGIN :1 := SYS.MGWI_FOREIGNQUEUE.LOAD_ENTRY(\n       :2 ,\n       :3 )  \n; END;";
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "7oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      }
      _sqlj_stmt.setString(2, pName);
      _sqlj_stmt.setString(3, pLink);
      _sqlj_execCtx.oracleExecuteUpdate();
      result = (MgwiForeignQueue) _sqlj_stmt.getORAData(1, MgwiForeignQueue.getORADataFactory());
      
    } finally {
      _sqlj_execCtx.oracleClose();
    }
    return result;
  }

  // load_guid
  public MgwiForeignQueue loadGuid(byte[] pGuid) 
    throws SQLException
  {
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    MgwiForeignQueue result;
    try {
      // A type-level lookup by GUID bytes; a null array is passed on to setBytes as given.
      String _sqlj_sql_ = "BEGIN :1 := SYS.MGWI_FOREIGNQUEUE.LOAD_GUID(\n       :2 )  \n; END;";
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "8oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      }
      _sqlj_stmt.setBytes(2, pGuid);
      _sqlj_execCtx.oracleExecuteUpdate();
      result = (MgwiForeignQueue) _sqlj_stmt.getORAData(1, MgwiForeignQueue.getORADataFactory());
      
    } finally {
      _sqlj_execCtx.oracleClose();
    }
    return result;
  }

  // normalizedata
  public MgwiForeignQueue normalizedata() 
    throws SQLException
  {
    MgwiForeignQueue temp = this;
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    try {
      // Runs NORMALIZEDATA on the current attributes; callers must use the returned object to see
      // the normalized values.
      String _sqlj_sql_ = "BEGIN\n       :1 .NORMALIZEDATA();\n      END;";
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "9oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      }
      if (temp == null) {
        _sqlj_stmt.setNull(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      } else {
        _sqlj_stmt.setORAData(1, temp);
      }
      _sqlj_execCtx.oracleExecuteUpdate();
      temp = (MgwiForeignQueue) _sqlj_stmt.getORAData(1, MgwiForeignQueue.getORADataFactory());
      
    } finally {
      _sqlj_execCtx.oracleClose();
    }
    return temp;
  }

  // update_flags
  public MgwiForeignQueue updateFlags(Integer pFlags) 
    throws SQLException
  {
    MgwiForeignQueue temp = this;
    OracleCallableStatement _sqlj_stmt = null;
    DefaultContext _sqlj_connCtx = getConnectionContext();
    if (_sqlj_connCtx == null) {
      RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    ExecutionContext.OracleContext _sqlj_execCtx = (_sqlj_connCtx.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : _sqlj_connCtx.getExecutionContext().getOracleContext();
    try {
      // Parameter 2 carries the new flags; as in the constructor call, a null Integer is bound as
      // SQL NULL.
      String _sqlj_sql_ = "BEGIN\n       :1 .UPDATE_FLAGS(\n       :2 );\n      END;";
      _sqlj_stmt = _sqlj_execCtx.prepareOracleCall(_sqlj_connCtx, "10oracle.mgw.admin.sqlj.MgwiForeignQueue", _sqlj_sql_);
      if (_sqlj_execCtx.isNew()) {
        _sqlj_stmt.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      }
      if (temp == null) {
        _sqlj_stmt.setNull(1, OracleTypes.STRUCT, "SYS.MGWI_FOREIGNQUEUE");
      } else {
        _sqlj_stmt.setORAData(1, temp);
      }
      // Checked before binding because setInt takes a primitive int.
      if (pFlags == null) {
        _sqlj_stmt.setNull(2, OracleTypes.INTEGER);
      } else {
        _sqlj_stmt.setInt(2, pFlags.intValue());
      }
      _sqlj_execCtx.oracleExecuteUpdate();
      // The flags change shows up only in the returned object; getMFlags on this instance still
      // reports the old value.
      temp = (MgwiForeignQueue) _sqlj_stmt.getORAData(1, MgwiForeignQueue.getORADataFactory());
      
    } finally {
      _sqlj_execCtx.oracleClose();
    }
    return temp;
  }
  
  /**
   * Returns the single shared factory that every getORAData call in this class passes to JDBC.
   */
  public static ORADataFactory getORADataFactory()
  {
    return factory;
  }

  /**
   * Holds the eight attribute values; setValueFrom can leave two objects holding the same
   * instance.
   */
  protected MutableStruct struct;
  /**
   * Null until getConnectionContext or a constructor sets it; when conn is also set, release
   * treats it as internal and closes it.
   */
  protected DefaultContext connContext = null;
  /**
   * Set by the Connection constructor, by toDatum and by create; clearing it in release means an
   * externally set context is never closed.
   */
  protected Connection conn = null;
  
  protected void initStruct(boolean init) 
  {
    // With init false the struct is left untouched, so it stays null unless it was already set.
    if (init)
      struct = new MutableStruct(new Object[8], sqlTypes, factories);
  }
  
  // SQL types of the object attributes, in attribute order
  private static int[] sqlTypes = 
    { 
    Types.VARCHAR,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.INTEGER,
    Types.ARRAY,
    Types.VARCHAR, 
    Types.BINARY,
    Types.INTEGER
    };

  // factory items for embedded instances (if not a built-in type)
  private static ORADataFactory[] factories = new ORADataFactory[8];
  /**
   * Only slot 4, the options collection, needs a factory; the other slots stay null, so their
   * values are converted as built-in types.
   */
  static 
  {
    factories[4] = MgwProperties.getORADataFactory();
  }
  /**
   * Declared after sqlTypes and factories because its constructor passes them to MutableStruct,
   * and static fields are initialized in textual order; moving this line above them would hand
   * MutableStruct null arrays.
   */
  protected static final MgwiForeignQueue factory = new MgwiForeignQueue();

  // SQL type name and type code
    public static final String _SQL_NAME = "SYS.MGWI_FOREIGNQUEUE";
    /**
     * The type code that matches the struct type used in registerOutParameter and setNull.
     */
    public static final int _SQL_TYPECODE = OracleTypes.STRUCT;
}

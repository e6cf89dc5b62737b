/*
 * Maps the SQL object type SYS.MGW_TIBRV_PROPERTIES, which has five string attributes (service,
 * daemon, network, cmName, cmLedger), to a Java object backed by a MutableStruct. Reads arrive
 * through create, which wraps a database STRUCT; writes leave through toDatum. Each instance keeps
 * a SQLJ context in __tx and a Connection in __onn. getConnectionContext fills __tx on demand, and
 * release clears both fields. alterConstruct and construct use that context to run the database
 * functions ALTER_CONSTRUCT and CONSTRUCT with no arguments, and return the object decoded through
 * this class's factory.
 */
package oracle.mgw.admin.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

import sqlj.runtime.ExecutionContext;
import sqlj.runtime.ref.DefaultContext;

/**
 * Type declaration for user-defined type SYS.MGW_TIBRV_PROPERTIES
 **/
public class MgwTibrvProperties implements ORAData, ORADataFactory 
{
  // ** SQLJ context field
  
  protected sqlj.runtime.ref.DefaultContext __tx = null;
  /**
   * If non-null, getConnection returns this directly, and a context created later wraps it.
   */
  protected Connection __onn = null;
  
  public void setConnectionContext(sqlj.runtime.ref.DefaultContext ctx) throws SQLException 
  {
    // ** if an old connection pack exists, release it
    release();
    // The previous context is released before the new one is stored, so it is not lost while still
    // open.
    __tx = ctx;
  }
  
  public sqlj.runtime.ref.DefaultContext getConnectionContext() throws SQLException 
  {
    // ** create a new connection pack if one does not exist
    if(__tx == null)
    {
      // Created only when __tx is empty: it wraps __onn if that is set, else the default context
      // is used. It is then cached in __tx.
      __tx = (__onn == null) ? sqlj.runtime.ref.DefaultContext.getDefaultContext() 
                             : new sqlj.runtime.ref.DefaultContext(__onn); 
    }
  
    return __tx;
  }
   
  public Connection getConnection() throws SQLException
  {
    // Order of preference is __onn, then the context's connection, then null.
    return (__onn == null) ? ((__tx == null) ? null : __tx.getConnection()) : __onn;
  }
  
  public void release() throws SQLException
  {
    // Closes the context only when a connection is also recorded; false leaves that JDBC
    // connection open.
    if (__tx != null && __onn != null)
      __tx.close(false);
    __onn = null;
    // After this call both fields are null, so the next getConnectionContext creates a fresh
    // context.
    __tx = null;
  }
  
  public final static String _SQL_NAME = "SYS.MGW_TIBRV_PROPERTIES";  
  public final static int _SQL_TYPECODE = OracleTypes.STRUCT;  

  protected MutableStruct _struct;

  /**
   * Five VARCHAR entries (java.sql.Types value 12), in attribute order service, daemon, network,
   * cmName, cmLedger.
   */
  private static int[] _sqlType =  { 12,12,12,12,12 };
  /**
   * Five null slots, one per attribute in _sqlType.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[5];
  /**
   * Factory instance shared by every read; the no-arg constructor gives it the default context.
   */
  protected static final MgwTibrvProperties _MgwTibrvPropertiesFactory = new MgwTibrvProperties();
  
  public static ORADataFactory getORADataFactory()
  { return _MgwTibrvPropertiesFactory; }
  
  /* constructor */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[5], _sqlType, _factory); }
  
  public MgwTibrvProperties()
  { 
    _init_struct(true); 
    
    // Binds this instance to the default context, with __onn left null.
    __tx = sqlj.runtime.ref.DefaultContext.getDefaultContext();
  }
  
  public MgwTibrvProperties(sqlj.runtime.ref.DefaultContext ctx)
  {
    _init_struct(true);
    
    //** SQLJ Connection Context constructors for the object types
    __tx = ctx;
  }
   
  public MgwTibrvProperties(Connection conn)
  {
    _init_struct(true);
    
    //** SQLJ connection constructors for the object types
    this.__onn = conn;
  }
   
  /**
   * Sets all five attributes in struct order 0 to 4, leaving __tx and __onn null.
   */
  public MgwTibrvProperties(String service, String daemon, String network, String cmName, String cmLedger) throws SQLException
  {
    // ** SQLJ JPub constructors
    _init_struct(true);
    setService(service);
    setDaemon(daemon);
    setNetwork(network);
    setCmName(cmName);
    setCmLedger(cmLedger);
  }
 
  // ** toDatum
  public Datum toDatum(Connection c) throws SQLException
  {
    // A context from another source is released when c differs from the recorded connection.
    // Release closes the context only if __onn was set; otherwise it just drops it.
    if ((__tx != null) && (__onn != c))
       release();
       
    // Later database calls build their context on c.
    __onn = c;
    // ** SQLJ: typeName has to be the SCHEMA name.TYPE name
    return _struct.toDatum(c, "SYS.MGW_TIBRV_PROPERTIES");
  }
  
  public ORAData create(Datum d, int sqlType) throws SQLException { return create(null, d, sqlType); }
  
  public void setFrom(MgwTibrvProperties o) throws SQLException 
  {
    // The context comes first because setContextFrom releases this object's current context before
    // taking o's.
    this.setContextFrom(o);

    this.setValueFrom(o);
  }

  // ** SQLJ: context field from other
  protected void setContextFrom(MgwTibrvProperties o) throws SQLException
  {
      // ** release connection pack before instance is lost for current connection pack
      release();
      this.__tx = o.__tx;
      this.__onn = o.__onn;
  }
  
  // ** SQLJ: value fields from other
  protected void setValueFrom(MgwTibrvProperties o)
  {
      // The struct is shared with o, not duplicated.
      this._struct = o._struct;
  }
  
  protected ORAData create(MgwTibrvProperties o, Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL maps to null; a caller-supplied target is released as well.
    if (d == null)
    {
      if( o != null )
        o.release();
      return null;
    }
    
    // Taken whenever the public create is used, so each read builds a new object.
    if (o == null)
      o = new MgwTibrvProperties(((STRUCT) d).getJavaSqlConnection());
    
    // The cast assumes the Datum is a STRUCT; other types throw ClassCastException.
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    // ** attach the connection info
    o.__onn = ((STRUCT)d).getJavaSqlConnection();
    
    // Returns the filled object, which is either the supplied target or the new instance.
    return o;
  }  
   
  public String getService() throws SQLException 
  {
    // Attribute indices 0 to 4 follow the order in _sqlType, so each getter and setter pair must
    // keep its index.
    return (String) _struct.getAttribute(0);
  }
  
  public void setService(String service) throws SQLException 
  {
    _struct.setAttribute(0, service);
  }
  
  public String getDaemon() throws SQLException 
  {
    return (String) _struct.getAttribute(1);
  }
  
  public void setDaemon(String daemon) throws SQLException 
  {
    _struct.setAttribute(1, daemon);
  }
  
  public String getNetwork() throws SQLException 
  {
    return (String) _struct.getAttribute(2);
  }
  
  public void setNetwork(String network) throws SQLException 
  {
    _struct.setAttribute(2, network);
  }
  
  public String getCmName() throws SQLException 
  {
    return (String) _struct.getAttribute(3);
  }
  
  public void setCmName(String cmName) throws SQLException 
  {
    _struct.setAttribute(3, cmName);
  }
  
  public String getCmLedger() throws SQLException 
  {
    return (String) _struct.getAttribute(4);
  }
  
  public void setCmLedger(String cmLedger) throws SQLException 
  {
    _struct.setAttribute(4, cmLedger);
  }
  
// ** Constructor methods
  public MgwTibrvProperties alterConstruct() throws SQLException
  {
    DefaultContext __sJT_cc;
    ExecutionContext.OracleContext __sJT_ec;

    oracle.jdbc.OracleCallableStatement __sJT_st=null;
    MgwTibrvProperties __jPt_result;
//  ** set the default Connection Context
    __sJT_cc = this.getConnectionContext();
    // This check only fails if getConnectionContext ends with a null context.
    if(__sJT_cc == null)
    {
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    __sJT_ec  = (__sJT_cc.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext();

    try
    {
      { 
        // Bind 1 receives the object returned by the database ALTER_CONSTRUCT function.
        String theSqlTS = "BEGIN :1 := SYS.MGW_TIBRV_PROPERTIES.ALTER_CONSTRUCT()  \n; END;";
        
        // initialize SQLJ context
        __sJT_st = __sJT_ec.prepareOracleCall(__sJT_cc, "0oracle.mgw.admin.sqlj.MgwTibrvProperties", theSqlTS);
        // Registration of the STRUCT out parameter happens only when isNew reports a fresh
        // statement.
        if (__sJT_ec.isNew())
        {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_TIBRV_PROPERTIES");
        }
        
        // execute and retrieve the result
        __sJT_ec.oracleExecuteUpdate();
        // Decoded through the shared factory, so a new MgwTibrvProperties is returned and this
        // instance is left unchanged.
        __jPt_result = (MgwTibrvProperties) __sJT_st.getORAData(1, MgwTibrvProperties.getORADataFactory());
      }
    }
    finally
    {
      // The finally block closes the execution context even if the call fails.
      __sJT_ec.oracleClose();
    }
    return __jPt_result; 
  }
 
// ** Constructor methods
  public MgwTibrvProperties construct() throws SQLException
  {
    DefaultContext __sJT_cc;
    ExecutionContext.OracleContext __sJT_ec;

    oracle.jdbc.OracleCallableStatement __sJT_st=null;
    MgwTibrvProperties __jPt_result;
//  ** set the default Connection Context
    __sJT_cc = this.getConnectionContext();
    if(__sJT_cc == null)
    {
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    }
    __sJT_ec  = (__sJT_cc.getExecutionContext() == null) ? ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext();

    try
    {
      { 
        // Same flow as alterConstruct, but it calls CONSTRUCT and prepares under a different
        // statement key.
        String theSqlTS = "BEGIN :1 := SYS.MGW_TIBRV_PROPERTIES.CONSTRUCT()  \n; END;";
        
        // initialize SQLJ context
        __sJT_st = __sJT_ec.prepareOracleCall(__sJT_cc, "1oracle.mgw.admin.sqlj.MgwTibrvProperties", theSqlTS);
        if (__sJT_ec.isNew())
        {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_TIBRV_PROPERTIES");
        }
        
        // execute and retrieve the result
        __sJT_ec.oracleExecuteUpdate();
        // The result is a new object carrying the statement's connection in __onn.
        __jPt_result = (MgwTibrvProperties) __sJT_st.getORAData(1, MgwTibrvProperties.getORADataFactory());
      }
    }
    finally
    {
      __sJT_ec.oracleClose();
    }
    return __jPt_result; 
  }
  
}

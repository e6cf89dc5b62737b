/*
 * Maps the database object type SYS.MGW_MQSERIES_PROPERTIES to a Java object through ORAData and
 * ORADataFactory, keeping its ten attributes in a MutableStruct at fixed indices 0 to 9. Each
 * instance tracks a SQLJ DefaultContext, a raw JDBC Connection or both. toDatum and create bind
 * the instance to the connection of the value being converted, and release drops both. construct()
 * and alterConstruct() call the type's same-named PL/SQL functions through that context and turn
 * the returned STRUCT into a new instance through the shared factory.
 */
package oracle.mgw.admin.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

import sqlj.runtime.ref.DefaultContext;

public class MgwMqseriesProperties implements ORAData, ORADataFactory {

  public static final String _SQL_NAME = "SYS.MGW_MQSERIES_PROPERTIES";
 
  public static final int _SQL_TYPECODE = 2002;  
  
  /**
   * Either this context or __onn below identifies where SQL calls run; getConnectionContext fills
   * in the context lazily when it is absent.
   */
  protected DefaultContext __tx = null;


  protected Connection __onn = null;

  protected MutableStruct _struct;


  /**
   * Releases the current binding first, so a context built by this object over __onn is closed
   * before being replaced.
   */
  public void setConnectionContext(DefaultContext c) throws SQLException 
  {
    release(); 
    __tx = c;

  }

  public DefaultContext getConnectionContext() throws SQLException 
  {
         // Wraps __onn in a new context when a connection is bound; otherwise falls back to the
         // default context.
         if(__tx == null) {
          __tx = (__onn == null) ? DefaultContext.getDefaultContext() 
                                 : new DefaultContext(__onn);
        }  
    return __tx;

  }

  public Connection getConnection() throws SQLException 
  {     if(__onn == null) {
          // With no raw connection bound, the context's connection is returned, or null when
          // neither is set.
          return (__tx == null) ? null : __tx.getConnection();
        } else {
          return __onn;
        }
  }

  public void release() throws SQLException {
    // The context is closed only when both are set, which is the case where getConnectionContext
    // wrapped __onn; close(false) leaves the underlying JDBC connection open.
    if(__tx != null && __onn != null) {
      __tx.close(false);
    }
    __onn = null;
    __tx = null;
  }
  
  /**
   * One SQL type code per attribute, in the same order as the attribute indices used by the
   * getters and setters.
   */
  private static int[] _sqlType =  { 12,12,4,12,4,4,12,12,12,12 };
  /**
   * Ten entries, none of them assigned in this class.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[10];
  /**
   * Shared instance returned by getORADataFactory and passed to getORAData in the PL/SQL calls
   * below.
   */
  protected static final MgwMqseriesProperties _MgwMqseriesPropertiesFactory = new MgwMqseriesProperties();
  
  public static ORADataFactory getORADataFactory()
   { return _MgwMqseriesPropertiesFactory; }
  protected void _init_struct(boolean init)
   { if(init) _struct = new MutableStruct(new Object[10], _sqlType, _factory); }

  public MgwMqseriesProperties() {
   
   // The no-argument constructor binds the default SQLJ context.
   _init_struct(true);
          __tx = DefaultContext.getDefaultContext();

  }
  
  public MgwMqseriesProperties(DefaultContext c) {
   
   _init_struct(true);
          __tx = c;
   

  }

  public MgwMqseriesProperties(Connection c) {
   
   _init_struct(true);
          __onn = c;
   
  }

  public MgwMqseriesProperties(
    String queueManager
    , String hostname
    , Integer port
    , String channel
    , Integer interfaceType
    , Integer maxConnections
    , String username
    , String password
    , String inboundLogQueue
    , String outboundLogQueue
  ) throws SQLException 
  {
     {
  
      // Sets no context, so a later SQL call falls back through getConnectionContext to the
      // default context.
      _init_struct(true);
      setQueueManager(queueManager);
      setHostname(hostname);
      setPort(port);
      setChannel(channel);
      setInterfaceType(interfaceType);
      setMaxConnections(maxConnections);
      setUsername(username);
      setPassword(password);
      setInboundLogQueue(inboundLogQueue);
      setOutboundLogQueue(outboundLogQueue);
  	
     }  
  }


  public Datum toDatum(Connection c) throws SQLException 
  {
        // Converting on a different connection first drops the old binding, then binds this object
        // to c.
        if ( (__tx != null) && (__onn != c) ) release();
       __onn = c;
    return _struct.toDatum(c, _SQL_NAME);
  }

  public ORAData create(Datum d, int sqlType) throws SQLException {
   // A null target makes the protected create build a new instance.
   return create(null, d, sqlType);
  }
  
  public void setFrom( MgwMqseriesProperties o) throws SQLException { 
   setContextFrom( o );
    setValueFrom( o );
  }

  protected void setContextFrom( MgwMqseriesProperties o) throws SQLException { 
    release();
    __tx = o.__tx;
    __onn = o.__onn;
  }
  
  protected void setValueFrom( MgwMqseriesProperties o) {
    // The struct is shared, not copied, so a setter on either object afterwards changes both.
    _struct = o._struct;
  }
  
  protected ORAData create( MgwMqseriesProperties o, Datum d, int sqlType) throws SQLException { 
    // A null Datum maps to null and releases the instance that was passed in.
    if(d == null) {
      if ( o != null )
       o.release();
      return null;
    }
    if ( o == null )
     o = new MgwMqseriesProperties(((oracle.sql.STRUCT) d).getJavaSqlConnection());
    o._struct = new MutableStruct((oracle.sql.STRUCT) d, _sqlType, _factory);
    o.__onn = ((oracle.sql.STRUCT) d).getJavaSqlConnection();
   return o;
  }

  public String getQueueManager() throws SQLException {
    // Attribute indices: 0 queue manager, 1 host, 2 port, 3 channel, 4 interface type, 5 max
    // connections, 6 username, 7 password, 8 inbound log queue, 9 outbound log queue.
    return (String) _struct.getAttribute(0);
  }

  public void setQueueManager(String queueManager) throws SQLException {
     _struct.setAttribute(0, queueManager);
  }

  public String getHostname() throws SQLException {
    return (String) _struct.getAttribute(1);
  }

  public void setHostname(String hostname) throws SQLException {
     _struct.setAttribute(1, hostname);
  }

  public Integer getPort() throws SQLException {
    return (Integer) _struct.getAttribute(2);
  }

  public void setPort(Integer port) throws SQLException {
     _struct.setAttribute(2, port);
  }

  public String getChannel() throws SQLException {
    return (String) _struct.getAttribute(3);
  }

  public void setChannel(String channel) throws SQLException {
     _struct.setAttribute(3, channel);
  }

  public Integer getInterfaceType() throws SQLException {
    return (Integer) _struct.getAttribute(4);
  }

  public void setInterfaceType(Integer interfaceType) throws SQLException {
     _struct.setAttribute(4, interfaceType);
  }

  public Integer getMaxConnections() throws SQLException {
    return (Integer) _struct.getAttribute(5);
  }

  public void setMaxConnections(Integer maxConnections) throws SQLException {
     _struct.setAttribute(5, maxConnections);
  }

  public String getUsername() throws SQLException {
    return (String) _struct.getAttribute(6);
  }

  public void setUsername(String username) throws SQLException {
     _struct.setAttribute(6, username);
  }

  public String getPassword() throws SQLException {
    return (String) _struct.getAttribute(7);
  }

  public void setPassword(String password) throws SQLException {
     _struct.setAttribute(7, password);
  }

  public String getInboundLogQueue() throws SQLException {
    return (String) _struct.getAttribute(8);
  }

  public void setInboundLogQueue(String inboundLogQueue) throws SQLException {
     _struct.setAttribute(8, inboundLogQueue);
  }

  public String getOutboundLogQueue() throws SQLException {
    return (String) _struct.getAttribute(9);
  }

  public void setOutboundLogQueue(String outboundLogQueue) throws SQLException {
     _struct.setAttribute(9, outboundLogQueue);
  }

  public MgwMqseriesProperties alterConstruct()
   throws java.sql.SQLException 
{
   oracle.jdbc.OracleCallableStatement __sJT_st=null;
   sqlj.runtime.ref.DefaultContext __sJT_cc =
     getConnectionContext();
   // Fails at once when no context is available, before any statement is prepared.
   if (__sJT_cc == null)
     sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
   sqlj.runtime.ExecutionContext.OracleContext __sJT_ec=__sJT_cc.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext();
   try{
   String theSqlTS = 
     "BEGIN :1 := SYS.MGW_MQSERIES_PROPERTIES.ALTER_CONSTRUCT()" + " " + 
     " \n; END;";
   
   // Declare OUT parameters
   __sJT_st = __sJT_ec.prepareOracleCall(
     __sJT_cc
   , "0oracle.mgw.admin.sqlj.MgwMqseriesProperties"
   , theSqlTS
   );
   
   // The OUT parameter is registered only when the execution context reports a newly prepared
   // statement.
   if (__sJT_ec.isNew() )
    __sJT_st.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_MQSERIES_PROPERTIES");
   __sJT_ec.oracleExecuteUpdate();
return 
    (MgwMqseriesProperties) __sJT_st.getORAData(1, getORADataFactory());
}
finally{
  // Closes the execution context's statement on success and failure alike.
  __sJT_ec.oracleClose();
}
   
}

  /**
   * Same call sequence as alterConstruct, but it invokes CONSTRUCT to obtain the type's initial
   * value.
   */
  public MgwMqseriesProperties construct()
   throws java.sql.SQLException 
{
   oracle.jdbc.OracleCallableStatement __sJT_st=null;
   sqlj.runtime.ref.DefaultContext __sJT_cc =
     getConnectionContext();
   if (__sJT_cc == null)
     sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
   sqlj.runtime.ExecutionContext.OracleContext __sJT_ec=__sJT_cc.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext();
   try{
   String theSqlTS = 
     "BEGIN :1 := SYS.MGW_MQSERIES_PROPERTIES.CONSTRUCT()" + " " + 
     " \n; END;";
   
   // Declare OUT parameters
   __sJT_st = __sJT_ec.prepareOracleCall(
     __sJT_cc
   , "1oracle.mgw.admin.sqlj.MgwMqseriesProperties"
   , theSqlTS
   );
   
   if (__sJT_ec.isNew() )
    __sJT_st.registerOutParameter(1, OracleTypes.STRUCT, "SYS.MGW_MQSERIES_PROPERTIES");
   __sJT_ec.oracleExecuteUpdate();
return 
    (MgwMqseriesProperties) __sJT_st.getORAData(1, getORADataFactory());
}
finally{
  __sJT_ec.oracleClose();
}
   
}
}

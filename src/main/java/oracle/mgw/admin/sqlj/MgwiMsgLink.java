/*
 * Maps the database object type SYS.MGWI_MSGLINK to a Java object and runs its PL/SQL member
 * procedures and static functions through the SQLJ runtime. The eight attribute values sit in a
 * MutableStruct and are read and written by slot index through the typed getters and setters.
 * Slots 2, 3 and 4 hold nested objects, which are decoded by the factories of the property
 * classes. Each routine wrapper gets a connection context from the stored context or connection,
 * prepares an anonymous PL/SQL block, binds this object or the arguments, executes it and reads
 * the result back through the shared static factory. The member wrappers send this object as an IN
 * OUT bind and return a new object built from the updated struct, so callers must keep the
 * returned value.
 */
package oracle.mgw.admin.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Implements ORAData so the object can turn itself into a STRUCT for binding. Implements
 * ORADataFactory so a single static instance can build new objects from the STRUCTs the driver
 * returns.
 */
public class MgwiMsgLink implements ORAData, ORADataFactory {

  /**
   * SQLJ context used by every wrapper. Constructors or setConnectionContext set it,
   * getConnectionContext creates it on demand, and release and setContextFrom clear it.
   */
  protected sqlj.runtime.ref.DefaultContext __tx = null;

  /**
   * JDBC connection the object is tied to. When it is set, getConnectionContext wraps it and
   * getConnection returns it directly; toDatum and create overwrite it with the connection they
   * work on.
   */
  protected java.sql.Connection __onn = null;

  /**
   * Type name passed to toDatum, and used in every wrapper to register and null-bind the :1
   * parameter as this object type.
   */
  public static final String _SQL_NAME = "SYS.MGWI_MSGLINK";

  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;

  /**
   * Holds the attribute values in slots 0 to 7. create and setValueFrom replace it as a whole, and
   * after setFrom two objects refer to the same instance.
   */
  protected oracle.jpub.runtime.MutableStruct _struct;

  /**
   * One JDBC type code per attribute slot, in getter order: slots 2 and 3 are structs, slot 4 a
   * collection, slot 6 raw bytes. The codes for the other slots match the String and Integer
   * getters.
   */
  private static int[] _sqlType = { 12,4,OracleTypes.STRUCT,OracleTypes.STRUCT,OracleTypes.ARRAY,12,OracleTypes.RAW,4 };

  /**
   * Per-slot converters for nested attributes. The static block fills only slots 2, 3 and 4; the
   * other entries stay null because those slots hold plain values.
   */
  private static oracle.sql.ORADataFactory[] _factory = new oracle.sql.ORADataFactory[8];

  static {

    // This block runs before the shared factory instance below is built, because static
    // initializers run in textual order and that instance's constructor hands this array to a new
    // MutableStruct.
    _factory[2] = MgwMqseriesProperties.getORADataFactory();

    _factory[3] = MgwTibrvProperties.getORADataFactory();

    _factory[4] = MgwProperties.getORADataFactory();

  }

  /**
   * Shared instance returned by getORADataFactory and passed to every getORAData call. Its
   * create(Datum, int) path always builds a new object, so its own struct and context never leak
   * into results.
   */
  protected static final MgwiMsgLink _MgwiMsgLinkFactory = new MgwiMsgLink();

  public static ORADataFactory getORADataFactory() {
    return _MgwiMsgLinkFactory;
  }

  /**
   * With init true it builds an empty struct with eight null slots from the static type codes and
   * factories. With false it leaves _struct unchanged, so a caller can assign it afterwards.
   */
  protected void _init_struct(boolean init) {

    if (init) _struct = new oracle.jpub.runtime.MutableStruct(new Object[8], _sqlType, _factory);

  }

  /**
   * Binds to the SQLJ default context, which may be null if none is installed. In that case
   * getConnectionContext tries again before a wrapper raises a missing-context error.
   */
  public MgwiMsgLink() {

    _init_struct(true);
    __tx = sqlj.runtime.ref.DefaultContext.getDefaultContext();
  }

  /**
   * Adopts the caller's context as is; __onn stays null, so release will only drop the reference
   * and not close the context.
   */
  public MgwiMsgLink(sqlj.runtime.ref.DefaultContext c) {

    _init_struct(true);
    __tx = c;
  }

  /**
   * Keeps only the JDBC connection. The first wrapper call builds a SQLJ context over it, and
   * release later closes that context while leaving the connection open.
   */
  public MgwiMsgLink(Connection c) {

    _init_struct(true);
    __onn = c;
  }

  /**
   * Fills all eight slots in order through the setters. No context or connection is stored here,
   * so a wrapper call made right after construction falls back to the default context.
   */
  public MgwiMsgLink(String mLinkname, Integer mLinktype, MgwMqseriesProperties mMqseriesprop, MgwTibrvProperties mTibrvprop, MgwProperties mOptions, String mComment, byte[] mGuid, Integer mFlags) throws SQLException {

    _init_struct(true);
    setMLinkname(mLinkname);
    setMLinktype(mLinktype);
    setMMqseriesprop(mMqseriesprop);
    setMTibrvprop(mTibrvprop);
    setMOptions(mOptions);
    setMComment(mComment);
    setMGuid(mGuid);
    setMFlags(mFlags);
  }

  /**
   * First releases the previous context, so a context built over this object's own connection gets
   * closed. Then it adopts ctx. release leaves __onn null, so getConnection afterwards goes
   * through ctx.
   */
  public void setConnectionContext(sqlj.runtime.ref.DefaultContext ctx) throws SQLException {
    release();
    __tx = ctx;
  }

  /**
   * Resolves lazily: an existing context wins, otherwise a new DefaultContext over __onn,
   * otherwise the global default. Example: an object built by create has __onn set and __tx null,
   * so the first wrapper call wraps that connection and later calls reuse the same context.
   */
  public sqlj.runtime.ref.DefaultContext getConnectionContext() throws SQLException {
    if (__tx == null) __tx = (__onn == null) ? sqlj.runtime.ref.DefaultContext.getDefaultContext() :
                                               new sqlj.runtime.ref.DefaultContext(__onn);
    return __tx;
  }

  public Connection getConnection() throws SQLException {
    // Prefers the stored connection, then the context's connection, and returns null when neither
    // field is set.
    return (__onn == null) ? (__tx==null ? null : __tx.getConnection()) : __onn;
  }

  /**
   * Closes the context only when it is paired with a stored connection, passing false so the
   * underlying JDBC connection stays open. A context received without a connection is simply
   * dropped. Both fields end up null, so the next getConnectionContext resolves again from
   * scratch.
   */
  public void release() throws SQLException {
    if (__tx != null && __onn != null) __tx.close(false);

    __onn = null;
    __tx  = null;
  }

  /**
   * Before converting for connection c, it drops a context tied to a different connection, so the
   * next wrapper call builds one over c; when c equals __onn the context is kept. Example: an
   * object loaded over connection A and then bound on connection B releases the A context and
   * records B.
   */
  public Datum toDatum(Connection c) throws SQLException {

    if (__tx != null && __onn != c) release();

    __onn = c;

    // The struct is converted under the type name, with nested slots converted through their own
    // ORAData objects.
    return _struct.toDatum(c, _SQL_NAME);
  }

  /**
   * Driver entry point; because no target object is passed, the result is always a fresh object.
   */
  public ORAData create(Datum d, int sqlType) throws SQLException {
    return create(null, d, sqlType);
  }

  /**
   * Copies the context first, then the value. The struct is shared by reference, so a setter call
   * on either object afterwards is seen by both.
   */
  public void setFrom(MgwiMsgLink o) throws SQLException {
    setContextFrom(o);
    setValueFrom(o);
  }

  /**
   * Releases this object's own context before taking over o's context and connection; afterwards
   * both objects refer to the same pair.
   */
  protected void setContextFrom(MgwiMsgLink o) throws SQLException {
    release();
    __tx = o.__tx;
    __onn = o.__onn;
  }

  /**
   * Assigns the reference only; no attribute values are copied.
   */
  protected void setValueFrom(MgwiMsgLink o) {
    _struct = o._struct;
  }

  /**
   * A null datum yields null, releasing o first if one was given. Otherwise the STRUCT's own
   * connection becomes the object's connection, and its attributes are wrapped in a new
   * MutableStruct with the same type codes and factories, so the nested slots decode through their
   * classes.
   */
  protected ORAData create(MgwiMsgLink o, Datum d, int sqlType) throws SQLException {

    if (d == null) { if (o != null) o.release(); return null; }

    if (o == null) o = new MgwiMsgLink(((oracle.sql.STRUCT) d).getJavaSqlConnection());

    o._struct = new oracle.jpub.runtime.MutableStruct((oracle.sql.STRUCT) d, _sqlType, _factory);
    // Set again so that a caller-supplied o, which may carry another connection, ends up tied to
    // the STRUCT's connection.
    o.__onn = ((oracle.sql.STRUCT) d).getJavaSqlConnection();

    return o;
  }

  /**
   * Each getter and setter below reads or writes one fixed slot, and that index matches the slot's
   * position in _sqlType and _factory. The casts rely on that match, so moving an attribute means
   * changing all three places together.
   */
  public String getMLinkname() throws SQLException {
    return (String) _struct.getAttribute(0);
  }

  public void setMLinkname(String mLinkname) throws SQLException {
    _struct.setAttribute(0, mLinkname);
  }

  public Integer getMLinktype() throws SQLException {
    return (Integer) _struct.getAttribute(1);
  }

  public void setMLinktype(Integer mLinktype) throws SQLException {
    _struct.setAttribute(1, mLinktype);
  }

  /**
   * Returns the object produced by the slot-2 factory from the nested struct, or null when the
   * attribute is NULL.
   */
  public MgwMqseriesProperties getMMqseriesprop() throws SQLException {
    return (MgwMqseriesProperties) _struct.getAttribute(2);
  }

  public void setMMqseriesprop(MgwMqseriesProperties mMqseriesprop) throws SQLException {
    _struct.setAttribute(2, mMqseriesprop);
  }

  public MgwTibrvProperties getMTibrvprop() throws SQLException {
    return (MgwTibrvProperties) _struct.getAttribute(3);
  }

  public void setMTibrvprop(MgwTibrvProperties mTibrvprop) throws SQLException {
    _struct.setAttribute(3, mTibrvprop);
  }

  /**
   * Slot 4 is the collection attribute and is decoded by the MgwProperties factory.
   */
  public MgwProperties getMOptions() throws SQLException {
    return (MgwProperties) _struct.getAttribute(4);
  }

  public void setMOptions(MgwProperties mOptions) throws SQLException {
    _struct.setAttribute(4, mOptions);
  }

  public String getMComment() throws SQLException {
    return (String) _struct.getAttribute(5);
  }

  public void setMComment(String mComment) throws SQLException {
    _struct.setAttribute(5, mComment);
  }

  /**
   * Slot 6 is the raw attribute and is exchanged as a byte array.
   */
  public byte[] getMGuid() throws SQLException {
    return (byte[]) _struct.getAttribute(6);
  }

  public void setMGuid(byte[] mGuid) throws SQLException {
    _struct.setAttribute(6, mGuid);
  }

  public Integer getMFlags() throws SQLException {
    return (Integer) _struct.getAttribute(7);
  }

  public void setMFlags(Integer mFlags) throws SQLException {
    _struct.setAttribute(7, mFlags);
  }

  /**
   * Calls the ASSIGNGUID member procedure with this object as the IN OUT :1 and pGuid as :2. The
   * result is a new object built from the updated struct, so this instance's _struct stays as it
   * was.
   */
  public MgwiMsgLink assignguid(byte[] pGuid) throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    // When no context can be resolved, the SQLJ error helper raises before any statement is
    // prepared.
    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    // The Oracle execution context prepares, runs and closes the statement. A missing execution
    // context is raised through the runtime helper instead of being dereferenced.
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        // :1 is both the object the procedure runs on and, through the registered out parameter,
        // the value read back after the call.
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .ASSIGNGUID(\n" +
           "       :2 );\n" +
           "      END;";


        // Each wrapper passes an identifier string that differs from every other wrapper's,
        // together with its PL/SQL text.
        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "0oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        // The out parameter is registered only when the execution context reports a newly prepared
        // statement; otherwise the earlier registration is kept.
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      // Binding through setORAData converts this object with toDatum over the statement's
      // connection, which makes that connection this object's __onn.
      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_st.setBytes(2, pGuid);
        // If execution fails, the SQLException propagates, no result is read, and the finally
        // block still closes the statement.
        __sJT_ec.oracleExecuteUpdate();


        // Reads :1 back through getORADataFactory, which ends in create(null, ...). This gives a
        // fresh object tied to the STRUCT's connection, or null if the database returned NULL.
        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        // Runs on success and on failure, so the statement is released by the execution context
        // either way.
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Calls the type's no-argument CONSTRUCT function. This object supplies only the connection
 * context; none of its attributes are sent.
 */
public MgwiMsgLink construct() throws SQLException 
  {
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN :1 := SYS.MGWI_MSGLINK.CONSTRUCT()  \n" +
           "; END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "1oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }


        __sJT_ec.oracleExecuteUpdate();


        // The return inside try still passes through the finally block before the value leaves the
        // method.
        return (MgwiMsgLink) __sJT_st.getORAData(1, getORADataFactory());
    }
    finally
    {
        __sJT_ec.oracleClose();
    }
}


/**
 * Builds a link object from a name, an MQ property object, an option collection and a comment.
 * Java cannot choose between this overload and the TIBRV one for a bare null second argument, so
 * such a call needs a cast.
 */
public MgwiMsgLink construct(String pLinkname, MgwMqseriesProperties pProperties, MgwProperties pOptions, String pComment) throws SQLException 
  {
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN :1 := SYS.MGWI_MSGLINK.CONSTRUCT(\n" +
           "       :2 ,\n" +
           "       :3 ,\n" +
           "       :4 ,\n" +
           "       :5 )  \n" +
           "; END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "2oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

        // A null name is passed on as a NULL string bind.
        __sJT_st.setString(2, pLinkname);

      // An absent property object is bound as a typed NULL of the MQ property struct, so :3 keeps
      // its object type.
      if (pProperties == null)
        __sJT_st.setNull(3, OracleTypes.STRUCT,"SYS.MGW_MQSERIES_PROPERTIES");
      else
        __sJT_st.setORAData(3, pProperties);


      // An absent options collection is bound as a typed NULL ARRAY of the property collection
      // type.
      if (pOptions == null)
        __sJT_st.setNull(4, OracleTypes.ARRAY,"SYS.MGW_PROPERTIES");
      else
        __sJT_st.setORAData(4, pOptions);

        __sJT_st.setString(5, pComment);
        __sJT_ec.oracleExecuteUpdate();


        return (MgwiMsgLink) __sJT_st.getORAData(1, getORADataFactory());
    }
    finally
    {
        __sJT_ec.oracleClose();
    }
}


/**
 * Same as the MQ overload, except that :3 is typed as the TIBRV property struct, including in its
 * null binding.
 */
public MgwiMsgLink construct(String pLinkname, MgwTibrvProperties pProperties, MgwProperties pOptions, String pComment) throws SQLException 
  {
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN :1 := SYS.MGWI_MSGLINK.CONSTRUCT(\n" +
           "       :2 ,\n" +
           "       :3 ,\n" +
           "       :4 ,\n" +
           "       :5 )  \n" +
           "; END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "3oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

        __sJT_st.setString(2, pLinkname);

      // The null binding names the TIBRV type here; this is the only difference from the MQ
      // overload.
      if (pProperties == null)
        __sJT_st.setNull(3, OracleTypes.STRUCT,"SYS.MGW_TIBRV_PROPERTIES");
      else
        __sJT_st.setORAData(3, pProperties);


      if (pOptions == null)
        __sJT_st.setNull(4, OracleTypes.ARRAY,"SYS.MGW_PROPERTIES");
      else
        __sJT_st.setORAData(4, pOptions);

        __sJT_st.setString(5, pComment);
        __sJT_ec.oracleExecuteUpdate();


        return (MgwiMsgLink) __sJT_st.getORAData(1, getORADataFactory());
    }
    finally
    {
        __sJT_ec.oracleClose();
    }
}


/**
 * Passes this object as IN OUT :1 to the DECRYPTDATA member procedure with two byte-array
 * arguments. Any change the procedure makes comes back only in the returned object.
 */
public MgwiMsgLink decryptdata(byte[] pKeytext, byte[] pKeyraw) throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .DECRYPTDATA(\n" +
           "       :2 ,\n" +
           "       :3 );\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "4oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        // Both arguments are bound as raw bytes, in the order of the :2 and :3 placeholders.
        __sJT_st.setBytes(2, pKeytext);

        __sJT_st.setBytes(3, pKeyraw);
        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Same shape as decryptdata, but the first argument is bound as a string with setString while the
 * second stays raw bytes. It calls the DECRYPTMQSERIES member procedure.
 */
public MgwiMsgLink decryptmqseries(String pKeytext, byte[] pKeyraw) throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .DECRYPTMQSERIES(\n" +
           "       :2 ,\n" +
           "       :3 );\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "5oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_st.setString(2, pKeytext);

        __sJT_st.setBytes(3, pKeyraw);
        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Same binding pattern as decryptmqseries, calling the DECRYPTTIBRV member procedure.
 */
public MgwiMsgLink decrypttibrv(String pKeytext, byte[] pKeyraw) throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .DECRYPTTIBRV(\n" +
           "       :2 ,\n" +
           "       :3 );\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "6oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_st.setString(2, pKeytext);

        __sJT_st.setBytes(3, pKeyraw);
        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs the DELETEDATA member procedure. The object itself is the only bind, sent in and read back.
 */
public MgwiMsgLink deletedata() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .DELETEDATA();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "7oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs DELETEMQSERIES on this object and returns the object as the procedure left it.
 */
public MgwiMsgLink deletemqseries() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .DELETEMQSERIES();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "8oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs DELETETIBRV on this object and returns the object as the procedure left it.
 */
public MgwiMsgLink deletetibrv() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .DELETETIBRV();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "9oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Calls the static ENTRY_EXISTS function with a link name and returns its integer result, or null
 * when the function returns NULL.
 */
public Integer entryExists(String pLinkname) throws SQLException 
  {
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN :1 := SYS.MGWI_MSGLINK.ENTRY_EXISTS(\n" +
           "       :2 )  \n" +
           "; END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "10oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          // The result is registered as a plain INTEGER out parameter, not as the object type.
          __sJT_st.registerOutParameter(1, OracleTypes.INTEGER);
        }

        __sJT_st.setString(2, pLinkname);
        __sJT_ec.oracleExecuteUpdate();


        // getInt yields 0 for SQL NULL, so wasNull is checked right after the read to tell NULL
        // apart from a real 0. Example: a NULL result gives 0 here, wasNull is true, and null is
        // returned; a result of 1 returns Integer 1.
        Integer __jPt_result = new Integer(__sJT_st.getInt(1));

      if (__sJT_st.wasNull())
        __jPt_result = null;


      return __jPt_result;
    }
    finally
    {
        __sJT_ec.oracleClose();
    }
}


/**
 * Returns the bytes from the static ENTRY_GUID function for the given name. The out parameter is
 * registered as VARBINARY, and getBytes gives null for a NULL result.
 */
public byte[] entryGuid(String pLinkname) throws SQLException 
  {
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN :1 := SYS.MGWI_MSGLINK.ENTRY_GUID(\n" +
           "       :2 )  \n" +
           "; END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "11oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.VARBINARY);
        }

        __sJT_st.setString(2, pLinkname);
        __sJT_ec.oracleExecuteUpdate();


        return __sJT_st.getBytes(1);
    }
    finally
    {
        __sJT_ec.oracleClose();
    }
}


/**
 * Runs the INSERTDATA member procedure on this object and returns the object as the database left
 * it. The instance it was called on is not updated.
 */
public MgwiMsgLink insertdata() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .INSERTDATA();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "12oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs INSERTMQSERIES with this object as the only bind; the updated copy is the return value.
 */
public MgwiMsgLink insertmqseries() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .INSERTMQSERIES();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "13oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs INSERTTIBRV with this object as the only bind; the updated copy is the return value.
 */
public MgwiMsgLink inserttibrv() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .INSERTTIBRV();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "14oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs LOADMQSERIES on this object. In the returned copy, the nested slots are decoded again by
 * the factories in _factory.
 */
public MgwiMsgLink loadmqseries() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .LOADMQSERIES();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "15oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs LOADTIBRV on this object. In the returned copy, the nested slots are decoded again by the
 * factories in _factory.
 */
public MgwiMsgLink loadtibrv() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .LOADTIBRV();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "16oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Calls the static LOAD_ENTRY function for the name. The returned object is tied to the STRUCT's
 * connection rather than to this object's context, and is null when the function returns NULL.
 */
public MgwiMsgLink loadEntry(String pLinkname) throws SQLException 
  {
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN :1 := SYS.MGWI_MSGLINK.LOAD_ENTRY(\n" +
           "       :2 )  \n" +
           "; END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "17oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

        __sJT_st.setString(2, pLinkname);
        __sJT_ec.oracleExecuteUpdate();


        return (MgwiMsgLink) __sJT_st.getORAData(1, getORADataFactory());
    }
    finally
    {
        __sJT_ec.oracleClose();
    }
}


/**
 * Calls LOAD_ENTRY_DECRYPT_TEXT with the name bound as a string at :2 and pKey bound as raw bytes
 * at :3. The result is built the same way as in loadEntry.
 */
public MgwiMsgLink loadEntryDecryptText(String pLinkname, byte[] pKey) throws SQLException 
  {
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN :1 := SYS.MGWI_MSGLINK.LOAD_ENTRY_DECRYPT_TEXT(\n" +
           "       :2 ,\n" +
           "       :3 )  \n" +
           "; END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "18oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

        __sJT_st.setString(2, pLinkname);

        __sJT_st.setBytes(3, pKey);
        __sJT_ec.oracleExecuteUpdate();


        return (MgwiMsgLink) __sJT_st.getORAData(1, getORADataFactory());
    }
    finally
    {
        __sJT_ec.oracleClose();
    }
}


/**
 * Looks up an entry through the static LOAD_GUID function using raw bytes in place of a name. The
 * result, or null, comes from the shared factory.
 */
public MgwiMsgLink loadGuid(byte[] pGuid) throws SQLException 
  {
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN :1 := SYS.MGWI_MSGLINK.LOAD_GUID(\n" +
           "       :2 )  \n" +
           "; END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "19oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

        __sJT_st.setBytes(2, pGuid);
        __sJT_ec.oracleExecuteUpdate();


        return (MgwiMsgLink) __sJT_st.getORAData(1, getORADataFactory());
    }
    finally
    {
        __sJT_ec.oracleClose();
    }
}


/**
 * Runs the NORMALIZEDATA member procedure and returns the adjusted copy; callers that keep using
 * this instance still see the old attribute values.
 */
public MgwiMsgLink normalizedata() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .NORMALIZEDATA();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "20oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs the UPDATEDATA member procedure with this object's current attribute values as the input.
 */
public MgwiMsgLink updatedata() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .UPDATEDATA();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "21oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs UPDATEMQSERIES with this object as the IN OUT bind and returns the copy read back.
 */
public MgwiMsgLink updatemqseries() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .UPDATEMQSERIES();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "22oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs UPDATETIBRV with this object as the IN OUT bind and returns the copy read back.
 */
public MgwiMsgLink updatetibrv() throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .UPDATETIBRV();\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "23oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


/**
 * Runs the UPDATE_FLAGS member procedure with this object and a flag value, and returns the object
 * read back after the call.
 */
public MgwiMsgLink updateFlags(Integer pFlags) throws SQLException 
  {
    MgwiMsgLink __jPt_temp = this;
    OracleCallableStatement __sJT_st = null;

    sqlj.runtime.ref.DefaultContext __sJT_cc    = getConnectionContext();
if(__sJT_cc == null)
{
        sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
}
    sqlj.runtime.ExecutionContext.OracleContext __sJT_ec  = (__sJT_cc.getExecutionContext() == null ?
                  sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __sJT_cc.getExecutionContext().getOracleContext());
    try
    {
        String theSqlTS = 
           "BEGIN\n" +
           "       :1 .UPDATE_FLAGS(\n" +
           "       :2 );\n" +
           "      END;";


        __sJT_st =
                            __sJT_ec.prepareOracleCall(__sJT_cc, "24oracle.mgw.admin.sqlj.MgwiMsgLink", theSqlTS);
        if (__sJT_ec.isNew()) {
          __sJT_st.registerOutParameter(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
        }

      if (__jPt_temp == null)
        __sJT_st.setNull(1, OracleTypes.STRUCT,"SYS.MGWI_MSGLINK");
      else
        __sJT_st.setORAData(1, __jPt_temp);

        // A null Integer is bound as an SQL NULL of INTEGER type; otherwise its int value is sent,
        // so the procedure sees NULL rather than 0.
        if (pFlags == null)
           __sJT_st.setNull(2, OracleTypes.INTEGER);
        else
          __sJT_st.setInt(2, pFlags.intValue());

        __sJT_ec.oracleExecuteUpdate();


        __jPt_temp = (MgwiMsgLink)  __sJT_st.getORAData(1, getORADataFactory());

    }
    finally
    {
        // The statement is closed here even when the update call fails, matching every other
        // wrapper.
        __sJT_ec.oracleClose();
    }

    return __jPt_temp;
}


}

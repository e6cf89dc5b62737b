/*
 * Stand-in machinery for the database client libraries (oracle.jdbc and friends) over
 * PostgreSQL: a PL/SQL call of the stand-in database. It is the project's
 * OracleCallableStatement (a dynamic proxy) and, while its block runs, the Java procedure's view
 * of the call: the PostgreSQL connection, the IN values and the OUT parameters.
 */
package standin.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.HashMap;
import java.util.HexFormat;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * One PL/SQL block or call prepared on a stand-in connection.
 * <p>
 * As a statement: setString, setInt, setBytes, setTimestamp, setBigDecimal bind IN values;
 * setObject and setORAData bind an ORAData as its STRUCT or ARRAY (written for the stand-in
 * connection), or a value as it is; setNull binds NULL. registerOutParameter marks OUT (or IN
 * OUT) positions. execute / executeUpdate run the block's handler (Plsql), inside a savepoint
 * when auto-commit is off, so that a failing block undoes its own work only; a block with no
 * handler fails with error 6550. getString, getInt, getBytes, getORAData, getCLOB, getBLOB and
 * wasNull read the OUT values; an OUT position the handler did not set gives its IN value (IN
 * OUT parameters keep their value), else NULL. Every call but close and isClosed fails with
 * error 17008 once the connection is closed, and with 17009 once the statement is closed.
 * <p>
 * As the handler's view (handler API): pg(), connection(), openAutonomous(), block(), in(pos)
 * and its typed forms and setOut(pos, value). Positions are 1-based, as the binds of the block.
 */
public class PlsqlCall implements InvocationHandler
{
  private final DbConnection            m_conn;
  private final String                  m_sql;
  private final OracleCallableStatement m_proxy;
  /** IN values by position (Integer); a NULL bind is a null value */
  private final HashMap                 m_in = new HashMap();
  /** SQL codes of the OUT positions */
  private final HashMap                 m_outTypes = new HashMap();
  /** OUT values set by the handler of the last execution */
  private final HashMap                 m_out = new HashMap();
  private boolean                       m_closed;
  private boolean                       m_wasNull;

  private PlsqlCall(DbConnection conn, String sql)
  {
    m_conn = conn;
    m_sql = sql;
    m_proxy = (OracleCallableStatement)
      Proxy.newProxyInstance(OracleCallableStatement.class.getClassLoader(),
                             new Class[] { OracleCallableStatement.class }, this);
  }

  /** Returns a new call of the block sql on conn. */
  static OracleCallableStatement create(DbConnection conn, String sql)
  {
    return new PlsqlCall(conn, sql).m_proxy;
  }

  // ---- handler API

  /** Returns the PostgreSQL connection the call runs on (the caller's transaction). */
  public Connection pg()
  {
    return m_conn.pg();
  }

  /**
   * Returns the stand-in connection as the project sees it: the connection to make STRUCT,
   * ARRAY and TypeCatalog values for.
   */
  public Connection connection()
  {
    return m_conn.proxy();
  }

  /**
   * Opens a second connection to the caller's database, as its user, in auto-commit mode, for
   * work outside the caller's transaction; the handler closes it.
   */
  public Connection openAutonomous() throws SQLException
  {
    return m_conn.openAutonomous();
  }

  /** Returns the text of the block, normalised (Plsql.normalise). */
  public String block()
  {
    return Plsql.normalise(m_sql);
  }

  /**
   * Returns the IN value at pos: a String, Integer, byte[], Timestamp, BigDecimal, STRUCT or
   * ARRAY as bound, or null for NULL or an unbound position.
   */
  public Object in(int pos)
  {
    return m_in.get(Integer.valueOf(pos));
  }

  /** Returns the IN value at pos as a String. */
  public String inString(int pos)
  {
    return (String) in(pos);
  }

  /** Returns the IN value at pos (a number) as an Integer. */
  public Integer inInt(int pos)
  {
    Number n = (Number) in(pos);
    return n == null || n instanceof Integer ? (Integer) n : Integer.valueOf(n.intValue());
  }

  /** Returns the IN value at pos as a byte[]. */
  public byte[] inBytes(int pos)
  {
    return (byte[]) in(pos);
  }

  /** Returns the IN value at pos as a STRUCT. */
  public STRUCT inStruct(int pos)
  {
    return (STRUCT) in(pos);
  }

  /**
   * Sets the OUT value at pos: a STRUCT or ARRAY (made for connection()), String, Integer,
   * BigDecimal, byte[], Timestamp, CLOB or BLOB; null for NULL.
   */
  public void setOut(int pos, Object value)
  {
    m_out.put(Integer.valueOf(pos), value);
  }

  // ---- the statement

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    if (method.getDeclaringClass() == Object.class)
      return DbConnection.objectMethod(proxy, method, args, "stand-in call: " + m_sql);
    if (name.equals("close"))
    {
      m_closed = true;
      return null;
    }
    if (name.equals("isClosed"))
      return Boolean.valueOf(m_closed);
    m_conn.checkOpen();
    if (m_closed)
      throw DbErrors.closedStatement();

    int n = args == null ? 0 : args.length;
    if (name.equals("getConnection"))
      return m_conn.proxy();
    if (name.equals("setNull") && (n == 2 || n == 3))
      return bind(args[0], null);
    if ((name.equals("setObject") || name.equals("setORAData")) && n == 2)
      return bind(args[0], args[1] instanceof ORAData
                             ? ((ORAData) args[1]).toDatum(m_conn.proxy()) : args[1]);
    if ((name.equals("setString") || name.equals("setInt") || name.equals("setBytes")
         || name.equals("setTimestamp") || name.equals("setBigDecimal")) && n == 2)
      return bind(args[0], args[1]);
    if (name.equals("registerOutParameter") && (n == 2 || n == 3) && args[1] instanceof Integer)
    {
      m_outTypes.put(args[0], args[1]);
      return null;
    }
    if (name.equals("execute") && n == 0)
    {
      run();
      return Boolean.FALSE;
    }
    if (name.equals("executeUpdate") && n == 0)
    {
      run();
      return Integer.valueOf(0);
    }
    if (name.equals("wasNull"))
      return Boolean.valueOf(m_wasNull);
    if (n == 1 && args[0] instanceof Integer)
    {
      if (name.equals("getString"))
        return getString(out(args[0]));
      if (name.equals("getInt"))
      {
        Object v = out(args[0]);
        return Integer.valueOf(v == null ? 0 : v instanceof Number ? ((Number) v).intValue()
                                                : Integer.parseInt(v.toString().trim()));
      }
      if (name.equals("getBytes"))
      {
        Object v = out(args[0]);
        return v instanceof BLOB ? ((BLOB) v).getBytes(1, (int) ((BLOB) v).length()) : v;
      }
      if (name.equals("getCLOB"))
      {
        Object v = out(args[0]);
        return v instanceof String ? new CLOB((String) v) : v;
      }
      if (name.equals("getBLOB"))
      {
        Object v = out(args[0]);
        return v instanceof byte[] ? new BLOB((byte[]) v) : v;
      }
    }
    if (name.equals("getORAData") && n == 2)
    {
      Datum d = (Datum) out(args[0]);
      Integer registered = (Integer) m_outTypes.get(args[0]);
      int code = registered != null ? registered.intValue()
                 : d instanceof ARRAY ? Types.ARRAY : Types.STRUCT;
      return ((ORADataFactory) args[1]).create(d, code);
    }
    throw new SQLFeatureNotSupportedException("the stand-in PL/SQL call does not support "
                                              + method);
  }

  private Object bind(Object pos, Object value)
  {
    m_in.put(pos, value);
    return null;
  }

  /**
   * Returns the OUT value at pos (the IN value when the handler set none) and notes whether it
   * is NULL for wasNull.
   */
  private Object out(Object pos)
  {
    Object v = m_out.containsKey(pos) ? m_out.get(pos) : m_in.get(pos);
    m_wasNull = v == null;
    return v;
  }

  private static String getString(Object v) throws SQLException
  {
    if (v == null || v instanceof String)
      return (String) v;
    if (v instanceof CLOB)
      return ((CLOB) v).getSubString(1, (int) ((CLOB) v).length());
    if (v instanceof BigDecimal)
      return ((BigDecimal) v).toPlainString();
    if (v instanceof byte[])
      return HexFormat.of().withUpperCase().formatHex((byte[]) v);
    return v.toString();
  }

  /** Runs the block's handler; error 6550 when there is none. */
  private void run() throws SQLException
  {
    PlsqlHandler handler = Plsql.lookup(m_sql);
    if (handler == null)
      throw DbErrors.ora(6550, "line 1, column 1: no stand-in procedure for the block: "
                         + Plsql.normalise(m_sql));
    m_out.clear();
    Connection pg = m_conn.pg();
    Savepoint sp = null;
    try
    {
      if (!pg.getAutoCommit())
        sp = pg.setSavepoint();
      handler.run(this);
      if (sp != null)
        pg.releaseSavepoint(sp);
    }
    catch (SQLException | RuntimeException e)
    {
      m_out.clear();
      if (sp != null && !pg.isClosed())
        try
        {
          pg.rollback(sp);
        }
        catch (SQLException e2)
        {
          e.addSuppressed(e2);
        }
      if (e instanceof SQLException)
        throw DbErrors.fromPostgres((SQLException) e);
      throw (RuntimeException) e;
    }
  }
}

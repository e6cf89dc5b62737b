/*
 * Stand-in machinery for the database client libraries (oracle.jdbc and friends) over
 * PostgreSQL: the plain SQL statements of the stand-in driver's connections, which are
 * PostgreSQL's statements seen as the vendor's statement interfaces.
 */
package standin.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;

/**
 * A PostgreSQL statement behind a dynamic proxy of a statement interface (Statement or
 * oracle.jdbc.OraclePreparedStatement). setDisableStmtCaching changes nothing, and every other
 * call but close and isClosed fails with error 17008 once the connection is closed.
 */
class DbStatement implements InvocationHandler
{
  private final DbConnection m_conn;
  private final Statement    m_st;

  private DbStatement(DbConnection conn, Statement st)
  {
    m_conn = conn;
    m_st = st;
  }

  /** Returns st as an iface (which Statement extends) of the connection conn. */
  static Object wrap(DbConnection conn, Statement st, Class iface)
  {
    return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface },
                                  new DbStatement(conn, st));
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    if (method.getDeclaringClass() == Object.class)
      return DbConnection.objectMethod(proxy, method, args, m_st.toString());
    if (!name.equals("close") && !name.equals("isClosed"))
      m_conn.checkOpen();
    if (name.equals("setDisableStmtCaching"))
      return null;
    return DbConnection.call(m_st, method, args);
  }
}

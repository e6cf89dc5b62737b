/*
 * Stand-in for the SQLJ runtime class DefaultContext (the vendor's SQLJ runtime is not used
 * here): the connection context the project's sqlj classes run their PL/SQL calls on, over the
 * stand-in driver's connections.
 */
package sqlj.runtime.ref;

import java.sql.Connection;
import java.sql.SQLException;

import sqlj.runtime.ExecutionContext;

/**
 * A JDBC connection with its execution context.
 */
public class DefaultContext
{
  private final Connection       m_conn;
  private final ExecutionContext m_execCtx = new ExecutionContext();

  /** Makes a context on conn. */
  public DefaultContext(Connection conn)
  {
    m_conn = conn;
  }

  /** Returns the installed default context: null, none is installed. */
  public static DefaultContext getDefaultContext()
  {
    return null;
  }

  /** Returns the context's connection. */
  public Connection getConnection()
  {
    return m_conn;
  }

  /** Returns the context's execution context. */
  public ExecutionContext getExecutionContext()
  {
    return m_execCtx;
  }

  /** Closes the context, and its connection when closeConnection is true. */
  public void close(boolean closeConnection) throws SQLException
  {
    if (closeConnection)
      m_conn.close();
  }
}

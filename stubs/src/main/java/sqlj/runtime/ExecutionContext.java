/*
 * Stand-in for the SQLJ runtime class ExecutionContext (the vendor's SQLJ runtime is not used
 * here): the statement plumbing the project's sqlj classes run their PL/SQL calls through, over
 * the stand-in driver's connections.
 */
package sqlj.runtime;

import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;

import sqlj.runtime.ref.DefaultContext;

/**
 * The execution context of a connection context: it holds the statement being run.
 */
public class ExecutionContext
{
  private final OracleContext m_oracleContext = new OracleContext();

  /** Returns the context that prepares, runs and closes the statements. */
  public OracleContext getOracleContext()
  {
    return m_oracleContext;
  }

  /** Fails: a sqlj call found no execution context. Declared to return one for its callers. */
  public static OracleContext raiseNullExecCtx() throws SQLException
  {
    throw new SQLException("the execution context is null");
  }

  /**
   * Prepares one statement at a time on a connection context's connection, runs it and closes
   * it. No statement is kept for reuse: each prepare makes a new statement, so isNew is true
   * after every prepare.
   */
  public static class OracleContext
  {
    private OraclePreparedStatement m_stmt;
    private boolean                 m_new;

    /**
     * Prepares the PL/SQL call sql on ctx's connection and makes it the current statement. key
     * names the call site (a statement-cache key; no cache is kept here).
     */
    public OracleCallableStatement prepareOracleCall(DefaultContext ctx, String key, String sql)
      throws SQLException
    {
      OracleCallableStatement st = (OracleCallableStatement) ctx.getConnection().prepareCall(sql);
      m_stmt = st;
      m_new = true;
      return st;
    }

    /**
     * Prepares the statement sql on ctx's connection and makes it the current statement. key
     * names the call site (a statement-cache key; no cache is kept here).
     */
    public OraclePreparedStatement prepareOracleStatement(DefaultContext ctx, String key,
                                                          String sql)
      throws SQLException
    {
      OraclePreparedStatement st =
        (OraclePreparedStatement) ctx.getConnection().prepareStatement(sql);
      m_stmt = st;
      m_new = true;
      return st;
    }

    /**
     * Returns true when the current statement was newly prepared, so its OUT parameters must be
     * registered.
     */
    public boolean isNew()
    {
      return m_new;
    }

    /** Runs the current statement and returns its update count. */
    public int oracleExecuteUpdate() throws SQLException
    {
      return m_stmt.executeUpdate();
    }

    /** Closes the current statement, if any. */
    public void oracleClose() throws SQLException
    {
      OraclePreparedStatement st = m_stmt;
      m_stmt = null;
      m_new = false;
      if (st != null)
        st.close();
    }
  }
}

package oracle.mgw.admin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.jdbc.OracleCallableStatement;
import oracle.mgw.admin.sqlj.MgwNotifMsg;

/**
 * A source of agent notifications (SYS.MGW_NOTIF_MSG values) in the repository database, which
 * can also be a destination for them: a queue (DBQueue) or a database pipe (DBPipe). It works on
 * the notifier's connection and keeps one prepared statement per PL/SQL text until cleanup().
 */
public abstract class DBMsgSrc
{
  /**
   * The connection of the notifier that owns this source.
   */
  protected Connection m_conn;

  /**
   * The queue or pipe name.
   */
  protected String     m_name;

  /**
   * Prepared statements, indexed by their text.
   */
  private Hashtable    m_stmts = new Hashtable();

  protected DBMsgSrc(Connection conn, String name)
  {
    m_conn = conn;
    m_name = name;
  }

  /**
   * Receives one message.
   *
   * @param timeout the wait in seconds
   * @return the message, or null if none arrived within the wait
   */
  public abstract MgwNotifMsg getMessage(Integer timeout)
    throws SQLException, MgwAdminException;

  /**
   * Sends one message.
   *
   * @param msg the message
   * @param destName null: the message goes to this source's own queue or pipe
   */
  public abstract void sendMessage(MgwNotifMsg msg, String destName)
    throws SQLException, MgwAdminException;

  /**
   * Removes every pending message.
   */
  public abstract void purge()
    throws SQLException, MgwAdminException;

  /**
   * Closes the prepared statements. The source prepares them again when it is used after this.
   * The first failure to close is thrown after all statements were tried.
   */
  public void cleanup() throws SQLException
  {
    SQLException failure = null;
    for (Enumeration e = m_stmts.elements(); e.hasMoreElements(); )
    {
      try
      {
        ((OracleCallableStatement) e.nextElement()).close();
      }
      catch (SQLException se)
      {
        if (failure == null)
          failure = se;
      }
    }
    m_stmts.clear();
    if (failure != null)
      throw failure;
  }

  /**
   * Returns the statement for a PL/SQL text, preparing it on first use.
   */
  protected OracleCallableStatement getStatement(String sql) throws SQLException
  {
    OracleCallableStatement stmt = (OracleCallableStatement) m_stmts.get(sql);
    if (stmt == null)
    {
      stmt = (OracleCallableStatement) m_conn.prepareCall(sql);
      m_stmts.put(sql, stmt);
    }
    return stmt;
  }
}

package oracle.mgw.common;

import java.sql.SQLException;

/**
 * Printable wrapper of a SQLException: the message shows the SQL error code and state of the
 * exception and of every exception in its next-exception chain; the stack trace is the
 * original's.
 */
public class SQLWrapException extends Exception
{
  private SQLException m_sqlE;

  public SQLWrapException(SQLException sqlE)
  {
    super(describe(sqlE));
    m_sqlE = sqlE;
    setStackTrace(sqlE.getStackTrace());
  }

  public String getMessage()
  {
    StringBuffer sb = new StringBuffer(super.getMessage());
    for (SQLException next = m_sqlE.getNextException(); next != null;
         next = next.getNextException())
    {
      sb.append("\n  next: ").append(next.getClass().getName()).append(": ")
        .append(describe(next));
    }
    return(sb.toString());
  }

  public String toString()
  {
    return(m_sqlE.getClass().getName() + ": " + getMessage());
  }

  private static String describe(SQLException e)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(e.getMessage()).append(" (SQL error ").append(e.getErrorCode());
    if (null != e.getSQLState())
      sb.append(", SQL state ").append(e.getSQLState());
    return(sb.append(')').toString());
  }
}

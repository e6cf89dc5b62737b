/*
 * Stand-in machinery for the database client libraries (oracle.jdbc and friends) over
 * PostgreSQL: the errors the stand-in database raises, in the form the project tests them.
 */
package standin.db;

import java.sql.SQLException;

/**
 * Builds SQLExceptions that carry the database's error number as getErrorCode() and a message
 * beginning <code>ORA-nnnnn: </code>.
 */
public class DbErrors
{
  /** Returns an error with number code and the given text. */
  public static SQLException ora(int code, String text)
  {
    return new SQLException(prefix(code) + text, null, code);
  }

  /** Returns an error with number code and the given text, caused by cause. */
  public static SQLException ora(int code, String text, Throwable cause)
  {
    return new SQLException(prefix(code) + text, null, code, cause);
  }

  /** Error 17008: the connection is closed. */
  public static SQLException closedConnection()
  {
    return ora(17008, "Closed Connection");
  }

  /** Error 17009: the statement is closed. */
  public static SQLException closedStatement()
  {
    return ora(17009, "Closed Statement");
  }

  /**
   * Gives a PostgreSQL error that means the session is lost the number the project reads as
   * such: 1089 when the server is shutting down (SQLState 57P01-57P03), 3113 when the
   * connection broke (SQLState class 08). Other errors come back as they are.
   */
  public static SQLException fromPostgres(SQLException e)
  {
    String state = e.getSQLState();
    if (state == null || e.getErrorCode() != 0)
      return e;
    if (state.equals("57P01") || state.equals("57P02") || state.equals("57P03"))
      return ora(1089, "immediate shutdown in progress - no operations are permitted ("
                 + e.getMessage() + ")", e);
    if (state.startsWith("08"))
      return ora(3113, "end-of-file on communication channel (" + e.getMessage() + ")", e);
    return e;
  }

  private static String prefix(int code)
  {
    return String.format("ORA-%05d: ", code);
  }
}

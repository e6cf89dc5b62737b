/*
 * Stand-in for the database client class CLOB (the vendor's client library is not used here):
 * a character large object of the stand-in database, held in memory. Temporary CLOBs are made by
 * the project to carry large text values into the stand-in's stored procedures; CLOBs read back
 * from the database are not temporary.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

import standin.db.DbErrors;

/**
 * A CLOB value. Positions are 1-based and count characters.
 */
public class CLOB extends Datum
{
  /** Duration of a temporary LOB that lives until the session ends. */
  public static final int DURATION_SESSION = 10;

  private final boolean m_temporary;
  /** the value; null once freed */
  private StringBuilder m_data;

  /**
   * Makes a CLOB holding data, as read from the database (not temporary).
   */
  public CLOB(String data)
  {
    m_temporary = false;
    m_data = new StringBuilder(data);
  }

  private CLOB()
  {
    m_temporary = true;
    m_data = new StringBuilder();
  }

  /**
   * Makes an empty temporary CLOB. The connection, the cache flag and the duration change
   * nothing here: the value lives in memory until freeTemporary or until it is dropped.
   */
  public static CLOB createTemporary(Connection conn, boolean cache, int duration)
  {
    return new CLOB();
  }

  /**
   * Writes s at pos (1-based), overwriting and extending the value; a gap before pos is filled
   * with spaces. Returns the number of characters written.
   */
  public synchronized int putString(long pos, String s) throws SQLException
  {
    StringBuilder cur = content();
    if (pos < 1)
      throw DbErrors.ora(17068, "Invalid argument(s) in call: position " + pos);
    int start = (int) (pos - 1);
    while (cur.length() < start)
      cur.append(' ');
    cur.replace(start, Math.min(cur.length(), start + s.length()), s);
    return s.length();
  }

  /**
   * Returns up to length characters from pos (1-based); fewer when the value ends first, none
   * when pos is past its end.
   */
  public synchronized String getSubString(long pos, int length) throws SQLException
  {
    StringBuilder cur = content();
    if (pos < 1 || length < 0)
      throw DbErrors.ora(17068, "Invalid argument(s) in call: position " + pos
                         + ", length " + length);
    int start = (int) Math.min(pos - 1, cur.length());
    return cur.substring(start, start + Math.min(length, cur.length() - start));
  }

  /** Returns the length in characters. */
  public synchronized long length() throws SQLException
  {
    return content().length();
  }

  /** Returns true for a CLOB made by createTemporary. */
  public boolean isTemporary()
  {
    return m_temporary;
  }

  /** Frees the CLOB: its value is gone, and any later use fails with error 22922. */
  public synchronized void freeTemporary() throws SQLException
  {
    content();
    m_data = null;
  }

  /** Returns the value itself; error 22922 once the CLOB has been freed. */
  private StringBuilder content() throws SQLException
  {
    if (m_data == null)
      throw DbErrors.ora(22922, "nonexistent LOB value");
    return m_data;
  }
}

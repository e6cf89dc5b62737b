/*
 * Stand-in for the database client class BLOB (the vendor's client library is not used here):
 * a binary large object of the stand-in database, held in memory. Temporary BLOBs are made by
 * the project to carry large raw values into the stand-in's stored procedures; BLOBs read back
 * from the database are not temporary.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

import standin.db.DbErrors;

/**
 * A BLOB value. Positions are 1-based.
 */
public class BLOB extends Datum
{
  /** Duration of a temporary LOB that lives until the session ends. */
  public static final int DURATION_SESSION = 10;

  private final boolean m_temporary;
  /** the value; null once freed */
  private byte[]        m_data;

  /**
   * Makes a BLOB holding data, as read from the database (not temporary).
   */
  public BLOB(byte[] data)
  {
    m_temporary = false;
    m_data = data.clone();
  }

  private BLOB()
  {
    m_temporary = true;
    m_data = new byte[0];
  }

  /**
   * Makes an empty temporary BLOB. The connection, the cache flag and the duration change
   * nothing here: the value lives in memory until freeTemporary or until it is dropped.
   */
  public static BLOB createTemporary(Connection conn, boolean cache, int duration)
  {
    return new BLOB();
  }

  /**
   * Writes b at pos (1-based), overwriting and extending the value; a gap before pos is filled
   * with zero bytes. Returns the number of bytes written.
   */
  public synchronized int putBytes(long pos, byte[] b) throws SQLException
  {
    byte[] cur = content();
    if (pos < 1)
      throw DbErrors.ora(17068, "Invalid argument(s) in call: position " + pos);
    int start = (int) (pos - 1);
    if (start + b.length > cur.length)
    {
      byte[] grown = new byte[start + b.length];
      System.arraycopy(cur, 0, grown, 0, cur.length);
      m_data = grown;
    }
    System.arraycopy(b, 0, m_data, start, b.length);
    return b.length;
  }

  /**
   * Returns up to length bytes from pos (1-based); fewer when the value ends first, none when pos
   * is past its end.
   */
  public synchronized byte[] getBytes(long pos, int length) throws SQLException
  {
    byte[] cur = content();
    if (pos < 1 || length < 0)
      throw DbErrors.ora(17068, "Invalid argument(s) in call: position " + pos
                         + ", length " + length);
    int start = (int) Math.min(pos - 1, cur.length);
    byte[] res = new byte[Math.min(length, cur.length - start)];
    System.arraycopy(cur, start, res, 0, res.length);
    return res;
  }

  /** Returns the length in bytes. */
  public synchronized long length() throws SQLException
  {
    return content().length;
  }

  /** Returns true for a BLOB made by createTemporary. */
  public boolean isTemporary()
  {
    return m_temporary;
  }

  /** Frees the BLOB: its value is gone, and any later use fails with error 22922. */
  public synchronized void freeTemporary() throws SQLException
  {
    content();
    m_data = null;
  }

  /** Returns the value itself; error 22922 once the BLOB has been freed. */
  private byte[] content() throws SQLException
  {
    if (m_data == null)
      throw DbErrors.ora(22922, "nonexistent LOB value");
    return m_data;
  }
}

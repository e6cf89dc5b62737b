/*
 * Checks that the gateway log records a chained SQL exception. Each test creates a logger that
 * writes to a file in a JUnit temporary directory, logs through it, then reads the file back as
 * UTF-8 and searches the text. The static logger is destroyed after each test, before the next
 * @BeforeEach creates another.
 */
package oracle.mgw.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent's log of a wrapped SQL exception. */
class MgwLogTest
{
  @TempDir
  File dir;

  private File logFile;
  private MgwLog log;

  @BeforeEach
  void create() throws Exception
  {
    logFile = new File(dir, "mgw.log");
    MgwLog.createLogger(logFile.getPath(), 1, 0, new MgwThrWrap());
    log = MgwLog.getMgwLogger();
  }

  @AfterEach
  void destroy()
  {
    MgwLog.destroyLogger();
  }

  private String text() throws Exception
  {
    return new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
  }

  @Test
  void sqlErrorsAreLoggedWithTheirCodes() throws Exception
  {
    SQLException next = new SQLException("second", "S2", 17008);
    SQLException e = new SQLException("no message", "S1", 25228);
    e.setNextException(next);
    // 17008 belongs only to the chained exception, so the log must follow the setNextException
    // chain and not stop at the outer exception.
    log.logMsgEx("Admin", 200, "dequeue", e);
    String t = text();
    assertTrue(t.contains("25228"), t);
    assertTrue(t.contains("17008"), t);
  }
}

package oracle.mgw.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent's log: message texts by number, trace levels and events, wrapped exceptions. */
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
  void messageTextComesFromTheBundleWithItsArguments() throws Exception
  {
    log.logMsg("Agent", 423, "L1", "Q1");
    assertEquals("Link L1 used by queue Q1 does not exist.", log.getMsg(423, "L1", "Q1"));
    String line = text().trim();
    assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Agent: .*"), line);
    assertTrue(line.contains("Link L1 used by queue Q1 does not exist."), line);
  }

  @Test
  void traceHonoursLevelAndEvents() throws Exception
  {
    log.trace("Engine", "lite line", 1, 16);
    log.trace("Engine", "early detail", 2, 16);
    assertFalse(log.isEventLevel(0, 16, 4));
    log.setLogCompLevels(2);
    log.setLogCompEvents(4, 16);
    log.trace("Engine", "second high line", 2, 16);
    String t = text();
    assertTrue(t.contains("lite line"));
    assertFalse(t.contains("early detail"));
    assertTrue(t.contains("second high line"));
    assertTrue(log.isEventLevel(0, 16, 4));
    assertFalse(log.isEventLevel(0, 32, 4));
  }

  @Test
  void sqlErrorsAreLoggedWithTheirCodes() throws Exception
  {
    SQLException next = new SQLException("second", "S2", 17008);
    SQLException e = new SQLException("no message", "S1", 25228);
    e.setNextException(next);
    log.logMsgEx("Admin", 200, "dequeue", e);
    String t = text();
    assertTrue(t.contains("25228"), t);
    assertTrue(t.contains("17008"), t);
  }
}

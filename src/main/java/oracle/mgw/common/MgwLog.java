package oracle.mgw.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * The agent's log: one per process, created by the agent at start. Every entry is one
 * timestamped line (time, facility, text), written and flushed under the log's lock, to the log
 * file or, without one, to standard output.
 * <p>
 * Messages "MGW-nnnnn text" take their text from MgwBundle by number. Exceptions are written
 * with their stack traces and causes, each wrapped first through the ThrowableWrap hook.
 * <p>
 * Tracing: one trace level for all components (0 off, 1 lite, 2 high, 3 and up debug) and, per
 * component bit (e.g. 16 engine, 32 admin, 256 AQ link), a mask of enabled trace events. A
 * trace line of level n is written when the trace level is n or more (level 0 always); lines of
 * an event are traced at level 0 after an isEventLevel check.
 */
public class MgwLog implements Log
{
  public static final int TRACE_LITE = 1;
  public static final int TRACE_HIGH = 2;
  public static final int TRACE_DEBUG = 3;

  private static final String BUNDLE = "oracle.mgw.common.MgwBundle";

  private static MgwLog s_logger = null;

  private PrintWriter m_out;
  private boolean m_closeOut;
  private ThrowableWrap m_wrapper;
  private ResourceBundle m_bundle;
  private SimpleDateFormat m_timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private volatile int m_level;
  private final int[] m_compEvents = new int[32];   // event mask per component bit

  private MgwLog(PrintWriter out, boolean closeOut, int level, int events,
                 ThrowableWrap wrapper)
  {
    m_out = out;
    m_closeOut = closeOut;
    m_level = level;
    for (int i = 0; i < m_compEvents.length; i++)
      m_compEvents[i] = events;
    m_wrapper = wrapper;
    m_bundle = ResourceBundle.getBundle(BUNDLE);
  }


  // -- the singleton...

  /**
   * Creates the agent's log, replacing (and closing) one made before.
   * @param logFile the file to append to; null for standard output
   * @param level the trace level
   * @param events trace events enabled from the start for every component (0 for none)
   * @param wrapper wraps exceptions before they are written; null uses ThrowableWrap's hook
   */
  public static synchronized void createLogger(String logFile, int level, int events,
                                               ThrowableWrap wrapper)
    throws IOException
  {
    PrintWriter out;
    boolean closeOut;
    if (null == logFile)
    {
      out = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"));
      closeOut = false;
    }
    else
    {
      out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"));
      closeOut = true;
    }
    destroyLogger();
    s_logger = new MgwLog(out, closeOut, level, events, wrapper);
  }

  public static MgwLog getMgwLogger()
  {
    return(s_logger);
  }

  public static Log getLogger()
  {
    return(s_logger);
  }

  public static synchronized void destroyLogger()
  {
    MgwLog logger = s_logger;
    s_logger = null;
    if (null != logger)
      logger.close();
  }

  private synchronized void close()
  {
    m_out.flush();
    if (m_closeOut)
      m_out.close();
  }


  // -- message texts...

  public String getMsg(int code)
  {
    return(MgwUtil.format(m_bundle.getString(Integer.toString(code)), new Object[0]));
  }

  public String getMsg(int code, String arg)
  {
    return(MgwUtil.format(m_bundle.getString(Integer.toString(code)), arg));
  }

  public String getMsg(int code, String arg0, String arg1)
  {
    return(MgwUtil.format(m_bundle.getString(Integer.toString(code)), arg0, arg1));
  }

  public String getMsg(int code, String arg0, String arg1, String arg2)
  {
    return(MgwUtil.format(m_bundle.getString(Integer.toString(code)), arg0, arg1, arg2));
  }


  // -- messages...

  public void logMsg(String facility, int code)
  {
    write(facility, MGWException.makeMessage(code, getMsg(code)), null);
  }

  public void logMsg(String facility, int code, String arg)
  {
    write(facility, MGWException.makeMessage(code, getMsg(code, arg)), null);
  }

  public void logMsg(String facility, int code, String arg0, String arg1)
  {
    write(facility, MGWException.makeMessage(code, getMsg(code, arg0, arg1)), null);
  }

  public void logMsg(String facility, int code, String arg0, String arg1, String arg2)
  {
    write(facility, MGWException.makeMessage(code, getMsg(code, arg0, arg1, arg2)), null);
  }

  public void logMsgEx(String facility, int code, Throwable thr)
  {
    write(facility, MGWException.makeMessage(code, getMsg(code)), thr);
  }

  public void logMsgEx(String facility, int code, String arg, Throwable thr)
  {
    write(facility, MGWException.makeMessage(code, getMsg(code, arg)), thr);
  }

  public void logMsgEx(String facility, int code, String arg0, String arg1, Throwable thr)
  {
    write(facility, MGWException.makeMessage(code, getMsg(code, arg0, arg1)), thr);
  }


  // -- plain entries and exceptions...

  public void log(String facility, String text)
  {
    write(facility, text, null);
  }

  public void log(String facility, String text, Throwable thr)
  {
    write(facility, text, thr);
  }

  public void exception(String facility, Throwable thr)
  {
    write(facility, null, thr);
  }


  // -- tracing...

  // written whatever the trace level (an entry of no component)
  public void trace(String facility, String text, int level)
  {
    write(facility, text, null);
  }

  // written if the trace level reaches level
  public void trace(String facility, String text, int level, int component)
  {
    if (isLevel(level, component))
      write(facility, text, null);
  }

  public void trace(String facility, String text, String prefix, int level, int component)
  {
    if (isLevel(level, component))
      write(facility, (null == prefix) ? text : prefix + ": " + text, null);
  }

  public boolean isLevel(int level, int component)
  {
    return(m_level >= level);
  }

  // true if the level is reached and one of the events is enabled for one of the components
  public boolean isEventLevel(int level, int component, int events)
  {
    return(isLevel(level, component) && 0 != (compEvents(component) & events));
  }

  public boolean isTRACE_LITE(int component)
  {
    return(isLevel(TRACE_LITE, component));
  }

  public boolean isTRACE_HIGH(int component)
  {
    return(isLevel(TRACE_HIGH, component));
  }

  public boolean isTRACE_DEBUG(int component)
  {
    return(isLevel(TRACE_DEBUG, component));
  }

  public void setLogCompLevels(int level)
  {
    m_level = level;
  }

  // Sets the event mask of every component whose bit is set in components.
  public synchronized void setLogCompEvents(int events, int components)
  {
    for (int i = 0; i < m_compEvents.length; i++)
    {
      if (0 != (components & (1 << i)))
        m_compEvents[i] = events;
    }
  }

  private synchronized int compEvents(int components)
  {
    int events = 0;
    for (int i = 0; i < m_compEvents.length; i++)
    {
      if (0 != (components & (1 << i)))
        events |= m_compEvents[i];
    }
    return(events);
  }


  // -- output...

  private synchronized void write(String facility, String text, Throwable thr)
  {
    StringBuffer sb = new StringBuffer(m_timeFormat.format(new Date()));
    sb.append(' ').append(facility).append(": ");
    if (null != text)
      sb.append(text);
    else if (null != thr)
      sb.append("Exception:");
    m_out.println(sb.toString());
    // the exception and its causes, each wrapped, with their stack frames
    String lead = "";
    for (Throwable t = thr; null != t; t = t.getCause())
    {
      Throwable w = (null != m_wrapper) ? m_wrapper.wrapThrowable(t) : ThrowableWrap.wrap(t);
      m_out.println(lead + w.toString());
      StackTraceElement[] frames = w.getStackTrace();
      for (int i = 0; i < frames.length; i++)
        m_out.println("\tat " + frames[i]);
      lead = "Caused by: ";
    }
    m_out.flush();
  }
}

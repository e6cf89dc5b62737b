package oracle.mgw.common;

/**
 * Method entry and exit tracing over a Trace. Entry lines are written when the entry event is
 * enabled for the tracer's component and the trace level reaches the entry level (or the level
 * a call gives); exit lines likewise with the exit event and level.
 */
public class ApiTrace
{
  // for the prefix form: entries on the event alone, exits from trace level 1
  private static final int DEF_ENTRY_LEVEL = 0;
  private static final int DEF_EXIT_LEVEL = 1;
  private static final int DEF_EVENT = 3;

  private Trace m_tracer;
  private String m_prefix;
  private int m_entryLevel;
  private int m_entryEvent;
  private int m_exitLevel;
  private int m_exitEvent;

  public ApiTrace(Trace tracer, int entryLevel, int entryEvent, int exitLevel, int exitEvent)
  {
    m_tracer = tracer;
    m_prefix = null;
    m_entryLevel = entryLevel;
    m_entryEvent = entryEvent;
    m_exitLevel = exitLevel;
    m_exitEvent = exitEvent;
  }

  // method names are written as "<prefix>.<method>"
  public ApiTrace(Trace tracer, String prefix)
  {
    this(tracer, DEF_ENTRY_LEVEL, DEF_EVENT, DEF_EXIT_LEVEL, DEF_EVENT);
    m_prefix = prefix;
  }

  public int getEntryEvent()
  {
    return(m_entryEvent);
  }

  public boolean isLevel(int level)
  {
    return(m_tracer.isLevel(level));
  }

  public boolean isTraceEntry()
  {
    return(isTraceEntry(m_entryLevel));
  }

  public boolean isTraceEntry(int level)
  {
    return(m_tracer.isEventLevel(Math.max(level, m_entryLevel), m_entryEvent));
  }

  public boolean isTraceExit()
  {
    return(isTraceExit(m_exitLevel));
  }

  public boolean isTraceExit(int level)
  {
    return(m_tracer.isEventLevel(Math.max(level, m_exitLevel), m_exitEvent));
  }

  public void methodEntry(String method)
  {
    methodEntry(method, null, m_entryLevel);
  }

  public void methodEntry(String method, String msg)
  {
    methodEntry(method, msg, m_entryLevel);
  }

  public void methodEntry(String method, String msg, int level)
  {
    if (isTraceEntry(level))
      m_tracer.trace(line(method, "entry", msg), level);
  }

  public void methodExit(String method)
  {
    methodExit(method, null, m_exitLevel);
  }

  public void methodExit(String method, String msg)
  {
    methodExit(method, msg, m_exitLevel);
  }

  public void methodExit(String method, String msg, int level)
  {
    if (isTraceExit(level))
      m_tracer.trace(line(method, "exit", msg), level);
  }

  public void trace(String method, String msg, int level)
  {
    if (m_tracer.isLevel(level))
      m_tracer.trace(line(method, null, msg), level);
  }

  public void trace(String method, String msg, int level, int event)
  {
    if (m_tracer.isEventLevel(level, event))
      m_tracer.trace(line(method, null, msg), level);
  }

  // "<prefix>.<method> entry: msg"
  private String line(String method, String what, String msg)
  {
    StringBuffer sb = new StringBuffer();
    if (null != m_prefix)
      sb.append(m_prefix).append('.');
    sb.append(method);
    if (null != what)
      sb.append(' ').append(what);
    if (null != msg)
      sb.append(": ").append(msg);
    return(sb.toString());
  }
}

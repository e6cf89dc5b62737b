package oracle.mgw.common;

/**
 * Tracer of one component over the agent's log: it knows the component bit, the facility its
 * lines are written under and a prefix (e.g. the link name) put before each trace text.
 * A trace line is written when the trace level reaches its level; callers check isLevel or
 * isEventLevel first to spare building the text.
 */
public class Trace
{
  private Log m_logger;
  private int m_component;
  private String m_facility;
  private String m_msgPrefix;

  public Trace(Log logger, int component, String facility, String msgPrefix)
  {
    m_logger = logger;
    m_component = component;
    m_facility = facility;
    m_msgPrefix = msgPrefix;
  }

  // A tracer of the same log, component and facility with another prefix.
  public Trace(Trace tracer, String msgPrefix)
  {
    this(tracer.getLogger(), tracer.getComponent(), tracer.getFacility(), msgPrefix);
  }

  public Log getLogger()
  {
    return(m_logger);
  }

  public int getComponent()
  {
    return(m_component);
  }

  public String getFacility()
  {
    return(m_facility);
  }

  public String getMsgPrefix()
  {
    return(m_msgPrefix);
  }

  public boolean isLevel(int level)
  {
    return(m_logger.isLevel(level, m_component));
  }

  public boolean isEventLevel(int level, int event)
  {
    return(m_logger.isEventLevel(level, m_component, event));
  }

  public void trace(String msg, int level)
  {
    m_logger.trace(m_facility, msg, m_msgPrefix, level, m_component);
  }

  // a trace line of an event: written if the event is enabled and the level reached
  public void trace(String msg, int level, int event)
  {
    if (isEventLevel(level, event))
      m_logger.trace(m_facility, msg, m_msgPrefix, level, m_component);
  }

  // a trace line with its own prefix (e.g. a class name) instead of the tracer's
  public void trace(String msg, String prefix, int level)
  {
    m_logger.trace(m_facility, msg, prefix, level, m_component);
  }

  public void trace(String msg, Throwable thr, int level)
  {
    if (isLevel(level))
      m_logger.log(m_facility, (null == m_msgPrefix) ? msg : m_msgPrefix + ": " + msg, thr);
  }

  public void log(String msg)
  {
    m_logger.log(m_facility, msg);
  }

  public void exception(Throwable thr)
  {
    m_logger.exception(m_facility, thr);
  }
}

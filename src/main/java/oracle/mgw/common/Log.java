package oracle.mgw.common;

/**
 * The agent's log as its tracers see it: plain entries, exceptions, trace lines, the trace level
 * and event checks, and the message texts by number.
 */
public interface Log
{
  public void log(String facility, String text);

  public void log(String facility, String text, Throwable thr);

  public void exception(String facility, Throwable thr);

  public void trace(String facility, String text, int level, int component);

  public void trace(String facility, String text, String prefix, int level, int component);

  public boolean isLevel(int level, int component);

  public boolean isEventLevel(int level, int component, int events);

  public String getMsg(int code);

  public String getMsg(int code, String arg);

  public String getMsg(int code, String arg0, String arg1);

  public String getMsg(int code, String arg0, String arg1, String arg2);
}

package oracle.mgw.common;

/**
 * Receives the agent's events (periodic and named ones).
 */
public interface EventHandler
{
  public void handleEvent(Event event);
}

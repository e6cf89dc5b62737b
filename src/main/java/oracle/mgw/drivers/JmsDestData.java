package oracle.mgw.drivers;

import javax.jms.Destination;
import javax.jms.Session;

import oracle.mgw.common.GatewayException;

/**
 * A registered destination of a JMS link: it gives the JMS Destination to use on a session.
 */
public interface JmsDestData
{
  /**
   * Returns the JMS destination for the given session.
   * @param session the JMS session
   * @param sessionType 0 for a QueueSession, 1 for a TopicSession, 2 for a (generic) Session
   */
  public Destination getJmsDestination(Session session, int sessionType)
    throws GatewayException;
}

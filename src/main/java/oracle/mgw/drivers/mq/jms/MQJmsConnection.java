package oracle.mgw.drivers.mq.jms;

import javax.jms.Connection;
import javax.jms.Session;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.JmsConnection;
import oracle.mgw.drivers.JmsSession;
import oracle.mgw.drivers.OPHandlePool;

/**
 * Extension of JmsConnection to create MQJmsSession instances.
 *
 */
public class MQJmsConnection extends JmsConnection
{

  /**
   * Constructor, only calls superclass constructor.
   * @param conn
   * @param connectionType
   * @param tracer
   * @throws GatewayException
   */
  public MQJmsConnection(Connection conn, int connectionType, Trace tracer)
                 throws GatewayException
  {
    super(conn, connectionType, tracer);
  }

  /**
   * Creating an MQJmsSession instance.
   * @param session
   * @param connectionType
   * @param tracer
   * @param pool
   * @return
   */
  @Override
  public JmsSession createMgwJmsSession(Session session,
                                        int     connectionType,
                                        Trace   tracer,
                                        OPHandlePool  pool)
  {
    // Overriding this factory method makes every session from this connection an MQJmsSession,
    // which counts consumers per subscription name and can mark itself invalid.
    return new MQJmsSession(session, connectionType, tracer, pool);
  }

}

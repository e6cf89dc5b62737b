package oracle.mgw.drivers;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;

/**
 * JmsConnection wraps a JMS connection of a given type (queue, topic or
 * universal) and creates JmsSession handles on it.
 */
public class JmsConnection implements PooledOPHandleFactory
{
  // Connection types
  public static final int JMS_QUEUE_TYPE = 0;
  public static final int JMS_TOPIC_TYPE = 1;
  public static final int JMS_UNIVERSAL_TYPE = 2;


  Connection m_connection;
  int m_connectionType;
  Trace m_tracer;


  /**
   * Create a JmsConnection
   * @param conn JMS Connection
   * @param connectionType JMS Connection type
   */
  public JmsConnection(Connection conn, int connectionType, Trace tracer)
    throws GatewayException
  {
    m_connection = conn;
    m_connectionType = connectionType;
    m_tracer = tracer;

    // The wrapped connection, type and tracer must be non-null: the tracer is used right away, and
    // the others later without checks.
    if (m_tracer.isLevel(MgwLog.TRACE_LITE))
      m_tracer.trace("created JmsConnection: " +this.toString(), MgwLog.TRACE_LITE);
  }

  /**
   * Close the underlying JMS connection
   */
  public void close() throws GatewayException
  {
    if (m_tracer.isLevel(MgwLog.TRACE_LITE))
      m_tracer.trace("closing JmsConnection: " +this.toString(), MgwLog.TRACE_LITE);

    try
    {
      m_connection.close();
    }
    catch (JMSException e)
    {
      throw MgwUtil.GatewayException(e, 1006, "Connection");
    }
    // The reference is cleared only after a successful close. If close throws, the connection
    // stays set.
    m_connection = null;
  }
  
  /**
   * Creates a JmsSession object.
   * @return JmsSession
   */
  public PooledOPHandle createOPHandle() throws GatewayException
  {
    // The session created here belongs to no pool.
    return createOPHandle(null);
  }

  /**
   * Creates a JmsSession object.
   * @param pool Pool of OPHandles
   * @return PooledOPHandle
   */
  public PooledOPHandle createOPHandle(OPHandlePool pool) throws GatewayException
  {
    Session session = null;

    try
    {
      // The connection must be of the class that matches its type: a QueueConnection for 0 and a
      // TopicConnection for 1. Otherwise the cast throws ClassCastException, which is not a
      // JMSException and is not wrapped. Any other type value uses the generic createSession.
      if (m_connectionType == JMS_QUEUE_TYPE)
        session = ((QueueConnection)m_connection).createQueueSession(true,
          Session.AUTO_ACKNOWLEDGE);
      else if  (m_connectionType == JMS_TOPIC_TYPE)
        session = ((TopicConnection)m_connection).createTopicSession(true,
          Session.AUTO_ACKNOWLEDGE);
      else // JMS_UNIVERSAL_TYPE
        session = m_connection.createSession(true, Session.AUTO_ACKNOWLEDGE);

      // A JMS connection is initially in a stopped state, meaning that
      // you can send messages but no messages will be delivered.
      // Therefore, we need to call the start method.
      m_connection.start();
    }
    catch (JMSException jmse)
    {
      // A session made before the failure is not handed out, so it is closed here.
      if (session != null)
        try { session.close(); } catch (JMSException e) {}
      // The connection type is reported as its number, for example "1" for a topic connection.
      throw MgwUtil.GatewayException(jmse, 1004,
        String.valueOf(m_connectionType));
    }

    if (m_tracer.isLevel(MgwLog.TRACE_LITE))
      m_tracer.trace("created JmsSession: " +session.toString(), MgwLog.TRACE_LITE);

    // Create Mgw JmsSession wrapper
    JmsSession mgwSession = createMgwJmsSession(session, m_connectionType, m_tracer, pool);
    
    // Adjustment runs after creation, so a subclass that overrides only createMgwJmsSession still
    // gets the idle timeout.
    return adjustMgwJmsSession(mgwSession);
  }
  
  
  /**
   * Create a new JmsSession.  This method should be overridden if you
   * have extended the JmsSession class.
   */
  protected JmsSession createMgwJmsSession(Session session, int connectionType, 
                                           Trace tracer, OPHandlePool pool)
  {
    return new JmsSession(session, m_connectionType, m_tracer, pool);
  }
  
  
  /**
   * Perform adjustments to the new JmsSession.  This method should be 
   * overridden if you have extended the JmsSession class and need to 
   * assign additional attributes.
   */
  protected JmsSession adjustMgwJmsSession(JmsSession session)
  {
    session.setIdleTimeout(MgwConstants.connIdleTimeout());
    return session;
  }
}

/*
 * Stand-in support for JMS on the database's queues (oracle.jms): the session (an AQjmsSession)
 * of a DbJmsConnectionFactory connection. Its queues and topics are the database's, found in the
 * stand-in database's catalogue; their messages travel through the stand-in ActiveMQ broker.
 */
package standin.jms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * The handler of a session of JMS on the database's queues (an AQjmsSession) over an ActiveMQ
 * session.
 * <ul>
 * <li>createQueue and createTopic take <code>[schema.]name</code> (schema: the user's), look
 *     the queue up in the catalogue (all_queues, all_queue_tables) and give a Queue for a
 *     single-consumer queue, a Topic for a multiple-consumer one (a DbDestination): the broker
 *     queue or topic of the full name SCHEMA.NAME in upper case.</li>
 * <li>Producers send only the messages that the payload type takes (DbJmsProducer; error
 *     108).</li>
 * <li>Durable subscribers, transactions and rollback are those of JmsSessionWrapper.</li>
 * <li>getDBConnection gives the session's own database connection.</li>
 * </ul>
 */
class DbJmsSession extends JmsSessionWrapper
{
  /** The queue and its queue table's payload type and consumers; owner NULL: the user's. */
  private static final String CATALOGUE_QUERY =
    "SELECT q.owner, q.name, t.type, t.object_type, t.recipients"
    + " FROM all_queues q JOIN all_queue_tables t"
    + " ON t.owner = q.owner AND t.queue_table = q.queue_table"
    + " WHERE q.owner = coalesce(CAST(? AS text), upper(current_user)) AND q.name = ?";

  private final DbJmsConnectionFactory m_factory;
  private final String                 m_user;
  private final String                 m_password;
  private java.sql.Connection          m_dbConnection;

  DbJmsSession(Session session, DbJmsConnectionFactory factory, String user, String password)
  {
    super(session);
    m_factory = factory;
    m_user = user;
    m_password = password;
  }

  /**
   * Returns the session's database connection, opened on the first call.
   */
  private synchronized java.sql.Connection getDBConnection() throws JMSException
  {
    if (m_dbConnection == null)
      m_dbConnection = m_factory.openDatabase(m_user, m_password);
    return m_dbConnection;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    if (name.equals("getDBConnection"))
      return getDBConnection();
    if (name.equals("createQueue") || name.equals("createTopic"))
      return lookup((String)args[0], name.equals("createTopic"));
    Object result = super.invoke(proxy, method, args);
    if (MessageProducer.class.isAssignableFrom(method.getReturnType()))
      return DbJmsProducer.wrap((MessageProducer)result, (Destination)args[0],
                                method.getReturnType());
    if (name.equals("close"))
      closeDatabase();
    return result;
  }

  /**
   * The handler of a queue or topic of the database (a dynamic proxy): its full name, the
   * broker queue's or topic's, which getQueueName, getTopicName and toString give, and its
   * queue table's payload type (e.g. SYS.AQ$_JMS_TEXT_MESSAGE).
   */
  private static class DbDestination implements InvocationHandler
  {
    private final String m_name;
    private final String m_payloadType;

    DbDestination(String name, String payloadType)
    {
      m_name = name;
      m_payloadType = payloadType;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      if (method.getDeclaringClass() == Object.class)
        return call(proxy, m_name, method, args);
      return m_name;
    }
  }

  /** Returns the payload type of dest, or null when dest is no queue or topic of the database. */
  static String payloadType(Destination dest)
  {
    if (!Proxy.isProxyClass(dest.getClass())
        || !(Proxy.getInvocationHandler(dest) instanceof DbDestination))
      return null;
    return ((DbDestination)Proxy.getInvocationHandler(dest)).m_payloadType;
  }

  /**
   * Looks the queue [schema.]name up in the catalogue: a Topic for a multiple-consumer queue
   * when topic is true, else a Queue for a single-consumer one.
   *
   * @throws InvalidDestinationException when there is no such queue, or it is of the other kind
   */
  private Destination lookup(String name, boolean topic) throws JMSException
  {
    String trimmed = name.trim();
    int dot = trimmed.indexOf('.');
    String owner = dot < 0 ? null : trimmed.substring(0, dot).trim().toUpperCase();
    String qname = trimmed.substring(dot + 1).trim().toUpperCase();
    try
    {
      PreparedStatement stmt = getDBConnection().prepareStatement(CATALOGUE_QUERY);
      try
      {
        stmt.setString(1, owner);
        stmt.setString(2, qname);
        ResultSet rs = stmt.executeQuery();
        if (!rs.next())
          throw new InvalidDestinationException("queue " + (owner == null ? "" : owner + ".")
                                                + qname + " does not exist");
        String fullName = rs.getString(1) + "." + rs.getString(2);
        String payloadType = "RAW".equals(rs.getString(3)) ? "RAW" : rs.getString(4);
        boolean multiple = "MULTIPLE".equals(rs.getString(5));
        if (multiple != topic)
          throw new InvalidDestinationException(
            fullName + (multiple ? " is a multiple-consumer queue: a Topic, not a Queue"
                                 : " is a single-consumer queue: a Queue, not a Topic"));
        return (Destination)Proxy.newProxyInstance(DbJmsSession.class.getClassLoader(),
                                                   new Class[] { topic ? Topic.class
                                                                       : Queue.class },
                                                   new DbDestination(fullName, payloadType));
      }
      finally
      {
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      JMSException jmsE = new JMSException("cannot look up queue " + name + ": "
                                           + e.getMessage(), String.valueOf(e.getErrorCode()));
      jmsE.setLinkedException(e);
      throw jmsE;
    }
  }

  /**
   * Closes the database connection (after the session).
   */
  private synchronized void closeDatabase() throws JMSException
  {
    if (m_dbConnection == null)
      return;
    try
    {
      m_dbConnection.close();
    }
    catch (SQLException e)
    {
      JMSException jmsE = new JMSException("cannot close the database connection: "
                                           + e.getMessage());
      jmsE.setLinkedException(e);
      throw jmsE;
    }
    finally
    {
      m_dbConnection = null;
    }
  }
}

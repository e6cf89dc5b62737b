/*
 * Stand-in support for JMS on the database's queues (oracle.jms, whose AQjmsFactory hands these
 * out): a connection factory whose connections go to the stand-in ActiveMQ broker and whose
 * sessions (DbJmsSession) reach the database through the stand-in driver (oracle.jdbc).
 */
package standin.jms;

import java.sql.SQLException;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;

/**
 * A queue, topic and generic connection factory in one, for the database given by a JDBC URL
 * (jdbc:oracle:thin:@host:port/db or jdbc:oracle:oci8:@...) or by a data source. A connection is
 * a connection to the broker that the stand-in settings name (127.0.0.1, standin.broker.port),
 * made with the user and password given to createConnection; each of its sessions opens, when
 * first asked, its own database connection as that user (auto-commit, as the driver opens it).
 */
public class DbJmsConnectionFactory implements QueueConnectionFactory, TopicConnectionFactory
{
  private final String     m_url;
  private final Properties m_info;
  private final DataSource m_dataSource;

  /** The factory for the database at the JDBC URL url, with the connection properties info. */
  public DbJmsConnectionFactory(String url, Properties info)
  {
    m_url = url;
    m_info = info;
    m_dataSource = null;
  }

  /** The factory for the database of the data source ds. */
  public DbJmsConnectionFactory(DataSource ds)
  {
    m_url = null;
    m_info = null;
    m_dataSource = ds;
  }

  /**
   * Opens a database connection as user (the data source's own user when user is null with a
   * data source).
   */
  java.sql.Connection openDatabase(String user, String password) throws JMSException
  {
    try
    {
      java.sql.Connection conn;
      if (m_dataSource != null)
        conn = user == null ? m_dataSource.getConnection()
                            : m_dataSource.getConnection(user, password);
      else
      {
        Properties info = new Properties();
        if (m_info != null)
          info.putAll(m_info);
        if (user != null)
          info.setProperty("user", user);
        if (password != null)
          info.setProperty("password", password);
        conn = new OracleDriver().connect(m_url, info);
        if (conn == null)
          throw new JMSException("not a database URL: " + m_url);
      }
      return conn;
    }
    catch (SQLException e)
    {
      JMSException jmsE = new JMSException("cannot connect to the database: " + e.getMessage(),
                                           String.valueOf(e.getErrorCode()));
      jmsE.setLinkedException(e);
      throw jmsE;
    }
  }

  /**
   * Wraps a broker connection so that its sessions are DbJmsSessions of user.
   */
  private JmsConnectionWrapper wrap(Connection connection, final String user,
                                    final String password)
  {
    return new JmsConnectionWrapper(connection)
    {
      protected JmsSessionWrapper wrapSession(Session session)
      {
        return new DbJmsSession(session, DbJmsConnectionFactory.this, user, password);
      }
    };
  }

  public Connection createConnection() throws JMSException
  {
    return createConnection(null, null);
  }

  public Connection createConnection(String user, String password) throws JMSException
  {
    return wrap(BrokerJms.factory().createConnection(user, password), user, password);
  }

  public QueueConnection createQueueConnection() throws JMSException
  {
    return (QueueConnection)createConnection();
  }

  public QueueConnection createQueueConnection(String user, String password)
    throws JMSException
  {
    return (QueueConnection)createConnection(user, password);
  }

  public TopicConnection createTopicConnection() throws JMSException
  {
    return (TopicConnection)createConnection();
  }

  public TopicConnection createTopicConnection(String user, String password)
    throws JMSException
  {
    return (TopicConnection)createConnection(user, password);
  }

  public JMSContext createContext()
  {
    return BrokerJms.factory().createContext();
  }

  public JMSContext createContext(String user, String password)
  {
    return BrokerJms.factory().createContext(user, password);
  }

  public JMSContext createContext(String user, String password, int sessionMode)
  {
    return BrokerJms.factory().createContext(user, password, sessionMode);
  }

  public JMSContext createContext(int sessionMode)
  {
    return BrokerJms.factory().createContext(sessionMode);
  }
}

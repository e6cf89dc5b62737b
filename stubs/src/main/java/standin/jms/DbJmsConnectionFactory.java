/*
 * Stand-in support for JMS on the database's queues (oracle.jms, whose AQjmsFactory hands these
 * out): a connection factory whose connections go to the stand-in ActiveMQ broker and whose
 * sessions (DbJmsSession) reach the database through the stand-in driver (oracle.jdbc).
 */
package standin.jms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;
import oracle.jms.AQjmsSession;

/**
 * The handler of a queue, topic and generic connection factory in one (a dynamic proxy), for
 * the database given by a JDBC URL (jdbc:oracle:thin:@host:port/db or jdbc:oracle:oci8:@...) or
 * by a data source. A connection (createConnection, createQueueConnection, createTopicConnection
 * with user and password) is a connection to the broker that the stand-in settings name
 * (127.0.0.1, standin.broker.port), made with that user and password; each of its sessions
 * opens, when first asked, its own database connection as that user (auto-commit, as the driver
 * opens it). Other calls go to an ActiveMQ factory for that broker.
 */
public class DbJmsConnectionFactory implements InvocationHandler
{
  private final String     m_url;
  private final Properties m_info;
  private final DataSource m_dataSource;

  private DbJmsConnectionFactory(String url, Properties info, DataSource ds)
  {
    m_url = url;
    m_info = info;
    m_dataSource = ds;
  }

  /**
   * Returns the factory for the database at the JDBC URL url with the connection properties
   * info, or (url null) for the database of the data source ds.
   */
  public static Object create(String url, Properties info, DataSource ds)
  {
    return Proxy.newProxyInstance(DbJmsConnectionFactory.class.getClassLoader(),
                                  new Class[] { QueueConnectionFactory.class,
                                                TopicConnectionFactory.class },
                                  new DbJmsConnectionFactory(url, info, ds));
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

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    if (!method.getName().endsWith("Connection"))
      return JmsSessionWrapper.call(proxy, BrokerJms.factory(), method, args);
    String user = (String)args[0];
    String password = (String)args[1];
    return JmsConnectionWrapper.wrap(BrokerJms.factory().createConnection(user, password),
      session -> new DbJmsSession(session, this, user, password).proxy(AQjmsSession.class));
  }
}

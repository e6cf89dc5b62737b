/*
 * Stand-in support for the JMS stand-ins (MQ JMS, and JMS over the database's queues): a JMS
 * connection over an ActiveMQ connection that hands out wrapped sessions (a JmsSessionWrapper's
 * or a stand-in's subclass's).
 */
package standin.jms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.UnaryOperator;

import javax.jms.Connection;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;

/**
 * The handler of a queue, topic and generic JMS connection in one (a dynamic proxy) over an
 * ActiveMQ connection, which takes every call but the session creators (createSession,
 * createQueueSession, createTopicSession with transacted and acknowledge mode): those give the
 * stand-in's wrapped ActiveMQ session.
 */
public class JmsConnectionWrapper implements InvocationHandler
{
  private final Connection              m_connection;
  private final UnaryOperator<Session> m_wrapper;

  private JmsConnectionWrapper(Connection connection, UnaryOperator<Session> wrapper)
  {
    m_connection = connection;
    m_wrapper = wrapper;
  }

  /**
   * Returns the ActiveMQ connection as a queue, topic and generic connection whose sessions are
   * the ActiveMQ sessions as wrapper wraps them.
   */
  public static Connection wrap(Connection connection, UnaryOperator<Session> wrapper)
  {
    return (Connection)Proxy.newProxyInstance(JmsConnectionWrapper.class.getClassLoader(),
                                              new Class[] { QueueConnection.class,
                                                            TopicConnection.class },
                                              new JmsConnectionWrapper(connection, wrapper));
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    if (method.getName().endsWith("Session"))
      return m_wrapper.apply(m_connection.createSession(((Boolean)args[0]).booleanValue(),
                                                        ((Integer)args[1]).intValue()));
    return JmsSessionWrapper.call(proxy, m_connection, method, args);
  }
}

/*
 * Stand-in support for the JMS stand-ins (MQ JMS, and JMS over the database's queues): a
 * message consumer of a wrapped ActiveMQ session that can be opened again on the broker, so
 * that a rolled-back message goes back to the queue for every consumer, as the project expects.
 */
package standin.jms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * The handler of a consumer (receiver, subscriber or durable subscriber; a dynamic proxy) handed
 * out by a JmsSessionWrapper, which hands every call but close and receiveNoWait on to the broker
 * consumer. ActiveMQ keeps the messages that a transacted session rolls back on the consumer
 * that received them; the session therefore reopens its consumers after a rollback, which hands
 * those messages back to the broker (their delivery count raised) before this consumer receives
 * again.
 * <p>
 * A no-wait receive pulls one message from the broker, which answers "nothing" when the message
 * that matches the selector has not yet been paged in for dispatch behind messages that do not
 * match. So a consumer with a selector that gets nothing asks a browser with the same selector
 * whether the queue that holds its messages has such a message, and if so receives with a short
 * wait, which finds it paged in.
 */
class JmsConsumerWrapper implements InvocationHandler
{
  /** Creates the broker consumer, first and after each rollback. */
  interface Opener
  {
    MessageConsumer open() throws Throwable;
  }

  /** The longest wait for a message that a browser has seen, in ms. */
  private static final long       BROWSED_WAIT = 1000;

  private final JmsSessionWrapper m_session;
  private final Opener            m_opener;
  private final Queue             m_held;
  private MessageConsumer         m_consumer;

  /**
   * The consumer whose messages the broker queue held keeps (null for a topic without durable
   * subscriber).
   */
  JmsConsumerWrapper(JmsSessionWrapper session, Queue held, Opener opener) throws Throwable
  {
    m_session = session;
    m_opener = opener;
    m_held = held;
    m_consumer = opener.open();
  }

  /**
   * Closes the broker consumer, which gives back what it holds, and opens a new one.
   */
  void reopen() throws Throwable
  {
    m_consumer.close();
    m_consumer = m_opener.open();
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    if (name.equals("receiveNoWait"))
      return receiveNoWait();
    if (name.equals("close"))
      m_session.forget(this);
    return JmsSessionWrapper.call(proxy, m_consumer, method, args);
  }

  /**
   * Returns the next message at once, or null; with a selector, the committed matching message
   * that the queue holds (one that another session holds uncommitted is not taken).
   */
  private Message receiveNoWait() throws Throwable
  {
    Message msg = m_consumer.receiveNoWait();
    String selector = m_consumer.getMessageSelector();
    if (msg != null || selector == null || m_held == null)
      return msg;
    QueueBrowser browser = m_session.m_session.createBrowser(m_held, selector);
    try
    {
      if (!browser.getEnumeration().hasMoreElements())
        return null;
    }
    finally
    {
      browser.close();
    }
    return m_consumer.receive(BROWSED_WAIT);
  }
}

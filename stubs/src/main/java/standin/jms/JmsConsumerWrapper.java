/*
 * Stand-in support for the JMS stand-ins (MQ JMS, and JMS over the database's queues): a
 * message consumer of a wrapped ActiveMQ session that can be opened again on the broker, so
 * that a rolled-back message goes back to the queue for every consumer, as the project expects.
 */
package standin.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A consumer (receiver, subscriber or durable subscriber) handed out by a JmsSessionWrapper.
 * ActiveMQ keeps the messages that a transacted session rolls back on the consumer that received
 * them; the session therefore reopens its consumers after a rollback, which hands those messages
 * back to the broker (their delivery count raised) before this consumer receives again.
 * <p>
 * A no-wait receive pulls one message from the broker, which answers "nothing" when the message
 * that matches the selector has not yet been paged in for dispatch behind messages that do not
 * match. So a consumer with a selector that gets nothing asks a browser with the same selector
 * whether the queue that holds its messages has such a message, and if so receives with a short
 * wait, which finds it paged in.
 */
public class JmsConsumerWrapper implements QueueReceiver, TopicSubscriber
{
  /** Creates the broker consumer, first and after each rollback. */
  interface Opener
  {
    MessageConsumer open() throws JMSException;
  }

  /** The longest wait for a message that a browser has seen, in ms. */
  private static final long       BROWSED_WAIT = 1000;

  private final JmsSessionWrapper m_session;
  private final Opener            m_opener;
  private final Destination       m_dest;
  private final Queue             m_held;
  private final boolean           m_noLocal;
  private MessageConsumer         m_consumer;
  private MessageListener         m_listener;

  /**
   * The consumer of dest whose messages the broker queue held keeps (null for a topic without
   * durable subscriber).
   */
  JmsConsumerWrapper(JmsSessionWrapper session, Destination dest, Queue held, boolean noLocal,
                     Opener opener)
    throws JMSException
  {
    m_session = session;
    m_opener = opener;
    m_dest = dest;
    m_held = held;
    m_noLocal = noLocal;
    m_consumer = opener.open();
  }

  /**
   * Closes the broker consumer, which gives back what it holds, and opens a new one.
   */
  void reopen() throws JMSException
  {
    m_consumer.close();
    m_consumer = m_opener.open();
    if (m_listener != null)
      m_consumer.setMessageListener(m_listener);
  }

  public Queue getQueue() throws JMSException
  {
    return (Queue)m_dest;
  }

  public Topic getTopic() throws JMSException
  {
    return (Topic)m_dest;
  }

  public boolean getNoLocal() throws JMSException
  {
    return m_noLocal;
  }

  public String getMessageSelector() throws JMSException
  {
    return m_consumer.getMessageSelector();
  }

  public MessageListener getMessageListener() throws JMSException
  {
    return m_listener;
  }

  public void setMessageListener(MessageListener listener) throws JMSException
  {
    m_consumer.setMessageListener(listener);
    m_listener = listener;
  }

  public Message receive() throws JMSException
  {
    return m_consumer.receive();
  }

  public Message receive(long timeout) throws JMSException
  {
    return m_consumer.receive(timeout);
  }

  /**
   * Returns the next message at once, or null; with a selector, the committed matching message
   * that the queue holds (one that another session holds uncommitted is not taken).
   */
  public Message receiveNoWait() throws JMSException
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

  public void close() throws JMSException
  {
    m_session.forget(this);
    m_consumer.close();
  }

  public String toString()
  {
    return m_consumer.toString();
  }
}

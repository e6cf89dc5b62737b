/*
 * Stand-in for the Rendezvous client class TibrvRvdTransport: a transport through a Rendezvous
 * daemon, here a connection to the stand-in ActiveMQ broker. The daemon argument names the broker
 * ("tcp:<host>:<port>", "tcp:<port>" or "<host>:<port>"); without one, it is the stand-in broker
 * of the broker setting (standin.jms.BrokerJms): 127.0.0.1 at the port of the system property
 * standin.broker.port, else of the environment variable STANDIN_BROKER_PORT, else 61616. A
 * subject is a broker topic of the same name (ActiveMQ topic wildcards are the Rendezvous ones,
 * except that a final ">" also matches no element there: this class filters such messages out);
 * a message travels as a BytesMessage holding TibrvMsg.toBytes(). The connection reconnects by
 * itself, as a transport to a daemon does, and reports the loss and the return of the broker
 * with the advisories _RV.WARN.SYSTEM.RVD.DISCONNECTED and _RV.INFO.SYSTEM.RVD.CONNECTED to its
 * own listeners. Service and network select nothing here: there is one bus per broker.
 */
package com.tibco.tibrv;

import java.io.IOException;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.transport.DefaultTransportListener;

import standin.jms.BrokerJms;

/**
 * A transport to the Rendezvous bus of a daemon.
 */
public class TibrvRvdTransport extends TibrvTransport
{
  /* the JMS type of the broker messages that carry a TibrvMsg */
  private static final String JMS_TYPE = "TibrvMsg";

  /*
   * Reconnection: the first connection is tried once; later a lost connection is retried for as
   * long as it takes, and a send waits up to SEND_TIMEOUT ms for it.
   */
  private static final String FAILOVER_OPTIONS =
    "?startupMaxReconnectAttempts=0&initialReconnectDelay=100&maxReconnectDelay=2000&timeout=";
  private static final int SEND_TIMEOUT = 5000;

  private String m_brokerUrl;
  private ActiveMQConnection m_connection;
  private Session m_sendSession;
  private MessageProducer m_producer;

  /* the session of each listener on this transport */
  private Hashtable m_sessions = new Hashtable();

  /**
   * Connects to the broker that the daemon names.
   *
   * @param service not used here
   * @param network not used here
   * @param daemon "tcp:<host>:<port>", "tcp:<port>" or "<host>:<port>"; null or empty for the
   *   broker of the standin.broker.port setting
   * @throws TibrvException if Tibrv is not open, the daemon is malformed or the broker cannot
   *   be reached
   */
  public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException
  {
    m_brokerUrl = brokerUrl(daemon);
    Tibrv.register(this);
    try
    {
      ActiveMQConnectionFactory factory =
        new ActiveMQConnectionFactory("failover:(" + m_brokerUrl + ")" + FAILOVER_OPTIONS +
                                      SEND_TIMEOUT);
      factory.setWatchTopicAdvisories(false);
      m_connection = (ActiveMQConnection)factory.createConnection();
      m_connection.addTransportListener(new DefaultTransportListener()
        {
          public void transportInterupted()
          {
            advise("WARN", "RVD.DISCONNECTED", "lost the daemon at " + m_brokerUrl);
          }

          public void transportResumed()
          {
            advise("INFO", "RVD.CONNECTED", "connected to the daemon at " + m_brokerUrl);
          }
        });
      m_connection.start();
      m_sendSession = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      m_producer = m_sendSession.createProducer(null);
      m_producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
    }
    catch (JMSException e)
    {
      destroy();
      throw new TibrvException("cannot connect to the daemon at " + m_brokerUrl, e);
    }
  }

  /**
   * The broker URL (tcp://host:port) for a daemon argument, or for the broker setting when the
   * daemon is null or empty. A daemon without a host means the broker's host, 127.0.0.1.
   */
  static String brokerUrl(String daemon) throws TibrvException
  {
    String d = daemon;
    try
    {
      if (d == null || d.trim().length() == 0)
        d = String.valueOf(BrokerJms.port());
    }
    catch (NumberFormatException e)
    {
      throw new TibrvException("bad broker port setting", e);
    }
    d = d.trim();
    if (d.startsWith("tcp:"))
      d = d.substring(4);
    if (d.startsWith("//"))
      d = d.substring(2);
    String host = BrokerJms.HOST;
    String port = d;
    int colon = d.lastIndexOf(':');
    if (colon >= 0)
    {
      if (colon > 0)
        host = d.substring(0, colon);
      port = d.substring(colon + 1);
    }
    try
    {
      Integer.parseInt(port);
    }
    catch (NumberFormatException e)
    {
      throw new TibrvException("bad daemon: " + daemon, e);
    }
    return "tcp://" + host + ":" + port;
  }

  public void send(TibrvMsg msg) throws TibrvException
  {
    String subject = sendSubject(msg);
    byte[] bytes = msg.toBytes();
    try
    {
      synchronized (m_sendSession)
      {
        BytesMessage bm = m_sendSession.createBytesMessage();
        bm.setJMSType(JMS_TYPE);
        bm.writeBytes(bytes);
        m_producer.send(m_sendSession.createTopic(subject), bm);
      }
    }
    catch (JMSException e)
    {
      throw new TibrvException("cannot send to " + subject, e);
    }
  }

  /**
   * Closes the broker connection and destroys the listeners on this transport.
   */
  public void destroy()
  {
    if (!isValid())
      return;
    super.destroy();
    if (m_connection != null)
    {
      try
      {
        m_connection.close();
      }
      catch (JMSException e)
      {
        // the connection is unusable either way
      }
    }
  }

  /* Subscribes the listener to the broker topic of its subject. */
  void addListener(final TibrvListener listener) throws TibrvException
  {
    super.addListener(listener);
    try
    {
      Session session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      m_sessions.put(listener, session);
      session.createConsumer(session.createTopic(listener.getSubject())).
        setMessageListener(new MessageListener()
          {
            public void onMessage(Message message)
            {
              receive(listener, message);
            }
          });
    }
    catch (JMSException e)
    {
      removeListener(listener);
      throw new TibrvException("cannot listen on " + listener.getSubject(), e);
    }
  }

  /* Ends the broker subscription of a destroyed listener. */
  void removeListener(TibrvListener listener)
  {
    super.removeListener(listener);
    Session session = (Session)m_sessions.remove(listener);
    if (session != null)
    {
      try
      {
        session.close();
      }
      catch (JMSException e)
      {
        // the connection is gone, and the subscription with it
      }
    }
  }

  /*
   * Puts a message from the broker on the listener's queue. Broker messages that carry no
   * TibrvMsg (other clients of the broker, broker advisories) are not Rendezvous messages and are
   * passed over, as is a message that the broker's wildcard matched but a Rendezvous subject
   * would not.
   */
  private void receive(TibrvListener listener, Message message)
  {
    try
    {
      if (!(message instanceof BytesMessage) || !JMS_TYPE.equals(message.getJMSType()))
        return;
      BytesMessage bm = (BytesMessage)message;
      byte[] bytes = new byte[(int)bm.getBodyLength()];
      bm.readBytes(bytes);
      TibrvMsg msg = TibrvMsg.fromBytes(bytes);
      if (msg.getSendSubject() != null && matches(listener.getSubject(), msg.getSendSubject()))
        listener.post(msg);
    }
    catch (JMSException e)
    {
      System.err.println("TibrvRvdTransport: cannot read a message on " + listener.getSubject() +
                         ": " + e);
    }
    catch (IOException e)
    {
      System.err.println("TibrvRvdTransport: cannot read a message on " + listener.getSubject() +
                         ": " + e);
    }
  }
}

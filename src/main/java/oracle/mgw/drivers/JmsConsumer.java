package oracle.mgw.drivers;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.Topic;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.JmsMessage;
import oracle.mgw.common.Log;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.Trace;

/**
 * JmsConsumer provides Messaging Gateway JMS-specific methods for 
 * a consumer.<P>
 */
public class JmsConsumer implements MsgConsumer
{
  // Receive timeout that returns at once
  public final static int NO_BLOCK = 0;

  /** Trace event for Received JMSProperties */
  private final static int JMSPROPS_EVENT = 0x10000;

  /** Trace level and event for debugging below high detail */
  private final static int TRACE_DEBUG_HIGH = 4;


  private String m_destName;
  private MessageConsumer m_consumer;
  private QueueBrowser m_browser;
  /**
   * Stays null until the first browse call fetches an enumeration.
   */
  private Enumeration m_browserMsgs = null;
  /**
   * When true, the next browse call starts a new pass over the queue. resetBrowser sets it back to
   * true.
   */
  private boolean m_firstBrowse = true;
  private int m_consumerType;
  private boolean m_isBrowser = false;  // true if browser, false if consumer
  private boolean m_isTopic;            // true if consumer is for a topic
  private boolean m_isLogConsumer;      // XML/Log message format
  private boolean m_testBadMsgs;        // For testing

  private Session m_session;
  private String m_id;     // Identifier for this consumer
  private Trace m_tracer;


  /**
   * Creates a JmsConsumer for browsing messages
   */
  public JmsConsumer(QueueBrowser browser, int consumerType,
                       Trace tracer, Session session, JmsConsumerParams params)
    throws GatewayException
  {
    // A browsing consumer has no MessageConsumer, so receive must go through browse and never
    // through jmsReceive.
    m_isBrowser = true;
    m_browser = browser;
    init(consumerType, tracer, session, params);
  }


  /**
   * Creates a JmsConsumer for receiving messages
   */
  public JmsConsumer(MessageConsumer consumer, int consumerType,
                       Trace tracer, Session session, JmsConsumerParams params)
    throws GatewayException
  {
    m_isBrowser = false;
    m_consumer = consumer;
    init(consumerType, tracer, session, params);
  }

  /**
   * Initialize JmsConsumer
   */
  public void init(int consumerType, Trace tracer, Session session, JmsConsumerParams params)
    throws GatewayException
  {
    m_consumerType = consumerType;
    m_id = params.getId();
    m_session = session;
    m_tracer = tracer;
    m_destName = params.getDestination().getDestParams().getNativeName();
    m_isLogConsumer = params.isLogConsumer();
    m_testBadMsgs = params.testBadMsgs();

    // The topic flag comes from the JMS Destination actually resolved, not from the parameters. A
    // null destination counts as a queue, because instanceof is false for null.
    Destination dest =
      ((JmsDestData)params.getDestination()).getJmsDestination(m_session, consumerType);
    if (dest instanceof Topic)
      m_isTopic = true;
    else
      m_isTopic = false; // queue consumer
  }


  /**
   * Alter the consumer with the given parameters.
   */
  public void alter(JmsConsumerParams params) throws GatewayException
  {
    // Only the bad-message test flag can be altered. The log format, destination and consumer type
    // are fixed at construction.
    m_testBadMsgs = params.testBadMsgs();

    if (getTracer().isLevel(TRACE_DEBUG_HIGH))
      getTracer().trace(MgwUtil.format(
        "JmsConsumer.alter: setting testBadMsgs = {0}", new Boolean(params.testBadMsgs())),
        TRACE_DEBUG_HIGH);
  }


  /**
   * Receives a message from JMS and returns it in MgwMessage format.
   * @param timeout Timeout value in milliseconds.<BR>
   *        (&gt;0) - Timeout value in milliseconds, after which null is returned<BR>
   *        (=0) - Don't block: return Message if available, otherwise null
   * @return Message received, or null if no message is available.
   * @throws GatewayException
   * @throws MessageException
   */
  public Message receive(long timeout) throws GatewayException, MessageException
  {
    javax.jms.Message msg;
    Message retMsg = null;

    // A browser ignores the timeout. It returns null once the current pass is exhausted, until
    // resetBrowser is called.
    if (isBrowser())
      msg = browse();        // Returns JMS Message
    else
      msg = jmsReceive(timeout);  // Receive JMS Message

    if (msg != null)
    {
      // Log-format messages skip property tracing and the bad-message test.
      if (isLogConsumer())
        retMsg = jmsToLog(msg);
      else
      {
        // A failure while listing properties is only logged, and the message is still returned.
        if (getTracer().isEventLevel(0, JMSPROPS_EVENT))
        {
          try
          {
            StringBuffer nameList = new StringBuffer();
            nameList.append("JMSProperty names for received message: ")
              .append(msg.getJMSMessageID()).append(", ");

            Enumeration e = msg.getPropertyNames();
            while (e.hasMoreElements())
              nameList.append(e.nextElement()).append(", ");

            getTracer().trace(nameList.toString(), 
              0, JMSPROPS_EVENT);
          }
          catch (JMSException jmse)
          {
            getLogger().exception(getFacility(), jmse);
          }
        }

        retMsg = new JmsMessage(msg);  // Create MgwJmsMessage

        // This test hook throws MessageException for a message flagged as a bad source, after the
        // JMS receive has already happened.
        if (m_testBadMsgs)
          testBadMessage((JmsMessage)retMsg);
      }
    }

    return retMsg;
  }



  /**
   * Receives a message from JMS.
   * @param timeout Timeout value in milliseconds.<BR>
   *        (&gt;0) - Timeout value in milliseconds, after which NULL is returned<BR>
   *        (=0) - Return a message if one is immediately available, or return NULL
   * @return Next unread Message, or NULL if no message available.
   * @throws GatewayException
   */
  public javax.jms.Message jmsReceive(long timeout)
    throws GatewayException
  {
    javax.jms.Message jmsg = null;

    try
    {
      // A timeout of 0 must not reach receive(long), because in JMS that call blocks with no time
      // limit.
      if (timeout == NO_BLOCK)
        jmsg = m_consumer.receiveNoWait();
      else
        jmsg = m_consumer.receive(timeout);
    }
    catch (JMSException e)
    {
      // Consumer type 1 reports error 1021, and every other type reports 224.
      if (m_consumerType == JmsConnection.JMS_TOPIC_TYPE)
        throw MgwUtil.GatewayException(e,
          1021, m_destName);
      else
        throw MgwUtil.GatewayException(e,
          224, m_destName);
    }

    if (jmsg != null && getTracer().isLevel(MgwLog.TRACE_DEBUG))
      getTracer().trace("message received by JMS Consumer: " +m_consumer.toString(),
        MgwLog.TRACE_DEBUG);

    return jmsg;
  }


  /**
   * Closes the JMS Consumer.<P>
   * @throws GatewayException
   */
  public void close() throws GatewayException
  {
    // Cleanup MessageConsumer
    if (m_consumer != null)
    {
      if (getTracer().isLevel(MgwLog.TRACE_HIGH))
        getTracer().trace("closing JMS Consumer: " +m_consumer.toString(),
          MgwLog.TRACE_HIGH);

      try
      {
        m_consumer.close();
      }
      catch (JMSException e)
      {
        throw MgwUtil.GatewayException(e, 1006, "Consumer");
      }
    }
    // Cleanup QueueBrowser of a browsing consumer
    if (m_browser != null)
    {
      try
      {
        m_browser.close();
      }
      catch (JMSException e)
      {
        throw MgwUtil.GatewayException(e, 1006, "Browser");
      }
    }
    // Clearing the fields makes a second close a no-op.
    m_consumer = null;
    m_browser = null;
  }


  /**
   * Return whether this consumer delivers messages in log format.
   * Such messages must be in BytesMessage format with a MGW_LOG_MESSAGE
   * layout.
   */
  public boolean isLogConsumer()
  {
    return m_isLogConsumer;
  }


  /**
   * @return true if the consumer is a Topic subscriber. 
   */
  public boolean isTopicSubscriber()
  {
    return m_isTopic;
  }


  public String getId()
  {
    return m_id;
  }


  public void resetBrowser()
  {
    m_firstBrowse = true;
  }


  /**
   * Perform browse operation.
   */
  protected javax.jms.Message browse() throws GatewayException
  {
    javax.jms.Message msg = null;

    if (m_firstBrowse)
    {
      try
      {
        m_browserMsgs = m_browser.getEnumeration();
      }
      catch (JMSException e)
      {
        throw MgwUtil.GatewayException(e,
          224, m_destName);
      }
      m_firstBrowse = false;
    }

    // A null enumeration is treated as an empty queue.
    if (m_browserMsgs != null && m_browserMsgs.hasMoreElements())
      msg = (javax.jms.Message)m_browserMsgs.nextElement();

    if (msg != null && getTracer().isLevel(MgwLog.TRACE_DEBUG))
      getTracer().trace("message received by JMS QueueBrowser: " +m_browser.toString(),
        MgwLog.TRACE_DEBUG);

    return msg;
  }


  /**
   * Translate the JMS Message to the internal LogMessage format.
   * The JMS message must be a BytesMessage and carry the size of its
   * contents in the MGW_PROP_MSG_SIZE property.
   * @param msg The JMS Message to translate.
   * @return LogMessage
   * @throws GatewayException
   */
  protected LogMessage jmsToLog(javax.jms.Message msg) throws GatewayException
  {
    // msg is non-null here, because receive calls this only for a received message.
    if (!(msg instanceof BytesMessage))
      throw MgwUtil.GatewayException(null,
        204,
        msg.getClass().getName(), "BytesMessage");

    // Extract the message contents
    byte[] bytes = null;
    try
    {
      int size = msg.getIntProperty(JmsProducer.JMS_PROP_MSG_SIZE);
      long bodyLength = ((BytesMessage)msg).getBodyLength();
      // The size property must lie between 0 and the body length. For example, a size of 120 with
      // a 100-byte body is rejected. A size of 80 reads only the first 80 bytes and ignores the
      // rest.
      if (size < 0 || size > bodyLength)
        throw MgwUtil.GatewayException(null, 200,
          "Invalid message size: " + size);
      bytes = new byte[size];
      ((BytesMessage)msg).readBytes(bytes);

      // A message without a JMS message ID fails here with a GatewayException from JmsMessageID.
      return new LogMessage(
        new JmsMessageID(msg.getJMSMessageID()), bytes, null);
    }
    catch (JMSException e)
    {
      if (m_consumerType == JmsConnection.JMS_TOPIC_TYPE)
        throw MgwUtil.GatewayException(e,
          1021, m_destName);
      else
        throw MgwUtil.GatewayException(e,
          224, m_destName);
    }
  }


  protected void testBadMessage(JmsMessage msg) throws MessageException
  {
    if (msg.isBadSourceMessage())
      throw MgwUtil.MessageException(msg.getMsgId(), null,
                       200, "Testing Exception: bad source message");
  }



  protected Trace getTracer()
  {
    return m_tracer;
  }

  protected String getFacility()
  {
    return m_tracer.getFacility();
  }

  protected int getComponent()
  {
    return m_tracer.getComponent();
  }

  protected Log getLogger()
  {
    return m_tracer.getLogger();
  }


  protected boolean isBrowser()
  {
    return m_isBrowser;
  }
}

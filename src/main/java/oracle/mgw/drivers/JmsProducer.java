package oracle.mgw.drivers;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.TopicPublisher;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.JmsMessage;
import oracle.mgw.common.Log;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.Trace;

/**
 * JmsProducer provides Messaging Gateway JMS-specific methods<BR>
 * (such as Queue-specific methods) for a producer.<P>
 * Generic Messaging Gateway methods are defined in the MsgProducer interface.
**/
public class JmsProducer implements MsgProducer
{
  /** Internal predefined property name */
  public final static String JMS_PROP_JOBID = "MGW_PROP_JOBID";
  /**
   * logToJms writes this property, and JmsConsumer.jmsToLog reads it to know how many body bytes
   * to take.
   */
  public final static String JMS_PROP_MSG_SIZE = "MGW_PROP_MSG_SIZE";

  /** Trace level and event for debugging below high detail */
  private final static int TRACE_DEBUG_HIGH = 4;


  private String m_destName;
  private MessageProducer m_producer;

  private int m_producerType;    // queue or topic

  private Integer m_deliveryMode;

  private MgwLog m_logger = MgwLog.getMgwLogger();
  private Trace m_tracer;

  private boolean m_isLogProducer;      // LogMessage / XML
  private boolean m_testBadMsgs;        // For testing

  private Session m_session;
  private String m_id;     // Identifier for this producer



  /**
   * Constructs JmsProducer.
   * @param producer MessageProducer
   * @throws GatewayException
   */
  public JmsProducer(MessageProducer producer, int producerType,
                       Trace tracer, Session session, JmsProducerParams params)
    throws GatewayException
  {
    m_producer = producer;
    m_producerType = producerType;
    m_session = session;
    m_tracer = tracer;
    m_id = params.getId();
    m_destName = params.getDestination().getDestParams().getNativeName();
    // A null persistence keeps each message's own JMS delivery mode (see getDeliveryMode).
    m_deliveryMode = params.getPersistence();

    m_isLogProducer = params.isLogProducer();
    m_testBadMsgs = params.testBadMsgs();
  }


  /**
   * Alter the producer with the given parameters.
   */
  public void alter(JmsProducerParams params) throws GatewayException
  {
    // Only persistence and the bad-message test flag can be altered. The log flag and destination
    // are fixed at construction.
    m_deliveryMode = params.getPersistence();
    m_testBadMsgs = params.testBadMsgs();

    if (getTracer().isLevel(TRACE_DEBUG_HIGH))
    {
      getTracer().trace(MgwUtil.format(
        "JmsProducer.alter: setting persistence = {0}", params.getPersistence()),
        TRACE_DEBUG_HIGH);
      getTracer().trace(MgwUtil.format(
        "JmsProducer.alter: setting testBadMsgs = {0}", new Boolean(params.testBadMsgs())),
        TRACE_DEBUG_HIGH);
    }
  }


  /**
   * Puts a message on to the JMS queue.
   * @param msg Message.
   * @throws GatewayException
   */
  public JmsMessageID produce(Message msg)
    throws GatewayException, MessageException
  {
    // The null check comes before conversion, because the instanceof tests below would otherwise
    // report a null class.
    if (msg == null)
      throw MgwUtil.GatewayException(null, 201, "message is null");

    // Log messages are converted to JMS BytesMessages
    if (msg instanceof LogMessage)
      msg = logToJms((LogMessage)msg);

    // After any log conversion, every other message type is rejected with error 204 naming its
    // actual class.
    if (!(msg instanceof JmsMessage))
      throw MgwUtil.GatewayException(null, 204,
        msg.getClass().getName(), "JmsMessage");

    // The test hook runs before sending, so a message flagged as a bad destination is never sent.
    if (m_testBadMsgs)
      testBadMessage((JmsMessage)msg);

    return produce(((JmsMessage)msg).getMessage());
  }


  /**
   * Closes the JMS producer.<P>
   * @throws GatewayException
   */
  public void close() throws GatewayException
  {
    // Cleanup MessageProducer
    if (m_producer != null)
    {
      if (m_tracer.isLevel(MgwLog.TRACE_HIGH))
        m_tracer.trace(MgwUtil.format("closing JMS Producer: {0}", m_producer.toString()),
          MgwLog.TRACE_HIGH);

      try
      {
        m_producer.close();
      }
      catch (JMSException e)
      {
        throw MgwUtil.GatewayException(e, 1006, "Producer");
      }
    }
    m_producer = null;
  }


  /** 
   * Check if the producer is destined for processing by the XML Service.
   * If true, it is assumed that the JMS messages will be in ByteMessage format and contain
   * a MGW_LOG_MESSAGE layout.
   */
  public boolean isLogProducer()
  {
    return m_isLogProducer;
  }


  public String getId()
  {
    return m_id;
  }


  /**
   * Puts a JMS Message on to the JMS queue.
   * @param msg Message.
   * @throws GatewayException
   */
  public JmsMessageID produce(javax.jms.Message msg)
    throws GatewayException, MessageException
  {
    JmsMessageID msgID = null;
    String producerTypeStr = null;

    if (msg == null)
      throw MgwUtil.GatewayException(null,
        201,
        "JMS message is null");

    try
    {
      // If JMS expiration value is > 0, it must be converted to the
      // method's TimeToLive value
      long expiration = 0;
      long jmsExpiration = msg.getJMSExpiration();
      if (jmsExpiration > 0) expiration = jmsExpiration - System.currentTimeMillis();
      
      // Type 0 must wrap a QueueSender and type 1 a TopicPublisher, or the cast fails. Other types
      // use the generic send.
      if (m_producerType == JmsConnection.JMS_QUEUE_TYPE)
      {
        ((QueueSender)m_producer).send(msg, getDeliveryMode(msg),
          msg.getJMSPriority(), expiration);
        producerTypeStr = "QueueSender";
      }
      else if (m_producerType == JmsConnection.JMS_TOPIC_TYPE)
      {
        ((TopicPublisher)m_producer).publish(msg, getDeliveryMode(msg),
          msg.getJMSPriority(), expiration);
        producerTypeStr = "TopicPublisher";
      }
      else
      {
        m_producer.send(msg, getDeliveryMode(msg),
          msg.getJMSPriority(), expiration);
        producerTypeStr = "MsgProducer";
      }

      if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
        m_tracer.trace(MgwUtil.format("message sent from {0}: {1}",
          producerTypeStr, m_producer.toString()), MgwLog.TRACE_DEBUG);

      // The ID is read after sending, because the JMS provider assigns JMSMessageID during send.
      msgID = new JmsMessageID(msg.getJMSMessageID());
    }
    catch (JMSException e)
    {
      // Producer type 1 reports error 1020, and every other type reports 223.
      if (m_producerType == JmsConnection.JMS_TOPIC_TYPE)
        throw MgwUtil.GatewayException(e,
          1020, m_destName);
      else
        throw MgwUtil.GatewayException(e,
          223, m_destName);
    }

    return msgID;
  }


  /**
   * Translate the MgwJMS XML Message to the JMS Message format.
   * This includes adding the MgwJMS properties.
   * @param msg LogMessage
   * @return JMS Message
   * @throws GatewayException
   * @throws MessageException
   */
  protected JmsMessage logToJms(LogMessage msg)
    throws GatewayException, MessageException
  {
    JmsMessage retMsg = null;

    try
    {
      BytesMessage jmsMsg = m_session.createBytesMessage();
      // The consumer reads back only MGW_PROP_MSG_SIZE bytes and rejects a size larger than the
      // body, so size() must not exceed the raw log length.
      jmsMsg.writeBytes(msg.getRawLog());

      jmsMsg.setStringProperty(JMS_PROP_JOBID, msg.getJobId());
      jmsMsg.setIntProperty(JMS_PROP_MSG_SIZE, msg.size());

      retMsg = new JmsMessage(jmsMsg);
    }
    catch (JMSException e)
    {
      if (m_producerType == JmsConnection.JMS_TOPIC_TYPE)
        throw MgwUtil.GatewayException(e,
          1020, m_destName);
      else
        throw MgwUtil.GatewayException(e,
          223, m_destName);
    }

    return retMsg;
  }


  protected void testBadMessage(JmsMessage msg) throws MessageException
  {
    if (msg.isBadDestinationMessage())
      throw MgwUtil.MessageException(msg.getMsgId(), null,
                       200, "Testing Exception: bad destination message");
  }


  protected int getDeliveryMode(javax.jms.Message msg) throws JMSException
  {
    // The initial PERSISTENT value is replaced on both branches below.
    int deliveryMode = DeliveryMode.PERSISTENT;

    // A configured persistence overrides the delivery mode carried by the message.
    if (null == m_deliveryMode)
      deliveryMode = msg.getJMSDeliveryMode();
    else
      deliveryMode = m_deliveryMode.intValue();

    return deliveryMode;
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
}

/*
 * Holds MQ-specific options for one gateway destination and builds the matching JMS Destination
 * lazily. The constructor reads the destination options table once for three settings: whether the
 * receiver is a JMS client, a durable subscriber queue, and a character set. The first
 * getJmsDestination call creates the destination from the native name, applies those settings, and
 * caches the result. Every later call returns the cached object whatever session or session type
 * it is given.
 */
package oracle.mgw.drivers.mq.jms;

import com.ibm.mq.jms.MQDestination;
import com.ibm.mq.jms.MQTopic;

import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.drivers.JmsConnection;
import oracle.mgw.drivers.JmsDestData;

/**
 * JmsDestData for Native WebSphere MQ JMS, supporting MQ specific settings
 * (target client, durable subscriber queue, character set).
 *
 */
public class MQJmsDestData extends DestData implements JmsDestData
{

  // Sender (Target) is JMS or not
  private boolean m_isJmsTarget = true;
  // Durable subscription queue
  private String m_durSubQueue = null;
  // Default is 1208 = UTF8
  private int m_characterSet = 1208;

  private Destination m_destination;
  private MgwLog      m_logger;
  private int         m_component;
  private String      m_facility;

  public MQJmsDestData(DestParams params,
                       boolean    isTopic,
                       MsgLink    link,
                       int        component,
                       String     facility)
  {
    super(params, link, true, isTopic);

    Hashtable options = params.getOptions();

    if (options != null)
    {
      String value = (String)options.get(MgwConstants.FQ_OPT_MQ_JMS_TARGET_CLIENT);
      // Only the value "false", in any letter case, switches the target to non-JMS. A missing or
      // different value keeps the default true.
      if ("false".equalsIgnoreCase(value))
        m_isJmsTarget = false;

      m_durSubQueue = (String)options.get(MgwConstants.FQ_OPT_MQ_JMS_DURABLE_SUBSCRIBER_QUEUE);

      value = (String)options.get(MgwConstants.FQ_OPT_MQ_JMS_CHARACTER_SET);
      if (value != null)
      {
        try
        {
          // A numeric string such as "819" becomes the CCSID 819.
          m_characterSet = new Integer(value).intValue();
        }
        catch (NumberFormatException nfe)
        {
          // Invalid value, keep the default character set
        }
      }
    }
    
    m_logger = MgwLog.getMgwLogger();
    m_component = component;
    m_facility = facility;
  }

  public Destination getJmsDestination(Session session, int sessionType)
      throws GatewayException
  {
    // The first caller's session and session type decide how the destination is built. Later calls
    // do not rebuild it.
    if (null == m_destination)
    {
      String name = getDestParams().getNativeName();
      if (m_logger.isTRACE_LITE(m_component))
        m_logger.trace(m_facility,
                       MgwUtil.format("creating JMSDestination {0}: {1}", isTopic() ? "topic" : "queue", name),
                       MgwLog.TRACE_LITE, m_component);
      try
      {
        // The durable subscriber queue is applied only on a topic-typed session. A universal
        // session creating a topic skips it.
        if (sessionType == JmsConnection.JMS_TOPIC_TYPE)
        {
          m_destination = ((TopicSession) session).createTopic(name);
          // Set the durable subscriber queue if configured
          if (m_durSubQueue != null)
            ((MQTopic) m_destination).setBrokerDurSubQueue(m_durSubQueue);
        }
        else if (sessionType == JmsConnection.JMS_QUEUE_TYPE)
            m_destination = ((QueueSession) session).createQueue(name);
        else if (sessionType == JmsConnection.JMS_UNIVERSAL_TYPE)
        {
          // The constructor's isTopic flag matters only for universal sessions. Typed sessions use
          // their own type instead.
          if (isTopic())
            m_destination = session.createTopic(name);
          else
            m_destination = session.createQueue(name);
        }
        
        // Non-JMS (plain MQ) target client
        if (!m_isJmsTarget)
          ((MQDestination) m_destination).setTargetClient(1);
        
        // The CCSID is set only when it differs from the default, which leaves the destination's
        // own setting untouched in the default case.
        if (m_characterSet != 1208)
          ((MQDestination) m_destination).setCCSID(m_characterSet);
          
      }
      catch (JMSException jmse)
      {
        // The error is reported with the destination kind and name. If createTopic or createQueue
        // itself fails, m_destination stays null and the next call tries again.
        throw MgwUtil.GatewayException(jmse, 1003, (isTopic() ? "topic" : "queue"), name);
      }
    }

    return m_destination;
  }
}

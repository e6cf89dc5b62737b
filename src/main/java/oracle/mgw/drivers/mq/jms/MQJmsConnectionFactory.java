/*
 * Configures one IBM MQ JMS connection factory from link parameters when the object is built, then
 * opens connections on demand and wraps them as MQJmsConnection. The link type picked in the
 * constructor fixes both the factory subclass and which create method createConnection calls, so
 * the two must stay in step. changeParams refreshes only the credentials read by later
 * createConnection calls. Host, channel, exits and broker settings stay as first applied.
 */
package oracle.mgw.drivers.mq.jms;

import com.ibm.mq.jms.MQConnectionFactory;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ibm.mq.jms.MQTopicConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.JmsConnection;
import oracle.mgw.drivers.mq.MQLinkParamsNFactory;

public class MQJmsConnectionFactory
{
  //    0: Q, 1: TOPIC, 2: GENERIC
  private int                   m_linkType;
  /**
   * Its concrete class always matches m_linkType, and the casts in setConnectionInfo and
   * createConnection depend on that.
   */
  private MQConnectionFactory   m_factory;
  private String                m_username;
  private String                m_password;
  private String                m_linkName;
  private Trace                 m_tracer;
  
  /**
   * 
   * @param params
   * @param tracer
   * @throws GatewayException
   */
  MQJmsConnectionFactory(MQLinkParamsNFactory params, Trace tracer)
                        throws GatewayException
  {
    int interfaceType = params.getInterfaceType();
    m_linkName = params.getName();
    m_tracer = tracer;
    
    // Any interface type that is neither the queue nor the topic value, including an unknown one,
    // falls through to the universal (generic) type.
    if (interfaceType == MQLinkParamsNFactory.MQ_JMS_QUEUE_INTERFACE)
      m_linkType = JmsConnection.JMS_QUEUE_TYPE;
    else if(interfaceType == MQLinkParamsNFactory.MQ_JMS_TOPIC_INTERFACE)
      m_linkType = JmsConnection.JMS_TOPIC_TYPE;
    else
      m_linkType = JmsConnection.JMS_UNIVERSAL_TYPE;
    
    if (m_linkType == JmsConnection.JMS_TOPIC_TYPE)
      m_factory = new MQTopicConnectionFactory();
    else if (m_linkType == JmsConnection.JMS_QUEUE_TYPE)
      m_factory = new MQQueueConnectionFactory();
    else
      m_factory = new MQConnectionFactory();
    
    m_username = params.getUser();
    m_password = params.getPassword();
    
    // Set connection and broker settings
    setConnectionInfo(m_factory, params);
  }
  
  /**
   * Connection and link settings including exit(s) and broker settings 
   * from the link or link factory.
   * 
   * @param factory
   * @param params
   * @throws GatewayException
   */
  void setConnectionInfo(MQConnectionFactory factory, MQLinkParamsNFactory params)
      throws GatewayException
  {
    try
    {
      // The client id is "MGW_Client_" plus the link name, so a link named "L1" gives
      // "MGW_Client_L1".
      factory.setClientId(new StringBuffer().append("MGW_Client_").append(params.getName()).toString());

      // A non-null host selects client transport and applies the client settings below. A null
      // host selects bindings transport, so channel, port, CCSID, queue manager and every exit are
      // ignored.
      if (params.getHost() != null)
      {
        // Client transport
        factory.setTransportType(1);
        factory.setHostName(params.getHost());

        // Client transport requires a channel. This GatewayException is not a JMSException, so the
        // catch below lets it pass through unchanged.
        if (null == params.getChannel())
          throw MgwUtil.GatewayException(null, 802);
        factory.setChannel(params.getChannel());

        if (null != params.getCcsid())
          factory.setCCSID(params.getCcsid());
        if (null != params.getQMgr())
          factory.setQueueManager(params.getQMgr());
        if (null != params.getPort())
          factory.setPort(params.getPort());
        if (null != params.getReceiveExit())
          factory.setReceiveExit(params.getReceiveExit());
        // Each exit init string is applied only when its exit is also set. An init value given
        // without its exit is silently dropped, and the send and security exits follow the same
        // rule.
        if (null != params.getReceiveExitInit() && null != params.getReceiveExit()
            )
          factory.setReceiveExitInit(params.getReceiveExitInit());
        if (null != params.getSecurityExit())
          factory.setSecurityExit(params.getSecurityExit());
        if (null != params.getSecurityExitInit() && null != params.getSecurityExit())
          factory.setSecurityExitInit(params.getSecurityExitInit());
        if (null != params.getSendExit())
          factory.setSendExit(params.getSendExit());
        if (null != params.getSendExitInit() && null != params.getSendExit()
            )
          factory.setSendExitInit(params.getSendExitInit());
      }
      else
        // Bindings transport
        factory.setTransportType(0);
      
      // Topic specific settings
      if (m_linkType == JmsConnection.JMS_TOPIC_TYPE)
      {
        // This cast holds because the constructor builds an MQTopicConnectionFactory whenever the
        // link type is topic.
        MQTopicConnectionFactory tfact = (MQTopicConnectionFactory) factory;

        tfact.setSubscriptionStore(2);
        
        // Set broker control queue, publish queue, subscribe queue
        if (null != params.getBrokerControlQueue())
          tfact.setBrokerControlQueue(params.getBrokerControlQueue());
        if (null != params.getBrokerPubQueue())
          tfact.setBrokerPubQueue(params.getBrokerPubQueue());
        if (null != params.getBrokerSubQueue())
          tfact.setBrokerSubQueue(params.getBrokerSubQueue());
  
        // Set broker queue manager
        if (null != params.getBrokerQueueManager())
          tfact.setBrokerQueueManager(params.getBrokerQueueManager());
  
        if (null != params.getBrokerVersion())
          tfact.setBrokerVersion(params.getBrokerVersion());
        if (null != params.getPubAckInterval())
          tfact.setPubAckInterval(params.getPubAckInterval());
      }
    }
    catch (JMSException jmse)
    {
      // Any JMSException from the setters above is reported under the link name.
      throw MgwUtil.GatewayException(jmse, 219, params.getName());
    }
  }
  
  public JmsConnection createConnection()
                   throws GatewayException
  {
    try
    {
      Object connection = null;
      // Credentials are read at call time, so a changeParams call takes effect on the next
      // connection without rebuilding the factory.
      if (m_linkType == JmsConnection.JMS_TOPIC_TYPE)
        connection = ((TopicConnectionFactory) m_factory).createTopicConnection(m_username, m_password);
      else if (m_linkType == JmsConnection.JMS_QUEUE_TYPE)
        connection = ((QueueConnectionFactory) m_factory).createQueueConnection(m_username, m_password);
      else
        connection = m_factory.createConnection(m_username, m_password);

      return new MQJmsConnection((Connection) connection,
                                 m_linkType, m_tracer);
    }
    catch (JMSException jmse)
    {
      // A failed connect is reported under the link name. No partial connection is returned.
      throw MgwUtil.GatewayException(jmse, 1005, m_linkName);
    }
  }
  
  /**
   * Only user and password are taken from the new parameters. Connections that are already open
   * keep their credentials.
   */
  void changeParams(MQLinkParamsNFactory params)
  {
    m_username = params.getUser();
    m_password = params.getPassword();
  }
  
}

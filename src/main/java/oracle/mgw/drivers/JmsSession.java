package oracle.mgw.drivers;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Topic;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgProducer;

/**
* Encapsulates a JMS session. Commit, rollback, close operations.
* MsgProducer and MsgConsumer handles.
* The sessionType can be determined through the m_sessionType class attribute.
* The methods createConsumer/createProducer will return objects implemented based on
*  the session type (JMS QueueConsumer/TopicConsumer etc).
*/
public class JmsSession extends BaseOPHandle
{
  private javax.jms.Session m_session;

  private int m_sessionType;



  /**
   * @param session the JMS session
   * @param sessionType the JMS session type (0 = QueueSession, 1 = TopicSession,
   *  2 = Session)
   */
  public JmsSession( javax.jms.Session session, int sessionType, 
                     oracle.mgw.common.Trace tracer, OPHandlePool pool )
  {
    // The tracer must be non-null because its message prefix is read before the base class is
    // built. The session type is fixed here and no other code in this class assigns it.
    super( tracer, tracer.getMsgPrefix(), pool );

    m_session = session;
    m_sessionType = sessionType;

    // Creation is traced only at event level 0 with event 4, so normal tracing does not show it.
    if ( getTracer().isEventLevel( 0, OPHandlePool.TRACE_EVENT ) )
      getTracer().trace( "Creating JmsSession: " + toString(), 0 );
  }



  /**
   * Close the JMS TopicSubscribers.
   * @return true if all TopicSubscribers were closed without error, otherwise false
   */
  public boolean closeTopicSubscribers()
  {
    // An empty consumer map, or one with no topic subscribers, returns true.
    boolean succeeded = true;

    Set tsSet = m_consumers.entrySet();
    Iterator it = tsSet.iterator();
  
    while ( it.hasNext() )
    {
      Map.Entry tsElement = (Map.Entry) it.next();
      JmsConsumer cons = (JmsConsumer)tsElement.getValue();
      if ( cons.isTopicSubscriber() )
      {
        // The consumer leaves the map before it is closed, so a consumer whose close fails is
        // still dropped and only logged. Non-subscriber consumers stay registered.
        m_consumers.remove( tsElement.getKey() );

        try
        {
          cons.close();
        }
        catch ( GatewayException ge )
        {
          succeeded = false;
          getLogger().exception( getFacility(), ge );
        }
      }
    }

    return succeeded;
  }



  /////////////////////////////////////////////////////////////////////////////
  //                      Standard MsgProducer support
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Destroy's JMS Consumer
   */
  protected void destroyConsumer( MsgConsumer consumer ) 
    throws GatewayException
  {
    ((JmsConsumer)consumer).close();
  }



  /**
   * Destroy's JMS Producer
   */
  protected void destroyProducer( MsgProducer producer )
    throws GatewayException
  {
    ((JmsProducer)producer).close();
  }



  /**
   * Create a JMS producer based on the session type
  */
  public JmsProducer createProducer( JmsProducerParams params )
    throws GatewayException
  {
    Object jmsProducer = null;
    String destName = params.getDestination().getDestParams().getNativeName();
    // The destination is resolved before the try block, so a GatewayException from it passes
    // through unchanged. Only JMS errors below are turned into error 1001.
    Destination dest = ((JmsDestData)params.getDestination()).getJmsDestination( 
                                                       m_session, getSessionType() );
    String producerTypeStr = null;

    try
    {
      //// QueueSession
      if ( getSessionType() == JmsConnection.JMS_QUEUE_TYPE )
      {
        // A QueueSession can only send to a Queue. Any other destination fails with 204, naming
        // the actual class and the expected type.
        if ( !( dest instanceof Queue ))
          throw MgwUtil.GatewayException( null, 204,
                                          dest.getClass().getName(), "javax.jms.Queue" );

        jmsProducer = ((javax.jms.QueueSession)m_session).createSender((javax.jms.Queue)dest);
        producerTypeStr = "QueueSender";
      }

      //// TopicSession
      else if ( getSessionType() == JmsConnection.JMS_TOPIC_TYPE )
      {
        if ( !( dest instanceof Topic ))
          throw MgwUtil.GatewayException( null, 204,
                                          dest.getClass().getName(), "javax.jms.Topic" );
        jmsProducer = ((javax.jms.TopicSession)m_session).createPublisher((javax.jms.Topic)dest );
        producerTypeStr = "TopicPublisher";
      }

      //// Session
      else if ( getSessionType() == JmsConnection.JMS_UNIVERSAL_TYPE )
      {
        // The generic Session accepts any Destination, so no type check is made here.
        jmsProducer = m_session.createProducer( dest );
        producerTypeStr = "MessageProducer";
      }
    }
    catch ( javax.jms.JMSException e )
    {
      throw MgwUtil.GatewayException( e, 1001, 
                                      getSessionTypeStr() );
    }

    // Construction goes through a protected factory method so a subclass can return its own
    // producer type.
    JmsProducer mgwProducer = createMgwJmsProducer( (MessageProducer)jmsProducer, dest, destName,
                                                    params );

    if ( getTracer().isLevel( MgwLog.TRACE_HIGH ) )
      getTracer().trace( MgwUtil.format( "created {0}: {1}", 
                         producerTypeStr, jmsProducer.toString() ), MgwLog.TRACE_HIGH );
    return mgwProducer;
  }



  /** 
   * Return a MGW JMS producer constructed from a JMS MessageProducer.
   * This method can be overridden by a subclass to construct a subclassed producer.
   * @param producer the JMS MessageProducer or TopicPublisher
  */
  protected JmsProducer createMgwJmsProducer( MessageProducer producer, 
                                              Destination dest, String destName,
                                              JmsProducerParams params )
    throws GatewayException
  {
    return new JmsProducer( producer, getSessionType(), getTracer(), m_session, params );
  }



  /////////////////////////////////////////////////////////////////////////////
  //                      Standard MsgConsumer support
  ///////////////////////////////////////////////////////////////////////////// 

  /**
   * Create a JmsConsumer based on the session type
  */
  public JmsConsumer createConsumer( JmsConsumerParams params )
    throws GatewayException
  {
    Object jmsConsumer = null;
    javax.jms.QueueBrowser browser = null;

    String destName = params.getDestination().getDestParams().getNativeName();
    Destination dest = ((JmsDestData)params.getDestination()).getJmsDestination(
                                                        m_session, getSessionType() );
    String consumerTypeStr = null;

    try
    {
      //// QueueSession
      if ( getSessionType() == JmsConnection.JMS_QUEUE_TYPE )
      {
        if ( params.isBrowser() )
        {
          consumerTypeStr = "QueueBrowser";
          // A browser is created instead of a receiver only when the params ask for one. The
          // filter is passed through as the message selector.
          browser = ((javax.jms.QueueSession)m_session).createBrowser( 
                                   (javax.jms.Queue)dest, params.getFilter() );
        }
        else
        {
          consumerTypeStr = "QueueReceiver";
          jmsConsumer = ((javax.jms.QueueSession)m_session).createReceiver( 
                                                       (javax.jms.Queue)dest, params.getFilter() );
        }
      }  

      //// TopicSession
      else if ( getSessionType() == JmsConnection.JMS_TOPIC_TYPE )
      {
        consumerTypeStr = "TopicSubscriber";
        // A TopicSession always gets a durable subscriber, never a plain one. The params must
        // therefore carry a subscription name.
        jmsConsumer = ((javax.jms.TopicSession)m_session).createDurableSubscriber( 
                                               (javax.jms.Topic)dest, params.getSubName(), 
                                                params.getFilter(), params.getNoLocal() );
      }

      //// (generic) Session
      else if ( getSessionType() == JmsConnection.JMS_UNIVERSAL_TYPE )
      {
        consumerTypeStr = "MessageConsumer";
        // On a generic Session the destination's topic flag is tested first. A topic destination
        // yields a durable subscriber even when the params ask for a browser.
        if ( params.getDestination().isTopic() )
        {
          jmsConsumer = m_session.createDurableSubscriber( (javax.jms.Topic)dest, 
                                                  params.getSubName(), params.getFilter(), 
                                                  params.getNoLocal() );
        }

        //// QueueBrowser
        else if ( params.isBrowser() )
        {
          // A browser on a generic Session casts the destination to Queue, so only queue
          // destinations may reach this branch.
          browser = m_session.createBrowser( (javax.jms.Queue)dest, params.getFilter() );
        }

        //// QueueReceiver
        else 
        {
          jmsConsumer = m_session.createConsumer( dest, params.getFilter(), 
                                         params.getNoLocal() );
        }
      }  

      else
      {
        // This GatewayException is not a JMSException, so it skips the catch below and reaches the
        // caller as error 201.
        throw MgwUtil.GatewayException( null, 201, 
                              "JMS Session type is invalid: " + getSessionType() );
      }
    }
    catch ( JMSException e )
    {
      // The consumer type string is set before each create call, so the trace names the kind that
      // failed.
      if ( getTracer().isLevel( MgwLog.TRACE_HIGH ) )
        getTracer().trace( MgwUtil.format( "failed to create {0} -- \n{1}", 
                                           consumerTypeStr, params.toTraceString() ),
                           MgwLog.TRACE_HIGH );

      throw MgwUtil.GatewayException( e, 1002, 
                                      getSessionTypeStr() );
    }

    JmsConsumer mgwConsumer = null;
    // Exactly one of jmsConsumer and browser is set on success. The MessageConsumer overload is
    // preferred, and the browser overload is used only for queue browsing.
    if ( jmsConsumer != null )
      mgwConsumer =  createMgwJmsConsumer( (MessageConsumer)jmsConsumer, dest, destName, 
                                   params );
    else if ( browser != null )
      mgwConsumer =  createMgwJmsConsumer( browser, dest, destName, params );

    if ( getTracer().isLevel( MgwLog.TRACE_HIGH ) )
      getTracer().trace( MgwUtil.format( "created {0}: {1} -- \n{2}", 
                                         consumerTypeStr, 
                                         jmsConsumer == null ? browser.toString() : jmsConsumer.toString(),  
                                         params.toTraceString() ), 
                          MgwLog.TRACE_HIGH );

    return mgwConsumer;
  }



  /** 
   * Return a MGW JMS consumer constructed from a JMS MessageConsumer. This method can be
   * overridden by a subclass to construct a subclassed consumer.
   * @param consumer the JMS MessageConsumer or TopicSubscriber
  */
  protected JmsConsumer createMgwJmsConsumer( MessageConsumer consumer, 
                                              Destination dest, String destName,
                                              JmsConsumerParams params )
    throws GatewayException
  {
    return new JmsConsumer( consumer, getSessionType(), getTracer(), m_session, params );
  }



  /** 
   * Return a MGW JMS consumer implemented as JMS QueueBrowser. This method can be
   * overridden by a subclass to construct a subclassed consumer.
   * @param browser the JMS QueueBrowser
  */
  protected JmsConsumer createMgwJmsConsumer( QueueBrowser browser, 
                                              Destination dest, String destName,
                                              JmsConsumerParams params )
    throws GatewayException
  {
    return new JmsConsumer( browser, getSessionType(), getTracer(), m_session, params );
  }



  /////////////////////////////////////////////////////////////////////////////
  //                      Standard OPHandle support
  ///////////////////////////////////////////////////////////////////////////// 

  /**
   * Commit the JMS session
   */
  public void commit()
    throws GatewayException
  {
    try
    {
      m_session.commit();
    }
    catch ( JMSException e )
    {
      throw MgwUtil.GatewayException( e, 215 );
    }
  }



  /**
   * Rollback the JMS session
   */
  public void rollback()
    throws GatewayException
  {
    if ( getTracer().isLevel( MgwLog.TRACE_HIGH ) )
      getTracer().trace( "rolling back JmsSession: " + m_session.toString(), MgwLog.TRACE_HIGH );

    try
    {
      m_session.rollback();
    }
    catch ( JMSException e )
    {
      throw MgwUtil.GatewayException( e, 216 );
    }
  }



  /**
   * Close the JMS session
   */
  public void close()
    throws GatewayException
  {
    if ( getTracer().isEventLevel( MgwLog.TRACE_LITE, OPHandlePool.TRACE_EVENT ) )
      getTracer().trace( "Closing JmsSession: " + toString(), MgwLog.TRACE_LITE );

    // The handle is marked closed before its children are closed.
    super.setClosed();

    // close producers
    Enumeration producerEnum = m_producers.elements();
    // Each failed producer close is logged and the loop goes on, so one failure does not stop the
    // rest or the session close.
    while ( producerEnum.hasMoreElements() )
    {
      try
      {
        ((JmsProducer)producerEnum.nextElement()).close();
      }
      catch ( GatewayException ge )
      {
        if ( getLogger() != null )
          getLogger().exception( getFacility(), ge );
      }
    }

    // close consumers
    Enumeration consumerEnum = m_consumers.elements();
    // Consumers are closed after producers, and failures are handled the same way.
    while ( consumerEnum.hasMoreElements() )
    {
      try
      {
        ((JmsConsumer)consumerEnum.nextElement()).close();
      }
      catch ( GatewayException ge )
      {
        if ( getLogger() != null )
          getLogger().exception( getFacility(), ge );
      }   
    }   

    // close the JMS session
    try
    {
      // Only a failure to close the JMS session itself is thrown, as error 1006.
      m_session.close();
    }
    catch ( javax.jms.JMSException e )
    {
      throw MgwUtil.GatewayException( e, 1006, "Session" );
    }
  }



  /**
   * Unsubscribe a durable subscriber.
   * @param subscriberName the subscriber name 
   * @throws GatewayException
   */
  public void unsubscribe( String subscriberName )
    throws GatewayException
  {
    // InvalidDestinationException is a subclass of JMSException, so its catch must stay ahead of
    // the general one. Unsubscribing a missing subscriber is therefore not an error.
    try
    {
      // JMS TopicSession
      if ( getSessionType() == JmsConnection.JMS_TOPIC_TYPE )
        ((javax.jms.TopicSession)m_session).unsubscribe( subscriberName );

      // JMS Session
      else if ( getSessionType() == JmsConnection.JMS_UNIVERSAL_TYPE )
        m_session.unsubscribe( subscriberName );

      else
      {
        // A QueueSession has no durable subscriptions, so session type 0 is rejected with error
        // 201.
        throw MgwUtil.GatewayException( null, 201,
                                 "Unsubscribe was attempted from javax.jms.QueueSession:" +
                                   subscriberName );
      }
    }
    // a subscriber that does not exist is only traced
    catch ( javax.jms.InvalidDestinationException ide )
    {
      if ( getTracer().isLevel( MgwLog.TRACE_LITE ) )
      {
        String msgStr = "JMS unsubscribe called for subscriber that does not exist: {0}";
        getTracer().trace( MgwUtil.format( msgStr, subscriberName ), MgwLog.TRACE_LITE );
      }
    }
    catch ( javax.jms.JMSException e )
    {
      throw MgwUtil.GatewayException( e, 1007, 
                                      subscriberName );
    }
  }



  /////////////////////////////////////////////////////////////////////////////
  //                 JmsSession Methods
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the wrapped JMS session.
   */
  public javax.jms.Session getJmsSession()
  {
    return m_session;
  }



  /**
   * Return the JMS session type. Once constructed, the session type cannot change.
   */
  public int getSessionType()
  {
    return m_sessionType;
  }



  /**
   * Returns the name of the JMS session type.
   */
  private String getSessionTypeStr()
  {
    // Any value other than 0 or 1 is reported as "Session".
    if ( getSessionType() == JmsConnection.JMS_QUEUE_TYPE )
      return "QueueSession";
    if ( getSessionType() == JmsConnection.JMS_TOPIC_TYPE )
      return "TopicSession";

    return "Session";
  }

}

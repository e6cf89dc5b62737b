/*
 * Carries one propagation subscriber's configuration as values set once in the constructor. It has
 * no setters and checks nothing, so every argument, null included, is returned exactly as given.
 */
package oracle.mgw.common;

import java.util.Hashtable;

/**
 * A propagation subscriber as configured: GUID, subscriber ID, source and destination queues,
 * rule (selector), transformation, direction, exception queue, validity, whether it is a JMS
 * subscriber, and its options.
 */
public class SubParams
{
  private String m_guid;
  private String m_subscriberID;
  private String m_srcQueueName;
  private String m_destQueueName;
  private String m_rule;
  private String m_transformation;
  private boolean m_isInbound;
  private String m_exceptionQueue;
  private boolean m_isValid;
  private boolean m_isJmsSubscriber;
  /**
   * The options table is kept by reference, so changes made through getOptions or by the caller
   * alter this subscriber's options.
   */
  private Hashtable m_options;

  /**
   * Several neighbouring String parameters (queues, rule, transformation, exception queue) and the
   * three booleans can be swapped without a compile error, so keep the argument order exact.
   */
  public SubParams(String guid, String subscriberID, String srcQueueName, String destQueueName,
                   String rule, String transformation, boolean isInbound,
                   String exceptionQueue, boolean isValid, boolean isJmsSubscriber,
                   Hashtable options)
  {
    m_guid = guid;
    m_subscriberID = subscriberID;
    m_srcQueueName = srcQueueName;
    m_destQueueName = destQueueName;
    m_rule = rule;
    m_transformation = transformation;
    m_isInbound = isInbound;
    m_exceptionQueue = exceptionQueue;
    m_isValid = isValid;
    m_isJmsSubscriber = isJmsSubscriber;
    m_options = options;
  }

  public String getGuid()
  {
    return(m_guid);
  }

  public String getSubscriberID()
  {
    return(m_subscriberID);
  }

  public String getSrcQueueName()
  {
    return(m_srcQueueName);
  }

  public String getDestQueueName()
  {
    return(m_destQueueName);
  }

  public String getRule()
  {
    return(m_rule);
  }

  public String getTransformation()
  {
    return(m_transformation);
  }

  public boolean isInbound()
  {
    return(m_isInbound);
  }

  public String getExceptionQueue()
  {
    return(m_exceptionQueue);
  }

  public boolean isValid()
  {
    return(m_isValid);
  }

  public boolean isJmsSubscriber()
  {
    return(m_isJmsSubscriber);
  }

  /**
   * This is null when the constructor was given null, so a caller must check before reading
   * options.
   */
  public Hashtable getOptions()
  {
    return(m_options);
  }
}

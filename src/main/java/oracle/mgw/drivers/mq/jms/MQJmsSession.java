package oracle.mgw.drivers.mq.jms;

import java.util.HashMap;

import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.JmsConsumer;
import oracle.mgw.drivers.JmsConsumerParams;
import oracle.mgw.drivers.JmsSession;
import oracle.mgw.drivers.OPHandlePool;

/**
 * 
 * Extension for WebSphere MQ JMS specific implementation. Currently the only
 * additional feature is tracking MessageConsumer usage.
 * 
 * Instances are marked invalid once more consumers than the configured
 * limit have been created for the same subscription name.
 *
 */
public class MQJmsSession extends JmsSession
{
  // Consumer limit per Session instance
  protected int     m_maxInstances;
  // Name/count of subscribers
  protected HashMap m_subNames = new HashMap();

  /**
   * The consumer limit comes from oracle.mgw.mqjms.max_consumer_instances, with 1 passed as the
   * default. It is read once for each session.
   */
  MQJmsSession(Session session, int sessionType, Trace tracer, OPHandlePool pool)
  {
    super(session, sessionType, tracer, pool);
    m_maxInstances = 
        MgwUtil.getIntProperty("oracle.mgw.mqjms.max_consumer_instances", 1);
  }
  
  /**
   * Wraps the MessageConsumer as a JmsConsumer.
   * Increments the count of JmsConsumer instances for the subscription name. 
   * 
   * @param consumer
   * @param dest
   * @param destName
   * @param params
   * @return
   * @throws GatewayException
   */
  protected JmsConsumer createMgwJmsConsumer(MessageConsumer consumer,
                                             Destination     dest,
                                             String          destName,
                                             JmsConsumerParams params)
                        throws GatewayException
  {
    
    // The count is raised before the check. With a limit of 1, a second consumer on the same
    // subscription name gives 2 > 1 and marks the session invalid.
    int timesCreated = increment(params.getSubName());
    if (timesCreated > m_maxInstances)
    {
      if (getTracer().isEventLevel(MgwLog.TRACE_LITE, OPHandlePool.TRACE_EVENT))
      {
        getTracer().trace(new StringBuffer()
                            .append("Marking JmsSession invalid (consumer count): ")
                            .append(this.toString())
                            .toString(), 
                          MgwLog.TRACE_LITE);
      }
      // The consumer is still created and returned. Only the session is flagged.
      markInvalid();
    } 
    
    return new JmsConsumer(consumer, getSessionType(), getTracer(), getJmsSession(), params);
  }
  
  /**
   * Increments an Integer value in a HashMap mapped to a String value representing
   * a subscription name.
   * @param subName
   * @return
   */
  protected int increment(String subName)
  {
    // The first call for a name returns 1. Counts only ever grow. A null name is a valid HashMap
    // key, so consumers without a subscription name share a single count.
    int incVal = 0;
    if (m_subNames.containsKey(subName))
    {
      Integer timesCreated = (Integer) m_subNames.get(subName);
      incVal = timesCreated.intValue();
    }
    m_subNames.put(subName, new Integer(++incVal));
    return incVal;
  }
  

}

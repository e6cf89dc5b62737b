/*
 * Caches the JMS Destination for one AQ queue or topic, adding a JMS view to the AQ destination
 * data in the parent class. The constructor stores the tracer and leaves the destination unset.
 * The first getJmsDestination call creates the destination from the native name, choosing the
 * creation call by the session type passed in. Later calls return that same object whatever
 * session they pass. Provider failures surface as GatewayException code 1003, carrying the
 * destination kind and name.
 */
package oracle.mgw.drivers.aq.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;

import oracle.mgw.common.DestParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.JmsConnection;
import oracle.mgw.drivers.JmsDestData;
import oracle.mgw.drivers.aq.AQDestData;

public class AQJmsDestData extends AQDestData implements JmsDestData {

    private Trace m_tracer;
    /**
     * Null until getJmsDestination first succeeds and never reset afterwards, so it stays tied to
     * the session type that created it.
     */
    private Destination m_destination;

    public AQJmsDestData(DestParams dParams, MsgLink link,
                         String qname, String schema, String qtable,
                         String payloadType, boolean isTx, boolean isTopic,
                         Trace tracer) {
        super(dParams, link, qname, schema, qtable, payloadType,
              isTx, isTopic);
       m_tracer = tracer;
       m_destination = null;

    }

    /**
     * To get or create the Destination stored in this object for the given Session.
     * @param session
     * @param sessionType 0 for a queue, 1 for a topic, 2 for a universal session
     * @return Destination to use
     */
    public Destination getJmsDestination(Session session, int sessionType) throws GatewayException {
        if (null == m_destination) {
            String name = getDestParams().getNativeName();
            // destType follows isTopic() and only feeds the trace and error text; the create call
            // itself is picked by sessionType, so a queue session yields a Queue even when
            // isTopic() is true.
            String destType = isTopic() ? "Topic" : "Queue";
            if (m_tracer.isLevel(MgwLog.TRACE_LITE))
                m_tracer.trace(MgwUtil.format("creating JMS Destination {0}: {1}", destType, name),
                                                                                    MgwLog.TRACE_LITE);
            String sessType = null;
            try {
                // Any sessionType other than the three handled matches no case: nothing is
                // created, null is returned, and the next call tries again.
                switch (sessionType) {
                    case JmsConnection.JMS_QUEUE_TYPE: sessType = "Queue";
                                                   // The cast requires the caller to pass a
                                                   // QueueSession with type 0; a ClassCastException is
                                                   // not caught by the JMSException handler below.
                                                   m_destination = ((QueueSession)session).createQueue(name);
                                                   break;
                    case JmsConnection.JMS_TOPIC_TYPE: sessType = "Topic";
                                                   m_destination = ((TopicSession)session).createTopic(name);
                                                   break;
                    // A universal session can create either kind, so only here does isTopic()
                    // decide between createTopic and createQueue.
                    case JmsConnection.JMS_UNIVERSAL_TYPE:
                                                  sessType = "Universal";
                                                  if (isTopic())
                                                      m_destination = session.createTopic(name);
                                                  else
                                                      m_destination = session.createQueue(name);
                                                  break;
                }
            } catch (JMSException jmsE) {
                // For example, a failing createQueue for native name Q on a non-topic destination
                // reports code 1003 with "Queue" and Q.
                throw MgwUtil.GatewayException(jmsE, 1003, destType, name);
            }
            if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
               m_tracer.trace(MgwUtil.format("created JMS Destination {0}: {1}, for {2} session",
                                             destType, name, sessType), MgwLog.TRACE_DEBUG);
        }
        return m_destination;
    }
}

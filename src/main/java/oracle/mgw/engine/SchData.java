package oracle.mgw.engine;

import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.SchParams;

/**
 * A propagation schedule as the agent keeps it: the queues and direction it covers, whether it is
 * enabled, and its latency in seconds (null means the default polling interval).
 */
public class SchData
{
    String m_guid;
    String m_schID;
    String m_srcQName;
    String m_destQName;
    boolean m_isInbound;
    boolean m_enabled;
    Integer m_latency;

    public SchData(SchParams schp) throws FatalException
    {
        m_guid = schp.getGuid();
        m_schID = schp.getScheduleID();
        m_srcQName = schp.getSrcQueueName();
        m_destQName = schp.getDestQueueName();
        m_isInbound = schp.isInbound();
        m_enabled = schp.isEnabled();
        m_latency = schp.getLatency();
    }

    public Integer getSchLatency()
    {
        return m_latency;
    }

    public void setSchLatency(Integer latency) throws GatewayException
    {
        m_latency = latency;
    }
}

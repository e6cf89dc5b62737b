package oracle.mgw.engine;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.mgw.common.Event;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.SubParams;

/**
 * The Schedule Manager keeps the propagation schedules by GUID and finds the schedule that
 * covers a subscriber: the one with the subscriber's source queue, destination queue and
 * direction.
 */
public class SchMgr
{
    private Hashtable schtab; // SchData keyed by GUID
    private MgwLog logger;

    private static final String FACILITY = "Engine";
    private static final int COMPONENT = 16;

    public SchMgr()
    {
        schtab = new Hashtable();
        logger = MgwLog.getMgwLogger();
    }

    /**
     * Adds a schedule. A GUID already in use, or a second schedule for the same source,
     * destination and direction, is fatal.
     */
    public synchronized void addSch(SchData sch) throws FatalException
    {
        if (schtab.containsKey(sch.m_guid)
            || (findSchedule(sch.m_srcQName, sch.m_destQName, sch.m_isInbound) != null))
        {
            throw MgwUtil.FatalException(null, 413, sch.m_schID);
        }
        schtab.put(sch.m_guid, sch);
    }

    /**
     * Returns the schedule covering the subscriber, or null if there is none.
     */
    public synchronized SchData findScheduleForSub(SubParams subp) throws FatalException
    {
        return findSchedule(subp.getSrcQueueName(), subp.getDestQueueName(), subp.isInbound());
    }

    public synchronized SchData delSchByGuid(String guid) throws FatalException, GatewayException
    {
        SchData sch = (SchData) schtab.remove(guid);
        if (sch == null)
        {
            throw MgwUtil.GatewayException(null, 426, guid);
        }
        return sch;
    }

    public synchronized SchData getSchByGuid(String guid) throws GatewayException
    {
        SchData sch = (SchData) schtab.get(guid);
        if (sch == null)
        {
            throw MgwUtil.GatewayException(null, 426, guid);
        }
        return sch;
    }

    /**
     * The schedule manager takes no action on events; they are only traced.
     */
    public void handleEvent(Event event) throws FatalException
    {
        if (logger.isTRACE_LITE(COMPONENT))
        {
            logger.trace(FACILITY, "SchMgr: no action for event " + event.trcString(), MgwLog.TRACE_LITE, COMPONENT);
        }
    }

    // Same rule as JobMgr.findMatchingJobs: source, destination and direction must all match.
    private SchData findSchedule(String srcName, String destName, boolean isInbound)
    {
        Enumeration allSchs = schtab.elements();
        while (allSchs.hasMoreElements())
        {
            SchData sch = (SchData) allSchs.nextElement();
            if (sch.m_srcQName.equals(srcName) && sch.m_destQName.equals(destName)
                && (sch.m_isInbound == isInbound))
            {
                return sch;
            }
        }
        return null;
    }
}

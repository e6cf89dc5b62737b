/*
 * Applies administrative change notifications to the running agent by forwarding each one to the
 * manager that owns the affected state: connection data, message links, foreign queues,
 * subscribers (jobs), schedules and logging. The manager references are fetched from the Agent
 * once, at construction. Every public method is synchronized on the handler, so notifications are
 * applied one at a time. Schedule changes are mirrored onto the jobs they govern, with schedule
 * latency converted into a job latency by multiplying by 1000. Most operations also write a log
 * message under a fixed message number.
 */
package oracle.mgw.engine;

import java.util.Hashtable;

import oracle.mgw.common.DBParams;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.SchParams;
import oracle.mgw.common.SubParams;

public class NotifHandler {
    private Agent m_agent;
    private MsgLinkMgr m_linkMgr;
    private DestMgr m_destMgr;
    private JobMgr m_jobMgr;
    private SchMgr m_schMgr;

    private MgwLog m_logger;
    private static final String FACILITY = "Notif Handler";

    public NotifHandler(Agent agent) {
        m_agent = agent;
        m_linkMgr = agent.getLinkMgr();
        m_destMgr = agent.getDestMgr();
        m_jobMgr = agent.getJobMgr();
        m_schMgr = agent.getSchMgr();

        m_logger = MgwLog.getMgwLogger();
    }

    /**
     * Builds new connection data that keeps the agent's current connection type. The same DBParams
     * object is handed to the admin manager, both notifiers and the AQ link manager, so all of
     * them switch to the same credentials.
     */
    public synchronized void updateAgentConnection(String serviceName,
        String username, String passwd) {
        DBParams dbp = new DBParams(serviceName, username, passwd, m_agent.getDBParams().getConnType());
        m_agent.getAdminMgr().setConnectionInfo(dbp);
        m_agent.getCmdNotifier().setConnectionInfo(dbp);
        m_agent.getConfigNotifier().setConnectionInfo(dbp);
        m_linkMgr.getAQLinkMgr().alterLink_dbParams(dbp);
    }

    public synchronized void updateAgentConfig(int nConns) {
        m_linkMgr.getAQLinkMgr().alterLink_maxConns(nConns);
    }

    public synchronized void createMsgLink(MsgLinkParamsNFactory lp)
        throws FatalException {
        m_linkMgr.addLink(lp, m_agent.getMaxThreads());
    }

    public synchronized void alterMsgLink(MsgLinkParamsNFactory lp) {
        m_linkMgr.alterLink(lp);
    }

    public synchronized void removeMsgLink(String guid) {
        m_linkMgr.delLink(guid);
    }

    public synchronized void registerQueue(DestParams dp)
        throws FatalException {
        m_destMgr.addForeignDest(m_linkMgr, dp);
        m_logger.logMsg(FACILITY, 7, dp.getDestID()
            + "@" + dp.getLinkName(), dp.getNativeName());
    }

    public synchronized void unregisterQueue(String guid)
        throws FatalException {
        String qname = m_destMgr.removeForeignDest(guid);

        if (qname != null)
            m_logger.logMsg(FACILITY, 8, qname);
        else
            m_logger.logMsg(FACILITY, 8, guid);
    }

    /**
     * State passed to createJob: 2 for an invalid subscriber, 1 when a matching schedule exists
     * and is enabled, and 0 otherwise. Latency defaults to the polling interval and is replaced by
     * the schedule latency times 1000 when one is set; for example, 30 gives 30000.
     */
    public synchronized void addSubscriber(SubParams subp)
        throws FatalException {
        int state;
        long latency = MgwConstants.pollingInterval();

        if (subp.isValid()) {
            SchData sch = m_schMgr.findScheduleForSub(subp);

            state = ((sch != null) && (sch.m_enabled == true) ? 1 : 0);

            if ((sch != null) && (sch.getSchLatency() != null))
                latency = sch.getSchLatency()
                                                        .intValue() * 1000;
        } else
            state = 2;

        m_jobMgr.createJob(subp, state, latency);
        m_logger.logMsg(FACILITY, 14,
            subp.getSubscriberID() + " (" + subp.getSrcQueueName() +
            " --> " + subp.getDestQueueName() + ")");
    }

    public synchronized void alterSubscriber(SubParams subp)
        throws FatalException, GatewayException {
        m_jobMgr.updateJob(subp);
        m_logger.logMsg(FACILITY, 16, subp.getSubscriberID());
    }

    public synchronized void removeSubscriber(String guid, boolean forced)
        throws FatalException {
        m_jobMgr.removeJob(guid, forced);
    }

    /**
     * Adds the schedule, pushes its latency onto the jobs it covers, then activates or deactivates
     * those jobs according to the enabled flag of the new SchData.
     */
    public synchronized void schedule(SchParams schp)
        throws FatalException, GatewayException {
        SchData sch = new SchData(schp);

        m_schMgr.addSch(sch);
        m_logger.logMsg(FACILITY, 9,
            schp.getScheduleID() + " (" + schp.getSrcQueueName() +
            " --> " + schp.getDestQueueName() + ")");

        long latency = ((sch.getSchLatency() == null)
                        ? MgwConstants.pollingInterval()
                        : sch.getSchLatency().intValue() * 1000);
        m_jobMgr.setJobLatency(sch, latency);

        if (sch.m_enabled)
            m_jobMgr.activateJobs(sch);
        else
            m_jobMgr.deactivateJobs(sch);
    }

    /**
     * Jobs are deactivated only if the removed schedule was enabled, because disabling a schedule
     * already deactivates its jobs.
     */
    public synchronized void unschedule(String guid)
        throws FatalException, GatewayException {
        SchData sch = m_schMgr.delSchByGuid(guid);

        m_logger.logMsg(FACILITY, 10, sch.m_schID);

        if (sch.m_enabled)
            m_jobMgr.deactivateJobs(sch);
    }

    /**
     * Changes only the latency; the schedule's enabled state and its jobs' activation are left as
     * they are. A null latency falls back to the polling interval.
     */
    public synchronized void alterSchedule(SchParams schp)
        throws GatewayException {
        SchData sch = m_schMgr.getSchByGuid(schp.getGuid());

        sch.setSchLatency(schp.getLatency());

        long latency = ((sch.getSchLatency() == null)
                        ? MgwConstants.pollingInterval()
                        : sch.getSchLatency().intValue() * 1000);
        m_jobMgr.setJobLatency(sch, latency);

        m_logger.logMsg(FACILITY, 11, schp.getScheduleID());
    }

    /**
     * Acts only on a real state change, so enabling an already enabled schedule logs the request
     * but does not reactivate its jobs.
     */
    public synchronized void enableSchedule(String guid)
        throws FatalException, GatewayException {
        SchData sch = m_schMgr.getSchByGuid(guid);

        m_logger.logMsg(FACILITY, 12, sch.m_schID);

        if (sch.m_enabled == false) {
            sch.m_enabled = true;
            m_jobMgr.activateJobs(sch);
        }
    }

    /**
     * Like enableSchedule, this deactivates jobs only when the schedule was enabled; a repeated
     * disable just logs.
     */
    public synchronized void disableSchedule(String guid)
        throws FatalException, GatewayException {
        SchData sch = m_schMgr.getSchByGuid(guid);

        m_logger.logMsg(FACILITY, 13, sch.m_schID);

        if (sch.m_enabled == true) {
            sch.m_enabled = false;
            m_jobMgr.deactivateJobs(sch);
        }
    }

    public synchronized void setLogLevel(int level) {
        m_logger.setLogCompLevels(level);
        m_logger.logMsg(FACILITY, 21,
            String.valueOf(level));
    }

    /**
     * Both masks are logged in hexadecimal; for example, 255 is logged as ff.
     */
    public synchronized void setLogEvents(int events, int components) {
        m_logger.setLogCompEvents(events, components);
        m_logger.logMsg(FACILITY, 24,
            Integer.toHexString(events),
            Integer.toHexString(components));
    }

    public synchronized void resetSubscriber(String guid)
        throws FatalException {
        m_jobMgr.resetJob(guid);
    }

    public synchronized void cleanLogQueues() throws FatalException {
        m_logger.logMsg(FACILITY, 200, "cleaning log queues not implemented.");
    }

    public synchronized void resetSubMissingLogRec(String guid)
        throws FatalException {
        m_jobMgr.resetSubMissingLogs(guid);
        m_logger.logMsg(FACILITY, 200,
            "resetting subscriber: recovering from missing log record");
    }

    public synchronized void resetSubMissingMsg(String guid)
        throws FatalException {
        m_jobMgr.resetSubMissingMsgs(guid);
    }

    /**
     * Routes the event to one manager chosen by case-insensitive name; for example, "jobmgr"
     * reaches the job manager. An unrecognised name is ignored without error.
     */
    public synchronized void notifyMgrs(String mgrId, String eventName,
        Hashtable options) throws FatalException {
        Event event =
                new Event(2, eventName,
                options);

        if ("Agent".equalsIgnoreCase(mgrId))
            m_agent.handleEvent(event);
        else if ("JobMgr".equalsIgnoreCase(mgrId))
            m_jobMgr.handleEvent(event);
        else if ("SchMgr".equalsIgnoreCase(mgrId))
            m_schMgr.handleEvent(event);
        else if ("DestMgr".equalsIgnoreCase(mgrId))
            m_destMgr.handleEvent(event);
        else if ("MsgLinkMgr".equalsIgnoreCase(mgrId))
            m_linkMgr.handleEvent(event);
        else if ("AQLinkMgr".equalsIgnoreCase(mgrId))
            m_linkMgr.getAQLinkMgr().handleEvent(event);
        else if ("ConfigNotifier".equalsIgnoreCase(mgrId))
            m_agent.getConfigNotifier().handleEvent(event);
        else if ("CmdNotifier".equalsIgnoreCase(mgrId))
            m_agent.getCmdNotifier().handleEvent(event);
    }
}

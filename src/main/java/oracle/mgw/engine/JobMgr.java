package oracle.mgw.engine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.mgw.common.Event;
import oracle.mgw.common.EventHandler;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.SubParams;

/**
 * 
 * The Job Manager owns and manages the execution of jobs. A job is a logical 
 * scheduled transfer of messages from one link to another. Messages are always 
 * transferred from one queue within the MGW domain to another. A single job 
 * transfers messages in a single direction - from the source queue to the 
 * destination queue.
 * 
 * The Job Manager determines what jobs need to be created/deleted or changed 
 * or activated or deactivated and controls the activity of those jobs. The Job 
 * Manager acts as an event handler for debug events. The Job Manager maintains 
 * a "scan lock" to ensure that the job table is in a stable and consistent state 
 * whenever it is being read or altered.
 * 
 */

public class JobMgr implements EventHandler
{

	private Agent agent;
	private Hashtable jobtab;
	/**
	 * Incremented on every job added or removed, so a reader can compare versions to tell whether
	 * the table changed.
	 */
	private int jobTabVersion;
	/**
	 * Together with updateIntentCount and updating, this forms a readers/writer lock: many
	 * scanners, or one updater. Scanners give way to updaters that are waiting.
	 */
	private int scanCount; // scan lock
	private int updateIntentCount;
	private boolean updating;
	private Object jobtabSync;
	private DestMgr destMgr;
	private Hashtable nameNguid; // map guid to name
	private MgwLog logger;
	private static final String FACILITY = "Engine";

	protected static final String EVO_SUB_NAME = "SUBNAME";

	public JobMgr(Agent agent)
	{
		this.agent = agent;
		jobtab = new Hashtable();
		jobTabVersion = 1;
		jobtabSync = new Object();
		scanCount = 0; // scan lock
		updateIntentCount = 0;
		updating = false;
		destMgr = agent.getDestMgr();
		nameNguid = new Hashtable();
		logger = MgwLog.getMgwLogger();
	}

	public JobList createJobList() {
		return new JobList(this);
	}

	/**
	 * Checks if a job exists for a specific subscription.
	 * 
	 * If one exists, a exception is thrown. A new job is activated only if the
	 * job's state is active, else its created in a deactivated state.
	 * 
	 * @param subp - subscription parameters
	 * @param state - 1 active, 2 deleting
	 * @param latency - job latency
	 * @throws FatalException
	 */
	public void createJob(SubParams subp, int state, long latency) throws FatalException {
		JobData job = null;

		// update job table
		try {
			// A duplicate subscriber ID is fatal. jobtab and nameNguid are changed together under
			// the update lock.
			lockJobsForUpdate();
			job = (JobData) jobtab.get(subp.getSubscriberID());
			if (job != null) {
				throw MgwUtil.FatalException(null, 406, subp.getSubscriberID());
			}
			// State 2 creates the job already marked for deletion.
			boolean isDel = (state == 2);
			job = new JobData(subp, destMgr, agent, isDel);
			job.setLatency(latency);
			jobtab.put(subp.getSubscriberID(), job);
			nameNguid.put(subp.getGuid(), subp.getSubscriberID());
			jobTabVersion++;
		} finally {
			unlockJobsForUpdate();
		}

		// facilitate immediate pickup of messages that are already in
		// the source queue.
		// do not touch the scheduler if the job is to be deleted.
		if (state == 1) // active
		{
			// Activation runs after the update lock is released. If it fails, the job stays
			// deactivated and the failure is only logged.
			try {
				job.activate();
			} catch (GatewayException ge) {
				logger.logMsgEx(FACILITY, 411, job.pid, ge);
				// the job remains in the deactivated state
				// an exception is not thrown at this point -- since the
				// only implication is that the job will not process messages.
			}
		}
	} // createJob

	/**
	 * First locate the job within the agent jobTable (a Hashtable).
	 * 
	 * If it exists, attempt to close it and remove it from the job table.
	 * 
	 * @param guid - globally unique entity ID
	 * @param forced true/false
	 * @throws FatalException
	 */
	public void removeJob(String guid, boolean forced) throws FatalException {
		// An unknown GUID or subscriber is only logged; the caller sees no error.
		String subID = (String) nameNguid.get(guid);
		if (subID == null) {
			logger.logMsg(FACILITY, 425, "(" + guid + ")");
			return;
		}

		JobData job = (JobData) jobtab.get(subID);
		if (job == null) {
			logger.logMsg(FACILITY, 425, subID + "(" + guid + ")");
			return;
		}

		// close the job
		boolean ret = job.close(forced);
		// A forced removal drops the job from the table even if close reports failure.
		if (ret || forced) {
			// remove the job from the jobTable (Hashtable)
			lockJobsForUpdate();
			jobtab.remove(subID);
			nameNguid.remove(guid);
			jobTabVersion++;
			logger.logMsg(FACILITY, 15, subID + "(" + guid + ")");
			unlockJobsForUpdate();
		} else {
			logger.logMsg(FACILITY, 18, subID + " (" + guid + ") ");
			// an exception is not thrown at this point
		}

	} // removeJob

	/**
	 * Reset Job
	 * 
	 * @param guid
	 * @throws FatalException
	 */
	public void resetJob(String guid) throws FatalException {
		try {
			lockJobsForScan();

			// first locate the job within the agent jobTable (a Hashtable).
			String subID = (String) nameNguid.get(guid);
			if (subID == null) {
				throw MgwUtil.FatalException(null, 425, guid);
			}

			JobData job = (JobData) jobtab.get(subID);
			if (job == null) {
				throw MgwUtil.FatalException(null, 425, subID);
			}
			// A null argument resets the job instead of applying new parameters.
			job.update(null);
			logger.logMsg(FACILITY, 17, subID + " (" + guid + ") ");
		} finally {
			unlockJobsForScan();
		}
	} // resetJob

	/**
	 * Update a Job
	 */
	public void updateJob(SubParams subp) throws FatalException, GatewayException {
		try {
			lockJobsForScan();
			// first locate the job within the job table.
			JobData job = (JobData) jobtab.get(subp.getSubscriberID());
			if (job == null) {
				// null reference
				throw MgwUtil.FatalException(null, 425, subp.getSubscriberID());
			}
			job.update(subp);
		} finally {
			unlockJobsForScan();
		}
	} // updateJob

	/**
	 * Activate (start) a subscription
	 * 
	 * @param subID - subscription ID (name)
	 * @throws FatalException
	 * @throws GatewayException
	 */
	public void activateJob(String subID) throws FatalException, GatewayException {
		try {
			lockJobsForScan();
			// first locate the job within the job table (a Hashtable).
			JobData job = (JobData) jobtab.get(subID);
			if (job == null) {
				// null reference
				throw MgwUtil.FatalException(null, 425, subID);
			}

			job.activate();
		} finally {
			unlockJobsForScan();
		}

	} // activateJob

	/**
	 * Deactivate (stop) a subscription
	 * 
	 * @param subID - subscription ID (name)
	 * @throws FatalException
	 */
	public void deactivateJob(String subID) throws FatalException {
		try {
			lockJobsForScan();

			// first locate the job within the job table (a Hashtable).
			JobData job = (JobData) jobtab.get(subID);
			if (job == null) {
				// null reference
				throw MgwUtil.FatalException(null, 425, subID);
			}
			job.deactivate();
		} finally {
			unlockJobsForScan();
		}

	} // deactivateJob

	/**
	 * 
	 * @param sch
	 * @throws FatalException
	 * @throws GatewayException
	 */
	public void activateJobs(SchData sch) throws FatalException, GatewayException {
		try {
			lockJobsForScan();
			// first locate all the job within the job table (a Hashtable).
			Object[] jobs = findMatchingJobs(sch);
			for (int i = 0; i < jobs.length; i++) {
				JobData job = (JobData) jobs[i];
				job.activate();
			}
		} finally {
			unlockJobsForScan();
		}

	} // activateJobs

	public void deactivateJobs(SchData sch) throws FatalException {
		try {
			lockJobsForScan();
			// first locate all the job within the job table (a Hashtable).
			Object[] jobs = findMatchingJobs(sch);
			for (int i = 0; i < jobs.length; i++) {
				JobData job = (JobData) jobs[i];
				job.deactivate();
			}
		} finally {
			unlockJobsForScan();
		}
	} // deactivateJobs

	/**
	 * 
	 * @param sch
	 * @param latency
	 */
	public void setJobLatency(SchData sch, long latency) {
		try {
			lockJobsForScan();
			// first locate all the job within the job table (a Hashtable).
			Object[] jobs = findMatchingJobs(sch);
			for (int i = 0; i < jobs.length; i++) {
				JobData job = (JobData) jobs[i];
				job.setLatency(latency);
			}
		} finally {
			unlockJobsForScan();
		}

		// The poller is notified after the scan lock is released, so a waiting poll picks up the
		// new latency.
		agent.getPoller().notifyPollWaiting();

	} // setJobLatency

	/**
	 * Handle debug events received from event manager
	 */
	public void handleEvent(Event event) {
		String jobname = null;
		// Only type 2 "dumpLogRec" events carry a job name. With no name, or "all" in any case,
		// every job is flagged.
		if ((event != null) && (event.getEventType() == 2) && event.isEventName("dumpLogRec")) {
			Hashtable data = (Hashtable) event.getEventData();
			if (data != null) {
				jobname = (String) data.get(EVO_SUB_NAME);
			}
		}

		try {
			lockJobsForScan();
			if ((jobname != null) && (!jobname.equalsIgnoreCase("all"))) {
				JobData job = (JobData) jobtab.get(jobname);
				if (job != null) {
					job.setDumpLogRecs(true);
				}
			} else {
				Enumeration allJobs = jobtab.elements();
				while (allJobs.hasMoreElements()) {
					JobData job = (JobData) allJobs.nextElement();
					job.setDumpLogRecs(true);
				}
			}

		} finally {
			unlockJobsForScan();
		}
	} // handleEvent

	/**
	 * Clean and delete pending deleted jobs
	 * 
	 * Jobs, which already had delete user command requests, but might or might
	 * not been able to delete. These jobs are in deleted state and are waiting
	 * to be cleaned.
	 * 
	 * Note: no scan lock is taken while collecting the jobs.
	 * 
	 * @throws FatalException
	 */

	void cleanDeletedPendingSubs() throws FatalException {

		int arrsize = jobtab.size();
		// Jobs are copied into an array first, sized from the table at this moment, so close() can
		// run without holding the update lock.
		JobData[] jobarr = new JobData[arrsize];
		JobData job;
		Enumeration allJobs = jobtab.elements();

		for (int i = 0; i < arrsize; i++) {
			jobarr[i] = (JobData) allJobs.nextElement();
		}

		for (int i = 0; i < arrsize; i++) {
			job = jobarr[i];
			// State 2 marks a job as being deleted. The job leaves the table only when
			// close(false) succeeds; otherwise it stays for a later call.
			if (job.jobState == 2) {
				boolean ret = job.close(false);
				if (ret) {
					lockJobsForUpdate();
					try {
						jobtab.remove(job.pid);
						nameNguid.remove(job.guid);
						jobTabVersion++;
						// remove job completed log
						logger.logMsg(FACILITY, 15, job.pid + "(" + job.guid + ")");
					} finally {
						unlockJobsForUpdate();
					}
				} else {
					logger.logMsg(FACILITY, 18, job.pid + " (" + job.guid + ") ");
				}
			}
		}

	} // cleanDeletedPendingSubs

	// Scan any subscriptions that are affected by this schedule.
	private Object[] findMatchingJobs(SchData sch) {
		Vector matchedJobs = new Vector();
		Enumeration allJobs = jobtab.elements();

		// load qualifying jobs from jobtable into a vector
		while (allJobs.hasMoreElements()) {
			JobData job = (JobData) allJobs.nextElement();
			// A job matches only when source, destination and direction all match the schedule.
			if (sch.m_srcQName.equals(job.srcName) && sch.m_destQName.equals(job.destName)
					&& (sch.m_isInbound == job.isInbound)) {
				matchedJobs.add(job);
			}
		}
		return matchedJobs.toArray();
	}

	void resetSubMissingMsgs(String guid) throws FatalException {
		try {
			lockJobsForScan();
			// first locate the job within the agent jobTable (a Hashtable).
			String subID = (String) nameNguid.get(guid);
			if (subID == null) {
				throw MgwUtil.FatalException(null, 425, guid);
			}

			JobData job = (JobData) jobtab.get(subID);
			if (job == null) {
				throw MgwUtil.FatalException(null, 425, subID);
			}

			boolean res = job.setToIgnoreMissingMsgs();
			if (res) {
				logger.logMsg(FACILITY, 47, subID + " (" + guid + ") ");
			} else // Subscriber is already in the correct state
			{
				logger.logMsg(FACILITY, 48, subID);
			}

		} finally {
			unlockJobsForScan();
		}

	} // resetSubMissingMsgs

	void resetSubMissingLogs(String guid) throws FatalException {
		try {
			lockJobsForScan();
			// first locate the job within the agent jobTable (a Hashtable).
			String subID = (String) nameNguid.get(guid);
			if (subID == null) {
				throw MgwUtil.FatalException(null, 425, guid);
			}

			JobData job = (JobData) jobtab.get(subID);
			if (job == null) {
				throw MgwUtil.FatalException(null, 425, subID);
			}

			boolean res = job.setCleanLogRecs(true);
			if (res) {
				logger.logMsg(FACILITY, 50, subID + " (" + guid + ") ");
			} else // Subscriber is already in the correct state
			{
				logger.logMsg(FACILITY, 51, subID);
			}

		} finally {
			unlockJobsForScan();
		}

	} // resetSubMissingLogs

	// the following methods are to manage lock for all jobs
	void lockJobsForScan() {
		synchronized (jobtabSync) {
			// Scanners wait while an update runs or while any updater is waiting, which gives
			// updaters priority.
			while (updating || (updateIntentCount != 0)) {
				try {
					jobtabSync.wait();
				} catch (InterruptedException ie) {
					// ignore
				}
			}
			scanCount++;
		}
	}

	void unlockJobsForScan() {
		synchronized (jobtabSync) {
			scanCount--;
			// notifyAll wakes both waiting scanners and waiting updaters, and each rechecks its
			// own condition.
			jobtabSync.notifyAll();
		}
	}

	void lockJobsForUpdate() {
		synchronized (jobtabSync) {
			// An updater waits until no scans are active and no other update is running. Its
			// intent is counted while it waits so new scans hold back.
			while ((scanCount != 0) || updating) {
				try {
					updateIntentCount++;
					jobtabSync.wait();
				} catch (InterruptedException ie) {
					// ignore
				} finally {
					// Decremented in finally so the count stays right even when the wait is
					// interrupted.
					updateIntentCount--;
				}
			}
			// Not reentrant: a thread that holds a scan or update lock and calls this waits
			// forever.
			updating = true;
		}
	}

	void unlockJobsForUpdate() {
		synchronized (jobtabSync) {
			updating = false;
			jobtabSync.notifyAll();
		}
	}

	/* Methods for JobList to work */
	int getVersion() {
		return jobTabVersion;
	}

	int getNumJobs() {
		return jobtab.size();
	}

	Enumeration getJobs() {
		// The enumeration is over the live table. Callers can compare getVersion before and after
		// to tell whether it is still current.
		return jobtab.elements();
	}

}

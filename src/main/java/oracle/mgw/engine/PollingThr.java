/*
 * Runs the agent's polling loop, which decides when each propagation job should check its source
 * queue for messages. Each round locks the job list, skips ineligible jobs, and asks the source
 * link for a message count on jobs whose latency has expired and whose cached count is used up. It
 * then sleeps until the earliest job is due. Other threads call notifyPollWaiting to start a round
 * early, and forceStop does the same so the loop can observe the stop flag from ManagedThr.
 */
package oracle.mgw.engine;

import java.util.Enumeration;

import oracle.mgw.common.DestData;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;

final class PollingThr extends ManagedThr {
    private Agent agent;
    private JobMgr jobMgr;
    private Enumeration jlist;
    private MgwLog logger;
    private long defaultPoll;

    /**
     * The loop holds this monitor for a whole round, including its timed wait. Notifiers must also
     * take it, so a wake-up sent during a scan is delivered once the loop starts waiting.
     */
    private Object pollWaiting = new Object();
    /**
     * Time of the last free-memory trace, which limits that trace to roughly once a minute.
     */
    private long lastRound = System.currentTimeMillis();
    private static String FACILITY = "Engine";
    private static int COMPONENT = 16;

    protected PollingThr(Agent agent) {
        super("Polling");
        this.agent = agent;

        logger = MgwLog.getMgwLogger();
        defaultPoll = MgwConstants.pollingInterval();
        logger.logMsg(FACILITY, 22,
            String.valueOf(defaultPoll));
    }

    protected void myRun() {
        long currentTime;
        long timeLeft;
        long timeToWaitToPoll;
        long jobLatency;
        int newCount;
        DestData srcq;

        jobMgr = agent.getJobMgr();

        try {
            if (logger.isTRACE_HIGH(COMPONENT))
                logger.trace(FACILITY,
                    "totalMemory = " + Runtime.getRuntime().totalMemory(),
                    MgwLog.TRACE_HIGH, COMPONENT);

            while (getStop() == false) {
                if (logger.isTRACE_HIGH(COMPONENT) &&
                    System.currentTimeMillis() - lastRound > 60000) {
                    logger.trace(FACILITY,
                        "freeMemory = " + Runtime.getRuntime().freeMemory(),
                        MgwLog.TRACE_HIGH, COMPONENT);
                    lastRound = System.currentTimeMillis();
                }

                Thread.yield();
                jobMgr.lockJobsForScan();
                jlist = jobMgr.getJobs();

                // Starts at the largest value so that any eligible job lowers it; if no job is
                // eligible, the wait below lasts until a notify.
                timeToWaitToPoll = Long.MAX_VALUE;

                synchronized (pollWaiting) {
                    while (jlist.hasMoreElements()) {
                        JobData job = (JobData)jlist.nextElement();

                        // The eligibility checks and the numWorkers increment happen under the job
                        // mutex, while the slower count query below runs outside it.
                        synchronized (job.jobMutex) {
                            if (logger.isTRACE_HIGH(COMPONENT))
                                logger.trace(FACILITY,
                                    "Polling checking job: " + job.pid +
                                    " state = " + job.jobState + " status = " +
                                    job.jobStatus + " retryCount = " +
                                    job.retryCount,
                                    MgwLog.TRACE_HIGH, COMPONENT);

                            if (job.jobState != 1)
                                continue;

                            // Jobs with any bit of mask 0x58 set in their status are skipped.
                            if ((job.jobStatus & 0x58) != 0)
                                continue;

                            // A job that has reached 16 retries is not polled.
                            if (job.retryCount >= 16)
                                continue;

                            srcq = job.srcQ;

                            if (srcq == null)
                                continue;

                            currentTime = System.currentTimeMillis();

                            jobLatency = job.getLatency();
                            // Time until the job is next due. For example, a last poll at 10000
                            // ms, a latency of 5000 and a current time of 12000 give 3000, so this
                            // round waits at most 3000 ms.
                            timeLeft = job.getLastPollingTime() + jobLatency -
                                currentTime;

                            // Marks the job as in use while it is handled outside the mutex; the
                            // finally block reverses this and wakes any threads waiting on the
                            // mutex.
                            job.numWorkers++;
                        }

                        try {
                            if (timeLeft > 0) {
                                if (timeToWaitToPoll > timeLeft)
                                    timeToWaitToPoll = timeLeft;
                            } else {
                                // A due job caps the next wait at its latency, which is when it
                                // falls due again if polled now.
                                if (timeToWaitToPoll > jobLatency)
                                    timeToWaitToPoll = jobLatency;

                                // A count above zero means earlier counted messages are still
                                // outstanding, so the source is not queried and the polling time
                                // stays unchanged.
                                if (job.getMsgCount() <= 0) {
                                    newCount = srcq.getLink().getMsgCount(job.guid);

                                    job.setMsgCount(newCount);
                                    job.setLastPollingTime(currentTime);

                                    if (logger.isTRACE_LITE(COMPONENT))
                                        logger.trace(FACILITY,
                                            "Polling thread: " + job.pid +
                                            " new msgCount = " + newCount,
                                            MgwLog.TRACE_LITE,
                                            COMPONENT);
                                } else {
                                    if (logger.isTRACE_LITE(COMPONENT))
                                        logger.trace(FACILITY,
                                            "Polling thread: skip polling " +
                                            job.pid + " msg count=" +
                                            job.getMsgCount(),
                                            MgwLog.TRACE_LITE,
                                            COMPONENT);
                                }
                            }
                        } catch (GatewayException me) {
                            logger.logMsgEx("Polling", 427,
                                job.pid, me);
                            // A failed poll sets the count to 1, which makes later rounds skip
                            // querying this job's source until the count is zero or below again.
                            job.setMsgCount(1);

                            if (logger.isTRACE_HIGH(COMPONENT))
                                logger.trace(FACILITY,
                                    "Polling thread: " + job.pid +
                                    " failed to poll its source.",
                                    MgwLog.TRACE_HIGH, COMPONENT);
                        } finally {
                            synchronized (job.jobMutex) {
                                job.numWorkers--;
                                job.jobMutex.notifyAll();
                            }
                        }
                    }

                    // Released before the wait so the job list is not held locked while the loop
                    // sleeps.
                    jobMgr.unlockJobsForScan();

                    if (timeToWaitToPoll > 0) {
                        try {
                            if (logger.isTRACE_HIGH(COMPONENT))
                                logger.trace(FACILITY,
                                    "Polling thread waits for " +
                                    timeToWaitToPoll,
                                    MgwLog.TRACE_HIGH, COMPONENT);

                            // Releases pollWaiting while waiting; it returns on timeout or on a
                            // notify from notifyPollWaiting or forceStop.
                            pollWaiting.wait(timeToWaitToPoll);
                        }
                        catch (InterruptedException e) {
                        }
                    }
                }
            }
        } catch (RuntimeException re) {
            // An unchecked exception or error ends the loop and shuts the agent down with a logged
            // message.
            agent.shutdown(logger.getMsg(3), re);
        } catch (Error ee) {
            agent.shutdown(logger.getMsg(3), ee);
        }
    }

    /**
     * A single notify is enough, because pollWaiting is private and only the loop in myRun waits
     * on it.
     */
    protected void notifyPollWaiting() {
        synchronized (pollWaiting) {
            pollWaiting.notify();
        }
    }

    protected void forceStop() {
        synchronized (pollWaiting) {
            pollWaiting.notify();
        }
    }
}

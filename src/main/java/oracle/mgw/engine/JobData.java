package oracle.mgw.engine;

import java.util.Hashtable;

import oracle.mgw.admin.MgwAdminException;
import oracle.mgw.common.DestData;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.SubParams;

/**
 * A propagation job: the agent's state for one subscriber, moving messages from its source queue
 * to its destination queue in one direction.
 *
 * <p>The scheduler, the poller and the workers read and change the job's state, status bits,
 * worker count and retry data under jobMutex, the innermost lock of the engine.
 * <br> jobState: 0 inactive, 1 active, 2 deleting.
 * <br> jobStatus bits: 0x01 dequeue, 0x02 enqueue and 0x04 commit stage owned; 0x08 taken for
 * recovery or for the native subscriber; 0x10 a thread waits on jobMutex for the stages to end;
 * 0x20 a stage failed; 0x40 recovery pending; 0x80 cleaning of a deleted job requested;
 * 0x100 cleaned.
 *
 * <p>The three sequence numbers count the batches dequeued, enqueued and committed; -1 means
 * nothing was sent yet. The dequeue log records of the batches not yet committed are kept here
 * by sequence number.
 */
public class JobData
{
    // subscriber
    String pid;
    String guid;
    String srcName;
    String destName;
    boolean isInbound;
    boolean isJmsJob;
    int batchSize;

    // scheduling state, guarded by jobMutex
    Object jobMutex = new Object();
    int jobState;
    int jobStatus;
    int numWorkers;
    int retryCount;
    long lastRetryTime;

    // registered destinations
    DestData srcQ;
    DestData exQ;

    // duplicate tracking and the last enqueue log record
    DupData dupData;
    EnqLogRec enqLogRec;

    // producer, consumer and browser ids of the source and destination log sets
    String srcLogProd;
    String srcLogCons;
    String srcLogBrow;
    String destLogProd;
    String destLogCons;
    String destLogBrow;

    // number of records written to topic logs since they were last compacted
    int srcTopicLogCount;
    int destTopicLogCount;

    private String rule;
    private String transformation;
    private String exQName;
    private Hashtable options;

    private DestData destQ;
    private MsgLink srcLink;
    private MsgLink targetLink;
    private LogIdSet srcLogSet;
    private LogIdSet destLogSet;
    private boolean consRegistered;
    private boolean prodRegistered;
    private boolean srcLogSubscribed;
    private boolean destLogSubscribed;

    // native subscription of a topic source
    private boolean nativeSubToDo;    // create or alter it while the job is inactive
    private boolean nativeSubCreated;
    private boolean nativeSubAltered;

    private long latency;
    private long lastPollingTime;
    private int msgCount;

    private long deqSeqNo;
    private long enqSeqNo;
    private long comSeqNo;
    private Hashtable deqLogRecs; // DeqLogRec keyed by Long seqno

    private int totalNumMsgs;
    private int totalNumExMsgs;

    // missing messages: recovery asks, the administrator allows to ignore them
    private boolean missingMsgReq;
    private long missingMsgSeqNo;
    private boolean ignoreMissingMsgs;

    // missing log records: recovery reports them, the administrator asks to clean the logs
    private boolean missingLogs;
    private boolean cleanLogRecs;

    private boolean dumpLogRecs;

    private DestMgr destMgr;
    private Agent agent;
    private MgwLog logger;

    private static final String FACILITY = "Engine";
    private static final int COMPONENT = 16;

    /**
     * Creates the job of a subscriber, inactive, or in the deleting state when isDel is set.
     * Nothing is registered with the links until the job is initialized.
     */
    protected JobData(SubParams subp, DestMgr destMgr, Agent agent, boolean isDel)
        throws FatalException
    {
        this.destMgr = destMgr;
        this.agent = agent;
        logger = MgwLog.getMgwLogger();

        pid = subp.getSubscriberID();
        guid = subp.getGuid();
        srcName = subp.getSrcQueueName();
        destName = subp.getDestQueueName();
        isInbound = subp.isInbound();
        isJmsJob = subp.isJmsSubscriber();
        rule = subp.getRule();
        transformation = subp.getTransformation();
        exQName = subp.getExceptionQueue();
        options = subp.getOptions();
        batchSize = MgwConstants.MAX_BATCH_SIZE;

        jobState = (isDel ? 2 : 0);
        jobStatus = 0;
        numWorkers = 0;
        retryCount = 0;
        lastRetryTime = 0;

        dupData = new DupData();
        enqLogRec = null;
        deqLogRecs = new Hashtable();
        deqSeqNo = -1;
        enqSeqNo = -1;
        comSeqNo = -1;

        nativeSubToDo = !isDel;
        nativeSubCreated = false;
        nativeSubAltered = false;
        missingMsgSeqNo = -1;
    }

    // ----------------------------------------------------------------------
    // activation and deletion
    // ----------------------------------------------------------------------

    /**
     * Makes the job active. It starts with a recovery, which initializes it first.
     */
    protected void activate() throws GatewayException, FatalException
    {
        synchronized (jobMutex)
        {
            if (jobState == 1)
                return;
            if (jobState == 2)
                throw MgwUtil.GatewayException(null, 407, pid);

            // a worker may still be creating the native subscriber
            waitForWorkers();
            if (jobState == 2)
                throw MgwUtil.GatewayException(null, 407, pid);

            jobState = 1;
            jobStatus = 64;
            retryCount = 0;
            lastRetryTime = 0;
        }
        logger.logMsg(FACILITY, 19, pid);
        agent.getScheduler().notifyDeqWaiting();
    }

    /**
     * Makes an active job inactive and waits until its workers have left it.
     */
    protected void deactivate() throws FatalException
    {
        synchronized (jobMutex)
        {
            if (jobState != 1)
                return;
            jobState = 0;
        }
        stopWaitingWorkers();
        synchronized (jobMutex)
        {
            waitForWorkers();
        }
        logger.logMsg(FACILITY, 20, pid);
    }

    /**
     * Deletes the job: stops it, has a worker clean its log records, removes the native
     * subscription, releases what it registered and removes the subscriber from the repository.
     * Without forced, the subscriber is removed only when all of that succeeded.
     *
     * @return true when the job was cleaned up
     */
    protected boolean close(boolean forced) throws FatalException
    {
        boolean ret = true;

        synchronized (jobMutex)
        {
            jobState = 2;
        }
        stopWaitingWorkers();
        synchronized (jobMutex)
        {
            waitForWorkers();
        }

        // clean the log records; a worker does this (Worker.cleanJob) and marks the job cleaned
        try
        {
            registerLogSets(false);

            synchronized (jobMutex)
            {
                jobStatus = 0x80;
            }
            agent.getScheduler().notifyDeqWaiting();
            synchronized (jobMutex)
            {
                while (((jobStatus & 0x80) != 0) || (numWorkers != 0))
                {
                    try
                    {
                        jobMutex.wait();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
                if ((jobStatus & 0x100) == 0)
                {
                    ret = false;
                    logger.logMsg(FACILITY, 412, pid);
                }
            }
        }
        catch (GatewayException ge)
        {
            ret = false;
            logger.logMsgEx(FACILITY, 412, pid, ge);
        }

        // topic logs are cleaned by removing the job's durable subscribers on them
        MsgLink slink = getSrcLink();
        MsgLink tlink = getTargetLink();
        if ((srcLogSet != null) && hasTopicAsSrcLog())
        {
            try
            {
                slink.unsubscribe(srcLogCons);
            }
            catch (GatewayException ge)
            {
                logger.logMsgEx(FACILITY, 441, pid, ge);
            }
        }
        if ((destLogSet != null) && hasTopicAsDestLog())
        {
            try
            {
                tlink.unsubscribe(destLogCons);
            }
            catch (GatewayException ge)
            {
                logger.logMsgEx(FACILITY, 441, pid, ge);
            }
        }

        // remove the native subscription of a topic source
        try
        {
            registerSource();
            if (srcQ.isTopic())
                slink.unsubscribe(guid);
        }
        catch (GatewayException ge)
        {
            logger.logMsgEx(FACILITY, 409, pid, ge);
        }

        unregisterAll();

        if (ret || forced)
        {
            try
            {
                agent.getAdminMgr().removeSubscriber(guid);
            }
            catch (MgwAdminException mae)
            {
                ret = false;
                logger.logMsgEx(FACILITY, 603, pid, mae);
            }
        }
        return ret;
    }

    /**
     * Applies the altered parameters of the subscriber, or with null resets the job after a
     * failure. An active job is then initialized again through a recovery; an inactive one has
     * its native subscriber altered.
     */
    protected void update(SubParams subp) throws FatalException
    {
        synchronized (jobMutex)
        {
            waitForWorkers();
            // no new work while the parameters change
            jobStatus |= 0x10;
        }

        if (subp != null)
        {
            alterRegistration(subp);
        }

        synchronized (jobMutex)
        {
            jobStatus &= ~0x10;
            retryCount = 0;
            lastRetryTime = 0;
            if (jobState == 1)
                jobStatus = 64;
        }

        if (subp == null)
            writeFailureInfo(null);

        agent.getScheduler().notifyDeqWaiting();
    }

    // wake the workers that wait to enqueue or commit for this job, so they see its new state
    private void stopWaitingWorkers()
    {
        Scheduler scheduler = agent.getScheduler();
        scheduler.notifyEnqWaiting();
        scheduler.notifyComWaiting();
    }

    // Called holding jobMutex. Bit 0x10 keeps new work from being scheduled and asks the workers to
    // notify jobMutex as their stages end; it is set again on each pass because a recovery that
    // fails overwrites the status.
    private void waitForWorkers()
    {
        while ((numWorkers != 0) || ((jobStatus & 0x0F) != 0))
        {
            jobStatus |= 0x10;
            try
            {
                jobMutex.wait();
            }
            catch (InterruptedException ie)
            {
            }
        }
        jobStatus &= ~0x10;
    }

    // ----------------------------------------------------------------------
    // registration with the links
    // ----------------------------------------------------------------------

    /**
     * Registers the queues, the consumer, the producer and the log sets of the job with their
     * links, and creates or alters the native subscription of a topic source.
     *
     * @return false if the job is being deleted
     */
    protected boolean init() throws GatewayException, FatalException
    {
        synchronized (jobMutex)
        {
            if (jobState == 2)
                return false;
        }

        synchronized (this)
        {
            registerSource();
            registerTarget();
            registerExQueue();
            try
            {
                createAlterSub();
            }
            catch (GatewayException ge)
            {
                throw MgwUtil.GatewayException(ge, 408, pid);
            }
        }
        registerLogSets(true);
        return true;
    }

    protected boolean needCreateAlterSub() throws FatalException
    {
        return nativeSubToDo;
    }

    /**
     * Creates or alters the native subscription of an inactive job, so a topic source keeps the
     * messages for it until it is activated. Failures are logged; activation tries again.
     */
    protected void createAlterNativeSub() throws FatalException
    {
        synchronized (this)
        {
            nativeSubToDo = false;
            try
            {
                registerSource();
                createAlterSub();
            }
            catch (GatewayException ge)
            {
                logger.logMsgEx(FACILITY, 408, pid, ge);
            }
        }
    }

    /**
     * The link of the source queue: the foreign link for an inbound job, otherwise the AQ link.
     */
    protected MsgLink getSrcLink() throws FatalException
    {
        if (srcLink == null)
            srcLink = (isInbound ? destMgr.getForeignDestLink(srcName) : getAQLink());
        return srcLink;
    }

    /**
     * The link of the destination queue: the AQ link for an inbound job, otherwise the foreign
     * link.
     */
    protected MsgLink getTargetLink() throws FatalException
    {
        if (targetLink == null)
            targetLink = (isInbound ? getAQLink() : destMgr.getForeignDestLink(destName));
        return targetLink;
    }

    private MsgLink getAQLink()
    {
        return (isJmsJob ? destMgr.getAqJmsLink() : destMgr.getAqLink());
    }

    // a queue on the AQ side is reference counted by the destination manager
    private DestData getQueue(String name, boolean isAQ) throws GatewayException, FatalException
    {
        DestData dest = (isAQ ? destMgr.getAQDest(name, isJmsJob) : destMgr.getForeignDest(name));
        if (dest == null)
            throw MgwUtil.GatewayException(null, 442, name, pid);
        return dest;
    }

    private synchronized void registerSource() throws GatewayException, FatalException
    {
        if (srcQ == null)
            srcQ = getQueue(srcName, !isInbound);
        if (!consRegistered)
        {
            // the transformation applies on the AQ side
            getSrcLink().registerConsumer(guid, srcQ, pid, rule,
                                          (isInbound ? null : transformation), false, options);
            consRegistered = true;
        }
    }

    private synchronized void registerTarget() throws GatewayException, FatalException
    {
        if (destQ == null)
            destQ = getQueue(destName, isInbound);
        if (!prodRegistered)
        {
            getTargetLink().registerProducer(guid, destQ,
                                             (isInbound ? transformation : null), options);
            prodRegistered = true;
        }
    }

    // the exception queue is on the source side
    private synchronized void registerExQueue() throws GatewayException, FatalException
    {
        if ((exQ == null) && (exQName != null))
            exQ = getQueue(exQName, !isInbound);
    }

    // The source must be registered. Only a topic source has a native subscription.
    private synchronized void createAlterSub() throws GatewayException, FatalException
    {
        nativeSubToDo = false;
        if (!srcQ.isTopic())
            return;

        if (!nativeSubCreated)
        {
            getSrcLink().subscribe(guid);
            nativeSubCreated = true;
            nativeSubAltered = false;
        }
        else if (nativeSubAltered)
        {
            getSrcLink().updateSub(guid);
            nativeSubAltered = false;
        }
    }

    /**
     * Registers the log sets of the links that support logging: log 1 on the source link, log 2
     * on the destination link. With subscribe, a topic log also gets the job's durable subscriber.
     */
    private synchronized void registerLogSets(boolean subscribe) throws GatewayException, FatalException
    {
        MsgLink slink = getSrcLink();
        MsgLink tlink = getTargetLink();

        if ((srcLogSet == null) && (slink.loggingSupport() != 0))
        {
            srcLogSet = registerLogSet(slink, 1);
            srcLogProd = srcLogSet.getProducerId();
            srcLogCons = srcLogSet.getConsumerId();
            srcLogBrow = srcLogSet.getBrowserId();
        }
        if (subscribe && (srcLogSet != null) && !srcLogSubscribed && hasTopicAsSrcLog())
        {
            try
            {
                slink.subscribe(srcLogCons);
            }
            catch (GatewayException ge)
            {
                throw MgwUtil.GatewayException(ge, 440, pid);
            }
            srcLogSubscribed = true;
        }

        if ((destLogSet == null) && (tlink.loggingSupport() != 0))
        {
            destLogSet = registerLogSet(tlink, 2);
            destLogProd = destLogSet.getProducerId();
            destLogCons = destLogSet.getConsumerId();
            destLogBrow = destLogSet.getBrowserId();
        }
        if (subscribe && (destLogSet != null) && !destLogSubscribed && hasTopicAsDestLog())
        {
            try
            {
                tlink.subscribe(destLogCons);
            }
            catch (GatewayException ge)
            {
                throw MgwUtil.GatewayException(ge, 440, pid);
            }
            destLogSubscribed = true;
        }
    }

    // Both sides of a job use the log queue of its direction: the inbound or the outbound log
    // queue of each link.
    private LogIdSet registerLogSet(MsgLink link, int whichLog) throws GatewayException
    {
        String linkName = link.getLinkParamsNFactory().getName();
        LogIdSet logSet;
        try
        {
            logSet = link.registerLogSet(whichLog, pid, guid);
        }
        catch (GatewayException ge)
        {
            throw MgwUtil.GatewayException(ge, (isInbound ? 437 : 438), linkName);
        }
        if (logSet == null)
            throw MgwUtil.GatewayException(null, (isInbound ? 432 : 433), linkName);
        return logSet;
    }

    private synchronized void alterRegistration(SubParams subp) throws FatalException
    {
        rule = subp.getRule();
        transformation = subp.getTransformation();
        options = subp.getOptions();

        if (consRegistered)
            getSrcLink().alterConsumer(guid, rule, (isInbound ? null : transformation), options);
        if (prodRegistered)
            getTargetLink().alterProducer(guid, (isInbound ? transformation : null), options);

        String newExQName = subp.getExceptionQueue();
        if (!MgwUtil.isEqual(exQName, newExQName, true))
        {
            releaseExQueue();
            exQName = newExQName;
        }

        nativeSubAltered = true;
        nativeSubToDo = true;
    }

    private void releaseExQueue() throws FatalException
    {
        if (exQ != null)
        {
            if (!isInbound)
                destMgr.ungetAQDest(exQName, isJmsJob);
            exQ = null;
        }
    }

    private synchronized void unregisterAll() throws FatalException
    {
        MsgLink slink = getSrcLink();
        MsgLink tlink = getTargetLink();

        if (consRegistered)
        {
            slink.unregisterConsumer(guid);
            consRegistered = false;
        }
        if (prodRegistered)
        {
            tlink.unregisterProducer(guid);
            prodRegistered = false;
        }
        if (srcLogSet != null)
        {
            slink.unregisterLogSet(srcLogSet);
            srcLogSet = null;
            srcLogProd = srcLogCons = srcLogBrow = null;
            srcLogSubscribed = false;
        }
        if (destLogSet != null)
        {
            tlink.unregisterLogSet(destLogSet);
            destLogSet = null;
            destLogProd = destLogCons = destLogBrow = null;
            destLogSubscribed = false;
        }

        // only the AQ side queues are reference counted
        if (srcQ != null)
        {
            if (!isInbound)
                destMgr.ungetAQDest(srcName, isJmsJob);
            srcQ = null;
        }
        if (destQ != null)
        {
            if (isInbound)
                destMgr.ungetAQDest(destName, isJmsJob);
            destQ = null;
        }
        releaseExQueue();
        nativeSubCreated = false;
    }

    /**
     * Drops the job's durable subscriber on the source topic log and creates it again, which
     * discards every record in it.
     */
    protected boolean unsubSrcLog() throws FatalException
    {
        return resubscribe(getSrcLink(), srcLogCons);
    }

    /**
     * Same as unsubSrcLog for the destination topic log.
     */
    protected boolean unsubDestLog() throws FatalException
    {
        return resubscribe(getTargetLink(), destLogCons);
    }

    private boolean resubscribe(MsgLink link, String logConsId)
    {
        try
        {
            link.unsubscribe(logConsId);
            link.subscribe(logConsId);
            return true;
        }
        catch (GatewayException ge)
        {
            logger.logMsgEx(FACILITY, 441, pid, ge);
            return false;
        }
    }

    // ----------------------------------------------------------------------
    // source and log properties
    // ----------------------------------------------------------------------

    /**
     * A JMS topic source can neither receive nor move a message by its id; duplicates are then
     * recognized when they are dequeued again (DupData).
     */
    protected boolean srcNotAllowDeqByMsgId()
    {
        return (isJmsJob && (srcQ != null) && srcQ.isTopic());
    }

    /**
     * Only one worker at a time can receive from the durable subscription of a JMS topic, so a
     * new batch waits until the previous one is committed.
     */
    protected boolean isNotPipelinable()
    {
        return srcNotAllowDeqByMsgId();
    }

    protected boolean hasTopicAsSrcLog() throws FatalException
    {
        return MgwUtil.isBitSet(getSrcLink().loggingSupport(), 2);
    }

    protected boolean hasTopicAsDestLog() throws FatalException
    {
        return MgwUtil.isBitSet(getTargetLink().loggingSupport(), 2);
    }

    // ----------------------------------------------------------------------
    // polling
    // ----------------------------------------------------------------------

    protected long getLatency()
    {
        return latency;
    }

    protected void setLatency(long latency)
    {
        this.latency = latency;
    }

    protected int getMsgCount()
    {
        return msgCount;
    }

    /**
     * Sets the number of messages waiting in the source. When there may be some (a count that is
     * not 0; a link that cannot count gives -1), the scheduler is woken, as the job may now have
     * work. Not to be called holding jobMutex.
     */
    protected void setMsgCount(int count)
    {
        msgCount = count;
        if (count != 0)
            agent.getScheduler().notifyDeqWaiting();
    }

    protected long getLastPollingTime()
    {
        return lastPollingTime;
    }

    protected void setLastPollingTime(long time)
    {
        lastPollingTime = time;
    }

    // ----------------------------------------------------------------------
    // sequence numbers and log records
    // ----------------------------------------------------------------------

    protected long getDeqSeqNo()
    {
        return deqSeqNo;
    }

    protected void setDeqSeqNo(long seqno)
    {
        deqSeqNo = seqno;
    }

    protected long getEnqSeqNo()
    {
        return enqSeqNo;
    }

    protected void setEnqSeqNo(long seqno)
    {
        enqSeqNo = seqno;
    }

    protected long getComSeqNo()
    {
        return comSeqNo;
    }

    protected void setComSeqNo(long seqno)
    {
        comSeqNo = seqno;
    }

    protected void addDeqLogRec(DeqLogRec rec)
    {
        deqLogRecs.put(new Long(rec.logseqNo), rec);
    }

    protected DeqLogRec getDeqLogRec(long seqno)
    {
        return (DeqLogRec) deqLogRecs.get(new Long(seqno));
    }

    protected void delDeqLogRec(long seqno)
    {
        deqLogRecs.remove(new Long(seqno));
    }

    protected void cleanDeqLogRecs()
    {
        deqLogRecs.clear();
    }

    protected int getNumLogs()
    {
        return deqLogRecs.size();
    }

    protected void setEnqLogRec(EnqLogRec rec)
    {
        enqLogRec = rec;
    }

    /**
     * After the log records were cleaned: the job starts sending afresh.
     */
    protected void resetLoggingInfo()
    {
        synchronized (jobMutex)
        {
            deqSeqNo = -1;
            enqSeqNo = -1;
            comSeqNo = -1;
        }
        enqLogRec = null;
        deqLogRecs.clear();
        dupData.clear();
        srcTopicLogCount = 0;
        destTopicLogCount = 0;
    }

    // ----------------------------------------------------------------------
    // statistics and failures
    // ----------------------------------------------------------------------

    protected void incTotalNumMsgs(int n)
    {
        synchronized (jobMutex)
        {
            totalNumMsgs += n;
        }
    }

    protected void incTotalNumExMsgs(int n)
    {
        synchronized (jobMutex)
        {
            totalNumExMsgs += n;
        }
    }

    /**
     * Writes the numbers of propagated and exception messages to the repository.
     */
    protected void writeStatistics()
    {
        int total, totalEx;
        synchronized (jobMutex)
        {
            total = totalNumMsgs;
            totalEx = totalNumExMsgs;
        }
        try
        {
            agent.getAdminMgr().setSubStatistic(guid, total, totalEx);
        }
        catch (MgwAdminException mae)
        {
            logger.exception(FACILITY, mae);
        }
    }

    /**
     * Writes the failure text and the retry count to the repository; null clears the failure.
     */
    protected void writeFailureInfo(String text) throws FatalException
    {
        try
        {
            agent.getAdminMgr().setSubInfo(guid, retryCount, text);
        }
        catch (MgwAdminException mae)
        {
            logger.exception(FACILITY, mae);
        }
    }

    /**
     * Marks the job for recovery after a failure. Workers waiting to enqueue or commit for it
     * give up.
     */
    protected void setFailed(int code, String reason) throws FatalException
    {
        synchronized (jobMutex)
        {
            jobStatus = 64;
            jobMutex.notifyAll();
        }

        if (code == 439)
            logger.logMsg(FACILITY, 439, pid);
        else if (logger.isTRACE_LITE(COMPONENT))
            logger.trace(FACILITY, pid + " failed with error " + code + ": " + reason, MgwLog.TRACE_LITE, COMPONENT);

        Scheduler scheduler = agent.getScheduler();
        scheduler.notifyEnqWaiting();
        scheduler.notifyComWaiting();
        scheduler.notifyDeqWaiting();
    }

    // ----------------------------------------------------------------------
    // missing messages
    // ----------------------------------------------------------------------

    /**
     * Recovery found a persistent message of request seqno missing from the source.
     */
    protected void setMissingMsgReq(long seqno)
    {
        synchronized (jobMutex)
        {
            // an earlier permission was for another request
            if (seqno != missingMsgSeqNo)
                ignoreMissingMsgs = false;
            missingMsgReq = true;
            missingMsgSeqNo = seqno;
        }
    }

    protected void unsetMissingMsgReq()
    {
        synchronized (jobMutex)
        {
            missingMsgReq = false;
        }
    }

    /**
     * The administrator allows the missing messages to be ignored. The job is recovered again
     * at once.
     *
     * @return false when no missing messages were reported
     */
    protected boolean setToIgnoreMissingMsgs() throws FatalException
    {
        synchronized (jobMutex)
        {
            if (!missingMsgReq)
                return false;
            ignoreMissingMsgs = true;
            retryCount = 0;
            lastRetryTime = 0;
        }
        agent.getScheduler().notifyDeqWaiting();
        return true;
    }

    protected void unsetToIgnoreMissingMsgs()
    {
        synchronized (jobMutex)
        {
            ignoreMissingMsgs = false;
            missingMsgSeqNo = -1;
        }
    }

    /**
     * Whether missing messages of request seqno may be ignored.
     */
    protected boolean toIgnoreMissingMsgs(long seqno)
    {
        synchronized (jobMutex)
        {
            return (ignoreMissingMsgs && (seqno == missingMsgSeqNo));
        }
    }

    // ----------------------------------------------------------------------
    // missing log records
    // ----------------------------------------------------------------------

    protected void setMissingLogs(boolean missing)
    {
        synchronized (jobMutex)
        {
            missingLogs = missing;
        }
    }

    /**
     * With true, the administrator asks to clean the log records after log records were found
     * missing; the next recovery cleans them and the job starts sending afresh.
     *
     * @return false when no log records were reported missing
     */
    protected boolean setCleanLogRecs(boolean clean) throws FatalException
    {
        synchronized (jobMutex)
        {
            if (!clean)
            {
                cleanLogRecs = false;
                return true;
            }
            if (!missingLogs)
                return false;
            cleanLogRecs = true;
            retryCount = 0;
            lastRetryTime = 0;
        }
        agent.getScheduler().notifyDeqWaiting();
        return true;
    }

    protected boolean getCleanLogRecs()
    {
        synchronized (jobMutex)
        {
            return cleanLogRecs;
        }
    }

    // ----------------------------------------------------------------------
    // debugging
    // ----------------------------------------------------------------------

    /**
     * The log records of the job are written to the log file at its next recovery.
     */
    protected void setDumpLogRecs(boolean dump)
    {
        dumpLogRecs = dump;
    }

    protected boolean getDumpLogRecs()
    {
        return dumpLogRecs;
    }
}

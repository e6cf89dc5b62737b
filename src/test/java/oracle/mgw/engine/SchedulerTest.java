package oracle.mgw.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The scheduler's choice of work for the workers. */
class SchedulerTest
{
    private EngineTestSupport.TestAgent agent;
    private ExecutorService exec;

    @BeforeAll
    static void logger() throws Exception
    {
        EngineTestSupport.createLogger();
    }

    @BeforeEach
    void setUp() throws Exception
    {
        agent = EngineTestSupport.TestAgent.create(null);
        exec = Executors.newSingleThreadExecutor();
    }

    @AfterEach
    void tearDown()
    {
        agent.scheduler.shutdown();
        exec.shutdownNow();
    }

    private JobData job(int state) throws Exception
    {
        agent.jobMgr.createJob(EngineTestSupport.sub("S1", false), state == 2 ? 2 : 0, 1000);
        JobData job = EngineTestSupport.onlyJob(agent.jobMgr);
        job.jobState = state;
        return job;
    }

    // Waits for the scheduler's answer; when none comes in time the scheduler is shut down,
    // which makes it answer null.
    private SchRet find(long millis) throws Exception
    {
        Future f = exec.submit(() -> agent.scheduler.findReadyJob());
        try
        {
            return (SchRet) f.get(millis, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException te)
        {
            agent.scheduler.shutdown();
            return (SchRet) f.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void deletedJobWithCleanRequestIsCleaned() throws Exception
    {
        JobData job = job(2);
        job.jobStatus = 0x80;

        SchRet ret = find(2000);

        assertSame(job, ret.schJob);
        assertEquals(1, ret.action);
        assertEquals(0, job.jobStatus & 0x80);
        assertEquals(1, job.numWorkers);
    }

    @Test
    void inactiveJobGetsItsSubscriberCreatedOnce() throws Exception
    {
        JobData job = job(0);

        SchRet ret = find(2000);
        assertEquals(4, ret.action);
        assertEquals(8, job.jobStatus & 8);

        assertNull(find(300));
    }

    @Test
    void recoveryWaitsOutItsBackoff() throws Exception
    {
        JobData job = job(1);
        job.jobStatus = 64;
        // retry 0 waits 2048 ms from the last retry
        job.lastRetryTime = System.currentTimeMillis() - 1500;

        long start = System.currentTimeMillis();
        SchRet ret = find(5000);

        assertEquals(2, ret.action);
        assertTrue(System.currentTimeMillis() - start >= 400);
        assertEquals(1, job.retryCount);
        assertEquals(64 | 8, job.jobStatus);
    }

    @Test
    void recoveryStopsAfterSixteenRetries() throws Exception
    {
        JobData job = job(1);
        job.jobStatus = 64;
        job.retryCount = 16;

        assertNull(find(500));
    }

    @Test
    void jobWithMessagesIsProcessed() throws Exception
    {
        JobData job = job(1);
        job.setMsgCount(3);

        SchRet ret = find(2000);

        assertEquals(3, ret.action);
        assertEquals(1, job.jobStatus);
        assertEquals(1, job.numWorkers);
    }

    @Test
    void busyJobIsSkipped() throws Exception
    {
        JobData job = job(1);
        job.setMsgCount(3);
        job.jobStatus = 0x20;

        assertNull(find(300));
    }

    @Test
    void jmsTopicSourceWaitsForCommitBeforeNextBatch() throws Exception
    {
        JobData job = job(1);
        job.setMsgCount(3);
        job.isJmsJob = true;
        job.srcQ = new DestData(new DestParams(null, "T", null, "T", null, null),
                                EngineTestSupport.link("AQ", 1, new ArrayList()), true, true);
        job.setDeqSeqNo(4);
        job.setComSeqNo(3);

        assertNull(find(300));
    }

    @Test
    void pipelinableJobTakesNextBatchBeforeCommit() throws Exception
    {
        JobData job = job(1);
        job.setMsgCount(3);
        job.setDeqSeqNo(4);
        job.setComSeqNo(3);

        assertEquals(3, find(2000).action);
    }
}

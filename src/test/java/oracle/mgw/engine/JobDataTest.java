package oracle.mgw.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import oracle.mgw.common.GatewayException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JobData's state and status transitions and its handshakes with the workers. */
class JobDataTest
{
    private EngineTestSupport.TestAgent agent;
    private List foreignCalls = new ArrayList();
    private List aqCalls = new ArrayList();
    private JobData job;
    private ExecutorService exec;

    @BeforeAll
    static void logger() throws Exception
    {
        EngineTestSupport.createLogger();
    }

    @BeforeEach
    void setUp() throws Exception
    {
        agent = EngineTestSupport.TestAgent.create(new EngineTestSupport.TestDestMgr(
            EngineTestSupport.link("LINK", 1, foreignCalls), EngineTestSupport.link("AQ", 1, aqCalls), false));
        agent.jobMgr.createJob(EngineTestSupport.sub("S1", true), 0, 1000);
        job = EngineTestSupport.onlyJob(agent.jobMgr);
        exec = Executors.newSingleThreadExecutor();
    }

    @AfterEach
    void tearDown()
    {
        agent.scheduler.shutdown();
        exec.shutdownNow();
    }

    // a worker leaving the job, as Worker does at the end of a stage
    private void workerLeaves(int stageBit)
    {
        synchronized (job.jobMutex)
        {
            job.jobStatus &= ~stageBit;
            job.numWorkers--;
            job.jobMutex.notifyAll();
        }
    }

    private void waitForStatusBit(int bit) throws InterruptedException
    {
        for (int i = 0; i < 100 && (job.jobStatus & bit) == 0; i++)
            Thread.sleep(20);
    }

    @Test
    void activationStartsWithRecovery() throws Exception
    {
        job.retryCount = 5;
        job.activate();

        assertEquals(1, job.jobState);
        assertEquals(64, job.jobStatus);
        assertEquals(0, job.retryCount);
    }

    @Test
    void deletePendingJobCannotBeActivated() throws Exception
    {
        JobData d = new JobData(EngineTestSupport.sub("S2", true), agent.destMgr, agent, true);

        GatewayException ge = assertThrows(GatewayException.class, () -> d.activate());
        assertEquals(407, ge.getCode());
    }

    @Test
    void deactivationWaitsForTheWorkers() throws Exception
    {
        job.jobState = 1;
        job.jobStatus = 1;
        job.numWorkers = 1;

        Future done = exec.submit(() -> { job.deactivate(); return null; });
        waitForStatusBit(0x10);
        assertFalse(done.isDone());
        assertEquals(0, job.jobState);

        workerLeaves(1);
        done.get(5, TimeUnit.SECONDS);
        assertEquals(0, job.jobStatus);
    }

    @Test
    void closeHasTheLogsCleanedThenRemovesTheSubscriber() throws Exception
    {
        job.jobState = 1;
        Future closed = exec.submit(() -> job.close(false));

        SchRet ret = agent.scheduler.findReadyJob();
        assertEquals(1, ret.action);
        assertFalse(closed.isDone());

        // Worker.cleanJob succeeded
        synchronized (job.jobMutex)
        {
            job.jobStatus = 256;
        }
        workerLeaves(0);

        assertTrue((Boolean) closed.get(5, TimeUnit.SECONDS));
        assertEquals(2, job.jobState);
        assertEquals("GUID_S1", agent.adminMgr.removed.get(0));
        assertTrue(foreignCalls.contains("unregisterConsumer GUID_S1"));
        assertTrue(foreignCalls.contains("unregisterLogSet"));
        assertTrue(aqCalls.contains("unregisterLogSet"));
    }

    @Test
    void failedCleanKeepsTheSubscriberUnlessForced() throws Exception
    {
        job.jobState = 1;
        Future closed = exec.submit(() -> job.close(false));
        agent.scheduler.findReadyJob();
        workerLeaves(0);
        assertFalse((Boolean) closed.get(5, TimeUnit.SECONDS));
        assertTrue(agent.adminMgr.removed.isEmpty());

        closed = exec.submit(() -> job.close(true));
        agent.scheduler.findReadyJob();
        workerLeaves(0);
        assertFalse((Boolean) closed.get(5, TimeUnit.SECONDS));
        assertEquals(1, agent.adminMgr.removed.size());
    }

    @Test
    void initRegistersQueuesConsumerProducerAndLogSets() throws Exception
    {
        job.jobState = 1;

        assertTrue(job.init());

        assertTrue(foreignCalls.contains("registerConsumer"));
        assertTrue(aqCalls.contains("registerProducer"));
        assertTrue(foreignCalls.contains("registerLogSet"));
        assertTrue(aqCalls.contains("registerLogSet"));
        assertEquals("FQ@LINK", job.srcQ.getDestID());
    }

    @Test
    void failureMakesTheJobRecover() throws Exception
    {
        job.jobState = 1;
        job.jobStatus = 1 | 2;

        job.setFailed(410, "failed");

        assertEquals(64, job.jobStatus);
    }

    @Test
    void missingMessagesAreIgnoredOnlyForTheReportedRequest() throws Exception
    {
        assertFalse(job.setToIgnoreMissingMsgs());

        job.setMissingMsgReq(5);
        job.retryCount = 16;
        assertFalse(job.toIgnoreMissingMsgs(5));
        assertTrue(job.setToIgnoreMissingMsgs());
        assertEquals(0, job.retryCount);
        assertTrue(job.toIgnoreMissingMsgs(5));
        assertFalse(job.toIgnoreMissingMsgs(6));

        job.unsetMissingMsgReq();
        job.unsetToIgnoreMissingMsgs();
        assertFalse(job.toIgnoreMissingMsgs(5));
        assertFalse(job.setToIgnoreMissingMsgs());
    }

    @Test
    void logsAreCleanedOnlyAfterMissingLogsWereReported() throws Exception
    {
        assertFalse(job.setCleanLogRecs(true));
        assertFalse(job.getCleanLogRecs());

        job.setMissingLogs(true);
        assertTrue(job.setCleanLogRecs(true));
        assertTrue(job.getCleanLogRecs());
    }

    @Test
    void freshStartAfterLogsAreCleaned() throws Exception
    {
        job.setDeqSeqNo(7);
        job.setEnqSeqNo(6);
        job.setComSeqNo(6);
        job.addDeqLogRec(new DeqLogRec("S1", "GUID_S1", 7, 0, null, null, 1));

        job.resetLoggingInfo();

        assertEquals(-1, job.getDeqSeqNo());
        assertEquals(-1, job.getEnqSeqNo());
        assertEquals(-1, job.getComSeqNo());
        assertEquals(0, job.getNumLogs());
    }
}

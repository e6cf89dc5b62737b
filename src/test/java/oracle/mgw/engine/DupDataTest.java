package oracle.mgw.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.mgw.common.FatalException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwLog;
import oracle.mgw.drivers.aq.AQMessageID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The duplicate table of a source that cannot dequeue by message id. */
class DupDataTest
{
    @BeforeAll
    static void logger() throws Exception
    {
        MgwLog.createLogger(null, 0, 0, null); // the error texts come from its bundle
    }

    private static MessageID id(String id) throws Exception
    {
        return new AQMessageID(id.getBytes());
    }

    private static DeqLogRec deqLog(long seqno, String... ids) throws Exception
    {
        MessageID[] mids = new MessageID[ids.length];
        for (int i = 0; i < ids.length; i++)
            mids[i] = id(ids[i]);
        DeqLogRec rec = new DeqLogRec("S1", "G1", seqno, ids.length, mids, new boolean[ids.length], LogRec.DEQ_LOG_REC);
        rec.setLogMsgid(id("log" + seqno));
        return rec;
    }

    @Test
    void duplicatesAreFoundByMessageIdWithTheirAction() throws Exception
    {
        DupData dup = new DupData();
        DeqLogRec rec = deqLog(5, "a", "b");
        dup.addDupMsg(rec, 0, 1, id("exlog5"));
        dup.addDupMsg(rec, 1, 2, null);

        DupMsg a = dup.getDupMsg(id("a"));
        DupMsg b = dup.getDupMsg(id("b"));
        assertEquals(1, a.m_action);
        assertFalse(a.m_isLast);
        assertEquals(2, b.m_action);
        assertTrue(b.m_isLast);
        assertEquals(5, b.m_seqno);
        assertNull(dup.getDupMsg(id("c")));
        assertEquals(1, dup.numDupReqs());
    }

    @Test
    void requestsAreReleasedInOrderUpToASeqno() throws Exception
    {
        DupData dup = new DupData();
        DeqLogRec r5 = deqLog(5, "a");
        DeqLogRec r6 = deqLog(6, "b");
        dup.addDupMsg(r5, 0, 1, id("exlog5"));
        dup.addDupMsg(r6, 0, 2, null);

        assertEquals(0, dup.removeDupMsgsNReqs(4).length);

        LogId[] ids = dup.removeDupMsgsNReqs(5);
        assertEquals(1, ids.length);
        assertEquals(5, ids[0].m_seqno);
        assertSame(r5.logmsgid, ids[0].m_deqLogMsgid);
        assertEquals(id("exlog5"), ids[0].m_exqLogMsgid);
        assertNull(dup.getDupMsg(id("a")));
        assertEquals(1, dup.numDupMsgs());
    }

    @Test
    void requestOutOfOrderIsFatal() throws Exception
    {
        DupData dup = new DupData();
        dup.addDupMsg(deqLog(5, "a"), 0, 2, null);

        FatalException fe = assertThrows(FatalException.class,
                                         () -> dup.addDupMsg(deqLog(7, "b"), 0, 2, null));
        assertEquals(201, fe.getCode());
    }
}

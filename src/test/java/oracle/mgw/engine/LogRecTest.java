package oracle.mgw.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MsgLink;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Log records written as log messages and read back. */
class LogRecTest
{
    private static MsgLink link;
    private static final MessageID LOGID = new EngineTestSupport.TestMsgId("logmsg");

    @BeforeAll
    static void setUp() throws Exception
    {
        EngineTestSupport.createLogger();
        link = EngineTestSupport.link("LINK", 1, new ArrayList());
    }

    private static MessageID[] ids(String... ids)
    {
        MessageID[] mids = new MessageID[ids.length];
        for (int i = 0; i < ids.length; i++)
            mids[i] = new EngineTestSupport.TestMsgId(ids[i]);
        return mids;
    }

    // as a link returns a log message it received: with its own message id
    private static LogMessage received(LogRec rec) throws Exception
    {
        return new LogMessage(LOGID, rec.toLogMessage().getRawLog(), "G1");
    }

    @Test
    void dequeueRecordRoundTrip() throws Exception
    {
        DeqLogRec rec = new DeqLogRec("S1", "G1", 42, 2, ids("m1", "m2"), new boolean[] { true, false }, 1);

        DeqLogRec back = (DeqLogRec) LogRec.toLogRec(received(rec), link, "G1", link, false);

        assertEquals("S1", back.logpid);
        assertEquals(42, back.logseqNo);
        assertEquals(1, back.logtype);
        assertEquals(Arrays.asList(rec.msgids), Arrays.asList(back.msgids));
        assertEquals(true, back.isPers[0]);
        assertEquals(false, back.isPers[1]);
        assertEquals(LOGID, back.getLogMsgid());
    }

    @Test
    void enqueueRecordRoundTrip() throws Exception
    {
        EnqLogRec rec = new EnqLogRec("S1", "G1", 7, 5, 1, ids("x1"), 2);

        EnqLogRec back = (EnqLogRec) LogRec.toLogRec(received(rec), link, "G1", link, true);

        assertEquals(7, back.logseqNo);
        assertEquals(2, back.logtype);
        assertEquals(1, back.msgidCount);
        assertArrayEquals(rec.msgids[0].getIDAsBytes(), back.msgids[0].getIDAsBytes());
    }

    @Test
    void endMarkRoundTrip() throws Exception
    {
        DeqLogRec mark = new DeqLogRec("S1", "G1", 9, 0, null, null, 4);

        DeqLogRec back = (DeqLogRec) LogRec.toLogRec(received(mark), link, "G1", link, false);

        assertEquals(4, back.logtype);
        assertEquals(0, back.msgCount);
    }

    @Test
    void recordOfAnotherJobOrSideIsSkipped() throws Exception
    {
        DeqLogRec rec = new DeqLogRec("S1", "G1", 1, 1, ids("m1"), new boolean[] { true }, 1);

        assertNull(LogRec.toLogRec(received(rec), link, "G2", link, false));
        assertNull(LogRec.toLogRec(received(rec), link, "G1", link, true));
    }

    @Test
    void truncatedRecordIsBad() throws Exception
    {
        byte[] raw = new DeqLogRec("S1", "G1", 1, 1, ids("m1"), new boolean[] { true }, 1)
                         .toLogMessage().getRawLog();
        LogMessage cut = new LogMessage(LOGID, Arrays.copyOf(raw, raw.length - 3), "G1");

        GatewayException ge = assertThrows(GatewayException.class,
                                           () -> LogRec.toLogRec(cut, link, "G1", link, false));
        assertEquals(420, ge.getCode());
    }
}

package oracle.mgw.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.SchParams;
import oracle.mgw.common.SubParams;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Propagation schedules and the schedule of a subscriber. */
class SchMgrTest
{
    @BeforeAll
    static void logger() throws Exception
    {
        MgwLog.createLogger(null, 0, 0, null); // the error texts come from its bundle
    }

    private static SchData sch(String guid, String src, String dest, boolean inbound) throws Exception
    {
        return new SchData(new SchParams(guid, "SCH_" + guid, src, dest, new Integer(10), inbound, true));
    }

    private static SubParams sub(String src, String dest, boolean inbound)
    {
        return new SubParams("SG", "SUB", src, dest, null, null, inbound, null, true, false, null);
    }

    @Test
    void subscriberGetsTheScheduleOfItsQueuesAndDirection() throws Exception
    {
        SchMgr mgr = new SchMgr();
        SchData out = sch("G1", "SCOTT.Q", "FQ@LINK", false);
        SchData in = sch("G2", "FQ@LINK", "SCOTT.Q", true);
        mgr.addSch(out);
        mgr.addSch(in);

        assertSame(out, mgr.findScheduleForSub(sub("SCOTT.Q", "FQ@LINK", false)));
        assertSame(in, mgr.findScheduleForSub(sub("FQ@LINK", "SCOTT.Q", true)));
        assertNull(mgr.findScheduleForSub(sub("SCOTT.Q", "FQ@LINK", true)));
        assertNull(mgr.findScheduleForSub(sub("SCOTT.Q", "FQ2@LINK", false)));
    }

    @Test
    void duplicatedScheduleIsFatal() throws Exception
    {
        SchMgr mgr = new SchMgr();
        mgr.addSch(sch("G1", "SCOTT.Q", "FQ@LINK", false));

        FatalException sameGuid = assertThrows(FatalException.class,
            () -> mgr.addSch(sch("G1", "SCOTT.Q2", "FQ@LINK", false)));
        FatalException sameQueues = assertThrows(FatalException.class,
            () -> mgr.addSch(sch("G3", "SCOTT.Q", "FQ@LINK", false)));
        assertEquals(413, sameGuid.getCode());
        assertEquals(413, sameQueues.getCode());
    }

    @Test
    void unknownScheduleIsAnError() throws Exception
    {
        SchMgr mgr = new SchMgr();
        mgr.addSch(sch("G1", "SCOTT.Q", "FQ@LINK", false));

        assertEquals(426, assertThrows(GatewayException.class, () -> mgr.getSchByGuid("G2")).getCode());
        assertEquals("SCH_G1", mgr.delSchByGuid("G1").m_schID);
        assertEquals(426, assertThrows(GatewayException.class, () -> mgr.delSchByGuid("G1")).getCode());
    }
}

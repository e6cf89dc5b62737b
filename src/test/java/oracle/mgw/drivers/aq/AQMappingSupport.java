package oracle.mgw.drivers.aq;

import java.io.File;

import oracle.jdbc.OracleTypes;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Shared pieces of the mapping tests: a tracer over a log in a temporary file, gateway messages
 * with a known header, and AQ message properties as the database returns them on dequeue.
 */
class AQMappingSupport
{
    static final byte[] MSGID = {
        0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f };

    static Trace tracer() throws Exception
    {
        if (MgwLog.getMgwLogger() == null)
        {
            File log = File.createTempFile("mgw-aq-test", ".log");
            log.deleteOnExit();
            MgwLog.createLogger(log.getPath(), 0, 0, null);
        }
        return new Trace(MgwLog.getLogger(), AQLink.COMPONENT, AQLink.FACILITY, "test");
    }

    /** A message with priority 3, expiration 60 s and correlation "corr". */
    static MgwMessage message(MsgBody body) throws Exception
    {
        MsgHeader hdr = new MsgHeader(3, 60, "corr", 0, null, null, null);
        return new MgwMessage(new AQMessageID(MSGID), hdr, body, true, -1, true);
    }

    /** Properties as a dequeue returns them: priority 2, expiration 30 s, correlation "C1". */
    static MgwAqMessageProps_T dequeuedProps() throws Exception
    {
        MgwAqMessageProps_T props = new MgwAqMessageProps_T();
        props.setPriority(2);
        props.setDelay(0);
        props.setExpiration(30);
        props.setCorrelation("C1");
        props.setMessageId(MSGID);
        return props;
    }

    /**
     * The mapped message as it comes back from the queue: properties and an object payload pass
     * through their database values (STRUCT), and the database adds the message id.
     */
    static AQMessage dequeued(AQMessage enqueued) throws Exception
    {
        MgwAqMessageProps_T props = (MgwAqMessageProps_T) throughDatum(enqueued.getMessageProps());
        props.setMessageId(MSGID);
        Object payload = enqueued.getPayload();
        if (payload instanceof ORAData)
            payload = throughDatum((ORAData) payload);
        return new AQMessage(props, payload);
    }

    private static ORAData throughDatum(ORAData value) throws Exception
    {
        return ((ORADataFactory) value).create(value.toDatum(null), OracleTypes.STRUCT);
    }

    static byte[] bytes(int n)
    {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) i;
        return b;
    }
}

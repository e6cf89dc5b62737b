package oracle.mgw.drivers.aq;

import static oracle.mgw.drivers.aq.AQMappingSupport.bytes;
import static oracle.mgw.drivers.aq.AQMappingSupport.conn;
import static oracle.mgw.drivers.aq.AQMappingSupport.dequeued;
import static oracle.mgw.drivers.aq.AQMappingSupport.dequeuedProps;
import static oracle.mgw.drivers.aq.AQMappingSupport.message;
import static oracle.mgw.drivers.aq.AQMappingSupport.tracer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;
import java.util.ArrayList;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.MsgExtHeader;
import oracle.mgw.drivers.aq.sqlj.MgwBasicMsg_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValueArray_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwRawValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwTextValue_T;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;

/**
 * SYS.MGW_BASIC_MSG_T payloads and basic bodies: MapProducerMsg_MgwBasicMsg and
 * MapConsumerMsg_MgwBasicMsg.
 */
class BasicMsgMappingTest
{
    private static AQMessage toAQ(MsgBody body) throws Exception
    {
        return new MapProducerMsg_MgwBasicMsg(conn(), tracer()).mapMessage(message(body));
    }

    private static MgwBasicBody fromAQ(AQMessage aq) throws Exception
    {
        return (MgwBasicBody) new MapConsumerMsg_MgwBasicMsg(tracer()).mapMessage(aq).getMsgBody();
    }

    private static MgwBasicBody textBody(String text)
    {
        MgwBasicBody body = new MgwBasicBody();
        body.setTextValue(text);
        return body;
    }

    private static MgwBasicBody rawBody(byte[] raw)
    {
        MgwBasicBody body = new MgwBasicBody();
        body.setRawValue(raw);
        return body;
    }

    @Test
    void smallTextAndHeaderFieldsGoAndComeBack() throws Exception
    {
        Timestamp put = Timestamp.valueOf("2024-05-06 07:08:09");
        MsgExtHeader hdr = new MsgExtHeader(4);
        hdr.putMgwNameValue("MGW_MQ_format", "MQSTR   ");
        hdr.putMgwNameValue("MGW_MQ_priority", Integer.valueOf(4));
        hdr.putMgwNameValue("MGW_MQ_correlationId", new byte[] {1, 2});
        hdr.putMgwNameValue("MGW_MQ_putDateTime", put);
        MgwBasicBody body = textBody("hello");
        body.setForeignHdr(hdr);

        AQMessage aq = toAQ(body);
        MgwBasicMsg_T adt = (MgwBasicMsg_T) aq.getPayload();
        assertEquals("hello", adt.getTextBody().getSmallValue());
        assertNull(adt.getTextBody().getLargeValue());
        assertNull(adt.getRawBody());
        assertEquals(4, adt.getHeader().length());

        MgwBasicBody back = fromAQ(dequeued(aq));
        assertEquals("hello", back.getTextValue());
        MsgExtHeader backHdr = back.getForeignHdr();
        assertEquals("MQSTR   ", backHdr.getValueForType("MGW_MQ_format", MsgExtHeader.TYPE_TEXT));
        assertEquals(4, backHdr.getValueForType("MGW_MQ_priority", MsgExtHeader.TYPE_INTEGER));
        assertArrayEquals(new byte[] {1, 2},
                          (byte[]) backHdr.getValueForType("MGW_MQ_correlationId", MsgExtHeader.TYPE_RAW));
        assertEquals(put, backHdr.getValueForType("MGW_MQ_putDateTime", MsgExtHeader.TYPE_DATE));
    }

    @Test
    void textOverSmallTextMaxLengthGoesToClob() throws Exception
    {
        MapProducerMsg_MgwBasicMsg mapper = new MapProducerMsg_MgwBasicMsg(conn(), tracer());
        String atLimit = "a".repeat(mapper.smallTextMaxLength());
        String overLimit = atLimit + "b";

        MgwTextValue_T small = ((MgwBasicMsg_T) toAQ(textBody(atLimit)).getPayload()).getTextBody();
        AQMessage aq = toAQ(textBody(overLimit));
        MgwTextValue_T large = ((MgwBasicMsg_T) aq.getPayload()).getTextBody();

        assertEquals(atLimit, small.getSmallValue());
        assertNull(large.getSmallValue());
        assertNotNull(large.getLargeValue());
        assertEquals(overLimit, fromAQ(dequeued(aq)).getTextValue());
    }

    @Test
    void rawOver2000BytesGoesToBlob() throws Exception
    {
        MgwRawValue_T small = ((MgwBasicMsg_T) toAQ(rawBody(bytes(2000))).getPayload()).getRawBody();
        AQMessage aq = toAQ(rawBody(bytes(2001)));
        MgwRawValue_T large = ((MgwBasicMsg_T) aq.getPayload()).getRawBody();

        assertEquals(2000, small.getSmallValue().length);
        assertNull(large.getSmallValue());
        assertNotNull(large.getLargeValue());
        assertArrayEquals(bytes(2001), fromAQ(dequeued(aq)).getRawValue());
    }

    @Test
    void rawBodyBecomesBasicRawBody() throws Exception
    {
        MgwBasicMsg_T adt = (MgwBasicMsg_T) toAQ(new MgwRawBody(new byte[] {5})).getPayload();

        assertArrayEquals(new byte[] {5}, adt.getRawBody().getSmallValue());
        assertNull(adt.getTextBody());
        assertNull(adt.getHeader());
    }

    @Test
    void rvBodyIsRefusedWith724() throws Exception
    {
        MgwRvBody rv = new MgwRvBody("SUBJ", null, null, null, null, new ArrayList());

        GatewayException e = assertThrows(GatewayException.class, () -> toAQ(rv));
        assertEquals(724, e.getCode());
    }

    @Test
    void smallAndLargeValueTogetherAreRefusedWith727() throws Exception
    {
        CLOB clob = CLOB.createTemporary(conn(), true, CLOB.DURATION_SESSION);
        clob.putString(1, "large");
        BLOB blob = BLOB.createTemporary(conn(), true, BLOB.DURATION_SESSION);
        blob.putBytes(1, new byte[] {1});
        MgwBasicMsg_T text = new MgwBasicMsg_T(null, new MgwTextValue_T("small", clob), null);
        MgwBasicMsg_T raw = new MgwBasicMsg_T(null, null, new MgwRawValue_T(new byte[] {2}, blob));

        MessageException et = assertThrows(MessageException.class,
                                           () -> fromAQ(new AQMessage(dequeuedProps(), text)));
        MessageException er = assertThrows(MessageException.class,
                                           () -> fromAQ(new AQMessage(dequeuedProps(), raw)));
        assertEquals(727, et.getCode());
        assertEquals(727, er.getCode());
    }

    @Test
    void headerElementOfUnknownTypeIsRefusedWith730() throws Exception
    {
        MgwNameValue_T nv = new MgwNameValue_T("X", 99, 1, null, null, null, null);
        MgwBasicMsg_T adt = new MgwBasicMsg_T(new MgwNameValueArray_T(new MgwNameValue_T[] {nv}),
                                              null, null);

        MessageException e = assertThrows(MessageException.class,
                                          () -> fromAQ(new AQMessage(dequeuedProps(), adt)));
        assertEquals(730, e.getCode());
    }
}

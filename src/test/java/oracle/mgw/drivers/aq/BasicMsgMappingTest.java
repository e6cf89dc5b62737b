/*
 * Tests how gateway bodies map to and from the basic AQ object payload. toAQ runs the producer
 * mapper over a message from AQMappingSupport, and fromAQ runs the consumer mapper and unwraps the
 * basic body. Round trips first pass the producer output through dequeued, which converts
 * properties and payload through their database STRUCT values and sets the message id. The tests
 * fix the sizes at which text and raw values leave the small inline slot for a LOB. They also fix
 * the error codes for refused body types and for values that fill both slots.
 */
package oracle.mgw.drivers.aq;

import static oracle.mgw.drivers.aq.AQMappingSupport.bytes;
import static oracle.mgw.drivers.aq.AQMappingSupport.dequeued;
import static oracle.mgw.drivers.aq.AQMappingSupport.dequeuedProps;
import static oracle.mgw.drivers.aq.AQMappingSupport.message;
import static oracle.mgw.drivers.aq.AQMappingSupport.tracer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MsgBody;
import oracle.mgw.drivers.aq.sqlj.MgwBasicMsg_T;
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
        return new MapProducerMsg_MgwBasicMsg(null, tracer()).mapMessage(message(body));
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
    void textOverSmallTextMaxLengthGoesToClob() throws Exception
    {
        MapProducerMsg_MgwBasicMsg mapper = new MapProducerMsg_MgwBasicMsg(null, tracer());
        // The limit is read from the mapper itself. A string of exactly that length must stay
        // inline, and one character more must move to the CLOB.
        String atLimit = "a".repeat(mapper.smallTextMaxLength());
        String overLimit = atLimit + "b";

        MgwTextValue_T small = ((MgwBasicMsg_T) toAQ(textBody(atLimit)).getPayload()).getTextBody();
        AQMessage aq = toAQ(textBody(overLimit));
        MgwTextValue_T large = ((MgwBasicMsg_T) aq.getPayload()).getTextBody();

        assertEquals(atLimit, small.getSmallValue());
        assertNull(large.getSmallValue());
        assertNotNull(large.getLargeValue());
        // The over-limit text must come back whole after its trip through the CLOB.
        assertEquals(overLimit, fromAQ(dequeued(aq)).getTextValue());
    }

    @Test
    void rawOver2000BytesGoesToBlob() throws Exception
    {
        // Raw values have a fixed limit: 2000 bytes stay in the small slot, and 2001 bytes move to
        // the BLOB, leaving the small slot null.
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
        // A plain raw body, not a basic body, is still accepted and lands in the raw slot, with
        // text and header left null.
        MgwBasicMsg_T adt = (MgwBasicMsg_T) toAQ(new MgwRawBody(new byte[] {5})).getPayload();

        assertArrayEquals(new byte[] {5}, adt.getRawBody().getSmallValue());
        assertNull(adt.getTextBody());
        assertNull(adt.getHeader());
    }

    @Test
    void rvBodyIsRefusedWith724() throws Exception
    {
        // The producer refuses a Rendezvous body with gateway code 724; the empty field list and
        // the subject play no part in the refusal.
        MgwRvBody rv = new MgwRvBody("SUBJ", null, null, null, null, new ArrayList());

        GatewayException e = assertThrows(GatewayException.class, () -> toAQ(rv));
        assertEquals(724, e.getCode());
    }

    @Test
    void smallAndLargeValueTogetherAreRefusedWith727() throws Exception
    {
        // The LOBs give each value ADT a large value beside its small one. The consumer must
        // refuse that pairing with message code 727, for text and raw alike.
        CLOB clob = CLOB.createTemporary(null, true, CLOB.DURATION_SESSION);
        clob.putString(1, "large");
        BLOB blob = BLOB.createTemporary(null, true, BLOB.DURATION_SESSION);
        blob.putBytes(1, new byte[] {1});
        MgwBasicMsg_T text = new MgwBasicMsg_T(null, new MgwTextValue_T("small", clob), null);
        MgwBasicMsg_T raw = new MgwBasicMsg_T(null, null, new MgwRawValue_T(new byte[] {2}, blob));

        // dequeuedProps supplies ordinary properties, so only the payload can cause the refusal.
        MessageException et = assertThrows(MessageException.class,
                                           () -> fromAQ(new AQMessage(dequeuedProps(), text)));
        MessageException er = assertThrows(MessageException.class,
                                           () -> fromAQ(new AQMessage(dequeuedProps(), raw)));
        assertEquals(727, et.getCode());
        assertEquals(727, er.getCode());
    }
}

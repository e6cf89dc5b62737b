/*
 * Tests the producer mapper that turns gateway bodies into raw AQ payloads, using toAQ over a
 * message from AQMappingSupport. A raw body passes through up to a byte limit. A Rendezvous body
 * is accepted when it carries an opaque field named MGW_RAW_MSG, and any other body type is
 * refused.
 */
package oracle.mgw.drivers.aq;

import static oracle.mgw.drivers.aq.AQMappingSupport.bytes;
import static oracle.mgw.drivers.aq.AQMappingSupport.message;
import static oracle.mgw.drivers.aq.AQMappingSupport.tracer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MgwRvField;
import oracle.mgw.common.MsgBody;

import org.junit.jupiter.api.Test;

/** RAW payloads from gateway bodies: MapProducerMsg_RAW. */
class RawMappingTest
{
    private static AQMessage toAQ(MsgBody body) throws Exception
    {
        return new MapProducerMsg_RAW(tracer()).mapMessage(message(body));
    }

    private static MgwRvBody rvBody(MgwRvField field)
    {
        ArrayList fields = new ArrayList();
        fields.add(field);
        return new MgwRvBody("SUBJ", null, null, null, null, fields);
    }

    @Test
    void payloadOver32767BytesIsRefusedWith726() throws Exception
    {
        // 32767 bytes is accepted with its length unchanged, and one byte more gives message code
        // 726.
        assertEquals(32767, ((byte[]) toAQ(new MgwRawBody(bytes(32767))).getPayload()).length);

        MessageException e = assertThrows(MessageException.class,
                                          () -> toAQ(new MgwRawBody(bytes(32768))));
        assertEquals(726, e.getCode());
    }

    @Test
    void rvFieldMgwRawMsgBecomesRawPayload() throws Exception
    {
        MgwRvField field = new MgwRvField("MGW_RAW_MSG", 0, MgwRvField.RVTY_OPAQUE, new byte[] {9, 8});

        assertArrayEquals(new byte[] {9, 8}, (byte[]) toAQ(rvBody(field)).getPayload());
    }

    @Test
    void rvBodyWithoutAnOpaqueMgwRawMsgIsRefusedWith731() throws Exception
    {
        MgwRvField other = new MgwRvField("OTHER", 0, MgwRvField.RVTY_OPAQUE, new byte[] {1});
        MgwRvField text = new MgwRvField("MGW_RAW_MSG", 0, MgwRvField.RVTY_STRING, "x");

        // A wrong name with the right type and the right name with a string type must both give
        // 731, so both the name and the type are checked.
        assertEquals(731, assertThrows(MessageException.class, () -> toAQ(rvBody(other))).getCode());
        assertEquals(731, assertThrows(MessageException.class, () -> toAQ(rvBody(text))).getCode());
    }

    @Test
    void otherBodyIsRefusedWith724() throws Exception
    {
        // The lambda implements MsgBody with a method returning 0, giving a body of no known kind;
        // the producer refuses it with gateway code 724.
        MsgBody other = () -> 0;

        GatewayException e = assertThrows(GatewayException.class, () -> toAQ(other));
        assertEquals(724, e.getCode());
    }
}

/*
 * Tests mapping in both directions between Rendezvous bodies and the TIB/Rendezvous AQ object
 * payload. body() always wraps the given fields with subject A.B, reply subject REPLY, time limit
 * 2.5, sender name sender and sequence number 7. adtField reads one field of the produced ADT.
 * valueBack maps the message back through dequeued and returns one field's value. The tests fix
 * which ADT slot each field type code fills, check that values return in their original Java type,
 * and cover how large text and raw values move into numbered CLOB and BLOB slots.
 */
package oracle.mgw.drivers.aq;

import static oracle.mgw.drivers.aq.AQMappingSupport.bytes;
import static oracle.mgw.drivers.aq.AQMappingSupport.dequeued;
import static oracle.mgw.drivers.aq.AQMappingSupport.message;
import static oracle.mgw.drivers.aq.AQMappingSupport.tracer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MgwRvField;
import oracle.mgw.drivers.aq.sqlj.MgwTibrvIField_T;
import oracle.mgw.drivers.aq.sqlj.MgwTibrvMsg_T;

import org.junit.jupiter.api.Test;

/**
 * SYS.MGW_TIBRV_MSG_T payloads and Rendezvous bodies: MapProducerMsg_MgwTibrvMsg and
 * MapConsumerMsg_MgwTibrvMsg.
 */
class TibrvMsgMappingTest
{
    private static AQMessage toAQ(MgwRvBody body) throws Exception
    {
        return new MapProducerMsg_MgwTibrvMsg(null, tracer()).mapMessage(message(body));
    }

    private static MgwRvBody fromAQ(AQMessage aq) throws Exception
    {
        return (MgwRvBody) new MapConsumerMsg_MgwTibrvMsg(tracer()).mapMessage(aq).getMsgBody();
    }

    /**
     * A raw ArrayList keeps the fields in argument order, and the tests rely on that order when
     * they index fields on the way back.
     */
    private static MgwRvBody body(MgwRvField... fields)
    {
        ArrayList list = new ArrayList();
        for (MgwRvField f : fields)
            list.add(f);
        return new MgwRvBody("A.B", "REPLY", Double.valueOf(2.5), "sender", Long.valueOf(7), list);
    }

    private static MgwTibrvIField_T adtField(AQMessage aq, int i) throws Exception
    {
        return ((MgwTibrvMsg_T) aq.getPayload()).getFields().getArray()[i];
    }

    private static Object valueBack(AQMessage aq, int i) throws Exception
    {
        return ((MgwRvField) fromAQ(dequeued(aq)).getRvFields().get(i)).getValue();
    }

    @Test
    void subjectsAndCertifiedDataGoAndComeBack() throws Exception
    {
        AQMessage aq = toAQ(body());
        MgwTibrvMsg_T adt = (MgwTibrvMsg_T) aq.getPayload();
        assertEquals("A.B", adt.getSendSubject());
        // The Double time limit 2.5 is held as a BigDecimal in the ADT and must return as a
        // Double.
        assertEquals(new BigDecimal("2.5"), adt.getCmTimeLimit());

        MgwRvBody back = fromAQ(dequeued(aq));
        assertEquals("A.B", back.getSendSubject());
        assertEquals("REPLY", back.getReplySubject());
        assertEquals(Double.valueOf(2.5), back.getCmTimeLimit());
        assertEquals("sender", back.getCmSenderName());
        assertEquals(Long.valueOf(7), back.getCmSequenceNumber());
        // A body with no fields maps back to an empty list, not null, since size() is called on
        // it.
        assertEquals(0, back.getRvFields().size());
    }

    @Test
    void scalarNumbersGoToNumberValueAndComeBackInTheirType() throws Exception
    {
        Object[] values = {Boolean.TRUE, Float.valueOf(0.1f), Double.valueOf(-2.25), Byte.valueOf((byte) -8),
                           Short.valueOf((short) 300), Integer.valueOf(70000), Long.valueOf(1L << 40),
                           Integer.valueOf(8080)};
        // Each type code is paired with the value at the same index. Field i gets name Fi and id
        // i+1, so name, id and type can all be checked by position after the round trip.
        int[] types = {1, 2, 3, 4, 5, 6, 7, 9};
        MgwRvField[] fields = new MgwRvField[types.length];
        for (int i = 0; i < types.length; i++)
            fields[i] = new MgwRvField("F" + i, i + 1, types[i], values[i]);

        AQMessage aq = toAQ(body(fields));

        // Boolean true is stored as the number 1, and 2^40 (1099511627776) must be stored exactly
        // in the number value.
        assertEquals(BigDecimal.ONE, adtField(aq, 0).getNumberValue());
        assertEquals(new BigDecimal(1L << 40), adtField(aq, 6).getNumberValue());
        MgwRvBody back = fromAQ(dequeued(aq));
        for (int i = 0; i < types.length; i++)
        {
            MgwRvField f = (MgwRvField) back.getRvFields().get(i);
            assertEquals("F" + i, f.getName());
            assertEquals(i + 1, f.getId());
            assertEquals(types[i], f.getType());
            // assertEquals on boxed values means each must return in the same wrapper class, e.g.
            // Byte -8 and not Integer -8, so the type code alone must choose the Java type.
            assertEquals(values[i], f.getValue());
        }
    }

    @Test
    void textDateAndRawFieldsUseTheirSlots() throws Exception
    {
        Timestamp ts = Timestamp.valueOf("2024-01-02 03:04:05");
        AQMessage aq = toAQ(body(new MgwRvField("ip", 0, 8, "10.0.0.1"),
                                 new MgwRvField("s", 0, 18, "text"),
                                 new MgwRvField("d", 0, 10, ts),
                                 new MgwRvField("o", 0, 17, new byte[] {1}),
                                 new MgwRvField("x", 0, 19, new byte[] {2})));

        // Codes 8 and 18 both use the text slot, 10 the date slot and 17 the raw slot. Code 19 is
        // only checked on the way back.
        assertEquals("10.0.0.1", adtField(aq, 0).getTextValue());
        assertEquals("text", adtField(aq, 1).getTextValue());
        assertEquals(ts, adtField(aq, 2).getDateValue());
        assertArrayEquals(new byte[] {1}, adtField(aq, 3).getRawValue());
        assertEquals("10.0.0.1", valueBack(aq, 0));
        assertEquals("text", valueBack(aq, 1));
        assertEquals(ts, valueBack(aq, 2));
        assertArrayEquals(new byte[] {1}, (byte[]) valueBack(aq, 3));
        assertArrayEquals(new byte[] {2}, (byte[]) valueBack(aq, 4));
    }

    @Test
    void arrayFieldsGoToNumberArraysAndComeBackInTheirType() throws Exception
    {
        AQMessage aq = toAQ(body(new MgwRvField("f32", 0, 11, new float[] {0.5f, -1f}),
                                 new MgwRvField("f64", 0, 12, new double[] {1.25}),
                                 new MgwRvField("i8", 0, 13, new byte[] {-1, 2}),
                                 new MgwRvField("i16", 0, 14, new short[] {300}),
                                 new MgwRvField("i32", 0, 15, new int[] {1, 2, 3}),
                                 new MgwRvField("i64", 0, 16, new long[] {1L << 50})));

        // Three ints give a number array of length 3. The other arrays are checked only after the
        // round trip, where each must return as its own primitive array type.
        assertEquals(3, adtField(aq, 4).getNumberArrayValue().length());
        MgwRvBody back = fromAQ(dequeued(aq));
        assertArrayEquals(new float[] {0.5f, -1f}, (float[]) ((MgwRvField) back.getRvFields().get(0)).getValue());
        assertArrayEquals(new double[] {1.25}, (double[]) ((MgwRvField) back.getRvFields().get(1)).getValue());
        assertArrayEquals(new byte[] {-1, 2}, (byte[]) ((MgwRvField) back.getRvFields().get(2)).getValue());
        assertArrayEquals(new short[] {300}, (short[]) ((MgwRvField) back.getRvFields().get(3)).getValue());
        assertArrayEquals(new int[] {1, 2, 3}, (int[]) ((MgwRvField) back.getRvFields().get(4)).getValue());
        assertArrayEquals(new long[] {1L << 50}, (long[]) ((MgwRvField) back.getRvFields().get(5)).getValue());
    }

    @Test
    void largeTextAndRawGoToLobSlots() throws Exception
    {
        String longText =
            "t".repeat(new MapProducerMsg_MgwTibrvMsg(null, tracer()).smallTextMaxLength() + 1);
        AQMessage aq = toAQ(body(new MgwRvField("small", 0, 17, bytes(2000)),
                                 new MgwRvField("big", 0, 17, bytes(2001)),
                                 new MgwRvField("long", 0, 18, longText)));
        MgwTibrvMsg_T adt = (MgwTibrvMsg_T) aq.getPayload();

        // 2000 raw bytes stay inline with no BLOB index, while 2001 bytes go to BLOB slot 1 and
        // leave the raw value null. Text one character over the limit goes to CLOB slot 1, so the
        // CLOB and BLOB indexes are counted apart and each starts at 1.
        assertNull(adtField(aq, 0).getBlobIndex());
        assertNull(adtField(aq, 1).getRawValue());
        assertEquals(Integer.valueOf(1), adtField(aq, 1).getBlobIndex());
        assertNotNull(adt.getBlobData1());
        assertNull(adtField(aq, 2).getTextValue());
        assertEquals(Integer.valueOf(1), adtField(aq, 2).getClobIndex());
        assertNotNull(adt.getClobData1());

        assertArrayEquals(bytes(2000), (byte[]) valueBack(aq, 0));
        assertArrayEquals(bytes(2001), (byte[]) valueBack(aq, 1));
        assertEquals(longText, valueBack(aq, 2));
    }

    @Test
    void aFourthLargeRawFieldIsRefusedWith728() throws Exception
    {
        // Four 2001-byte raw fields, mixing codes 17 and 19, must be refused with message code
        // 728, while a single such field maps without error in the test above.
        MgwRvBody rv = body(new MgwRvField("a", 0, 17, bytes(2001)), new MgwRvField("b", 0, 19, bytes(2001)),
                            new MgwRvField("c", 0, 17, bytes(2001)), new MgwRvField("d", 0, 17, bytes(2001)));

        MessageException e = assertThrows(MessageException.class, () -> toAQ(rv));
        assertEquals(728, e.getCode());
    }

    @Test
    void aFourthLargeTextFieldIsRefusedWith729() throws Exception
    {
        String longText =
            "t".repeat(new MapProducerMsg_MgwTibrvMsg(null, tracer()).smallTextMaxLength() + 1);
        // Four over-limit text fields give 729, a code separate from the raw case.
        MgwRvBody rv = body(new MgwRvField("a", 0, 18, longText), new MgwRvField("b", 0, 18, longText),
                            new MgwRvField("c", 0, 18, longText), new MgwRvField("d", 0, 18, longText));

        MessageException e = assertThrows(MessageException.class, () -> toAQ(rv));
        assertEquals(729, e.getCode());
    }

    @Test
    void rawBodyIsRefusedWith724() throws Exception
    {
        // A raw body does not map to this payload type and gets gateway code 724, the same code
        // the other producers give for a body type they refuse.
        GatewayException e = assertThrows(GatewayException.class,
            () -> new MapProducerMsg_MgwTibrvMsg(null, tracer()).mapMessage(message(new MgwRawBody(new byte[] {1}))));
        assertEquals(724, e.getCode());
    }
}

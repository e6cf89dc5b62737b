package oracle.mgw.drivers.mq;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** MQ message ids built apart from the same bytes are one key. */
class MQMessageIDTest
{
    @Test
    void equalIdsAreOneKey() throws Exception
    {
        HashSet ids = new HashSet();
        ids.add(new MQMessageID(new byte[] {1, 2, (byte) 0xFF}));
        assertTrue(ids.contains(new MQMessageID("0102FF")));
    }
}

package oracle.mgw.drivers.rv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** Rendezvous message ids rebuilt from the same bytes are one key. */
class RVMessageIDTest
{
    @Test
    void equalIdsAreOneKey() throws Exception
    {
        byte[] bytes = RVMessageID.nextMessageID().getIDAsBytes();
        HashSet ids = new HashSet();
        ids.add(RVMessageID.makeRVMsgID(bytes));
        assertTrue(ids.contains(RVMessageID.makeRVMsgID(bytes)));
    }
}

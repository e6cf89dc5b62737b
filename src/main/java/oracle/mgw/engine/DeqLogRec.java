/*
 * Builds a dequeue log record for a set of messages and turns it into bytes for a LogMessage
 * tagged with the record's guid. The constructor copies the messages' ids and persistence flags;
 * toBytes writes them after the base record fields, and toString shows the same data as text.
 */
package oracle.mgw.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;

class DeqLogRec extends LogRec
{

    protected int msgCount;
    protected MessageID msgids[];
    protected boolean[] isPers;


    // copies the first count message ids and persistence flags
    protected DeqLogRec(String id, String guid, long no, int count, MessageID ids[], 
                        boolean[] isPers, int type)
    {
        super(id, guid, no);
        msgCount = count;

        // The caller's arrays must hold at least count entries. The record keeps its own arrays,
        // so the caller can reuse theirs, but the MessageID objects are shared.
        msgids = new MessageID[msgCount];
        this.isPers = new boolean[msgCount];

        for (int i = 0; i < msgCount; i ++)
        {
            msgids[i] = ids[i];
            this.isPers[i] = isPers[i];
        }

        logtype = type;
    }

    protected LogMessage toLogMessage() throws GatewayException
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);       
            toBytes(dos);
            dos.flush();
            return new LogMessage(baos.toByteArray(), logguid);
        }
        catch (IOException ioe)
        {
            throw MgwUtil.GatewayException(ioe, 200, "fails to covert a dequeue log record to bytes.");            
        }
   }
    


    protected void toBytes(DataOutputStream out) throws IOException
    {
        super.toBytes(out);

        // Field order is base fields, type, count, then one entry per message; a reader must read
        // them back in this order.
        out.writeInt(logtype);

        out.writeInt(msgCount);

        for (int i = 0; i < msgCount; i++)
        {
            // Each message is written as its id length, the id bytes and a persistence byte, so a
            // 16-byte id takes 4 + 16 + 1 = 21 bytes.
            byte[] mid = msgids[i].getIDAsBytes();
            out.writeInt(mid.length);
            out.write(msgids[i].getIDAsBytes());
            out.writeBoolean(isPers[i]);
        }
    }
    
    public String toString()
    {
        String res = super.toString() +
            "      NumMsgs=" + msgCount + "\n";

        for (int i = 0; i < msgCount; i++)
            res = res +
                "      " + msgids[i].getIDAsString() + "  " + isPers[i] + "\n";

        return res;
    }
     
}

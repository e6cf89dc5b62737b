/*
 * Enqueue log record holding a processed-message count and a growable array of message IDs, and
 * turning itself into a LogMessage for the log. toLogMessage runs toBytes into an in-memory buffer
 * and wraps the bytes with the record's logguid; incExMsgsCount appends IDs one at a time.
 */
package oracle.mgw.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;

/**
 * Log Record for Enqueue operations.
 */

class EnqLogRec extends LogRec
{
    protected int numMsgEnqed;
    protected int msgidCount;
    protected MessageID msgids[];
 
    protected EnqLogRec(String pid, String guid, long no, int nmsgs,
                        int count, MessageID mids[], int type)
    {
        super(pid, guid, no);
        numMsgEnqed = nmsgs;        
        msgidCount = count;
        // Copies only the first count entries of mids, so mids must hold at least that many.
        msgids = new MessageID[ msgidCount ];
        for ( int i = 0; i < msgidCount; i++ )
        {
            msgids[i] = mids[i];
        }
        logtype = type;
    }
    
    protected LogMessage toLogMessage()
        throws GatewayException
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
            // The IOException is wrapped as a GatewayException with its cause kept.
            throw MgwUtil.GatewayException(ioe, 200, 
                  "fails to covert an enqueue log record to bytes.");
        }
    }
    
    protected void toBytes(DataOutputStream out)
        throws IOException
    {
        // Layout is the parent fields, then logtype, the ID count, and each ID as a length
        // followed by its bytes; numMsgEnqed is not written.
        super.toBytes(out);
        out.writeInt(logtype);        
        out.writeInt(msgidCount);
        for ( int i = 0; i < msgidCount; i++ )
        {            
            byte mid[] = msgids[i].getIDAsBytes();
            // The length prefix lets a reader split the variable-length IDs.
            out.writeInt(mid.length);
            out.write(msgids[i].getIDAsBytes());
        }
    }

    protected void incProcessedCount()
    {
        numMsgEnqed++;
    }
    
    protected void incExMsgsCount(MessageID newExMsgId)
    {
        // Each call copies into a new array one larger: with two IDs, a three-slot array gets the
        // old two and the new ID at index 2.
        msgidCount++;
        MessageID[] oldIds = msgids;
        msgids = new MessageID[msgidCount];
        for (int i =0; i < msgidCount-1; i++)
        {
            msgids[i] = oldIds[i];
        }
        msgids[msgidCount-1] = newExMsgId;
    }
    
    public String toString()
    {
        String res = super.toString() + "      NumMsgEnqed="+numMsgEnqed + 
                        "      NumExqMsgs="+msgidCount + "\n";
        for ( int i = 0; i < msgidCount; i++ )
        {
           res += "      " + msgids[i].getIDAsString() + "\n";
        }
        
        return res;
    }
    
}

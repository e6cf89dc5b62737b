/*
 * Tracks the messages seen again after dequeue, keyed by their message ID string, together with an
 * ordered list of the dequeue log records that carried them. addDupMsg stores each message and
 * appends its log record only when that record's sequence number equals or directly follows the
 * last one listed. removeDupMsgsNReqs later drops every listed record up to a given sequence
 * number, along with its messages, and returns their log identifiers. clear empties both
 * collections together.
 */
package oracle.mgw.engine;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.mgw.common.FatalException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;

public class DupData
{
    private HashMap m_msgs;
    private ArrayList m_reqs;
    
    public DupData()
    {
        m_msgs = new HashMap();
        m_reqs = new ArrayList();
    }
    
    protected void clear()
    {
       m_msgs.clear();
       m_reqs.clear();
    }
    
    protected void addDupMsg(DeqLogRec logrec, int index, int action, MessageID exLogMsgid)
                             throws FatalException
    {
        DupMsg dmsg = new DupMsg(logrec, index, action);
        // Keyed by the ID string so getDupMsg can find it with the same string; a repeated ID
        // replaces the earlier entry.
        m_msgs.put(logrec.msgids[index].getIDAsString(), dmsg);
        int tsize = m_reqs.size();
        DeqLogNExLog dlog;
        if (tsize > 0)
        {
            dlog = (DeqLogNExLog)m_reqs.get(tsize-1);
            // With the last listed seqno 7, a record numbered 8 is appended, 7 only updates the
            // exception log id, and any other number is fatal.
            if (dlog.de_seqno == logrec.logseqNo - 1)
            {
                m_reqs.add(new DeqLogNExLog(logrec.logseqNo, logrec, exLogMsgid));
            }
            else if (dlog.de_seqno == logrec.logseqNo)
            {
               // same log record: record the exception log id if not set yet
               if (exLogMsgid != null)
               {
                   // Only the first non-null exception log id is kept for a record; later ones are
                   // ignored.
                   if (dlog.de_exlogid == null)
                   {
                       dlog.de_exlogid = exLogMsgid;
                       m_reqs.set(tsize-1, dlog);
                   }
               }
            }
            else
            {
                // this should not happen
                throw MgwUtil.FatalException(null, 201,  
                                             "dequeue logrec out of order in addDupMsg.");
            }
        }
        else
        {
            m_reqs.add(new DeqLogNExLog(logrec.logseqNo, logrec, exLogMsgid));
        }
        
        return;
    }
    
    protected int numDupReqs() 
    {
        return m_reqs.size();
    }
    
    protected int numDupMsgs() 
    {
        return m_msgs.size();
    }
    
    protected DupMsg getDupMsg(MessageID msgid)
    {
        return (DupMsg) m_msgs.get(msgid.getIDAsString());
    }
    
    protected LogId[] removeDupMsgsNReqs(long lastSeqno)
    {
        int count = 0;
        DeqLogNExLog dlog;
        // Sized for every listed request; the loop may stop early, so the result is trimmed to
        // count below.
        LogId[] arr = new LogId[m_reqs.size()];
        
        while (!m_reqs.isEmpty())
        {
            dlog = (DeqLogNExLog) m_reqs.get(0);
            // Stops at the first larger seqno because addDupMsg keeps the list ascending; with
            // seqnos 3, 4, 5 and lastSeqno 4, two LogIds return and 5 stays.
            if (dlog.de_seqno <= lastSeqno)
            {
                DeqLogRec lrec = dlog.de_deqlog;
                for (int i = 0; i < lrec.msgCount; i++)
                {
                    m_msgs.remove(lrec.msgids[i].getIDAsString());
                }
                m_reqs.remove(0);
                arr[count++] = new LogId(lrec.logseqNo, lrec.logmsgid, dlog.de_exlogid);
            }
            else
            {
                break;
            }
        }
        
        LogId[] ret = new LogId[count];
        for (int i = 0; i < count; i++)
        {
            ret[i] = arr[i];
        }
        
        return ret;
    }
    
    class DeqLogNExLog
    {
        long de_seqno;
        DeqLogRec de_deqlog;
        MessageID de_exlogid;
        
        DeqLogNExLog(long sno, DeqLogRec drec, MessageID eid)
        {
            de_seqno = sno;
            de_deqlog = drec;
            de_exlogid = eid;
        }
    }

}

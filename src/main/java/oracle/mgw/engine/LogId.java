package oracle.mgw.engine;

import oracle.mgw.common.MessageID;

/**
 * The log messages of one request: its dequeue log and, if one was written, its exception log.
 */
class LogId
{
    long m_seqno;
    MessageID m_deqLogMsgid;
    MessageID m_exqLogMsgid;

    LogId(long seqno, MessageID deqLogMsgid, MessageID exqLogMsgid)
    {
        m_seqno = seqno;
        m_deqLogMsgid = deqLogMsgid;
        m_exqLogMsgid = exqLogMsgid;
    }
}

package oracle.mgw.engine;

/**
 * A message of a dequeue log record that may be met again in the source. Action 1 moves it to
 * the exception queue, action 2 removes it. m_isLast marks the last message of its record.
 */
class DupMsg
{
    int m_action;
    long m_seqno;
    boolean m_isLast;

    DupMsg(DeqLogRec logrec, int index, int action)
    {
        m_action = action;
        m_seqno = logrec.logseqNo;
        m_isLast = (index == logrec.msgCount - 1);
    }
}

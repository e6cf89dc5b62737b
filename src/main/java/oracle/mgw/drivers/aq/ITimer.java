package oracle.mgw.drivers.aq;

/**
 * Timer.
 *
 * <p>
 * Support multiple "marks" and "store"
 * each time event.  Store supports user supplied comments.
 *
 */

public class ITimer
{
    /** default max events value */
    public static int DEFAULT_MAX_EVENTS = 15;


    /**
     * Constructor - default max events.
     */
    public ITimer()
    {
        // By default the first 15 events are kept.
        this(DEFAULT_MAX_EVENTS);
    }



    /**
     * Constructor - given max events.
     */
    public ITimer(int maxEvents)
    {
        initEvents(maxEvents);
    }



    /**
     * Record start time.
     */
    public void start(String comment)
    {
        m_startTime = System.currentTimeMillis();
        // start, stop and mark are all stored as events while there is room, in the order they are
        // called.
        markIt(m_startTime, comment);
    }


    /**
     * Record stop time.
     */
    public void stop(String comment)
    {
        m_stopTime = System.currentTimeMillis();
        markIt(m_stopTime, comment);
    }


    /**
     * Record and store in-between times (events).
     */
    public void mark(String comment)
    {
        m_lastMark = System.currentTimeMillis();
        markIt(m_lastMark, comment);
    }


    /**
     * Get start time.
     */
    public long getStartTime()
    {
        return m_startTime;
    }


    /**
     * Get stop time.
     */
    public long getStopTime()
    {
        return m_stopTime;
    }


    /**
     * Get last mark time.
     */
    public long getLastMarkTime()
    {
        return m_lastMark;
    }


    /**
     * Get list of all event times.
     */
    public long[] getEventTimes()
    {
        // This returns the internal array, not a copy. Its length is the maximum event count and
        // only the first recorded entries are valid. It is null when the maximum is 0.
        return m_eventTime;
    }



    /**
     * Returns total time in milliseconds from start to stop
     * using last measure on stop.
     */
    public long totalTime()
    {
        // This is meaningful only after both start and stop. Before stop, m_stopTime is 0 and the
        // result is negative.
        return (m_stopTime - m_startTime);
    }


    /**
     * Returns total time in milliseconds since start.
     */
    public long sinceStart()
    {
        return (System.currentTimeMillis() - m_startTime);
    }


    /**
     * Returns total time in milliseconds since last mark.
     */
    public long sinceMark()
    {
        return (System.currentTimeMillis() - m_lastMark);
    }



    /**
     * Initialize all stored event times.
     *
     * Note: IllegalArgumentException thrown if maxEvents < 0.
     */
    protected void initEvents(int maxEvents)
    {
        if (maxEvents < 0)
            throw new IllegalArgumentException();

        // A maximum of 0 is allowed and leaves both arrays null. markIt then records nothing,
        // because 0 < 0 is false.
        m_eventTime = null;
        m_eventComment = null;

        if (maxEvents > 0)
        {
            m_eventTime = new long[maxEvents];
            m_eventComment = new String[maxEvents];
        }

        m_maxEvents = maxEvents;
        m_eventCount = 0;
    }


    /**
     * Clear all stored event times.
     */
    public void clearEvents()
    {
        // The capacity is kept and the count is reset. Start, stop and last-mark times are not
        // cleared.
        initEvents(m_maxEvents);
    }


    /**
     * Record in-between time/event.
     * Note that only 'm_maxEvents' will be recorded
     */
    protected void markIt(long time, String comment)
    {
        // Once capacity is reached, further events are dropped and the earliest ones are kept.
        if (m_eventCount < m_maxEvents)
        {
            m_eventTime[m_eventCount] = time;
            m_eventComment[m_eventCount] = comment;
            m_eventCount++;
        }
    }



    /**
     * Return list of stored events as formatted String.
     */
    public String eventsToString()
    {
        // This returns null when capacity is 0, but an empty string when there is capacity and no
        // events have been recorded.
        if (0 == m_maxEvents) return null;

        long       firstTime = 0;
        long       prevTime  = 0;
        long       markTime  = 0;
        StringBuffer    sb = new StringBuffer(500);


        for (int i = 0; i < m_eventCount; i++)
        {
            markTime = m_eventTime[i];

            // Example: events at 1000, 1250 and 1600 ms give sinceFirst 0, 250, 600 and sincePrev
            // 0, 250, 350.
            if (0 == i)
            {
                firstTime = markTime;    // first event
                prevTime  = markTime;
            }

            sb.append(new StringBuffer().append(i).append(": ").toString());
            sb.append(new StringBuffer().append("sinceFirst: ").
                      append(markTime - firstTime).toString());
            sb.append(new StringBuffer().append(", sincePrev: ").
                      append(markTime - prevTime).toString());

            // user comment
	    if (null != m_eventComment[i])
	        sb.append(new StringBuffer().append(" :: ").append(m_eventComment[i]).
                          toString());

            sb.append("\n");

            prevTime = markTime;     // time of prev event
        }

        return sb.toString();
    }




    // Attributes
    private long m_startTime;
    private long m_stopTime;
    private long m_lastMark;

    // internal: maintain list of event times
    private int  m_eventCount;
    private int  m_maxEvents;
    private long[]  m_eventTime;
    private String[] m_eventComment;
}



// end oracle/mgw/drivers/aq/ITimer.java

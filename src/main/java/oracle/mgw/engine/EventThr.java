package oracle.mgw.engine;

import oracle.mgw.common.Event;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;

/**
 * The Event Thread.
 * 
 * A thread that throws a periodic event to allow the event manager to take
 * service actions that are aperiodic in nature
 * 
 */

final class EventThr extends ManagedThr
{

	private Agent ev_agent;
	private MsgLinkMgr ev_linkMgr;
	private MgwLog ev_logger;
	private long ev_interval;
	private Object ev_sync;
	private static String FACILITY = "Engine";
	private static int COMPONENT = 0x10;

	protected EventThr(Agent agent)
	{
		super("Event");
		ev_agent = agent;
		ev_linkMgr = ev_agent.getLinkMgr();
		ev_logger = MgwLog.getMgwLogger();
		ev_interval = MgwConstants.eventInterval();
		// A non-positive interval is clamped to 0. Object.wait(0) waits until notified, so with 0
		// a new event fires only after a notify.
		if (ev_interval <= 0)
		{
			ev_interval = 0;
		}
		ev_sync = new Object();
	}

	protected void myRun()
	{
		if (ev_logger.isTRACE_LITE(COMPONENT))
		{
			ev_logger.trace(FACILITY, "Event interval " + ev_interval, MgwLog.TRACE_LITE, COMPONENT);
		}
		while (!getStop())
		{
			try
			{
				// yield to give other threads some opportunity to run.
				Thread.yield();

				// Trigger the event manager to process a periodic event
				Event event = new Event(1, "periodic", null);
				ev_linkMgr.handleEvent(event);
				synchronized (ev_sync)
				{
					try
					{
						// An interrupt only ends the wait early. The loop goes on to recheck
						// getStop.
						ev_sync.wait(ev_interval);
					}
					catch (InterruptedException ie)
					{}
				}
			}
			catch (RuntimeException re)
			{
				// Any runtime exception or Error shuts down the whole agent. The loop keeps going
				// until getStop reports true.
				ev_agent.shutdown(ev_logger.getMsg(3), re);
			}
			catch (Error ee)
			{
				ev_agent.shutdown(ev_logger.getMsg(3), ee);
			}
		}
	}

	protected void forceStop()
	{
		// Wakes the thread from its wait so it can recheck getStop without waiting out the
		// interval.
		synchronized (ev_sync)
		{
			ev_sync.notify();
		}
	}

}

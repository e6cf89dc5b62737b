package oracle.mgw.engine;

import oracle.mgw.admin.AdminMgr;
import oracle.mgw.admin.CmdNotifier;
import oracle.mgw.admin.ConfigNotifier;
import oracle.mgw.admin.DBConstants;
import oracle.mgw.admin.MgwAdminException;
import oracle.mgw.common.DBParams;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.EventHandler;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwThrWrap;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MgwVersion;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.SchParams;
import oracle.mgw.common.SubParams;
import oracle.mgw.common.ThrowableWrap;
import oracle.mgw.drivers.aq.AQLinkMgr;

/**
 * This class is the Mgw agent object which is instantiated by the main and 
 * controls the startup and shutdown of the entire agent.
 */

public class Agent implements EventHandler
{

    // * thread which handles events on the event queue 
    private EventThr  eventThr = null;

    // * thread to poll sources
    private PollingThr pollingThr = null;

    private ConfigNotifier configNotifier = null;
    
    private CmdNotifier cmdNotifier = null;
        
    private int    maxThreads;
    private int    maxMemory;
    private int    traceLevel;
    private int    heapSize;
    private String logFile;

    private String mgwguid;
    private String jobsid;
	
    private AdminMgr   admin_mgr;
    private MsgLinkMgr link_mgr;
    private DestMgr    dest_mgr;
    private JobMgr     job_mgr;
    private SchMgr     sch_mgr;
    private NotifHandler notifHandler ;
    private DBParams   dbparams;
    private Config     config;
    private Scheduler  scheduler;

    // worker threads, one per configured thread of the agent
    private Worker[] worker;

    private Object m_stop_lock = new Object();
    private boolean m_stop_flag = false;

    private static final String FACILITY = "Engine";
    private static final int COMPONENT = 16; // component id for tracing
    private MgwLog logger = null; // logging facility for this agent

    // agent return codes for exit
    private static final int STARTUP_EXIT       = -100;   // return due errors at startup
    private static final int ERROR_EXIT         = -101;   // return because of an unexpected error
    private static final int VERSION_EXIT       = -102;   // use incorrect version of MGW
    private static final int DBSHUTDOWN_EXIT    = -103;   // return because MGW was shut down from the database
    private static final int DBSHUTDOWN_ERR_EXIT= -104;   // return because MGW DB repository is no longer available
    private static final int ROGUE_EXIT         = -105;   // return because the agent was detected as a rogue agent
    private static final int BROKEN_EXIT        = -106;   // return because MGW agent is marked as BROKEN in DB repository
    private static final int NORMAL_EXIT        = 0;      // return code for normal exit
    public static final int VERSION             = 2;      // MGW engine version
    private byte[] m_exitSyncObj = new byte[0];
    /**
     * Stays ERROR_EXIT unless some path records a higher priority code through setExitValue. Any
     * exit that records no reason therefore reports an unexpected error.
     */
    private int m_exitValue = ERROR_EXIT;


    /** 
     * Constructor. Stores the database connection and logging parameters;
     * the agent components are set up in start().
     */
    public Agent(String dbname, String username, String passwd, int connType,
                 int logLevel, String logFile, int heapSize, String mgwguid, String jobsid) 
    {

        dbparams = new DBParams(dbname, username, passwd, connType);
        traceLevel = logLevel; 
        this.logFile = logFile; 
        this.heapSize = heapSize;
        this.mgwguid = mgwguid;
        this.jobsid = jobsid;
    }


    /**
     * Leaves mgwguid and jobsid null, so start() skips the guid check.
     */
    public Agent(String dbname, String username, String passwd, int connType,
                 int logLevel, String logFile, int heapSize) 
    {

        dbparams = new DBParams(dbname, username, passwd, connType);
        traceLevel = logLevel; 
        this.logFile = logFile; 
        this.heapSize = heapSize;
    }

    /**
     * Starts agent execution.
     */
    public int start()
    {          
        try
        {
            MgwThrWrap wrapper = new MgwThrWrap();
            ThrowableWrap.setWrapper(wrapper);
            MgwLog.createLogger(logFile, traceLevel, 
                                 0, wrapper);
            logger = MgwLog.getMgwLogger();
            logger.logMsg(FACILITY, 200,
                          "MGW Agent version: " + MgwVersion.getFullVersion());
            // create objects to manage resources of the running agent
            admin_mgr = new AdminMgr(dbparams, this);

            logger.logMsg(FACILITY, 200,
                          "MGW Component version: " + admin_mgr.getMgwComponentVersion());
            logger.logMsg(FACILITY, 200, 
                          new StringBuffer()
                          .append("MGW job number: ").append(admin_mgr.getMgwJob())
                          .append(", MGW job sid: ").append(jobsid)
                          .append(", MGW database instance: ")
                          .append(admin_mgr.getDbInst()).toString());
            if (logger.isTRACE_LITE(COMPONENT))
            {
                logger.trace(FACILITY, "MGW guid: " + mgwguid, MgwLog.TRACE_LITE, COMPONENT);
            }
            // The check runs only when a guid was passed in; the seven argument constructor leaves
            // it null. A mismatch throws a FatalException, which the Throwable handler below turns
            // into ERROR_EXIT.
            if (null != mgwguid)
            {
                if (!mgwguid.equals(admin_mgr.getMgwGuid()))
                {
                    throw MgwUtil.FatalException(null, 400, mgwguid,
                                                 admin_mgr.getMgwGuid());
                }
            }
            config = getConfiguration();

            logger.logMsg(FACILITY, 1);
                    
            initAgent();          
            // The running state is reported only after every component was created and started.
            admin_mgr.setAgentStateInfo(DBConstants.RUNNING, "");
            logger.logMsg(FACILITY, 2); 
            waitForEnd();
        }
        catch (MgwAdminException e)
        {
            // The logger is null when the failure happened before or inside logger creation.
            if (logger != null) logger.exception(FACILITY, e);
            // Only error types 1 and 2 change the exit value. Other admin errors leave whatever
            // was recorded, by default ERROR_EXIT.
            if (e.getErrorType() == MgwAdminException.ERROR_DB_SHUTDOWN)
            {
                setExitValue(DBSHUTDOWN_ERR_EXIT);
            }
            else if (e.getErrorType() == MgwAdminException.ERROR_BROKEN_AGENT)
            {
                setExitValue(BROKEN_EXIT);
            }
        }
        catch(Throwable e)
        {
            // The exit value is not touched here. A failure reports ERROR_EXIT unless a shutdown
            // request already recorded a code with higher priority.
            if (logger != null) logger.exception(FACILITY, e);
        }
        
        // stop all agent components
        shutdown();
        
        if (logger != null)
        {
            logger.trace(FACILITY, "Exiting with return code " + m_exitValue, MgwLog.TRACE_LITE, COMPONENT);
            logger.logMsg(FACILITY, 3);
        }
        // Runs after every logger use in this method, because the logger is destroyed here.
        MgwLog.destroyLogger();
        return (m_exitValue);
    }
	
    // get parameters for this agent and all the associated objects 
    // from the MGW repository
    // clean any left over commands and config change notifications

    private Config getConfiguration() throws MgwAdminException
    {
        Config cfg = null;

        // create the config change and command notifiers before locking the agent
        // config.
        cmdNotifier = new CmdNotifier(dbparams, this);
        configNotifier = new ConfigNotifier(dbparams, this);
        
        try
        {
            // Stale command and config change notifications are purged and the configuration is
            // read while the agent config is locked. Both notifiers must exist before the lock is
            // taken.
            admin_mgr.lockAgentConfig();

            cmdNotifier.purgeMessageSources();    // purge any change command notifications
            configNotifier.purgeMessageSources(); // purge any config change notifications

            admin_mgr.setAgentStateInfo(DBConstants.INITIALIZING, "Initializing");
            cfg = admin_mgr.getConfig();
        }
        finally
        {
            // Runs even when purging or reading the config throws, so the config lock is always
            // released.
            admin_mgr.unlockAgentConfig();
        }
        return(cfg);
    }

    // Implementation of EventHandler

    /** 
     * Event handler for local events. Events are currently ignored.
     */
    public void handleEvent(Event event) 
    {
    }


    // stop the agent
    
    private void shutdown()
    {
        if (logger != null) logger.logMsg(FACILITY, 25);
        
        // stop all threads running in the agent
        if (eventThr != null) eventThr.stopThread(100); 
        if (pollingThr != null) pollingThr.stopThread(100); 
        
        if (configNotifier != null) configNotifier.stopThread(100);
        if (cmdNotifier != null) cmdNotifier.stopThread(100);

        // stop scheduler
        if (scheduler != null) scheduler.shutdown(); 

        if (worker != null)
        {
            // worker has maxThreads entries when set by initAgent; it is null when initAgent
            // failed before creating the workers.
            for (int i = 0; i < maxThreads; i++)
            {
                if (worker[i] != null) worker[i].stopThread(100);
            }
        }
        
        // wait for each thread to complete before proceeding
        try 
        {
            // Every thread was told to stop above before any join, so they wind down in parallel.
            // Each join waits at most 10 seconds, which bounds the wait to about 10 s times (4 +
            // maxThreads).
            if (eventThr != null) 
            {
                eventThr.join(10000);
                if (logger != null && logger.isTRACE_LITE(COMPONENT))
                    logger.trace(FACILITY, "Event Handling thread completed", MgwLog.TRACE_LITE, COMPONENT); 
            }
            else
            {
                if (logger != null && logger.isTRACE_LITE(COMPONENT))
                logger.trace(FACILITY, "Event Handling thread did not start.", MgwLog.TRACE_LITE, COMPONENT); 
            }
            
            if (pollingThr != null) 
            {
                pollingThr.join(10000);
                if (logger != null && logger.isTRACE_LITE(COMPONENT))
                {
                    logger.trace(FACILITY, "Polling thread completed", MgwLog.TRACE_LITE, COMPONENT); 
                }
            }
            else
            {
                if (logger != null && logger.isTRACE_LITE(COMPONENT))
                {
                    logger.trace(FACILITY, "Polling thread did not start.", MgwLog.TRACE_LITE, COMPONENT);
                }
            }
            
            if (worker != null)
            {
                for (int i = 0; i < maxThreads; i++)
                {
                    if (worker[i] != null) 
                    {

                        worker[i].join(10000);
                        if (logger != null && logger.isTRACE_LITE(COMPONENT))
                        {
                            logger.trace(FACILITY, "worker" + i + " completed",
                                         MgwLog.TRACE_LITE, COMPONENT); 
                        }
                    }
                    else
                    {
                        if (logger != null && logger.isTRACE_LITE(COMPONENT))
                        {
                            logger.trace(FACILITY, "worker" + i + " did not start.", MgwLog.TRACE_LITE, COMPONENT);
                        }
                    }
                }
            }
            
            if (configNotifier != null) 
            {
                configNotifier.join(10000);
                if (logger != null && logger.isTRACE_LITE(COMPONENT))
                {
                    logger.trace(FACILITY, "config notifier thread completed", MgwLog.TRACE_LITE, COMPONENT);
                }
            }
            else
            {
                if (logger != null && logger.isTRACE_LITE(COMPONENT))
                {
                    logger.trace(FACILITY, "config notifier thread did not start.", MgwLog.TRACE_LITE, COMPONENT);
                }
            }
            if (cmdNotifier != null) 
            {
                cmdNotifier.join(10000);
                if (logger != null && logger.isTRACE_LITE(COMPONENT))
                {
                    logger.trace(FACILITY, "command notifier thread completed", MgwLog.TRACE_LITE, COMPONENT);
                }
            }
            else
            {
                if (logger != null && logger.isTRACE_LITE(COMPONENT))
                {
                    logger.trace(FACILITY, "command notifier thread did not start.", MgwLog.TRACE_LITE, COMPONENT);
                }
            }
        }
        catch ( InterruptedException ee) {}
        
        // close down all open db connections
        if (admin_mgr != null) admin_mgr.shutdown();
        if (link_mgr != null) link_mgr.shutdown();
    }


    // extract the exit priority of the different agent error types
    // from the exit code
    //   return: priority of this exit code
    private int getExitPriority(int exitValue)
    {
        // Ranking, most important first: ROGUE_EXIT 1, BROKEN_EXIT 2, NORMAL_EXIT and
        // DBSHUTDOWN_EXIT 3, DBSHUTDOWN_ERR_EXIT 4, and every other code 5 (ERROR_EXIT,
        // STARTUP_EXIT, VERSION_EXIT).
        int priority = 5;

        switch (exitValue)
        {
            case NORMAL_EXIT:
                priority = 3;
                break;

            case DBSHUTDOWN_EXIT:
                priority = 3;
                break;

            case DBSHUTDOWN_ERR_EXIT:
                priority = 4;
                break;
                
            case ROGUE_EXIT:
                priority = 1;
                break;
                
            case BROKEN_EXIT:
                priority = 2;
                break;
                
            default:
                priority = 5;
        }
        
        return (priority);
    }
    
    
    // set the exit value to exv if exv has a higher priority than the
    // current exit value.
    private void setExitValue(int exv)
    {
        logger.trace(FACILITY, 
                     "proposed exit value: " + exv + ", existing exit value: " + m_exitValue, 
                     MgwLog.TRACE_DEBUG, COMPONENT);
        
        // The public shutdown methods can be reached from several threads at once, so the compare
        // and the update must happen under one lock.
        synchronized(m_exitSyncObj)
        {
            // Lower priority number wins and a tie keeps the existing value. Since m_exitValue
            // starts as ERROR_EXIT (priority 5), any recorded mode replaces it. BROKEN_EXIT
            // followed by NORMAL_EXIT keeps BROKEN_EXIT, because 3 is not below 2.
            if (getExitPriority(exv) < getExitPriority(m_exitValue))
            {
                m_exitValue = exv;
            }
        }
    }
    

    // compute exit value from exit mode
    public void setExitValueFromMode(int mode)
    {
        // Mode 0 is normal, 1 DB shutdown, 2 repository unavailable, 3 rogue and 4 broken. Every
        // other mode, including the 5 used by the short shutdown overloads, becomes ERROR_EXIT.
        switch (mode)
        {
            case 0:
                setExitValue(NORMAL_EXIT);
                break;
            case 1:
                setExitValue(DBSHUTDOWN_EXIT);
                break;
            case 2:
                setExitValue(DBSHUTDOWN_ERR_EXIT);
                break;
            case 3:
                setExitValue(ROGUE_EXIT);
                break;
            case 4:
                setExitValue(BROKEN_EXIT);
                break;
            default:
                setExitValue(ERROR_EXIT);
                break;
        }
    }
    

    // shutdown the MGW agent.
    //   info: msg explaining the reason
    //   th: throwable which caused the shutdown
    //   mode: shutdown mode to determine the exit code
    public void shutdown(String info, Throwable th, int mode)
    {
        // The exit code is recorded before the main thread is woken, so start() returns it.
        if (logger != null) logger.log(FACILITY, info, th);
        setExitValueFromMode(mode);
        stopAgent();            
    }


    // shutdown the MGW agent.
    //   info: msg explaining the reason
    //   mode: shutdown mode to determine the exit code
    public void shutdown(String info, int mode)
    {
        shutdown(info, null, mode);
    }

    // shutdown the MGW agent.
    //   info: msg explaining the reason
    //   th: throwable which caused the shutdown
    public void shutdown(String info, Throwable th)
    {
        shutdown(info, th, 5);
    }


    // shutdown the MGW agent.
    //   info: msg explaining the reason
    public void shutdown(String info)
    {
        shutdown(info, null, 5);
    }

    // main execution thread waits in this method until stopAgent
    // signals the end of the agent.

    private void waitForEnd()
    {
        synchronized (m_stop_lock)
        {
            // The loop covers spurious wakeups and ignored interrupts. Because the flag is checked
            // under m_stop_lock, a stopAgent that runs before wait() is not missed.
            while (m_stop_flag == false)
            {
                try {m_stop_lock.wait();
                } catch (InterruptedException ex){};
            }
        }
    }


    // create all agent resources
    
    private void initAgent() throws FatalException
    {
        int maxConns = config.agentParams.getMaxConnections();
        maxMemory = config.agentParams.getMaxMemory();
        maxThreads = config.agentParams.getMaxThreads();

        logger.logMsg(FACILITY, 23, String.valueOf(maxThreads));

        // create polling thread
        pollingThr = new PollingThr(this);

		// create link manager (container for sources and destinations) and destination manager
        // create sources and destinations from config params
        
        link_mgr = new MsgLinkMgr();
        
        int numElem = config.links.size();
        for (int i = 0; i < numElem; i++)
        {
            MsgLinkParamsNFactory lp = (MsgLinkParamsNFactory)config.links.elementAt(i);
            // All foreign links must be added before the AQ link manager is created, and that
            // manager must exist before any destination is added.
            link_mgr.addLink(lp, maxThreads);
        }

        // create the AQ link manager after adding all the foreign links
        // but before creating the destinations
        AQLinkMgr aqLinkMgr = new AQLinkMgr(dbparams, maxConns, maxThreads);
        link_mgr.setAQLinkMgr(aqLinkMgr);

        // create the destination manager with the link manager now in place
        dest_mgr = new DestMgr(admin_mgr, aqLinkMgr);

        numElem = config.dests.size();
        for (int i = 0; i < numElem; i++)
        {
            DestParams dp = (DestParams)config.dests.elementAt(i);
            
            // add this destination to the configuration
            dest_mgr.addForeignDest(link_mgr, dp);
            
            logger.logMsg(FACILITY, 7,
                          dp.getDestID() + "@" + dp.getLinkName(), dp.getNativeName());
        }        

        job_mgr = new JobMgr(this);

        scheduler = new Scheduler(this, maxMemory);

        sch_mgr = new SchMgr();

        // Schedules are loaded before subscribers because each subscriber's job state and latency
        // come from its schedule.
        numElem = config.schedules.size();
        for (int i = 0; i < numElem; i++)
        {
            SchParams schp = (SchParams)config.schedules.elementAt(i);
            SchData sch = new SchData(schp);
            sch_mgr.addSch(sch);
            logger.logMsg(FACILITY, 9, 
                          schp.getScheduleID() + " (" + schp.getSrcQueueName() + " --> "
                          + schp.getDestQueueName() + ")");
        }
        
        // create job objects for all subscribers from config info
        numElem = config.subscribers.size();
        for (int i = 0; i < numElem; i++)
        {
            SubParams subp = (SubParams)config.subscribers.elementAt(i);
            int state;
            // Default latency used when the subscriber has no schedule latency, or is invalid.
            long latency = MgwConstants.pollingInterval();

            if (subp.isValid())
            {
                // set subscriber state to running if there is an associated, enabled schedule
                SchData sch = sch_mgr.findScheduleForSub(subp);
                // State 1 needs an enabled schedule for this subscriber, 0 means no schedule or a
                // disabled one, and an invalid subscriber gets 2.
                state = ((sch != null) && sch.m_enabled) ? 1
                                                        : 0;
                // compute latency from schedule
                if ((sch != null) && (sch.m_latency != null))
                {
                    // latency is provided in seconds, convert latency parameter to ms
                    latency = sch.m_latency.intValue() * 1000;
                }
            }
            else // if subscriber is not valid, set the state of the job to INVALID
                state = 2;
            // create a propagation job for this subscriber
            job_mgr.createJob(subp, state, latency);
            logger.logMsg(FACILITY, 14,
                          subp.getSubscriberID()+ " (" + subp.getSrcQueueName() + " --> "
                          + subp.getDestQueueName() + ")");
        }
        
        // start the thread that detects new messages
        pollingThr.start();

        // start the command notifier thread
        cmdNotifier.start();

        // create and start the worker threads

        worker = new Worker[maxThreads];
        for (int i = 0; i < maxThreads; i++)
        {
            worker[i] = new Worker(i, this);
            worker[i].start();
        }
     
        // Clean up subscribers that have been marked as deleted pending.

        job_mgr.cleanDeletedPendingSubs();
	   
        // create and start the ConfigNotifier object which notifies the agent
        // of configuration changes of sources and destinations.
        notifHandler = new NotifHandler(this);
        configNotifier.setNotifHandler(notifHandler);
        configNotifier.start();

        // start the event handling thread
        eventThr = new EventThr(this);
        eventThr.start();
    }
	
	
    // stop this Agent by notifying the main thread in waitForEnd method
    private void stopAgent()
    {
  
        // This only wakes the main thread in waitForEnd. The threads and connections are stopped
        // afterwards by shutdown() in start().
        synchronized (m_stop_lock)
        {
            m_stop_flag = true;
            m_stop_lock.notifyAll();
        }
        
    }
    

	// ========================================================================
	//
    // Code for accessing internal objects of the Agent
    //
    // ========================================================================

    public MsgLinkMgr getLinkMgr()
    {
        return link_mgr;
    }

    public JobMgr getJobMgr()
    {
        return job_mgr;
    }

    public AdminMgr getAdminMgr()
    {
        return admin_mgr;
    }

    public Scheduler getScheduler()
    {
        return scheduler;
    }

    public DestMgr getDestMgr()
    {
        return dest_mgr;
    }

    public SchMgr getSchMgr()
    {
        return sch_mgr;
    }

    public PollingThr getPoller()
    {
        return pollingThr;
    }

    public MgwLog getLogger()
    {
        return logger;
    }

    protected DBParams getDBParams()
    {
        return dbparams;
    }

    public ConfigNotifier getConfigNotifier()
    {
        return configNotifier;
    }

    public CmdNotifier getCmdNotifier()
    {
        return cmdNotifier;
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //   MAIN METHOD and AGENT MAIN HANDLING
    //
    /////////////////////////////////////////////////////////////////////////////
    
    public static int agentMain(String[] args, int heapSize)
    {

        try
        {
            // from the command line take the database, user, password and
            // connection type of the local DB and the logging options.

            String logFile = null;
            String database = null, username = null, password = null,
                                                    connType = null;
            String mgwguid = null;
            String jobsid = null;
            int logLevel = 0;
            for(int i = 0; i < args.length; i++)
            {
                if( args[i] != null )
                {
                    // The first six flags match in any case. -logLevel, -version and -logFile
                    // match only exactly.
                    if( args[i].equalsIgnoreCase("-database") )
                    {
                        i++;
                        // A trailing flag with no value leaves the setting null.
                        if( i < args.length )
                            database = args[i];
                    } else if( args[i].equalsIgnoreCase("-username") )
                    {
                        i++;
                        if( i < args.length )
                            username = args[i];
                    } else if( args[i].equalsIgnoreCase("-password") )
                    {
                        i++;
                        if( i < args.length )
                            password = args[i];
                    } else if( args[i].equalsIgnoreCase("-connType") )
                    {
                        i++;
                        if( i < args.length )
                            connType = args[i];
                    } else if( args[i].equalsIgnoreCase("-mgwguid") )
                    {
                        i++;
                        if( i < args.length )
                            mgwguid = args[i];
                    } else if( args[i].equalsIgnoreCase("-jobsid") )
                    {
                        i++;
                        if( i < args.length )
                            jobsid = args[i];
                    } else if( args[i].equals("-logLevel") )
                    {
                        i++;
                        String value = (i < args.length) ? args[i] : null;
                        try
                        {
                            if( value != null )
                                logLevel = (Integer.valueOf(value)).intValue();
                        } catch (NumberFormatException e)
                        {
                        }
                    } else if( args[i].equals("-version") )
                    {
                        i++;
                        String value = (i < args.length) ? args[i] : null;
                        int version = 0;
                        try
                        {
                            if( value != null )
                                version = (Integer.valueOf(value)).intValue();
                        } catch (NumberFormatException e)
                        {
                            return VERSION_EXIT;
                        }
                        // A version of 0, or no -version flag at all, is accepted. Any other value
                        // must equal VERSION (2), and an unparsable one also returns VERSION_EXIT
                        // before any agent is created.
                        if( (version != VERSION) && (version != 0) )
                        {
                            return VERSION_EXIT;
                        }
                    } else if( args[i].equals("-logFile") )
                    {
                        i++;
                        if( i < args.length )
                            logFile = args[i];
                    }
                }
            }
            
            // integer code for connection mode type
            int connCode = 1;
            
            if(connType != null)
            {
                // Only an exact "THIN" selects code 2. Any other value, or none, gives code 1.
                if(connType.equals("THIN"))
                {
                    connCode = 2;
                }
            }
        
       
            // optional startup delay for debugging
            int sleep = MgwUtil.getIntProperty(MgwConstants.DEBUG_SLEEP_TIME, 0);
            if (sleep > 0)
            {
                try
                {
                    // The property is in seconds. A value of 5 sleeps 5000 ms.
                    Thread.sleep(sleep*1000);
                } catch (InterruptedException ie)
                {
                }
            }
       
            // Create and start new Agent 
            Agent agent = new Agent(database,username,password,connCode,logLevel, 
                                    logFile, heapSize, mgwguid, jobsid);
            return agent.start();
        }
        catch(RuntimeException rtEx)
        {
            // These failures happen before or outside the agent's own handling, so the logger may
            // not exist yet.
            if (MgwLog.getMgwLogger() != null) MgwLog.getMgwLogger().logMsgEx(FACILITY, 3, rtEx);
            return STARTUP_EXIT;
        }
        catch(Error er)
        {
            if (MgwLog.getMgwLogger() != null) MgwLog.getMgwLogger().logMsgEx(FACILITY, 3, er);
            return STARTUP_EXIT;
        }
    }
    
    
    /**
     *  Command line entry point; runs agentMain and exits with its return code.
     *
     * @param      args      the command line arguments 
     */

    public static void main(String[] args)
    {
        // The heap size is fixed at 64 for a command line start.
        System.exit(agentMain(args, 64));
    }

    public int getMaxThreads() {
	return maxThreads;
    }

}

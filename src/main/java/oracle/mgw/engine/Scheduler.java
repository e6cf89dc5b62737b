package oracle.mgw.engine;

import oracle.mgw.common.FatalException;
import oracle.mgw.common.MgwLog;

/**
 * Scheduler schedules work for Worker.
 * It finds and schedules jobs that are ready for enqueue/dequeue 
 * and commit. The schedule here is based on basic parallelism only. 
 * <p> A virtual data structure, jobList, maintains all jobs on this 
 * Agent; it is refreshed from the job manager on each scan.
 */
public class Scheduler{	
  private Agent    agent;
  private JobMgr   jobMgr;
  private JobList  jobList; 

  private Object         deqWaiting = new Object();
  private Object         enqWaiting = new Object();
  private Object         comWaiting = new Object();

  private MgwLog         logger;
  private Runtime        rt;
  /**
   * Free-heap floor in bytes. maxmem is widened to long before the shift, so 2048 MB or more
   * doesn't overflow an int; e.g. maxmem 256 gives 268,435,456 * 0.20 = 53,687,091 bytes.
   */
  private long           threshold_mem;
  
  private volatile boolean done = false;
 
  private final static long MAX_WAIT_INTERVAL = 100L;

  private final static String FACILITY = "Engine";
  private final static int COMPONENT = 16;

  protected Scheduler(Agent agent, int maxmem) {
    this.agent       = agent;
    jobMgr           = agent.getJobMgr();
    jobList          = jobMgr.createJobList();
    logger           = MgwLog.getMgwLogger();
    rt               = Runtime.getRuntime();
    // 20% of maxmem (given in megabytes)
    threshold_mem    = (long)((((long) maxmem) << 20) * 0.20);
  }

  /**
   * findReadyJob finds a job that needs one of the worker services
   * and returns it together with the kind of work to do:
   * <br> 1: a job in altering state (2) with bit 0x80 set; the bit is
   *      cleared and the job is given top priority.
   * <br> 4: a job in initial state (0) that needs its subscribers
   *      created or altered and doesn't have bit 8 set yet.
   * <br> 2: a job in normal state (1) waiting for error recovery (64)
   *      whose retry interval has expired. The interval grows with
   *      the retry count, up to 30 minutes.
   * <br> 3: a job in normal state that is not busy, may be pipelined
   *      (or has committed all it dequeued) and has messages.
   *
   * <br> When no jobs are available, the caller waits until notified
   *      or until the next retry of a recovering job is due.
   *      While memory is low, no job is scheduled.
   * @return the job and work to do, or null on shutdown
   */
  protected SchRet  findReadyJob() throws FatalException{ 
    if (logger.isTRACE_HIGH(COMPONENT))
      logger.trace(FACILITY, "entering findReadyJob.", 
                   MgwLog.TRACE_HIGH, COMPONENT);
    
    // Lock order is the scan lock, then deqWaiting, then a job's jobMutex; jobMutex is always the
    // innermost lock here and in the wait methods.
    while (done==false) {
      boolean tabLocked = true;
      try {
        jobMgr.lockJobsForScan();
        tabLocked = true;
        // The scan runs while holding deqWaiting, so a notifyDeqWaiting sent during the scan
        // blocks until the wait below releases the monitor and can't be lost.
        synchronized (deqWaiting) {
          // Rechecked every second; shutdown wakes it early through notifyDeqWaiting.
          while (isLowMemory() && done==false) {
              try {
                deqWaiting.wait(1000);
              } catch(InterruptedException e) {}
          }
 
          // Leaves the loop because done is set; the finally block still releases the scan lock.
          if (done==true) continue;

          JobData    job;
          int        jidx, numJobs;
          long       timeForNextRetry = Long.MAX_VALUE, timeLeft, interval;
          long       currentTime = System.currentTimeMillis();

          numJobs = jobList.refreshJobList();
          for (jidx=0; jidx < numJobs; jidx++) {
            job = jobList.getNextJob();
 
            if (logger.isTRACE_HIGH(COMPONENT))
              logger.trace(FACILITY, "Scheduler checking job " + job.pid 
                      + " state = " + job.jobState
                      + " status = " + job.jobStatus
                      + " retryCount = " + job.retryCount, 
                      MgwLog.TRACE_HIGH, COMPONENT);
 
            // check by state and status bits whether the job can be
            // scheduled; the first match is returned
            synchronized (job.jobMutex) {

              // any unfinished alter has been assigned top priority
              if (job.jobState == 2 && 
                 (job.jobStatus & 0x80) != 0) {

                // numWorkers counts workers on the job; error recovery is only scheduled while it
                // is zero.
                job.numWorkers++;
                job.jobStatus &= ~0x80;
                return (new SchRet(job, 1)); 

              } else if (job.jobState == 0 && 
                   (job.jobStatus & 8) == 0  &&
                   job.needCreateAlterSub()) {
                // Bit 8 marks the job as taken, so later scans won't hand out the same subscriber
                // work again.
                job.jobStatus |= 8;
                return (new SchRet(job, 4)); 
              } else if (job.jobState == 1) {
                // give first priority to jobs with error recovery pending 
                if (job.jobStatus == 64) {
                  // After 16 retries the job is no longer scheduled for recovery here; the limit
                  // also keeps the int shift below from overflowing.
                  if (job.retryCount < 16 &&
                      job.numWorkers==0) {
                    // determine when to recover the error based on error count
                    interval =  (2 << job.retryCount) << 10;
                    // The interval is 2^(retryCount+1) * 1024 ms: retryCount 0 gives 2,048 ms and
                    // 9 gives 1,048,576 ms; from 10 on (2,097,152 ms) it is capped at 30 minutes.
                    if (interval > 1800000L)
                      interval = 1800000L;
                    timeLeft = (job.lastRetryTime + interval - currentTime);
                    if (timeLeft <= 0) {
                      // Bit 8 is in the 0x39 busy mask, so later scans skip this job while it
                      // recovers.
                      job.jobStatus |= 8;
                      job.lastRetryTime = currentTime;
                      job.retryCount++;
                      return(new SchRet(job, 2));
                    } else { 
                      // Keeps the earliest due retry so the wait below wakes in time for it; it
                      // stays Long.MAX_VALUE if no retry is pending.
                      if (timeLeft < timeForNextRetry)
                          timeForNextRetry = timeLeft;
                      if (logger.isTRACE_HIGH(COMPONENT))
                          logger.trace(FACILITY, job.pid 
                                  + " to be scheduled to recover later.", 
                                  MgwLog.TRACE_HIGH, COMPONENT);
                    }
                  }
                } else if ((job.jobStatus & 0x39) != 0) {
                  // skip if job is busy
                  if (logger.isTRACE_LITE(COMPONENT))
                        logger.trace(FACILITY, "busy job " + job.pid 
                                  + " " + job.jobStatus, 
                                  MgwLog.TRACE_LITE, COMPONENT);
                } else if (job.isNotPipelinable() && job.getComSeqNo() != job.getDeqSeqNo()) { 
                  // skip if job is waiting for commit of what it dequeued
                  continue;
                } else if (job.getMsgCount() != 0) {
                  job.numWorkers++;
                  // Bit 1 is in the 0x39 busy mask, so no second worker is given dequeue work for
                  // this job.
                  job.jobStatus |= 1;

                  return (new SchRet(job, 3)); 
                } else if (logger.isTRACE_LITE(COMPONENT)) {
                  logger.trace(FACILITY, "job " + job.pid + " has no message", 
                               MgwLog.TRACE_LITE, COMPONENT);
                }
              } 
            }
          } // for (jidx=0; jidx < numJobs; jidx++)

          jobMgr.unlockJobsForScan();
          tabLocked = false;

        // wait for work, based on agent's thread status change, or 
        // for time out for a recovery if a job has error reported
        try{
          if (logger.isTRACE_HIGH(COMPONENT))
            logger.trace(FACILITY, " wait for " + timeForNextRetry + "ms.",
                        MgwLog.TRACE_HIGH, COMPONENT);
          deqWaiting.wait(timeForNextRetry);
        } catch (InterruptedException ie) {}
      }
      } finally {
        // Also runs when a job is returned from inside the scan, so the scan lock is released on
        // every exit.
        if (tabLocked) jobMgr.unlockJobsForScan();
      }
    } //while (done==false) 

    return (null); 
  } 

  /**
   * wait to be granted permission to enqueue.
   * @return true if the request is the next one to enqueue for the job;
   *         false if the job can't enqueue or on shutdown
   * @param  job
   * @param  seqno, the seqno associated with the request
   */
  protected boolean waitForEnqueue(JobData job, long seqno){

    if (logger.isTRACE_LITE(COMPONENT))
      logger.trace(FACILITY, "checking " + job.pid +
                   " for enq request " + seqno,
                   MgwLog.TRACE_LITE, COMPONENT);

    synchronized (enqWaiting) {
      for (; done==false; ) {
        boolean noReady = false;
        synchronized (job.jobMutex) {
          // jobMutex is taken inside enqWaiting, so code holding jobMutex shouldn't call
          // notifyEnqWaiting.
          if (job.jobState != 1) return false;
          if ((job.jobStatus & 0x40) != 0) 
                return false;
          if ((job.jobStatus & 0x20) != 0) 
                return false;
          // Requests enqueue one at a time and in seqno order: with enqSeqNo 5, only seqno 6
          // proceeds, and only while bit 2 is clear; seqno 7 waits.
          if ((job.jobStatus & 2) == 0L &&
              seqno == job.getEnqSeqNo()+1) {
            job.jobStatus |= 2;
            return true;
          }
          noReady = true;
        }
        if (noReady) {
          if (logger.isTRACE_LITE(COMPONENT))
             logger.trace(FACILITY, job.pid + 
                          " is not ready for enq request "
                          + seqno,
                          MgwLog.TRACE_LITE, COMPONENT);
          try{
            // No timeout: this wakes only on notifyEnqWaiting or shutdown.
            enqWaiting.wait();
          } catch (InterruptedException ie) {}
        }
      }
    } // synchronized (enqWaiting)
    return (false); 
  }

  /**
   * wait to be granted permission to commit.
   * @return true if the request is the next one to commit for the job;
   *         false if the job can't commit or on shutdown
   *
   */
  protected boolean waitForCommit(JobData job, long seqno){
 
    if (logger.isTRACE_LITE(COMPONENT))
      logger.trace(FACILITY, "checking " + job.pid +
                   " for commit request " + seqno,
                   MgwLog.TRACE_LITE, COMPONENT);

    synchronized (comWaiting) {
      for (; done==false; ) {
        boolean noReady = false;
        synchronized (job.jobMutex) {
          if (job.jobState != 1) return false;
          if ((job.jobStatus & 0x40) != 0) 
                return false;
          if ((job.jobStatus & 0x20) != 0) 
                return false;
          // Same ordering as for enqueue, using comSeqNo and bit 4.
          if ((job.jobStatus & 4) == 0L &&
                seqno == job.getComSeqNo()+1) {
            job.jobStatus |= 4;
            return true;
          }
          noReady = true;
        }
        if (noReady) {
          if (logger.isTRACE_LITE(COMPONENT))
             logger.trace(FACILITY, job.pid + 
                          " is not ready for commit request "
                          + seqno,
                          MgwLog.TRACE_LITE, COMPONENT);
          try{
            // No timeout: this wakes only on notifyComWaiting or shutdown.
            comWaiting.wait();
          } catch (InterruptedException ie) {}
        }
      }
    } //synchronized (comWaiting)
    return (false); 
  }
 
  /**
   * A notify should be sent each time a job's needed work is changed. 
   */
  public void notifyDeqWaiting() {
    synchronized (deqWaiting) {
      deqWaiting.notifyAll(); 
    }
  }

  /**
   * A notify should be sent each time as a released notice was sent
   * to a JobData.
   */
  public void notifyEnqWaiting() {
    synchronized (enqWaiting) {
      enqWaiting.notifyAll(); 
    }
  }

  /**
   * A notify should be sent each time as a released notice was sent
   * to a JobData.
   */
  public void notifyComWaiting() {
    synchronized (comWaiting) {
      comWaiting.notifyAll(); 
    }
  }

  public void shutdown() {
    // done is volatile, and every waiter is woken so each rechecks it and returns false or null.
    done = true;
    notifyDeqWaiting(); 
    notifyEnqWaiting(); 
    notifyComWaiting(); 
  }

  private boolean  isLowMemory () {
    // Free memory counts what the heap can still grow by, not only what is free in its current
    // total.
    if (rt.freeMemory() + rt.maxMemory() - rt.totalMemory() < threshold_mem) {
      // Collect first so reclaimable garbage doesn't count as low memory.
      System.gc();
      if (rt.freeMemory() + rt.maxMemory() - rt.totalMemory() < threshold_mem) {
        logger.logMsg(FACILITY, 436, 
                 "total= " +String.valueOf(rt.totalMemory()),
                 "free=" + String.valueOf(rt.freeMemory()),
                 "threshold=" + String.valueOf(threshold_mem));
        return true;
      }

      return false;
    }

    return false;
  }
}

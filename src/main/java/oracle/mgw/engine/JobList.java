package oracle.mgw.engine;

import java.util.Enumeration;

import oracle.mgw.common.FatalException;
import oracle.mgw.common.MgwUtil;

/**
 * The scheduler's view of the job table: a snapshot of the jobs, taken again whenever the job
 * table's version has changed. Jobs are handed out round-robin, and the position carries over
 * from one scan to the next, so a scan that stops at a ready job resumes after it next time.
 * Used while the scan lock of the job manager is held.
 */
class JobList
{
    private JobMgr jobMgr;
    private JobData[] jobs;
    private int numJobs;
    private int version;
    private int next;

    JobList(JobMgr jobMgr)
    {
        this.jobMgr = jobMgr;
        jobs = new JobData[0];
        numJobs = 0;
        // The job table starts at version 1, so the first refresh always takes a snapshot.
        version = 0;
        next = 0;
    }

    /**
     * Brings the snapshot up to date with the job table and returns the number of jobs.
     */
    int refreshJobList() throws FatalException
    {
        int tabVersion = jobMgr.getVersion();
        if (tabVersion == version)
        {
            return numJobs;
        }

        JobData[] arr = new JobData[jobMgr.getNumJobs()];
        int count = 0;
        Enumeration allJobs = jobMgr.getJobs();
        while (allJobs.hasMoreElements() && count < arr.length)
        {
            arr[count++] = (JobData) allJobs.nextElement();
        }

        // The caller holds the scan lock, so the table must not change while it is read.
        if ((jobMgr.getVersion() != tabVersion) || (count != arr.length) || allJobs.hasMoreElements())
        {
            throw MgwUtil.FatalException(null, 201, "job table changed while refreshing the job list.");
        }

        jobs = arr;
        numJobs = count;
        version = tabVersion;
        if (next >= numJobs)
        {
            next = 0;
        }
        return numJobs;
    }

    /**
     * Returns the next job of the snapshot, starting again at the first after the last one.
     */
    JobData getNextJob()
    {
        if (numJobs == 0)
        {
            return null;
        }
        JobData job = jobs[next];
        next = (next + 1) % numJobs;
        return job;
    }
}

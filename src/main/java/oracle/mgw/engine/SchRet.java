package oracle.mgw.engine;

/**
 * The scheduler's answer to a worker: the job and the work to do on it (1 clean, 2 recover,
 * 3 process, 4 create or alter the native subscriber).
 */
class SchRet
{
    JobData schJob;
    int action;

    SchRet(JobData job, int action)
    {
        this.schJob = job;
        this.action = action;
    }
}

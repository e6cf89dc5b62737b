package oracle.mgw.engine;

/**
 * Agent wide limits from the gateway row of the repository: memory in megabytes, database
 * connections and worker threads.
 */
public class AgentParams
{
    private int maxMemory;
    private int maxConnections;
    private int maxThreads;

    public AgentParams(int maxMemory, int maxConnections, int maxThreads)
    {
        this.maxMemory = maxMemory;
        this.maxConnections = maxConnections;
        this.maxThreads = maxThreads;
    }

    public int getMaxMemory()
    {
        return maxMemory;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }

    public int getMaxThreads()
    {
        return maxThreads;
    }
}

package oracle.mgw.engine;

import java.util.Vector;

/**
 * The agent's configuration as read from the repository at start-up: the agent parameters, the
 * messaging links, the registered foreign queues, the subscribers and the propagation schedules.
 */
public class Config
{
    public AgentParams agentParams;

    // MsgLinkParamsNFactory elements
    public Vector links;

    // DestParams elements
    public Vector dests;

    // SubParams elements
    public Vector subscribers;

    // SchParams elements
    public Vector schedules;

    public Config()
    {
    }
}

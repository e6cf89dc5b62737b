package oracle.mgw;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the agent tests: each test starts from an empty repository (AgentHarness.reset) and
 * ends with the agents it started killed.
 */
abstract class AgentTest
{
    AgentHarness agent;
    AgentHarness restarted;

    @BeforeEach
    void reset() throws Exception
    {
        AgentHarness.reset();
    }

    @AfterEach
    void kill() throws Exception
    {
        if (agent != null)
            agent.kill();
        if (restarted != null)
            restarted.kill();
    }
}

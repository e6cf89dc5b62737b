/*
 * Stand-in for the MQ queue manager and the Rendezvous daemon: launches the ActiveMQ broker
 * (javax.jms namespace) that the stand-in MQ, MQ JMS, Rendezvous and database JMS classes talk
 * to. Run by stubs/broker.sh; tests may start and stop it in process.
 */
package standin.broker;

import java.io.File;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.DestinationInterceptor;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.broker.region.virtual.VirtualDestination;
import org.apache.activemq.broker.region.virtual.VirtualDestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualTopic;
import org.apache.activemq.plugin.StatisticsBrokerPlugin;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;

import standin.jms.BrokerJms;

/**
 * One ActiveMQ broker with a TCP connector on 127.0.0.1, persistent in KahaDB so that messages
 * survive a client (or the broker) that is killed, without JMX. The statistics plugin answers
 * the stand-in MQ classes' questions about which queues exist and how deep they are.
 */
public class StandinBroker
{
  private static BrokerService s_broker;

  /**
   * Starts the broker on 127.0.0.1:port with its store under dataDir and returns when it
   * accepts connections. A broker already started in this JVM is returned as it is.
   */
  public static synchronized BrokerService start(int port, String dataDir) throws Exception
  {
    if (s_broker != null)
      return s_broker;

    BrokerService broker = new BrokerService();
    broker.setBrokerName("standin");
    broker.setUseJmx(false);
    broker.setPersistent(true);
    broker.setDataDirectoryFile(new File(dataDir));
    broker.setUseShutdownHook(false);

    KahaDBPersistenceAdapter store = new KahaDBPersistenceAdapter();
    store.setDirectory(new File(dataDir, "kahadb"));
    broker.setPersistenceAdapter(store);

    broker.setPlugins(new BrokerPlugin[] { new StatisticsBrokerPlugin() });

    // A browser sees the whole queue, not only its first page.
    PolicyEntry policy = new PolicyEntry();
    policy.setMaxBrowsePageSize(Integer.MAX_VALUE);
    PolicyMap policies = new PolicyMap();
    policies.setDefaultEntry(policy);
    broker.setDestinationPolicy(policies);

    // A message sent to a topic T is also stored in every queue SUBSCRIBER.<name>.T: the durable
    // subscribers of the JMS stand-ins (standin.jms.JmsSessionWrapper).
    VirtualTopic subscribers = new VirtualTopic();
    subscribers.setName(">");
    subscribers.setPrefix(BrokerJms.SUBSCRIBER_QUEUE_PREFIX + "*.");
    VirtualDestinationInterceptor virtual = new VirtualDestinationInterceptor();
    virtual.setVirtualDestinations(new VirtualDestination[] { subscribers });
    broker.setDestinationInterceptors(new DestinationInterceptor[] { virtual });

    broker.addConnector("tcp://" + BrokerJms.HOST + ":" + port);
    broker.start();
    broker.waitUntilStarted();
    s_broker = broker;
    return broker;
  }

  /**
   * Stops the broker started by start, if any, and returns when it has stopped.
   */
  public static synchronized void stop() throws Exception
  {
    if (s_broker == null)
      return;
    BrokerService broker = s_broker;
    s_broker = null;
    broker.stop();
    broker.waitUntilStopped();
  }

  /**
   * Runs the broker named by the settings (standin.broker.port, standin.broker.data) until the
   * process is ended.
   */
  public static void main(String[] args) throws Exception
  {
    final BrokerService broker = start(BrokerJms.port(), BrokerJms.dataDir());
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        try { StandinBroker.stop(); }
        catch (Exception e) { e.printStackTrace(); }
      }
    });
    System.out.println("stand-in broker listening on " + BrokerJms.HOST + ":" + BrokerJms.port() +
                       ", data in " + new File(BrokerJms.dataDir()).getAbsolutePath());
    broker.waitUntilStopped();
  }
}

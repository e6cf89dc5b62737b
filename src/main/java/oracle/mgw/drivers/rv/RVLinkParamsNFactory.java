/*
 * Holds the connection settings of a Rendezvous messaging link and builds RVLink instances from
 * them. createMsgLink logs a readable description of the settings and then passes this object to
 * the new RVLink.
 */
package oracle.mgw.drivers.rv;

import java.text.MessageFormat;
import java.util.Hashtable;

import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;

public class RVLinkParamsNFactory extends MsgLinkParamsNFactory {

  private String m_service;
  private String m_network;
  private String m_daemon;
  private String m_cmName;
  private String m_cmLedger;
  private Hashtable m_options;

  private static final String FACILITY = "RVD"; 

  public RVLinkParamsNFactory(String guid, String name, String service, 
                           String network, String daemon, String cmName, String cmLedger, Hashtable options) {
    // Only the guid and name come from the caller; the remaining base-class arguments are fixed
    // here.
    super(guid, name, "", "", 1, null, null);
    m_service = service;
    m_network = network;
    m_daemon = daemon;
    m_cmName = cmName;
    m_cmLedger = cmLedger;
    m_options = options;
  }

  public String getService() { return m_service; }

  public String getNetwork() { return m_network; }

  public String getDaemon() { return m_daemon; }


  public String getCmName() { return m_cmName; }

  public String getCmLedger() { return m_cmLedger; }

  /**
   * Returns the table passed to the constructor, not a copy, so changes made through it are seen
   * by this object.
   */
  public Hashtable getOptions() { return m_options; }

  public MsgLink createMsgLink(int maxThreads) {
    logMsgLink(false);
    return new RVLink(this, maxThreads);
  }


  public String msgLinkDescription(boolean alterLink)  {
    MgwLog logger = MgwLog.getMgwLogger();
    String prefix;
    // alterLink selects message 32 instead of 31 for the prefix; both take the product name as
    // their argument.
    if (!alterLink)
      prefix = logger.getMsg(31, "Tibco/Rendezvous");
    else
      prefix = logger.getMsg(32, "Tibco/Rendezvous");
    // Message 35 is appended under the prefix and the result is used as a MessageFormat pattern.
    // Its six arguments are the link name, then service, network, daemon, CM name and CM ledger,
    // each passed through MgwUtil.nvl with an empty-string default.
    String rawMsg  = prefix + "\n" +
                     logger.getMsg(35);
    Object msgArgs[] = new Object[6];
    msgArgs[0] = getName(); 
    msgArgs[1] = MgwUtil.nvl(m_service, "");
    msgArgs[2] = MgwUtil.nvl(m_network, "");
    msgArgs[3] = MgwUtil.nvl(m_daemon, "");
    msgArgs[4] = MgwUtil.nvl(m_cmName, "");
    msgArgs[5] = MgwUtil.nvl(m_cmLedger, "");
    return  MessageFormat.format(rawMsg, msgArgs);
  }

  void logMsgLink(boolean alter) {
    MgwLog logger = MgwLog.getMgwLogger();
    logger.log(FACILITY, msgLinkDescription(alter));
  }
  
} // RVLinkParamsNFactory

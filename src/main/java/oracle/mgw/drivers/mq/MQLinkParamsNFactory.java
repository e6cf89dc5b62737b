/*
 * Holds the connection settings for a link to an MQSeries queue manager and builds the matching
 * link object from them. The constructor fills the fields from its arguments and from an optional
 * table of extra options, whose values are parsed as strings and, for numbers, turned into Integer
 * values. Setters and getters then let callers change or read each setting. createMsgLink picks
 * the link class by interface type and logs a description built by msgLinkDescription from the
 * same fields.
 */
package oracle.mgw.drivers.mq;

import java.text.MessageFormat;
import java.util.Hashtable;

import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.drivers.mq.jms.MQJmsLink;

public class MQLinkParamsNFactory extends MsgLinkParamsNFactory
{
  /**
   * Interface type codes: 8, 9 and 10 select the JMS link in createMsgLink, while 1 or any other
   * value selects the base link.
   */
  public static final int MQ_BASE_JAVA_INTERFACE = 1;
  public static final int MQ_JMS_QUEUE_INTERFACE = 8;
  public static final int MQ_JMS_TOPIC_INTERFACE = 9;
  public static final int MQ_JMS_UNIV_INTERFACE  = 10;

  private String  m_qmgr;
  private String  m_host;
  private Integer m_port;
  private String  m_channel;
  private Integer m_ccsid;

  private String  m_receiveExit;
  private String  m_sendExit;
  private String  m_securityExit;

  private String  m_receiveExitInit;
  private String  m_sendExitInit;
  private String  m_securityExitInit;

  private String  m_brokerConQ;
  private String  m_brokerPubQ;
  private String  m_brokerQMgr;
  private String  m_brokerSubQ;
  private Integer m_brokerVer;
  private Integer m_pubAckInt;
  private String  m_jmsDurSubQ;

  /**
   * Set once in the constructor; it decides which option keys are read and which link class is
   * built.
   */
  private int m_interfaceType;

  /**
   * Kept as the same table passed to the constructor, so getOptions hands back that object, or
   * null if none was given.
   */
  private Hashtable m_extraProps;

  public MQLinkParamsNFactory(String guid, String name,
      String user, String passwd, int conns, 
      String qmgr, String host, Integer port, String channel, 
      String inlogq, String outlogq, Integer interfaceType,
      Hashtable extraProps)
  {
    super(guid, name, user, passwd, conns, inlogq, outlogq);
    m_qmgr      = qmgr;
    m_host      = host;
    m_port      = port;
    m_channel   = channel;

    // With no interface type given, the link falls back to the base interface, code 1.
    if (interfaceType == null)
      m_interfaceType = MQ_BASE_JAVA_INTERFACE;
    else
      m_interfaceType = interfaceType.intValue();

    // Without an option table, the exit, broker, CCSID and publish-ack fields all stay null.
    if (extraProps != null)
    {
      m_extraProps = extraProps;
      m_sendExit    = (String)extraProps.get("MQ_SENDEXIT");
      m_receiveExit = (String)extraProps.get("MQ_RECEIVEEXIT");
      m_securityExit= (String)extraProps.get("MQ_SECURITYEXIT");

      // Exit init strings and broker settings are read only for the three JMS types; for the base
      // type they stay null unless a setter fills them later.
      if ((MQ_JMS_QUEUE_INTERFACE == m_interfaceType) ||
          (MQ_JMS_TOPIC_INTERFACE == m_interfaceType) ||
          (MQ_JMS_UNIV_INTERFACE  == m_interfaceType))
      {
        m_sendExitInit     = (String)extraProps.get("MQ_SENDEXITINIT");
        m_receiveExitInit  = (String)extraProps.get("MQ_RECEIVEEXITINIT");
        m_securityExitInit = (String)extraProps.get("MQ_SECURITYEXITINIT");

        m_brokerConQ = (String)extraProps.get("MQ_BROKERCONTROLQUEUE");
        m_brokerPubQ = (String)extraProps.get("MQ_BROKERPUBQUEUE");
        m_brokerQMgr = (String)extraProps.get("MQ_BROKERQUEUEMANAGER");
        m_brokerSubQ = (String)extraProps.get("MQ_BROKERSUBQUEUE");
        m_jmsDurSubQ = (String)extraProps.get(MgwConstants.LINK_OPT_MQJMS_DURSUBQ);

        // Integer(String) throws NumberFormatException on both a missing and a non-numeric value,
        // so for example "abc" or an absent key leaves m_brokerVer null instead of failing
        // construction.
        String value = (String)extraProps.get("MQ_BROKERVERSION");
        try                       { m_brokerVer = new Integer(value); }
        catch (NumberFormatException nfe) {}

        value = (String)extraProps.get("MQ_PUBACKINTERVAL");
        try                       { m_pubAckInt = new Integer(value); }
        catch (NumberFormatException nfe) {}
      }

      // Unlike the broker fields, the CCSID is read for every interface type; a bad value such as
      // "x" leaves m_ccsid null.
      String ccsid = (String)extraProps.get("MQ_CCSID");
      if (ccsid != null)
      {
        try { m_ccsid = new Integer(ccsid); }
        catch (NumberFormatException nfe) {}
      }
    }
  }

  public void setQMgr(String qmgr)
  {
    m_qmgr      = qmgr;
  }

  public void setHost(String host)
  {
    m_host      = host;
  }

  public void setPort(Integer port)
  {
    m_port      = port;
  }

  public void setChannel(String channel)
  {
    m_channel   = channel;
  }

  public void setCcsid(Integer ccsid)
  {
    m_ccsid     = ccsid;
  }

  public void setSendExit(String sendExit)
  {
    m_sendExit = sendExit;
  }

  public void setReceiveExit(String recvExit)
  {
    m_receiveExit = recvExit;
  }

  public void setSecurityExit(String secExit)
  {
    m_securityExit = secExit;
  }

  public String getQMgr()
  {
    return m_qmgr;
  }

  public String getHost()
  {
    return m_host;
  }

  public Integer getPort()
  {
    return m_port;
  }

  public String getChannel()
  {
    return m_channel;
  }

  public int getInterfaceType()
  {
    return m_interfaceType;
  }

  public Integer getCcsid()
  {
    return m_ccsid;
  }

  public String getSendExit()
  {
    return m_sendExit;
  }

  public String getReceiveExit()
  {
    return m_receiveExit;
  }

  public String getSecurityExit()
  {
    return m_securityExit;
  }

  public Hashtable getOptions()
  {
    return m_extraProps;
  }


  public void setSendExitInit(String sendExitInit)
  {
    m_sendExitInit = sendExitInit;
  }

  public void setReceiveExitInit(String recvExitInit)
  {
    m_receiveExitInit = recvExitInit;
  }

  public void setSecurityExitInit(String secExitInit)
  {
    m_securityExitInit = secExitInit;
  }

  public String getSendExitInit()
  {
    return m_sendExitInit;
  }

  public String getReceiveExitInit()
  {
    return m_receiveExitInit;
  }

  public String getSecurityExitInit()
  {
    return m_securityExitInit;
  }


  /**
   * These broker setters work for every interface type, though only the JMS link types have them
   * filled from the options.
   */
  public void setBrokerControlQueue(String brokerConQ)
  {
    m_brokerConQ = brokerConQ;
  }

  public void setBrokerPubQueue(String brokerPubQ)
  {
    m_brokerPubQ = brokerPubQ;
  }

  public void setBrokerSubQueue(String brokerSubQ)
  {
    m_brokerSubQ = brokerSubQ;
  }

  public void setBrokerQueueManager(String brokerQMgr)
  {
    m_brokerQMgr = brokerQMgr;
  }

  public void setBrokerVersion(Integer brokerVer)
  {
    m_brokerVer = brokerVer;
  }

  public void setJmsDurSubQueue(String jmsDurSubQ)
  {
    m_jmsDurSubQ = jmsDurSubQ;
  }

  public void setPubAckInterval(Integer pubAckInt)
  {
    m_pubAckInt = pubAckInt;
  }


  public String getBrokerControlQueue() 
  {
    return m_brokerConQ;
  }

  public String getBrokerPubQueue()
  {
    return m_brokerPubQ;
  }

  public String getBrokerSubQueue()
  {
    return m_brokerSubQ;
  }

  public String getBrokerQueueManager()
  {
    return m_brokerQMgr;
  }

  public Integer getBrokerVersion()
  {
    return m_brokerVer;
  }

  public Integer getPubAckInterval()
  {
    return m_pubAckInt;
  }

  public String  getJmsDurSubQueue()
  {
    return m_jmsDurSubQ;
  }

  /**
   * Logs the link description under the "MQJMS" or "MQD" tag, then builds the link. For example,
   * type 9 gives an MQJmsLink, and type 1 gives an MQLink.
   */
  @Override
  public MsgLink createMsgLink(int maxThreads)
  {
    if ((m_interfaceType == MQ_JMS_QUEUE_INTERFACE) ||
        (m_interfaceType == MQ_JMS_TOPIC_INTERFACE) ||
        (m_interfaceType == MQ_JMS_UNIV_INTERFACE))
    {
      MgwLog.getMgwLogger().log("MQJMS",msgLinkDescription(false));
      return new MQJmsLink(this, maxThreads);
    }
    else
    {
      MgwLog.getMgwLogger().log("MQD", msgLinkDescription(false));
      return new MQLink(this, maxThreads);
    }
  }

  /**
   * alter chooses log message 32 over 31 as the first line, with "MQSeries" passed as its
   * argument.
   */
  public String msgLinkDescription(boolean alter)
  {
    String prefix;
    if (!alter)
     prefix = MgwLog.getMgwLogger().getMsg(31, "MQSeries");
    else
     prefix = MgwLog.getMgwLogger().getMsg(32, "MQSeries");

    // Message 34 supplies the body pattern whose placeholders MessageFormat fills from args in
    // order.
    String rawMsg = prefix+"\n"+MgwLog.getMgwLogger().getMsg(34);

    // Unknown codes are described as the base interface, matching the fallback in createMsgLink.
    String linkType;
    if (m_interfaceType == MQ_JMS_QUEUE_INTERFACE)
      linkType = "JMS Queue interface";
    else if (m_interfaceType == MQ_JMS_TOPIC_INTERFACE)
      linkType = "JMS Topic interface";
    else if (m_interfaceType == MQ_JMS_UNIV_INTERFACE)
      linkType = "JMS universal interface";
    else
      linkType = "Base Java interface";

    // The order of the ten values fixes which placeholder each fills: name, link type, queue
    // manager, channel, host, port, user, connection count, inbound log queue, outbound log queue.
    // nvl turns each null optional value into an empty string, so a null port prints as "" and not
    // "null".
    Object [] args = { getName(),     linkType,          m_qmgr,
                       MgwUtil.nvl(m_channel, ""),       MgwUtil.nvl(m_host, ""),
                       MgwUtil.nvl(m_port, "").toString(), MgwUtil.nvl(getUser(), ""),
                       new Integer(getConns()), MgwUtil.nvl(getInboundLogQ(), ""), MgwUtil.nvl(getOutboundLogQ(), "") };

    return MessageFormat.format(rawMsg, args);
  }
}

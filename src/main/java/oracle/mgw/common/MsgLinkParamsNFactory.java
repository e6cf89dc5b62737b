package oracle.mgw.common;

/**
 * A link's configuration (GUID, name, user, password, number of connections, inbound and
 * outbound log queues) and the factory of the link it describes. Each driver extends it.
 */
public abstract class MsgLinkParamsNFactory
{
  protected String link_guid;
  protected String link_name;
  protected String link_user;
  protected String link_password;
  protected int link_conns;
  protected String link_inboundLogQ;
  protected String link_outboundLogQ;

  public MsgLinkParamsNFactory(String guid, String name, String user, String password,
                               int conns, String inboundLogQ, String outboundLogQ)
  {
    link_guid = guid;
    link_name = name;
    link_user = user;
    link_password = password;
    link_conns = conns;
    link_inboundLogQ = inboundLogQ;
    link_outboundLogQ = outboundLogQ;
  }

  public String getGuid()
  {
    return(link_guid);
  }

  public String getName()
  {
    return(link_name);
  }

  public String getUser()
  {
    return(link_user);
  }

  public String getPassword()
  {
    return(link_password);
  }

  public int getConns()
  {
    return(link_conns);
  }

  public String getInboundLogQ()
  {
    return(link_inboundLogQ);
  }

  public String getOutboundLogQ()
  {
    return(link_outboundLogQ);
  }

  // creates the link; maxThreads is the agent's number of worker threads
  public abstract MsgLink createMsgLink(int maxThreads);

  // the text logged when the link is created (alter false) or altered
  public abstract String msgLinkDescription(boolean alter);
}

package oracle.mgw.common;

import java.util.Hashtable;

/**
 * A link to one messaging system, as the engine uses it whatever the system: destinations,
 * consumers and producers registered by ID, operations (transactions) in which messages are
 * received, sent, removed and moved, and the log queues used for recovery.
 */
public interface MsgLink
{
  public void close();

  public MsgLinkParamsNFactory getLinkParamsNFactory();

  public void alterLinkParams(MsgLinkParamsNFactory params);

  // 0 none; bit 1 the link has log queues; bit 2 the log is a topic
  public int loggingSupport();

  public LogIdSet registerLogSet(int whichLog, String subName, String jobId)
    throws GatewayException;

  public void unregisterLogSet(LogIdSet logSet);

  public OPHandle startLogOperation() throws GatewayException;

  public MessageID makeMessageID(byte[] mid) throws GatewayException;

  public int getMsgCount(String consId) throws GatewayException;

  public DestData registerDestination(DestParams dest) throws GatewayException;

  public void unregisterDestination(DestData dest);

  // may return null when no operation can be started now
  public OPHandle startOperation() throws GatewayException;

  public void commit(OPHandle oph) throws GatewayException, FatalException;

  public void rollback(OPHandle oph) throws GatewayException, FatalException;

  public void registerConsumer(String consId, DestData dest, String subname, String filter,
                               String transformation, boolean isBrowser, Hashtable options);

  public void registerProducer(String prodId, DestData dest, String transformation,
                               Hashtable options);

  public void alterConsumer(String consId, String filter, String transformation,
                            Hashtable options);

  public void alterProducer(String prodId, String transformation, Hashtable options);

  public void unregisterConsumer(String consId);

  public void unregisterProducer(String prodId);

  public MsgConsumer getConsumer(String consId, OPHandle oph) throws GatewayException;

  public MsgProducer getProducer(String prodId, OPHandle oph) throws GatewayException;

  public MessageID send(Message msg, MsgProducer pr) throws MessageException, GatewayException;

  // null when there is no message
  public Message receive(MsgConsumer cons)
    throws MessageException, GatewayException, FatalException;

  public Message receive(MsgConsumer cons, MessageID mid)
    throws MessageException, GatewayException, FatalException;

  public boolean removeMsg(OPHandle oph, String consId, MessageID mid)
    throws GatewayException, FatalException;

  public MessageID moveToExceptionQueue(OPHandle oph, String consId, DestData exq, MessageID mid)
    throws GatewayException, FatalException;

  public MessageID sendToExceptionQueue(OPHandle oph, DestData exq, Message msg)
    throws GatewayException, FatalException;

  public void subscribe(String consId) throws GatewayException;

  public void unsubscribe(String consId) throws GatewayException;

  public void updateSub(String consId) throws GatewayException;

  public void handleEvent(Event event);
}

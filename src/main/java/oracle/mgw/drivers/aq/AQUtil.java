package oracle.mgw.drivers.aq;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.mgw.common.DestData;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;

/**
 * Utility functions of the AQ driver: casts of the driver-neutral types to their AQ classes,
 * queue name handling and trace strings.
 */
public class AQUtil
{
  /**
   * The message id in the text of an ORA-25229 error: the words "message id", then blanks, then
   * the 32 hex digits of the 16-byte id.
   */
  private static final Pattern MSGID_25229 =
    Pattern.compile("message id\\s+([0-9A-Fa-f]{32})", Pattern.CASE_INSENSITIVE);

  private AQUtil() {}


  /**
   * Casts DestData to AQDestData.
   * @return null if obj is null, AQDestData, or throws GatewayException 204
   */
  public static AQDestData castAQ(DestData obj) throws GatewayException
  {
    if (null == obj)
      return null;
    if (!(obj instanceof AQDestData))
      throw MgwUtil.GatewayException(null, 204, "DestData", "AQDestData");
    return (AQDestData) obj;
  }


  /**
   * Casts OPHandle to AQOPHandle.
   * @return null if obj is null, AQOPHandle, or throws GatewayException 204
   */
  public static AQOPHandle castAQ(OPHandle obj) throws GatewayException
  {
    if (null == obj)
      return null;
    if (!(obj instanceof AQOPHandle))
      throw MgwUtil.GatewayException(null, 204, "OPHandle", "AQOPHandle");
    return (AQOPHandle) obj;
  }


  /**
   * Casts MsgProducer to AQMsgProducer.
   * @return null if obj is null, AQMsgProducer, or throws GatewayException 204
   */
  public static AQMsgProducer castAQ(MsgProducer obj) throws GatewayException
  {
    if (null == obj)
      return null;
    if (!(obj instanceof AQMsgProducer))
      throw MgwUtil.GatewayException(null, 204, "MsgProducer", "AQMsgProducer");
    return (AQMsgProducer) obj;
  }


  /**
   * Casts MsgConsumer to AQMsgConsumer.
   * @return null if obj is null, AQMsgConsumer, or throws GatewayException 204
   */
  public static AQMsgConsumer castAQ(MsgConsumer obj) throws GatewayException
  {
    if (null == obj)
      return null;
    if (!(obj instanceof AQMsgConsumer))
      throw MgwUtil.GatewayException(null, 204, "MsgConsumer", "AQMsgConsumer");
    return (AQMsgConsumer) obj;
  }


  /**
   * Casts MessageID to AQMessageID.
   * @return null if obj is null, AQMessageID, or throws GatewayException 204
   */
  public static AQMessageID castAQ(MessageID obj) throws GatewayException
  {
    if (null == obj)
      return null;
    if (!(obj instanceof AQMessageID))
      throw MgwUtil.GatewayException(null, 204, "MessageID", "AQMessageID");
    return (AQMessageID) obj;
  }


  /** Returns the message id as a string for trace output; "null" for a null id. */
  public static String trcString(MessageID mid)
  {
    return (null == mid) ? "null" : mid.getIDAsString();
  }


  /** Returns the message's id as a string for trace output; "null" for a null message or id. */
  public static String trcString(Message msg)
  {
    return (null == msg) ? "null" : trcString(msg.getMsgId());
  }


  /**
   * Splits a name of the form [schema.]name at its first dot.
   * @return {schema, name}; the schema is null when the name is not qualified. The parts keep
   *         their case (the describe queries upper-case them).
   */
  public static String[] parseFullName(String fullName)
  {
    int dot = fullName.indexOf('.');
    if (dot < 0)
      return new String[] {null, fullName};
    return new String[] {fullName.substring(0, dot), fullName.substring(dot + 1)};
  }


  /** Returns "schema.name", or the name alone when the schema is null. */
  public static String fullName(String schema, String name)
  {
    return MgwUtil.concat(schema, name, ".");
  }


  /**
   * Returns the id of the message whose transformation failed, from the text of an ORA-25229
   * error, or null when the text holds none. The text must contain the words "message id"
   * (any case), one or more blanks, and the 32 hex digits of the id, e.g.
   * "ORA-25229: error on transformation of message id 0123456789ABCDEF0123456789ABCDEF".
   */
  public static AQMessageID msgIdFromSQL25229(String sqlMsg) throws GatewayException
  {
    if (null == sqlMsg)
      return null;
    Matcher m = MSGID_25229.matcher(sqlMsg);
    if (!m.find())
      return null;
    return new AQMessageID(MgwUtil.hexToBytes(m.group(1)));
  }
}

/*
 * Converts gateway messages into IBM MQ messages and puts them on one MQ queue, which is opened
 * for output when the producer is built. The constructors resolve the queue name and open flags,
 * and init opens the queue through the shared MQOPHandle session. Each send call maps the
 * message's header and body onto an MQMessage, works out put options, and hands off to mqSend,
 * which puts under syncpoint unless told otherwise. When a put or open fails with reason 2009, the
 * session is marked invalid. destroy closes the queue and drops the session and logger, so the
 * producer must not be used after it.
 */
package oracle.mgw.drivers.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;

import java.io.IOException;
import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.MsgExtHeader;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.drivers.ProducerParams;

public class MQMsgProducer implements MsgProducer
{
  private static boolean s_loggedEncodingError = false;

  private MgwLog       m_logger;
  private String       m_logMsgPrefix = null;
  private String       m_qName;
  private MQQueue      m_queue;
  private MQOPHandle   m_session;
  private boolean      m_isLogProducer;
  private boolean      m_testBadMsgs;
  private boolean      m_checkBadMsgs;


/**
 * Takes the queue name and the MQ_OPENOPTIONS option from the destination's parameters, and takes
 * the transactional, log and bad-message settings from the producer parameters.
 */
protected MQMsgProducer(ProducerParams params, 
                        MQOPHandle oph, String logMsgPrefix)  
  throws GatewayException
{
  DestData dest = params.getDestination();
  if (dest == null)  throw MgwUtil.GatewayException(null, 203, "DestData");

  String qname = dest.getDestParams().getNativeName();
  Hashtable destOptions = dest.getDestParams().getOptions();
  int openFlags = getOpenFlags(destOptions); 
  init(qname, oph, dest.isTransactional(), openFlags, logMsgPrefix, 
       params.isLogProducer(), params.testBadMsgs(), params.checkBadMsgs()); 
}


/**
 * Reads MQ_OPENOPTIONS as a decimal string, so "32" gives 32. A missing table, a missing key, a
 * non-String value or unparsable text all give 0, and init then adds only the output flag.
 */
private int getOpenFlags(Hashtable destOptions)
{
  int openFlags = 0;
  if (destOptions != null)  
  {
    int iv = 0;
    Object obj = destOptions.get("MQ_OPENOPTIONS");
    if (obj != null && obj instanceof String)
    {
      try  { iv = (new Integer((String)obj)).intValue();  }
      catch (NumberFormatException nfe){};
    }
    openFlags = iv;
  }
  return openFlags;
}


/**
 * Same as the destination-based constructor, but the caller passes the queue name and the options
 * table directly.
 */
protected MQMsgProducer(String qname, 
                        MQOPHandle oph, boolean isTx, Hashtable options, String logMsgPrefix,
                        boolean isLogProducer, boolean testBadMsgs, boolean checkBadMsgs)  
  throws GatewayException
{
  int openFlags = getOpenFlags(options); 
  init(qname, oph, isTx, openFlags, logMsgPrefix, isLogProducer, testBadMsgs, checkBadMsgs);
}


protected MQMsgProducer(String qname, 
                        MQOPHandle oph, boolean isTx, int openFlags, String logMsgPrefix,
                        boolean isLogProducer, boolean testBadMsgs, boolean checkBadMsgs)  
  throws GatewayException
{
  init(qname, oph, isTx, openFlags, logMsgPrefix, isLogProducer, testBadMsgs, checkBadMsgs);
}


/**
 * Stores the settings before opening the queue, because the catch block needs m_session and
 * m_qName. For example, flags 32 become 32 | 0x10 = 48 before accessQueue is called.
 */
protected void init(String qname, 
                    MQOPHandle oph, boolean isTx, int openFlags, String logMsgPrefix,
                    boolean isLogProducer, boolean testBadMsgs, boolean checkBadMsgs) 
  throws GatewayException
{
  m_logger = MgwLog.getMgwLogger();
  m_logMsgPrefix = logMsgPrefix;
  m_qName = qname;
  m_session = oph;
  m_isLogProducer = isLogProducer;
  m_testBadMsgs = testBadMsgs;
  m_checkBadMsgs = checkBadMsgs;

  // Add MQOO_OUTPUT to open options (since this is an output queue).
  openFlags |= 0x10;  
  if (m_logger.isTRACE_HIGH(MQLink.COMPONENT))
    m_logger.trace("MQD", "MQMsgProducer -- open options used to access queue " + 
      qname + ": " + openFlags, m_logMsgPrefix, MgwLog.TRACE_HIGH, MQLink.COMPONENT); 
  
  try  
  {
    // Opens the queue on the session's queue manager; m_queue stays null if this throws.
    m_queue = m_session.getQueueManager().accessQueue(m_qName, openFlags, null, null, null);
  }
  catch (MQException mqe)
  { 
    // 2009: connection broken
    if (mqe.reasonCode == 2009)  m_session.markInvalid();
    // Every open failure surfaces as a GatewayException; the 2009 case also invalidates the
    // session so it is not reused.
    throw MgwUtil.GatewayException(mqe, 221, "MQSeries", m_qName);
  }
  if (m_logger.isTRACE_HIGH(MQLink.COMPONENT))
    m_logger.trace("MQD", "MQMsgProducer -- created queue: " + m_qName + " object: " + 
      m_queue.toString(), m_logMsgPrefix, MgwLog.TRACE_HIGH, MQLink.COMPONENT);
}


/**
 * Closes the queue only if init opened it. If close throws, the exception propagates before the
 * three references below are cleared.
 */
protected void destroy() 
  throws GatewayException
{
  if (m_queue != null)
  {
    if (m_logger.isTRACE_HIGH(MQLink.COMPONENT))  
      m_logger.trace("MQD", "MQMsgProducer -- closing queue: " + m_qName + " object: " +
        m_queue.toString(), m_logMsgPrefix, MgwLog.TRACE_HIGH, MQLink.COMPONENT); 
    try  { m_queue.close();  }
    catch (MQException mqe) 
    { 
      if (mqe.reasonCode == 2009)  m_session.markInvalid();
      throw MgwUtil.GatewayException(mqe, 222, "MQSeries", m_qName);
    }
  }
  m_queue = null;
  m_session = null;
  m_logger = null;
}


/**
 * Changes only the two bad-message flags, and they take effect on the next send. The queue and its
 * open flags stay as they are.
 */
public void alter(ProducerParams params) 
  throws GatewayException
{
  m_testBadMsgs = params.testBadMsgs();
  m_checkBadMsgs = params.checkBadMsgs();

  if (m_logger.isTRACE_DEBUG(MQLink.COMPONENT))
  {
    m_logger.trace("MQD", 
                   MgwUtil.format("MQMsgProducer.alter: setting testBadMsgs = {0}", new Boolean(params.testBadMsgs())), 
                   MgwLog.TRACE_DEBUG, MQLink.COMPONENT);
    m_logger.trace("MQD", 
                   MgwUtil.format("MQMsgProducer.alter: setting checkBadMsgs = {0}", new Boolean(params.checkBadMsgs())), 
                   MgwLog.TRACE_DEBUG, MQLink.COMPONENT);
  }
}


/**
  * This method may only send an MgwMessage.  Log type messages are internal types.
  **/
protected MQMessageID send(Message msg)
  throws GatewayException, MessageException
{
  // A null message is a gateway error, not a per-message error.
  if (msg == null)  throw MgwUtil.GatewayException(null, 201, "Internal message is null");

  // Log messages are converted first so that they pass the MgwMessage check that follows.
  if (msg instanceof LogMessage)  msg = logToRaw((LogMessage)msg);

  if (msg instanceof MgwMessage == false)
    throw MgwUtil.GatewayException(null, 227, msg.getClass().getName(), "MQSeries");
  // From here on, the steps must stay in this order. The test check throws before any MQ object is
  // built, and preserveBadMessage runs after toMQMsg, so its format overrides any format set from
  // the header or body.
  MgwMessage mmsg = (MgwMessage) msg;

  // For testing, throw an exception if this is a 'bad' message,
  // a message that can't be put to the target destination.
  if (m_testBadMsgs) testBadMessage(mmsg);  // throws MessageException

  MQMessage mqMsg = toMQMsg(mmsg);

  // format the PutMessageOptions
  MQPutMessageOptions pmo = setPutOptions(mmsg);

  // if checkBadMsg = true, store a stringified version of the bad msg flags
  // as the Format string.
  // if testBadMsgs = true, assume this may be a fake MQ_BAD_MESSAGE,
  // and pass it to the destination, but again store a stringified version
  // of the test bad msg flags as the Format sting.
  if (m_checkBadMsgs || m_testBadMsgs)  
    preserveBadMessage(mqMsg, mmsg.getBadMsgFlags());  

  // The gateway message id is passed along so that per-message put failures can name the message.
  MessageID midError = mmsg.getMsgId(); // msgId for error reporting
  return mqSend(mqMsg, pmo, midError);

}  // send()


// Because the MQ driver doesn't support the notion of marking
// a message as a 'bad destination message', this method determines
// whether the test message should throw an exception.
protected void testBadMessage(MgwMessage msg) throws MessageException
{
  // Only used when m_testBadMsgs is set, so the error comes from the test flag rather than from
  // MQ.
  if (msg.isBadDestinationMessage())
  { 
    // Force a 'message error' exception to be thrown.
    throw MgwUtil.MessageException(msg.getMsgId(), null, 200, 
                      "Testing Exception: message is a bad destination message");
  }
}


// Because the MQ driver doesn't support the notion of marking
// a message as a 'bad destination message', this method stores
// the bad msg flags (describing how the msg should be altered
// if needed to be put to a different, 'good' destination) as
// an MQ Message format string.
protected void preserveBadMessage(MQMessage msg, int badMsgFlags)
{
  // Overwrites the MQ format field unconditionally, replacing MQSTR, MGW_Byte or a header-supplied
  // format.
  msg.format = MgwMessage.badMsgFlagsToString(badMsgFlags);
}
  

// Log messages are sent as MgwMessages with a raw body
private MgwMessage logToRaw(LogMessage msg)
{
  // The raw log bytes become the whole body, and the log message's id is kept.
  MgwRawBody body = new MgwRawBody(msg.getRawLog());
  return new MgwMessage(msg.getMsgId(), null, body, true, -1, false);
  
}


/**
 * A null pmo gets default options. Bit 2 is added only when bit 4 is clear: options 0 becomes 2,
 * and options 4 stays 4.
 */
protected MQMessageID mqSend(MQMessage mqMsg, MQPutMessageOptions pmo, 
      MessageID midError)
  throws GatewayException, MessageException
{
  if (mqMsg == null)  
    throw MgwUtil.GatewayException(null, 201, "Internal MQ message is null");

  if (pmo == null)  pmo = new MQPutMessageOptions();
  // put under syncpoint unless no-syncpoint was requested
  if ((pmo.options & 4) == 0)
    pmo.options |= 2;

  MQMessageID mid;

  try  
  {  
    // Reason codes 2049 and 2050 become MessageExceptions tied to midError, so only that message
    // fails. Any other reason becomes a GatewayException, and 2009 also invalidates the session.
    m_queue.put(mqMsg, pmo);  
    mid = null;
  }
  catch (MQException mqe)  
  {
    // these are treated as message exceptions
    if (mqe.reasonCode == 2049 ||
        mqe.reasonCode == 2050)
      throw MgwUtil.MessageException(midError, mqe, 805, m_qName); 

    // assume any other exceptions are gateway exceptions
    if (mqe.reasonCode == 2009)  m_session.markInvalid();
    throw MgwUtil.GatewayException(mqe, 223, m_qName);
  }

  // The id is read from mqMsg after the put. If MQMessageID construction throws, the method
  // returns null instead of failing the send.
  try  { mid = new MQMessageID(mqMsg.messageId); }
  catch (GatewayException mide) { }

  return mid;
}


/**
 * Put options come only from MGW_MQ_putMessageOptions in a basic body's foreign header. When
 * present, the value replaces the options entirely, and mqSend may still add the syncpoint bit.
 */
private MQPutMessageOptions setPutOptions(MgwMessage msg)
{ 
  MQPutMessageOptions pmo = new MQPutMessageOptions();
  MsgBody   body = msg.getMsgBody();
  MsgExtHeader hdr = null;
  if (body != null && body instanceof MgwBasicBody)
    hdr = ((MgwBasicBody)body).getForeignHdr();
  
  if (hdr != null)
  {
    Integer iv = (Integer) hdr.getValueForType("MGW_MQ_putMessageOptions", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  pmo.options = iv.intValue();
  }
 
  return pmo;
}
  
 
private MQMessage toMQMsg(MgwMessage msg) throws MessageException, GatewayException
{
  // The header mapping must run before the body mapping, because toMQBody applies the foreign
  // header and can override the priority, expiry and message type set here.
  MQMessage mqMsg = new MQMessage();
  toMQHdr(mqMsg, msg);
  toMQBody(mqMsg, msg);
  return mqMsg;
}


/**
 * Sets priority, expiry, persistence and datagram type; all four may later be replaced from the
 * foreign header.
 */
private void toMQHdr(MQMessage mqMsg, MgwMessage msg) throws MessageException
{
  MsgHeader hdr = msg.getAQHeader();
  if (hdr != null)  // set AQ Msg header info
  {
    // set priority - MQ priority: 0(lowest) thru 9
    int priority = 9 - hdr.getPriority();
    if (priority < 0)  priority = 0;
    else if (priority > 9)  priority = 9;
    mqMsg.priority = priority;
  }

  // set the expiry from the TTL value
  long ttl = msg.getTimeToLive();
  // A TTL of -1 maps to unlimited expiry and 0 maps to 1, the smallest expiry. Any other value is
  // multiplied by ten: ttl 30 gives expiry 300. If the product exceeds Integer.MAX_VALUE, expiry
  // is not assigned here.
  if (ttl == -1)  mqMsg.expiry = -1; // unlimited
  else if (ttl == 0) mqMsg.expiry = 1; // set the minimal TTL
  else
  {
    long exp = ttl * 10;
    if (exp <= Integer.MAX_VALUE)  mqMsg.expiry = (int)exp;
  }

  mqMsg.persistence = 1; // persistent

  mqMsg.messageType = 8; // datagram

}


  
  private Integer getInteger(Hashtable ht, String name)
  {
    Integer intVal = null;
    Object obj = ht.get(name);
    if (obj != null && obj instanceof Integer)  intVal = (Integer) obj;
    return intVal;
  }


  private byte[] getBytes(Hashtable ht, String name)
  {
    Object obj = ht.get(name);
    if (obj instanceof byte[])  return ((byte[])obj);
    else return null;
  }

  private String getString(Hashtable ht, String name)
  {
    Object obj = ht.get(name);
    if (obj != null && obj instanceof String)  return (String) obj;
    return null;
  }


  /**
   * Copies each MGW_MQ_ foreign-header value that is present onto the MQMessage field of the same
   * name, leaving absent ones as they are. Called only for MgwBasicBody messages.
   */
  protected void setOtherHeaderInfo(MQMessage mqMsg, MsgExtHeader hdr, MessageID mid)
    throws MessageException
  {
    if (hdr == null)  return;

    // type 6: integer, 1: string, 2: raw
    Integer iv; String strVal; byte[] bytes;
    iv = (Integer) hdr.getValueForType("MGW_MQ_expiry", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.expiry = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_priority", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.priority = iv.intValue();

    iv = (Integer) hdr.getValueForType("MGW_MQ_report", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.report = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_messageType", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.messageType = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_feedback", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.feedback = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_encoding", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.encoding = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_characterSet", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.characterSet = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_backoutCount", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.backoutCount = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_putApplicationType", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.putApplicationType = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_messageSequenceNumber", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.messageSequenceNumber = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_offset", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.offset = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_messageFlags", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.messageFlags = iv.intValue(); 

    iv = (Integer) hdr.getValueForType("MGW_MQ_originalLength", MsgExtHeader.TYPE_INTEGER);
    if (iv != null)  mqMsg.originalLength = iv.intValue(); 

    strVal = (String) hdr.getValueForType("MGW_MQ_replyToQueueName", MsgExtHeader.TYPE_TEXT);
    if (strVal != null)  mqMsg.replyToQueueName = strVal; 

    strVal = (String) hdr.getValueForType("MGW_MQ_replyToQueueManagerName", MsgExtHeader.TYPE_TEXT);
    if (strVal != null)  mqMsg.replyToQueueManagerName = strVal; 

    strVal = (String) hdr.getValueForType("MGW_MQ_format", MsgExtHeader.TYPE_TEXT);
    if (strVal != null)  mqMsg.format = strVal; 

    strVal = (String) hdr.getValueForType("MGW_MQ_userId", MsgExtHeader.TYPE_TEXT);
    if (strVal != null)  mqMsg.userId = strVal; 

    strVal = (String) hdr.getValueForType("MGW_MQ_applicationIdData", MsgExtHeader.TYPE_TEXT);
    if (strVal != null)  mqMsg.applicationIdData = strVal; 

    strVal = (String) hdr.getValueForType("MGW_MQ_putApplicationName", MsgExtHeader.TYPE_TEXT);
    if (strVal != null)  mqMsg.putApplicationName = strVal; 

    strVal = (String) hdr.getValueForType("MGW_MQ_applicationOriginData", MsgExtHeader.TYPE_TEXT);
    if (strVal != null)  mqMsg.applicationOriginData = strVal; 

    // Empty byte arrays are skipped, just like null ones, so a zero-length id never replaces the
    // message's existing value.
    bytes = (byte[]) hdr.getValueForType("MGW_MQ_correlationId", MsgExtHeader.TYPE_RAW);
    if (bytes != null && bytes.length > 0)  mqMsg.correlationId = bytes; 

    bytes = (byte[]) hdr.getValueForType("MGW_MQ_accountingToken", MsgExtHeader.TYPE_RAW);
    if (bytes != null && bytes.length > 0)  mqMsg.accountingToken = bytes; 
    bytes = (byte[]) hdr.getValueForType("MGW_MQ_groupId", MsgExtHeader.TYPE_RAW);
    if (bytes != null && bytes.length > 0)  mqMsg.groupId = bytes; 

  }  // setOtherHeaderInfo()  


/**
 * A null body leaves the message empty with its current format. Raw bodies skip the foreign
 * header, basic bodies apply it first, and any other body class is a GatewayException.
 */
private void toMQBody(MQMessage mqMsg, MgwMessage msg) 
  throws MessageException, GatewayException
{
  boolean hasTextValue = false;
  boolean hasRawValue = false;

  String strBody = null;
  byte[] rawBody = null;

  // Evaluate Body info or throw exception
  MsgBody bdy = msg.getMsgBody();
  if (bdy == null) return;

  if (bdy instanceof MgwRawBody)  
  {
    hasRawValue = true;
    rawBody = ((MgwRawBody)bdy).getRawValue();
  }
  else if (bdy instanceof MgwBasicBody)
  {
    MgwBasicBody body = (MgwBasicBody) bdy;

    // set the MQ header properties stored in the foreign header
    setOtherHeaderInfo(mqMsg, body.getForeignHdr(), msg.getMsgId());

    // Now deal with the body value(s)
    if (body.hasTextValue() && body.hasRawValue())  
      throw MgwUtil.MessageException(msg.getMsgId(), null, 233);
    else if (body.hasTextValue())
    {
      hasTextValue = true;
      strBody = body.getTextValue();
    }
    else if (body.hasRawValue())
    {
      hasRawValue = true;
      rawBody = body.getRawValue();
    }
  }
  else throw MgwUtil.GatewayException(null, 227, 
                           bdy.getClass().getName(), "MQSeries");

  // Set the target MQMessage.format and write the message to MQMessage body
  if (hasTextValue)
  {
    // Text bodies get the MQSTR format only if the format is still the eight-blank value, so a
    // format from MGW_MQ_format is kept.
    if (mqMsg.format.equals("        "))  mqMsg.format = "MQSTR   ";

    try  { 
      if (strBody != null) mqMsg.writeString(strBody);  
    }
    catch (IOException ioe)
    {
      throw MgwUtil.MessageException(msg.getMsgId(), ioe, 226, 
                                    "MQSeries", m_qName);
    }
  }
  else if (hasRawValue)
  {
    // Raw bodies get MGW_Byte on the same condition. A write failure becomes a per-message error
    // with code 226.
    if (mqMsg.format.equals("        "))  
      mqMsg.format = "MGW_Byte";

    try  { 
      if (rawBody != null) mqMsg.write(rawBody);  
    }
    catch (IOException ioe) 
    { 
      throw MgwUtil.MessageException(msg.getMsgId(), ioe, 226, 
                                    "MQSeries", m_qName);
    }
  }
  else mqMsg.format = "        ";

}  // toMQBody()



}

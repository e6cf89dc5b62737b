/*
 * Converts a gateway MgwMessage into a Rendezvous message, sends it on one transport under one
 * fixed subject, and returns a new RVMessageID for each message sent. The body decides the layout:
 * no body gives a message with only the subject, an MgwRvBody is copied field by field with its
 * type mapped, and an MgwRawBody becomes one MGW_RAW_MSG field. Flags taken from RVProducerParams
 * add AQ header fields and bad-message handling. Failures while building a message are reported as
 * per-message MessageExceptions, while a failed transport send becomes a GatewayException.
 */
package oracle.mgw.drivers.rv;

import com.tibco.tibrv.TibrvDate;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvIPAddr;
import com.tibco.tibrv.TibrvIPPort;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvTransport;
import com.tibco.tibrv.TibrvXml;

import java.util.ArrayList;
import java.util.Date;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MgwRvField;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.MsgProducer;

public class RVMsgProducer implements MsgProducer {
  private TibrvTransport m_transport;
  private String         m_subject;
 
  /**
   * The three flags are set once by the constructor; with both bad-message flags false, no
   * MGW_BAD_MSG field is skipped or added.
   */
  private boolean m_withAQProp   = false;
  private boolean m_testBadMsg   = false;
  private boolean m_checkBadMsg  = false;

  private MgwLog m_logger;

  private static final String FACILITY = "RVD"; 
  private static final int    COMPONENT = 1024;

  RVMsgProducer(TibrvTransport transport, String subject, boolean withAQProp, boolean testBadMsg, boolean checkBadMsg) {
    m_transport = transport;
    m_subject = subject;
    m_withAQProp = withAQProp;
    m_testBadMsg = testBadMsg;
    m_checkBadMsg = checkBadMsg;
    m_logger = MgwLog.getMgwLogger();
  }
  /**
   * Returns a fresh ID only after the transport has accepted the message, so a failed send does
   * not advance the shared counter. Null or non-MgwMessage input, or a body of an unknown class,
   * raises a GatewayException before anything is sent.
   */
  MessageID send(Message msg) throws MessageException, GatewayException {
    if (msg == null) 
      throw MgwUtil.GatewayException(null, 201, "Internal message is null");

    if (!(msg instanceof MgwMessage)) 
      throw MgwUtil.GatewayException(null, 227, msg.getClass().getName(), "Tibrv");
    MsgBody body = ((MgwMessage)msg).getMsgBody();
    // Each body branch sets the send subject itself, and every branch that does not throw sets it
    // to m_subject.
    TibrvMsg rvMsg = new TibrvMsg();
    try {
      if (body == null) {
        rvMsg.setSendSubject(m_subject);
      } else if (body instanceof MgwRvBody) {
        MgwRvBody  rvBody = (MgwRvBody)body;
        rvMsg.setSendSubject(m_subject);
        rvMsg.setReplySubject(rvBody.getReplySubject());
        ArrayList elems = rvBody.getRvFields();
        // A null field list is treated as empty, giving a message that carries only the subject
        // and reply subject.
        int size = (elems == null) ? 0 : elems.size();
        for (int i = 0; i < size; i++) {
          MgwRvField field = (MgwRvField)(elems.get(i));
          try {
            // When either bad-message flag is on, an incoming field named MGW_BAD_MSG is dropped,
            // because this method adds its own field of that name after the body.
            if (m_checkBadMsg || m_testBadMsg) { 
              String fldName = field.getName();
              if ((fldName != null) && (fldName.equals("MGW_BAD_MSG"))) 
               continue; 
            }
            // maps the gateway field type onto the Rendezvous wire type code
            switch (field.getType()) {
            case MgwRvField.RVTY_BOOL:
              rvMsg.add (field.getName(), field.getValue(), (short)9, field.getId());
              break; 
            case MgwRvField.RVTY_F32:
              rvMsg.add (field.getName(), field.getValue(), (short)24, field.getId());
              break; 
            case MgwRvField.RVTY_F64:
              rvMsg.add (field.getName(), field.getValue(), (short)25, field.getId());
              break; 
            case MgwRvField.RVTY_I8:
              rvMsg.add (field.getName(), field.getValue(), (short)14, field.getId());
              break; 
            case MgwRvField.RVTY_I16:
              rvMsg.add (field.getName(), field.getValue(), (short)16, field.getId());
              break; 
            case MgwRvField.RVTY_I32:
              rvMsg.add (field.getName(), field.getValue(), (short)18, field.getId());
              break; 
            case MgwRvField.RVTY_I64:
              rvMsg.add (field.getName(), field.getValue(), (short)20, field.getId());
              break; 
            case MgwRvField.RVTY_IPADDR32:
             // The IPADDR32, IPPORT16, DATETIME and XML cases cast the value to String, Integer, Date
             // and byte[]. A value of another class throws ClassCastException, which no handler here
             // converts.
             try {
              // The break sits inside the try so a successful add leaves the switch. A
              // NumberFormatException raised while building or adding the value becomes message
              // error 907, naming the field and its id.
              rvMsg.add (field.getName(), new TibrvIPAddr((String)field.getValue()), (short)27, field.getId());
              break; 
             } catch (NumberFormatException ne) {
               throw MgwUtil.MessageException(msg.getMsgId(), ne, 907, field.getName(), String.valueOf(field.getId()));
             }
            case MgwRvField.RVTY_IPPORT16:
             try {
              rvMsg.add (field.getName(), new TibrvIPPort(((Integer)field.getValue()).intValue()), (short)26, field.getId());
              break; 
             } catch (NumberFormatException ne) {
               throw MgwUtil.MessageException(msg.getMsgId(), ne, 907, field.getName(), String.valueOf(field.getId()));
             }
            case MgwRvField.RVTY_DATETIME:
              rvMsg.add (field.getName(), new TibrvDate((Date)field.getValue()), (short)3, field.getId());
              break; 
            case MgwRvField.RVTY_F32ARRAY:
              rvMsg.add (field.getName(), field.getValue(), (short)44, field.getId());
              break; 
            case MgwRvField.RVTY_F64ARRAY:
              rvMsg.add (field.getName(), field.getValue(), (short)45, field.getId());
              break; 
            case MgwRvField.RVTY_I8ARRAY:
              rvMsg.add (field.getName(), field.getValue(), (short)34, field.getId());
              break; 
            case MgwRvField.RVTY_I16ARRAY:
              rvMsg.add (field.getName(), field.getValue(), (short)36, field.getId());
              break; 
            case MgwRvField.RVTY_I32ARRAY:
              rvMsg.add (field.getName(), field.getValue(), (short)38, field.getId());
              break; 
            case MgwRvField.RVTY_I64ARRAY:
              rvMsg.add (field.getName(), field.getValue(), (short)40, field.getId());
              break; 
            case MgwRvField.RVTY_OPAQUE:
              rvMsg.add (field.getName(), field.getValue(), (short)7, field.getId());
              break; 
            case MgwRvField.RVTY_STRING:
              rvMsg.add (field.getName(), field.getValue(), (short)8, field.getId());
              break; 
            case MgwRvField.RVTY_XML:
              rvMsg.add (field.getName(), new TibrvXml((byte[])field.getValue()), (short)47, field.getId());
              break; 
            default:
              // An unlisted field type is rejected with error 901, naming the type as
              // TibrvMsg.getTypeName reports it.
              throw MgwUtil.MessageException(msg.getMsgId(), null, 901, TibrvMsg.getTypeName((short)field.getType()));
            } // switch (field.getType()) 
          } catch (IllegalArgumentException ie) {
            // An IllegalArgumentException from any add becomes message error 907 with the field
            // name and id, so the report shows which field was refused.
            throw MgwUtil.MessageException(msg.getMsgId(), ie, 907, field.getName(), String.valueOf(field.getId()));
          }
        }
      } else if (body instanceof MgwRawBody) {
        MgwRawBody rawBody = (MgwRawBody)body;
        rvMsg.setSendSubject(m_subject);
        try {
          // The whole raw value goes into a single field, with the type code and field id given
          // here.
          rvMsg.add("MGW_RAW_MSG", rawBody.getRawValue(), (short)0, 0);
        } catch (IllegalArgumentException ie) {
          throw MgwUtil.MessageException(msg.getMsgId(), ie, 907, "MGW_RAW_MSG", "Raw data");
        }
      } else {
        throw MgwUtil.GatewayException(null, 227, body.getClass().getName(), "Tibrv");
      }
      // AQ properties are added only when the AQ_MSGPROPERTIES option was TRUE.
      if (m_withAQProp)
        addAqProperties((MgwMessage)msg, rvMsg);
      // In test mode, a message marked as a bad destination fails here, after it was built but
      // before the MGW_BAD_MSG field is added and before anything is sent.
      if (m_testBadMsg && ((MgwMessage)msg).isBadDestinationMessage()) {
        throw MgwUtil.MessageException(msg.getMsgId(), null, 200, "Testing Exception: message is a bad destination message");
      }
      if (m_checkBadMsg || m_testBadMsg) {
        try {
          // Adds the message's bad-message flags under MGW_BAD_MSG; a failure here is a
          // GatewayException, not a per-message error.
          rvMsg.add("MGW_BAD_MSG", ((MgwMessage)msg).getBadMsgFlags()); 
        } catch (IllegalArgumentException ie) {
          throw MgwUtil.GatewayException(ie, 201, "failed to add bad message field");
        }
      }

    } catch (TibrvException te) {
      // A TibrvException while building becomes a MessageException with error 904 and the subject.
      // The same exception from send below becomes a GatewayException instead.
      throw MgwUtil.MessageException(msg.getMsgId(), te, 904, m_subject);
    }

    try {
      m_transport.send(rvMsg);
      // The trace text is built only when high tracing is on for this component.
      if (m_logger.isTRACE_HIGH(COMPONENT))
        m_logger.trace(FACILITY, new StringBuffer().append("send a message to subject ").append(m_subject).toString(),
                       MgwLog.TRACE_HIGH, COMPONENT);
      return RVMessageID.nextMessageID();
    } catch (TibrvException te) {
      throw MgwUtil.GatewayException(te, 904, m_subject);
    }
  }

  /**
   * Copies the AQ header into named fields. Priority, expiration and delay are always added, while
   * correlation id, exception queue, enqueue time and original message id are added only when not
   * null.
   */
  private void addAqProperties(MgwMessage msg, TibrvMsg rvmsg) throws MessageException {
    MsgHeader hdr = msg.getAQHeader();
    // currHdrName is set before each add, so when an add throws, error 907 names the field that
    // failed.
    String currHdrName = null;
    try {
      currHdrName = RVQueueElement.AQ_PRIORITY_FIELD_NAME;
      rvmsg.add(currHdrName, hdr.getPriority());
      currHdrName = RVQueueElement.AQ_EXPIRATION_FIELD_NAME;
      rvmsg.add(currHdrName, hdr.getExpiration());
      currHdrName = RVQueueElement.AQ_DELAY_FIELD_NAME;
      rvmsg.add(currHdrName, hdr.getDelay());
      currHdrName = RVQueueElement.AQ_CORRELATION_FIELD_NAME;
      if (hdr.getCorrelationId() != null) {
        rvmsg.add(currHdrName, hdr.getCorrelationId());
      }
      currHdrName = RVQueueElement.AQ_EXQ_FIELD_NAME;
      if (hdr.getExceptionQueue() != null) {
        rvmsg.add(currHdrName, hdr.getExceptionQueue());
      } 
      currHdrName = RVQueueElement.AQ_ENQTIME_FIELD_NAME;
      if (hdr.getEnqueueTime() != null) {
        rvmsg.add(currHdrName, hdr.getEnqueueTime());
      }
      currHdrName = RVQueueElement.AQ_ORGMSGID_FIELD_NAME;
      if (hdr.getOriginalMsgID() != null) {
        // The original ID goes in as the bytes from getIDAsBytes; for an RVMessageID that is its
        // 12-byte form.
        rvmsg.add(currHdrName, hdr.getOriginalMsgID().getIDAsBytes());
      }

    } catch (IllegalArgumentException ie) {
      throw MgwUtil.MessageException(msg.getMsgId(), ie, 907, currHdrName, " ");
    } catch (TibrvException te) {
      throw MgwUtil.MessageException(msg.getMsgId(), te, 907, currHdrName, " ");
    } 
  }
}

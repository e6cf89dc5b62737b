/*
 * Wraps one received Rendezvous message together with a gateway message ID, which is taken from
 * RVMessageID.nextMessageID() when the element is built. It also carries a consumed flag that the
 * owning queue sets and clears as the element is handed out, committed or rolled back. getMessage
 * converts the wrapped message into a gateway MgwMessage. Every Rendezvous field becomes an
 * MgwRvField, optional MGW_AQ_* fields can override the default AQ header values, and a
 * MGW_BAD_MSG field can mark the message as bad. The conversion is rebuilt on every call, so a
 * rolled-back element is converted again from the same Rendezvous message.
 */
package oracle.mgw.drivers.rv;

import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvIPAddr;
import com.tibco.tibrv.TibrvIPPort;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvXml;

import java.util.ArrayList;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MgwRvField;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgHeader;

/**
 * Queue element holding a Rendezvous message together with the message ID
 * assigned to it by the gateway.
 */
class RVQueueElement {
  private TibrvMsg m_rvMsg;
  private RVMessageID m_id;
  /**
   * True from the moment the owning queue hands the element out until a rollback clears it; commit
   * and rollback only accept slots whose element has this flag set.
   */
  private boolean m_consumed;
  private static final String FACILITY = "RVD";
  /**
   * Names of optional message fields whose values, when AQ properties are requested, override the
   * default AQ header; only the priority, expiration, delay, correlation and exception-queue names
   * are read in this class.
   */
  protected static String AQ_PRIORITY_FIELD_NAME = "MGW_AQ_priority";
  protected static String AQ_EXPIRATION_FIELD_NAME = "MGW_AQ_expiration";
  protected static String AQ_DELAY_FIELD_NAME = "MGW_AQ_delay";
  protected static String AQ_CORRELATION_FIELD_NAME = "MGW_AQ_correlation";
  protected static String AQ_EXQ_FIELD_NAME = "MGW_AQ_exception_queue";
  protected static String AQ_ENQTIME_FIELD_NAME = "MGW_AQ_enqueue_time";
  protected static String AQ_ORGMSGID_FIELD_NAME = "MGW_AQ_orginal_msgid";

  /**
   * The ID is drawn once here, so an element keeps the same ID across rollbacks and repeated
   * conversions; a null message is accepted and makes getMessage return null.
   */
  RVQueueElement(TibrvMsg rvMsg) {
    m_rvMsg = rvMsg;
    // assign a ID for this message
    m_id = RVMessageID.nextMessageID();
    m_consumed = false;
  }

  /**
   * get message id
   */
  RVMessageID getID() {
    return m_id;
  }

  /**
   * get Rendezvous message
   */
  TibrvMsg getRVMsg() {
    return m_rvMsg;
  }

  /**
   * Check if the message has been given to a receive() call.
   * 
   * @return true the message is already been given to a receive() function
   */
  boolean isConsumed() {
    return m_consumed;
  }

  void setConsumed(boolean consumed) {
    m_consumed = consumed;
  }

  /**
   * Get MGW message representing this queue element.
   * 
   * @return message - the MGW message, or null if there is no Rendezvous message
   */
  Message getMessage(boolean withAQProp, boolean testBadMsgs,
                     boolean checkBadMsgs)
    throws MessageException, GatewayException {
    if (m_rvMsg == null) {
      return null;
    }
    else {
      return toMessage(withAQProp, testBadMsgs, checkBadMsgs);
    }
  }

  /**
   * Convert this message to a MGW message
   */
  private Message toMessage(boolean withAQProp, boolean testBadMsgs,
                            boolean checkBadMsgs)
    throws MessageException, GatewayException {
    boolean hasBadMsgFlags = false;
    int badMsgFlags = 0;
    // Fields are read by index from 0 to getNumFields()-1, so the gateway field list keeps the
    // Rendezvous field order; a message with no fields yields an empty list.
    int numFields = m_rvMsg.getNumFields();
    ArrayList fields = new ArrayList(numFields);
    String f_name = null;
    Object f_data = null;
    int f_id;
    int fieldType;
    TibrvMsgField field = null;
    for (int i = 0; i < numFields; i++) {
      try {
        field = m_rvMsg.getFieldByIndex(i);
      }
      catch (TibrvException te) {
        // A failure reading a single field is reported as a message-level exception that carries
        // this element's ID and the send subject.
        throw MgwUtil.MessageException(m_id, te,
                                       225,
                                       "Tibrv", m_rvMsg.getSendSubject());
      }
      f_name = field.name;
      f_id = field.id;
      f_data = field.data;

      // determine gateway field type from Rendezvous field type
      switch (field.type) {
      case 3: // DATETIME
        fieldType = MgwRvField.RVTY_DATETIME;
        break;
      case 7: // OPAQUE
        fieldType = MgwRvField.RVTY_OPAQUE;
        break;
      case 8: // STRING
        fieldType = MgwRvField.RVTY_STRING;
        break;
      case 9: // BOOL
        fieldType = MgwRvField.RVTY_BOOL;
        break;
      case 14: // I8
        fieldType = MgwRvField.RVTY_I8;
        break;
      case 16: // I16
        fieldType = MgwRvField.RVTY_I16;
        break;
      case 18: // I32
        fieldType = MgwRvField.RVTY_I32;
        break;
      case 20: // I64
        fieldType = MgwRvField.RVTY_I64;
        break;
      case 24: // F32
        fieldType = MgwRvField.RVTY_F32;
        break;
      case 25: // F64
        fieldType = MgwRvField.RVTY_F64;
        break;
      case 26: // IPPORT16
        fieldType = MgwRvField.RVTY_IPPORT16;
        f_data = new Integer(((TibrvIPPort) field.data).getPort());
        break;
      case 27: // IPADDR32
        fieldType = MgwRvField.RVTY_IPADDR32;
        f_data = ((TibrvIPAddr) field.data).getAsString();
        break;
      case 34: // I8 array
        fieldType = MgwRvField.RVTY_I8ARRAY;
        break;
      case 36: // I16 array
        fieldType = MgwRvField.RVTY_I16ARRAY;
        break;
      case 38: // I32 array
        fieldType = MgwRvField.RVTY_I32ARRAY;
        break;
      case 40: // I64 array
        fieldType = MgwRvField.RVTY_I64ARRAY;
        break;
      case 44: // F32 array
        fieldType = MgwRvField.RVTY_F32ARRAY;
        break;
      case 45: // F64 array
        fieldType = MgwRvField.RVTY_F64ARRAY;
        break;
      case 47: // XML
        fieldType = MgwRvField.RVTY_XML;
        f_data = ((TibrvXml) field.data).getBytes();
        break;

      // other Rendezvous types are not supported
      default:
        // Any type outside the listed cases aborts the whole conversion, so one unsupported field
        // makes the message unconvertible; the type name is passed for the error text.
        throw MgwUtil.MessageException(m_id,
                                       null,
                                       901,
                                       TibrvMsg.getTypeName(field.type));
      }

      // The field is added before the bad-message check, so MGW_BAD_MSG and any MGW_AQ_* fields
      // stay in the body's field list as ordinary fields.
      fields.add(new MgwRvField(f_name, f_id, fieldType, f_data));

      // check if the field name is a "bad message" field name
      if ( ((testBadMsgs || checkBadMsgs) && f_name != null) &&
            f_name.equals("MGW_BAD_MSG")) {
        if (fieldType != MgwRvField.RVTY_I32) {
          throw MgwUtil.GatewayException(null,
                                         200,
                                         "Field " + f_name + " has incorrect field type." +
                                         "field type =" + fieldType);
        }
        hasBadMsgFlags = true;
        badMsgFlags = ((Integer)f_data).intValue();
      }

    }

    // Set default AQ properties
    MsgHeader aqhdr = new MsgHeader(1, -1,
                                    null, 0, null, null, null);

    // Without AQ properties requested, the header keeps the defaults passed to its constructor
    // just above, and MGW_AQ_* fields do not affect it.
    if (withAQProp) {
      setAQProperties(aqhdr);
    }

    try {
      // The certified-messaging time limit, sender name and sequence number are read through
      // TibrvCmMsg static getters and boxed as Double and Long for the body.
      MgwRvBody body = new MgwRvBody(m_rvMsg.getSendSubject(),
                                     m_rvMsg.getReplySubject(),
                                     new Double(TibrvCmMsg.getTimeLimit(m_rvMsg)),
                                     TibrvCmMsg.getSender(m_rvMsg),
                                     new Long(TibrvCmMsg.getSequence(m_rvMsg)),
                                     fields);

      MgwMessage mgwmsg = new MgwMessage(m_id, aqhdr, body, false, -1, false);

      // Flags are applied only when a MGW_BAD_MSG field was found, which can happen only when
      // testing or checking is on.
      if ((testBadMsgs || checkBadMsgs) && hasBadMsgFlags) {
        mgwmsg.setBadMsgFlags(badMsgFlags);
      }
      // Only in test mode does a bad source message raise an exception here; with checkBadMsgs
      // alone the flags are set and the message is returned to the caller.
      if (testBadMsgs && mgwmsg.isBadSourceMessage()) {
        // for testing purpose
        throw MgwUtil.MessageException(mgwmsg.getMsgId(),
                                       null,
                                       200,
                                       "Testing Exception: message is a bad source message");
      }
      return mgwmsg;
    }
    catch (TibrvException te) {
      // A TibrvException from the body getters becomes a gateway-level exception, unlike the
      // per-field read failure above, which is message-level.
      throw MgwUtil.GatewayException(te, 225,
                                     "Tibrv", m_rvMsg.getSendSubject());
    }
  }

  /**
   * Check if the MGW AQ properties are set in the message
   */
  private void setAQProperties(MsgHeader hdr)
    throws MessageException, GatewayException {
    // Each of the five property fields is optional; when present it must hold an Integer for
    // priority, expiration and delay, or a String for correlation and exception queue, otherwise a
    // message exception names the offending field; e.g. a string-valued MGW_AQ_priority stops the
    // conversion.
    try {
      Object val;
      val = m_rvMsg.get(AQ_PRIORITY_FIELD_NAME);
      // TibrvMsg.get returns null when no field has that name, so an absent property leaves the
      // header default in place.
      if (val != null) {
        if (val instanceof Integer) {
          hdr.setPriority( ((Integer) val).intValue());
        }
        else {
          throw MgwUtil.MessageException(m_id,
                                         null,
                                         731,
                                         AQ_PRIORITY_FIELD_NAME);
        }
      }
      val = m_rvMsg.get(AQ_EXPIRATION_FIELD_NAME);
      if (val != null) {
        if (val instanceof Integer) {
          hdr.setExpiration( ((Integer) val).intValue());
        }
        else {
          throw MgwUtil.MessageException(m_id,
                                         null,
                                         731,
                                         AQ_EXPIRATION_FIELD_NAME);
        }
      }
      val = m_rvMsg.get(AQ_DELAY_FIELD_NAME);
      if (val != null) {
        if (val instanceof Integer) {
          hdr.setDelay( ( (Integer) val).intValue());
        }
        else {
          throw MgwUtil.MessageException(m_id,
                                         null,
                                         731,
                                         AQ_DELAY_FIELD_NAME);
        }
      }
      val = m_rvMsg.get(AQ_CORRELATION_FIELD_NAME);
      if (val != null) {
        if (val instanceof String) {
          hdr.setCorrelationId( (String) val);
        }
        else {
          throw MgwUtil.MessageException(m_id,
                                         null,
                                         731,
                                         AQ_CORRELATION_FIELD_NAME);
        }
      }
      val = m_rvMsg.get(AQ_EXQ_FIELD_NAME);
      if (val != null) {
        if (val instanceof String) {
          hdr.setExceptionQueue( (String) val);
        }
        else {
          throw MgwUtil.MessageException(m_id,
                                         null,
                                         731,
                                         AQ_EXQ_FIELD_NAME);
        }
      }
    }
    catch (TibrvException te) {
      throw MgwUtil.GatewayException(te, 225,
                                     "Tibrv", m_rvMsg.getSendSubject());
    }
  }

}

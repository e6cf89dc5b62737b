package oracle.mgw.drivers.aq;

import java.math.BigDecimal;
import java.sql.SQLException;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.MsgExtHeader;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValueArray_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValue_T;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Base of the mappers from a dequeued AQ message of one payload type to a gateway message.
 */
abstract class MapConsumerMsg
{
  protected MapConsumerMsg(Trace tracer)
  {
  }


  /**
   * Maps the AQ message to a gateway message. A null message maps to null.
   * Throws MessageException if this message cannot be mapped, GatewayException on other errors.
   */
  protected abstract MgwMessage mapMessage(AQMessage aqMessage)
    throws MessageException, GatewayException;


  /** Wraps the message id bytes of the AQ message properties. */
  protected MessageID toMessageID(byte[] mid) throws GatewayException
  {
    return new AQMessageID(mid);
  }


  /**
   * Builds the gateway message from the AQ message properties (message id, priority, expiration,
   * correlation, delay, exception queue, enqueue time, original message id) and the mapped body.
   * Messages of AQ queues are persistent.
   */
  protected MgwMessage toMgwMessage(MgwAqMessageProps_T props, MsgBody body)
    throws SQLException, GatewayException
  {
    MessageID mid = toMessageID(props.getMessageId());
    byte[] orig = props.getOriginalMsgid();
    MessageID origMid = (null == orig) ? null : toMessageID(orig);
    int expiration = intValue(props.getExpiration(), -1);

    MsgHeader header = new MsgHeader(intValue(props.getPriority(), 1),
                                     expiration,
                                     props.getCorrelation(),
                                     intValue(props.getDelay(), 0),
                                     props.getExceptionQueue(),
                                     props.getEnqueueTime(),
                                     origMid);

    return new MgwMessage(mid, header, body, true, MgwUtil.MSG_SIZE_UNKNOWN, expiration != -1);
  }


  /**
   * Maps the header of a SYS.MGW_BASIC_MSG_T to the body's foreign header. An element's type is a
   * MsgExtHeader type code and selects the attribute that holds its value: text_value, raw_value,
   * integer_value (boolean as 1/0, byte, short, integer), number_value (long, float, double) or
   * date_value. A null array gives a null header; an element with another type code fails the
   * message with 730.
   */
  protected MsgExtHeader adtNameValueArray_to_iMsgExtHeader(MgwNameValueArray_T adtArray,
                                                            MessageID midError)
    throws SQLException, MessageException
  {
    if (null == adtArray)
      return null;

    MgwNameValue_T[] elems = adtArray.getArray();
    MsgExtHeader hdr = new MsgExtHeader(elems.length);

    for (int i = 0; i < elems.length; i++)
    {
      MgwNameValue_T nv = elems[i];
      if (null == nv)
        continue;
      String name = nv.getName();
      Integer type = nv.getType();
      Integer ival = nv.getIntegerValue();
      BigDecimal nval = nv.getNumberValue();
      Object value = null;

      switch (null == type ? 0 : type.intValue())
      {
      case MsgExtHeader.TYPE_TEXT:
        value = nv.getTextValue();
        break;
      case MsgExtHeader.TYPE_RAW:
        value = nv.getRawValue();
        break;
      case MsgExtHeader.TYPE_BOOLEAN:
        if (null != ival)
          value = Boolean.valueOf(0 != ival.intValue());
        break;
      case MsgExtHeader.TYPE_BYTE:
        if (null != ival)
          value = new Byte(ival.byteValue());
        break;
      case MsgExtHeader.TYPE_SHORT:
        if (null != ival)
          value = new Short(ival.shortValue());
        break;
      case MsgExtHeader.TYPE_INTEGER:
        value = ival;
        break;
      case MsgExtHeader.TYPE_LONG:
        if (null != nval)
          value = new Long(nval.longValue());
        break;
      case MsgExtHeader.TYPE_FLOAT:
        if (null != nval)
          value = new Float(nval.floatValue());
        break;
      case MsgExtHeader.TYPE_DOUBLE:
        if (null != nval)
          value = new Double(nval.doubleValue());
        break;
      case MsgExtHeader.TYPE_DATE:
        value = nv.getDateValue();
        break;
      default:
        throw MgwUtil.MessageException(midError, null, 730, String.valueOf(type),
                                       "SYS.MGW_NAME_VALUE_T.type of " + name);
      }
      // An element without a value carries nothing to the foreign header.
      if (null != value)
        hdr.putMgwNameValue(name, value);
    }
    return hdr;
  }


  /** Returns the whole content of a BLOB. */
  protected byte[] blobToBytes(BLOB blob) throws SQLException
  {
    return blob.getBytes(1, (int) blob.length());
  }


  /** Returns the whole content of a CLOB. */
  protected String clobToString(CLOB clob) throws SQLException
  {
    return clob.getSubString(1, (int) clob.length());
  }


  private static int intValue(Integer i, int nullValue)
  {
    return (null == i) ? nullValue : i.intValue();
  }
}

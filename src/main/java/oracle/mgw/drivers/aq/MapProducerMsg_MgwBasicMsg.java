package oracle.mgw.drivers.aq;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.MsgExtHeader;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;
import oracle.mgw.drivers.aq.sqlj.MgwBasicMsg_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValueArray_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwRawValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwTextValue_T;

/**
 * Maps a gateway message to an AQ message whose payload is MgwBasicMsg_T, the inverse of
 * MapConsumerMsg_MgwBasicMsg. A basic body gives the header (from the foreign header) and the
 * text and raw bodies it has; a raw body gives a raw body only. Text longer than
 * smallTextMaxLength() and raw data longer than 2000 bytes go to temporary LOBs. A message
 * without a body maps to properties only, with a null payload; any other body is rejected with
 * GatewayException 724.
 */
class MapProducerMsg_MgwBasicMsg extends MapProducerMsg
{
  /** Longest raw value kept inline (RAW) rather than in a BLOB. */
  private static final int SMALL_RAW_MAX_LENGTH = 2000;


  protected MapProducerMsg_MgwBasicMsg(Connection conn, Trace tracer)
  {
    super(conn, tracer);
  }


  protected AQMessage mapMessage(MgwMessage message)
    throws MessageException, GatewayException
  {
    if (null == message) return null;

    // Stays true until every step has succeeded, so any failure frees the LOBs made so far. On
    // success the LOBs travel with the returned message.
    boolean freeLobs = true;
    MgwAqMessageProps_T aqMsgProps = null;
    MgwBasicMsg_T       aqPayload  = null;
    MsgBody  msgBody = message.getMsgBody();

    try
    {
      if (null == msgBody)
      {
        aqMsgProps = stdAQMessageProps(message);
      }
      else if (msgBody instanceof MgwBasicBody)
      {
        aqMsgProps = stdAQMessageProps(message);
        aqPayload  = iBasicBody_toPayload((MgwBasicBody) msgBody);
      }
      else if (msgBody instanceof MgwRawBody)
      {
        aqMsgProps = stdAQMessageProps(message);
        aqPayload  = new MgwBasicMsg_T(null, null, toRawValue(((MgwRawBody) msgBody).getRawValue()));
      }
      else
        throw MgwUtil.GatewayException(null, 724,
                                       "SYS.MGW_BASIC_MSG_T", msgBody.getClass().getName());

      freeLobs = false;
    }
    catch (SQLException sqlE)
    {
      throw MgwUtil.GatewayException(sqlE, 243,
                                     String.valueOf(sqlE.getErrorCode()));
    }
    finally
    {
      if ( freeLobs ) freeTempLobs();
    }

    return new AQMessage(aqMsgProps, aqPayload);
  }


  /**
   * A text or raw body is present exactly when the body has that value.
   */
  private MgwBasicMsg_T iBasicBody_toPayload(MgwBasicBody msgBody)
    throws SQLException
  {
    MgwTextValue_T text = null;
    MgwRawValue_T  raw  = null;

    if (msgBody.hasTextValue())
    {
      String value = msgBody.getTextValue();
      if (value.length() > smallTextMaxLength())
        text = new MgwTextValue_T(null, stringToClob(value, connection()));
      else
        text = new MgwTextValue_T(value, null);
    }
    if (msgBody.hasRawValue())
      raw = toRawValue(msgBody.getRawValue());

    return new MgwBasicMsg_T(toNameValueArray(msgBody.getForeignHdr()), text, raw);
  }


  /** A null value gives a raw body without a value. */
  private MgwRawValue_T toRawValue(byte[] value)
    throws SQLException
  {
    if (null != value && value.length > SMALL_RAW_MAX_LENGTH)
      return new MgwRawValue_T(null, bytesToBlob(value, connection()));
    return new MgwRawValue_T(value, null);
  }


  /**
   * Each name of the foreign header becomes one element, its type code and its value in the
   * attribute for that type (see MapConsumerMsg.adtNameValueArray_to_iMsgExtHeader). A null
   * header gives a null array.
   */
  private static MgwNameValueArray_T toNameValueArray(MsgExtHeader hdr)
    throws SQLException
  {
    if (null == hdr) return null;

    Vector elems = new Vector();
    for (Enumeration names = hdr.getNames(); names.hasMoreElements(); )
    {
      String name = (String) names.nextElement();
      int type = hdr.getType(name);
      Object value = hdr.getValueForType(name, type);
      Integer ival = null;
      BigDecimal nval = null;
      String text = null;
      byte[] raw = null;
      Timestamp date = null;

      switch (type)
      {
      case MsgExtHeader.TYPE_TEXT:
        text = (String) value;
        break;
      case MsgExtHeader.TYPE_RAW:
        raw = (byte[]) value;
        break;
      case MsgExtHeader.TYPE_BOOLEAN:
        ival = new Integer(((Boolean) value).booleanValue() ? 1 : 0);
        break;
      case MsgExtHeader.TYPE_BYTE:
      case MsgExtHeader.TYPE_SHORT:
      case MsgExtHeader.TYPE_INTEGER:
        ival = new Integer(((Number) value).intValue());
        break;
      case MsgExtHeader.TYPE_LONG:
        nval = BigDecimal.valueOf(((Long) value).longValue());
        break;
      case MsgExtHeader.TYPE_FLOAT:
      case MsgExtHeader.TYPE_DOUBLE:
        nval = new BigDecimal(((Number) value).doubleValue());
        break;
      case MsgExtHeader.TYPE_DATE:
        date = (Timestamp) value;
        break;
      }
      elems.add(new MgwNameValue_T(name, new Integer(type), ival, nval, text, raw, date));
    }
    return new MgwNameValueArray_T((MgwNameValue_T[]) elems.toArray(new MgwNameValue_T[elems.size()]));
  }
}

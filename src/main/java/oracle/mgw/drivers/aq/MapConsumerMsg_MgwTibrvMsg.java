package oracle.mgw.drivers.aq;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MgwRvField;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.sqlj.MgwNumberArray_T;
import oracle.mgw.drivers.aq.sqlj.MgwTibrvIField_T;
import oracle.mgw.drivers.aq.sqlj.MgwTibrvIFields_T;
import oracle.mgw.drivers.aq.sqlj.MgwTibrvMsg_T;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Mapper for MgwTibrvMsg_T payloads, the inverse of MapProducerMsg_MgwTibrvMsg: each field
 * becomes a MgwRvField of the same type code, numbers and number arrays are converted back to the
 * Java type of that code, and a field that names a CLOB or BLOB slot takes its value from there.
 */
class MapConsumerMsg_MgwTibrvMsg extends MapConsumerMsg
{
  protected MapConsumerMsg_MgwTibrvMsg(Trace tracer)
  {
    super(tracer);
  }


  /**
   * A null payload maps to a body without subjects or fields. Any other payload class raises 231.
   */
  protected MgwMessage mapMessage(AQMessage aqMessage)
    throws MessageException, GatewayException
  {
    if (null == aqMessage)
      return null;

    Object obj = aqMessage.getPayload();
    if (null != obj && !(obj instanceof MgwTibrvMsg_T))
      throw MgwUtil.GatewayException(null, 231,
                                     new StringBuffer().append("type not supported: ").
                                     append(obj.getClass().getName()).toString());

    try
    {
      MessageID mid = toMessageID(aqMessage.getMessageProps().getMessageId());
      MsgBody body = mapBody((MgwTibrvMsg_T) obj, mid);
      return toMgwMessage(aqMessage.getMessageProps(), body);
    }
    catch (SQLException e)
    {
      throw MgwUtil.GatewayException(e, 243, String.valueOf(e.getErrorCode()));
    }
  }


  private MsgBody mapBody(MgwTibrvMsg_T adt, MessageID midError)
    throws SQLException, MessageException
  {
    ArrayList fields = new ArrayList();
    if (null == adt)
      return new MgwRvBody(null, null, null, null, null, fields);

    MgwTibrvIFields_T adtFields = adt.getFields();
    if (null != adtFields)
    {
      MgwTibrvIField_T[] fa = adtFields.getArray();
      for (int i = 0; i < fa.length; i++)
        fields.add(mapField(adt, fa[i], midError));
    }

    BigDecimal timeLimit = adt.getCmTimeLimit();
    BigDecimal sequence = adt.getCmSequenceNum();
    return new MgwRvBody(adt.getSendSubject(), adt.getReplySubject(),
                         (null == timeLimit) ? null : new Double(timeLimit.doubleValue()),
                         adt.getCmSenderName(),
                         (null == sequence) ? null : new Long(sequence.longValue()),
                         fields);
  }


  /**
   * The field type code is kept. A null value slot gives a null field value. An unknown type code
   * fails the message with 201.
   */
  private MgwRvField mapField(MgwTibrvMsg_T adt, MgwTibrvIField_T f, MessageID midError)
    throws SQLException, MessageException
  {
    Integer id = f.getId();
    Integer ftype = f.getFieldType();
    int type = (null == ftype) ? 0 : ftype.intValue();
    BigDecimal num = f.getNumberValue();
    Object value = null;

    switch (type)
    {
    case MgwRvField.RVTY_BOOL:
      if (null != num)
        value = Boolean.valueOf(0 != num.intValue());
      break;
    case MgwRvField.RVTY_F32:
      if (null != num)
        value = new Float(num.floatValue());
      break;
    case MgwRvField.RVTY_F64:
      if (null != num)
        value = new Double(num.doubleValue());
      break;
    case MgwRvField.RVTY_I8:
      if (null != num)
        value = new Byte(num.byteValue());
      break;
    case MgwRvField.RVTY_I16:
      if (null != num)
        value = new Short(num.shortValue());
      break;
    case MgwRvField.RVTY_I32:
    case MgwRvField.RVTY_IPPORT16:
      if (null != num)
        value = new Integer(num.intValue());
      break;
    case MgwRvField.RVTY_I64:
      if (null != num)
        value = new Long(num.longValue());
      break;
    case MgwRvField.RVTY_IPADDR32:
      value = f.getTextValue();
      break;
    case MgwRvField.RVTY_DATETIME:
      value = f.getDateValue();
      break;
    case MgwRvField.RVTY_F32ARRAY:
    case MgwRvField.RVTY_F64ARRAY:
    case MgwRvField.RVTY_I8ARRAY:
    case MgwRvField.RVTY_I16ARRAY:
    case MgwRvField.RVTY_I32ARRAY:
    case MgwRvField.RVTY_I64ARRAY:
      value = toArray(type, f.getNumberArrayValue());
      break;
    case MgwRvField.RVTY_OPAQUE:
    case MgwRvField.RVTY_XML:
      value = rawValue(adt, f, midError);
      break;
    case MgwRvField.RVTY_STRING:
      value = textValue(adt, f, midError);
      break;
    default:
      String errm = MgwUtil.format("unknown TIB/RV field type: {0}", String.valueOf(type));
      throw MgwUtil.MessageException(midError, null, 201, errm);
    }

    return new MgwRvField(f.getName(), (null == id) ? 0 : id.intValue(), type, value);
  }


  /**
   * The inline text, or the content of the CLOB slot (1-3) named by clob_index. Both set fails with
   * 727; an index without a CLOB in its slot fails with 730.
   */
  private String textValue(MgwTibrvMsg_T adt, MgwTibrvIField_T f, MessageID midError)
    throws SQLException, MessageException
  {
    String text = f.getTextValue();
    Integer idx = f.getClobIndex();
    if (null == idx)
      return text;
    if (null != text)
      throw MgwUtil.MessageException(midError, null, 727, "SYS.MGW_TIBRV_IFIELD_T");

    CLOB clob = null;
    switch (idx.intValue())
    {
    case 1: clob = adt.getClobData1(); break;
    case 2: clob = adt.getClobData2(); break;
    case 3: clob = adt.getClobData3(); break;
    }
    if (null == clob)
      throw MgwUtil.MessageException(midError, null, 730, idx.toString(), "clob_index");
    return clobToString(clob);
  }


  /**
   * The inline raw value, or the content of the BLOB slot (1-3) named by blob_index. Both set fails
   * with 727; an index without a BLOB in its slot fails with 730.
   */
  private byte[] rawValue(MgwTibrvMsg_T adt, MgwTibrvIField_T f, MessageID midError)
    throws SQLException, MessageException
  {
    byte[] raw = f.getRawValue();
    Integer idx = f.getBlobIndex();
    if (null == idx)
      return raw;
    if (null != raw)
      throw MgwUtil.MessageException(midError, null, 727, "SYS.MGW_TIBRV_IFIELD_T");

    BLOB blob = null;
    switch (idx.intValue())
    {
    case 1: blob = adt.getBlobData1(); break;
    case 2: blob = adt.getBlobData2(); break;
    case 3: blob = adt.getBlobData3(); break;
    }
    if (null == blob)
      throw MgwUtil.MessageException(midError, null, 730, idx.toString(), "blob_index");
    return blobToBytes(blob);
  }


  /**
   * Converts a number array to the Java array of the field type: 11 float[], 12 double[],
   * 13 byte[], 14 short[], 15 int[], 16 long[]. A null collection gives null.
   */
  private static Object toArray(int type, MgwNumberArray_T adtArray) throws SQLException
  {
    if (null == adtArray)
      return null;
    BigDecimal[] a = adtArray.getArray();
    int len = a.length;

    switch (type)
    {
    case MgwRvField.RVTY_F32ARRAY:
    {
      float[] r = new float[len];
      for (int i = 0; i < len; i++) r[i] = a[i].floatValue();
      return r;
    }
    case MgwRvField.RVTY_F64ARRAY:
    {
      double[] r = new double[len];
      for (int i = 0; i < len; i++) r[i] = a[i].doubleValue();
      return r;
    }
    case MgwRvField.RVTY_I8ARRAY:
    {
      byte[] r = new byte[len];
      for (int i = 0; i < len; i++) r[i] = a[i].byteValue();
      return r;
    }
    case MgwRvField.RVTY_I16ARRAY:
    {
      short[] r = new short[len];
      for (int i = 0; i < len; i++) r[i] = a[i].shortValue();
      return r;
    }
    case MgwRvField.RVTY_I32ARRAY:
    {
      int[] r = new int[len];
      for (int i = 0; i < len; i++) r[i] = a[i].intValue();
      return r;
    }
    default:
    {
      long[] r = new long[len];
      for (int i = 0; i < len; i++) r[i] = a[i].longValue();
      return r;
    }
    }
  }
}

/*
 * Converts a gateway message whose body is a TIB/RV field list (MgwRvBody) into an AQ message
 * whose payload is a MgwTibrvMsg_T. mapMessage builds the standard AQ properties and, when a body
 * is present, passes the message to iRvBody_toPayload. That method copies the header values, then
 * mapRvFields converts each field through mapRvField into a typed SQL field object.
 * checkLargeValue then moves long string, XML or opaque values out of the field into one of three
 * CLOB or BLOB slots on the payload, created over the superclass connection. If any step throws,
 * mapMessage frees the temporary LOBs created so far.
 */
package oracle.mgw.drivers.aq;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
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
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;
import oracle.mgw.drivers.aq.sqlj.MgwNumberArray_T;
import oracle.mgw.drivers.aq.sqlj.MgwTibrvIField_T;
import oracle.mgw.drivers.aq.sqlj.MgwTibrvIFields_T;
import oracle.mgw.drivers.aq.sqlj.MgwTibrvMsg_T;

class MapProducerMsg_MgwTibrvMsg extends MapProducerMsg
{
   /**
    * The connection is kept by the superclass and is reached through connection() when a field
    * value is too large to stay inline and must become a temporary BLOB or CLOB.
    */
   protected MapProducerMsg_MgwTibrvMsg(Connection conn, Trace tracer)
   {
      super(conn, tracer);
   }


   /**
    * A null message yields null, and a null body yields properties with a null payload. Any body
    * other than MgwRvBody raises error 724, naming the target type and the actual class. SQL
    * failures are rethrown as GatewayException 243 carrying the SQL error code.
    */
   protected AQMessage mapMessage(MgwMessage message)
      throws MessageException, GatewayException
   {
      if (null == message) return null;
      
      // Starts true so that every exception, including the 724 error thrown inside the try, makes
      // the finally block release temporary LOBs. It turns false only once the payload is
      // complete, so the LOBs then stay with the returned message.
      boolean freeLobs = true;
      MgwAqMessageProps_T aqMsgProps = null;
      MgwTibrvMsg_T       aqPayload  = null;
      MsgBody  msgBody = message.getMsgBody();

      try
      {
         if (null == msgBody)
         {
            aqMsgProps = stdAQMessageProps(message);
         }
         else if (msgBody instanceof MgwRvBody)
         {
            aqMsgProps = stdAQMessageProps(message);
            aqPayload  = iRvBody_toPayload(message);
         }
         else
            throw MgwUtil.GatewayException(null, 724, 
                                           "SYS.MGW_TIBRV_MSG_T", msgBody.getClass().getName());
         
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
    * Currently always returns 'false' and does nothing else.
    */

   protected boolean remapPayloadUseLOB( AQMessage message )
      throws GatewayException
   {
      boolean changed = false;
      if (null == message) return false;

      // do nothing yet 
      
      return changed;
   }


   /**
    * The CM time limit and CM sequence number are converted to BigDecimal by superclass helpers.
    * The message id is passed on so that field-level errors name the message.
    */
   private MgwTibrvMsg_T iRvBody_toPayload(MgwMessage message) 
      throws SQLException, MessageException, GatewayException
   {
      MgwTibrvMsg_T adt    = null;
      MessageID     msgId  = message.getMsgId();
      MgwRvBody     msgBody = (MgwRvBody) message.getMsgBody();
      if (null == msgBody) return null;

      adt = new MgwTibrvMsg_T();
      adt.setSendSubject(msgBody.getSendSubject());
      adt.setReplySubject(msgBody.getReplySubject());
      adt.setCmTimeLimit(Double2BigDecimal(msgBody.getCmTimeLimit()));
      adt.setCmSenderName(msgBody.getCmSenderName());
      adt.setCmSequenceNum(Long2BigDecimal(msgBody.getCmSequenceNumber()));

      mapRvFields(adt, msgBody, msgId);
      
      return adt;
   }


   /**
    * A null or empty field list returns early and leaves the payload's field collection unset
    * rather than empty. Field order is kept: adtFields[i] comes from rvFields index i.
    */
   private void mapRvFields(MgwTibrvMsg_T adtMsg, MgwRvBody msgBody, MessageID midError) 
      throws SQLException, MessageException, GatewayException
   {
      ArrayList rvFields = msgBody.getRvFields();
      if (null == rvFields) return;
      int count = rvFields.size();
      if (0 == count) return;
      MgwTibrvIField_T[] adtFields = new MgwTibrvIField_T[count];

      for (int i = 0; i < count; i++)
      {
         MgwRvField rvField = (MgwRvField) rvFields.get(i);
         MgwTibrvIField_T adtField = mapRvField(rvField, midError);
         // Runs before the field is stored, so LOB slots are taken in field order. For example,
         // the first three long strings get CLOB slots 1, 2 and 3.
         checkLargeValue(adtMsg, adtField, midError);
         adtFields[i] = adtField;
      }
      adtMsg.setFields(new MgwTibrvIFields_T(adtFields));
   }


   /**
    * Depending on the type, at most one of the number, array, text, raw or date values is set, and
    * the rest stay null. A null value for a numeric or array type leaves every value null but
    * still keeps the name, id and type. The two trailing nulls are the BLOB and CLOB indexes,
    * which checkLargeValue may fill later.
    */
   private MgwTibrvIField_T mapRvField(MgwRvField rvField, MessageID midError) 
      throws SQLException, MessageException
   {
      String rvName = rvField.getName();
      int    rvId   = rvField.getId();
      int    rvType = rvField.getType();
      Object rvValue= rvField.getValue();
      BigDecimal adtNumber = null;
      MgwNumberArray_T adtArray = null;
      String adtText   = null;
      byte[] adtRaw    = null;
      Timestamp adtDate= null;

      switch (rvType) 
      {
      case MgwRvField.RVTY_BOOL:
         if (null != rvValue)
         {
            // Booleans are stored as numbers: true becomes 1 and false becomes 0.
            int ival = ((Boolean) rvValue).booleanValue() ? 1 : 0;
            adtNumber = BigDecimal.valueOf(ival);
         }
         break;
      case MgwRvField.RVTY_F32: 
         if (null != rvValue)
            adtNumber = new BigDecimal(((Float) rvValue).doubleValue());
         break;
      case MgwRvField.RVTY_F64: 
         if (null != rvValue)
            adtNumber = new BigDecimal(((Double) rvValue).doubleValue());
         break;
      case MgwRvField.RVTY_I8:
         if (null != rvValue)
            adtNumber = BigDecimal.valueOf(((Byte) rvValue).longValue());
         break;
      case MgwRvField.RVTY_I16:  
         if (null != rvValue)
            adtNumber = BigDecimal.valueOf(((Short) rvValue).longValue());
         break;
      case MgwRvField.RVTY_I32:  
         if (null != rvValue)
            adtNumber = BigDecimal.valueOf(((Integer) rvValue).longValue());
         break;
      case MgwRvField.RVTY_I64:  
         if (null != rvValue)
            adtNumber = BigDecimal.valueOf(((Long) rvValue).longValue());
         break;
      case MgwRvField.RVTY_IPADDR32:
         // IP addresses are passed through as text without conversion, while ports (next case) are
         // stored as numbers from an Integer.
         adtText   = (String) rvValue;
         break;
      case MgwRvField.RVTY_IPPORT16: 
         if (null != rvValue)
            adtNumber = BigDecimal.valueOf(((Integer) rvValue).longValue());
         break;
      case MgwRvField.RVTY_DATETIME: 
         adtDate   = (Timestamp) rvValue;
         break;
      case MgwRvField.RVTY_F32ARRAY:
         if (null != rvValue)
            adtArray = new MgwNumberArray_T(floatArray2BigDecimalArray((float[]) rvValue));
         break;
      case MgwRvField.RVTY_F64ARRAY:
         if (null != rvValue)
            adtArray = new MgwNumberArray_T(doubleArray2BigDecimalArray((double[]) rvValue));
         break;
      case MgwRvField.RVTY_I8ARRAY:
         if (null != rvValue)
            adtArray = new MgwNumberArray_T(byteArray2BigDecimalArray((byte[]) rvValue));
         break;
      case MgwRvField.RVTY_I16ARRAY:
         if (null != rvValue)
            adtArray = new MgwNumberArray_T(shortArray2BigDecimalArray((short[]) rvValue));
         break;
      case MgwRvField.RVTY_I32ARRAY: 
         if (null != rvValue)
            adtArray = new MgwNumberArray_T(intArray2BigDecimalArray((int[]) rvValue));
         break;
      case MgwRvField.RVTY_I64ARRAY:  
         if (null != rvValue)
            adtArray = new MgwNumberArray_T(longArray2BigDecimalArray((long[]) rvValue));
         break;
      case MgwRvField.RVTY_OPAQUE:
         adtRaw    = (byte[]) rvValue;
         break;
      case MgwRvField.RVTY_STRING:
         adtText = (String) rvValue;
         break;
      case MgwRvField.RVTY_XML:
         adtRaw  = (byte[]) rvValue;
         break;
      default:
         // An unknown type raises MessageException 201 with the message id. This aborts the whole
         // mapping, and mapMessage's finally block then releases any LOBs already created.
         String errm = MgwUtil.format("unknown TIB/RV field type: {0}", String.valueOf(rvType));
         throw MgwUtil.MessageException(midError, null, 201, errm);
      }

      return new MgwTibrvIField_T(rvName, new Integer(rvId), new Integer(rvType),
                                  adtNumber, adtArray, adtText, adtRaw, adtDate, null, null);
   }


   /**
    * Only string, XML and opaque fields are checked; other types are left untouched. Strings
    * longer than smallTextMaxLength() characters move to a CLOB. XML or opaque values longer than
    * 2000 bytes move to a BLOB, so 2000 bytes stay inline and 2001 bytes go to a BLOB.
    */
   private void checkLargeValue(MgwTibrvMsg_T adtMsg, MgwTibrvIField_T adtField, MessageID midError) 
      throws SQLException, MessageException, GatewayException
   {
      byte[] rawValue = null;
      String textValue= null;
      int    fieldType= adtField.getFieldType();
      switch (fieldType)   
      {
      case MgwRvField.RVTY_STRING:  // text
         textValue = adtField.getTextValue();
         if (null != textValue && textValue.length() > smallTextMaxLength())
            setFieldAsClob(adtMsg, adtField, midError);
         break;
      case MgwRvField.RVTY_XML:
      case MgwRvField.RVTY_OPAQUE:  // raw
         rawValue = adtField.getRawValue();
         if (null != rawValue && rawValue.length > 2000) 
            setFieldAsBlob(adtMsg, adtField, midError);
         break;
      } 
   }

   // uses connection
   private void setFieldAsBlob(MgwTibrvMsg_T adtMsg, MgwTibrvIField_T adtField, MessageID midError) 
      throws SQLException, MessageException, GatewayException
   {
      // On success, the inline raw value is cleared and the BLOB index (1 to 3) records which
      // payload slot holds the data. When all three slots are taken, error 728 is raised.
      byte[] data = adtField.getRawValue();
      int idx = setTibrvMsgBlobData(adtMsg, data);
      if (-1 == idx) // no empty BLOB found
         throw MgwUtil.MessageException(midError, null, 728);
      adtField.setRawValue(null);
      adtField.setBlobIndex(new Integer(idx));
   }

   // uses connection
   private void setFieldAsClob(MgwTibrvMsg_T adtMsg, MgwTibrvIField_T adtField, MessageID midError) 
      throws SQLException, MessageException, GatewayException
   {
      // Same scheme as the BLOB case, using the separate CLOB slots. When all three are occupied,
      // error 729 is raised.
      String data = adtField.getTextValue();
      int idx = setTibrvMsgClobData(adtMsg, data);
      if (-1 == idx) // no empty CLOB found
         throw MgwUtil.MessageException(midError, null, 729);
      adtField.setTextValue(null);
      adtField.setClobIndex(new Integer(idx));
   }


   // Linear search!
   // uses connection
   private int setTibrvMsgBlobData(MgwTibrvMsg_T adtMsg, byte[] data)
      throws SQLException, GatewayException
   {
      // The data goes into the first null slot of the three, and that slot's number is returned. A
      // fourth large opaque or XML field finds no free slot and gets -1. BLOB and CLOB slots are
      // independent, so a payload can hold three of each.
      int idx = -1;
      if (null == adtMsg.getBlobData1())
      {
         idx = 1;
         adtMsg.setBlobData1(bytesToBlob(data, connection()));
      }
      else if (null == adtMsg.getBlobData2())
      {
         idx = 2;
         adtMsg.setBlobData2(bytesToBlob(data, connection()));
      }
      else if (null == adtMsg.getBlobData3())
      {
         idx = 3;
         adtMsg.setBlobData3(bytesToBlob(data, connection()));
      }
      return idx;
   }


   // Linear search!
   // uses connection
   private int setTibrvMsgClobData(MgwTibrvMsg_T adtMsg, String data)
      throws SQLException, GatewayException
   {
      int idx = -1;
      if (null == adtMsg.getClobData1())
      {
         idx = 1;
         adtMsg.setClobData1(stringToClob(data, connection()));
      }
      else if (null == adtMsg.getClobData2())
      {
         idx = 2;
         adtMsg.setClobData2(stringToClob(data, connection()));
      }
      else if (null == adtMsg.getClobData3())
      {
         idx = 3;
         adtMsg.setClobData3(stringToClob(data, connection()));
      }
      return idx;
   }


   /**
    * A null array maps to null. Each element goes through new BigDecimal(double), so it keeps its
    * exact binary value.
    */
   private static BigDecimal[] floatArray2BigDecimalArray(float[] array)
   {
      BigDecimal[] destArray = null;
      if (null != array)
      {
         int len = array.length;
         destArray = new BigDecimal[len];
         for (int i = 0; i < len; i++) destArray[i] = new BigDecimal(array[i]);
      }
      return destArray;
   }

   
   private static BigDecimal[] doubleArray2BigDecimalArray(double[] array)
   {
      BigDecimal[] destArray = null;
      if (null != array)
      {
         int len = array.length;
         destArray = new BigDecimal[len];
         for (int i = 0; i < len; i++) destArray[i] = new BigDecimal(array[i]);
      }
      return destArray;
   }


   /**
    * The integer variants use BigDecimal.valueOf, giving exact whole numbers with scale 0. For
    * example, byte -5 becomes -5.
    */
   private static BigDecimal[] byteArray2BigDecimalArray(byte[] array)
   {
      BigDecimal[] destArray = null;
      if (null != array)
      {
         int len = array.length;
         destArray = new BigDecimal[len];
         for (int i = 0; i < len; i++) destArray[i] = BigDecimal.valueOf(array[i]);
      }
      return destArray;
   }


   private static BigDecimal[] shortArray2BigDecimalArray(short[] array)
   {
      BigDecimal[] destArray = null;
      if (null != array)
      {
         int len = array.length;
         destArray = new BigDecimal[len];
         for (int i = 0; i < len; i++) destArray[i] = BigDecimal.valueOf(array[i]);
      }
      return destArray;
   }


   private static BigDecimal[] intArray2BigDecimalArray(int[] array)
   {
      BigDecimal[] destArray = null;
      if (null != array)
      {
         int len = array.length;
         destArray = new BigDecimal[len];
         for (int i = 0; i < len; i++) destArray[i] = BigDecimal.valueOf(array[i]);
      }
      return destArray;
   }


   private static BigDecimal[] longArray2BigDecimalArray(long[] array)
   {
      BigDecimal[] destArray = null;
      if (null != array)
      {
         int len = array.length;
         destArray = new BigDecimal[len];
         for (int i = 0; i < len; i++) destArray[i] = BigDecimal.valueOf(array[i]);
      }
      return destArray;
   }


}

/*
 * Converts a gateway message into an AQ RAW payload, which is a plain byte array. It accepts four
 * cases: a null body (properties only), a basic body carrying only a raw value, an RV body whose
 * MGW_RAW_MSG field is opaque or XML, or a raw body. Any other body raises error 724 naming "RAW".
 * Every payload path rejects arrays longer than MAX_RAW_PAYLOAD_SIZE with error 726. No database
 * connection is involved.
 */
package oracle.mgw.drivers.aq;

import java.sql.SQLException;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MgwRvField;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;

class MapProducerMsg_RAW extends MapProducerMsg
{
   /**
    * A 32767-byte payload passes; 32768 bytes raises error 726, reporting both the actual length
    * and this limit.
    */
   private static final int  MAX_RAW_PAYLOAD_SIZE = 32767;


   protected MapProducerMsg_RAW(Trace tracer)
   {
      super(null, tracer);  // does not use a connection
   }


   protected AQMessage mapMessage(MgwMessage message)
      throws MessageException, GatewayException
   {
      if (null == message) return null;
      
      // Same cleanup pattern as the other mappers: freeTempLobs runs in finally unless mapping
      // reached the end of the try.
      boolean freeLobs = true;
      MgwAqMessageProps_T aqMsgProps = null;
      byte[]              aqPayload  = null;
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
            aqPayload  = iBasicBody_toPayload(message);
         }
         else if (msgBody instanceof MgwRvBody)
         {
            aqMsgProps = stdAQMessageProps(message);
            aqPayload  = iRvBody_toPayload(message);            
         }
         else if (msgBody instanceof MgwRawBody)
         {
            aqMsgProps = stdAQMessageProps(message);
            aqPayload  = iRawBody_toPayload(message);
         }
         else
            throw MgwUtil.GatewayException(null, 724, 
                                           "RAW", msgBody.getClass().getName());
         
         freeLobs = false;

      }
      catch (SQLException sqlE)
      {
         // SQL failures are rethrown as GatewayException 243 carrying the SQL error code.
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
    * A basic body that has any text value is rejected with 725, even if it also has a raw value. A
    * body with neither text nor raw yields a null payload.
    */
   private byte[] iBasicBody_toPayload(MgwMessage message)
      throws MessageException, GatewayException
   {
      byte[] adt     = null;
      MgwBasicBody msgBody = (MgwBasicBody) message.getMsgBody();

      // only the raw value of the BasicBody is allowed
      if (msgBody.hasTextValue())
         throw MgwUtil.MessageException(message.getMsgId(), null, 
                                        725); 

      if (msgBody.hasRawValue())
      {
         adt = msgBody.getRawValue();
         if (null != adt)
         {
            int len = adt.length;
            if (len > MAX_RAW_PAYLOAD_SIZE)
               throw MgwUtil.MessageException(message.getMsgId(), null,
                                              726, String.valueOf(len), 
                                              String.valueOf(MAX_RAW_PAYLOAD_SIZE));
         }
      }
      return adt;
   }

   
   private byte[] iRawBody_toPayload(MgwMessage message) 
      throws MessageException, GatewayException
   {
      byte[] adt = null;
      MgwRawBody msgBody = (MgwRawBody) message.getMsgBody();

      adt = msgBody.getRawValue();
      if (null != adt)
      {
         int len = adt.length;
         if (len > MAX_RAW_PAYLOAD_SIZE)
            throw MgwUtil.MessageException(message.getMsgId(), null,
                                           726, String.valueOf(len), 
                                           String.valueOf(MAX_RAW_PAYLOAD_SIZE));
      }
      return adt;
   }


   /**
    * The raw bytes are looked up by the field name MGW_RAW_MSG. A missing field and a field of any
    * other type than opaque or XML both raise 731. A null field value gives a null payload.
    */
   private byte[] iRvBody_toPayload(MgwMessage message)
      throws MessageException, GatewayException
   {
      byte[] adt = null;
      MgwRvBody msgBody = (MgwRvBody) message.getMsgBody();

      MgwRvField rvField = msgBody.findRvField("MGW_RAW_MSG");
      if (null == rvField) 
         throw MgwUtil.MessageException(message.getMsgId(), null,
                                        731, "MGW_RAW_MSG");
      
      // only opaque and XML fields carry raw data
      int type = rvField.getType();
      if (MgwRvField.RVTY_OPAQUE != type && MgwRvField.RVTY_XML != type)
         throw MgwUtil.MessageException(message.getMsgId(), null,
                                        731, "MGW_RAW_MSG");
         
      adt = (byte[]) rvField.getValue();
      if (null != adt)
      {
         int len = adt.length;
         if (len > MAX_RAW_PAYLOAD_SIZE)
            throw MgwUtil.MessageException(message.getMsgId(), null,
                                           726, String.valueOf(len), 
                                           String.valueOf(MAX_RAW_PAYLOAD_SIZE));
      }
      return adt;
   }


}

/*
 * Converts an AQ message whose payload is an MgwBasicMsg_T into a gateway MgwMessage. mapMessage
 * checks the payload type and derives a MessageID from the AQ message properties. mapBody then
 * builds an MgwBasicBody from the payload's foreign header, raw value and text value, each read
 * from either a small inline value or a large LOB. SQLExceptions raised while mapping are wrapped
 * as GatewayException code 243, and the MessageID is passed down so message-level errors can name
 * the failing message.
 */
package oracle.mgw.drivers.aq;

import java.sql.SQLException;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;
import oracle.mgw.drivers.aq.sqlj.MgwBasicMsg_T;
import oracle.mgw.drivers.aq.sqlj.MgwRawValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwTextValue_T;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Mapper for MgwBasicMsg_T payloads.
 *
 */
class MapConsumerMsg_MgwBasicMsg extends MapConsumerMsg
{

    /**
     * Constructor
     */
    protected MapConsumerMsg_MgwBasicMsg(Trace tracer)
    {
        super(tracer);
    }


    /**
     *
     * Map the AQMessage to a "Native" MgwMessage
     *
     * Throws MessageException if message format not supported.
     * Throws GatewayException on error.
     */
    protected MgwMessage mapMessage(AQMessage aqMessage) throws MessageException,
                                                                  GatewayException
    {
        // A null AQ message yields null rather than an error.
        if (null == aqMessage)
            return null;

        MsgBody     msgBody = null;
        MgwAqMessageProps_T aqMsgProps = aqMessage.getMessageProps();
        MgwBasicMsg_T    aqPayload = null;


        Object obj = aqMessage.getPayload();
    
        // A null payload passes this check and mapBody turns it into an empty body. Any other type
        // that is not MgwBasicMsg_T fails with code 231 naming the payload's class.
        if (null != obj && !(obj instanceof MgwBasicMsg_T))
            throw MgwUtil.GatewayException(null, 231,
                                           new StringBuffer().append("type not supported: ").
                                           append(obj.getClass().getName()).toString());

        aqPayload = (MgwBasicMsg_T)obj;

        try
        {
            // The message ID is computed before the body is mapped so that a MessageException from
            // mapBody can identify this message.
            MessageID mid = toMessageID(aqMsgProps.getMessageId());

            msgBody = mapBody(aqPayload, mid);

            // build MgwMessage from AQ message properties and mapped body
            return toMgwMessage(aqMsgProps, msgBody);
        }
        catch (SQLException e)
        {
            // Only SQLException is rewrapped here; MessageException and GatewayException from
            // mapping propagate unchanged.
            throw MgwUtil.GatewayException(e, 243,
                                           String.valueOf(e.getErrorCode()));
        }
    }




    /**
     * Map MgwBasicMsg_T payload to a MsgBody.
     * Throws SQLException, MessageException and GatewayException
     */
    private MsgBody mapBody(MgwBasicMsg_T aqPayload, MessageID midError)
        throws SQLException, MessageException, GatewayException
    {
        MgwBasicBody    msgBody = new MgwBasicBody();

        if (null != aqPayload)
        {
            // get object references
            // NOTE: java type definitions map to SQL object types
            MgwTextValue_T  textBody = aqPayload.getTextBody();
            MgwRawValue_T   rawBody = aqPayload.getRawBody();
            String         strValue = null;
            byte[]         byteValue =  null;

            // set foreign header
            msgBody.setForeignHdr(adtNameValueArray_to_iMsgExtHeader(aqPayload.getHeader(), midError));

            // if Raw value, set accordingly; small and large value must not both be set
            if (null != rawBody)
            {
                byteValue = rawBody.getSmallValue();
                BLOB    largeValue = rawBody.getLargeValue();

                // At most one of the small and large raw values may be set. If both are set,
                // MessageException 727 names the SQL type. If only the large one is set, the BLOB
                // is read into bytes. If neither is set, null is still passed to setRawValue.
                if (null != byteValue && null != largeValue)
                    throw MgwUtil.MessageException(midError, null,
                                                   727, "SYS.MGW_RAW_VALUE_T");
                else
                if (null == byteValue && null != largeValue)
                    byteValue = blobToBytes(largeValue);

                // set Raw value
                msgBody.setRawValue(byteValue);
            }

            if (null != textBody)
            {
                strValue = textBody.getSmallValue();
                CLOB    largeValue = textBody.getLargeValue();

                // The same rule applies to text. A small string alone is used as is, a CLOB alone
                // is read into a string, and both together raise error 727.
                if (null != strValue && null != largeValue)
                    throw MgwUtil.MessageException(midError, null,
                                                   727, "SYS.MGW_TEXT_VALUE_T");
                else
                if (null == strValue && null != largeValue)
                    strValue = clobToString(largeValue);

                msgBody.setTextValue(strValue);
            }

        }

        // For a null payload the returned body has no header, raw value or text value set.
        return msgBody;
    }
}



// end oracle/mgw/drivers/aq/MapConsumerMsg_MgwBasicMsg.java

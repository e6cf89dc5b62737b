/*
 * Turns a dequeued AQ message with a byte array payload into a gateway message: the bytes are
 * wrapped as its body, and the base class builds the id and header from the message properties.
 */
package oracle.mgw.drivers.aq;

import java.sql.SQLException;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;

/**
 * Mapper for RAW payloads: the payload bytes become a MgwRawBody (a null payload a body without
 * value).
 */
class MapConsumerMsg_RAW extends MapConsumerMsg
{
  protected MapConsumerMsg_RAW(Trace tracer)
  {
    super(tracer);
  }


  protected MgwMessage mapMessage(AQMessage aqMessage)
    throws MessageException, GatewayException
  {
    if (null == aqMessage)
      return null;

    Object obj = aqMessage.getPayload();
    // Only a non-null payload of another class is refused, with 231, before any property is read.
    if (null != obj && !(obj instanceof byte[]))
      throw MgwUtil.GatewayException(null, 231,
                                     new StringBuffer().append("type not supported: ").
                                     append(obj.getClass().getName()).toString());

    try
    {
      return toMgwMessage(aqMessage.getMessageProps(), new MgwRawBody((byte[]) obj));
    }
    catch (SQLException e)
    {
      // SQL errors from reading the properties become 243 and carry the vendor error code.
      throw MgwUtil.GatewayException(e, 243, String.valueOf(e.getErrorCode()));
    }
  }
}

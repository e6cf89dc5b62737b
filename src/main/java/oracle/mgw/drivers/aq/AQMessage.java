package oracle.mgw.drivers.aq;

import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;

/**
 * A message in its AQ form: the message properties plus the payload, which is a byte[] for RAW
 * queues, a MgwBasicMsg_T or a MgwTibrvMsg_T for object queues, or null.
 */
class AQMessage
{
  private MgwAqMessageProps_T m_props;
  private Object              m_payload;


  AQMessage(MgwAqMessageProps_T props, Object payload)
  {
    m_props = props;
    m_payload = payload;
  }


  MgwAqMessageProps_T getMessageProps()
  {
    return m_props;
  }


  Object getPayload()
  {
    return m_payload;
  }
}

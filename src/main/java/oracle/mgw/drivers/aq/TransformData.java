package oracle.mgw.drivers.aq;

/**
 * Description of a transformation as read from SYS.DBA_TRANSFORMATIONS. On dequeue the
 * transformation turns the queue's payload into the target type; on enqueue it turns a payload of
 * the source type into the queue's payload.
 */
class TransformData
{
  private String m_name;
  private String m_owner;
  private long   m_id;
  private String m_fromType;
  private String m_toType;


  TransformData(String name, String owner, long id, String fromType, String toType)
  {
    m_name = name;
    m_owner = owner;
    m_id = id;
    m_fromType = fromType;
    m_toType = toType;
  }

  /** Returns "OWNER.NAME", the name given in the dequeue and enqueue options. */
  String getFullName()
  {
    return AQUtil.fullName(m_owner, m_name);
  }

  /** Returns the type the transformation reads. */
  String getSourceType()
  {
    return m_fromType;
  }

  /** Returns the type the transformation produces. */
  String getTargetType()
  {
    return m_toType;
  }

  String toTraceString()
  {
    return new StringBuffer(200)
      .append("transformation: ").append(getFullName())
      .append(", id: ").append(m_id)
      .append(", from: ").append(m_fromType)
      .append(", to: ").append(m_toType)
      .toString();
  }
}

package oracle.mgw.drivers.aq;

/**
 * The AQ payload types the native driver can dequeue and enqueue, by type code.
 */
class AQMessageType
{
  public static final int RAW = 0;
  public static final int MGW_BASIC_MSG = 1;
  public static final int MGW_TIBRV_MSG = 2;
  /** Any other payload type. */
  public static final int NOT_SUPPORTED = -1;

  private AQMessageType() {}


  /**
   * Returns the type code for a payload type name as held by AQDestData or TransformData:
   * "RAW", or a schema-qualified object type name in upper case. Null or any other name gives
   * NOT_SUPPORTED.
   */
  static int getTypeCode(String typeName)
  {
    if ("RAW".equals(typeName))
      return RAW;
    if ("SYS.MGW_BASIC_MSG_T".equals(typeName))
      return MGW_BASIC_MSG;
    if ("SYS.MGW_TIBRV_MSG_T".equals(typeName))
      return MGW_TIBRV_MSG;
    return NOT_SUPPORTED;
  }
}

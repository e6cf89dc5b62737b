package oracle.mgw.drivers;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.MgwUtil;

/**
 * Base consumer/producer parameters
 */
public abstract class ConsumerProducerParams
{
  // Values returned by alterParamsCheck
  public static int NO_CHANGE = 0;
  public static int PARAM_CHANGE = 1;     // modify Producer/Consumer parameters
  public static int CACHE_CHANGE = 2;     // change to the cached connection parameters
  public static int CACHE_INVALIDATE = 3; // no consumers or producers use the cached connection

  // consumerProducerOption defaults
  private static boolean DEF_TEST_BAD_MESSAGES = false;
  private static boolean DEF_CHECK_BAD_MESSAGES = false;

  protected String m_id; // consumer or producer identifier
  protected DestData m_destination;
  protected String m_transformation;
  protected int m_refCount;
  protected boolean m_testBadMsgs;
  protected boolean m_checkBadMsgs;


  /**
   * Default constructor
   */
  protected ConsumerProducerParams(String id, DestData dest,
    String transformation, Hashtable options, int refCount)
  {
    m_id = id;
    m_destination = dest;
    m_transformation = transformation;
    // The caller supplies the starting count; ConsumerParams always passes 0.
    m_refCount = refCount;

    // Initialize non-JMS options
    String value = MgwUtil.getString(options, "TEST_BAD_MESSAGES", null);
    m_testBadMsgs = MgwUtil.str2boolean(value, DEF_TEST_BAD_MESSAGES);

    value = MgwUtil.getString(options, "CHECK_BAD_MESSAGES", null);
    m_checkBadMsgs = MgwUtil.str2boolean(value, DEF_CHECK_BAD_MESSAGES);
  }

  /**
   * Get the consumer or producer identifier
   * @returns consProdId consumer or producer identifier
   */
  public String getId()
  {
    return m_id;
  }

  /**
   * Get the message destination
   * @returns Destination
   */
  public DestData getDestination()
  {
    return m_destination;
  }

  /**
   * Get the message transformation
   * @returns message transformation (null if no transformation has been set)
   */
  public String getTransformation()
  {
    return m_transformation;
  }

  /**
   * Get the native name for the destination
   */
  public String getDestNativeName()
  {
    DestData dest = getDestination();
    // A missing destination yields null here rather than an exception.
    return (null == dest) ? null : dest.getDestParams().getNativeName();
  }

  /**
   * Check the reference count.
   * The reference count is the number of consumers/producers that use these
   * parameters.
   */
  public int getRefCount()
  {
    return m_refCount;
  }

  public void setRefCount(int count)
  {
    m_refCount = count;
  }

  /**
   * Synchronized so that concurrent users do not lose increments.
   */
  public synchronized int incRefCount()
  {
    m_refCount++;
    return m_refCount;
  }

  public synchronized int decRefCount()
  {
    // The count is clamped at zero, so extra decrements never make it negative.
    if (m_refCount > 0)
      m_refCount--;
    return m_refCount;
  }

  /**
   * Check if consumer/producer parameters have updated.
   * @return see data constants
   */
  public int alterParamsCheck(Hashtable options)
  {
    // Only the two bad-message flags are compared, so PARAM_CHANGE and CACHE_INVALIDATE are never
    // returned here. The stored flags are not updated, so the same options keep reporting
    // CACHE_CHANGE.
    int result = NO_CHANGE;

    // Need to check non-JMS options
    String value = MgwUtil.getString(options, "TEST_BAD_MESSAGES", null);
    if (MgwUtil.str2boolean(value, DEF_TEST_BAD_MESSAGES) != m_testBadMsgs)
      result = CACHE_CHANGE;
    else
    {
      // This is read only when TEST_BAD_MESSAGES matched, since one difference already decides the
      // result.
      value = MgwUtil.getString(options, "CHECK_BAD_MESSAGES", null);
      if (MgwUtil.str2boolean(value, DEF_CHECK_BAD_MESSAGES) !=
          m_checkBadMsgs)
        result = CACHE_CHANGE;
    }

    return result;
  }

  public boolean testBadMsgs()
  {
    return m_testBadMsgs;
  }

  public boolean checkBadMsgs()
  {
    return m_checkBadMsgs;
  }
}

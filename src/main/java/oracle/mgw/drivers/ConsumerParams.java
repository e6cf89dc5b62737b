package oracle.mgw.drivers;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.MgwUtil;

/**
 * Consumer parameters
 */
public class ConsumerParams extends ConsumerProducerParams
{
  protected String m_subName;
  protected String m_filter;
  protected boolean m_browser;
  protected boolean m_isLogConsumer;


  /**
   * Default constructor
   */
  public ConsumerParams(String consId, DestData dest, String subName,
    String filter, String transformation, boolean isBrowser,
    boolean isLogConsumer, Hashtable options)
  {
    // The reference count starts at 0, so these parameters count as unused until incRefCount is
    // called.
    super(consId, dest, transformation, options, 0);

    m_subName = subName;
    m_filter = filter;
    m_browser = isBrowser;
    m_isLogConsumer = isLogConsumer;
  }
  
  /**
   * Get the subscriber name
   * @returns subscriber name (null if not a subscriber)
   */
  public String getSubName()
  {
    return m_subName;
  }

  /**
   * Get the message filter
   * @returns message filter (null if no filter has been set)
   */
  public String getFilter()
  {
    return m_filter;
  }

  /**
   * Check if consumer is a message Browser
   */
  public boolean isBrowser()
  {
    return m_browser;
  }

  /**
   * Check if consumer delivers messages in log format
   */
  public boolean isLogConsumer()
  {
    return m_isLogConsumer;
  }
  
  /**
   * Check if consumer parameters have updated.
   * @return 0 = no change, 2 = recreate cache
   */
  public int alterParamsCheck(Hashtable options)
  {
    // Only the inherited bad-message options are compared. A change of subscriber name, filter,
    // browser or log flag is not seen here, so the result is only NO_CHANGE (0) or CACHE_CHANGE
    // (2).
    return super.alterParamsCheck(options);
  }

  /**
   * Get information about the consumer, for use in trace/log messages.
   * @return String containing consumer information
   */
  public String toTraceString()
  {
    // The destination must be set here, because it is dereferenced without a null check.
    DestData dest = getDestination();
    StringBuffer sb = new StringBuffer(500)
      .append("object: ").append(this)
      .append("\n consumerId  : ").append(getId())
      .append("\n logConsumer : ").append(isLogConsumer())
      .append("\n destination : ").append(dest.getDestParams().getNativeName())
      .append("\n isTopic     : ").append(dest.isTopic())
      .append("\n isTx        : ").append(dest.isTransactional())
      .append("\n subName     : ").append(MgwUtil.nvl_empty(getSubName()))
      .append("\n filter      : ").append(MgwUtil.nvl_empty(getFilter()))
      .append("\n transform   : ").append(MgwUtil.nvl_empty(getTransformation()))
      .append("\n isBrowser   : ").append(isBrowser());

    // The bad-message lines are added only when the flag is on, so traces with default options
    // stay shorter.
    if (testBadMsgs())
    {
      sb.append("\n testBadMsgs : ").append(testBadMsgs());
    }
    
    if (checkBadMsgs())
    {
      sb.append("\n checkBadMsgs: ").append(checkBadMsgs());
    }

    return sb.toString();
  }
}

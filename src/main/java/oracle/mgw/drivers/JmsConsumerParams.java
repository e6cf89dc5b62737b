package oracle.mgw.drivers;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.MgwUtil;

/**
 * Consumer parameters of a JMS link. Besides the common consumer parameters they hold the JMS
 * option JMS_NO_LOCAL ("TRUE" or "FALSE", default false): the noLocal flag given to JMS when a
 * durable subscriber or a consumer is created on a (generic) session.
 */
public class JmsConsumerParams extends ConsumerParams
{
  /** option key of the noLocal flag */
  public static final String OPT_NO_LOCAL = "JMS_NO_LOCAL";

  private static final boolean DEF_NO_LOCAL = false;

  protected boolean m_noLocal;


  /**
   * Constructor
   */
  public JmsConsumerParams(String consId, DestData dest, String subName,
    String filter, String transformation, boolean isBrowser,
    boolean isLogConsumer, Hashtable options)
  {
    super(consId, dest, subName, filter, transformation, isBrowser, isLogConsumer, options);
    m_noLocal = MgwUtil.str2boolean(MgwUtil.getString(options, OPT_NO_LOCAL, null), DEF_NO_LOCAL);
  }

  /**
   * Copy constructor: the id, destination, subscriber name, browser and log flags are taken from
   * the old parameters; the filter, transformation and options are the given ones.
   */
  public JmsConsumerParams(JmsConsumerParams oldParams, String filter, String transformation,
    Hashtable options)
  {
    this(oldParams.getId(), oldParams.getDestination(), oldParams.getSubName(), filter,
         transformation, oldParams.isBrowser(), oldParams.isLogConsumer(), options);
  }

  /**
   * @return the noLocal flag for JMS subscribers and consumers
   */
  public boolean getNoLocal()
  {
    return m_noLocal;
  }

  /**
   * Check what a change to the given filter, transformation and options means for the consumers
   * made with these parameters.
   * @return CACHE_INVALIDATE if the filter or the noLocal flag changed (a JMS consumer cannot take
   *  a new selector or noLocal flag, so it must be made again), CACHE_CHANGE if only a
   *  bad-message option changed (existing consumers are altered), PARAM_CHANGE if only the
   *  transformation changed (the consumers do not use it), otherwise NO_CHANGE
   */
  public int alterParamsCheck(String filter, String transformation, Hashtable options)
  {
    boolean noLocal = MgwUtil.str2boolean(MgwUtil.getString(options, OPT_NO_LOCAL, null),
                                          DEF_NO_LOCAL);
    if (!MgwUtil.isEqual(filter, getFilter(), true) || noLocal != m_noLocal)
      return CACHE_INVALIDATE;

    int result = super.alterParamsCheck(options);
    if (result == NO_CHANGE && !MgwUtil.isEqual(transformation, getTransformation(), true))
      result = PARAM_CHANGE;
    return result;
  }
}

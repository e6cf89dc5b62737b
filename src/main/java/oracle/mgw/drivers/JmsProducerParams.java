package oracle.mgw.drivers;

import java.util.Hashtable;

import javax.jms.DeliveryMode;

import oracle.mgw.common.DestData;
import oracle.mgw.common.MgwUtil;

/**
 * Producer parameters of a JMS link. Besides the common producer parameters they hold the JMS
 * option JMS_DELIVERY_MODE: "PERSISTENT" or "NON_PERSISTENT" (case ignored) sends every message
 * with that delivery mode; without the option, or with any other value, each message keeps its
 * own delivery mode.
 */
public class JmsProducerParams extends ProducerParams
{
  /** option key of the delivery mode */
  public static final String OPT_DELIVERY_MODE = "JMS_DELIVERY_MODE";

  protected Integer m_persistence;


  /**
   * Constructor
   */
  public JmsProducerParams(String id, DestData dest, String transformation,
                           boolean isLogProducer, Hashtable options)
  {
    super(id, dest, transformation, isLogProducer, options);
    m_persistence = persistence(options);
  }

  /**
   * Copy constructor: the id, destination and log flag are taken from the old parameters; the
   * transformation and options are the given ones.
   */
  public JmsProducerParams(JmsProducerParams oldParams, String transformation, Hashtable options)
  {
    this(oldParams.getId(), oldParams.getDestination(), transformation,
         oldParams.isLogProducer(), options);
  }

  /**
   * @return the JMS delivery mode (DeliveryMode.PERSISTENT or NON_PERSISTENT) for every sent
   *  message, or null to keep the delivery mode of each message
   */
  public Integer getPersistence()
  {
    return m_persistence;
  }

  /**
   * Check what a change to the given transformation and options means for the producers made
   * with these parameters.
   * @return CACHE_CHANGE if the delivery mode or a bad-message option changed (existing producers
   *  are altered), PARAM_CHANGE if only the transformation changed (the producers do not use
   *  it), otherwise NO_CHANGE
   */
  public int alterParamsCheck(String transformation, Hashtable options)
  {
    Integer persistence = persistence(options);
    boolean samePersistence = (null == persistence) ? (null == m_persistence)
                                                    : persistence.equals(m_persistence);
    if (!samePersistence)
      return CACHE_CHANGE;

    int result = super.alterParamsCheck(options);
    if (result == NO_CHANGE && !MgwUtil.isEqual(transformation, getTransformation(), true))
      result = PARAM_CHANGE;
    return result;
  }

  // delivery mode named by the options, or null
  private static Integer persistence(Hashtable options)
  {
    String value = MgwUtil.getString(options, OPT_DELIVERY_MODE, null);
    if ("PERSISTENT".equalsIgnoreCase(value))
      return new Integer(DeliveryMode.PERSISTENT);
    if ("NON_PERSISTENT".equalsIgnoreCase(value))
      return new Integer(DeliveryMode.NON_PERSISTENT);
    return null;
  }
}

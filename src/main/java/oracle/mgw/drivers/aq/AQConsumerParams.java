package oracle.mgw.drivers.aq;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.ConsumerParams;

/**
 * Parameters of an AQ message consumer. The subscriber name is the AQ agent name (null for a
 * single-consumer queue); the filter is the subscriber's rule, kept in the database, not applied by
 * the consumer.
 */
class AQConsumerParams extends ConsumerParams
{
  private boolean m_foreignLink;
  private Trace   m_tracer;


  AQConsumerParams(String id, DestData dest, String subName, String filter,
                   String transformation, boolean isBrowser, boolean isLogConsumer,
                   Hashtable options, boolean isForeignLink, Trace tracer)
  {
    super(id, dest, subName, filter, transformation, isBrowser, isLogConsumer, options);
    m_foreignLink = isForeignLink;
    m_tracer = tracer;
  }


  /**
   * Copy of old with a new filter, transformation and options; everything else is kept.
   */
  AQConsumerParams(AQConsumerParams old, String filter, String transformation, Hashtable options)
  {
    this(old.getId(), old.getDestination(), old.getSubName(), filter, transformation,
         old.isBrowser(), old.isLogConsumer(), options, old.m_foreignLink, old.m_tracer);
  }


  /**
   * Compares the new values with these parameters:
   * a changed transformation gives CACHE_INVALIDATE, since a consumer is built for its
   * transformation (foreign links use none, so for them it is only a PARAM_CHANGE);
   * changed bad-message options give CACHE_CHANGE (the consumer is altered in place);
   * a changed filter gives PARAM_CHANGE (the rule is updated through updateSub);
   * otherwise NO_CHANGE.
   */
  int alterParamsCheck(String filter, String transformation, Hashtable options)
  {
    int result = NO_CHANGE;

    if (!MgwUtil.isEqual(getFilter(), filter, true))
      result = PARAM_CHANGE;

    if (CACHE_CHANGE == super.alterParamsCheck(options))
      result = CACHE_CHANGE;

    if (!MgwUtil.isEqual(getTransformation(), transformation, false))
      result = m_foreignLink ? Math.max(result, PARAM_CHANGE) : CACHE_INVALIDATE;

    if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
      m_tracer.trace(MgwUtil.format("alterParamsCheck: consumer {0}, action {1}", getId(),
                                    String.valueOf(result)), MgwLog.TRACE_DEBUG);
    return result;
  }
}

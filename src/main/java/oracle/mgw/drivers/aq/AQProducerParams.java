package oracle.mgw.drivers.aq;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.ProducerParams;

/**
 * Parameters of an AQ message producer. The id is null for a temporary producer.
 */
class AQProducerParams extends ProducerParams
{
  private boolean m_foreignLink;
  private Trace   m_tracer;


  AQProducerParams(String id, DestData dest, String transformation, boolean isLogProducer,
                   Hashtable options, boolean isForeignLink, Trace tracer)
  {
    super(id, dest, transformation, isLogProducer, options);
    m_foreignLink = isForeignLink;
    m_tracer = tracer;
  }


  /**
   * Copy of old with a new transformation and options; everything else is kept.
   */
  AQProducerParams(AQProducerParams old, String transformation, Hashtable options)
  {
    this(old.getId(), old.getDestination(), transformation, old.isLogProducer(), options,
         old.m_foreignLink, old.m_tracer);
  }


  /**
   * A changed transformation gives CACHE_INVALIDATE, since a producer is built for its
   * transformation (foreign links use none, so for them it is only a PARAM_CHANGE); changed
   * bad-message options give CACHE_CHANGE (the producer is altered in place); otherwise NO_CHANGE.
   */
  int alterParamsCheck(String transformation, Hashtable options)
  {
    int result = super.alterParamsCheck(options);

    if (!MgwUtil.isEqual(getTransformation(), transformation, false))
      result = m_foreignLink ? Math.max(result, PARAM_CHANGE) : CACHE_INVALIDATE;

    if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
      m_tracer.trace(MgwUtil.format("alterParamsCheck: producer {0}, action {1}", getId(),
                                    String.valueOf(result)), MgwLog.TRACE_DEBUG);
    return result;
  }
}

package oracle.mgw.drivers.rv;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.drivers.ConsumerParams;

/**
 * Parameters of a consumer registered on a Rendezvous link. The options (AQ_MSGPROPERTIES,
 * RV_LIMITPOLICY, RV_MAXEVENTS, RV_DISCARDAMOUNT, TEST_BAD_MESSAGES, CHECK_BAD_MESSAGES) are kept
 * as given and handed to the subscriber; altering the consumer replaces them.
 */
public class RVConsumerParams extends ConsumerParams {
  private Hashtable m_options;

  RVConsumerParams(String consId, DestData dest, String subName, String filter,
                   String transformation, boolean isBrowser, Hashtable options) {
    super(consId, dest, subName, filter, transformation, isBrowser, false, options);
    m_options = options;
  }

  /**
   * Get the consumer options (may be null).
   */
  Hashtable getOptions() {
    return m_options;
  }

  /**
   * Replace the consumer options. A running subscriber takes them on its next update.
   */
  void setOptions(Hashtable options) {
    m_options = options;
  }
}

/*
 * Reads the Rendezvous producer options from an option table and exposes them as three flags for
 * RVMsgProducer.
 */
package oracle.mgw.drivers.rv;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.drivers.ProducerParams;

public class RVProducerParams extends ProducerParams {
  private boolean m_withAQProp   = false;
  private boolean m_testBadMsg   = false;
  private boolean m_checkBadMsg  = false; 

  RVProducerParams(String prodId, DestData dest, String transformation, Hashtable options) {
      super(prodId, dest, transformation, false, options);
      // Parses the same table the superclass received; a null table leaves all three flags false.
      setOptions(options);
  }
  void setOptions(Hashtable opt) {
    if (opt == null) return;
    // Each option turns its flag on only for the string TRUE, in any letter case. A missing key or
    // any other value leaves the flag as it was, so a later call never switches a flag off.
    String aqPropStr = (String)opt.get("AQ_MSGPROPERTIES");
    if (aqPropStr != null && aqPropStr.equalsIgnoreCase("TRUE")) 
      m_withAQProp = true; 
    String testBadMsgStr = (String)opt.get("TEST_BAD_MESSAGES");
    if (testBadMsgStr != null && testBadMsgStr.equalsIgnoreCase("TRUE")) {
       m_testBadMsg = true; 
    }
    String checkBadMsgStr = (String)opt.get("CHECK_BAD_MESSAGES");
    if (checkBadMsgStr != null && checkBadMsgStr.equalsIgnoreCase("TRUE")) {
       m_checkBadMsg = true; 
    }
  }
  boolean getWithAQProp() { return m_withAQProp;}

  boolean getTestBadMsg() { return m_testBadMsg;}

  boolean getCheckBadMsg() { return m_checkBadMsg;}

}

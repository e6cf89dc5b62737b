package oracle.mgw.drivers.rv;

import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import oracle.mgw.common.MgwLog;

/**
 * Listener used for listen to transport advisory messages. The listener is seting 
 * on the transport. It handles advisory messages for network or daemon level
 * events happen on the link. 
 */ 
public class RVAdvisoryHandler implements TibrvMsgCallback {
  /**
   * Unnamed transports (null or empty description) add no link phrase, so the logged text then
   * starts with " on advisory subject".
   */
  private static final String FACILITY = "RVD";

  private static MgwLog logger = MgwLog.getMgwLogger();

  /**
   * Called when an advisory message is received. Logs the advisory subject and
   * message, together with the link name if the transport has one.
   */ 
  public void onMsg (TibrvListener listener, TibrvMsg msg) {
    String linkName = listener.getTransport().getDescription();
    String linkInfo;
    if (linkName == null || linkName.equals("")) {
      linkInfo ="";
    } else {
      linkInfo = " for link " + linkName;
    }
    String advSub = msg.getSendSubject();
    // The raw advisory message text follows on a new line after the subject.
    logger.logMsg(FACILITY, 913, linkInfo + " on advisory subject "  + advSub + "\n" +
                     msg.toString());
  }

} // RVAdvisoryHandler

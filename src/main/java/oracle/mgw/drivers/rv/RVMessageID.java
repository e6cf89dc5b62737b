/*
 * Identifies messages sent over Rendezvous by a pair: a millisecond stamp taken once when the
 * class loads, and a counter shared by all instances. The pair round-trips through a 12-byte form,
 * with eight bytes of stamp then four of counter, both most significant byte first. It prints as
 * RV:stamp-counter.
 */
package oracle.mgw.drivers.rv;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;

public final class RVMessageID implements MessageID {
  private static long s_jvm_id = System.currentTimeMillis();
  /**
   * Starts at -1 so the first ID handed out has counter 0; past Integer.MAX_VALUE the increment
   * wraps to Integer.MIN_VALUE.
   */
  private static int s_msg_id = -1;
  private long m_jvm;
  private int m_id;

  private static Object idLock = new Object();

  static RVMessageID nextMessageID() {
    RVMessageID id = null;
    // Holding the lock makes the increment and its use one step, so concurrent senders never get
    // the same counter.
    synchronized (idLock) {
       s_msg_id++;
       id = new RVMessageID(s_jvm_id, s_msg_id);
    }
    return id;
  }

  private RVMessageID(long jvm, int id) {
    m_jvm= jvm;
    m_id = id;
  }

  static RVMessageID makeRVMsgID(byte[] mid) throws GatewayException {
    if (mid == null) 
      throw MgwUtil.GatewayException(null, 203, "messageId");

    if (mid.length != 12) 
      throw MgwUtil.GatewayException(null, 244);

    int i = 0;
    long jvm = 0;
    int id = 0;
  
    jvm |= (0xFF & mid[i++]);

    // Bytes 1 to 7 are shifted in after byte 0, and the loop leaves i at 8, where the counter
    // begins. For example, bytes 8 to 11 of 00 00 01 02 give counter 258.
    for (i = 1; i <= 7; i++) {
      jvm <<= 8;
      jvm |= (0xFF & mid[i]);
    }
    id |= (0xFF & mid[i++]);
    for (; i <= 11; i++) {
      id <<= 8;
      id |= (0xFF & mid[i]);
    }
    return new RVMessageID(jvm, id);
  }

  public byte[] getIDAsBytes() {
    byte[] result = new byte[12];
    long jvm = m_jvm;
    int  id= m_id;

    int  i = 7;
    result[i--] = (byte)(jvm & 0xFF);
    while (i >=0) {
      jvm >>>=8;
      result[i--]  = (byte)(jvm & 0xFF);
    }

    i = 11;
    result[i--] = (byte)(id & 0xFF);
    while (i >=8) {
      id >>>=8;
      result[i--]  = (byte)(id & 0xFF);
    }
    return result; 
  }

 
  public String getIDAsString() {
    return new StringBuffer().append("RV:").append(m_jvm).append("-").append(m_id).toString();
  }

  public boolean equals(Object other)
  {
    if (other == null) return false;
    if (!(other instanceof RVMessageID)) return false;
    return  ((((RVMessageID)other).m_jvm == m_jvm) && (((RVMessageID)other).m_id == m_id));
  }

  // Hashes the stamp and the counter that equals compares, so equal IDs hash alike.
  public int hashCode()
  {
    return 31 * Long.hashCode(m_jvm) + m_id;
  }

} // RVMessageID

/*
 * Maps the eleven-attribute database object type named in _SQL_NAME, holding message properties,
 * to Java. Values live in a MutableStruct; accessor pairs address fixed slots 0 through 10, and
 * the full constructor fills them in that order. toDatum converts the struct to a database value
 * under the SQL name. The shared factory turns STRUCT values from the driver into instances, so
 * properties read from the database arrive through create rather than a constructor.
 */
package oracle.mgw.drivers.aq.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class MgwAqMessageProps_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_AQ_MESSAGE_PROPS_T";
  public static final int _SQL_TYPECODE = 2002;
  protected MutableStruct _struct;
  /**
   * Slot type codes in accessor order; slots 6 and 10 must agree with the Timestamp casts, and
   * slots 8 and 9 must agree with the byte[] casts; the length must equal the eleven slots in
   * _init_struct.
   */
  private static int[] _sqlType = {4,4,4,12,4,12,91,4,-2,-2,91};
  /**
   * All eleven entries stay null because no property attribute is a nested custom type.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[11];
  /**
   * Initialised after _sqlType and _factory by textual static order, which its constructor relies
   * on.
   */
  protected static final MgwAqMessageProps_T _MgwAqMessageProps_TFactory = new MgwAqMessageProps_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwAqMessageProps_TFactory; }
/* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[11], _sqlType, _factory); }
  public MgwAqMessageProps_T() { _init_struct(true); }
  /**
   * Setters run in slot order 0 to 10, so each argument lands in the slot its single-field setter
   * writes.
   */
  public MgwAqMessageProps_T(Integer priority, Integer delay, Integer expiration, String correlation, Integer attempts, String exceptionQueue, java.sql.Timestamp enqueueTime, Integer state, byte[] originalMsgid, byte[] messageId, java.sql.Timestamp dequeueTime) throws SQLException { _init_struct(true);
    setPriority(priority);
    setDelay(delay);
    setExpiration(expiration);
    setCorrelation(correlation);
    setAttempts(attempts);
    setExceptionQueue(exceptionQueue);
    setEnqueueTime(enqueueTime);
    setState(state);
    setOriginalMsgid(originalMsgid);
    setMessageId(messageId);
    setDequeueTime(dequeueTime);
  }
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { return create(null, d, sqlType); }
  /**
   * A null Datum yields null instead of an empty wrapper; otherwise o, or a fresh instance, is
   * rebound to a MutableStruct over the STRUCT, and a non-STRUCT Datum fails the cast.
   */
  protected ORAData create(MgwAqMessageProps_T o, Datum d, int sqlType) throws SQLException 
  {
    if (d == null) return null;
    if (o == null) o = new MgwAqMessageProps_T();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public Integer getPriority() throws SQLException
  { return (Integer) _struct.getAttribute(0); }
  public void setPriority(Integer priority) throws SQLException
  { _struct.setAttribute(0, priority); }

  public Integer getDelay() throws SQLException
  { return (Integer) _struct.getAttribute(1); }
  public void setDelay(Integer delay) throws SQLException
  { _struct.setAttribute(1, delay); }

  public Integer getExpiration() throws SQLException
  { return (Integer) _struct.getAttribute(2); }
  public void setExpiration(Integer expiration) throws SQLException
  { _struct.setAttribute(2, expiration); }

  public String getCorrelation() throws SQLException
  { return (String) _struct.getAttribute(3); }
  public void setCorrelation(String correlation) throws SQLException
  { _struct.setAttribute(3, correlation); }

  public Integer getAttempts() throws SQLException
  { return (Integer) _struct.getAttribute(4); }
  public void setAttempts(Integer attempts) throws SQLException
  { _struct.setAttribute(4, attempts); }

  public String getExceptionQueue() throws SQLException
  { return (String) _struct.getAttribute(5); }
  public void setExceptionQueue(String exceptionQueue) throws SQLException
  { _struct.setAttribute(5, exceptionQueue); }

  /**
   * The getter casts whatever slot 6 holds to Timestamp, so its type code must convert to that
   * class or the cast fails.
   */
  public java.sql.Timestamp getEnqueueTime() throws SQLException
  { return (java.sql.Timestamp) _struct.getAttribute(6); }
  public void setEnqueueTime(java.sql.Timestamp enqueueTime) throws SQLException
  { _struct.setAttribute(6, enqueueTime); }

  public Integer getState() throws SQLException
  { return (Integer) _struct.getAttribute(7); }
  public void setState(Integer state) throws SQLException
  { _struct.setAttribute(7, state); }

  public byte[] getOriginalMsgid() throws SQLException
  { return (byte[]) _struct.getAttribute(8); }
  public void setOriginalMsgid(byte[] originalMsgid) throws SQLException
  { _struct.setAttribute(8, originalMsgid); }

  /**
   * Slot 9 is separate from slot 8, so setting one message id never changes the other.
   */
  public byte[] getMessageId() throws SQLException
  { return (byte[]) _struct.getAttribute(9); }
  public void setMessageId(byte[] messageId) throws SQLException
  { _struct.setAttribute(9, messageId); }

  public java.sql.Timestamp getDequeueTime() throws SQLException
  { return (java.sql.Timestamp) _struct.getAttribute(10); }
  public void setDequeueTime(java.sql.Timestamp dequeueTime) throws SQLException
  { _struct.setAttribute(10, dequeueTime); }

}

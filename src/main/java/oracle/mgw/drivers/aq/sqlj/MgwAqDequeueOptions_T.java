/*
 * Maps the database object type named in _SQL_NAME, which has eight attributes, to Java so dequeue
 * options can be passed to and read back from the database through the Oracle JDBC custom-type
 * interfaces. Each instance keeps its values in a MutableStruct, and each getter and setter reads
 * or writes one fixed slot, 0 through 7. toDatum converts the struct to a database value under the
 * SQL name. The shared factory instance wraps STRUCT values returned by the driver.
 */
package oracle.mgw.drivers.aq.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class MgwAqDequeueOptions_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_AQ_DEQUEUE_OPTIONS_T";
  public static final int _SQL_TYPECODE = 2002;
  protected MutableStruct _struct;
  /**
   * Type code for each attribute slot, in the same order as the accessors; the length must equal
   * the eight slots allocated in _init_struct, and each entry must agree with the cast its getter
   * applies.
   */
  private static int[] _sqlType = {12,4,4,4,4,-2,12,12};
  /**
   * All eight entries stay null because no attribute here is itself a custom object type, unlike
   * MgwBasicMsg_T, which fills its factories.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[8];
  /**
   * Static fields initialise in textual order, so _sqlType and _factory already exist when this
   * instance's constructor calls _init_struct.
   */
  protected static final MgwAqDequeueOptions_T _MgwAqDequeueOptions_TFactory = new MgwAqDequeueOptions_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwAqDequeueOptions_TFactory; }
/* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[8], _sqlType, _factory); }
  public MgwAqDequeueOptions_T() { _init_struct(true); }
  /**
   * Each value goes through its own setter, so slot assignment is identical to setting the fields
   * one at a time.
   */
  public MgwAqDequeueOptions_T(String consumerName, Integer dequeueMode, Integer navigation, Integer visibility, Integer wait, byte[] msgid, String correlation, String transformation) throws SQLException { _init_struct(true);
    setConsumerName(consumerName);
    setDequeueMode(dequeueMode);
    setNavigation(navigation);
    setVisibility(visibility);
    setWait(wait);
    setMsgid(msgid);
    setCorrelation(correlation);
    setTransformation(transformation);
  }
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { return create(null, d, sqlType); }
  /**
   * A null Datum maps to a null wrapper rather than an empty one; otherwise o gets a new
   * MutableStruct over the STRUCT, replacing any struct it held, and a non-STRUCT Datum fails the
   * cast.
   */
  protected ORAData create(MgwAqDequeueOptions_T o, Datum d, int sqlType) throws SQLException 
  {
    if (d == null) return null;
    if (o == null) o = new MgwAqDequeueOptions_T();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  /**
   * The index used by each getter and setter pair must match the attribute order of the database
   * type; swapping indices silently reads the wrong field.
   */
  public String getConsumerName() throws SQLException
  { return (String) _struct.getAttribute(0); }
  public void setConsumerName(String consumerName) throws SQLException
  { _struct.setAttribute(0, consumerName); }

  public Integer getDequeueMode() throws SQLException
  { return (Integer) _struct.getAttribute(1); }
  public void setDequeueMode(Integer dequeueMode) throws SQLException
  { _struct.setAttribute(1, dequeueMode); }

  public Integer getNavigation() throws SQLException
  { return (Integer) _struct.getAttribute(2); }
  public void setNavigation(Integer navigation) throws SQLException
  { _struct.setAttribute(2, navigation); }

  public Integer getVisibility() throws SQLException
  { return (Integer) _struct.getAttribute(3); }
  public void setVisibility(Integer visibility) throws SQLException
  { _struct.setAttribute(3, visibility); }

  public Integer getWait() throws SQLException
  { return (Integer) _struct.getAttribute(4); }
  public void setWait(Integer wait) throws SQLException
  { _struct.setAttribute(4, wait); }

  public byte[] getMsgid() throws SQLException
  { return (byte[]) _struct.getAttribute(5); }
  public void setMsgid(byte[] msgid) throws SQLException
  { _struct.setAttribute(5, msgid); }

  public String getCorrelation() throws SQLException
  { return (String) _struct.getAttribute(6); }
  public void setCorrelation(String correlation) throws SQLException
  { _struct.setAttribute(6, correlation); }

  public String getTransformation() throws SQLException
  { return (String) _struct.getAttribute(7); }
  public void setTransformation(String transformation) throws SQLException
  { _struct.setAttribute(7, transformation); }

}

/*
 * Maps the four-attribute database object type named in _SQL_NAME to Java for passing enqueue
 * options to and from the database. Values sit in a MutableStruct whose slots 0 through 3 are read
 * and written by the accessor pairs. toDatum converts it under the SQL name, and the static
 * factory wraps STRUCT values the driver returns.
 */
package oracle.mgw.drivers.aq.sqlj;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class MgwAqEnqueueOptions_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_AQ_ENQUEUE_OPTIONS_T";
  public static final int _SQL_TYPECODE = 2002;
  protected MutableStruct _struct;
  /**
   * One type code per slot in accessor order; entry 1 must stay consistent with the byte[]
   * relativeMsgid accessors, and the length must match the four slots in _init_struct.
   */
  private static int[] _sqlType = {4,-2,4,12};
  /**
   * Left all null because none of the four attributes is a nested custom type.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[4];
  /**
   * Declared after the arrays, so they are set before this instance's constructor uses them.
   */
  protected static final MgwAqEnqueueOptions_T _MgwAqEnqueueOptions_TFactory = new MgwAqEnqueueOptions_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwAqEnqueueOptions_TFactory; }
/* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[4], _sqlType, _factory); }
  public MgwAqEnqueueOptions_T() { _init_struct(true); }
  public MgwAqEnqueueOptions_T(Integer visibility, byte[] relativeMsgid, Integer sequenceDeviation, String transformation) throws SQLException { _init_struct(true);
    setVisibility(visibility);
    setRelativeMsgid(relativeMsgid);
    setSequenceDeviation(sequenceDeviation);
    setTransformation(transformation);
  }
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { return create(null, d, sqlType); }
  /**
   * Returns null for a null Datum; otherwise it replaces o's struct with one built over the
   * STRUCT.
   */
  protected ORAData create(MgwAqEnqueueOptions_T o, Datum d, int sqlType) throws SQLException 
  {
    if (d == null) return null;
    if (o == null) o = new MgwAqEnqueueOptions_T();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public Integer getVisibility() throws SQLException
  { return (Integer) _struct.getAttribute(0); }
  public void setVisibility(Integer visibility) throws SQLException
  { _struct.setAttribute(0, visibility); }

  public byte[] getRelativeMsgid() throws SQLException
  { return (byte[]) _struct.getAttribute(1); }
  public void setRelativeMsgid(byte[] relativeMsgid) throws SQLException
  { _struct.setAttribute(1, relativeMsgid); }

  public Integer getSequenceDeviation() throws SQLException
  { return (Integer) _struct.getAttribute(2); }
  public void setSequenceDeviation(Integer sequenceDeviation) throws SQLException
  { _struct.setAttribute(2, sequenceDeviation); }

  public String getTransformation() throws SQLException
  { return (String) _struct.getAttribute(3); }
  public void setTransformation(String transformation) throws SQLException
  { _struct.setAttribute(3, transformation); }

}

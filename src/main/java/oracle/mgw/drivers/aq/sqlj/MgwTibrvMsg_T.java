/*
 * Wraps one SYS.MGW_TIBRV_MSG_T struct in a twelve-attribute MutableStruct, indices 0 to 11 in
 * _sqlType order: subjects and certified-message data at 0 to 4, the field collection at 5, CLOBs
 * at 6 to 8 and BLOBs at 9 to 11. The factory at index 5 is MgwTibrvIFields_T's, whose elements
 * use MgwTibrvIField_T's factory, which in turn uses MgwNumberArray_T's, so a fetched message
 * becomes a whole object tree. create rebuilds from a fetched STRUCT and toDatum converts back for
 * binding.
 */
package oracle.mgw.drivers.aq.sqlj;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Java mapping of SYS.MGW_TIBRV_MSG_T: subjects, certified-message data, the field collection,
 * and three CLOB and three BLOB slots that hold the large text and raw field values (a field names
 * its slot by clob_index or blob_index).
 */
public class MgwTibrvMsg_T implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.MGW_TIBRV_MSG_T";
  public static final int _SQL_TYPECODE = 2002;
  protected MutableStruct _struct;
  /**
   * send_subject 12, reply_subject 12, cm_time_limit 2 NUMERIC, cm_sender_name 12,
   * cm_sequence_num 2, fields 2003 (needs the factory below), clob_data1..3 2005 CLOB,
   * blob_data1..3 2004 BLOB.
   */
  private static int[] _sqlType = {12,12,2,12,2,2003,2005,2005,2005,2004,2004,2004};
  /**
   * Twelve slots, one per attribute; only index 5 holds a factory.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[12];
  static
  {
    // The fields attribute is the sole nested collection; LOB and scalar attributes need no
    // factory.
    _factory[5] = MgwTibrvIFields_T.getORADataFactory();
  }
  /**
   * Built after the static block has filled index 5, since static initializers run in textual
   * order.
   */
  protected static final MgwTibrvMsg_T _MgwTibrvMsg_TFactory = new MgwTibrvMsg_T();

  public static ORADataFactory getORADataFactory()
  { return _MgwTibrvMsg_TFactory; }
/* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[12], _sqlType, _factory); }
  /**
   * Starts with all twelve attributes null; with no other constructor, every value is set through
   * a setter.
   */
  public MgwTibrvMsg_T() { _init_struct(true); }
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { return create(null, d, sqlType); }
  protected ORAData create(MgwTibrvMsg_T o, Datum d, int sqlType) throws SQLException 
  {
    // A SQL NULL message maps to null.
    if (d == null) return null;
    if (o == null) o = new MgwTibrvMsg_T();
    // Any struct in o is replaced, and the shared type and factory tables apply again.
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public String getSendSubject() throws SQLException
  { return (String) _struct.getAttribute(0); }
  public void setSendSubject(String sendSubject) throws SQLException
  { _struct.setAttribute(0, sendSubject); }

  public String getReplySubject() throws SQLException
  { return (String) _struct.getAttribute(1); }
  public void setReplySubject(String replySubject) throws SQLException
  { _struct.setAttribute(1, replySubject); }

  public BigDecimal getCmTimeLimit() throws SQLException
  { return (BigDecimal) _struct.getAttribute(2); }
  public void setCmTimeLimit(BigDecimal cmTimeLimit) throws SQLException
  { _struct.setAttribute(2, cmTimeLimit); }

  public String getCmSenderName() throws SQLException
  { return (String) _struct.getAttribute(3); }
  public void setCmSenderName(String cmSenderName) throws SQLException
  { _struct.setAttribute(3, cmSenderName); }

  public BigDecimal getCmSequenceNum() throws SQLException
  { return (BigDecimal) _struct.getAttribute(4); }
  public void setCmSequenceNum(BigDecimal cmSequenceNum) throws SQLException
  { _struct.setAttribute(4, cmSequenceNum); }

  /**
   * Each element is a MgwTibrvIField_T built by the element factory that MgwTibrvIFields_T
   * registers.
   */
  public MgwTibrvIFields_T getFields() throws SQLException
  { return (MgwTibrvIFields_T) _struct.getAttribute(5); }
  public void setFields(MgwTibrvIFields_T fields) throws SQLException
  { _struct.setAttribute(5, fields); }

  /**
   * First of the three CLOB slots; a field whose clob_index is 1 refers to this value.
   */
  public CLOB getClobData1() throws SQLException
  { return (CLOB) _struct.getAttribute(6); }
  public void setClobData1(CLOB clobData1) throws SQLException
  { _struct.setAttribute(6, clobData1); }

  public CLOB getClobData2() throws SQLException
  { return (CLOB) _struct.getAttribute(7); }
  public void setClobData2(CLOB clobData2) throws SQLException
  { _struct.setAttribute(7, clobData2); }

  public CLOB getClobData3() throws SQLException
  { return (CLOB) _struct.getAttribute(8); }
  public void setClobData3(CLOB clobData3) throws SQLException
  { _struct.setAttribute(8, clobData3); }

  /**
   * First of the three BLOB slots, addressed by a field's blob_index of 1.
   */
  public BLOB getBlobData1() throws SQLException
  { return (BLOB) _struct.getAttribute(9); }
  public void setBlobData1(BLOB blobData1) throws SQLException
  { _struct.setAttribute(9, blobData1); }

  public BLOB getBlobData2() throws SQLException
  { return (BLOB) _struct.getAttribute(10); }
  public void setBlobData2(BLOB blobData2) throws SQLException
  { _struct.setAttribute(10, blobData2); }

  public BLOB getBlobData3() throws SQLException
  { return (BLOB) _struct.getAttribute(11); }
  public void setBlobData3(BLOB blobData3) throws SQLException
  { _struct.setAttribute(11, blobData3); }

}

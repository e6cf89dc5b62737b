package oracle.mgw.drivers.aq;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Base of the mappers from a gateway message to an AQ message of one payload type. Temporary LOBs
 * made while mapping are created on the mapper's connection and remembered until freeTempLobs:
 * a mapper frees them itself when mapping fails, otherwise they travel with the AQMessage and the
 * producer frees them after the enqueue.
 */
abstract class MapProducerMsg
{
  /**
   * Longest text, in characters, that is kept inline (VARCHAR2) rather than in a CLOB.
   */
  private static final int SMALL_TEXT_MAX_LENGTH = 4000;

  protected Trace  m_tracer;
  private Connection m_conn;
  /** temporary LOBs created since the last freeTempLobs */
  private Vector   m_tempLobs = new Vector();


  /**
   * @param conn the connection LOBs are created on; null for a mapper that makes no LOBs
   */
  protected MapProducerMsg(Connection conn, Trace tracer)
  {
    m_conn = conn;
    m_tracer = tracer;
  }


  /**
   * Maps the message to its AQ form. A null message maps to null.
   * Throws MessageException if this message cannot be mapped, GatewayException on other errors.
   */
  protected abstract AQMessage mapMessage(MgwMessage message)
    throws MessageException, GatewayException;


  /**
   * Moves inline values of a mapped message into LOBs, for a retry after the database refused the
   * inline form. Returns true if the message was changed. This mapper has no LOB form.
   */
  protected boolean remapPayloadUseLOB(AQMessage message)
    throws GatewayException
  {
    return false;
  }


  /**
   * Builds the AQ message properties from the message's AQ header: priority, delay, expiration,
   * correlation and exception queue. Without a header the AQ defaults are used (priority 1, no
   * delay, no expiration). The remaining properties are set by the database on enqueue.
   */
  protected MgwAqMessageProps_T stdAQMessageProps(MgwMessage message)
    throws SQLException
  {
    MgwAqMessageProps_T props = new MgwAqMessageProps_T();
    MsgHeader hdr = message.getAQHeader();

    int priority = 1;
    int delay = 0;
    int expiration = -1;
    String correlation = null;
    String exceptionQueue = null;
    if (null != hdr)
    {
      priority = hdr.getPriority();
      delay = hdr.getDelay();
      expiration = hdr.getExpiration();
      correlation = hdr.getCorrelationId();
      exceptionQueue = hdr.getExceptionQueue();
    }
    props.setPriority(new Integer(priority));
    props.setDelay(new Integer(delay));
    props.setExpiration(new Integer(expiration));
    props.setCorrelation(correlation);
    props.setExceptionQueue(exceptionQueue);
    return props;
  }


  /**
   * Frees the temporary LOBs created since the last call. Errors are traced, not thrown.
   */
  protected void freeTempLobs()
  {
    for (int i = 0; i < m_tempLobs.size(); i++)
    {
      Object lob = m_tempLobs.get(i);
      try
      {
        if (lob instanceof BLOB)
          ((BLOB) lob).freeTemporary();
        else
          ((CLOB) lob).freeTemporary();
      }
      catch (SQLException sqlE)
      {
        m_tracer.exception(sqlE);
      }
    }
    m_tempLobs.clear();
  }


  /** Returns a new temporary BLOB on conn holding data. */
  protected BLOB bytesToBlob(byte[] data, Connection conn)
    throws SQLException
  {
    BLOB blob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
    m_tempLobs.add(blob);
    blob.putBytes(1, data);
    return blob;
  }


  /** Returns a new temporary CLOB on conn holding data. */
  protected CLOB stringToClob(String data, Connection conn)
    throws SQLException
  {
    CLOB clob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);
    m_tempLobs.add(clob);
    clob.putString(1, data);
    return clob;
  }


  /** Returns the connection LOBs are created on. */
  protected Connection connection()
  {
    return m_conn;
  }


  /** Returns the longest text, in characters, that is kept inline rather than in a CLOB. */
  protected int smallTextMaxLength()
  {
    return SMALL_TEXT_MAX_LENGTH;
  }


  /** Exact binary value of d, as for the RV floating point fields; null gives null. */
  protected static BigDecimal Double2BigDecimal(Double d)
  {
    return (null == d) ? null : new BigDecimal(d.doubleValue());
  }


  /** null gives null. */
  protected static BigDecimal Long2BigDecimal(Long l)
  {
    return (null == l) ? null : BigDecimal.valueOf(l.longValue());
  }
}

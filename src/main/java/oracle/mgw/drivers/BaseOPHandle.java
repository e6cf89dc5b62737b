package oracle.mgw.drivers;

import java.util.concurrent.ConcurrentHashMap;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.Log;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.Trace;

/**
 * Base of the pooled operation handles (one connection or session of a link). It keeps the
 * consumers and producers created on the handle, cached by consumer/producer id, and the pool
 * state of the handle: checked out or in, the time of the last checkin for the idle timeout,
 * invalid and closed. Subclasses give the transaction (commit, rollback), close and the way a
 * cached consumer or producer is destroyed.
 */
public abstract class BaseOPHandle implements PooledOPHandle
{
  /**
   * Trace level and trace event used for the pool state of a handle, as in OPHandlePool.
   */
  private static final int TRACE_LEVEL = OPHandlePool.TRACE_LEVEL;
  private static final int TRACE_EVENT = OPHandlePool.TRACE_EVENT;

  /** Value of the idle timeout that turns the idle check off */
  private static final long NO_IDLE_TIMEOUT = -1;

  /** consumers on this handle, MsgConsumer indexed by consumer id */
  protected ConcurrentHashMap m_consumers = new ConcurrentHashMap();

  /** producers on this handle, MsgProducer indexed by producer id */
  protected ConcurrentHashMap m_producers = new ConcurrentHashMap();

  private Trace m_tracer;
  private String m_id;
  private OPHandlePool m_pool;   // null for a handle outside any pool

  private boolean m_checkedOut = false;
  private boolean m_invalid = false;
  private boolean m_idleExpired = false;
  private boolean m_closed = false;
  private long m_idleTimeout = NO_IDLE_TIMEOUT;   // in milliseconds
  private long m_checkinTime;


  /**
   * Constructor for a handle outside any pool.
   * @param tracer the tracer used by the handle
   * @param id identifies the handle in trace and log messages
   */
  protected BaseOPHandle(Trace tracer, String id)
  {
    this(tracer, id, null);
  }

  /**
   * Constructor for a pooled handle.
   * @param tracer the tracer used by the handle
   * @param id identifies the handle in trace and log messages
   * @param pool the pool the handle belongs to, or null
   */
  protected BaseOPHandle(Trace tracer, String id, OPHandlePool pool)
  {
    m_tracer = tracer;
    m_id = id;
    m_pool = pool;
    m_checkinTime = System.currentTimeMillis();
  }


  /////////////////////////////////////////////////////////////////////////////
  //                      Pool state
  /////////////////////////////////////////////////////////////////////////////

  public synchronized boolean isCheckedOut()
  {
    return m_checkedOut;
  }

  public synchronized void checkout()
  {
    m_checkedOut = true;
    if (m_tracer.isEventLevel(TRACE_LEVEL, TRACE_EVENT))
      m_tracer.trace(traceText("checked out OPHandle: "), TRACE_LEVEL);
  }

  /**
   * Checks the handle back in.
   * @param resetIdleTime true to start the idle period now
   */
  public synchronized void checkin(boolean resetIdleTime)
  {
    m_checkedOut = false;
    if (resetIdleTime)
      m_checkinTime = System.currentTimeMillis();
    if (m_tracer.isEventLevel(TRACE_LEVEL, TRACE_EVENT))
      m_tracer.trace(traceText("checked in OPHandle: "), TRACE_LEVEL);
  }

  /**
   * Sets the idle timeout in milliseconds; -1 turns the idle check off.
   */
  public synchronized void setIdleTimeout(long timeout)
  {
    m_idleTimeout = timeout;
  }

  /**
   * A checked-in handle that has been idle since its last checkin for longer than the idle
   * timeout is no longer viable.
   */
  public synchronized void checkIdle(long currentTime)
  {
    if (!m_checkedOut && m_idleTimeout != NO_IDLE_TIMEOUT &&
        (currentTime - m_checkinTime) > m_idleTimeout)
    {
      m_idleExpired = true;
      if (m_tracer.isEventLevel(TRACE_LEVEL, TRACE_EVENT))
        m_tracer.trace(traceText("idle timeout of OPHandle: "), TRACE_LEVEL);
    }
  }

  public synchronized boolean isViable()
  {
    return !(m_invalid || m_idleExpired || m_closed);
  }

  public synchronized void markInvalid()
  {
    m_invalid = true;
    if (m_tracer.isEventLevel(TRACE_LEVEL, TRACE_EVENT))
      m_tracer.trace(traceText("marked OPHandle invalid: "), TRACE_LEVEL);
  }

  public synchronized boolean isClosed()
  {
    return m_closed;
  }

  /**
   * Marks the handle closed; subclasses call it from close().
   */
  protected synchronized void setClosed()
  {
    m_closed = true;
  }

  private String traceText(String what)
  {
    StringBuffer sb = new StringBuffer(150).append(what).append(toString());
    if (null != m_pool)
      sb.append(", pool: ").append(m_pool.getPoolId());
    return sb.toString();
  }


  /////////////////////////////////////////////////////////////////////////////
  //                      Consumer and producer cache
  /////////////////////////////////////////////////////////////////////////////

  /**
   * @return the consumer cached for the id, or null
   */
  public MsgConsumer getConsumer(String consId)
  {
    return (MsgConsumer) m_consumers.get(consId);
  }

  /**
   * Caches a consumer under its id.
   */
  public void addConsumer(String consId, MsgConsumer consumer)
  {
    m_consumers.put(consId, consumer);
  }

  /**
   * @return the producer cached for the id, or null
   */
  public MsgProducer getProducer(String prodId)
  {
    return (MsgProducer) m_producers.get(prodId);
  }

  /**
   * Caches a producer under its id.
   */
  public void addProducer(String prodId, MsgProducer producer)
  {
    m_producers.put(prodId, producer);
  }

  /**
   * Removes the consumer cached for the id, if any, and destroys it.
   */
  public void closeConsumer(String consId) throws GatewayException
  {
    MsgConsumer consumer = (MsgConsumer) m_consumers.remove(consId);
    if (null != consumer)
    {
      if (m_tracer.isLevel(MgwLog.TRACE_HIGH))
        m_tracer.trace("closing consumer " + consId + " of OPHandle " + toString(), MgwLog.TRACE_HIGH);
      destroyConsumer(consumer);
    }
  }

  /**
   * Removes the producer cached for the id, if any, and destroys it.
   */
  public void closeProducer(String prodId) throws GatewayException
  {
    MsgProducer producer = (MsgProducer) m_producers.remove(prodId);
    if (null != producer)
    {
      if (m_tracer.isLevel(MgwLog.TRACE_HIGH))
        m_tracer.trace("closing producer " + prodId + " of OPHandle " + toString(), MgwLog.TRACE_HIGH);
      destroyProducer(producer);
    }
  }

  /**
   * Releases a consumer of this handle.
   */
  protected abstract void destroyConsumer(MsgConsumer consumer) throws GatewayException;

  /**
   * Releases a producer of this handle.
   */
  protected abstract void destroyProducer(MsgProducer producer) throws GatewayException;


  /////////////////////////////////////////////////////////////////////////////
  //                      Transaction and close
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Commits the work done on this handle.
   */
  public abstract void commit() throws GatewayException;

  /**
   * Rolls back the work done on this handle.
   */
  public abstract void rollback() throws GatewayException;

  /**
   * Closes the handle, its consumers and producers, and the connection or session under it.
   */
  public abstract void close() throws GatewayException;


  /////////////////////////////////////////////////////////////////////////////
  //                      Accessors
  /////////////////////////////////////////////////////////////////////////////

  public String getId()
  {
    return m_id;
  }

  public Trace getTracer()
  {
    return m_tracer;
  }

  public Log getLogger()
  {
    return m_tracer.getLogger();
  }

  public String getFacility()
  {
    return m_tracer.getFacility();
  }

  public int getComponent()
  {
    return m_tracer.getComponent();
  }
}

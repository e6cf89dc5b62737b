package oracle.mgw.drivers;

import java.util.ArrayList;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.Log;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.Trace;

/**
 * Wrapper for pooled OPHandles.
 */
public class OPHandlePool
{

  /**
   * Trace level and trace event used for pool tracing.
   */
  public static final int TRACE_LEVEL = MgwLog.TRACE_LITE;
  public static final int TRACE_EVENT = 4;

  // secondary lock object for handle creation
  public Object m_createHandleSyncObj = new Object();
  
  /**
   * Value used to indicate that handles do not need to be 
   *   checked for idle timeout
   */
  private static final int NO_CHECK_IDLE = -1;

  /** Pooled handles */
  private ArrayList m_handles;
  
  /** Size of pool */
  private int m_maxPoolSize;
  
  /** Factory used to create handles */
  private PooledOPHandleFactory m_handleFactory;
  
  /** Object identifying pool */
  private String m_poolId;

  /** Logging facility */
  private Trace m_tracer;
  
  
  /**
   * Constructor for OPHandlePool
   * @param poolId object identifier for log messages
   * @param initialSize initial size of pool
   */
  public OPHandlePool( String poolId, int initialSize )
  {
    this( poolId, initialSize, null, null );
  }

  /**
   * Constructor for OPHandlePool
   * @param poolId object identifier for log messages
   * @param initialSize initial size of pool
   * @param handleFactory factory used to create handles on demand
   */
  public OPHandlePool( String poolId, int initialSize, PooledOPHandleFactory handleFactory )
  {
    this( poolId, initialSize, handleFactory, null );
  }

  /**
   * Constructor for OPHandlePool
   * @param poolId object identifier for log messages
   * @param initialSize initial size of pool
   * @param tracer the tracer used by the pool
   */
  public OPHandlePool( String poolId, int initialSize, Trace tracer )
  {
    this( poolId, initialSize, null, tracer );
  }

  /**
   * Constructor for OPHandlePool
   * @param poolId object identifier for log messages
   * @param initialSize initial size of pool
   * @param handleFactory factory used to create handles on demand
   * @param tracer the tracer used by the pool
   */
  public OPHandlePool( String poolId, int initialSize, PooledOPHandleFactory handleFactory, 
                       Trace tracer )
  {
    m_poolId = poolId;
    // The initial size also serves as the maximum. getHandle never grows the pool past it.
    m_maxPoolSize = initialSize;
    m_handles = new ArrayList( initialSize );
    m_handleFactory = handleFactory;

    // With no tracer, one is built on the global logger. With a tracer and a poolId, a derived
    // tracer carries the pool id. Otherwise the given tracer is used as is.
    if ( null == tracer )
      m_tracer = new Trace( MgwLog.getLogger(), 0, null, poolId );
    else if ( null != poolId )
      m_tracer = new Trace( tracer, poolId );
    else
      m_tracer = tracer;
  }
  

  /**
   * Returns the number of active handles in the pool
   * @return the number of handles in the pool
   */
  public int getNumberOfElements()
  {
    // This count includes checked-out handles. It is read without the pool lock.
    return m_handles.size();
  }


  /**
   * Sets the OPHandle factory.
   * @param handleFactory the new factory for pool handles
   * @param invalidate set handles as invalid
   */
  public synchronized void setOPHandleFactory( PooledOPHandleFactory handleFactory,
                                               boolean invalidate )
  {
    m_handleFactory = handleFactory;
    // Marked handles are not closed here. They are dropped by the next checkHandles, and
    // checked-out ones only after they are checked in.
    if ( invalidate )
      markAllInvalid();
  }
  

  /**
   * Retrieve a handle from the pool or create one if needed on demand
   * @return a handle for the pool
   * @throws resource exception if viable handle cannot be constructed
   */
  public synchronized PooledOPHandle getHandle()
    throws GatewayException
  {
    PooledOPHandle resultHandle = null;
    PooledOPHandle handle = null;

    // Non-viable idle handles are purged before any reuse. The idle timeout is not checked on this
    // path.
    checkHandles();

    // Iterate through handles and look for an available handle.
    for ( int i = 0; i < m_handles.size(); i++ )
    {
      handle = (PooledOPHandle)m_handles.get(i);
      
      if ((( handle != null ) && !handle.isCheckedOut() ))
      {
        resultHandle = handle;
        break;
      }
    }
    
    // create a new handle if necessary
    if (( resultHandle == null ) && 
        ( m_handles.size() < m_maxPoolSize ) )
    {
      // The factory must be set when a new handle is needed. If creation throws, nothing is added
      // to the pool.
      resultHandle = m_handleFactory.createOPHandle( this );
      m_handles.add( resultHandle );
    }

    // mark the handle as checked out
    if (resultHandle != null)
      resultHandle.checkout();

    return resultHandle;
  }
  

  /**
   * Check for viable handles and idle timeout and remove/close if extra. 
   * Idle timeout uses the handle checkin time.
   * This method is called by getHandle() prior to checking out a pooled handle.
   * Non-viable handles will be closed and removed from the pool.
   * @param currentTime the time to check for idle timeout in milliseconds
   */
  public synchronized void checkHandles( long currentTime )
  {
    PooledOPHandle handle = null;
    boolean increment = true;
    
    // visit the handles currently in the pool
    for ( int i = 0; i < m_handles.size(); )
    {
      handle = (PooledOPHandle)m_handles.get( i );
      // The index advances only when nothing was removed, because removal shifts the next handle
      // into slot i. Example: in [A,B,C], removing B at i=1 moves C to index 1, where it is
      // checked next.
      increment = true;

      // checked out handles are skipped
      if ( !handle.isCheckedOut() )
      {
        // check idle handles for timeout
        if ( currentTime != NO_CHECK_IDLE )
          handle.checkIdle( currentTime );

        // remove and close invalid (non-viable) handles
        if ( !handle.isViable() )
        {
          // remove handle from pool
          m_handles.remove( i );

          // close removed handles
          increment = false;
          if (!handle.isClosed())
          {
            try
            {
              handle.close();
            }
            catch ( GatewayException ge )
            {
              getLogger().exception( getFacility(), ge );
            }
          }
        }
      } // end if not checked out

      if ( increment )
        i++;
    }   

    // remove extra handles (over pool max)
    removeExtraHandles();
  }


  /**
   * Check for viable handles and remove/close if extra. 
   * This method is called by getHandle() prior to adding a new handle.
   * Non-viable handles will be closed and removed from the pool.
   */
  public synchronized void checkHandles()
  {
    checkHandles( NO_CHECK_IDLE );
  }


  /**
   * Removes excess idle handles and closes them.
   */
  protected synchronized void removeExtraHandles()
  {
    // Only idle handles are removed, from the front, until the size drops to the maximum. Example:
    // max 2 with [A(out),B,C,D] leaves [A,D]. When too many handles are checked out, the pool
    // stays above the maximum.
    if ( m_handles.size() > m_maxPoolSize )
    {
      PooledOPHandle handle = null;
      boolean increment = true;
      
      // iterate through handles and remove excess idle handles (above max pool)
      for ( int i = 0; i < m_handles.size(); )
      {
        increment = true;
        handle = (PooledOPHandle)m_handles.get( i );

        // break if we're within the max pool size
        if ( m_handles.size() <= m_maxPoolSize )
          break;
        
        // checked out handles are left in pool
        // remove idle sessions
        if ( !handle.isCheckedOut() )
        {
          // remove handle from pool
          m_handles.remove( i );

          // close removed handles
          increment = false;
          if (!handle.isClosed())
          {
            try
            {
              handle.close();
            }
            catch ( GatewayException ge )
            {
              getLogger().exception( getFacility(), ge );
            }
          }
        } // end if not checked out

        if ( increment )
          i++;
      }   
    } // end if pool too big
  }


  /**
   * Sets the maximum pool size, removes extra
   *   resources from the pool
   */
  public synchronized void setMaxPoolSize( int size )
  {
    if ( getTracer().isEventLevel( TRACE_LEVEL, TRACE_EVENT ) )
      getTracer().trace( new StringBuffer( 150 )
                           .append( "setting max pool size to " )
                           .append( size )
                           .toString(), TRACE_LEVEL );
    // A smaller maximum removes idle extras at once. Checked-out extras go on later checks.
    m_maxPoolSize = size;
    
    // check pool size to remove extra handles
    checkHandles();
  }


  /**
   * Returns the maximum pool size
   * @return the maximum number of handles in the pool
   */
  public int getMaxPoolSize()
  {
    return m_maxPoolSize;
  }  


  /**
   * Marks all pooled handles as invalid. The handles will be
   *   discarded at the appropriate time (checked in, getHandle())
   *   by the pool.
   */
  public synchronized void markAllInvalid()
  {
    if ( getTracer().isEventLevel( TRACE_LEVEL, TRACE_EVENT ) )
      getTracer().trace( "marking pooled OPHandles invalid", TRACE_LEVEL );

    PooledOPHandle handle = null;
    for ( int i = 0; i < m_handles.size(); i++ )
    {
      handle = (PooledOPHandle)m_handles.get(i);
      if ( handle != null )
        handle.markInvalid();
    }
  }


  /**
   * Returns an array of all handles from the pool.
   * @return handle array
   */
  public synchronized PooledOPHandle[] getAllHandles()
  {
    // The returned array is a snapshot, so later pool changes do not show in it.
    return (PooledOPHandle[]) m_handles.toArray( new PooledOPHandle[0] );
  }            


  /**
   * Removes all handles from pool.
   * This method performs an immediate close on all handles. 
   *   Use of the method can disrupt activity.
   */
  public synchronized void destroyHandles()
  {
    if ( getTracer().isEventLevel( TRACE_LEVEL, TRACE_EVENT ) )
      getTracer().trace( "destroying pooled OPHandles", TRACE_LEVEL );

    PooledOPHandle handle = null;

    // Checked-out handles are closed too. Null entries stay in the list and the index moves past
    // them.
    for ( int i = 0; i < m_handles.size(); )
    {
      handle = (PooledOPHandle)m_handles.get(i);

      if ( handle != null )
      {
        // remove handle from pool
        m_handles.remove( i );

        // close removed handle
        if ( !handle.isClosed() )
        {
          try
          {
            handle.close();
          }   
          catch ( GatewayException ge )
          {   
            if ( getLogger() != null )
              getLogger().exception( getFacility(), ge );
          }   
        }   
      }   
      // increment index when element not removed  
      else
        i++;
    }   
    handle = null;
  }


  /**
   * @return true if all the handles in the pool are checked in
   *   or if the pool is empty
   */
  public synchronized boolean allCheckedIn()
  {
    // An empty pool counts as all checked in.
    boolean checkedIn = true;
    PooledOPHandle handle = null;
    
    for ( int i = 0; i < m_handles.size(); i++ )
    {
      handle = (PooledOPHandle)m_handles.get(i);
      
      if (( handle != null ) && handle.isCheckedOut() )
      {
        checkedIn = false;
        break;
      }
    }
    
    if ( getTracer().isEventLevel( TRACE_LEVEL, TRACE_EVENT ) )
      getTracer().trace( new StringBuffer( 150 )
                           .append( "all pooled OPHandles checked in? " )
                           .append( checkedIn )
                           .toString(), TRACE_LEVEL );
    
    return checkedIn;
  }


  public void setPoolId( String poolId )
  {
    m_poolId = poolId;
  }
  
  
  public String getPoolId()
  {
    return m_poolId;
  }


  protected Trace getTracer()
  { 
    return m_tracer;
  }


  protected Log getLogger()
  {
    return m_tracer.getLogger();
  }


  protected String getFacility()
  {
    return m_tracer.getFacility();
  }


  protected int getComponent()
  {
    return m_tracer.getComponent();
  }

}

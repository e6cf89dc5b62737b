/*
 * Keeps one OracleOCIConnectionPool shared by its users and counts how many currently need it. The
 * pool is created on the first requestPool and closed when releasePool brings the count back to
 * zero. The constructor only stores connection settings, so no database work happens until the
 * first request. Pool sizing always comes from getPoolProp, and setMaxLimit can change it on a
 * live pool. The public methods are synchronized on the holder, so the count and the pool
 * reference change together.
 */
package oracle.mgw.drivers.aq;

import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.mgw.common.ApiTrace;
import oracle.mgw.common.DBParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;

/**
 * <code>OCIPoolHolder</code> handles a shared, reference counted OracleOCIConnectionPool.
 * <p>
 * Register the pool with requestPool() once it is required for one or several connections.
 * Call releasePool() when a connection that required the pool is closed.
 * A reference obtained with getPool() may only be valid until the next call of releasePool().
 * </p>
 */

public class OCIPoolHolder
{

   private ApiTrace    m_apiTracer;

   private String      m_username;
   private String      m_password;
   private String      m_url;
   private OracleOCIConnectionPool  m_ociPool;

   private int         m_cpMaxLimit;
   /**
    * Number of requestPool calls not yet released. The pool is created when this goes from 0 to 1.
    */
   private int         m_refCount;


   /**
    * The URL is built from the connection type and database through AQConnectionMgr. maxLimit is
    * stored as given and only clamped to at least 1 when getPoolProp builds the properties.
    */
   public OCIPoolHolder( DBParams dbParams, int maxLimit, Trace tracer )
      throws GatewayException
   {
       
      m_apiTracer = new ApiTrace(tracer, MgwUtil.classNRef(this));
      String url  = AQConnectionMgr.getConnectionURL(dbParams.getConnType(), 
                                                     dbParams.getDatabase());
      m_username  = dbParams.getUserName();
      m_password  = dbParams.getPassword();
      m_url       = url;
      m_cpMaxLimit= maxLimit;

      m_ociPool   = null;
      m_refCount  = 0;
   }


   public synchronized OracleOCIConnectionPool requestPool()
      throws GatewayException
   {
      final String method = "requestPool";
      if (m_apiTracer.isTraceEntry())
         m_apiTracer.methodEntry(method, "ref=" + m_refCount);

      boolean created = false;
      // Creation comes before the increment. If createPool throws, the count stays 0 and the next
      // request tries to create the pool again.
      if (0 == m_refCount)
      {
         createPool();
         created = true;
      }
      m_refCount++;

      if (m_apiTracer.isTraceExit())
         m_apiTracer.methodExit(method, new StringBuffer(150)
                                                .append("ref=").append(m_refCount)
                                                .append(", created=").append(created)
                                                .toString());
      return m_ociPool;
   }


   public synchronized void releasePool() throws GatewayException
   {
      final String method = "releasePool";
      if (m_apiTracer.isTraceEntry())
         m_apiTracer.methodEntry(method, "ref=" + m_refCount);

      boolean closed = false;
      // The guard keeps the count from going negative. A release at count 0 still reaches
      // closePool, which does nothing when no pool exists.
      if (m_refCount > 0) m_refCount--;
      if (0 == m_refCount)
      {
         closePool();
         closed = true;
      }

      if (m_apiTracer.isTraceExit())
         m_apiTracer.methodExit(method, new StringBuffer()
                                           .append("ref=").append(m_refCount)
                                           .append(", closed=").append(closed)
                                           .toString());
   }


   public synchronized OracleOCIConnectionPool getPool()
   {
      return m_ociPool;
   }


   /**
    * The new limit is clamped to at least 1. If no pool exists yet, setPoolConfig changes nothing,
    * and the stored value is applied when createPool later calls getPoolProp.
    */
   public synchronized void setMaxLimit(int maxLimit)
      throws GatewayException
   {
      final String method = "setMaxLimit";
      if (m_apiTracer.isTraceEntry())
         m_apiTracer.methodEntry(method, String.valueOf(maxLimit));

      m_cpMaxLimit = Math.max(1, maxLimit);
      setPoolConfig(getPoolProp());

      m_apiTracer.methodExit(method);
   }


   protected void createPool() throws GatewayException
   {
      final String method = "createPool";
      if (m_apiTracer.isTraceEntry())
         m_apiTracer.methodEntry(method, new StringBuffer()
                                                .append("url=").append(m_url)
                                                .append(", user=").append(m_username)
                                                .toString());

      Properties info = getPoolProp();        
      if (m_apiTracer.isLevel(MgwLog.TRACE_DEBUG))
         m_apiTracer.trace(method, new StringBuffer()
                                      .append("OCI Pool Config:\n")
                                      .append(info.toString())
                                      .toString(), MgwLog.TRACE_DEBUG);

      try {
         // On failure, error 241 carries the SQL code and the URL, and m_ociPool keeps its
         // previous value.
         m_ociPool = new OracleOCIConnectionPool(m_username, m_password, m_url, info);
      }
      catch (SQLException sqlE)
      {
         throw MgwUtil.GatewayException(sqlE, 241,
                                        String.valueOf(sqlE.getErrorCode()), m_url);
      }
   }


   protected void closePool() throws GatewayException
   {
      if (null != m_ociPool)
      {
         try {
            m_ociPool.close();
         }
         catch (SQLException sqlE)
         {
            throw MgwUtil.GatewayException(sqlE, 242, 
                                           String.valueOf(sqlE.getErrorCode()));
         }
         // The reference is cleared only after close succeeds. If close throws, the pool reference
         // is kept.
         m_ociPool = null;
      }
   }


   protected void setPoolConfig(Properties info)
      throws GatewayException
   {
      final String method = "setPoolConfig";
      m_apiTracer.methodEntry(method);

      if (m_apiTracer.isLevel(MgwLog.TRACE_DEBUG))
         m_apiTracer.trace(method, new StringBuffer()
                                 .append("OCI Pool Config:\n")
                                 .append(info.toString())
                                 .toString(), MgwLog.TRACE_DEBUG);

      boolean updated = false;
      // Configuration is pushed only to an existing pool; the returned flag records whether that
      // happened. SQL errors become GatewayException 243.
      if (null != m_ociPool)
      {
         try {
            m_ociPool.setPoolConfig(info);
            updated = true;
         }
         catch (SQLException sqlE)
         {
            throw MgwUtil.GatewayException(sqlE, 243,
                                           String.valueOf(sqlE.getErrorCode()));
         }
      }
      
      if (m_apiTracer.isTraceExit())
         m_apiTracer.methodExit(method, String.valueOf(updated));
   }


   /**
    * The minimum is always 1 and the maximum is the configured limit, raised to at least 1. For
    * example, limit 5 gives min 1, max 5 and increment 1, while limit 0 or 1 gives max 1 and
    * increment 0 because the pool cannot grow past its minimum.
    */
   protected Properties getPoolProp()
   {
      Properties prop = new Properties();
      int cpMinLimit  = 1;
      int cpMaxLimit  = Math.max(1, m_cpMaxLimit);
      int cpIncrement = 1;
      if (cpMaxLimit == cpMinLimit)
          cpIncrement = 0;

      prop.put(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT,  String.valueOf(cpMinLimit));
      prop.put(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT,  String.valueOf(cpMaxLimit));
      prop.put(OracleOCIConnectionPool.CONNPOOL_INCREMENT,  String.valueOf(cpIncrement));

      return prop;
   }


}

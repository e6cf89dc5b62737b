package oracle.mgw.drivers.aq;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.OPHandlePool;
import oracle.mgw.drivers.PooledOPHandle;
import oracle.mgw.drivers.PooledOPHandleFactory;

/**
 * Builds AQOPHandles, each over a new connection from the link's JdbcConnFactory, with the
 * factory's implicit statement cache size and the gateway-wide idle timeout.
 */
class AQOPHandleFactory implements PooledOPHandleFactory
{
  private JdbcConnFactory m_connFactory;
  /** implicit statement cache size; -1 leaves caching off */
  private int             m_stmtCacheSize;
  private String          m_linkName;
  private Trace           m_tracer;


  AQOPHandleFactory(JdbcConnFactory connFactory, int stmtCacheSize, String linkName, Trace tracer)
  {
    m_connFactory = connFactory;
    m_stmtCacheSize = stmtCacheSize;
    m_linkName = linkName;
    m_tracer = tracer;
  }


  /**
   * Returns a new handle that belongs to no pool.
   */
  public PooledOPHandle createOPHandle() throws GatewayException
  {
    AQOPHandle oph = new AQOPHandle(m_connFactory.getConnection(), m_linkName, m_tracer);
    oph.setImplicitStmtCache(m_stmtCacheSize);
    oph.setIdleTimeout(MgwConstants.connIdleTimeout());
    return oph;
  }


  /**
   * Returns a new handle tied to the pool that asked for it.
   */
  public PooledOPHandle createOPHandle(OPHandlePool pool) throws GatewayException
  {
    AQOPHandle oph = new AQOPHandle(m_connFactory.getConnection(), m_linkName, pool, m_tracer);
    oph.setImplicitStmtCache(m_stmtCacheSize);
    oph.setIdleTimeout(MgwConstants.connIdleTimeout());
    return oph;
  }
}

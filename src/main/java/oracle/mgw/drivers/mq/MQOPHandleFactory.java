/*
 * Builds MQOPHandle instances for a handle pool from a stored queue manager name, connection
 * property table and id. Each handle gets the gateway-wide connection idle timeout, and the only
 * difference between the two create methods is whether a pool is handed to the handle. The factory
 * keeps no per-handle state.
 */
package oracle.mgw.drivers.mq;

import java.util.Hashtable;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwConstants;
import oracle.mgw.drivers.OPHandlePool;
import oracle.mgw.drivers.PooledOPHandle;
import oracle.mgw.drivers.PooledOPHandleFactory;

public class MQOPHandleFactory implements PooledOPHandleFactory
{
  private String    m_qmgr;
  /**
   * Passed by reference to every handle created; this class never changes it.
   */
  private Hashtable m_connProps;
  private String    m_id;

  public MQOPHandleFactory(String qmgr, Hashtable connProps, String id)
  {
    m_qmgr = qmgr;
    m_connProps = connProps;
    m_id = id;
  }

  /**
   * Returns a new OPHandle ready for use.
   * @see oracle.mgw.drivers.PooledOPHandle
   */
  @Override
  public PooledOPHandle createOPHandle()
                                      throws GatewayException
  {
    // Without a pool argument the handle is built with a null pool.
    MQOPHandle mqHandle = new MQOPHandle(m_qmgr, m_connProps, m_id, null);
    mqHandle.setIdleTimeout(MgwConstants.connIdleTimeout());
    return mqHandle;
  }

  /** Returns a new OPHandle (MQOPHandle) ready for use.
   * @see oracle.mgw.drivers.PooledOPHandleFactory#createOPHandle(oracle.mgw.drivers.OPHandlePool)
   */
  @Override
  public PooledOPHandle createOPHandle(OPHandlePool pool)
                                      throws GatewayException
  {
    MQOPHandle mqHandle = new MQOPHandle(m_qmgr, m_connProps, m_id, pool);
    mqHandle.setIdleTimeout(MgwConstants.connIdleTimeout());
    return mqHandle;
  }

}

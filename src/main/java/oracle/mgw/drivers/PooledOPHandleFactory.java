package oracle.mgw.drivers;

import oracle.mgw.common.GatewayException;

/**
 * Builds the handles of an OPHandlePool on demand.
 */
public interface PooledOPHandleFactory
{
  /**
   * Returns a new handle that belongs to no pool.
   */
  public PooledOPHandle createOPHandle() throws GatewayException;

  /**
   * Returns a new handle for the given pool.
   * @param pool the pool the handle is created for
   */
  public PooledOPHandle createOPHandle(OPHandlePool pool) throws GatewayException;
}

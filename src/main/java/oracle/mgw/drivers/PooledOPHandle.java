package oracle.mgw.drivers;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.OPHandle;

/**
 * An OPHandle kept in an OPHandlePool. The pool checks a handle out to one user at a time; the
 * user checks it back in when the operation is done. A handle that was marked invalid, that stayed
 * idle past its idle timeout or that was closed is no longer viable, and the pool closes and drops
 * it.
 */
public interface PooledOPHandle extends OPHandle
{
  /**
   * @return true while the handle is checked out of its pool
   */
  public boolean isCheckedOut();

  /**
   * Marks the handle as checked out (in use).
   */
  public void checkout();

  /**
   * Marks the handle as checked in (available).
   * @param resetIdleTime true to start the idle period at this checkin
   */
  public void checkin(boolean resetIdleTime);

  /**
   * Checks an idle handle against its idle timeout; a handle idle for longer is no longer viable.
   * @param currentTime the current time in milliseconds
   */
  public void checkIdle(long currentTime);

  /**
   * @return false once the handle is invalid, idle too long or closed
   */
  public boolean isViable();

  /**
   * @return true once the handle has been closed
   */
  public boolean isClosed();

  /**
   * Marks the handle invalid, so the pool closes and drops it when it is next checked in.
   */
  public void markInvalid();

  /**
   * Closes the handle and releases its resources.
   */
  public void close() throws GatewayException;
}

/*
 * Stand-in for the SQLJ runtime class RuntimeRefErrors (the vendor's SQLJ runtime is not used
 * here): the error a sqlj call raises when it has no connection context.
 */
package sqlj.runtime.error;

import java.sql.SQLException;

/**
 * Errors of the SQLJ runtime.
 */
public class RuntimeRefErrors
{
  /** Fails: a sqlj call found no connection context (none given, no default installed). */
  public static void raise_NULL_CONN_CTX() throws SQLException
  {
    throw new SQLException("the connection context is null: no connection was given and no "
                           + "default context is installed");
  }
}

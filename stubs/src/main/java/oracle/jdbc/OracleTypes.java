/*
 * Stand-in for the database client class OracleTypes (the vendor's client library is not used
 * here): the SQL type codes the project names when it binds and registers parameters.
 */
package oracle.jdbc;

import java.sql.Types;

/**
 * SQL type codes, the same numbers as java.sql.Types.
 */
public class OracleTypes
{
  public static final int INTEGER   = Types.INTEGER;
  public static final int VARCHAR   = Types.VARCHAR;
  public static final int RAW       = Types.BINARY;
  public static final int VARBINARY = Types.VARBINARY;
  public static final int STRUCT    = Types.STRUCT;
  public static final int ARRAY     = Types.ARRAY;
  public static final int BLOB      = Types.BLOB;
  public static final int CLOB      = Types.CLOB;
}

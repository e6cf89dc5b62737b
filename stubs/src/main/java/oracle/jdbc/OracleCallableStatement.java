/*
 * Stand-in for the database client interface OracleCallableStatement (the vendor's client
 * library is not used here): a PL/SQL call on the stand-in database, run by the stand-in's Java
 * procedures (see standin.db.Plsql).
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * A PL/SQL block or call with IN and OUT parameters, including object and LOB values.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
  /** Binds the SQL value of o (o.toDatum) at position pos; null binds NULL. */
  void setORAData(int pos, ORAData o) throws SQLException;

  /**
   * Returns the Java object that factory makes from the OUT value at position pos (an object
   * or collection value).
   */
  ORAData getORAData(int pos, ORADataFactory factory) throws SQLException;

  /** Returns the OUT value at position pos as a CLOB. */
  CLOB getCLOB(int pos) throws SQLException;

  /** Returns the OUT value at position pos as a BLOB. */
  BLOB getBLOB(int pos) throws SQLException;
}

/*
 * Stand-in machinery for the database client libraries (oracle.jdbc and friends) over
 * PostgreSQL: a stored procedure of the stand-in database, written in Java.
 */
package standin.db;

import java.sql.SQLException;

/**
 * The Java body of one PL/SQL block the project sends (registered with Plsql.register). It
 * reads the IN values of the call and sets its OUT values; it works on call.pg(), the
 * PostgreSQL connection of the caller, so its work joins the caller's transaction. An
 * SQLException it throws (DbErrors.ora gives the database's numbers) undoes its work and reaches
 * the caller.
 */
public interface PlsqlHandler
{
  void run(PlsqlCall call) throws SQLException;
}

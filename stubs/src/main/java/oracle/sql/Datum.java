/*
 * Stand-in for the database client class Datum (the vendor's client library is not used here):
 * the base of the SQL values the stand-in database hands between the project and its stored
 * procedures (STRUCT, ARRAY, BLOB, CLOB).
 */
package oracle.sql;

/**
 * A SQL value held in Java.
 */
public abstract class Datum
{
}

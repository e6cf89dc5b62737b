package oracle.mgw.common;

/**
 * Handle of one operation (one transaction) on a link, from startOperation or startLogOperation
 * to commit or rollback; only the link that made it knows its members.
 */
public interface OPHandle
{
}

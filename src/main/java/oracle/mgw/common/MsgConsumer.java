package oracle.mgw.common;

/**
 * A link's consumer of one registered consumer ID within an operation; only the link that made
 * it knows its members.
 */
public interface MsgConsumer
{
}

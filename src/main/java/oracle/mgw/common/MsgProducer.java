package oracle.mgw.common;

/**
 * A link's producer of one registered producer ID within an operation; only the link that made
 * it knows its members.
 */
public interface MsgProducer
{
}

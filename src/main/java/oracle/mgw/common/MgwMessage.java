package oracle.mgw.common;

/**
 * A message in the gateway's own form: the queue header (may be null), a body (basic, raw or
 * Rendezvous; may be null), persistence and whether it expires.
 * <p>
 * Test hooks: with the TEST_BAD_MESSAGES or CHECK_BAD_MESSAGES option the drivers read and keep
 * bad-message flags (BAD_SOURCE_MSG, BAD_DESTINATION_MSG). As text (an AQ correlation ID, an MQ
 * format) the flags are written "MGWBAD" followed by their number, e.g. "MGWBAD2" marks a message
 * the destination must refuse; any other text means no flags.
 */
public class MgwMessage implements Message
{
  public static final int BAD_SOURCE_MSG = 1;
  public static final int BAD_DESTINATION_MSG = 2;

  private static final String BAD_MSG_PREFIX = "MGWBAD";

  private MessageID m_msgId;
  private MsgHeader m_aqHeader;
  private MsgBody m_msgBody;
  private boolean m_isPersistent;
  private int m_size;
  private boolean m_expires;
  private int m_badMsgFlags;

  /**
   * @param size body size in bytes, or MgwUtil.MSG_SIZE_UNKNOWN (-1) to take it from the body
   * @param expires whether the message has a limited time to live
   */
  public MgwMessage(MessageID msgId, MsgHeader aqHeader, MsgBody msgBody, boolean isPersistent,
                    int size, boolean expires)
  {
    m_msgId = msgId;
    m_aqHeader = aqHeader;
    m_msgBody = msgBody;
    m_isPersistent = isPersistent;
    m_size = size;
    m_expires = expires;
    m_badMsgFlags = 0;
  }

  public MessageID getMsgId()
  {
    return(m_msgId);
  }

  public MsgHeader getAQHeader()
  {
    return(m_aqHeader);
  }

  public MsgBody getMsgBody()
  {
    return(m_msgBody);
  }

  public boolean isPersistent()
  {
    return(m_isPersistent);
  }

  public boolean expires()
  {
    return(m_expires);
  }

  // time to live in seconds from the header's expiration; -1 unlimited (also without a header)
  public long getTimeToLive()
  {
    return((null == m_aqHeader) ? -1 : m_aqHeader.getExpiration());
  }

  public int size()
  {
    if (m_size != MgwUtil.MSG_SIZE_UNKNOWN)
      return(m_size);
    return((null == m_msgBody) ? 0 : m_msgBody.size());
  }

  public int getBadMsgFlags()
  {
    return(m_badMsgFlags);
  }

  public void setBadMsgFlags(int flags)
  {
    m_badMsgFlags = flags;
  }

  public boolean isBadSourceMessage()
  {
    return(MgwUtil.isBitSet(m_badMsgFlags, BAD_SOURCE_MSG));
  }

  public boolean isBadDestinationMessage()
  {
    return(MgwUtil.isBitSet(m_badMsgFlags, BAD_DESTINATION_MSG));
  }

  // "MGWBAD<n>" gives n; null or any other text gives 0
  public static int badMsgStringToFlags(String str)
  {
    int flags = 0;
    if (null != str && str.startsWith(BAD_MSG_PREFIX))
      flags = MgwUtil.str2int(str.substring(BAD_MSG_PREFIX.length()), 0);
    return(flags);
  }

  // flags as "MGWBAD<n>" (at most 8 characters for the flags in use)
  public static String badMsgFlagsToString(int flags)
  {
    return(BAD_MSG_PREFIX + flags);
  }
}

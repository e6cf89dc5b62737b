/*
 * Encodes and decodes the recovery log records that a propagation job keeps about batches of
 * messages. The abstract base holds the header that every record shares: the owning job's pid and
 * guid, a sequence number, and the id of the log message that carries the record. toBytes writes
 * the first part of that header. toLogRec parses the raw bytes of a log message back into a
 * DeqLogRec or an EnqLogRec, keeping only records that belong to the given job and match the
 * requested enqueue or dequeue side. Any malformed content is reported as gateway error 420.
 */
package oracle.mgw.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;

abstract class LogRec {
  protected int logtype;
  protected String logpid;
  protected String logguid;
  protected long logseqNo;
  /**
   * Id of the log message this record was read from or stored as; it is null until set, and
   * toString prints it as NULL.
   */
  protected MessageID logmsgid;

  /**
   * Type codes stored in the record body: toLogRec decodes 1, 3, 4 and 6 as DeqLogRec and 2 and 5
   * as EnqLogRec.
   */
  protected final static int DEQ_LOG_REC = 1;
  protected final static int ENQ_LOG_REC = 2;
  protected final static int EXQ_LOG_REC = 3;
  protected final static int DEQ_END_REC = 4;
  protected final static int ENQ_END_REC = 5;
  protected final static int EXQ_END_REC = 6;

  /**
   * Written first by toBytes; toLogRec reads this int and discards it, so its value is not checked
   * on decode.
   */
  protected final static int MGW_AGENT_VERSION = 1;

  public LogRec(String pid, String guid, long no)
  {
    logpid = pid;
    logguid = guid;
    logseqNo = no;
    logmsgid = null;
  }

  protected LogRec(String pid, String guid, long no, MessageID mid)

  {
    logpid = pid;
    logguid = guid;
    logseqNo = no;
    logmsgid = mid;
  }

  protected void setLogMsgid(MessageID id)
  {
    logmsgid = id;
  }

  protected MessageID getLogMsgid()
  {
    return logmsgid;
  }

  /**
   * Writes the shared header in the order toLogRec reads it: the version int, pid and guid as
   * modified UTF-8, then the sequence number. toLogRec next expects a type int and the message
   * list, which this method does not write.
   */
  protected void toBytes(DataOutputStream out) throws IOException
  {
    out.writeInt(MGW_AGENT_VERSION);
    out.writeUTF(logpid);
    out.writeUTF(logguid);
    out.writeLong(logseqNo);
  }

  protected abstract LogMessage toLogMessage() throws GatewayException;

  public String toString()
  {
    String logidstr = (logmsgid == null ? "NULL" : logmsgid.getIDAsString());

    return new String("\n" +
                      "      Job=" + logpid + "   Guid=" + logguid + 
                      "   Type=" + logtype + "\n" +
                      "      Seqno=" + logseqNo + "   Logmsgid=" +
                      logidstr + "\n");
  }

  /**
   * Returns null rather than failing when the record belongs to another job or to the other side,
   * so callers can skip such records. isEnq selects both the accepted record kinds and the side
   * ("destination" or "source") named in error messages.
   */
  static LogRec toLogRec(LogMessage logMsg,
                         MsgLink      link, 
                         String       jobguid,
                         MsgLink      srclink,
                         boolean      isEnq) 
    throws GatewayException
  {
    String propSide = (isEnq ? "destination" : "source");
    MessageID logMsgid = logMsg.getMsgId();
    byte[] byteLog = logMsg.getRawLog();    
    ByteArrayInputStream bais;
    DataInputStream dis;

    // Both the message id and the raw payload are required: the payload is parsed, and the id is
    // attached to the returned record.
    if ((logMsgid == null) || (byteLog == null))
      throw MgwUtil.GatewayException(null, 
                                  420,
                                  link.getLinkParamsNFactory().getName(),
                                  propSide);

    try
    {
      bais = new ByteArrayInputStream(byteLog);
      dis = new DataInputStream(bais);
      // skip the agent version
      dis.readInt();
      String pid = dis.readUTF();
      String guid = dis.readUTF();  
      long   seqno;
      int    type;
  
      if ((pid == null) || (guid == null))
        throw MgwUtil.GatewayException(null,
                                    420,
                                    link.getLinkParamsNFactory().getName(),
                                    propSide);

      // A guid other than jobguid means the record belongs to a different job, so null is returned
      // before the sequence number or body are read.
      if (!guid.equals(jobguid))
        return null;

      seqno = dis.readLong();
      type = dis.readInt();

      // Dequeue-side kinds. For example, type 4 returns null when isEnq is true and yields a
      // DeqLogRec when it is false.
      if ((type == DEQ_LOG_REC) || (type == DEQ_END_REC) ||
          (type == EXQ_LOG_REC) || (type == EXQ_END_REC))
      {
        if (isEnq)
          return null;

        // Body layout: a count, then for each message a length int and that many id bytes,
        // followed here by a persistence flag (dequeue kinds only).
        int numMsgs = dis.readInt();
        MessageID[] mids = new MessageID[numMsgs];
        boolean[] ispers = new boolean[numMsgs];

        for (int i = 0; i < numMsgs; i++)
        {
          int len = dis.readInt();

          // A zero or negative length cannot hold a message id, so the record is treated as
          // corrupt.
          if (len <= 0)
            throw MgwUtil.GatewayException(null,
                                    420,
                                    link.getLinkParamsNFactory().getName(),
                                    propSide);

          byte[] bytes = new byte[len];
          // A single read that returns fewer bytes than len is treated as a truncated record.
          if (dis.read(bytes) != len)
            throw MgwUtil.GatewayException(null,
                                    420,
                                    link.getLinkParamsNFactory().getName(),
                                    propSide);

          // The deq log record contains the messageIDs corresponding to
          // the original messages got from the source
          mids[i] = srclink.makeMessageID(bytes);
          ispers[i] = dis.readBoolean();
        }

        DeqLogRec ret = new DeqLogRec(pid, guid, seqno,
                                      numMsgs, mids, ispers, type);
        ret.setLogMsgid(logMsgid);
        return ret;
      }
      else if ((type == ENQ_LOG_REC) || (type == ENQ_END_REC))
      {
        // Enqueue kinds are accepted only on the destination side; for example, type 2 with isEnq
        // false returns null.
        if (!isEnq)
          return null;

        int numMsgs = dis.readInt();
        MessageID[] mids = new MessageID[numMsgs];

        for (int i = 0; i < numMsgs; i++)
        {
          int len = dis.readInt();

          if (len <= 0)
            throw MgwUtil.GatewayException(null,
                                    420,
                                    link.getLinkParamsNFactory().getName(),
                                    propSide);

          byte[] bytes = new byte[len];
          if (dis.read(bytes) != len)
            throw MgwUtil.GatewayException(null,
                                    420,
                                    link.getLinkParamsNFactory().getName(),
                                    propSide);

          // The enq log record contains the messageIDs of the source
          // messages that went to the exception queue instead
          mids[i] = srclink.makeMessageID(bytes);
        }

        // The same count is passed for both size arguments of EnqLogRec.
        EnqLogRec ret = new EnqLogRec(pid, guid, seqno, 
                                      numMsgs, numMsgs, mids, type);
        ret.setLogMsgid(logMsgid);

        return ret;
      }
      else
        throw MgwUtil.GatewayException(null,
                                    420,
                                    link.getLinkParamsNFactory().getName(),
                                    propSide);
    }
    catch (IOException ioe)
    {
      // Stream failures, such as reading past the end of a short payload, are reported with the
      // same error number and keep the IOException as the cause.
      throw MgwUtil.GatewayException(ioe,

                                     420,
                                     link.getLinkParamsNFactory().getName(),
                                     propSide);
    }
  }
}

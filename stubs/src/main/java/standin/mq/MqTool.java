/*
 * Stand-in tool for a user of the MQ stand-in (there is no queue manager here, so no MQ
 * commands): puts, gets, browses, defines and counts MQ queues on the stand-in ActiveMQ broker
 * through the stand-in MQ classes. Run by stubs/mq.sh.
 */
package standin.mq;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import standin.broker.ToolSupport;
import standin.jms.BrokerJms;

/**
 * Usage: <code>put &lt;queue&gt; &lt;text&gt;</code> (a persistent MQSTR message in UTF-8),
 * <code>putbytes &lt;queue&gt; &lt;hex&gt;</code> (a persistent message in the blank format),
 * <code>get &lt;queue&gt;</code> (removes the next message and prints its MQMD fields and body),
 * <code>browse &lt;queue&gt;</code> (prints every message, removing none),
 * <code>define &lt;queue&gt;</code> (makes the queue on the broker),
 * <code>depth &lt;queue&gt;</code> (prints the number of messages). The broker is the one the
 * stand-in settings name (127.0.0.1, standin.broker.port). Exit code 0 on success, 1 when there
 * is no message or a call fails, 2 on a usage error.
 */
public class MqTool
{
  public static void main(String[] args)
  {
    String cmd = args.length > 0 ? args[0] : "";
    boolean withValue = cmd.equals("put") || cmd.equals("putbytes");
    if (!(args.length == 2 && (cmd.equals("get") || cmd.equals("browse") ||
                               cmd.equals("define") || cmd.equals("depth")))
        && !(args.length == 3 && withValue))
    {
      ToolSupport.usage("usage: mq.sh put <queue> <text> | putbytes <queue> <hex> | " +
                        "get <queue> | browse <queue> | define <queue> | depth <queue>");
    }
    try
    {
      if (cmd.equals("define"))
        define(args[1]);
      else
        System.exit(run(cmd, args[1], withValue ? args[2] : null));
    }
    catch (MQException e)
    {
      System.err.println(e.getMessage());
      if (e.reasonCode == 2085)
        System.err.println("define the queue first: mq.sh define " + args[1]);
      System.exit(1);
    }
    catch (Exception e)
    {
      System.err.println(e);
      System.exit(1);
    }
  }

  /** Makes the queue on the broker: opening a consumer on it makes it. */
  private static void define(String queue) throws JMSException
  {
    Connection connection = BrokerJms.factory().createConnection();
    try
    {
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // Opening a consumer makes the queue on the ActiveMQ broker, unlike an IBM MQ queue manager,
      // where a local queue has to be defined by an administration command before any program can
      // open it.
      session.createConsumer(session.createQueue(queue)).close();
      System.out.println("defined queue " + queue);
    }
    finally
    {
      connection.close();
    }
  }

  private static int run(String cmd, String queueName, String value)
    throws MQException, IOException
  {
    Hashtable props = new Hashtable();
    props.put("transport", "MQSeries Bindings");
    MQQueueManager qmgr = new MQQueueManager("", props);
    try
    {
      if (cmd.equals("put") || cmd.equals("putbytes"))
      {
        MQQueue queue = qmgr.accessQueue(queueName, 0x10, null, null, null);
        MQMessage msg = new MQMessage();
        msg.persistence = 1;
        if (cmd.equals("put"))
        {
          msg.format = "MQSTR   ";
          msg.characterSet = 1208;
          msg.writeString(value);
        }
        else
          msg.write(ToolSupport.unhex(value));
        MQPutMessageOptions pmo = new MQPutMessageOptions();
        pmo.options = 4;
        queue.put(msg, pmo);
        queue.close();
        System.out.println("put message " + ToolSupport.hex(msg.messageId) + " on " + queueName);
      }
      else if (cmd.equals("get"))
      {
        MQQueue queue = qmgr.accessQueue(queueName, 2 | 0x20, null, null, null);
        MQGetMessageOptions gmo = new MQGetMessageOptions();
        gmo.options = 4;
        MQMessage msg = new MQMessage();
        if (!get(queue, msg, gmo))
        {
          System.out.println("no message on " + queueName);
          return 1;
        }
        print(msg);
        queue.close();
      }
      else if (cmd.equals("browse"))
      {
        MQQueue queue = qmgr.accessQueue(queueName, 8 | 0x20, null, null, null);
        MQGetMessageOptions gmo = new MQGetMessageOptions();
        gmo.options = 0x10;
        int count = 0;
        for (MQMessage msg = new MQMessage(); get(queue, msg, gmo); msg = new MQMessage())
        {
          System.out.println("message " + (++count) + ":");
          print(msg);
          gmo.options = 0x20;
        }
        System.out.println(count + " message(s) on " + queueName);
        queue.close();
      }
      else
      {
        MQQueue queue = qmgr.accessQueue(queueName, 0x20, null, null, null);
        System.out.println(queue.getCurrentDepth());
        queue.close();
      }
      return 0;
    }
    finally
    {
      qmgr.disconnect();
    }
  }

  /** A get that answers false for "no message" (2033). */
  private static boolean get(MQQueue queue, MQMessage msg, MQGetMessageOptions gmo)
    throws MQException
  {
    try
    {
      queue.get(msg, gmo);
      return true;
    }
    catch (MQException e)
    {
      if (e.reasonCode == 2033)
        return false;
      throw e;
    }
  }

  private static void print(MQMessage msg) throws IOException
  {
    System.out.println("  messageId:               " + ToolSupport.hex(msg.messageId));
    System.out.println("  correlationId:           " + ToolSupport.hex(msg.correlationId));
    System.out.println("  format:                  '" + msg.format + "'");
    System.out.println("  characterSet:            " + msg.characterSet);
    System.out.println("  encoding:                " + msg.encoding);
    System.out.println("  priority:                " + msg.priority);
    System.out.println("  persistence:             " + msg.persistence);
    System.out.println("  expiry:                  " + msg.expiry);
    System.out.println("  messageType:             " + msg.messageType);
    System.out.println("  report:                  " + msg.report);
    System.out.println("  feedback:                " + msg.feedback);
    System.out.println("  backoutCount:            " + msg.backoutCount);
    System.out.println("  putDateTime:             " + (msg.putDateTime == null ? "" :
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(msg.putDateTime.getTime())));
    System.out.println("  replyToQueueName:        " + msg.replyToQueueName);
    System.out.println("  replyToQueueManagerName: " + msg.replyToQueueManagerName);
    System.out.println("  userId:                  " + msg.userId);
    System.out.println("  putApplicationName:      " + msg.putApplicationName);
    System.out.println("  putApplicationType:      " + msg.putApplicationType);
    System.out.println("  applicationIdData:       " + msg.applicationIdData);
    System.out.println("  applicationOriginData:   " + msg.applicationOriginData);
    System.out.println("  accountingToken:         " + ToolSupport.hex(msg.accountingToken));
    System.out.println("  groupId:                 " + ToolSupport.hex(msg.groupId));
    System.out.println("  messageSequenceNumber:   " + msg.messageSequenceNumber);
    System.out.println("  offset:                  " + msg.offset);
    System.out.println("  messageFlags:            " + msg.messageFlags);
    System.out.println("  originalLength:          " + msg.originalLength);
    int length = msg.getMessageLength();
    if (msg.format.equals("MQSTR   "))
    {
      StringBuilder text = new StringBuilder();
      while (msg.getDataLength() > 0)
        text.append(msg.readString(1));
      System.out.println("  body (text, " + length + " bytes): " + text);
    }
    else
    {
      byte[] body = new byte[length];
      msg.readFully(body);
      System.out.println("  body (" + length + " bytes, hex): " + ToolSupport.hex(body));
    }
  }
}

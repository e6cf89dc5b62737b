/*
 * Stand-in tool for a user of the JMS stand-ins (there is no database JMS client and no MQ JMS
 * administration here): sends messages to, and takes or shows messages from, the JMS queues and
 * topics of the database and of MQ JMS, which are all destinations of the stand-in ActiveMQ
 * broker. Run by stubs/jms.sh.
 */
package standin.jms;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import standin.broker.ToolSupport;

/**
 * Usage (a destination is <code>queue:NAME</code> or <code>topic:NAME</code>; a queue or topic
 * of the database is named by its full name in upper case, e.g. <code>queue:JMSU.TEXT_Q</code>):
 * <ul>
 * <li><code>send &lt;dest&gt; &lt;text&gt; [options]</code>: sends a TextMessage;</li>
 * <li><code>sendbytes &lt;dest&gt; &lt;hex&gt; [options]</code>: sends a BytesMessage;
 *     options <code>-priority n</code> (0-9, default 4), <code>-nonpersistent</code> (default
 *     persistent), <code>-prop name=value</code> (a string property; repeatable);</li>
 * <li><code>receive queue:NAME</code> or <code>receive topic:NAME -sub S</code>: takes the next
 *     message of the queue or of the durable subscriber S of the topic and prints it;</li>
 * <li><code>browse queue:NAME</code> or <code>browse topic:NAME -sub S</code>: prints every
 *     message there, taking none;</li>
 * <li><code>subscribe topic:NAME -sub S</code>: makes the durable subscriber S, which gets the
 *     messages sent to the topic from then on; <code>unsubscribe -sub S</code> removes it.</li>
 * </ul>
 * A durable subscriber is the same whichever client made it (see JmsSessionWrapper), so a
 * subscriber of the agent (MGW_&lt;subscriber id&gt;) can be read too. The tool does not check a
 * database queue's payload type. The broker is the one the stand-in settings name (127.0.0.1,
 * standin.broker.port). Exit code 0 on success, 1 when there is no message or a call fails, 2 on
 * a usage error.
 */
public class JmsTool
{
  private static final String USAGE =
    "usage: jms.sh send <dest> <text> [options] | sendbytes <dest> <hex> [options]\n"
    + "       | receive <dest> [-sub S] | browse <dest> [-sub S]\n"
    + "       | subscribe topic:NAME -sub S | unsubscribe -sub S\n"
    + "  <dest>: queue:NAME or topic:NAME (database queues and topics: SCHEMA.NAME, upper case)\n"
    + "  options: -priority n (0-9, default 4), -nonpersistent, -prop name=value (repeatable)\n"
    + "  -sub S: the durable subscriber S of the topic";

  public static void main(String[] args)
  {
    String cmd = args.length > 0 ? args[0] : "";
    String dest = null;
    String value = null;
    String sub = null;
    int priority = Message.DEFAULT_PRIORITY;
    int deliveryMode = DeliveryMode.PERSISTENT;
    Vector props = new Vector();
    int i = 1;
    boolean send = cmd.equals("send") || cmd.equals("sendbytes");
    if (!cmd.equals("unsubscribe") && i < args.length)
      dest = args[i++];
    if (send && i < args.length)
      value = args[i++];
    try
    {
      for (; i < args.length; i++)
      {
        if (args[i].equals("-sub") && i + 1 < args.length && !send)
          sub = args[++i];
        else if (args[i].equals("-priority") && i + 1 < args.length && send)
          priority = Integer.parseInt(args[++i]);
        else if (args[i].equals("-nonpersistent") && send)
          deliveryMode = DeliveryMode.NON_PERSISTENT;
        else if (args[i].equals("-prop") && i + 1 < args.length && send
                 && args[i + 1].indexOf('=') > 0)
          props.add(args[++i]);
        else
          ToolSupport.usage(USAGE);
      }
    }
    catch (NumberFormatException e)
    {
      ToolSupport.usage(USAGE);
    }
    boolean topic = dest != null && dest.startsWith("topic:");
    boolean take = cmd.equals("receive") || cmd.equals("browse");
    if (!(send && value != null && dest != null
          || take && dest != null && topic == (sub != null)
          || cmd.equals("subscribe") && topic && sub != null
          || cmd.equals("unsubscribe") && sub != null)
        || dest != null && !topic && !dest.startsWith("queue:")
        || priority < 0 || priority > 9)
      ToolSupport.usage(USAGE);
    String name = dest == null ? null : dest.substring(dest.indexOf(':') + 1);

    try
    {
      Connection connection = BrokerJms.factory().createConnection();
      try
      {
        connection.start();
        Session session =
          JmsSessionWrapper.wrap(connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
        if (send)
          send(session, topic ? (Destination)session.createTopic(name)
                              : session.createQueue(name),
               cmd.equals("send"), value, priority, deliveryMode, props);
        else if (cmd.equals("receive"))
        {
          MessageConsumer consumer = topic
            ? session.createDurableSubscriber(session.createTopic(name), sub)
            : session.createConsumer(session.createQueue(name));
          Message msg = consumer.receiveNoWait();
          consumer.close();
          if (msg == null)
          {
            System.out.println("no message on " + dest + (topic ? " for " + sub : ""));
            System.exit(1);
          }
          print(msg);
        }
        else if (cmd.equals("browse"))
        {
          Queue queue = session.createQueue(topic ? JmsSessionWrapper.subscriberQueue(sub, name)
                                                  : name);
          QueueBrowser browser = session.createBrowser(queue);
          int count = 0;
          for (Enumeration e = browser.getEnumeration(); e.hasMoreElements();)
          {
            System.out.println("message " + (++count) + ":");
            print((Message)e.nextElement());
          }
          browser.close();
          System.out.println(count + " message(s) on " + dest + (topic ? " for " + sub : ""));
        }
        else if (cmd.equals("subscribe"))
        {
          session.createDurableSubscriber(session.createTopic(name), sub).close();
          System.out.println("durable subscriber " + sub + " of " + dest);
        }
        else
        {
          session.unsubscribe(sub);
          System.out.println("removed durable subscriber " + sub);
        }
      }
      finally
      {
        connection.close();
      }
    }
    catch (Exception e)
    {
      System.err.println(e);
      System.exit(1);
    }
  }

  /**
   * Sends a TextMessage (text true) or a BytesMessage of the hex digits in value, with the
   * string properties name=value in props.
   */
  private static void send(Session session, Destination dest, boolean text, String value,
                           int priority, int deliveryMode, Vector props)
    throws JMSException
  {
    Message msg;
    if (text)
      msg = session.createTextMessage(value);
    else
    {
      BytesMessage bytes = session.createBytesMessage();
      bytes.writeBytes(ToolSupport.unhex(value));
      msg = bytes;
    }
    for (int i = 0; i < props.size(); i++)
    {
      String prop = (String)props.elementAt(i);
      int eq = prop.indexOf('=');
      msg.setStringProperty(prop.substring(0, eq), prop.substring(eq + 1));
    }
    MessageProducer producer = session.createProducer(dest);
    producer.send(msg, deliveryMode, priority, Message.DEFAULT_TIME_TO_LIVE);
    producer.close();
    System.out.println("sent message " + msg.getJMSMessageID() + " to "
                       + (dest instanceof Topic ? "topic:" + ((Topic)dest).getTopicName()
                                                : "queue:" + ((Queue)dest).getQueueName()));
  }

  private static void print(Message msg) throws JMSException
  {
    System.out.println("  JMSMessageID:    " + msg.getJMSMessageID());
    System.out.println("  JMSPriority:     " + msg.getJMSPriority());
    System.out.println("  JMSDeliveryMode: " + (msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT
                                                ? "PERSISTENT" : "NON_PERSISTENT"));
    System.out.println("  JMSExpiration:   " + msg.getJMSExpiration());
    System.out.println("  JMSCorrelationID: " + msg.getJMSCorrelationID());
    for (Enumeration e = msg.getPropertyNames(); e.hasMoreElements();)
    {
      String prop = (String)e.nextElement();
      System.out.println("  property " + prop + " = " + msg.getObjectProperty(prop));
    }
    if (msg instanceof TextMessage)
      System.out.println("  body (TextMessage): " + ((TextMessage)msg).getText());
    else if (msg instanceof BytesMessage)
    {
      BytesMessage bytes = (BytesMessage)msg;
      byte[] body = new byte[(int)bytes.getBodyLength()];
      bytes.readBytes(body);
      System.out.println("  body (BytesMessage, " + body.length + " bytes, hex): "
                         + ToolSupport.hex(body));
    }
    else if (msg instanceof MapMessage)
    {
      System.out.println("  body (MapMessage):");
      for (Enumeration e = ((MapMessage)msg).getMapNames(); e.hasMoreElements();)
      {
        String item = (String)e.nextElement();
        System.out.println("    " + item + " = " + ((MapMessage)msg).getObject(item));
      }
    }
    else
      System.out.println("  body: (a " + msg.getClass().getName() + ", not shown)");
  }
}

/*
 * Stand-in tool for the Rendezvous side of the project (run by stubs/rv.sh): publishes a message
 * with typed fields to a subject, or listens on a subject (wildcards allowed) and prints each
 * message with its fields and their types, through the stand-in Rendezvous classes over the
 * stand-in broker.
 */
package standin.rv;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvDate;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvIPAddr;
import com.tibco.tibrv.TibrvIPPort;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;
import com.tibco.tibrv.TibrvXml;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;

import standin.broker.ToolSupport;

/**
 * Publishes to and listens on Rendezvous subjects.
 */
public class RvTool
{
  private static final String USAGE =
    "usage: rv.sh [-daemon tcp:<host>:<port>] publish [-reply <subject>]\n" +
    "                <subject> <name>[:<type>[:<id>]]=<value> ...\n" +
    "       rv.sh [-daemon tcp:<host>:<port>] listen <subject>\n" +
    "  types: string (default), bool, i8, i16, i32, i64, f32, f64, ipaddr32, ipport16,\n" +
    "         datetime (2024-05-01T10:00:00Z, 2024-05-01 10:00:00 local, or ms), opaque (hex),\n" +
    "         xml (text), i8array, i16array, i32array, i64array, f32array, f64array (1,2,3)\n" +
    "  listen subjects may use * (one element) and > (the rest); without -daemon the broker\n" +
    "  is 127.0.0.1 at the port of $STANDIN_BROKER_PORT (default 61616)";

  public static void main(String[] args)
  {
    String daemon = null;
    int i = 0;
    try
    {
      while (i < args.length && args[i].startsWith("-"))
      {
        if (args[i].equals("-daemon") && i + 1 < args.length)
          daemon = args[i + 1];
        else
          ToolSupport.usage(USAGE);
        i += 2;
      }
      if (i >= args.length || !(args[i].equals("publish") || args[i].equals("listen")))
        ToolSupport.usage(USAGE);
      String command = args[i++];
      Tibrv.open(0);
      TibrvTransport transport = new TibrvRvdTransport(null, null, daemon);
      if (command.equals("publish"))
        publish(transport, args, i);
      else
        listen(transport, args, i);
      Tibrv.close();
    }
    catch (TibrvException e)
    {
      fail(e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
    }
    catch (NumberFormatException e)
    {
      fail("not a number: " + e.getMessage());
    }
    catch (IllegalArgumentException e)
    {
      fail(e.getMessage());
    }
    catch (InterruptedException e)
    {
      fail("interrupted");
    }
  }

  private static void fail(String text)
  {
    System.err.println("rv: " + text);
    System.exit(1);
  }

  /* publish [-reply <subject>] <subject> <field>... */
  private static void publish(TibrvTransport transport, String[] args, int i)
    throws TibrvException
  {
    TibrvMsg msg = new TibrvMsg();
    if (i + 1 < args.length && args[i].equals("-reply"))
    {
      msg.setReplySubject(args[i + 1]);
      i += 2;
    }
    if (i >= args.length)
      ToolSupport.usage(USAGE);
    msg.setSendSubject(args[i++]);
    for (; i < args.length; i++)
      addField(msg, args[i]);
    transport.send(msg);
    System.out.println("published to " + msg.getSendSubject() + ": " + msg);
  }

  /* Adds a field given as <name>[:<type>[:<id>]]=<value>. */
  private static void addField(TibrvMsg msg, String arg) throws TibrvException
  {
    int eq = arg.indexOf('=');
    if (eq < 0)
      throw new IllegalArgumentException("field without '=': " + arg);
    String[] spec = arg.substring(0, eq).split(":", -1);
    String value = arg.substring(eq + 1);
    String name = spec[0];
    String type = spec.length > 1 ? spec[1].toUpperCase() : "STRING";
    int id = spec.length > 2 ? Integer.parseInt(spec[2]) : 0;
    short code = typeCode(type);
    Object data;
    switch (type)
    {
    case "STRING": data = value; break;
    case "BOOL": data = Boolean.valueOf(value); break;
    case "I8": data = Byte.valueOf(value); break;
    case "I16": data = Short.valueOf(value); break;
    case "I32": data = Integer.valueOf(value); break;
    case "I64": data = Long.valueOf(value); break;
    case "F32": data = Float.valueOf(value); break;
    case "F64": data = Double.valueOf(value); break;
    case "IPADDR32": data = new TibrvIPAddr(value); break;
    case "IPPORT16": data = new TibrvIPPort(Integer.parseInt(value)); break;
    case "DATETIME": data = new TibrvDate(parseDate(value)); break;
    case "OPAQUE": data = ToolSupport.unhex(value); break;
    case "XML": data = new TibrvXml(value.getBytes(StandardCharsets.UTF_8)); break;
    case "I8ARRAY":
      {
        String[] v = list(value);
        byte[] a = new byte[v.length];
        for (int k = 0; k < v.length; k++) a[k] = Byte.parseByte(v[k]);
        data = a;
        break;
      }
    case "I16ARRAY":
      {
        String[] v = list(value);
        short[] a = new short[v.length];
        for (int k = 0; k < v.length; k++) a[k] = Short.parseShort(v[k]);
        data = a;
        break;
      }
    case "I32ARRAY":
      {
        String[] v = list(value);
        int[] a = new int[v.length];
        for (int k = 0; k < v.length; k++) a[k] = Integer.parseInt(v[k]);
        data = a;
        break;
      }
    case "I64ARRAY":
      {
        String[] v = list(value);
        long[] a = new long[v.length];
        for (int k = 0; k < v.length; k++) a[k] = Long.parseLong(v[k]);
        data = a;
        break;
      }
    case "F32ARRAY":
      {
        String[] v = list(value);
        float[] a = new float[v.length];
        for (int k = 0; k < v.length; k++) a[k] = Float.parseFloat(v[k]);
        data = a;
        break;
      }
    case "F64ARRAY":
      {
        String[] v = list(value);
        double[] a = new double[v.length];
        for (int k = 0; k < v.length; k++) a[k] = Double.parseDouble(v[k]);
        data = a;
        break;
      }
    default:
      throw new IllegalArgumentException("unknown field type " + spec[1] + " in " + arg);
    }
    msg.add(name, data, code, id);
  }

  /* The Rendezvous type code of a type name such as "I32"; -1 for an unknown name. */
  private static short typeCode(String name)
  {
    for (short t = 0; t < 64; t++)
    {
      if (name.equals(TibrvMsg.getTypeName(t)))
        return t;
    }
    return -1;
  }

  private static String[] list(String value)
  {
    return value.length() == 0 ? new String[0] : value.split(",");
  }

  private static Date parseDate(String value)
  {
    if (value.matches("-?[0-9]+"))
      return new Date(Long.parseLong(value));
    if (value.indexOf('T') > 0)
      return Date.from(Instant.parse(value));
    return Timestamp.valueOf(value);
  }

  /* listen <subject>: prints each message until interrupted */
  private static void listen(TibrvTransport transport, String[] args, int i)
    throws TibrvException, InterruptedException
  {
    if (i >= args.length)
      ToolSupport.usage(USAGE);
    String subject = args[i];
    TibrvQueue queue = new TibrvQueue();
    new TibrvListener(queue, new TibrvMsgCallback()
      {
        public void onMsg(TibrvListener listener, TibrvMsg msg)
        {
          print(msg);
        }
      }, transport, subject, null);
    System.err.println("listening on " + subject);
    for (;;)
      queue.timedDispatch(-1);
  }

  private static void print(TibrvMsg msg)
  {
    StringBuffer sb = new StringBuffer("subject=").append(msg.getSendSubject());
    if (msg.getReplySubject() != null)
      sb.append(" reply=").append(msg.getReplySubject());
    sb.append(" fields=").append(msg.getNumFields());
    for (int k = 0; k < msg.getNumFields(); k++)
    {
      TibrvMsgField f;
      try
      {
        f = msg.getFieldByIndex(k);
      }
      catch (TibrvException e)
      {
        throw new IllegalStateException(e);
      }
      sb.append("\n  ").append(f.name);
      if (f.id != 0)
        sb.append(" (id ").append(f.id).append(')');
      sb.append(' ').append(TibrvMsg.getTypeName(f.type)).append(" = ").append(format(f));
    }
    System.out.println(sb);
    System.out.flush();
  }

  /* The data of a field in the form publish takes it. */
  private static String format(TibrvMsgField f)
  {
    Object data = f.data;
    if (data instanceof byte[] && "I8ARRAY".equals(TibrvMsg.getTypeName(f.type)))
      return Arrays.toString((byte[])data).replaceAll("[\\[\\] ]", "");
    if (data instanceof byte[])
      return ToolSupport.hex((byte[])data).toLowerCase();
    if (data instanceof TibrvXml)
      return new String(((TibrvXml)data).getBytes(), StandardCharsets.UTF_8);
    if (data instanceof Date)
      return Instant.ofEpochMilli(((Date)data).getTime()).toString();
    if (data instanceof TibrvIPAddr)
      return ((TibrvIPAddr)data).getAsString();
    if (data instanceof TibrvIPPort)
      return String.valueOf(((TibrvIPPort)data).getPort());
    if (data instanceof short[])
      return Arrays.toString((short[])data).replaceAll("[\\[\\] ]", "");
    if (data instanceof int[])
      return Arrays.toString((int[])data).replaceAll("[\\[\\] ]", "");
    if (data instanceof long[])
      return Arrays.toString((long[])data).replaceAll("[\\[\\] ]", "");
    if (data instanceof float[])
      return Arrays.toString((float[])data).replaceAll("[\\[\\] ]", "");
    if (data instanceof double[])
      return Arrays.toString((double[])data).replaceAll("[\\[\\] ]", "");
    return String.valueOf(data);
  }
}

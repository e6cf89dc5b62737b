/*
 * Stand-in for the Rendezvous client class TibrvMsg: a message with a send subject, a reply
 * subject and typed fields (name, field id, Rendezvous type code, data). A transport carries it
 * through the stand-in broker whole, as the bytes written by toBytes() in a JMS BytesMessage.
 */
package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A Rendezvous message.
 */
public class TibrvMsg
{
  /* Rendezvous field type codes */
  static final short DEFAULT = 0;
  /**
   * The type codes are package-private in this stub, while the Rendezvous class declares its type
   * codes as public constants that callers use, such as TibrvMsg.I32.
   */
  static final short MSG = 1;
  static final short DATETIME = 3;
  static final short OPAQUE = 7;
  static final short STRING = 8;
  static final short BOOL = 9;
  static final short I8 = 14;
  static final short U8 = 15;
  static final short I16 = 16;
  static final short U16 = 17;
  static final short I32 = 18;
  static final short U32 = 19;
  static final short I64 = 20;
  static final short U64 = 21;
  static final short NONE = 22;
  static final short F32 = 24;
  static final short F64 = 25;
  static final short IPPORT16 = 26;
  static final short IPADDR32 = 27;
  static final short ENCRYPTED = 32;
  static final short I8ARRAY = 34;
  static final short U8ARRAY = 35;
  static final short I16ARRAY = 36;
  static final short U16ARRAY = 37;
  static final short I32ARRAY = 38;
  static final short U32ARRAY = 39;
  static final short I64ARRAY = 40;
  static final short U64ARRAY = 41;
  static final short F32ARRAY = 44;
  static final short F64ARRAY = 45;
  static final short XML = 47;
  static final short STRINGARRAY = 48;
  static final short MSGARRAY = 49;

  /* first bytes of every message body written by toBytes() */
  private static final int WIRE_MAGIC = 0x54525631;

  /* charset of STRING data on the wire */
  private static Charset c_encoding = StandardCharsets.UTF_8;

  private String m_sendSubject;
  private String m_replySubject;
  private ArrayList m_fields = new ArrayList();

  public TibrvMsg()
  {
  }

  /**
   * Sets the charset in which STRING fields are written to and read from the wire, for every
   * message of this process.
   */
  public static void setStringEncoding(String encoding) throws UnsupportedEncodingException
  {
    try
    {
      if (!Charset.isSupported(encoding))
        throw new UnsupportedEncodingException(encoding);
    }
    catch (IllegalCharsetNameException e)
    {
      throw new UnsupportedEncodingException(encoding);
    }
    c_encoding = Charset.forName(encoding);
  }

  /**
   * The name of a Rendezvous field type code, e.g. "I32" for 18; null for a code that is no type.
   */
  public static String getTypeName(short type)
  {
    switch (type)
    {
    case DEFAULT: return "DEFAULT";
    case MSG: return "MSG";
    case DATETIME: return "DATETIME";
    case OPAQUE: return "OPAQUE";
    case STRING: return "STRING";
    case BOOL: return "BOOL";
    case I8: return "I8";
    case U8: return "U8";
    case I16: return "I16";
    case U16: return "U16";
    case I32: return "I32";
    case U32: return "U32";
    case I64: return "I64";
    case U64: return "U64";
    case NONE: return "NONE";
    case F32: return "F32";
    case F64: return "F64";
    case IPPORT16: return "IPPORT16";
    case IPADDR32: return "IPADDR32";
    case ENCRYPTED: return "ENCRYPTED";
    case I8ARRAY: return "I8ARRAY";
    case U8ARRAY: return "U8ARRAY";
    case I16ARRAY: return "I16ARRAY";
    case U16ARRAY: return "U16ARRAY";
    case I32ARRAY: return "I32ARRAY";
    case U32ARRAY: return "U32ARRAY";
    case I64ARRAY: return "I64ARRAY";
    case U64ARRAY: return "U64ARRAY";
    case F32ARRAY: return "F32ARRAY";
    case F64ARRAY: return "F64ARRAY";
    case XML: return "XML";
    case STRINGARRAY: return "STRINGARRAY";
    case MSGARRAY: return "MSGARRAY";
    default: return null;
    }
  }

  /**
   * @param subject a dot-separated subject; a transport sends only to one without wildcards
   */
  public void setSendSubject(String subject) throws TibrvException
  {
    if (subject == null)
      throw new TibrvException("send subject is null");
    checkSubject(subject);
    m_sendSubject = subject;
  }

  public String getSendSubject()
  {
    return m_sendSubject;
  }

  /**
   * @param subject the reply subject, or null for none
   */
  public void setReplySubject(String subject) throws TibrvException
  {
    if (subject != null)
      checkSubject(subject);
    m_replySubject = subject;
  }

  public String getReplySubject()
  {
    return m_replySubject;
  }

  /**
   * Adds a field.
   *
   * @param name field name (may be null)
   * @param data field data, of the Java class that the type requires
   * @param type a Rendezvous type code; DEFAULT (0) takes the type from the class of data
   * @param fieldId field id, 0 for none
   * @throws IllegalArgumentException if data is null or does not fit the type
   */
  public void add(String name, Object data, short type, int fieldId) throws TibrvException
  {
    if (data == null)
      throw new IllegalArgumentException("data of field " + name + " is null");
    if (type == DEFAULT)
      type = defaultType(data);
    m_fields.add(new TibrvMsgField(name, fit(name, data, type), type, fieldId));
  }

  /** Adds an I32 field. */
  public void add(String name, int data) throws TibrvException
  {
    add(name, Integer.valueOf(data), I32, 0);
  }

  /** Adds a field whose type follows the class of data. */
  public void add(String name, Object data) throws TibrvException
  {
    add(name, data, DEFAULT, 0);
  }

  public int getNumFields()
  {
    return m_fields.size();
  }

  public TibrvMsgField getFieldByIndex(int index) throws TibrvException
  {
    if (index < 0 || index >= m_fields.size())
      throw new TibrvException("no field at index " + index + " of " + m_fields.size());
    TibrvMsgField f = (TibrvMsgField)m_fields.get(index);
    return new TibrvMsgField(f.name, f.data, f.type, f.id);
  }

  /**
   * @return the data of the first field with this name, or null if there is none
   */
  public Object get(String name) throws TibrvException
  {
    for (int i = 0; i < m_fields.size(); i++)
    {
      TibrvMsgField f = (TibrvMsgField)m_fields.get(i);
      if (name == null ? f.name == null : name.equals(f.name))
        return f.data;
    }
    return null;
  }

  /**
   * The fields in the form {name=value name="text" ...}.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("{");
    for (int i = 0; i < m_fields.size(); i++)
    {
      TibrvMsgField f = (TibrvMsgField)m_fields.get(i);
      if (i > 0)
        sb.append(' ');
      sb.append(f.name).append('=');
      switch (f.type)
      {
      case STRING:
        sb.append('"').append(f.data).append('"');
        break;
      case OPAQUE:
        sb.append('[').append(((byte[])f.data).length).append(" opaque bytes]");
        break;
      case XML:
        sb.append("[XML ").append(((TibrvXml)f.data).getBytes().length).append(" bytes]");
        break;
      case DATETIME:
        sb.append(Instant.ofEpochMilli(((Date)f.data).getTime()));
        break;
      case IPADDR32:
        sb.append(((TibrvIPAddr)f.data).getAsString());
        break;
      case IPPORT16:
        sb.append(((TibrvIPPort)f.data).getPort());
        break;
      case I8ARRAY:
        sb.append(Arrays.toString((byte[])f.data));
        break;
      case I16ARRAY:
        sb.append(Arrays.toString((short[])f.data));
        break;
      case I32ARRAY:
        sb.append(Arrays.toString((int[])f.data));
        break;
      case I64ARRAY:
        sb.append(Arrays.toString((long[])f.data));
        break;
      case F32ARRAY:
        sb.append(Arrays.toString((float[])f.data));
        break;
      case F64ARRAY:
        sb.append(Arrays.toString((double[])f.data));
        break;
      default:
        sb.append(f.data);
      }
    }
    return sb.append('}').toString();
  }

  /* A subject is one or more non-empty elements separated by dots. */
  static void checkSubject(String subject) throws TibrvException
  {
    String[] elems = subject.split("\\.", -1);
    for (int i = 0; i < elems.length; i++)
    {
      if (elems[i].length() == 0)
        throw new TibrvException("bad subject: " + subject);
    }
  }

  /* The type of DEFAULT-typed data, from its Java class. */
  private static short defaultType(Object data)
  {
    if (data instanceof Boolean) return BOOL;
    if (data instanceof Byte) return I8;
    if (data instanceof Short) return I16;
    if (data instanceof Integer) return I32;
    if (data instanceof Long) return I64;
    if (data instanceof Float) return F32;
    if (data instanceof Double) return F64;
    if (data instanceof String) return STRING;
    if (data instanceof byte[]) return OPAQUE;
    if (data instanceof short[]) return I16ARRAY;
    if (data instanceof int[]) return I32ARRAY;
    if (data instanceof long[]) return I64ARRAY;
    if (data instanceof float[]) return F32ARRAY;
    if (data instanceof double[]) return F64ARRAY;
    if (data instanceof Date) return DATETIME;
    if (data instanceof TibrvIPAddr) return IPADDR32;
    if (data instanceof TibrvIPPort) return IPPORT16;
    if (data instanceof TibrvXml) return XML;
    throw new IllegalArgumentException("no Rendezvous type for data of class " +
                                       data.getClass().getName());
  }

  /*
   * The data to store for a field of this type: data itself, a copy of an array, or a TibrvDate
   * for a Date. Data of another class does not fit the type.
   */
  private static Object fit(String name, Object data, short type)
  {
    switch (type)
    {
    case BOOL:
      if (data instanceof Boolean) return data;
      break;
    case I8:
      if (data instanceof Byte) return data;
      break;
    case I16:
      if (data instanceof Short) return data;
      break;
    case I32:
      if (data instanceof Integer) return data;
      break;
    case I64:
      if (data instanceof Long) return data;
      break;
    case F32:
      if (data instanceof Float) return data;
      break;
    case F64:
      if (data instanceof Double) return data;
      break;
    case STRING:
      if (data instanceof String) return data;
      break;
    case OPAQUE:
    case I8ARRAY:
      if (data instanceof byte[]) return ((byte[])data).clone();
      break;
    case I16ARRAY:
      if (data instanceof short[]) return ((short[])data).clone();
      break;
    case I32ARRAY:
      if (data instanceof int[]) return ((int[])data).clone();
      break;
    case I64ARRAY:
      if (data instanceof long[]) return ((long[])data).clone();
      break;
    case F32ARRAY:
      if (data instanceof float[]) return ((float[])data).clone();
      break;
    case F64ARRAY:
      if (data instanceof double[]) return ((double[])data).clone();
      break;
    case DATETIME:
      if (data instanceof TibrvDate) return data;
      if (data instanceof Date) return new TibrvDate((Date)data);
      break;
    case IPADDR32:
      if (data instanceof TibrvIPAddr) return data;
      break;
    case IPPORT16:
      if (data instanceof TibrvIPPort) return data;
      break;
    case XML:
      if (data instanceof TibrvXml) return data;
      break;
    // MSG, the unsigned types, their arrays, STRINGARRAY, MSGARRAY, NONE and ENCRYPTED all fall
    // here and are refused with IllegalArgumentException in this stub, unlike Rendezvous, whose
    // messages can carry nested messages and unsigned fields.
    default:
      throw new IllegalArgumentException("field " + name + ": type " + type + " (" +
                                         getTypeName(type) + ") is not supported");
    }
    throw new IllegalArgumentException("field " + name + ": data of class " +
                                       data.getClass().getName() + " does not fit type " +
                                       getTypeName(type));
  }

  /**
   * The message as bytes: subjects, then each field's name, id, type code and data. This is a
   * snapshot; later changes to the message do not reach it.
   */
  byte[] toBytes() throws TibrvException
  {
    // The byte layout written here is this stub's own format, with its magic number, Java modified
    // UTF-8 strings and big-endian values, and is not the Rendezvous wire format, so only
    // fromBytes in this stub can read it.
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      out.writeInt(WIRE_MAGIC);
      writeNullableUTF(out, m_sendSubject);
      writeNullableUTF(out, m_replySubject);
      out.writeInt(m_fields.size());
      for (int i = 0; i < m_fields.size(); i++)
      {
        TibrvMsgField f = (TibrvMsgField)m_fields.get(i);
        writeNullableUTF(out, f.name);
        out.writeInt(f.id);
        out.writeShort(f.type);
        writeData(out, f.type, f.data);
      }
      out.flush();
      return bos.toByteArray();
    }
    catch (IOException e)
    {
      throw new TibrvException("cannot write message", e);
    }
  }

  /**
   * The message written by toBytes().
   *
   * @throws IOException if the bytes are not such a message
   */
  static TibrvMsg fromBytes(byte[] bytes) throws IOException
  {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    if (in.readInt() != WIRE_MAGIC)
      throw new IOException("not a Rendezvous message");
    TibrvMsg msg = new TibrvMsg();
    msg.m_sendSubject = readNullableUTF(in);
    msg.m_replySubject = readNullableUTF(in);
    int n = in.readInt();
    for (int i = 0; i < n; i++)
    {
      String name = readNullableUTF(in);
      int id = in.readInt();
      short type = in.readShort();
      msg.m_fields.add(new TibrvMsgField(name, readData(in, type), type, id));
    }
    return msg;
  }

  private static void writeNullableUTF(DataOutputStream out, String s) throws IOException
  {
    out.writeBoolean(s != null);
    if (s != null)
      out.writeUTF(s);
  }

  private static String readNullableUTF(DataInputStream in) throws IOException
  {
    return in.readBoolean() ? in.readUTF() : null;
  }

  private static void writeBytes(DataOutputStream out, byte[] b) throws IOException
  {
    out.writeInt(b.length);
    out.write(b);
  }

  private static byte[] readBytes(DataInputStream in) throws IOException
  {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return b;
  }

  private static void writeData(DataOutputStream out, short type, Object data) throws IOException
  {
    switch (type)
    {
    case BOOL: out.writeBoolean(((Boolean)data).booleanValue()); break;
    case I8: out.writeByte(((Byte)data).byteValue()); break;
    case I16: out.writeShort(((Short)data).shortValue()); break;
    case I32: out.writeInt(((Integer)data).intValue()); break;
    case I64: out.writeLong(((Long)data).longValue()); break;
    case F32: out.writeFloat(((Float)data).floatValue()); break;
    case F64: out.writeDouble(((Double)data).doubleValue()); break;
    case STRING: writeBytes(out, ((String)data).getBytes(c_encoding)); break;
    case OPAQUE:
    case I8ARRAY: writeBytes(out, (byte[])data); break;
    case XML: writeBytes(out, ((TibrvXml)data).getBytes()); break;
    case DATETIME: out.writeLong(((Date)data).getTime()); break;
    case IPADDR32: out.writeInt(((TibrvIPAddr)data).getAsInt()); break;
    case IPPORT16: out.writeShort(((TibrvIPPort)data).getPort()); break;
    case I16ARRAY:
      {
        short[] a = (short[])data;
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) out.writeShort(a[i]);
        break;
      }
    case I32ARRAY:
      {
        int[] a = (int[])data;
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) out.writeInt(a[i]);
        break;
      }
    case I64ARRAY:
      {
        long[] a = (long[])data;
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) out.writeLong(a[i]);
        break;
      }
    case F32ARRAY:
      {
        float[] a = (float[])data;
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) out.writeFloat(a[i]);
        break;
      }
    case F64ARRAY:
      {
        double[] a = (double[])data;
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) out.writeDouble(a[i]);
        break;
      }
    default:
      throw new IOException("cannot write field type " + type);
    }
  }

  private static Object readData(DataInputStream in, short type) throws IOException
  {
    switch (type)
    {
    case BOOL: return Boolean.valueOf(in.readBoolean());
    case I8: return Byte.valueOf(in.readByte());
    case I16: return Short.valueOf(in.readShort());
    case I32: return Integer.valueOf(in.readInt());
    case I64: return Long.valueOf(in.readLong());
    case F32: return Float.valueOf(in.readFloat());
    case F64: return Double.valueOf(in.readDouble());
    case STRING: return new String(readBytes(in), c_encoding);
    case OPAQUE:
    case I8ARRAY: return readBytes(in);
    case XML: return new TibrvXml(readBytes(in));
    case DATETIME: return new TibrvDate(new Date(in.readLong()));
    case IPADDR32: return new TibrvIPAddr(in.readInt());
    case IPPORT16: return new TibrvIPPort(in.readUnsignedShort());
    case I16ARRAY:
      {
        short[] a = new short[in.readInt()];
        for (int i = 0; i < a.length; i++) a[i] = in.readShort();
        return a;
      }
    case I32ARRAY:
      {
        int[] a = new int[in.readInt()];
        for (int i = 0; i < a.length; i++) a[i] = in.readInt();
        return a;
      }
    case I64ARRAY:
      {
        long[] a = new long[in.readInt()];
        for (int i = 0; i < a.length; i++) a[i] = in.readLong();
        return a;
      }
    case F32ARRAY:
      {
        float[] a = new float[in.readInt()];
        for (int i = 0; i < a.length; i++) a[i] = in.readFloat();
        return a;
      }
    case F64ARRAY:
      {
        double[] a = new double[in.readInt()];
        for (int i = 0; i < a.length; i++) a[i] = in.readDouble();
        return a;
      }
    default:
      throw new IOException("cannot read field type " + type);
    }
  }
}

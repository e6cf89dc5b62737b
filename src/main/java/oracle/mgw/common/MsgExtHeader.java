package oracle.mgw.common;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Foreign header of a message: name/value pairs, each value kept with its type code (the codes
 * of the name/value pairs of SYS.MGW_BASIC_MSG_T headers).
 */
public class MsgExtHeader
{
  public static final int TYPE_TEXT = 1;      // String
  public static final int TYPE_RAW = 2;       // byte[]
  public static final int TYPE_BOOLEAN = 3;   // Boolean
  public static final int TYPE_BYTE = 4;      // Byte
  public static final int TYPE_SHORT = 5;     // Short
  public static final int TYPE_INTEGER = 6;   // Integer
  public static final int TYPE_LONG = 7;      // Long
  public static final int TYPE_FLOAT = 8;     // Float
  public static final int TYPE_DOUBLE = 9;    // Double
  public static final int TYPE_DATE = 10;     // Timestamp

  private Hashtable m_values;   // name -> value
  private Hashtable m_types;    // name -> Integer type code

  public MsgExtHeader(int capacity)
  {
    m_values = new Hashtable(capacity);
    m_types = new Hashtable(capacity);
  }

  /**
   * Puts a value under a name, its type taken from its class. A null value, or one of another
   * class, removes the name.
   */
  public void putMgwNameValue(String name, Object value)
  {
    int type = typeOf(value);
    if (0 == type)
    {
      m_values.remove(name);
      m_types.remove(name);
    }
    else
    {
      m_values.put(name, value);
      m_types.put(name, new Integer(type));
    }
  }

  // the value of the name if it has that type, else null
  public Object getValueForType(String name, int type)
  {
    Integer t = (Integer)m_types.get(name);
    if (null == t || t.intValue() != type)
      return(null);
    return(m_values.get(name));
  }

  // the names held, for copying the header into another form
  public Enumeration getNames()
  {
    return(m_types.keys());
  }

  // the type code of the name's value, 0 if the name is not held
  public int getType(String name)
  {
    Integer t = (Integer)m_types.get(name);
    return((null == t) ? 0 : t.intValue());
  }

  private static int typeOf(Object value)
  {
    if (value instanceof String) return(TYPE_TEXT);
    if (value instanceof byte[]) return(TYPE_RAW);
    if (value instanceof Boolean) return(TYPE_BOOLEAN);
    if (value instanceof Byte) return(TYPE_BYTE);
    if (value instanceof Short) return(TYPE_SHORT);
    if (value instanceof Integer) return(TYPE_INTEGER);
    if (value instanceof Long) return(TYPE_LONG);
    if (value instanceof Float) return(TYPE_FLOAT);
    if (value instanceof Double) return(TYPE_DOUBLE);
    if (value instanceof Timestamp) return(TYPE_DATE);
    return(0);
  }
}

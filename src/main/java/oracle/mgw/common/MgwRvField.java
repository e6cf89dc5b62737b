/*
 * Holds one named, numbered Rendezvous message field together with its type code and a Java value
 * that must match that type. The constructor stores the name and id, then passes the value to
 * setValue. setValue checks the type code against the contiguous range, lets convertValue adapt
 * the value, and only then asks isValidValueType whether the Java class fits. size gives a rough
 * byte estimate of the field from its type, its value and its name.
 */
package oracle.mgw.common;

import java.sql.Timestamp;
import java.util.Date;

/**
 * MGW TIB/Rendezvous Field.
 */
public class MgwRvField
{
  // Rendezvous field types...
  public static final int RVTY_UNKNOWN = 0x00;
  public static final int RVTY_BOOL = 0x01;
  public static final int RVTY_F32 = 0x02;
  public static final int RVTY_F64 = 0x03;
  public static final int RVTY_I8 = 0x04;
  public static final int RVTY_I16 = 0x05;
  public static final int RVTY_I32 = 0x06;
  public static final int RVTY_I64 = 0x07;
  public static final int RVTY_IPADDR32 = 0x08;
  public static final int RVTY_IPPORT16 = 0x09;
  public static final int RVTY_DATETIME = 0x0a;
  public static final int RVTY_F32ARRAY = 0x0b;
  public static final int RVTY_F64ARRAY = 0x0c;
  public static final int RVTY_I8ARRAY = 0x0d;
  public static final int RVTY_I16ARRAY = 0x0e;
  public static final int RVTY_I32ARRAY = 0x0f;
  public static final int RVTY_I64ARRAY = 0x10;
  public static final int RVTY_OPAQUE = 0x11;
  public static final int RVTY_STRING = 0x12;
  public static final int RVTY_XML = 0x13;
  
  /**
   * The codes from RVTY_BOOL to RVTY_XML run without gaps, so a simple range test stands in for
   * listing them; RVTY_UNKNOWN (0) lies below the range and is rejected, as is any code above
   * 0x13.
   */
  protected static final int FIRST_FIELD_TYPE = RVTY_BOOL;
  protected static final int LAST_FIELD_TYPE = RVTY_XML;

  public static boolean isValidType(int type) {
    return (type >= FIRST_FIELD_TYPE && type <= LAST_FIELD_TYPE);
  }


  private String m_name;
  private int m_id;
  private int m_type;
  private Object m_value;
    
  public MgwRvField(String name, int id, int type, Object value)
  {
    setName(name);
    setId(id);
    setValue(type, value);
  }

  public String getName() {
    return m_name;
  }
  
  public int getId() {
    return m_id;
  }

  public int getType() {
    return m_type;
  }

  public Object getValue() {
    return m_value;
  }
  
  protected void setName(String name) {
    m_name = name;
  }

  protected void setId(int id) {
    m_id = id;
  }

  /**
   * Throws IllegalArgumentException for a type outside the range or for a value whose class does
   * not fit; conversion runs before the class test so that a plain Date is accepted for
   * RVTY_DATETIME.
   */
  protected void setValue(int type, Object value)
  {
    if (!isValidType(type))
      throw(new IllegalArgumentException());
    value = convertValue(type, value);
    if (!isValidValueType(type, value))
      throw(new IllegalArgumentException());
    // Both fields are written only after every check has passed, so a failed call leaves the
    // previous type and value untouched.
    m_type = type;
    m_value = value;
  }


  /**
   * Null fits every type. Several types share a class: RVTY_I32 and RVTY_IPPORT16 both take
   * Integer, RVTY_IPADDR32 and RVTY_STRING both take String, and RVTY_I8ARRAY, RVTY_OPAQUE and
   * RVTY_XML all take byte[].
   */
  protected boolean isValidValueType(int type, Object value)
  {
    boolean valid = false;
    if (null == value)
      valid = true;
    else
    {
      switch (type)
      {
      case RVTY_BOOL: valid = (value instanceof Boolean); break;
      case RVTY_F32: valid = (value instanceof Float); break;
      case RVTY_F64: valid = (value instanceof Double); break;
      case RVTY_I8: valid = (value instanceof Byte); break;
      case RVTY_I16: valid = (value instanceof Short); break;
      case RVTY_I32: valid = (value instanceof Integer); break;
      case RVTY_I64: valid = (value instanceof Long); break;
      case RVTY_IPADDR32: valid = (value instanceof String); break;
      case RVTY_IPPORT16: valid = (value instanceof Integer); break;
      case RVTY_DATETIME: valid = (value instanceof Timestamp); break;
      case RVTY_F32ARRAY: valid = (value instanceof float[]); break;
      case RVTY_F64ARRAY: valid = (value instanceof double[]); break;
      case RVTY_I8ARRAY: valid = (value instanceof byte[]); break;
      case RVTY_I16ARRAY: valid = (value instanceof short[]); break;
      case RVTY_I32ARRAY: valid = (value instanceof int[]); break;
      case RVTY_I64ARRAY: valid = (value instanceof long[]); break;
      case RVTY_OPAQUE: valid = (value instanceof byte[]); break;
      case RVTY_STRING: valid = (value instanceof String); break;
      case RVTY_XML: valid = (value instanceof byte[]); break;
      default: throw(new IllegalArgumentException());
      }
    }
    return(valid);
  }

  
  /**
   * Only RVTY_DATETIME changes anything: a java.util.Date becomes a Timestamp with the same
   * millisecond time, while every other type, and null, is returned as given for isValidValueType
   * to judge.
   */
  protected Object convertValue(int type, Object value)
  {
    if (null != value)
    {
      switch (type)
      {
      case RVTY_BOOL:
      case RVTY_F32:
      case RVTY_F64:
      case RVTY_I8:
      case RVTY_I16:
      case RVTY_I32:
      case RVTY_I64:
      case RVTY_IPADDR32:
      case RVTY_IPPORT16:
      case RVTY_F32ARRAY:
      case RVTY_F64ARRAY:
      case RVTY_I8ARRAY:
      case RVTY_I16ARRAY:
      case RVTY_I32ARRAY:
      case RVTY_I64ARRAY:
      case RVTY_OPAQUE:
      case RVTY_STRING:
      case RVTY_XML: break;
      case RVTY_DATETIME:
        // A Timestamp is itself a Date, so it too is rebuilt from getTime(); any other class
        // passes through unchanged and then fails the class check.
        if (value instanceof Date)
          value = new Timestamp(((Date)value).getTime());
        break;
      default: throw(new IllegalArgumentException());
      }
    }
    return(value);
  }


  /**
   * Estimate = value size + name length + 8. For an RVTY_I32 field named "qty" this is 4 + 3 + 8 =
   * 15; with a null value and a null name it is just 8.
   */
  public int size()
  {
    int size = 0;
    if (null != m_value)
    {
      int valueSize = 0;
      switch (m_type)
      {
        case RVTY_BOOL:
          valueSize = 2;
          break;
        case RVTY_F32:
          valueSize = 4;
          break;
        case RVTY_F64:
          valueSize = 8;
          break;
        case RVTY_I8:
          valueSize = 1;
          break;
        case RVTY_I16:
          valueSize = 2;
          break;
        case RVTY_I32:
          valueSize = 4;
          break;
        case RVTY_I64:          
          valueSize = 8;
          break;
        case RVTY_IPADDR32:
          // Strings are counted in characters, not encoded bytes, both here and for RVTY_STRING
          // and the name.
          valueSize = ((String)m_value).length();
          break;
        case RVTY_IPPORT16:
          valueSize = 2;
          break;
        case RVTY_DATETIME:
          valueSize = 8;
          break;
        case RVTY_F32ARRAY:
          valueSize = ((float[])m_value).length*4;
          break;
        case RVTY_F64ARRAY:
          valueSize = ((double[])m_value).length*8;
          break;
        case RVTY_I8ARRAY:
          valueSize = ((byte[])m_value).length;
          break;
        case RVTY_I16ARRAY:
          valueSize = ((short[])m_value).length*2;
          break;
        case RVTY_I32ARRAY:
          valueSize = ((int[])m_value).length*4;
          break;
        case RVTY_I64ARRAY:
          valueSize = ((long[])m_value).length*8;
          break;
        case RVTY_OPAQUE:
          valueSize = ((byte[])m_value).length;
          break;
        case RVTY_STRING:
          valueSize = ((String)m_value).length();
          break;
        case RVTY_XML:
          valueSize = ((byte[])m_value).length;
          break;
      }
      size += valueSize;
    }
    if (null != m_name)
      size += m_name.length();
    size += 8; // fixed per-field overhead
    return (size);
  }
}

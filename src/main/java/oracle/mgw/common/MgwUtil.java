/*
 * Static helpers shared across the gateway: null defaulting, hex conversion of byte arrays, string
 * comparison and joining, typed reads of system or supplied properties, and MessageFormat
 * wrappers. It also provides factories that build gateway exceptions, with message text looked up
 * through the MgwLog logger. The private constructor keeps the class from being instantiated.
 * getObjInstance loads a class by name and turns a loading or construction failure into a
 * GatewayException through the same factories.
 */
package oracle.mgw.common;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

/**
 * MGW Utility Class.
 */
public class MgwUtil
{

  public final static String EMPTY = "";
  /**
   * -1 serves as the marker for a size or count that is not known.
   */
  public static final int MSG_SIZE_UNKNOWN = -1;
  public static final int MSG_COUNT_UNKNOWN = -1;

  private MgwUtil() {}


  /**
   * True when any bit of mask is set in value, not only when all of them are: value 6 (110) with
   * mask 3 (011) gives true.
   */
  public static boolean isBitSet(int value, int mask)
  {
    return ((value & mask) != 0);
  }


  public static Object nvl(Object obj1, Object obj2)
  {
    return((null == obj1) ? obj2 : obj1);
  }

  
  public static String nvl_empty(Object obj)
  {
    return((null == obj) ? EMPTY : obj.toString());
  }


  public static String nvl_null(Object obj)
  {
    return((null == obj) ? "null" : obj.toString());
  }


  // byte array <-> hex str...
  public static String bytesToHex(byte[] bytes)
  {
    char[] ca = null;
    if (null != bytes)
    {
      int lenBytes = bytes.length;
      ca = new char[2*lenBytes];
      // Each byte yields two lowercase digits, high nibble first; masking with 0xF discards the
      // sign extension, so byte -1 becomes "ff". A null array gives null, and an empty array gives
      // an empty string.
      for (int cidx = 0, bidx = 0; bidx < lenBytes; )
      {
        int by = bytes[bidx++];
        ca[cidx++] = toHexChar((byte)((by >> 4) & 0XF));
        ca[cidx++] = toHexChar((byte)(by & 0XF));
      }
    }
    return((null == ca) ? null : new String(ca));
  }


  public static byte[] hexToBytes(String str)
  {
    byte[] bytes = null;
    if (null != str)
    {
      int lenChars = str.length();
      // Only even lengths are decoded, two characters per byte, so "0aFF" gives {10, -1}. An odd
      // length returns null, and any non-hex character makes valueOfHexChar throw
      // IllegalArgumentException.
      if ((lenChars % 2) != 1)
      {
        bytes = new byte[lenChars/2];
        for (int bidx = 0, cidx = 0; cidx < lenChars; )
        {
          int ival = valueOfHexChar(str.charAt(cidx++)) * 16;
          ival += valueOfHexChar(str.charAt(cidx++));
          bytes[bidx++] = (byte)ival;
        }        
      }
    }
    return(bytes);
  }
  

  public static char toHexChar(int i)
  {
    if (i < 0  ||  i > 15)
      throw(new IllegalArgumentException());
    return((i < 10) ? (char)('0'+i) : (char)('a'+(i-10)));
  }


  public static int valueOfHexChar(char c)
  {
    int i = 0;
    if (c >= '0' && c <= '9')
      i = c - '0';
    else if (c >= 'a' && c <= 'f')
      i = c-'a'+10;
    else if (c >= 'A' && c <= 'F')
      i = c-'A'+10;
    else
      throw(new IllegalArgumentException());
    return(i);
  }


  // string util...
  
  public static boolean isEqual(String str1, String str2, boolean caseSensitive)
  {
    // Two nulls count as equal; a null against a non-null is unequal whichever side the null is
    // on.
    boolean result = false;
    if (null == str1 && null == str2)
      result = true;
    else if (null != str1)
      result = (caseSensitive ? str1.equals(str2) : str1.equalsIgnoreCase(str2));
    return(result);
  }


  public static String concat(String str1, String str2, String sep)
  {
    // A null string drops out together with the separator: ("a","b","-") gives "a-b" and
    // ("a",null,"-") gives "a". A null sep joins directly, giving "ab", and two null strings give
    // null.
    if (null != str1)
    {
      if (null == str2)
        return(str1);
      else if (null == sep)
        return(new StringBuffer().append(str1).append(str2).toString());
      else
        return(new StringBuffer().append(str1).append(sep).append(str2).toString());
    }
    else
      return((null != str2) ? str2 : null);
  }
  

  public static String getString(Hashtable ht, String key, String defValue)
  {
    // A null table or a missing key yields defValue; a stored value that is not a String fails the
    // cast with ClassCastException.
    if (null != ht)
    {
      Object o = ht.get(key);
      if (null != o)
        return((String)o);
    }
    return(defValue);
  }


  // property util...

  public static int getIntProperty(String key, int defValue)
  {
    return(str2int(System.getProperty(key, null), defValue));
  }


  public static boolean getBoolProperty(String key, boolean defValue)
  {
    return(str2boolean(System.getProperty(key, null), defValue));
  }


  public static int getIntProperty(Properties props, String key, int defValue)
  {
    return(str2int(props.getProperty(key, null), defValue));
  }


  public static boolean getBoolProperty(Properties props, String key, boolean defValue)
  {
    return(str2boolean(props.getProperty(key, null), defValue));
  }


  public static boolean str2boolean(String str, boolean defValue)
  {
    // Any non-null text other than "true", in any case, gives false, so defValue applies only when
    // the property is absent.
    boolean val = defValue;
    if (null != str)
      val = Boolean.valueOf(str).booleanValue();
    return(val);
  }

  public static int str2int(String str, int defValue)
  {
    int val = defValue;
    if (null != str)
    {
      // Integer.decode also reads "0x1F" or "#1F" as 31 and treats a leading 0 as octal; text it
      // cannot parse leaves defValue in place.
      try { val = Integer.decode(str).intValue(); } catch (NumberFormatException nfe) {}
    }
    return(val);
  }  


  // string formatting util...

  public static String format(String pattern, Object[] args)
  {
    // Placeholders such as {0} and {1} are filled from args in order; the fixed-arity overloads
    // below only pack their arguments into an array.
    return(MessageFormat.format(pattern, args));
  }

  public static String format(String pattern, Object arg)
  {
    return(format(pattern, new Object[]{arg}));
  }

  public static String format(String pattern, Object arg0, Object arg1)
  {
    return(format(pattern, new Object[]{arg0, arg1}));
  }

  public static String format(String pattern, Object arg0, Object arg1, Object arg2)
  {
    return(format(pattern, new Object[]{arg0, arg1, arg2}));
  }

  public static String format(String pattern, Object arg0, Object arg1, Object arg2, Object arg3)
  {
    return(format(pattern, new Object[]{arg0, arg1, arg2, arg3}));
  }
  
  public static String format(String pattern, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4)
  {
    return(format(pattern, new Object[]{arg0, arg1, arg2, arg3, arg4}));
  }


  // exception creation util...

  public static FatalException FatalException(Throwable ex, int msgCode)
  {
    // Each factory resolves the message text for msgCode through the logger, filled with the given
    // arguments, and pairs it with the code and the cause. The exception is returned, not thrown,
    // so callers write throw themselves.
    String errm = logger().getMsg(msgCode);
    return(new FatalException(msgCode, errm, ex));
  }

  public static FatalException FatalException(Throwable ex, int msgCode, String arg)
  {
    String errm = logger().getMsg(msgCode, arg);
    return(new FatalException(msgCode, errm, ex));
  }

  public static FatalException FatalException(Throwable ex, int msgCode, String arg0, String arg1)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1);
    return(new FatalException(msgCode, errm, ex));
  }

  public static FatalException FatalException(Throwable ex, int msgCode, String arg0, String arg1, String arg2)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1, arg2);
    return(new FatalException(msgCode, errm, ex));
  }



  public static GatewayException GatewayException(Throwable ex, int msgCode)
  {
    String errm = logger().getMsg(msgCode);
    return(new GatewayException(msgCode, errm, ex));
  }


  public static GatewayException GatewayException(Throwable ex, int msgCode, String arg)
  {
    String errm = logger().getMsg(msgCode, arg);
    return(new GatewayException(msgCode, errm, ex));
  }


  public static GatewayException GatewayException(Throwable ex, int msgCode, String arg0, String arg1)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1);
    return(new GatewayException(msgCode, errm, ex));
  }


  public static GatewayException GatewayException(Throwable ex, int msgCode, String arg0, String arg1, String arg2)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1, arg2);
    return(new GatewayException(msgCode, errm, ex));
  }



  public static MessageException MessageException(MessageID mid, Throwable ex, int msgCode)
  {
    String errm = logger().getMsg(msgCode);
    return(new MessageException(mid, msgCode, errm, ex));
  }
  
  public static MessageException MessageException(MessageID mid, Throwable ex, int msgCode, String arg)
  {
    String errm = logger().getMsg(msgCode, arg);
    return(new MessageException(mid, msgCode, errm, ex));
  }

  public static MessageException MessageException(MessageID mid, Throwable ex, int msgCode, String arg0, String arg1)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1);
    return(new MessageException(mid, msgCode, errm, ex));
  }

  public static MessageException MessageException(MessageID mid, Throwable ex, int msgCode, String arg0, String arg1, String arg2)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1, arg2);
    return(new MessageException(mid, msgCode, errm, ex));
  }


  // misc. util...

  // strip qualifying class name, eg. "oracle.mgw.Sub" -> "Sub"
  public static String classNRef(Object obj)
  {
    if (null == obj)
      return(null);
    // Works on toString() rather than the class object and keeps the text after the last '.', so
    // "a.b.Sub" gives "Sub", and text without a dot comes back whole.
    String s = obj.toString(); // classname
    int i = s.lastIndexOf('.'); // sep between class and package
    if (-1 == i) // no package
      return(s);
    else
      return(s.substring(i+1)); // strip package
  }

 
  public static MgwLog logger()
  {
    return(MgwLog.getMgwLogger());
  }

  
  // Returns an instance of the given class (name)...
  public static Object getObjInstance(String className)
    throws GatewayException
  {
    try
    {
      // Get class and instance
      Class CL = Class.forName(className);
      // Requires an accessible no-argument constructor. An error raised inside that constructor or
      // in a static initializer is not among the four caught below and passes out as is.
      Object obj = CL.newInstance();
      return(obj);
    }
    catch (NoClassDefFoundError e)
    {
      // All four failures are reported with the same message code, 205, and the class name as its
      // argument.
      throw(GatewayException(e, 205, className));
    }
    catch (ClassNotFoundException e)
    {
      throw(GatewayException(e, 205, className));
    }
    catch (InstantiationException e)
    {
      throw(GatewayException(e, 205, className));
    }
    catch (IllegalAccessException e)
    {
      throw(GatewayException(e, 205, className));
    }
  }

}

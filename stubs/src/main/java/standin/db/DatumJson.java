/*
 * Stand-in machinery for the database client libraries (oracle.jdbc and friends) over
 * PostgreSQL: object and collection values as JSON text, the form in which the stand-in keeps
 * object payloads (jsonb) and in which a person types them.
 */
package standin.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * Converts STRUCT and ARRAY values to and from JSON text.
 * <p>
 * An object is a JSON object whose keys are the attribute names in lower case (in reading, any
 * case; a missing attribute is null, an unknown one an error); a collection is a JSON array.
 * INTEGER and NUMERIC are JSON numbers, VARCHAR and CLOB strings, RAW and BLOB strings of hex
 * digits, DATE an ISO date-time string (<code>2024-05-01T13:45:00</code>; reading also takes a
 * space for the T, a fraction of seconds, or a date alone).
 * For example a SYS.MGW_BASIC_MSG_T:
 * <pre>
 * {"header": [{"name": "k", "type": 1, "text_value": "v"}],
 *  "text_body": {"small_value": "hello"}, "raw_body": null}
 * </pre>
 */
public class DatumJson
{
  static final DateTimeFormatter ISO_SECONDS =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
  private static final HexFormat HEX = HexFormat.of().withUpperCase();

  /** Returns the JSON text of a STRUCT or ARRAY value (null gives <code>null</code>). */
  public static String toJson(Datum d) throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    if (d == null)
      sb.append("null");
    else if (d instanceof STRUCT)
      writeValue(sb, Types.STRUCT, d);
    else
      writeValue(sb, Types.ARRAY, d);
    return sb.toString();
  }

  /**
   * Returns the value of the object or collection type typeName that json gives, made for conn.
   * The text <code>null</code> gives null.
   *
   * @throws SQLException 17059 when the text is not JSON or does not fit the type, 17074 for a
   *         type the catalogue does not know
   */
  public static Datum fromJson(Connection conn, String typeName, String json) throws SQLException
  {
    TypeCatalog.Type t = TypeCatalog.lookup(typeName);
    if (t == null)
      throw DbErrors.ora(17074, "invalid name pattern: " + typeName);
    Object parsed = new Parser(json).parseDocument();
    return (Datum) readValue(conn, t.isCollection() ? Types.ARRAY : Types.STRUCT, t.getName(),
                             parsed, t.getName());
  }

  // ---- writing

  private static void writeValue(StringBuilder sb, int code, Object v) throws SQLException
  {
    if (v == null)
    {
      sb.append("null");
      return;
    }
    switch (code)
    {
      case Types.STRUCT:
      {
        STRUCT s = (STRUCT) v;
        TypeCatalog.Type t = TypeCatalog.objectType(s.getSQLTypeName());
        sb.append('{');
        for (int i = 0; i < t.getAttributeCount(); i++)
        {
          if (i > 0)
            sb.append(", ");
          writeString(sb, t.getAttributeName(i));
          sb.append(": ");
          writeValue(sb, t.getAttributeCode(i), s.getAttribute(i));
        }
        sb.append('}');
        return;
      }
      case Types.ARRAY:
      {
        ARRAY a = (ARRAY) v;
        Object[] elems = a.getArray();
        sb.append('[');
        for (int i = 0; i < elems.length; i++)
        {
          if (i > 0)
            sb.append(", ");
          writeValue(sb, a.getBaseType(), elems[i]);
        }
        sb.append(']');
        return;
      }
      case Types.INTEGER:
        sb.append(v);
        return;
      case Types.NUMERIC:
        sb.append(((BigDecimal) v).toPlainString());
        return;
      case Types.BINARY:
      case Types.VARBINARY:
        writeString(sb, HEX.formatHex((byte[]) v));
        return;
      case Types.DATE:
      case Types.TIMESTAMP:
      {
        LocalDateTime ldt = ((Timestamp) v).toLocalDateTime();
        String text = ldt.format(ISO_SECONDS);
        if (ldt.getNano() != 0)
          text += new BigDecimal(ldt.getNano()).movePointLeft(9).stripTrailingZeros()
                    .toPlainString().substring(1);
        writeString(sb, text);
        return;
      }
      case Types.CLOB:
      {
        CLOB c = (CLOB) v;
        writeString(sb, c.getSubString(1, (int) c.length()));
        return;
      }
      case Types.BLOB:
      {
        BLOB b = (BLOB) v;
        writeString(sb, HEX.formatHex(b.getBytes(1, (int) b.length())));
        return;
      }
      default:
        writeString(sb, v.toString());
    }
  }

  /** Appends s as a JSON string. */
  static void writeString(StringBuilder sb, String s)
  {
    sb.append('"');
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '"':  sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20)
            sb.append(String.format("\\u%04x", (int) c));
          else
            sb.append(c);
      }
    }
    sb.append('"');
  }

  // ---- reading

  private static Object readValue(Connection conn, int code, String typeName, Object v,
                                  String what)
    throws SQLException
  {
    if (v == null)
      return null;
    switch (code)
    {
      case Types.STRUCT:
      {
        if (!(v instanceof Map))
          break;
        TypeCatalog.Type t = TypeCatalog.objectType(typeName);
        Object[] attrs = new Object[t.getAttributeCount()];
        Iterator it = ((Map) v).entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry e = (Map.Entry) it.next();
          int i = t.index((String) e.getKey());
          attrs[i] = readValue(conn, t.getAttributeCode(i), t.getAttributeTypeName(i),
                               e.getValue(), what + "." + t.getAttributeName(i));
        }
        return new STRUCT(t.getName(), conn, attrs);
      }
      case Types.ARRAY:
      {
        if (!(v instanceof List))
          break;
        TypeCatalog.Type t = TypeCatalog.collectionType(typeName);
        List l = (List) v;
        Object[] elems = new Object[l.size()];
        for (int i = 0; i < elems.length; i++)
          elems[i] = readValue(conn, t.getElementCode(), t.getElementTypeName(), l.get(i),
                               what + "[" + i + "]");
        return new ARRAY(t.getName(), conn, elems);
      }
      case Types.INTEGER:
        if (v instanceof BigDecimal)
          try
          {
            return Integer.valueOf(((BigDecimal) v).intValueExact());
          }
          catch (ArithmeticException e)
          {
            break;
          }
        break;
      case Types.NUMERIC:
        if (v instanceof BigDecimal)
          return v;
        break;
      case Types.VARCHAR:
        if (v instanceof String)
          return v;
        break;
      case Types.BINARY:
      case Types.VARBINARY:
        if (v instanceof String)
          return unhex((String) v, what);
        break;
      case Types.DATE:
      case Types.TIMESTAMP:
        if (v instanceof String)
          return date((String) v, what);
        break;
      case Types.CLOB:
        if (v instanceof String)
          return new CLOB((String) v);
        break;
      case Types.BLOB:
        if (v instanceof String)
          return new BLOB(unhex((String) v, what));
        break;
      default:
        break;
    }
    throw DbErrors.ora(17059, "Fail to convert to internal representation: " + what
                       + " cannot be " + jsonText(v));
  }

  private static String jsonText(Object v)
  {
    if (v instanceof Map)
      return "a JSON object";
    if (v instanceof List)
      return "a JSON array";
    if (v instanceof String)
      return "the string \"" + v + "\"";
    return v.toString();
  }

  private static byte[] unhex(String s, String what) throws SQLException
  {
    try
    {
      return HEX.parseHex(s);
    }
    catch (IllegalArgumentException e)
    {
      throw DbErrors.ora(17059, "Fail to convert to internal representation: " + what
                         + ": not hex digits (" + e.getMessage() + "): " + s, e);
    }
  }

  private static Timestamp date(String s, String what) throws SQLException
  {
    String t = s.trim().replace(' ', 'T');
    try
    {
      if (t.indexOf('T') < 0)
        return Timestamp.valueOf(LocalDate.parse(t).atStartOfDay());
      return Timestamp.valueOf(LocalDateTime.parse(t));
    }
    catch (DateTimeParseException e)
    {
      throw DbErrors.ora(17059, "Fail to convert to internal representation: " + what
                         + ": not an ISO date-time: " + s, e);
    }
  }

  /**
   * A JSON reader: objects become LinkedHashMaps, arrays Lists, numbers BigDecimals, true and
   * false Booleans.
   */
  private static class Parser
  {
    private final String m_text;
    private int          m_pos;

    Parser(String text)
    {
      m_text = text;
    }

    Object parseDocument() throws SQLException
    {
      Object v = parseValue();
      skipSpace();
      if (m_pos < m_text.length())
        throw error("text after the value");
      return v;
    }

    private Object parseValue() throws SQLException
    {
      skipSpace();
      if (m_pos >= m_text.length())
        throw error("a value is missing");
      char c = m_text.charAt(m_pos);
      if (c == '{')
      {
        m_pos++;
        Map m = new LinkedHashMap();
        skipSpace();
        if (accept('}'))
          return m;
        do
        {
          skipSpace();
          if (!accept('"'))
            throw error("an attribute name in double quotes is expected");
          String key = parseString();
          skipSpace();
          expect(':');
          m.put(key, parseValue());
          skipSpace();
        }
        while (accept(','));
        expect('}');
        return m;
      }
      if (c == '[')
      {
        m_pos++;
        List l = new ArrayList();
        skipSpace();
        if (accept(']'))
          return l;
        do
        {
          l.add(parseValue());
          skipSpace();
        }
        while (accept(','));
        expect(']');
        return l;
      }
      if (c == '"')
      {
        m_pos++;
        return parseString();
      }
      if (m_text.startsWith("null", m_pos))
      {
        m_pos += 4;
        return null;
      }
      if (m_text.startsWith("true", m_pos))
      {
        m_pos += 4;
        return Boolean.TRUE;
      }
      if (m_text.startsWith("false", m_pos))
      {
        m_pos += 5;
        return Boolean.FALSE;
      }
      int start = m_pos;
      // Unlike standard JSON, any run of these characters that BigDecimal accepts counts as a
      // number, so text such as +1, 01, .5 or 1. is read as a number.
      while (m_pos < m_text.length() && "+-0123456789.eE".indexOf(m_text.charAt(m_pos)) >= 0)
        m_pos++;
      try
      {
        return new BigDecimal(m_text.substring(start, m_pos));
      }
      catch (NumberFormatException e)
      {
        m_pos = start;
        throw error("not a JSON value");
      }
    }

    /** Reads a string whose opening quote has been read. */
    private String parseString() throws SQLException
    {
      StringBuilder sb = new StringBuilder();
      while (true)
      {
        if (m_pos >= m_text.length())
          throw error("a string is not closed");
        char c = m_text.charAt(m_pos++);
        if (c == '"')
          return sb.toString();
        if (c != '\\')
        {
          sb.append(c);
          continue;
        }
        if (m_pos >= m_text.length())
          throw error("a string is not closed");
        c = m_text.charAt(m_pos++);
        switch (c)
        {
          case 'n': sb.append('\n'); break;
          case 'r': sb.append('\r'); break;
          case 't': sb.append('\t'); break;
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case 'u':
            if (m_pos + 4 > m_text.length())
              throw error("a \\u escape is cut short");
            try
            {
              sb.append((char) Integer.parseInt(m_text.substring(m_pos, m_pos + 4), 16));
            }
            catch (NumberFormatException e)
            {
              throw error("a \\u escape is not hex");
            }
            m_pos += 4;
            break;
          // An unknown escape gives the escaped character itself, where standard JSON allows only
          // the escapes of quote, backslash, slash, b, f, n, r, t and u and rejects any other.
          default:
            sb.append(c);
        }
      }
    }

    private void skipSpace()
    {
      while (m_pos < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos)))
        m_pos++;
    }

    /** Reads c if it is next. */
    private boolean accept(char c)
    {
      if (m_pos < m_text.length() && m_text.charAt(m_pos) == c)
      {
        m_pos++;
        return true;
      }
      return false;
    }

    /** Reads c, which must be next. */
    private void expect(char c) throws SQLException
    {
      if (!accept(c))
        throw error("'" + c + "' is expected");
    }

    private SQLException error(String what)
    {
      return DbErrors.ora(17059, "Fail to convert to internal representation: bad JSON at "
                          + "character " + (m_pos + 1) + ": " + what);
    }
  }
}

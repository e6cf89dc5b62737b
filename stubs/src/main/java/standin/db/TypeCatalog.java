/*
 * Stand-in for the database's definitions of the SQL object and collection types that the
 * project names (SYS.MGW_* and SYS.MGWI_*), as the database client libraries see them when they
 * make and read object values: one catalogue, with helpers to build and read object values by
 * attribute name. Attribute order and codes are those of the project's sqlj classes
 * (src/main/java/oracle/mgw/admin/sqlj, src/main/java/oracle/mgw/drivers/aq/sqlj); a sqlj class
 * and its entry here list the same attributes in the same order.
 */
package standin.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Locale;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

/**
 * The object and collection types of the stand-in database.
 * <p>
 * Java class of a value by SQL code: INTEGER (4) Integer, NUMERIC (2) BigDecimal, VARCHAR (12)
 * String, RAW (-2, also -3) byte[], DATE (91, also 93) Timestamp, object (2002) STRUCT,
 * collection (2003) ARRAY, CLOB (2005) oracle.sql.CLOB, BLOB (2004) oracle.sql.BLOB; any value
 * may be null.
 */
public class TypeCatalog
{
  /** An object type (its attributes) or a collection type (its element type). */
  public static class Type
  {
    private final String   m_name;
    private final boolean  m_collection;
    /** attributes, or for a collection the one element (named "element") */
    private final String[] m_attrNames;
    private final int[]    m_codes;
    private final String[] m_typeNames;

    Type(String name, boolean collection, String[] attrNames, int[] codes, String[] typeNames)
    {
      m_name = name;
      m_collection = collection;
      m_attrNames = attrNames;
      m_codes = codes;
      m_typeNames = typeNames;
    }

    /** Returns the type name, upper case and schema-qualified. */
    public String getName()
    {
      return m_name;
    }

    /** Returns true for a collection type. */
    public boolean isCollection()
    {
      return m_collection;
    }

    /** Returns the number of attributes of an object type. */
    public int getAttributeCount()
    {
      return m_attrNames.length;
    }

    /** Returns the name (lower case) of attribute i (0-based). */
    public String getAttributeName(int i)
    {
      return m_attrNames[i];
    }

    /** Returns the SQL code (java.sql.Types) of attribute i. */
    public int getAttributeCode(int i)
    {
      return m_codes[i];
    }

    /** Returns the type name of attribute i when it is an object or collection, else null. */
    public String getAttributeTypeName(int i)
    {
      return m_typeNames[i];
    }

    /** Returns the index of the attribute named name (any case), -1 if there is none. */
    public int indexOf(String name)
    {
      for (int i = 0; i < m_attrNames.length; i++)
        if (m_attrNames[i].equalsIgnoreCase(name))
          return i;
      return -1;
    }

    /** Returns the index of the attribute named name (any case); error 17059 if none. */
    public int index(String name) throws SQLException
    {
      int i = indexOf(name);
      if (i < 0)
        throw DbErrors.ora(17059, "Fail to convert to internal representation: type " + m_name
                           + " has no attribute " + name);
      return i;
    }

    /** Returns the SQL code of the elements of a collection type. */
    public int getElementCode()
    {
      return m_codes[0];
    }

    /** Returns the element type name of a collection of objects, else null. */
    public String getElementTypeName()
    {
      return m_typeNames[0];
    }

    /**
     * Returns attrs converted to the classes of this object type's attributes (ORAData values
     * are written for conn).
     *
     * @throws SQLException 17049 when the number of values differs from the number of
     *         attributes, 17059 for a value that does not convert
     */
    public Object[] toAttributes(Object[] attrs, Connection conn) throws SQLException
    {
      if (attrs == null || attrs.length != m_codes.length)
        throw DbErrors.ora(17049, "Inconsistent java and sql object types: " + m_name + " has "
                           + m_codes.length + " attributes, not "
                           + (attrs == null ? 0 : attrs.length));
      Object[] res = new Object[attrs.length];
      for (int i = 0; i < attrs.length; i++)
        res[i] = convert(m_codes[i], m_typeNames[i], attrs[i], conn, m_name + "." + m_attrNames[i]);
      return res;
    }

    /**
     * Returns elems converted to the class of this collection type's elements (ORAData values
     * are written for conn); null gives no elements.
     *
     * @throws SQLException 17059 for an element that does not convert
     */
    public Object[] toElements(Object[] elems, Connection conn) throws SQLException
    {
      if (elems == null)
        return new Object[0];
      Object[] res = new Object[elems.length];
      for (int i = 0; i < elems.length; i++)
        res[i] = convert(m_codes[0], m_typeNames[0], elems[i], conn, m_name + "(" + (i + 1) + ")");
      return res;
    }
  }

  /** the types by upper-case name */
  private static final Hashtable s_types = new Hashtable();

  static
  {
    // admin/sqlj
    object("SYS.MGW_PROPERTY",
           "name", Types.VARCHAR, "value", Types.VARCHAR);
    collection("SYS.MGW_PROPERTIES", "SYS.MGW_PROPERTY");
    object("SYS.MGW_MQSERIES_PROPERTIES",
           "queue_manager", Types.VARCHAR, "hostname", Types.VARCHAR, "port", Types.INTEGER,
           "channel", Types.VARCHAR, "interface_type", Types.INTEGER,
           "max_connections", Types.INTEGER, "username", Types.VARCHAR,
           "password", Types.VARCHAR, "inbound_log_queue", Types.VARCHAR,
           "outbound_log_queue", Types.VARCHAR);
    object("SYS.MGW_TIBRV_PROPERTIES",
           "service", Types.VARCHAR, "daemon", Types.VARCHAR, "network", Types.VARCHAR,
           "cm_name", Types.VARCHAR, "cm_ledger", Types.VARCHAR);
    object("SYS.MGWI_MSGLINK",
           "m_linkname", Types.VARCHAR, "m_linktype", Types.INTEGER,
           "m_mqseriesprop", "SYS.MGW_MQSERIES_PROPERTIES",
           "m_tibrvprop", "SYS.MGW_TIBRV_PROPERTIES", "m_options", "SYS.MGW_PROPERTIES",
           "m_comment", Types.VARCHAR, "m_guid", Types.BINARY, "m_flags", Types.INTEGER);
    object("SYS.MGWI_FOREIGNQUEUE",
           "m_name", Types.VARCHAR, "m_link", Types.VARCHAR, "m_provider_queue", Types.VARCHAR,
           "m_domain", Types.INTEGER, "m_options", "SYS.MGW_PROPERTIES",
           "m_comment", Types.VARCHAR, "m_guid", Types.BINARY, "m_flags", Types.INTEGER);
    object("SYS.MGWI_SUBSCRIBER",
           "m_id", Types.VARCHAR, "m_proptype", Types.INTEGER, "m_source", Types.VARCHAR,
           "m_destination", Types.VARCHAR, "m_rule", Types.VARCHAR,
           "m_transformation", Types.VARCHAR, "m_exceptionqueue", Types.VARCHAR,
           "m_guid", Types.BINARY, "m_configstate", Types.INTEGER, "m_flags", Types.INTEGER,
           "m_options", "SYS.MGW_PROPERTIES");
    object("SYS.MGWI_SCHEDULE",
           "m_id", Types.VARCHAR, "m_proptype", Types.INTEGER, "m_source", Types.VARCHAR,
           "m_destination", Types.VARCHAR, "m_starttime", Types.DATE,
           "m_duration", Types.NUMERIC, "m_nexttime", Types.VARCHAR,
           "m_latency", Types.NUMERIC, "m_state", Types.INTEGER, "m_guid", Types.BINARY,
           "m_flags", Types.INTEGER);
    object("SYS.MGW_NOTIF_ELEMENT",
           "name", Types.VARCHAR, "str_val", Types.VARCHAR, "num_val", Types.NUMERIC,
           "date_val", Types.DATE, "raw_val", Types.BINARY, "val_type", Types.INTEGER);
    collection("SYS.MGW_NOTIF_ELEMENT_LIST", "SYS.MGW_NOTIF_ELEMENT");
    object("SYS.MGW_NOTIF_MSG",
           "action", Types.INTEGER, "guid", Types.BINARY,
           "data", "SYS.MGW_NOTIF_ELEMENT_LIST");

    // drivers/aq/sqlj
    object("SYS.MGW_AQ_DEQUEUE_OPTIONS_T",
           "consumer_name", Types.VARCHAR, "dequeue_mode", Types.INTEGER,
           "navigation", Types.INTEGER, "visibility", Types.INTEGER, "wait", Types.INTEGER,
           "msgid", Types.BINARY, "correlation", Types.VARCHAR,
           "transformation", Types.VARCHAR);
    object("SYS.MGW_AQ_ENQUEUE_OPTIONS_T",
           "visibility", Types.INTEGER, "relative_msgid", Types.BINARY,
           "sequence_deviation", Types.INTEGER, "transformation", Types.VARCHAR);
    object("SYS.MGW_AQ_MESSAGE_PROPS_T",
           "priority", Types.INTEGER, "delay", Types.INTEGER, "expiration", Types.INTEGER,
           "correlation", Types.VARCHAR, "attempts", Types.INTEGER,
           "exception_queue", Types.VARCHAR, "enqueue_time", Types.DATE,
           "state", Types.INTEGER, "original_msgid", Types.BINARY,
           "message_id", Types.BINARY, "dequeue_time", Types.DATE);
    object("SYS.MGW_NAME_VALUE_T",
           "name", Types.VARCHAR, "type", Types.INTEGER, "integer_value", Types.INTEGER,
           "number_value", Types.NUMERIC, "text_value", Types.VARCHAR,
           "raw_value", Types.BINARY, "date_value", Types.DATE);
    collection("SYS.MGW_NAME_VALUE_ARRAY_T", "SYS.MGW_NAME_VALUE_T");
    object("SYS.MGW_TEXT_VALUE_T",
           "small_value", Types.VARCHAR, "large_value", Types.CLOB);
    object("SYS.MGW_RAW_VALUE_T",
           "small_value", Types.BINARY, "large_value", Types.BLOB);
    object("SYS.MGW_BASIC_MSG_T",
           "header", "SYS.MGW_NAME_VALUE_ARRAY_T", "text_body", "SYS.MGW_TEXT_VALUE_T",
           "raw_body", "SYS.MGW_RAW_VALUE_T");
    collection("SYS.MGW_NUMBER_ARRAY_T", Integer.valueOf(Types.NUMERIC));
    object("SYS.MGW_TIBRV_IFIELD_T",
           "name", Types.VARCHAR, "id", Types.INTEGER, "field_type", Types.INTEGER,
           "number_value", Types.NUMERIC, "number_array_value", "SYS.MGW_NUMBER_ARRAY_T",
           "text_value", Types.VARCHAR, "raw_value", Types.BINARY, "date_value", Types.DATE,
           "clob_index", Types.INTEGER, "blob_index", Types.INTEGER);
    collection("SYS.MGW_TIBRV_IFIELDS_T", "SYS.MGW_TIBRV_IFIELD_T");
    object("SYS.MGW_TIBRV_MSG_T",
           "send_subject", Types.VARCHAR, "reply_subject", Types.VARCHAR,
           "cm_time_limit", Types.NUMERIC, "cm_sender_name", Types.VARCHAR,
           "cm_sequence_num", Types.NUMERIC, "fields", "SYS.MGW_TIBRV_IFIELDS_T",
           "clob_data1", Types.CLOB, "clob_data2", Types.CLOB, "clob_data3", Types.CLOB,
           "blob_data1", Types.BLOB, "blob_data2", Types.BLOB, "blob_data3", Types.BLOB);
  }

  /**
   * Enters an object type. attrs alternates an attribute name and either its SQL code
   * (Integer) or the name of its object or collection type (String), which must already be
   * entered.
   */
  private static void object(String name, Object... attrs)
  {
    int n = attrs.length / 2;
    String[] names = new String[n];
    int[] codes = new int[n];
    String[] typeNames = new String[n];
    for (int i = 0; i < n; i++)
    {
      names[i] = (String) attrs[2 * i];
      resolve(attrs[2 * i + 1], i, codes, typeNames);
    }
    s_types.put(name, new Type(name, false, names, codes, typeNames));
  }

  /**
   * Enters a collection type whose elements are of the SQL code (Integer) or of the object type
   * (String) elem.
   */
  private static void collection(String name, Object elem)
  {
    int[] codes = new int[1];
    String[] typeNames = new String[1];
    resolve(elem, 0, codes, typeNames);
    s_types.put(name, new Type(name, true, new String[] { "element" }, codes, typeNames));
  }

  private static void resolve(Object codeOrType, int i, int[] codes, String[] typeNames)
  {
    if (codeOrType instanceof Integer)
    {
      codes[i] = ((Integer) codeOrType).intValue();
      return;
    }
    Type t = (Type) s_types.get(codeOrType);
    codes[i] = t.isCollection() ? Types.ARRAY : Types.STRUCT;
    typeNames[i] = t.getName();
  }

  /** Returns the type named name (any case), or null if the catalogue has none. */
  public static Type lookup(String name)
  {
    return name == null ? null : (Type) s_types.get(name.trim().toUpperCase(Locale.ROOT));
  }

  /** Returns the object type named name; error 17074 if there is no such object type. */
  public static Type objectType(String name) throws SQLException
  {
    Type t = lookup(name);
    if (t == null || t.isCollection())
      throw DbErrors.ora(17074, "invalid name pattern: " + name);
    return t;
  }

  /** Returns the collection type named name; error 17074 if there is no such collection type. */
  public static Type collectionType(String name) throws SQLException
  {
    Type t = lookup(name);
    if (t == null || !t.isCollection())
      throw DbErrors.ora(17074, "invalid name pattern: " + name);
    return t;
  }

  /**
   * Returns v as the class that SQL code (and, for objects and collections, type typeName)
   * gives; an ORAData is written for conn. what names the value in the error.
   *
   * @throws SQLException 17059 when v does not convert
   */
  public static Object convert(int code, String typeName, Object v, Connection conn, String what)
    throws SQLException
  {
    if (v == null)
      return null;
    switch (code)
    {
      case Types.INTEGER:
        if (v instanceof Integer)
          return v;
        if (v instanceof Number)
          return Integer.valueOf(((Number) v).intValue());
        break;
      case Types.NUMERIC:
        if (v instanceof BigDecimal)
          return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
          return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof BigInteger)
          return new BigDecimal((BigInteger) v);
        if (v instanceof Number)
          return new BigDecimal(v.toString());
        break;
      case Types.VARCHAR:
        if (v instanceof String)
          return v;
        break;
      case Types.BINARY:
      case Types.VARBINARY:
        if (v instanceof byte[])
          return v;
        break;
      case Types.DATE:
      case Types.TIMESTAMP:
        if (v instanceof Timestamp)
          return v;
        if (v instanceof java.util.Date)
          return new Timestamp(((java.util.Date) v).getTime());
        break;
      case Types.STRUCT:
        if (v instanceof ORAData)
          v = ((ORAData) v).toDatum(conn);
        if (v instanceof STRUCT && ((STRUCT) v).getSQLTypeName().equals(typeName))
          return v;
        break;
      case Types.ARRAY:
        if (v instanceof ORAData)
          v = ((ORAData) v).toDatum(conn);
        if (v instanceof ARRAY && ((ARRAY) v).getSQLTypeName().equals(typeName))
          return v;
        break;
      case Types.CLOB:
        if (v instanceof CLOB)
          return v;
        break;
      case Types.BLOB:
        if (v instanceof BLOB)
          return v;
        break;
      default:
        break;
    }
    throw DbErrors.ora(17059, "Fail to convert to internal representation: " + what + " ("
                       + (typeName != null ? typeName : "SQL code " + code) + ") from "
                       + v.getClass().getName());
  }

  /**
   * Makes an object value of type typeName on conn from attribute names (any case) and values:
   * <code>struct(conn, "SYS.MGW_PROPERTY", "name", "a", "value", "b")</code>. Attributes not
   * named are null.
   */
  public static STRUCT struct(Connection conn, String typeName, Object... namesAndValues)
    throws SQLException
  {
    Type t = objectType(typeName);
    Object[] attrs = new Object[t.getAttributeCount()];
    for (int i = 0; i + 1 < namesAndValues.length; i += 2)
      attrs[t.index((String) namesAndValues[i])] = namesAndValues[i + 1];
    return new STRUCT(t.getName(), conn, attrs);
  }

  /** Returns the value of the attribute named attr (any case) of s. */
  public static Object get(STRUCT s, String attr) throws SQLException
  {
    return s.getAttribute(objectType(s.getSQLTypeName()).index(attr));
  }
}

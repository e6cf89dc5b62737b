/*
 * Builds Oracle JDBC connections and runs the gateway's administrative PL/SQL calls: fetching and
 * caching a key, decrypting with it, and priming a connection with a test notification object. It
 * also unpacks a notification message's typed element list into a Hashtable, which typed getters
 * then read back, and it maps SQLExceptions onto MgwAdminException classes. All members are
 * static, and the key cache and driver registration are guarded by the class lock. The usual order
 * is getJdbcConnection, then primeConnection, then getAttributes followed by the get* readers on
 * each received message.
 */
package oracle.mgw.admin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.jdbc.OracleCallableStatement;
import oracle.mgw.admin.sqlj.MgwNotifElement;
import oracle.mgw.admin.sqlj.MgwNotifElementList;
import oracle.mgw.admin.sqlj.MgwNotifMsg;
import oracle.mgw.common.DBParams;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.Trace;

public class AdminUtil  {

   /**
    * Sentinel stored in place of a null attribute value, because Hashtable rejects null values.
    * Each get* reader turns it back into null, and addPropToHash leaves it out of nested tables.
    */
   private final static Object   NULL_OBJECT = new Object(); 

   private final static String CLASSNAME = "AdminUtil";
   private final static String BASE_OCI_CONN_STRING = "jdbc:oracle:oci8:@";
   private final static String BASE_THIN_CONN_STRING = "jdbc:oracle:thin:@";

   /**
    * Filled on the first successful getKey call and shared by every later caller in the process.
    * It is never reset.
    */
   private static byte[] s_key = null;
   private static boolean s_firstTime = true;

   /**
    * Runs an anonymous PL/SQL block that reads gw_guid from sys.mgw$_gateway, derives a value from
    * it and returns that value cast to RAW. The bytes are cached in s_key. If the call fails,
    * nothing is cached and the next call tries again. If the call returns null, s_key stays null
    * and the block runs again on the next call.
    */
   protected synchronized static byte[] getKey(Connection conn)
      throws MgwAdminException
   {
      if (s_key == null)
      {
         String sql_stmt =
            "DECLARE " +
            "  FUNCTION obfuscation_key " +
            "  RETURN VARCHAR2 " +
            "  IS " +
            "    v_guid            RAW(16); " +
            "    v_guidHex         VARCHAR2(32); " +
            "    v_key             VARCHAR2(24); " +
            "    v_obfuscation_key VARCHAR2(24); " +
            "  BEGIN "  +
            "   IF v_obfuscation_key IS NULL THEN " +
            "     SELECT gw_guid " +
            "       INTO v_guid " +
            "       FROM sys.mgw$_gateway; " +
            "     v_guidHex := RAWTOHEX(v_guid); " +
            "     v_key := SUBSTRB(v_guidHex, 7, 8) || " +
            "               SUBSTRB('SALT__', 1, 6)  || " +
            "               SUBSTRB(v_guidHex, 15, 6) || " +
            "               SUBSTRB(v_guidHex, 2, 4) ; " +
            "     dbms_obfuscation_toolkit.DESEncrypt(  " +
            "         input_string => v_key,  " +
            "         key_string => 'KEY_HERE',  " +
            "         encrypted_string => v_obfuscation_key ); " +
            "   END IF; " +
            "   return v_obfuscation_key; " +
            " END; " +
            "BEGIN " +
            "    ? := utl_raw.cast_to_raw(obfuscation_key); " +
            " END; ";

         OracleCallableStatement pstmt = null;
         byte[] result;

         try
         {
            pstmt = (OracleCallableStatement)conn.prepareCall(sql_stmt);
            pstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.RAW);
            pstmt.execute();
            result = pstmt.getBytes(1);
         } catch (SQLException e) {
            // The "0:" prefix separates a failure in key retrieval from a failure in the decrypt
            // call, which uses "1:" with the same message code 607.
            throw new MgwAdminException(607, 
                  "0:"+MgwLog.getMgwLogger().getMsg(607), e);
         }
         finally
         {
            try
            {
               if (pstmt != null)
                  pstmt.close();
               pstmt = null;
            }
            catch (SQLException se)
            {}
         }
         // This line is reached only when execute succeeded, so an exception never leaves a
         // partial result in the cache.
         s_key = result;
      }
      return s_key;
   }

   /**
    * Passes the cached key and the encrypted bytes to sys.mgwi_admin.decrypt_raw_as_str and
    * returns the VARCHAR result. getKey runs before the statement is prepared and takes the same
    * class lock, which synchronized methods may re-enter. A failure while fetching the key
    * therefore surfaces with the "0:" prefix, not "1:".
    */
   protected synchronized static String decrypt(Connection conn,
                                                byte[] encrypted)
      throws MgwAdminException
   {
      String sql_stmt = "begin ? := sys.mgwi_admin.decrypt_raw_as_str(?,?); end;";
      OracleCallableStatement pstmt = null;
      byte[] key = getKey(conn);
      String result;

      try
      {
         pstmt = (OracleCallableStatement)conn.prepareCall(sql_stmt);
         pstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.VARCHAR);
         pstmt.setBytes(2, key);
         pstmt.setBytes(3, encrypted);
         pstmt.execute();
         result = pstmt.getString(1);
      } catch (SQLException e) {
         throw new MgwAdminException(607, 
               "1:"+MgwLog.getMgwLogger().getMsg(607), e);
      }
      finally
      {
         try
         {
            if (pstmt != null)
               pstmt.close();
            pstmt = null;
         }
         catch (SQLException se)
         {}
      }
      return result;
   }

   protected static String getConnectionString(DBParams dbparams)
         throws MgwAdminException {
      String connStr = null;
      if (dbparams == null)
         throw new MgwAdminException(201, "DBParams is null");

      if (dbparams.getConnType() == 2) {
         connStr = BASE_THIN_CONN_STRING;
      }
      else if (dbparams.getConnType() == 1) 
      {
         connStr = BASE_OCI_CONN_STRING;
      }
      else
      { // default
         connStr = BASE_OCI_CONN_STRING;
      }

      if (dbparams.getDatabase() != null) {
         connStr += dbparams.getDatabase();
      }
      return connStr;
   }

   /**
    * The OracleDriver is registered with DriverManager once per class load, under the class lock.
    * The flag is cleared only after registration succeeds, so a failed registration is attempted
    * again on the next call.
    */
   protected static synchronized Connection getJdbcConnection(DBParams dbparams)
         throws SQLException, MgwAdminException {
      Connection conn = null;

      String connStr = getConnectionString(dbparams);

      if (s_firstTime) {
         DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
         s_firstTime = false;
      }

      conn = DriverManager.getConnection(connStr, dbparams.getUserName(),
            dbparams.getPassword());
      // Auto-commit is turned off, so every caller must commit its own work. ping and
      // primeConnection do this explicitly.
      conn.setAutoCommit(false);
      return (conn);
   }

   /**
    * Makes a SYS.MGW_NOTIF_MSG in PL/SQL and reads it back through the MgwNotifMsg ORAData
    * factory. This exercises the object-type mapping before real messages arrive. A SQLException
    * becomes error 243 carrying the database error code. The time is measured only when TRACE_HIGH
    * is on, and the closing trace checks the same level, so the zero start value is never
    * reported.
    */
   protected static void primeConnection(Connection conn, Trace tracer) 
      throws SQLException, MgwAdminException 
   {
      long time = 0;

      if (tracer.isLevel(MgwLog.TRACE_HIGH))
      {
         time = System.currentTimeMillis();
         tracer.trace("priming connection", CLASSNAME, MgwLog.TRACE_HIGH);
      }

      OracleCallableStatement pstmt = null;

      String sql_stmt = "declare " +
                        "  msg_elems    sys.mgw_notif_element_list;" +
                        "begin " +
                        " msg_elems := sys.mgw_notif_element_list( " +
                        "   sys.mgw_notif_element.construct_str('test_element'," +
                         "'test_value')); " +
                        " ? := SYS.MGW_NOTIF_MSG.construct(1, null, msg_elems);" +
                        "end;";

      try 
      {
         pstmt = (OracleCallableStatement) conn.prepareCall(sql_stmt);
         pstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.STRUCT, "SYS.MGW_NOTIF_MSG");
         pstmt.execute();
         MgwNotifMsg msg = (MgwNotifMsg)
                              pstmt.getORAData(1,MgwNotifMsg.getORADataFactory());
         conn.commit();
         msg.getAction();
      } catch (SQLException e) {
         throw new MgwAdminException(243, 
               tracer.getLogger().getMsg(243, 
                     String.valueOf(e.getErrorCode())),
               e);
      }
      finally
      {
         try
         {
            if (pstmt != null)
               pstmt.close();
            pstmt = null;
         }
         catch (SQLException se)
         {}
      }
      if (tracer.isLevel(MgwLog.TRACE_HIGH))
         tracer.trace("done priming connection. Op time = " +  
                       (System.currentTimeMillis() - time), CLASSNAME, MgwLog.TRACE_HIGH);
   }

   // Get all the attributes and put them in a Hashtable
   // If an attribute name starts with one of the MPRCS and MPR prefixes, then
   // the attribute is also added to a nested Hashtable keyed by the part of
   // the name between the prefix and the first colon.

   protected static Hashtable getAttributes(MgwNotifMsg msg)
                              throws MgwAdminException, SQLException 
   {
      Hashtable ht = null;

      MgwNotifElementList ell = msg.getData(); 
      if (ell == null)
         return null;
      MgwNotifElement[] ela = ell.getArray();

      if (ela == null)
         throw new MgwAdminException(201, 
                                     "MgwNotifElement[] is null");
     
      ht = new Hashtable(ela.length); 

      for (int i=0; i<ela.length; i++)
      {
         // get the two mandatory components of the element 
         String attrName = ela[i].getName();
         Integer attrType = ela[i].getValType();
         Object attrVal = null;;

         if (attrName == null)
            throw new MgwAdminException(201, 
               "AdminUtil.getAttributes:  attribute name is null");
         if (attrType == null)
            throw new MgwAdminException(201, 
               "AdminUtil.getAttributes:  attribute type is null");

         // Element type codes map as follows: 1 gives a String, 2 a BigInteger, 3 a BigDecimal, 4
         // the date value and 5 a byte array. Any other code, for example 6, throws error 201 and
         // abandons the whole table.
         switch (attrType.intValue())
         {
            case 1:
               attrVal = ela[i].getStrVal();
               break;
            case 2:
               attrVal = ela[i].getNumVal(); 
               // convert to BigInteger
               if (attrVal != null)
               {
                  // toBigInteger drops the fraction, so a stored 12.7 reads back as 12. getInteger
                  // accepts only this BigInteger form, while getNumber accepts only the BigDecimal
                  // form from type 3.
                  attrVal = ((BigDecimal)attrVal).toBigInteger();
               }
               break;
            case 3:
               attrVal = ela[i].getNumVal(); 
               break;
            case 4:
               attrVal = ela[i].getDateVal(); 
               break;
            case 5:
               byte [] byteArray = ela[i].getRawVal();
               if (byteArray != null)
                  attrVal = byteArray;
               break;
            default:
               throw new MgwAdminException(201, 
                 "AdminUtil.getAttributes:  attribute type is unsupported");
         }

         if (attrVal == null)
            attrVal = NULL_OBJECT;

         // The "[MPR]" test cannot match an "[MPRCS]" name, because their fifth characters differ
         // (']' and 'C'). The order of the two tests therefore does not matter. The nested entry
         // is added first, and the element is then also stored under its full name.
         if (attrName.startsWith("[MPR]"))
            addPropToHash(ht, attrName, attrVal, false); // multi-part rule prop
         else if (attrName.startsWith("[MPRCS]"))
            addPropToHash(ht, attrName, attrVal, true); // multi-part CS rule prop

         // put the attribute in the hashtable
         ht.put(attrName, attrVal);
      }
      return ht;
   }

   // Add the attribute to a nested Hashtable
   // If the multi-part property name is [MPR]myvar:myprop1, then
   // "myvar" will be used as the key for the first Hashtable, and "myprop1"
   // will be used as the key for the nested Hashtable.

   private static void addPropToHash(Hashtable ht, String attrName, 
                                     Object attrVal, boolean caseSensitive)
      throws MgwAdminException
   {
      if (attrVal == NULL_OBJECT)
         return;

      String substr;
      if (caseSensitive)
         substr = attrName.substring("[MPRCS]".length());
      else
         substr = attrName.substring("[MPR]".length());

      int colidx = substr.indexOf(":");

      String varName = substr.substring(0, colidx);
      String propName = substr.substring(colidx+1);

      Object obj = ht.get(varName);
      if (obj == null)
      {
         Hashtable htvar = new Hashtable();
         if (caseSensitive)
           htvar.put(propName, attrVal);
         else
            htvar.put(propName.toUpperCase(), attrVal);
         ht.put(varName, htvar);
      }
      else if (!(obj instanceof Hashtable))
      {
         throw new MgwAdminException(201, 
               "AdminUtil.getAttributes:  attribute name conflict");
      }
      else
      {
         String name = propName;
         if (!caseSensitive)
            name = propName.toUpperCase();
         Hashtable htvar = (Hashtable)obj;
         htvar.put(name, attrVal);
      }
   }

   /**
    * Like the readers below, it returns null for a null table, a missing name or a stored
    * sentinel. A value of any other class throws error 201.
    */
   protected static byte[] getBytes(Hashtable ht, String name)
      throws MgwAdminException 
   {
      if (ht == null)
         return null;
      Object obj = ht.get(name);

      if ((obj == null) || obj == NULL_OBJECT)
         return null;

      if (obj instanceof byte[])
         return (byte[])obj;
      else
         throw new MgwAdminException(201,
                                     "Attribute, "+name+", not of expected "+
                                     "type, byte[]");
   }

   protected static String getString(Hashtable ht, String name)
         throws MgwAdminException {

      if (ht == null)
         return null;
      Object obj = ht.get(name);

      if ((obj == null) || obj == NULL_OBJECT)
         return null;

      if (obj instanceof String)
         return (String) obj;
      else
         throw new MgwAdminException(201,
                                     "Attribute, "+name+", not of expected "+
                                     "type, String");
   }

   protected static Integer getInteger(Hashtable ht, String name)
      throws MgwAdminException {
      Integer ret = null;

      if (ht == null)
         return null;
      Object obj = ht.get(name);

      if ((obj == null) || obj == NULL_OBJECT)
         return null;

      // intValue keeps only the low 32 bits, so a value outside the int range comes back wrapped,
      // not rejected.
      if (obj instanceof java.math.BigInteger)
         ret = new Integer(((java.math.BigInteger) obj).intValue());
      else
         throw new MgwAdminException(201,
               "Attribute ,"+name+", not of expected type, "+
               "java.math.BigInteger, but is type " + obj.getClass());
      return ret;
   }

   /**
    * Returns -1 for a missing or null attribute, so a stored -1 cannot be told apart from an
    * absent one.
    */
   protected static int getInt(Hashtable ht, String name) throws MgwAdminException 
   {
      Integer intObj = getInteger(ht,name);
      if (intObj == null)
         return -1;
      return intObj.intValue(); 
   }

   protected static BigDecimal getNumber(Hashtable ht, String name)
         throws MgwAdminException {
      BigDecimal ret = null;

      if (ht == null)
         return null;
      Object obj = ht.get(name);

      if ((obj == null) || obj == NULL_OBJECT)
         return null;

      if (obj instanceof java.math.BigDecimal)
         ret = (java.math.BigDecimal) obj;
      else
         throw new MgwAdminException(201,
               "Attribute ,"+name+", not of expected type, java.math.BigDecimal");
      return ret;
   }

   protected static Timestamp getDate(Hashtable ht, String name) throws MgwAdminException {
      Timestamp ret = null;

      if (ht == null)
         return null;
      Object obj = ht.get(name);

      if ((obj == null) || obj == NULL_OBJECT)
         return null;

      if (obj instanceof java.sql.Timestamp)
         ret = (java.sql.Timestamp) obj;
      else
         throw new MgwAdminException(201,
                                     "Attribute ,"+name+", not of expected "+
                                     "type, java.sql.Timestamp");
      return ret;
   }

   // return a Hashable, which is stored in the primary Hashtable. If there is no
   // attribute name or it's null, don't throw an exception.

   protected static Hashtable getHashtable(Hashtable ht, String name)
         throws MgwAdminException {

      if (ht == null)
         return null;
      Object obj = ht.get(name);

      if ((obj == null) || obj == NULL_OBJECT)
         return null;

      if (obj instanceof java.util.Hashtable)
         return (Hashtable)obj; 
      else
      {
         String err = "Attribute ,"+name+", not of expected "+
                      "type, java.util.Hashtable";
         throw new MgwAdminException(201, err);
      }
   }

   /**
    * Joins the entries as "a = 1, b = 2" in the order Hashtable enumeration gives, which is not
    * sorted. A null or empty table yields null. Keys are cast to String.
    */
   protected static String displayOptions(Hashtable ht) {
      String str = null;

      if (ht != null)
      {
         Enumeration names = ht.keys();
         String name;

         while (names.hasMoreElements())
         {
            name = (String)names.nextElement();
            if (str == null)
               str = name + " = " + ht.get(name);
            else
               str += (", " + name + " = " + ht.get(name));
         }
      }
      return str;
   }

   /**
    * Replays a log request carried in a notification message into the local logger. A missing
    * facility produces "(UE)null". Missing level, event or component values arrive as -1.
    */
   protected static void writeLogEntry(MgwNotifMsg msg, MgwLog logger) 
      throws SQLException, MgwAdminException 
   {
      String textPrefix = "(UE)";
      Hashtable ht =  getAttributes(msg);

      String text = getString(ht, "text"); 
      String facility = textPrefix + getString( ht, "facility");
      int level = getInt(ht, "level");
      int events = getInt(ht, "event");
      int components = getInt(ht, "component");

      // A component value of 0 logs unconditionally. Any other value, including -1 for an absent
      // component, goes through the event filter, which is skipped only when event is 0.
      if (components == 0)
      {
         logger.trace(facility, text, level);
      }
      else
      {
         // see if it the message is to be logged
         if ((events == 0) ||
              logger.isEventLevel(level, components, events))
            logger.trace (facility, text, level, components);
      }
   }  //   writeLogEntry

   /**
    * Error code 17008 maps to ERROR_RESET, codes 1089 and 3113 map to ERROR_DB_SHUTDOWN, and every
    * other code maps to ERROR_NORMAL. Callers use this to decide how to react, for example
    * CmdNotifier choosing a shutdown mode.
    */
   protected static int classifySQLException(SQLException se)
   {
      int code = se.getErrorCode(); 
      int exType;

      switch (code)
      {
         case 17008:
            exType = MgwAdminException.ERROR_RESET;
            break;

         case 1089:
         case 3113:
            exType = MgwAdminException.ERROR_DB_SHUTDOWN;
            break;
         default:
            exType = MgwAdminException.ERROR_NORMAL;
            break;
      }
      return exType;
   }

   // Package a SQLException into a MgwAdminException and throw it to the caller.

   protected static void packageSQLError(Trace tracer, SQLException se,
                                         int msgCode, String msg)
         throws MgwAdminException {
      String err;
      if (msg == null)
         err = tracer.getLogger().getMsg(msgCode);
      else
         err = msg;

      // This method always throws. Without a message of its own, it uses the logger's catalog text
      // for msgCode and attaches the classification of se.
      throw new MgwAdminException(msgCode, err, se, classifySQLException(se));
   }

}

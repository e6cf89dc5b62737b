package oracle.mgw.drivers.aq;

import java.text.MessageFormat;
import java.util.Hashtable;

import oracle.mgw.common.DBParams;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.drivers.aq.jms.AQJmsLink;

/**
 * Message Link Parameters and Factory for native Oracle AQ links, AQ JMS links and
 * supporting AQ foreign links.
 *
 * <p>
 * Manages/stores the AQ link parameters and the link factory method.
 *
 * <p>
 * <b>NOTE:</b> To support AQ foreign messaging, link properties can be specified
 * when constructing the <code>AQLinkParamsNFactory</code>.  The table below
 * documents supported link propeties and default values as applicable.
 * <p>
 *
 * <pre>
 *  link properties
 *  - 'AQ_DATABASE': database (TNSNAMES entry or JDBC URL); null if not set
 *  - 'AQ_DBCONN_TYPE': oci (default) | thin
 *  - 'AQ_LINK_TYPE': native (default) | jms | jms-universal | jms-queue | jms-topic
 *  - 'AQ_LOG_TOPIC': false (default) | true  (jms/jms-universal links only)
 *
 * </pre>
 *
 */
public class AQLinkParamsNFactory extends MsgLinkParamsNFactory
{
    /** native AQ link */
    public static final int NATIVE_LINK = 1;

    /** JMS Universal Messaging link */
    public static final int JMS_UNIVERSAL_LINK = 2;
    
    /** JMS QUEUE messaging link */
    public static final int JMS_QUEUE_LINK = 3;

    /** JMS TOPIC messaging link */
    public static final int JMS_TOPIC_LINK = 4;

    /** naming convention for AQ link name */
    public final static String AQ_LINK_NAME = "oracleMgwAq";

    /** outbound log queue for logging AQ send activity */
    public final static String AQ_OUTBOUND_LOGQ_NAME = "sys.mgw_send_log";

    /** inbound log queue for logging AQ receipt activity */
    public final static String AQ_INBOUND_LOGQ_NAME = "sys.mgw_recv_log";

    /** naming convention for AQ link name (AQ JMS messaging) */
    public final static String AQ_JMS_LINK_NAME = "oracleMgwAqJms";

    /** outbound log queue for logging AQ JMS send activity */
    public final static String AQ_JMS_OUTBOUND_LOGQ_NAME = "sys.mgw_jms_send_log";

    /** inbound log queue for logging AQ JMS receipt activity */
    public final static String AQ_JMS_INBOUND_LOGQ_NAME = "sys.mgw_jms_recv_log";



    /**
     * Construct a "local" (non-foreign) AQ link.
     * <p>
     * Database, connection type and credentials are taken from the
     * given database parameters. JMS link types use the JMS specific
     * link name and log queues.
     */
    public AQLinkParamsNFactory(DBParams dbParams, int maxConns, int linkType,
                                OCIPoolHolder ociPoolHolder)
    {
        // super() must be the first statement, so every local link starts with the native AQ name
        // and log queues; JMS link types replace them just below.
        super(AQ_LINK_NAME, AQ_LINK_NAME, dbParams.getUserName(),
              dbParams.getPassword(), maxConns, AQ_INBOUND_LOGQ_NAME,
              AQ_OUTBOUND_LOGQ_NAME);

        m_database = dbParams.getDatabase();
        m_connType = dbParams.getConnType();
        m_linkType = linkType;
        // A local link is never foreign and never logs to a topic; only the foreign-link
        // constructor reads AQ_LOG_TOPIC.
        m_foreignLink = false;
        m_logTopic = false;
        m_ociPoolHolder = ociPoolHolder;
        
        // This must follow the assignment of m_linkType, since isJMSLink() reads it. Without it a
        // local JMS link would keep the native link name and log queues.
        if (isJMSLink())
            initJmsLinkParams();
    }


    /**
     * Construct a foreign AQ Native or AQ JMS Link.
     * <p>
     * The optional link properties select the database, the connection
     * type, the link type and whether the log queue is a topic.
     */
    public AQLinkParamsNFactory(String guid, String linkName, String user,
                                String password, int maxConns, String inLogQ,
                                String outLogQ, Hashtable extraProps)
    {
        super(guid, linkName, user, password, maxConns, inLogQ, outLogQ);

        // Foreign links keep the guid, name and log queues passed by the caller; initJmsLinkParams
        // is never applied to them.
        m_foreignLink = true;

        // set defaults to detect when not otherwise specified
        m_connType = 1;     // JDBC OCI
        m_database = null;
        m_linkType = NATIVE_LINK;
        m_logTopic = false;
        m_ociPoolHolder = null;
        // With no extra properties the link is native, uses OCI, has a null database and logs to a
        // queue.
        if (null != extraProps)
        {
            // database (TNSNAMES entry or JDBC URL)
            m_database = (String)extraProps.get("AQ_DATABASE");

            // default JDBC OCI driver
            String sConnType = (String)extraProps.get("AQ_DBCONN_TYPE");
            if (null != sConnType)
            {
                // The match ignores case ("THIN" counts as "thin"). Any other value leaves the OCI
                // default (1) in place and raises no error.
                sConnType = sConnType.toLowerCase();
                if (sConnType.equals("oci"))
                    m_connType = 1;     // JDBC OCI
                else if (sConnType.equals("thin"))
                    m_connType = 2;     // JDBC Thin
            }
        
            // default native AQ link
            String sLinkType = (String)extraProps.get("AQ_LINK_TYPE");
            if (null != sLinkType)
            {
                // Matching ignores case, and "jms" is an alias for "jms-universal". An
                // unrecognized value leaves the link native.
                sLinkType = sLinkType.toLowerCase();
                if (sLinkType.equals("native"))
                    m_linkType = NATIVE_LINK;
                else if (sLinkType.equals("jms") ||
                         sLinkType.equals("jms-universal"))
                    m_linkType = JMS_UNIVERSAL_LINK;
                else if (sLinkType.equals("jms-queue"))
                    m_linkType = JMS_QUEUE_LINK;
                else if (sLinkType.equals("jms-topic"))
                    m_linkType = JMS_TOPIC_LINK;
            }

            m_logTopic = false;

            // log topic: always for TOPIC links, by property for UNIVERSAL links
            if( AQLinkParamsNFactory.JMS_TOPIC_LINK == m_linkType )
                m_logTopic = true;
            else
            if( AQLinkParamsNFactory.JMS_UNIVERSAL_LINK == m_linkType ) {
                // Only universal links read AQ_LOG_TOPIC. Topic links always log to a topic and
                // queue links never do. Any value other than "true" (any case) gives false.
                String sLogTopic = (String )extraProps.get( "AQ_LOG_TOPIC" );
                if (null != sLogTopic)
                    m_logTopic = sLogTopic.equalsIgnoreCase("true");
            }
        }
    } // AQLinkParamsNFactory()



    /**
     * Create a new AQLink.
     * <p>
     */
    public MsgLink createMsgLink(int maxThreads)
    {
        // No link manager is passed to the link in this form.
        return createLink(null, maxThreads);
    }

    /**
     * Create a new AQLink.
     * <p>
     * This createMsgLink interface passes a reference to an AQLinkMgr
     * to the constructed link.
     */
    public MsgLink createMsgLink(AQLinkMgr linkMgr, int maxThreads)
    {
        return createLink(linkMgr, maxThreads);
    }


    private MsgLink createLink(AQLinkMgr linkMgr, int maxThreads)
    {
        MsgLink msgLink = null;

        // Link types 2 to 4 build an AQJmsLink. Type 1, and any other value given to the local
        // constructor, builds a native AQLink.
        if (isJMSLink())
        {
            MgwLog.getLogger().log("AQJMS",
                                msgLinkDescription(false));

            msgLink = new AQJmsLink(linkMgr, this, maxThreads);
        }
        else
        {
            MgwLog.getLogger().log("AQN",
                                msgLinkDescription(false));

            msgLink = new AQLink(linkMgr, this, maxThreads);
        }

        return msgLink;
    }



    /**
     * Returns printable description of link properties
     * for provided link configuration.
     */
    public String msgLinkDescription(boolean alterLink)
    {
        MgwLog      logger = MgwLog.getMgwLogger();
        String      linkType = "";
        String      connType = "";
        Object[]    params = null;
        int         hdrCode = 0;
        String      body = null;
        StringBuffer sbuf = null;


        // get link type as String
        switch (m_linkType)
        {
        // A link type outside 1 to 4 is shown as an empty string rather than failing.
        case NATIVE_LINK:
            linkType = "native";
            break;
        case JMS_UNIVERSAL_LINK:
            linkType = "JMS";
            break;
        case JMS_QUEUE_LINK:
            linkType = "JMS Queue";
            break;
        case JMS_TOPIC_LINK:
            linkType = "JMS Topic";
        }

        // get connection type as String
        switch(m_connType)
        {
        // A connection type other than 1 or 2 is shown as an empty string.
        case 1:
            connType = "JDBC OCI";
            break;
        case 2:
            connType = "JDBC Thin";
        }


        // build list of link parameters as array
        params = new Object[] {
            MgwUtil.nvl(getName(), ""),
            linkType,
            MgwUtil.nvl(getDatabase(), ""),
            MgwUtil.nvl(getUser(),  ""),
            connType,
            String.valueOf(getConns()),
            MgwUtil.nvl(getInboundLogQ(), ""),
            MgwUtil.nvl(getOutboundLogQ(), ""),
        };

        // message codes: 32 = alter link header, 31 = link header, 33 = properties
        hdrCode = alterLink ? 32 : 31;

        // Message 33 is a format whose placeholders {0} to {7} take the array above in order:
        // name, link type, database, user, connection type, connections, inbound log queue,
        // outbound log queue. Reorder both together. nvl turns null values into "" so they don't
        // print as "null".
        body = logger.getMsg(33);

        sbuf = new StringBuffer(500);
        // The output is the header message, which gets "AQ" as its argument, then a newline, then
        // the formatted properties. 500 is only the starting capacity.
        sbuf.append(logger.getMsg(hdrCode, "AQ")).append("\n").append(MessageFormat.format(body, params));

        return sbuf.toString();
    }



    /**
     * Get database for AQ link (TNSNAMES entry or JDBC URL); may be null.
     */
    public String getDatabase()
    {
        return m_database;
    }

    /**
     * Get database connection type of AQ link.
     *   1 => JDBC OCI; 2 => JDBC Thin
     */
    public int getConnType()
    {
        return m_connType;
    }

    /**
     * Get AQ link type.
     *   1 => native (default); 2 => JMS Universal; 3 => JMS Queue; 4 => JMS TOPIC
     */
    public int getLinkType()
    {
        return m_linkType;
    }



    // **** Other Miscellaneous Methods ****

    /**
     * return shared OCI Pool Holder.
     */
    public OCIPoolHolder getOCIPoolHolder()
    {
        return m_ociPoolHolder;
    }

    /**
     * Return whether the log queue is a topic.
     */
    public boolean isLogTopic()
    {
        return m_logTopic;
    }



    /**
     * Return whether this is a foreign link.
     */
    public boolean isForeignLink()
    {
        return m_foreignLink;
    }


    /**
     * Return property identifying whether using JMS API.
     * Applies to JMS_UNIVERSAL_LINK, JMS_QUEUE_LINK
     * and JMS_TOPIC_LINK.
     */
    public boolean isJMSLink()
    {
        // This reads m_linkType as it is now, so the constructors must set the type before calling
        // it.
        return (JMS_UNIVERSAL_LINK == m_linkType ||
                JMS_QUEUE_LINK == m_linkType ||
                JMS_TOPIC_LINK == m_linkType);
    }


    /**
     * Set whether this is a foreign link.
     */
    public void setForeignLink(boolean isForeign)
    {
        m_foreignLink = isForeign;
    }



    /**
     * This overwrites fields inherited from the superclass after super() has set them. Only the
     * local constructor calls it.
     */
    private void initJmsLinkParams()
    {
        // use JMS specific link name, inbound and outbound log queues
        link_guid = AQ_JMS_LINK_NAME;
        link_name = AQ_JMS_LINK_NAME;
        link_inboundLogQ  = AQ_JMS_INBOUND_LOGQ_NAME;
        link_outboundLogQ = AQ_JMS_OUTBOUND_LOGQ_NAME;
    }




    // Attributes
    private String m_database;          // database (TNSNAMES entry or JDBC URL)
    private int    m_connType;          // JDBC connection type (1 = OCI; 2 = Thin)
    private int    m_linkType;          // link type (native, JMS_UNIVERSAL, JMS_QUEUE, JMS_TOPIC)
    private boolean m_foreignLink = false;  // foreign link
    private boolean m_logTopic = false;     // log queue is topic (pub/sub)
    /**
     * This is null for foreign links; only the local constructor sets it.
     */
    private OCIPoolHolder m_ociPoolHolder;  // hold OCI/JDBC Connection Pools
}



// end oracle/mgw/drivers/aq/AQLinkParamsNFactory.java

package oracle.mgw.drivers.aq.jms;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jms.AQjmsFactory;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.JmsConnection;
import oracle.mgw.drivers.aq.AQConnectionMgr;
import oracle.mgw.drivers.aq.AQLinkParamsNFactory;

/**
 * Builds AQ JMS connections for one link. The factory kind (queue, topic or universal) is fixed at
 * construction, and every connection made from it uses that kind.
 */
public class AQJmsConnectionFactory {

    public static final String MGW_JMS_CLIENT_ID = "MGW_JMS_CLIENT";
    public static final String FOREIGN_CLIENT_ID_PREFIX = "MGW_Client_";
    public static final boolean J2EE_COMPLIANT = true;

    private Trace m_tracer;
    private int m_jmsConnType;
    private ConnectionFactory m_connFactory;
    private String m_username;
    private String m_password;
    private boolean m_foreignAQ;
    private String m_linkName;

    public AQJmsConnectionFactory(AQLinkParamsNFactory params,
                                  OracleDataSource dataSource,
                                  Trace tracer) throws GatewayException {
        m_tracer     = tracer;
        m_linkName   = params.getName();
        m_username   = params.getUser();
        m_password   = params.getPassword();
        // This must match the kind of m_connFactory, because createConnection casts the factory by
        // this value. createConnectionFactory derives the same value from the same params, so the
        // two agree.
        m_jmsConnType = getJmsConnectionType(params);
        m_foreignAQ = params.isForeignLink();
        m_connFactory = createConnectionFactory(params, dataSource);
    }

    /**
     * @return JmsConnection
     * @throws GatewayException - if a connection cannot be created
     */
    public JmsConnection createConnection() throws GatewayException {
        JmsConnection jmsConn = null;
        try {
           if (m_tracer.isLevel(MgwLog.TRACE_LITE))
                 m_tracer.trace("creating JMS Connection", MgwLog.TRACE_LITE);
           Connection conn = getConnection(m_jmsConnType, m_connFactory,
                                           m_username, m_password);
           if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
               m_tracer.trace("created JMS Connection: " + conn, MgwLog.TRACE_DEBUG);
           // JMS accepts a client ID only right after the connection is created, before any other
           // use. So this must run before the connection is wrapped or handed out.
           initConnection(conn);
           jmsConn = new JmsConnection(conn, m_jmsConnType, m_tracer);
        } catch (JMSException jmsE) {
           // Only JMS failures are wrapped here, tagged with the link name. A GatewayException
           // from initConnection passes through unchanged.
           throw MgwUtil.GatewayException(jmsE, 1005, m_linkName);
        }
        return jmsConn;
    }

    /**
     *
     * @param conn -the JMS Connection to initialize.
     * @throws GatewayException - if the connection could not be properly initialized.
     */
    protected void initConnection(Connection conn) throws GatewayException {
        if (null == conn)
            throw MgwUtil.GatewayException(null, 201,
                                           "JMS Connection is NULL");
        try {
            clientID();
            m_tracer.trace("setting JMS ClientID: " + clientID(), MgwLog.TRACE_DEBUG);
            conn.setClientID(clientID());
        } catch (JMSException jmsE) {
           // The connection is not handed out, so it is closed here.
           try { conn.close(); } catch (JMSException e) {}
           throw MgwUtil.GatewayException(jmsE, 1000, jmsE.getErrorCode());
        }
    }

    /**
     * Foreign links get the link name appended, e.g. link "L1" gives "MGW_Client_L1". Every
     * non-foreign link uses the same fixed ID.
     */
    protected String clientID() {
        if (m_foreignAQ)
          return (FOREIGN_CLIENT_ID_PREFIX + m_linkName);
        else
          return MGW_JMS_CLIENT_ID;
    }

    protected ConnectionFactory createConnectionFactory(AQLinkParamsNFactory linkParams,
                                                        OracleDataSource dataSource)
                throws GatewayException {
        ConnectionFactory factory = null;
        boolean j2eeCompliant = J2EE_COMPLIANT;
        int jmsConnType = getJmsConnectionType(linkParams);
        try {
            // Without a data source, a JDBC URL is built from the link's connection type and
            // database. info stays null, so no extra connection properties are passed.
            if (null == dataSource) {
               String url = null;
               Properties info = null;
               url = AQConnectionMgr.getConnectionURL(linkParams.getConnType(),
                                                      linkParams.getDatabase());
               factory = getConnectionFactory(jmsConnType, url, info, j2eeCompliant);
            } else
               factory = getConnectionFactory(jmsConnType, dataSource, j2eeCompliant);
        } catch (JMSException jmsE) {
           throw MgwUtil.GatewayException(jmsE, 1000, jmsE.getErrorCode());
        }
        return factory;
    }

    /**
     * Maps the link type to a JMS connection type:
     * 0 for queue, 1 for topic, 2 for a universal connection.
     */
    public static int getJmsConnectionType(AQLinkParamsNFactory params) {
        int jmsType = -1;
        int linkType = params.getLinkType();
        // Link type 3 maps to a queue connection and 4 to a topic connection. Any other value,
        // including unknown ones, gets a universal connection.
        if (AQLinkParamsNFactory.JMS_QUEUE_LINK == linkType) {
            jmsType = JmsConnection.JMS_QUEUE_TYPE;
        } else if (AQLinkParamsNFactory.JMS_TOPIC_LINK == linkType) {
            jmsType = JmsConnection.JMS_TOPIC_TYPE;
        } else
            jmsType = JmsConnection.JMS_UNIVERSAL_TYPE;
        return jmsType;
    }

    /**
     * Gets a JMS connection factory for the given JMS connection type.
     *
     * @param jmsConnType - JMS connection type.
     * @param url        - JDBC connection URL to the database
     * @param info       - other connection properties
     * @param j2eeCompliant - if JMS connection should be J2EE compliant.
     * @return ConnectionFactory
     * @throws JMSException
     */
     public static ConnectionFactory getConnectionFactory(int jmsConnType, String url,
                                                      Properties info, boolean j2eeCompliant)
       throws JMSException {
       ConnectionFactory factory = null;
       // Every value other than 0 and 1 falls to the universal factory, matching
       // getJmsConnectionType.
       switch (jmsConnType) {
         case JmsConnection.JMS_QUEUE_TYPE:
              factory = AQjmsFactory.getQueueConnectionFactory(url, info, j2eeCompliant);
              break;
         case JmsConnection.JMS_TOPIC_TYPE:
              factory = AQjmsFactory.getTopicConnectionFactory(url, info, j2eeCompliant);
              break;
         default:
              factory = AQjmsFactory.getConnectionFactory(url, info, j2eeCompliant);
       }
       return factory;
     }

    /**
     * To get connection factory if a dataSource has been specified.
     *
     * @param jmsConnType - JMS connection type.
     * @param dataSource  - data source to use.
     * @param j2eeCompliant - if JMS connection should be J2EE compliant.
     */
     public static ConnectionFactory getConnectionFactory(int jmsConnType, OracleDataSource dataSource,
                                                          boolean j2eeCompliant)
       throws JMSException {
       ConnectionFactory factory = null;
       switch (jmsConnType) {
         case JmsConnection.JMS_QUEUE_TYPE:
              factory = AQjmsFactory.getQueueConnectionFactory(dataSource, j2eeCompliant);
              break;
         case JmsConnection.JMS_TOPIC_TYPE:
              factory = AQjmsFactory.getTopicConnectionFactory(dataSource, j2eeCompliant);
              break;
         default:
              factory = AQjmsFactory.getConnectionFactory(dataSource, j2eeCompliant);
       }
       return factory;
     }

    /**
     * Gets a JMS connection for the given JMS connection type.
     *
     *
     * @param jmsConnType - JMS connection type.
     * @param factory - must be the connection factory for the JMS connection type.
     * @return Connection
     * @throws JMSException
     */
    public static Connection getConnection(int jmsConnType,
                                           ConnectionFactory factory,
                                           String username, String password)
            throws JMSException {
        Connection conn = null;
        // The factory must be of the matching kind: type 0 needs a QueueConnectionFactory and type
        // 1 a TopicConnectionFactory, or the cast throws ClassCastException.
        switch (jmsConnType) {
            case JmsConnection.JMS_QUEUE_TYPE:
                   conn = ((QueueConnectionFactory)factory).createQueueConnection(username, password);
                   break;
            case JmsConnection.JMS_TOPIC_TYPE:
                   conn = ((TopicConnectionFactory)factory).createTopicConnection(username, password);
                   break;
            default:
                   conn = factory.createConnection(username, password);
        }
        return conn;
    }
}

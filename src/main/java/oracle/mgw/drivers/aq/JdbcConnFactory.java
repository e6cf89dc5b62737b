package oracle.mgw.drivers.aq;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;

/**
 * JDBC Connection Factory.
 * <p>
 * Provides a lightweight JDBC connection manager.
 * Without a data source, a JDBC database connection is retrieved using
 * static methods on the AQConnectionMgr class.  No explicit DB connection
 * re-use and/or connection pooling is performed.  Each time getConnection()
 * is called, a new JDBC database connection is requested.
 * <p>
 * The JdbcConnFactory can use an OracleDataSource instance if specified
 * at initialization.  When initializing with an OracleDataSource
 * instance, connections are derived from the OracleDataSource.
 * In this case the connection properties of the parameterized
 * constructor are not used.
 * <p>
 * Note that synchronization is used for getConnection() and close() methods.
 * <p>
 */

public class JdbcConnFactory 
{
    /**
     * Constructor
     */
    public JdbcConnFactory(int connType, String database, String username, 
                           String password, Trace tracer)
    {
        m_tracer = tracer;
        m_dataSource = null;
        m_connType = connType;
        m_database = database;
        m_username = username;
        m_password = password;
    }


    /**
     * Constructor
     */
    public JdbcConnFactory(OracleDataSource dataSource, Trace tracer)
    {
        m_tracer = tracer;
        // With a data source the connection properties stay at their defaults. getConnection never
        // reads them while m_dataSource is non-null.
        m_dataSource = dataSource;
    }


    /**
     * Get JDBC Connection.
     */
    public synchronized Connection getConnection() throws GatewayException
    {
        // The method is synchronized, so connection requests through one factory are made one at a
        // time.
        if (m_tracer.isLevel(MgwLog.TRACE_LITE))
            m_tracer.trace("creating database connection", MgwLog.TRACE_LITE);

        Connection conn = null;

        if (null != m_dataSource)
            conn = getConnection_ODS();
        else
            conn = getConnection_ConnMgr();

        // Every connection, from either source, passes through initConnection, so auto-commit is
        // always off when it is returned.
        initConnection(conn);

        if (m_tracer.isLevel(MgwLog.TRACE_DEBUG))
            m_tracer.trace(new StringBuffer().append("JdbcConnFactory: created connection: ").
                           append(conn).toString(), MgwLog.TRACE_DEBUG);

        return conn;
    }



    /**
     * close and free an allocated resources.
     */
    public synchronized void close() throws GatewayException
    {
    }



    // *** JDBC Connection Factory Methods ***

    // create JDBC Connection using OracleDataSource instance
    // - produces SQLException
    protected Connection getConnection_ODS() throws GatewayException
    {
        try
        {
            return m_dataSource.getConnection();
        }
        catch (SQLException e)
        {
            // The URL is used only in the error message. If it cannot be read, it stays null and
            // the original SQLException is still the one reported.
            String      url = null;

            // URL is only used for the error message
            try
            {
                url = m_dataSource.getURL();
            }
            catch (SQLException e2) { }
            
            throw MgwUtil.GatewayException(e, 241,
                                           String.valueOf(e.getErrorCode()), url);
        }
    }



    // create JDBC Connection; see AQConnectionMgr
    // - throws GatewayException
    protected Connection getConnection_ConnMgr() throws GatewayException
    {
        return AQConnectionMgr.getConnection(m_connType, m_database, m_username, m_password);
    }


    // apply init Connection parameters
    // - throw GatewayException
    protected void initConnection(Connection conn) throws GatewayException
    {
        // A null connection from either source is reported as error 201 instead of failing later.
        if (null == conn)
            throw MgwUtil.GatewayException(null, 201, "JDBC Connection is NULL");

        try
        {
            // With auto-commit off, work is committed only through an explicit commit or rollback,
            // such as AQOPHandle.commit().
            conn.setAutoCommit(false);
        }
        catch (SQLException e)
        {
            throw MgwUtil.GatewayException(e, 243, String.valueOf(e.getErrorCode()));
        }
    }



    // Attributes
    private Trace       m_tracer;
    private OracleDataSource m_dataSource;  // optional ODS

    // connection datasource properties - required unless m_dataSource != null
    private int    m_connType;         // DB Connection type
    private String m_database;         // The connection database
    private String m_username;         // The connection username
    private String m_password;         // The connection password

}



// end oracle/mgw/drivers/aq/JdbcConnFactory.java

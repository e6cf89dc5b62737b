package oracle.mgw.drivers.aq;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;

import oracle.jdbc.OracleConnection;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.BaseOPHandle;
import oracle.mgw.drivers.OPHandlePool;

/**
 * Operation Handle - wraps the JDBC connection used for AQ
 * message producers and consumers.
 *
 */
public class AQOPHandle extends BaseOPHandle
{
    // **** Constants ****

    private static final int TRACE_EVENT = 4;    // event trace level
    /**
     * -1 marks "never set", so the first call with a size of 0 or more always reaches the driver.
     */
    private static final int CACHE_SIZE_NOT_SET = -1;  // to detect when statement cache size isn't set


    // **** Constructors ****


    /**
     * Construct an AQ OPHandle.
     */
    public AQOPHandle(Connection conn, String link, Trace tracer) throws GatewayException
    {
        super(tracer, link);

        initInstance(conn);
    }


    /**
     * Construct an AQ OPHandle with a pool.
     */
    public AQOPHandle(Connection conn, String link, OPHandlePool pool, Trace tracer)
        throws GatewayException
    {
        // A pooled handle is identified by the pool's id rather than by the link name.
        super(tracer, pool.getPoolId(), pool);

        initInstance(conn);
    }



    // initialize AQOPHandle instance
    private void initInstance(Connection conn) throws GatewayException
    {
        // DIAGNOSTIC: output the OPHandle value
        if (getTracer().isEventLevel(0, TRACE_EVENT))
            getTracer().trace(MgwUtil.format("creating OPHandle: {0}; connection: {1}", toString(),
                             conn.toString()), 0);

        m_connection = conn;
        m_stmtCacheSize = CACHE_SIZE_NOT_SET;
    }



    // **** Connection Methods ****


    /**
     * Close the connection and release resources.
     */
    public void close() throws GatewayException
    {
        // A second close() returns here, so closing more than once is harmless.
        if (isClosed()) return;

        // DIAGNOSTIC: output the OPHandle value
        if (getTracer().isEventLevel(0, TRACE_EVENT))
        {
            getTracer().trace(  MgwUtil.format("closing OPHandle: {0}; connection: {1}",
                                    toString(), m_connection.toString()),
                                0);
        }

        // The handle is marked closed before cleanup. If a later step throws, it still reports
        // closed and later close() calls return early.
        setClosed();

        // ensure rollback prior to closing connection
        try
        {
            // Pending work is rolled back explicitly, because JDBC leaves the handling of an open
            // transaction on close() to the driver.
            if (null != m_connection)
                m_connection.rollback();
        }
        catch (SQLException e)
        {
            getTracer().trace(new StringBuffer().append("rollback during close failed; SQL error: ").
                              append(e.getErrorCode()).toString(), e, 0);

            // NOTE: do not throw exception here; best effort cleanup
        }


        // close all open message producers...
        Enumeration en = m_producers.elements();
        // Producers and consumers are destroyed while the connection is still open, and before it
        // is closed.
        while (en.hasMoreElements())
            destroyProducer((AQMsgProducer)en.nextElement());
        m_producers.clear();


        // close all open message consumers...
        en = m_consumers.elements();
        while (en.hasMoreElements())
            destroyConsumer((AQMsgConsumer)en.nextElement());
        m_consumers.clear();


        // *** CLOSE THE DATABASE CONNECTION ***
        if (null != m_connection)
        {
            try
            {
                m_connection.close();
            }
            catch (SQLException e)
            {
                if (getTracer().isLevel(MgwLog.TRACE_DEBUG))
                    getTracer().trace(new StringBuffer().append("close failed; SQL error: ").
                                      append(e.getErrorCode()).toString(), e, MgwLog.TRACE_DEBUG);
 
                // The handle was already marked closed above, so a failure here still leaves it
                // closed.
                throw MgwUtil.GatewayException(e, 242, // unexpected SQL failure
                                               String.valueOf(e.getErrorCode()));
            }
        }

        m_connection = null;
        // The cache size is reset so that a later setImplicitStmtCache call on a new connection
        // cannot be skipped by the equality check.
        m_stmtCacheSize = CACHE_SIZE_NOT_SET;

        // DIAGNOSTIC: OPHandle closed
        if (getTracer().isEventLevel(MgwLog.TRACE_DEBUG, TRACE_EVENT))
            getTracer().trace(new StringBuffer().append("closed OPHandle: ").append(toString()).toString(),
                              MgwLog.TRACE_DEBUG);

    }



    /**
     * Check if connected.
     */
    public boolean isConnected()
    {
        // This returns false for a null connection, a closed connection, or when isClosed() itself
        // fails. That failure is traced, not thrown.
        boolean connected = false;

        if (null != m_connection)
        {
            try
            {
                if (!m_connection.isClosed())   // JDBC: Connection isClosed()
                    connected = true;
            }
            catch (SQLException e)
            {
            getTracer().trace(new StringBuffer().append("Connection.isClosed failed; SQL error: ").
                              append(e.getErrorCode()).toString(), e, 0);
            }
        }

        return connected;
    }


    /**
     * Commit pending send/receive transactions.
     */
    public void commit() throws GatewayException
    {
        // After close() the connection is null, so committing a closed handle raises error 201.
        if (null == m_connection)
            throw MgwUtil.GatewayException(null, 201,
                                           "no connection established");

        try
        {
            m_connection.commit();  // JDBC: Connection commit()
        }
        catch (SQLException e)
        {
            if (getTracer().isLevel(MgwLog.TRACE_DEBUG))
                getTracer().trace(new StringBuffer().append("Connection.commit failed; SQL error: ").
                                  append(e.getErrorCode()).toString(), e, MgwLog.TRACE_DEBUG);


            throw MgwUtil.GatewayException(e, 215);
        }
    }



    /**
     * Rollback pending send/receive transactions.
     */
    public void rollback() throws GatewayException
    {
        // As with commit, a closed handle raises error 201 here.
        if (null == m_connection)
            throw MgwUtil.GatewayException(null, 201,
                                           "no connection established");

        try
        {
            m_connection.rollback();  // JDBC: Connection rollback
        }
        catch (SQLException e)
        {
            if (getTracer().isLevel(MgwLog.TRACE_DEBUG))
                getTracer().trace(new StringBuffer().append("Connection.rollback failed; SQL error: ").
                                  append(e.getErrorCode()).toString(), e, MgwLog.TRACE_DEBUG);


            throw MgwUtil.GatewayException(e, 216);
        }
    }



    // **** Get Accessors ****


    /**
     * Get JDBC Connection associated w/ this handle.
     */
    public Connection getConnection()
    {
        return m_connection;
    }



    /**
     * Set implicit statement caching for DB connection.
     *
     * Sets 'implicitCachingEnabled' and 'statementCacheSize' attributes
     * on underlying Oracle JDBC connection.
     *
     * NOTE: Applies to JDBC Oracle Connection implementation.
     */
    public void setImplicitStmtCache(int cacheSize) throws GatewayException
    {
        // test if set required
        if (m_stmtCacheSize == cacheSize)
            return;

        if (null == m_connection)
            throw MgwUtil.GatewayException(null, 201,
                                           "no connection established");
        try
        {
            // A connection that isn't an OracleConnection raises ClassCastException, which the
            // SQLException handler below does not catch.
            OracleConnection oconn = (OracleConnection)m_connection;

            // A size of zero or less disables implicit caching and sets the driver size to 0. For
            // example, -5 and 0 both disable it.
            if (cacheSize > 0)
            {
                oconn.setImplicitCachingEnabled(true);
                oconn.setStatementCacheSize(cacheSize);
            }
            else
            {
                oconn.setImplicitCachingEnabled(false);
                oconn.setStatementCacheSize(0);
            }

            // The size is recorded only after both driver calls succeed, so a failed attempt is
            // retried on the next call.
            m_stmtCacheSize = cacheSize;

            // DIAGNOSTIC: output statement cache size
            if (getTracer().isEventLevel(0, TRACE_EVENT))
                getTracer().trace(new StringBuffer().append("statement cache size: ").append(cacheSize).
                                toString(), 0);
        }
        catch (SQLException e)
        {
            if (getTracer().isLevel(MgwLog.TRACE_DEBUG))
                getTracer().trace(new StringBuffer().append("set implicit caching failed; SQL error: ").
                                  append(e.getErrorCode()).toString(), e, MgwLog.TRACE_DEBUG);

            throw MgwUtil.GatewayException(e, 243,
                                           String.valueOf(e.getErrorCode()));
        }
    }



    // **** BaseOPHandle factory methods for producer/consumer classes ****

    /**
     * Destroy an AQMsgConsumer.
     *
     * Parameters:
     *   consumer - AQ message consumer
     * Throws:
     *   GatewayException
     */
    protected void destroyConsumer(MsgConsumer consumer) throws GatewayException
    {
        // A null consumer is ignored.
        if (null != consumer)
            ((AQMsgConsumer)consumer).destroy();
    }



    /**
     * Destroy an AQMsgProducer.
     *
     * Parameters:
     *   producer - AQ message producer
     * Throws:
     *   GatewayException
     */
    protected void destroyProducer(MsgProducer producer) throws GatewayException
    {
        // A null producer is ignored.
        if (null != producer)
            ((AQMsgProducer)producer).destroy();
    }


    // Attributes
    private Connection m_connection;  // the JDBC Connection associated w/ this handle
    private int m_stmtCacheSize;      // statement cache size set for connection
}



// end oracle/mgw/drivers/aq/AQOPHandle.java

/*
 * Holds one MQ queue manager connection and the producers and consumers that use it. The
 * constructor connects with a property table, usually one built by setConnectionProps, and
 * producers open their queues through getQueueManager. commit and backout apply to every syncpoint
 * put or get made on this connection. close marks the handle closed, backs out pending work,
 * destroys the registered producers and consumers held in the inherited maps, and then
 * disconnects, in that order.
 */
package oracle.mgw.drivers.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQReceiveExit;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.MQSendExit;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.BaseOPHandle;
import oracle.mgw.drivers.OPHandlePool;

/**
  * OPHandle class
  * This class wraps a single MQQueueManager session.
  */
public class MQOPHandle extends BaseOPHandle
{
  private MQQueueManager m_qmgr;
  private String         m_qmgrName;


  MQOPHandle(String qmgr,
              Hashtable connProps, String id, OPHandlePool pool)
    throws GatewayException
  {
    // The tracer is created in the super call so that creation can be traced before connecting.
    // Only the channel, port and user are traced, never the password.
    super(new Trace(MgwLog.getMgwLogger(), MQLink.COMPONENT,
                    "MQD", id), id, pool);
    try
    {
      if (getTracer().isEventLevel(0, OPHandlePool.TRACE_EVENT))
        getTracer().trace("Creating MQOPHandle: " + this.toString(), 0);

      if (connProps != null && getTracer().isEventLevel(MgwLog.TRACE_LITE, OPHandlePool.TRACE_EVENT))
      {
        getTracer().trace(getFacility(),
                          "MQOPHandle -- QMGR = " + qmgr +
                          ", channel = " + connProps.get("channel") +
                          ", port = " + connProps.get("port") +
                          ", userID = " + connProps.get("userID"), MgwLog.TRACE_LITE);
      }
      m_qmgrName = qmgr;
      // Connects immediately; any MQException becomes a GatewayException with code 800 naming the
      // queue manager.
      m_qmgr = new MQQueueManager(qmgr, connProps);
    }
    catch (MQException e)
    {
      throw MgwUtil.GatewayException(e, 800, qmgr);
    }
  }


  /**
   * Returns the live connection that MQMsgProducer.init uses to open queues.
   */
  MQQueueManager getQueueManager() { return m_qmgr; }

  /**
   * The cast assumes this handle only hands out MQ consumers.
   */
  protected void destroyConsumer(MsgConsumer consumer) throws GatewayException
  {
    ((MQMsgConsumer)consumer).destroy();
  }

  protected void destroyProducer(MsgProducer producer) throws GatewayException
  {
    ((MQMsgProducer)producer).destroy();
  }


  /*
   * commit all pending MQ transactions
   */
  public void commit() throws GatewayException
  {
    // Commits the connection's whole unit of work, covering every producer and consumer on this
    // handle.
    try { m_qmgr.commit(); }
    catch ( MQException me ) 
    { throw MgwUtil.GatewayException(me, 215); }
  }


  /*
    * rollback all pending MQ transactions
    */
  public void rollback() throws GatewayException
  {
    try { m_qmgr.backout(); }
    catch ( MQException me ) 
    { throw MgwUtil.GatewayException(me, 216); }
  }


  /*
    * close this handle. This will perform a MQ disconnect
    * operation. If there are pending transactions, these
    * will be rolled back.
    */
  public void close() throws GatewayException
  {
    // Backout errors are logged, not thrown, so cleanup and disconnect still run.
    if (getTracer().isEventLevel(0, OPHandlePool.TRACE_EVENT))
      getTracer().trace("Closing MQOPHandle: " + this.toString(), 0);

    setClosed();

    try { rollback(); }
    catch (GatewayException ge)
    {
      if (getLogger() != null)
        getLogger().exception(getFacility(), ge);
    }

    // Entries are removed as they are destroyed. A single try covers both loops, so one failing
    // destroy skips the remaining producers and all consumers, and only gets logged.
    try {
      for (Enumeration e = m_producers.keys(); e.hasMoreElements(); )
      {
        MQMsgProducer prod = (MQMsgProducer)m_producers.remove(e.nextElement());
        prod.destroy();
      }
      for (Enumeration e = m_consumers.keys(); e.hasMoreElements(); )
      {
        MQMsgConsumer cons = (MQMsgConsumer)m_consumers.remove(e.nextElement());
        cons.destroy();
      }
    }
    catch (GatewayException ge)
    {
      if (getLogger() != null)
        getLogger().exception(getFacility(), ge);
    }

    // If MQ is currently connected perform a disconnect
    if (isConnected())
    {
      try { m_qmgr.disconnect(); }
      catch (MQException me)
      {
        throw MgwUtil.GatewayException(me, 801, m_qmgrName);
      }
    }

    if (getTracer().isEventLevel(MgwLog.TRACE_LITE, OPHandlePool.TRACE_EVENT))
      getTracer().trace("Closed MQOPHandle: " + this.toString(), MgwLog.TRACE_LITE);
  }


  /**
    * This method tells us if the MQOPHandle is connected.
    *
    * @returns <code>boolean</code> indicating if this MQOPHandle is connected.
    */
  public boolean isConnected()
  {
    // Reports the state of the underlying MQQueueManager rather than the closed flag set by close.
    return m_qmgr.isConnected();
  }



  //
  // ========== static methods and members ==========
  //

  /**
    * this method returns a Hashtable suitable for use with
    * an MQQueueManager constructor.
    */
  static Hashtable setConnectionProps(MQLinkParamsNFactory params, 
                                      Object createHandleSyncObj)  
    throws GatewayException
  {
    // Builds the property table for the MQQueueManager constructor. A configured host selects
    // client transport, and no host selects bindings transport.
    Hashtable connProps = new Hashtable(12);
    // Clears the static exception log stream of the MQ classes before any connection is made.
    MQException.log = null;

    // used only if exits supplied
    MQSendExit     sendExitObj = null;
    MQReceiveExit  receiveExitObj = null;  
    MQSecurityExit securityExitObj = null;

    // Building the table is serialized on the caller's lock object, and that includes
    // instantiating the exit classes.
    synchronized(createHandleSyncObj)
    {
      // a host means client mode, otherwise bindings mode
      if (params.getHost() != null)
      {
        connProps.put("transport", "MQSeries Client");
        connProps.put("hostname", params.getHost());
        // Client mode requires a channel and fails with code 802 without one. Port defaults to
        // 1414 and CCSID to 819; user and password are added only when given.
        if (params.getChannel() == null)
          throw MgwUtil.GatewayException(null, 802);
        connProps.put("channel", params.getChannel());
        if (params.getPort() != null)
          connProps.put("port", params.getPort());
        else
          connProps.put("port", new Integer(1414));
        if (params.getUser() != null)
          connProps.put("userID", params.getUser());
        if (params.getPassword() != null)
          connProps.put("password", params.getPassword());
        if (params.getCcsid() != null)
          connProps.put("CCSID", params.getCcsid());
        else
          connProps.put("CCSID", new Integer(819)); // default CCSID

        // optional exits
        if (params.getSendExit() != null)
        {
          // Each exit object is created from its configured value, and the cast fails if it is not
          // the matching MQ exit type.
          sendExitObj = (MQSendExit) 
            MgwUtil.getObjInstance(params.getSendExit());
          connProps.put("sendExit", sendExitObj);
        }
        if (params.getReceiveExit() != null)
        {
          receiveExitObj = (MQReceiveExit)
            MgwUtil.getObjInstance(params.getReceiveExit());
          connProps.put("receiveExit", receiveExitObj);
        }
        if (params.getSecurityExit() != null)
        {
          securityExitObj = (MQSecurityExit)
            MgwUtil.getObjInstance(params.getSecurityExit());
          connProps.put("securityExit", securityExitObj);
        }
      }
      else
        connProps.put("transport", "MQSeries Bindings");
    }
    return connProps;
  }


  /**
   * Traces the key of each registered producer under this handle's id.
   */
  void dumpProducers(int loglevel)
  {
    getLogger().trace(getFacility(), "Producers: ", getId(), loglevel, getComponent());
    for (Enumeration e = m_producers.keys(); e.hasMoreElements(); )
    {
      getLogger().trace(getFacility(), "  "+e.nextElement().toString(), getId(), loglevel, getComponent());
    }
  }

  /**
   * Same as dumpProducers, for the consumer map.
   */
  void dumpConsumers(int loglevel)
  {
    getLogger().trace(getFacility(), "Consumers: ", getId(), loglevel, getComponent());
    for (Enumeration e = m_consumers.keys(); e.hasMoreElements(); )
    {
      getLogger().trace(getFacility(), "  "+e.nextElement().toString(), getId(), loglevel, getComponent());
    }
  }



}

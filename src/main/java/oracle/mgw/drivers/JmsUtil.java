package oracle.mgw.drivers;

import oracle.mgw.common.DestData;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;

/**
* Utility functions for JMS
*/
public class JmsUtil
{

  /**
   * Builds a MessageSelector for a JMS_PROPERTY with JobId. 
   * Returns "MGW_PROP_JOBID = '<jobId>'"
   */
  public static String buildSelector_JobId( String jobId )
  {
    // A null jobId gives a null selector, not an empty one. Example: jobId a'b gives
    // MGW_PROP_JOBID = 'a''b'.
    String selector = null;
    if ( null != jobId )
    {
      // single quotes are doubled inside a selector string literal
      selector = 
        new StringBuffer( 200 )
          .append( "MGW_PROP_JOBID" )
          .append( " = '" )
          .append( jobId.replace( "'", "''" ) )
          .append( "'" )
          .toString();
    }
    return selector;
  }


  /**
   * Builds a MessageSelector for JMSMessageID.
   * Returns: "JMSMessageID = '<msgId>'"
   */
  public static String buildSelector_MessageID( String msgId )
  {
    // A null msgId gives a null selector. Example: id x'y gives JMSMessageID = 'x''y'.
    String selector = null;
    if ( null != msgId )
    {
      // single quotes are doubled inside a selector string literal
      selector = 
        new StringBuffer( 200 )
          .append( "JMSMessageID" )
          .append( " = '" )
          .append( msgId.replace( "'", "''" ) )
          .append( "'" )
          .toString();
    }
    return selector;
  }


  /**
   * Builds a MessageSelector for JMSMessageID.
   * Returns: "JMSMessageID = '<msgId>'"
   */
  public static String buildSelector_MessageID( MessageID msgId )
  {
    // A null MessageID returns null, the same as the String overload does for a null string.
    if ( null == msgId )
      return null;
      
    return buildSelector_MessageID( msgId.getIDAsString() );
  }


  /**
   * Casts OPHandle to JmsSession
   * @return null if obj is null, JmsSession, or throw GatewayException
   */
  public static JmsSession castJms( OPHandle obj ) 
    throws GatewayException
  {
    // Null passes through unchanged. Any other type fails with error 204, naming the declared and
    // the expected type. The castJms overloads below follow the same rule.
    if ( null == obj )
      return null;
      
    if ( !( obj instanceof JmsSession ) )
      throw MgwUtil.GatewayException( null, 204,
                                      "OPHandle", "JmsSession" );

    return (JmsSession) obj;
  }


  /**
   * Casts DestData to JmsDestData
   * @return null if obj is null, JmsDestData, or throw GatewayException
   */
  public static JmsDestData castJms( DestData obj )
    throws GatewayException
  {
    if ( null == obj )
      return null;
      
    if ( ! (obj instanceof JmsDestData ) )
      throw MgwUtil.GatewayException( null, 204,
                                      "DestData", "JmsDestData" );
      
    return (JmsDestData) obj;
  }



  /**
   * Casts MsgProducer to JmsProducer
   * @return null if obj is null, JmsProducer, or throw GatewayException
   */
  public static JmsProducer castJms( MsgProducer obj ) 
    throws GatewayException
  {
    if ( null == obj )
      return null;
      
    if ( !( obj instanceof JmsProducer ) )
      throw MgwUtil.GatewayException( null, 204,
                                      "MsgProducer", "JmsProducer" );

    return (JmsProducer) obj;
  }


  /**
   * Casts MsgConsumer to JmsConsumer
   * @return null, JmsConsumer or throw GatewayException if obj is not castable 
   */
  public static JmsConsumer castJms( MsgConsumer obj )
    throws GatewayException
  {
    if ( null == obj )
      return null;
    
    if ( !( obj instanceof JmsConsumer ) )
      throw MgwUtil.GatewayException( null, 204,
                                      "MsgConsumer", "JmsConsumer" );

    return (JmsConsumer) obj;
  }



}

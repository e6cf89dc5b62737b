/*
 * Holds a producer's parameters on top of the shared consumer/producer parameters, adding a flag
 * that marks a log producer, and renders them as a multi-line trace string.
 */
package oracle.mgw.drivers;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.MgwUtil;

/**
 * Parameters for MsgProducer.
 */
public class ProducerParams extends ConsumerProducerParams
{
  protected boolean m_isLogProducer;
  
  /**
   * Constructor
   */
  public ProducerParams( String id, DestData dest, String transformation,
                         boolean isLogProducer, Hashtable  options )
  {
    super( id, dest, transformation, options, 0 );
    m_isLogProducer = isLogProducer;
  }


  public boolean isLogProducer()   { return m_isLogProducer; }
  

  /** 
   * Checks for invalid options and/or an invalid combination of options
   *  for producer parameters.
   * @return the number of options verified
   */
  public int alterParamsCheck( Hashtable  options ) 
  {
    // No producer-specific options are checked here, so the count comes entirely from the parent
    // check.
    return super.alterParamsCheck( options );
  }



  /**
   * @return friendly multi line string with producer parameters
   */
  public String toTraceString()
  {
    // The destination must be set, because its parameters and flags are read below.
    DestData dest = getDestination();

    StringBuffer sb = new StringBuffer( 500 )
      .append( "object: " ).append( this )
      .append( "\n producerId  : " ).append( getId() )
      .append( "\n logProducer : " ).append( isLogProducer() )
      .append( "\n destination : " ).append( dest.getDestParams().getNativeName() )
      .append( "\n isTopic     : " ).append( dest.isTopic() )
      .append( "\n isTx        : " ).append( dest.isTransactional() )
      .append( "\n transform   : " ).append( MgwUtil.nvl_empty( getTransformation() ) );

    // The bad-message lines are added only when a flag is true, so otherwise the trace ends at the
    // transform line.
    if ( testBadMsgs() )
      sb.append( "\n testBadMsgs : " ).append( testBadMsgs() );
    if ( checkBadMsgs() )
      sb.append( "\n checkBadMsgs: " ).append( checkBadMsgs() );

    return sb.toString();
  }

}

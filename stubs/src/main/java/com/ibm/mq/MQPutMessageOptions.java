/*
 * Stand-in for the MQ client class MQPutMessageOptions (the MQ client library cannot run
 * here): the options of a put to a queue of the stand-in ActiveMQ broker.
 */
package com.ibm.mq;

/**
 * Put options. Bits of options: 2 under syncpoint, 4 outside syncpoint (also when neither is
 * set).
 */
public class MQPutMessageOptions
{
  public int options;

  public MQPutMessageOptions()
  {
  }
}

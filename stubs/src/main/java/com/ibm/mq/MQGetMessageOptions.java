/*
 * Stand-in for the MQ client class MQGetMessageOptions (the MQ client library cannot run
 * here): the options of a get from a queue of the stand-in ActiveMQ broker.
 */
package com.ibm.mq;

/**
 * Get options. Bits of options: 1 wait up to waitInterval milliseconds (-1 without limit),
 * 2 under syncpoint, 4 outside syncpoint (also when neither is set), 0x10 browse from the
 * first message, 0x20 browse the next message.
 */
public class MQGetMessageOptions
{
  public int options;
  public int waitInterval;

  public MQGetMessageOptions()
  {
  }
}

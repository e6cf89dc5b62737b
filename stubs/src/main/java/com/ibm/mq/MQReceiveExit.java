/*
 * Stand-in for the MQ client interface MQReceiveExit (the MQ client library cannot run here): the
 * type a channel receive exit class named in the link option MQ_RECEIVEEXIT implements. The
 * stand-in broker has no channels, so the exit is made and handed to the queue manager, and
 * never called.
 */
package com.ibm.mq;

/**
 * A channel receive exit.
 */
public interface MQReceiveExit
{
}

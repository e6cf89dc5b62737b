/*
 * Stand-in for the MQ client interface MQSendExit (the MQ client library cannot run here): the
 * type a channel send exit class named in the link option MQ_SENDEXIT implements. The
 * stand-in broker has no channels, so the exit is made and handed to the queue manager, and
 * never called.
 */
package com.ibm.mq;

/**
 * A channel send exit.
 */
public interface MQSendExit
{
}

/*
 * Stand-in for the MQ client interface MQSecurityExit (the MQ client library cannot run here): the
 * type a channel security exit class named in the link option MQ_SECURITYEXIT implements. The
 * stand-in broker has no channels, so the exit is made and handed to the queue manager, and
 * never called.
 */
package com.ibm.mq;

/**
 * A channel security exit.
 */
public interface MQSecurityExit
{
}

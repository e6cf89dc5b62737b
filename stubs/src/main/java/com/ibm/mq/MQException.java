/*
 * Stand-in for the MQ client class MQException (the MQ client library cannot run here): the
 * failure of a stand-in MQ call over the ActiveMQ broker, with the completion and reason codes
 * the project tests.
 */
package com.ibm.mq;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * A failed MQ call. Completion code 2 is a failure, 1 a warning. The reason codes the stand-in
 * gives: 2009 connection broken, 2033 no message available, 2049 priority above 9, 2050
 * priority below -1, 2059 queue manager (broker) not available, 2085 unknown queue, 2195 any
 * other broker failure.
 */
public class MQException extends Exception
{
  /** Where each new exception is written; nothing is written while it is null. */
  public static OutputStreamWriter log;

  public int completionCode;
  public int reasonCode;

  public MQException(int completionCode, int reasonCode, String text, Throwable cause)
  {
    super("MQ completion code " + completionCode + ", reason " + reasonCode + ": " + text,
          cause);
    this.completionCode = completionCode;
    this.reasonCode = reasonCode;
    OutputStreamWriter out = log;
    if (out != null)
    {
      try
      {
        out.write(getMessage() + System.lineSeparator());
        out.flush();
      }
      catch (IOException e)
      {
        // the log is a convenience; the exception itself is what reaches the caller
      }
    }
  }

  public MQException(int completionCode, int reasonCode, String text)
  {
    this(completionCode, reasonCode, text, null);
  }
}

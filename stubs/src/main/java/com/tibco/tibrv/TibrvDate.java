/*
 * Stand-in for the Rendezvous client class TibrvDate: the data of a DATETIME field. Like the
 * real class it is a java.util.Date (millisecond precision here).
 */
package com.tibco.tibrv;

import java.util.Date;

/**
 * A point in time carried in a DATETIME field.
 */
public class TibrvDate extends Date
{
  public TibrvDate(Date date)
  {
    super(millis(date));
  }

  private static long millis(Date date)
  {
    if (date == null)
      throw new IllegalArgumentException("date is null");
    return date.getTime();
  }
}

/*
 * Stand-in support for the user tools over the stand-in broker (MqTool, RvTool and JmsTool, run
 * by stubs/mq.sh, rv.sh and jms.sh): what they share, a usage error and hex digits.
 */
package standin.broker;

/**
 * Helpers of the stand-in tools.
 */
public class ToolSupport
{
  private ToolSupport()
  {
  }

  /** Prints the usage text and ends the tool with exit code 2. */
  public static void usage(String usage)
  {
    System.err.println(usage);
    System.exit(2);
  }

  /** The bytes as hex digits, two upper-case digits a byte. */
  public static String hex(byte[] bytes)
  {
    StringBuilder hex = new StringBuilder(2 * bytes.length);
    for (int i = 0; i < bytes.length; i++)
      hex.append(String.format("%02X", bytes[i] & 0xff));
    return hex.toString();
  }

  /**
   * The bytes of hex digits (either case), two a byte.
   *
   * @throws IllegalArgumentException for an odd number of digits
   * @throws NumberFormatException for a character that is no hex digit
   */
  public static byte[] unhex(String hex)
  {
    if (hex.length() % 2 != 0)
      throw new IllegalArgumentException("odd number of hex digits: " + hex);
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return bytes;
  }
}

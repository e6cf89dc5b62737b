/*
 * Reports this component's version as fixed strings, either through the static getters or from the
 * command line.
 */
package oracle.mgw.common;

/**
 *  Gateway Component Version.
 */
public class MgwVersion
{
  private static final String m_version = "10.1.0.2";
  private static final String m_fullVersion = "10.1.0.2_20040128:1435";
  
  public static String getVersion()
  {
    return(m_version);
  }

  public static String getFullVersion()
  {
    return(m_fullVersion);
  }

  public static String[] getAll()
  {
    final String[] all = new String[]
        {
        m_fullVersion
        };
    return(all);
  }

  // only the first argument is examined
  public static void main(String[] argv)
  {
    int exitcode = 0;
    int i = 0;
    if (i < argv.length)
    {
      if (argv[i].equalsIgnoreCase("-version"))
        System.out.println(getVersion());
      else if (argv[i].equalsIgnoreCase("-fullversion"))
        System.out.println(getFullVersion());
      else
      {
        System.out.println("Unknown option: " + argv[i]);
        exitcode = 1;
      }
    }
    System.exit(exitcode);
  }
}

package oracle.mgw.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The version printed as the README prints it: MgwVersion in a JVM of its own. */
class MgwVersionTest
{
    /** Runs MgwVersion with args; answers its exit code, then what it printed. */
    private static String run(String... args) throws Exception
    {
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = MgwVersion.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        return p.waitFor() + " " + out.trim();
    }

    @Test
    void printsEachVersionAndRefusesAnUnknownOption() throws Exception
    {
        assertEquals("0 10.1.0.2", run("-version"));
        assertEquals("0 10.1.0.2_20040128:1435", run("-fullversion"));
        assertEquals("1 Unknown option: -x", run("-x"));
        assertEquals("0 ", run());
    }
}

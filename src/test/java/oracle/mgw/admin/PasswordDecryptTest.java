package oracle.mgw.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import oracle.mgw.AgentHarness;
import oracle.mgw.admin.sqlj.MgwiMsgLink;
import oracle.mgw.common.DBParams;

import org.junit.jupiter.api.Test;

/**
 * A link password stored with sys.mgw_encrypt (as the README shows) comes back decrypted, the
 * way the agent reads it at start: the key block, then the link load and decrypt_raw_as_str.
 */
class PasswordDecryptTest
{
    @Test
    void storedLinkPasswordIsReadBackDecrypted() throws Exception
    {
        AgentHarness.reset();
        String secret = "pa55 w\u00f6rd!";
        AgentHarness.sql("insert into sys.mgw$_links (link_name, link_type, max_connections,"
                         + " username, password) values ('PWLINK', 1, 1, 'u', sys.mgw_encrypt(?))",
                         secret);
        byte[] stored = (byte[]) AgentHarness.query(
            "select password from sys.mgw$_links where link_name = 'PWLINK'");

        Connection conn = AdminUtil.getJdbcConnection(
            new DBParams(AgentHarness.DATABASE, AgentHarness.USER, AgentHarness.PASSWORD, 2));
        try
        {
            MgwiMsgLink link = new MgwiMsgLink(conn).loadEntryDecryptText("PWLINK",
                                                                          AdminUtil.getKey(conn));
            assertEquals(secret, link.getMMqseriesprop().getPassword());
            assertEquals(secret, AdminUtil.decrypt(conn, stored));
        }
        finally
        {
            conn.close();
        }
    }
}

package oracle.mgw.common;

/**
 * How the agent connects to its database: connect string, user, password and connection type
 * (1 = OCI, 2 = thin).
 */
public class DBParams
{
  private String m_database;
  private String m_userName;
  private String m_password;
  private int m_connType;

  public DBParams(String database, String userName, String password, int connType)
  {
    m_database = database;
    m_userName = userName;
    m_password = password;
    m_connType = connType;
  }

  public String getDatabase()
  {
    return(m_database);
  }

  public String getUserName()
  {
    return(m_userName);
  }

  public String getPassword()
  {
    return(m_password);
  }

  public int getConnType()
  {
    return(m_connType);
  }
}

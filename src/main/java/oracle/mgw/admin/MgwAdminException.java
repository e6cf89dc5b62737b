package oracle.mgw.admin;

import oracle.mgw.common.MGWException;

/**
 * Used when exception during MGW Admin client operations
 */
public class MgwAdminException
  extends MGWException
{
  /**
   * This is the error type given by the constructors that take no error_type.
   */
  public static final int ERROR_NORMAL = 0;
  
  /* the database has been shut down */
  public static final int ERROR_DB_SHUTDOWN = 1;

  /* thrown when a non-recoverable error occurs as the admin package loops in the main event loop */
  public static final int ERROR_BROKEN_AGENT = 2;

  /* thrown to indicate that the main event loop of the admin package needs to be reset */
  public static final int ERROR_RESET = 3;
  
  /**
   * This is kept separate from the error code passed to MGWException, so one code can carry
   * different loop outcomes.
   */
  protected int m_errorType;
  
  /**
  * Constructor - with parameters
  *
  * @param err_code
  * @param reason
  * @param the_exception
  */ 
  MgwAdminException(int err_code, String reason, Throwable the_exception)
  {
    // The field is set directly here, while the error_type constructors go through setErrorType.
    super(err_code, reason, the_exception);
    m_errorType = ERROR_NORMAL;
  }

  /**
  * Constructor - with parameters
   *
   * @param err_code
   * @param reason
  */ 
  MgwAdminException(int err_code, String reason)
  {
    super(err_code, reason, null);
    m_errorType = ERROR_NORMAL;
  }

  
  /**
  * Constructor - with parameters
  *
  * @param err_code
  * @param reason
  * @param the_exception
  * @param error_type
  */ 
  MgwAdminException(int err_code, String reason, Throwable the_exception, 
                    int error_type)
  {
    super(err_code, reason, the_exception);
    // This calls the overridable setErrorType during construction, so a subclass override runs
    // before the subclass's own fields are initialised.
    setErrorType(error_type);
  }

  /**
  * Constructor - with parameters
  *
  * @param err_code
  * @param reason
  * @param error_type
  */ 
  MgwAdminException(int err_code, String reason, int error_type)
  {
    super(err_code, reason, null);
    setErrorType(error_type);
  }
 
  /**
   * Get the value of error type
   *
   * @return the integer value
   */
  public int getErrorType()
  {
    return m_errorType;
  }
  
  /**
   * Any int is stored; it is not checked against the ERROR_ constants.
   */
  protected void setErrorType(int error_type)
  {
    m_errorType = error_type;
  }
}

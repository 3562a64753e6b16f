/*
 * Supplies the dialog and error texts for the authentication client as a ListResourceBundle table
 * of key/value pairs. ResourceBundle.getBundle looks this class up by the base name
 * authentication.client.DefaultMessageCatalog. The locale subclasses inherit its getContents and
 * add nothing, so every locale they match gets the same strings. Some texts hold %s placeholders
 * that callers fill in before display. HostInfo, for example, passes a Vector of message and
 * argument to Utils.formatString.
 */
package authentication.client;

import java.util.ListResourceBundle;

/**
 * Base bundle for the catalog; lookups for a locale with no subclass of its own fall back to this
 * table.
 */
public class DefaultMessageCatalog extends ListResourceBundle
{
  /**
   * Each row is {key, text}, and keys are case-sensitive: AUTH_Exception and AUTH_EXCEPTION are
   * separate entries. Values with %s, such as AUTH_LOCKED with three, need that many arguments in
   * that order.
   */
  public static final Object[][] contents =
  {
      { "AUTH_CHALLENGE", "Please enter your username and password:" },
      { "AUTH_EXPIRED",
	  "Your session on %s needs to be reauthenticated.\n" +
	  "After you press OK,\n" +
	  "you will be asked to re-enter your user name and password." },
      { "AUTH_FAILED",
	  "Login incorrect.\n" +
	  "Please re-enter your username and password." },
      { "AUTH_NO_NAME",
	  "Your username is not valid\n" +
	  "Please re-enter your username and password." },
      { "AUTH_LOCKED",
	  "The maximum number of SysMan login attempts for this user has been reached.\n" +
	  "For security reasons, username %s is temporarily locked out of SysMan on %s.\n" +
	  "Use another username or try again in %s  minutes." },
      { "AUTH_TOTAL_ATTEMPTS",
	  "The maximum number of login attempts has been reached.\n" },
      { "AUTH_EXCEPTION", "Login for %s on %s is denied." },
      { "AUTH_PSWD", "Password:" },
      { "AUTH_ROOT",
	  "Remote root logins to %s are prohibited. \n" +
	  "The system administrator can enable remote root logins using " +
	  "the /etc/securettys file." },
      { "AUTH_TITLE", "Connecting to " },
      { "AUTH_UNAME", "Username:" },
      { "AUTH_WAIT", "Logging you in..." },
      { "AUTH_NewConnectionNotAllowed",
	  "A new connection to this host is not allowed \n" +
	  "because a connection already exists." },
      { "AUTH_UserNotAuthorized",
	  "You are not authorized to use this application. \n" +
	  "Please check the user name and password. \n" +
	  "If these are correct, exit the SysMan Station and re-run it. \n" +
	  "If this problem still persists, \n" +
	  "restart the SysMan Station daemons by typing: \n\n" +
	  "/sbin/init.d/smsd restart \n /sbin/init.d/smauth restart"},
      { "AUTH_TooManyAttempts",
	  "You have exceeded the maximum number of attempts to log into the SysMan Station. \n" +
	  "Please check your user name and password, \n" +
	  "and wait for 15 minutes before attempting another log in."},
      { "AUTH_SysmanServerNotReachable",
	  "The SysMan Station server is not reachable. \n" +
	  "This may be because the host you wish to connect to is not reachable, \n" +
	  "or the SysMan Station server daemon (smsd) is not running. \n" +
	  "To restart it, run: \n\n /sbin/init.d/smsd start"},
      { "AUTH_AuthServerNotReachable",
	  "The SysMan Station Authentication daemon is not reachable. \n" +
	  "This may be because the host you wish to connect to is not reachable, \n" +
	  "or the SysMan Station Authentication daemon is not running. \n" +
	  "To restart it, run: \n\n/sbin/init.d/smauth restart"},
      { "AUTH_NoResponse",
	  "The host %s you want to connect to is not responding.\n" +
	  "This may because the SysMan Station daemons are not running. \n" +
	  "To restart them, type: \n\n/sbin/init.d/smsd restart \n" +
	  "/sbin/init.d/smauth restart"},
      { "AUTH_BadSignature",
	  "The authentication signature is not valid for %s. \n" +
	  "Please exit the SysMan Station and try again. \n" +
	  "If the problem persists, the system's Java environment may have a problem."},
      { "AUTH_DENIED",
	  "The request for authentication - %s - has been denied. \n" +
	  "Please exit the SysMan Station, \n" +
	  "stop and restart the SysMan Station daemons by typing: \n\n" +
	  "/sbin/init.d/smsd restart \n" +
	  "/sbin/init.d/smauth restart \n\n" +
	  "and try to use the SysMan Station again. \n" +
	  "If this problem persists, contact Northwind Support."},
      { "AUTH_Exception", "Authentication Exception" },
      { "AUTH_VERSION", "Version not supported.\n" +
	  "Client version = %s\n" +
	  "Server version = %s" },
      { "AUTH_UserCancelled", "User cancelled login dialog window" },
  };
  
  /**
   * Returns the shared table itself. ListResourceBundle builds its lookup from this array.
   */
  public Object[][] getContents()
  {
    return contents;
  }
}

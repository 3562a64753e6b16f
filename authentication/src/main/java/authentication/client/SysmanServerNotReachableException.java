package authentication.client;

import authentication.AuthenticationException;

/**
 * Exception thrown when the Sysman smsd server or Authentication smauthd server
 * cannot be reached.
 */
public class SysmanServerNotReachableException extends AuthenticationException
{
	public SysmanServerNotReachableException()
	{
		// The message comes from the AUTH_SysmanServerNotReachable entry of the inherited message
		// catalog.
		super(_authMessages.getString("AUTH_SysmanServerNotReachable"));
	}
	
	/**
	 * <p>This constructor should be used instead of the default empty constructor.</p>
	 * <pre>
	 * <code>
	 * ResourceBundle rb = ResourceBundle.getBundle("package.name.classname", locale);
	 * ...
	 * AuthenticationException authEx =
	 *		 new AuthenticationException(rb.getString("AUTH_EXCEPTION"));
	 * </code>
	 * </pre>
	 *
	 * @param s the supplied message.
	 */
	public SysmanServerNotReachableException(String s)
	{
		super(s);
	}
}

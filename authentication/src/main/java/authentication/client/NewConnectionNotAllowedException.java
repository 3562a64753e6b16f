package authentication.client;

import authentication.AuthenticationException;

/**
 * Exception thrown when a new connection to the same host is prohibited
 * by the authentication service.
 */
public class NewConnectionNotAllowedException extends AuthenticationException
{
	/**
	 * The message comes from the AUTH_NewConnectionNotAllowed entry of the inherited message
	 * catalog.
	 */
	public NewConnectionNotAllowedException()
	{
		super(_authMessages.getString("AUTH_NewConnectionNotAllowed"));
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
	public NewConnectionNotAllowedException(String s)
	{
		super(s);
	}
}

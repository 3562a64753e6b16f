package authentication.client;

import authentication.AuthenticationException;

/**
 * Exception thrown when the user cancelled the login dialog.
 */
public class UserCancelException extends AuthenticationException
{
	/**
	 * The message comes from the AUTH_UserCancelled entry of the inherited message
	 * catalog.
	 */
	public UserCancelException()
	{
		super(_authMessages.getString("AUTH_UserCancelled"));
	}
}

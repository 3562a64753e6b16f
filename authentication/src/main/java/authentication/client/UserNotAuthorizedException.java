package authentication.client;

import authentication.AuthenticationException;

/**
 * Exception thrown when the user could not be authorized for access to the server.
 */
public class UserNotAuthorizedException extends AuthenticationException
{
	/**
	 * The message comes from the AUTH_UserNotAuthorized entry of the inherited message
	 * catalog.
	 */
	public UserNotAuthorizedException()
	{
		super(_authMessages.getString("AUTH_UserNotAuthorized"));
	}
}

package authentication.client;

import authentication.AuthenticationException;

/**
 * Exception thrown when the authentication server cannot be reached.
 */
public class AuthServerNotReachableException extends AuthenticationException
{
	/**
	 * The message comes from the AUTH_AuthServerNotReachable entry of the inherited message
	 * catalog.
	 */
	public AuthServerNotReachableException()
	{
		super(_authMessages.getString("AUTH_AuthServerNotReachable"));
	}
}

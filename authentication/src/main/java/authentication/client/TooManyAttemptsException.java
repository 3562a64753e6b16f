package authentication.client;

import authentication.AuthenticationException;

/**
 * Exception thrown when the user has made too many login attempts.
 */
public class TooManyAttemptsException extends AuthenticationException
{
	/**
	 * The message comes from the AUTH_TooManyAttempts entry of the inherited message
	 * catalog.
	 */
	public TooManyAttemptsException()
	{
		super(_authMessages.getString("AUTH_TooManyAttempts"));
	}
}

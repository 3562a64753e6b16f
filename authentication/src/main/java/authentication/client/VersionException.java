package authentication.client;

import authentication.AuthenticationException;

/**
 * Exception thrown when the authentication server speaks another protocol
 * version than the client.
 */
public class VersionException extends AuthenticationException
{
	public VersionException(String s)
	{
		super(s);
	}
}

package authentication;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base class of the authentication errors. Subclasses take their messages
 * from the client's message catalog.
 */
public class AuthenticationException extends IOException
{
	protected static ResourceBundle _authMessages =
		ResourceBundle.getBundle("authentication.client.DefaultMessageCatalog", Locale.getDefault());

	public AuthenticationException(String s)
	{
		super(s);
	}
}

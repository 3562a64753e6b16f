// Logs in to the authentication server of a host, sends one signed request
// to toyDaemon there, prints its answer and logs out.
// Usage: java -cp CLASSPATH examples/Login.java HOST [USER PASSWORD]
import authentication.client.SessionKey;

import java.io.IOException;
import java.net.Socket;

public class Login
{
    public static void main(String[] args) throws IOException
    {
        String host = args[0];
        try
        {
            // with no user name and password: local login through a key file
            SessionKey key = (args.length > 2)
                ? new SessionKey(host, null, args[1], args[2], 316, true, true)
                : new SessionKey(host);
            System.out.println("Logged in to " + host + " as " + key.getUserName());

            try (Socket toy = new Socket(host, 6542))
            {
                toy.getOutputStream().write(key.signRequest(5, "hello"));
                System.out.println("toyDaemon answered " + toy.getInputStream().read());
            }
        }
        finally
        {
            SessionKey.destroyClient();
        }
    }
}

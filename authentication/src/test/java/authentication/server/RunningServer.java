package authentication.server;

import authentication.client.SessionKey;
import authentication.network.AuthEnvelope;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the tests that talk to the server: starts the authentication server
 * (and toyDaemon) once in the test JVM, and logs out after each test. The
 * test account is created by .ci/run.
 */
public class RunningServer
{
    public static final String USER = "authtest";
    public static final String PASSWORD = "Auth-Test-316";

    static AuthenticationServer server;
    private static toyDaemon daemon;

    @BeforeAll
    public static synchronized void start()
    {
        if (server == null)
        {
            server = new AuthenticationServer();
        }
    }

    @AfterEach
    public void logout()
    {
        SessionKey.destroyClient();
    }

    /** Logs the test account in with the password, with no dialog. */
    public static SessionKey login(String password) throws IOException
    {
        return new SessionKey("localhost", null, USER, password, 316, true, true);
    }

    public static synchronized void startToyDaemon()
    {
        if (daemon == null)
        {
            daemon = new toyDaemon();
        }
    }

    /** Takes the user off the server's lock-out list. */
    public static void unlock(String user)
    {
        server.failedLogins.remove(user);
    }

    /** Waits up to ten seconds for the server to hold (or not) the key; returns whether it does. */
    public static boolean waitForKey(String user, int clientSessionID, int sessionID, boolean held)
        throws InterruptedException
    {
        Repository repository = new Repository(user, clientSessionID);
        for (int i = 0; i < 100 && (repository.get(sessionID) != null) != held; i++)
        {
            Thread.sleep(100);
        }
        return repository.get(sessionID) != null;
    }

    /** Reads a frame back as the server does. */
    public static AuthEnvelope readBack(byte[] frame) throws IOException
    {
        return new AuthEnvelope(new Socket() {
            public InputStream getInputStream() { return new ByteArrayInputStream(frame); }
        });
    }
}

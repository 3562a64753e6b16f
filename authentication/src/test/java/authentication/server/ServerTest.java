/*
 * Talks to the running server with hand-built frames and through SessionKey: a good login stores
 * its key and the cleaner threads run, wrong passwords are refused, four wrong ones lock the user
 * out, seven failures over two names end the connection without a lock-out, and remote root is
 * refused where securettys has no ptys.
 */
package authentication.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import authentication.client.SessionKey;
import authentication.client.UserNotAuthorizedException;
import authentication.network.AuthEnvelope;
import authentication.network.ClientInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ServerTest extends RunningServer
{
    /** Sends a password request on the connection and returns the answer. */
    static int ask(Socket s, String user, String password) throws IOException
    {
        Vector request = new Vector();
        request.addElement(password);
        // Type 3 carries the password as the first element of a Vector; the server answers with
        // one int, 0 for a refusal.
        s.getOutputStream().write(new AuthEnvelope(new ClientInfo(3, 1, 0, 50, user, request)).toBytes());
        return new DataInputStream(s.getInputStream()).readInt();
    }

    @Test
    void goodPasswordLogsInAndTheKeyIsStored() throws Exception
    {
        SessionKey key = login(PASSWORD);
        assertEquals(USER, key.getUserName());
        ClientInfo ci = readBack(key.signRequest(5, "x")).getClientInfo();
        assertTrue(waitForKey(USER, ci.clientSessionID, key.getSessionID(), true));

        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        // The cleaner must work on the server's own lock-out list, not on another FailedLogins.
        assertTrue(threads.stream().anyMatch(t -> t instanceof FailedLoginCleaner
            && ((FailedLoginCleaner) t).failedLogins == server.failedLogins));
        assertTrue(threads.stream().anyMatch(t -> t instanceof ConnectionRemover));
    }

    @Test
    void wrongPasswordIsRefused()
    {
        assertThrows(UserNotAuthorizedException.class, () -> login("wrong"));
    }

    @Test
    void fourWrongPasswordsInOneLoginLockTheUserOut() throws Exception
    {
        try (Socket s = new Socket("localhost", 316))
        {
            for (int i = 0; i < 4; i++)
            {
                assertEquals(0, ask(s, USER, "wrong"));
            }
            // After the fourth refusal the server closes the connection, so the read gives -1; the
            // right password then fails until unlock.
            assertEquals(-1, s.getInputStream().read());
        }
        try
        {
            assertThrows(UserNotAuthorizedException.class, () -> login(PASSWORD));
        }
        finally
        {
            unlock(USER);
        }
    }

    @Test
    void sevenTriesEndTheLoginWithoutLockOut() throws Exception
    {
        try (Socket s = new Socket("localhost", 316))
        {
            for (int i = 0; i < 7; i++)
            {
                // USER gets tries 0, 2, 4 and 6 and nobody gets the other three, so USER has four
                // failures but never two in a row; the test still expects USER to log in
                // afterwards.
                assertEquals(0, ask(s, (i % 2 == 0) ? USER : "nobody", "wrong"));
            }
            assertEquals(-1, s.getInputStream().read());
        }
        assertEquals(USER, login(PASSWORD).getUserName());
    }

    @Test
    void remoteRootIsRefusedWithoutPtys() throws Exception
    {
        Path securettys = Path.of("/etc/securettys");
        // Runs only where that file is missing or lists no ptys.
        assumeFalse(Files.exists(securettys) && Files.readAllLines(securettys).contains("ptys"));
        try (ServerSocket listen = new ServerSocket(0);
             Socket client = new Socket("localhost", listen.getLocalPort()))
        {
            // A Connection on a local socket pair whose password check sets the private authorized
            // field by reflection, so root passes that check and only a later check can refuse it.
            new Connection(server, listen.accept()) {
                // root has no password here: take any as right
                public void is_valid_password(String user, String password)
                {
                    try
                    {
                        java.lang.reflect.Field authorized = Connection.class.getDeclaredField("authorized");
                        authorized.setAccessible(true);
                        authorized.setBoolean(this, true);
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new AssertionError(e);
                    }
                }
            };
            // The refusal after an accepted password is -1, not the 0 a wrong password gets.
            assertEquals(-1, ask(client, "root", "any"));
        }
    }
}

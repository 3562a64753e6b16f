/*
 * Tests the client SessionKey against the running server and against hand-made listeners: the
 * version check, an unreachable port, the frames it signs, the local key-file login, a second key,
 * requests relayed by toyDaemon, turning security off and on, logout, and key strength by locale.
 * readBack parses frames exactly as the server reads them, so fields and signatures are checked
 * without a round trip.
 */
package authentication.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import authentication.network.AuthEnvelope;
import authentication.network.ClientInfo;
import authentication.server.RunningServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SessionKeyTest extends RunningServer
{
    /** Sends the frame to the server and returns all it answers. */
    static String send(byte[] frame) throws IOException
    {
        try (Socket s = new Socket("localhost", 316))
        {
            s.getOutputStream().write(frame);
            // readAllBytes returns only when the server closes its side, so this waits for the
            // whole answer.
            return new String(s.getInputStream().readAllBytes());
        }
    }

    @Test
    void versionMustBe50AndTheServerReachable() throws Exception
    {
        // A fake server on a free port reads one frame and answers version 51, which the client
        // must reject.
        try (ServerSocket other = new ServerSocket(0))
        {
            new Thread(() -> {
                try (Socket s = other.accept())
                {
                    new AuthEnvelope(s);
                    new DataOutputStream(s.getOutputStream()).writeInt(51);
                }
                catch (IOException e)
                {
                }
            }).start();
            assertThrows(VersionException.class,
                () -> new SessionKey("localhost", null, USER, PASSWORD, other.getLocalPort(), true, true));
        }
        int closed;
        // Binds a free port and closes it at once, leaving a port where the connection is refused.
        try (ServerSocket s = new ServerSocket(0))
        {
            closed = s.getLocalPort();
        }
        assertThrows(AuthServerNotReachableException.class,
            () -> new SessionKey("localhost", null, USER, PASSWORD, closed, true, true));
    }

    @Test
    void requestFramesReadBackAsSigned() throws Exception
    {
        SessionKey key = login(PASSWORD);
        AuthEnvelope signed = readBack(key.signRequest(5, "hello"));
        ClientInfo ci = signed.getClientInfo();
        assertEquals(5, ci.type);
        assertEquals(key.getSessionID(), ci.sessionID);
        assertEquals(USER, ci.username);
        assertEquals("hello", ci.request);

        // Only the ClientInfo bytes are signed; the length prefixes of the frame are not.
        Signature verifier = Signature.getInstance("SHA/DSA");
        verifier.initVerify((PublicKey) key.getPublic());
        verifier.update(signed.getData());
        assertTrue(verifier.verify(signed.getSignature()));

        // password requests go unsigned
        assertEquals(0, readBack(key.signRequest(3, "x")).getSignature().length);
    }

    @Test
    void localLoginThroughTheKeyFile() throws Exception
    {
        // The one-argument constructor makes the local login; the preemptive timeout fails the
        // test rather than letting it hang.
        SessionKey key = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new SessionKey("localhost"));
        assertEquals(System.getProperty("user.name"), key.getUserName());

        // a reply that is not the key file's string gets a no, and no client session id
        try (Socket s = new Socket("localhost", 316))
        {
            s.setSoTimeout(2000);
            // Type 2 with session 1, client session 0 and version 50; the object the server
            // answers with is read and dropped.
            s.getOutputStream().write(new AuthEnvelope(new ClientInfo(2, 1, 0, 50, USER, "")).toBytes());
            new ObjectInputStream(s.getInputStream()).readObject();
            Vector<String> reply = new Vector<>(List.of("not the string"));
            s.getOutputStream().write(new AuthEnvelope(new ClientInfo(2, 1, 0, 50, USER, reply)).toBytes());
            DataInputStream in = new DataInputStream(s.getInputStream());
            // 0 is the refusal; a timeout rather than -1 on the next read shows the connection
            // stays open but nothing more comes.
            assertEquals(0, in.readInt());
            assertThrows(SocketTimeoutException.class, () -> in.read());
        }
    }

    @Test
    void secondKeyIsRegisteredWithTheCurrentOne() throws Exception
    {
        login(PASSWORD);
        // Made while the first login is current and without a password; its signed type-5 request
        // is echoed as user and request, each ended by a NUL.
        SessionKey second = new SessionKey("localhost", null, USER, null, 316, false, true);
        assertEquals(USER + "\0again\0", send(second.signRequest(5, "again")));
    }

    @Test
    void signedRequestThroughToyDaemon() throws Exception
    {
        startToyDaemon();
        SessionKey key = login(PASSWORD);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Catches what toyDaemon prints, with autoflush so each print shows at once; System.out is
        // JVM-wide, so it is restored in finally.
        System.setOut(new PrintStream(printed, true));
        try (Socket toy = new Socket("localhost", 6542);
             Socket broken = new Socket("localhost", 6542))
        {
            toy.setSoTimeout(10000);
            toy.getOutputStream().write(key.signRequest(5, "hello"));
            // A valid signed request gets the single byte 1, then the daemon closes the
            // connection.
            assertEquals(1, toy.getInputStream().read());
            assertEquals(-1, toy.getInputStream().read());

            // a negative packet length: no, and the connection is closed
            broken.setSoTimeout(10000);
            // Four 0xFF bytes read as the big-endian int -1.
            broken.getOutputStream().write(new byte[] { -1, -1, -1, -1 });
            assertEquals(0, broken.getInputStream().read());
            assertEquals(-1, broken.getInputStream().read());
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("R=" + USER + "\0hello\0"));

        // Turns the first hello in the signed frame into jello after signing, so the signature no
        // longer matches and the server answers with four zero bytes.
        byte[] altered = key.signRequest(5, "hello");
        for (int i = 0; i < altered.length - 5; i++)
        {
            if (new String(altered, i, 5).equals("hello"))
            {
                altered[i] = 'j';
                break;
            }
        }
        assertEquals("\0\0\0\0", send(altered));
    }

    @Test
    void securityTurnedOffAndOnAgainSigns() throws Exception
    {
        SessionKey key = login(PASSWORD);
        AuthenticationClient client = new AuthenticationClient();
        try
        {
            client.setSecure(false);
            client.setSecure(true);
            // After the toggle, getAccessTo gives 1 for the existing key, and the next signed
            // request is still echoed.
            assertEquals(1, client.getAccessTo("localhost", null, USER, PASSWORD, 316, key, true, true));
            assertEquals(USER + "\0x\0", send(key.signRequest(5, "x")));
        }
        finally
        {
            // Restores secure mode even when an assertion fails midway.
            client.setSecure(true);
            SessionKey.destroyClient();
            client.dispose();
        }
    }

    @Test
    void logoutDropsTheClientSessionKeys() throws Exception
    {
        SessionKey key = login(PASSWORD);
        ClientInfo ci = readBack(key.signRequest(5, "x")).getClientInfo();
        // The key is looked up under the user and the client session id taken from a signed frame;
        // waitForKey polls, as the change need not show at once.
        assertTrue(waitForKey(USER, ci.clientSessionID, key.getSessionID(), true));
        SessionKey.destroyClient();
        assertFalse(waitForKey(USER, ci.clientSessionID, key.getSessionID(), false));
    }

    @Test
    void keyStrengthFollowsTheDefaultLocale() throws Exception
    {
        Locale saved = Locale.getDefault();
        try
        {
            // The expected strength and security per locale: 1024 and on for the United States,
            // 512 and on for Germany, 0 and off for France.
            assertEquals("1024 true", strengthUnder(Locale.US));
            assertEquals("512 true", strengthUnder(Locale.GERMANY));
            assertEquals("0 false", strengthUnder(Locale.FRANCE));
        }
        finally
        {
            // The default locale is JVM-wide, so it is put back for other tests.
            Locale.setDefault(saved);
        }
    }

    /** Loads the client classes anew under the locale: strength and whether secure. */
    static String strengthUnder(Locale locale) throws Exception
    {
        Locale.setDefault(locale);
        URL classes = AuthenticationClient.class.getProtectionDomain().getCodeSource().getLocation();
        // A new loader whose parent is the platform loader, not the loader that already holds
        // AuthenticationClient, loads the class anew, so its static initialization runs again
        // under the locale just set; passing true to forName runs it at once.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader()))
        {
            Class<?> client = Class.forName(AuthenticationClient.class.getName(), true, loader);
            return client.getMethod("getSecurityStrength").invoke(null) + " " + client.getMethod("isSecure").invoke(null);
        }
    }
}

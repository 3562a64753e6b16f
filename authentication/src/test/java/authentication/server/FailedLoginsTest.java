/*
 * Checks the server's lock-out list: an entry counts for fifteen minutes, 900000 ms, and
 * removeOldEntries drops expired ones. The console main, given one name twice, must add it and
 * then refuse it.
 */
package authentication.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class FailedLoginsTest
{
    @Test
    void usersStayLockedOutForFifteenMinutes()
    {
        FailedLogins logins = new FailedLogins();
        logins.put("recent");
        // locked out fifteen minutes and a millisecond ago
        logins.put((Object) "old", (Object) Long.valueOf(System.currentTimeMillis() - 900001L));

        assertTrue(logins.has("recent"));
        // 900001 ms is one past the limit, so old no longer counts, though it stays stored until
        // the cleaning below.
        assertFalse(logins.has("old"));
        assertFalse(logins.has("unknown"));

        logins.removeOldEntries();
        assertFalse(logins.containsKey("old"));
        assertTrue(logins.containsKey("recent"));
    }

    @Test
    void consoleLocksOutTheNameTypedTwice()
    {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard input and output are JVM-wide, so they are swapped here and restored in
        // finally.
        System.setIn(new ByteArrayInputStream("bob\nbob\n".getBytes()));
        System.setOut(new PrintStream(printed, true));
        try
        {
            FailedLogins.main(new String[0]);
        }
        finally
        {
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("bob is added to the lock out list."));
        assertTrue(text.indexOf("bob can NOT login.") > text.indexOf("bob is added"));
    }
}

/*
 * Drives the login dialog as a person would: a login runs on its own thread, the test waits for
 * the dialog window, fills its text fields and presses its buttons by dispatching action events,
 * then reads the result from the future that thread completes. enter and message build on shown,
 * parts and press, and RunningServer supplies the server and logs out after each test.
 */
package authentication.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import authentication.server.RunningServer;

import graphics.MessageDialog;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The login dialog as a user works it: type into the fields, press the buttons. */
class AuthenticationDialogTest extends RunningServer
{
    /** A login with no credentials given, on its own thread as a program's. */
    static CompletableFuture<SessionKey> loginThroughDialog()
    {
        // Catching Throwable passes even an Error from the login thread to the test, which blocks
        // on the future while the main thread works the dialog.
        CompletableFuture<SessionKey> result = new CompletableFuture<>();
        new Thread(() -> {
            try
            {
                // With no user or password given, the tests expect the dialog to appear while this
                // call blocks.
                result.complete(new SessionKey("localhost", null, null, null, 316, false, false));
            }
            catch (Throwable e)
            {
                result.completeExceptionally(e);
            }
        }).start();
        return result;
    }

    static <T extends Window> T shown(Class<T> type) throws InterruptedException
    {
        // 400 polls 50 ms apart give the window about 20 seconds to appear.
        for (int i = 0; i < 400; i++)
        {
            for (Window w : Window.getWindows())
            {
                if (type.isInstance(w) && w.isVisible())
                {
                    Thread.sleep(300); // as long as a person takes to look
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static <T> List<T> parts(Container c, Class<T> type)
    {
        // Searches depth first, also inside matches that are Containers, so fields in nested
        // panels are found.
        List<T> found = new ArrayList<>();
        for (Component part : c.getComponents())
        {
            if (type.isInstance(part))
            {
                found.add(type.cast(part));
            }
            if (part instanceof Container)
            {
                found.addAll(parts((Container) part, type));
            }
        }
        return found;
    }

    static void press(Window w, String label)
    {
        for (Button b : parts(w, Button.class))
        {
            if (b.getLabel().equals(label))
            {
                // Sends the event straight to the first button with the label, so no mouse or
                // focus is needed.
                b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    static void enter(String user, String password) throws InterruptedException
    {
        AuthenticationDialog dialog = shown(AuthenticationDialog.class);
        List<TextComponent> fields = parts(dialog, TextComponent.class);
        // Takes the first text component in container order as the user field and the second as
        // the password field.
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        press(dialog, "OK");
    }

    /** Returns the text of the message shown, after pressing its OK. */
    static String message() throws InterruptedException
    {
        MessageDialog shown = shown(MessageDialog.class);
        String text = parts(shown, TextComponent.class).get(0).getText();
        press(shown, "OK");
        return text;
    }

    static Throwable failure(CompletableFuture<SessionKey> login)
    {
        // getCause unwraps what the login thread threw; a login still running after 60 seconds
        // fails the test with a timeout instead.
        return assertThrows(ExecutionException.class, () -> login.get(60, TimeUnit.SECONDS)).getCause();
    }

    @Test
    void okLogsInAndCancelCancels() throws Exception
    {
        CompletableFuture<SessionKey> first = loginThroughDialog();
        enter(USER, PASSWORD);
        assertEquals(USER, first.get(60, TimeUnit.SECONDS).getUserName());
        // Logs out before the second login, because the after-each logout runs only at the end of
        // the test.
        SessionKey.destroyClient();

        CompletableFuture<SessionKey> second = loginThroughDialog();
        press(shown(AuthenticationDialog.class), "Cancel");
        assertInstanceOf(UserCancelException.class, failure(second));
    }

    @Test
    void wrongPasswordShowsLoginIncorrectAndTheDialogAgain() throws Exception
    {
        CompletableFuture<SessionKey> login = loginThroughDialog();
        enter(USER, "wrong");
        assertTrue(message().startsWith("Login incorrect."));
        // The same pending login shows the dialog again after the message.
        enter(USER, PASSWORD);
        assertEquals(USER, login.get(60, TimeUnit.SECONDS).getUserName());
    }

    @Test
    void fourWrongPasswordsLockTheUserOut() throws Exception
    {
        CompletableFuture<SessionKey> login = loginThroughDialog();
        try
        {
            for (int i = 0; i < 4; i++)
            {
                enter(USER, "wrong");
                assertTrue(message().startsWith("Login incorrect."));
            }
            // After the four wrong tries, a further message names the lock-out.
            assertTrue(message().contains("username " + USER + " is temporarily locked out"));
            assertInstanceOf(TooManyAttemptsException.class, failure(login));
        }
        finally
        {
            // Unlocks even when an assertion fails, or later logins as USER would be refused.
            unlock(USER);
        }
    }
}

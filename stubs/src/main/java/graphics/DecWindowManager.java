/*
 * Stand-in for the outside GUI library "graphics", which cannot be had here:
 * a small replacement written from what this project calls.
 */
package graphics;

import java.awt.Window;

public class DecWindowManager
{
    /** Centres the window on the screen. */
    public static void centerCascade(Window w, boolean cascade)
    {
        w.setLocationRelativeTo(null);
    }
}

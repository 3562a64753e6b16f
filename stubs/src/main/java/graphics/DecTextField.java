/*
 * Stand-in for the outside GUI library "graphics", which cannot be had here:
 * a small replacement written from what this project calls.
 */
package graphics;

import java.awt.TextField;

public class DecTextField extends TextField
{
    public DecTextField(int columns)
    {
        super(columns);
    }
}

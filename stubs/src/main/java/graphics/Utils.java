/*
 * Stand-in for the outside GUI library "graphics", which cannot be had here:
 * a small replacement written from what this project calls.
 */
package graphics;

import java.util.Vector;

public class Utils
{
    /**
     * The first element is a text; each %s in it is filled, in order, by the
     * next elements. Elements left over are ignored.
     */
    public static String formatString(Vector v)
    {
        String text = String.valueOf(v.elementAt(0));
        StringBuffer sb = new StringBuffer();
        int from = 0, at, next = 1;
        while ((at = text.indexOf("%s", from)) >= 0 && next < v.size())
        {
            sb.append(text, from, at).append(v.elementAt(next++));
            from = at + 2;
        }
        return sb.append(text.substring(from)).toString();
    }
}

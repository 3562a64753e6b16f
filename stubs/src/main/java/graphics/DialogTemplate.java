/*
 * Stand-in for the outside GUI library "graphics", which cannot be had here:
 * a small replacement written from what this project calls.
 */
package graphics;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * A non-modal dialog with an upper panel for its content and OK, Apply and
 * Cancel buttons below. It listens to its own buttons and window; closing the
 * window acts as Cancel.
 */
public class DialogTemplate extends Dialog implements ActionListener, KeyListener, WindowListener
{
    public static final int SHORT_COLUMNS = 20;

    protected Panel upperPanel = new Panel(new BorderLayout());
    protected Button okButton = new Button("OK");
    protected Button applyButton = new Button("Apply");
    protected Button cancelButton = new Button("Cancel");

    public DialogTemplate(Frame parent, String title)
    {
        super(parent, title, false);
        Panel buttons = new Panel();
        Button[] all = { okButton, applyButton, cancelButton };
        for (int i = 0; i < all.length; i++)
        {
            all[i].addActionListener(this);
            all[i].addKeyListener(this);
            buttons.add(all[i]);
        }
        add("Center", upperPanel);
        add("South", buttons);
        addWindowListener(this);
    }

    public void actionPerformed(ActionEvent e)
    {
        setVisible(false);
    }

    public void keyPressed(KeyEvent e) {}
    public void keyReleased(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}

    public void windowClosing(WindowEvent e)
    {
        actionPerformed(new ActionEvent(cancelButton, ActionEvent.ACTION_PERFORMED, cancelButton.getActionCommand()));
    }

    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}
}

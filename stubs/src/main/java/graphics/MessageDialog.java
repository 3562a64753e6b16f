/*
 * Stand-in for the outside GUI library "graphics", which cannot be had here:
 * a small replacement written from what this project calls.
 */
package graphics;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * A modal dialog that shows a formatted text (see Utils.formatString) with an
 * OK button; OK or closing the window hides it.
 */
public class MessageDialog extends Dialog implements ActionListener
{
    private TextArea text = new TextArea("", 5, 70, TextArea.SCROLLBARS_NONE);

    public MessageDialog(int type, Vector message)
    {
        super(new Frame(), true);
        text.setEditable(false);
        text.setFocusable(false);
        add("Center", text);
        Button ok = new Button("OK");
        ok.addActionListener(this);
        Panel buttons = new Panel();
        buttons.add(ok);
        add("South", buttons);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { setVisible(false); }
        });
        setText(message);
    }

    public void setText(Vector message)
    {
        text.setText(Utils.formatString(message));
        pack();
        DecWindowManager.centerCascade(this, false);
    }

    public void actionPerformed(ActionEvent e)
    {
        setVisible(false);
    }
}

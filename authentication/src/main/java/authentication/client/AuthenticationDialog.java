/*
 * Builds a login prompt titled with the server's resolved host name, with a name field and a
 * masked password field, and records how the user closed it. Callers re-show it through the reset
 * overloads, then poll isOkOrCanceled and isCanceled and read getUsername and getPassword.
 * getPassword empties the password field as it reads it. Pressing Enter moves focus from the name
 * field to the password field; elsewhere it fires the focused button or OK. When the dialog is
 * first realized, an empty name field can be filled from the user.name system property.
 */
package authentication.client;

import graphics.DecTextField;
import graphics.DecWindowManager;
import graphics.DialogTemplate;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

/**
 * Authentication Dialog.
 */
public class AuthenticationDialog extends DialogTemplate
{
	private DecTextField userName;
	private DecTextField userPasswd;

	/**
	 * True only after Cancel closed the dialog, and cleared again by reset(boolean).
	 */
	private boolean canceled = false;
        /**
         * Set when either OK or Cancel hides the dialog, so a poller can tell a finished prompt
         * from one still open.
         */
        private boolean okOrCanceled = false;

        /**
         * Decides whether addNotify may fill an empty name field from the user.name property.
         */
        private boolean getUserName = true;

    /**
     * Constructor.
     *
     */
	public AuthenticationDialog(String server)
	{
		// Constructors without a parent make a fresh Frame as the owner, and those without the
		// flag pass true for name prefill.
		this(new Frame(), server, true);
	}

    public AuthenticationDialog(String server, boolean getUserName)
    {
        this(new Frame(), server , getUserName);
	}

    public AuthenticationDialog(Frame parent, String server)
    {
        this(parent, server,true);
    }

    public AuthenticationDialog(Frame parent, String server, boolean getUserName)
    {
		super(parent, null);

                this.getUserName = getUserName;

		// Every key read here must exist in the bundle, or ResourceBundle.getString throws
		// MissingResourceException.
		final ResourceBundle messages= AuthenticationClient.getMessages();

		/* Set the title bar */
		setTitle(messages.getString("AUTH_TITLE") + getHostName(server));
		
		/* Create the labels. One per text field */
		Panel p1 = new Panel();
		// Labels go North and South so that they line up with the two fields stacked the same way
		// in p2.
		p1.setLayout(new BorderLayout());

		Label nameLabel = new Label(messages.getString("AUTH_UNAME"));
		// Labels, fields and the outer panel all send keys to this dialog, so Enter reaches
		// keyPressed wherever focus is.
		nameLabel.addKeyListener(this);
		p1.add("North",nameLabel);
		
		Label passwdLabel = new Label(messages.getString("AUTH_PSWD"));
		passwdLabel.addKeyListener(this);
		p1.add("South", passwdLabel);

		/* Create the holding panel for the text fields */
		Panel p2 = new Panel();
		p2.setLayout(new BorderLayout());
		
		/* Create the text fields */
		userName = new DecTextField(SHORT_COLUMNS);
		userName.addKeyListener(this);

		userPasswd = new DecTextField(SHORT_COLUMNS);
		userPasswd.setEchoChar('*');
		userPasswd.addKeyListener(this);
		
		/* add text fields to panel 2 */
		p2.add("North", userName);
		p2.add("South", userPasswd);

		/* Create a panel to put the labels or text field holding panels into */
		Panel p3 = new Panel();
		p3.setLayout(new BorderLayout());

		/* add a message at the top */
		p3.add("North", new Label(messages.getString("AUTH_CHALLENGE")));
		
		/* add the other two components: holding panel for text fields and panel for labels */
		p3.add("East", p2);		
		// The challenge text sits on top, with labels on the left and fields on the right.
		p3.add("West", p1);

		p3.addKeyListener(this);

		/* Add everything to the dialog */
		upperPanel.add("North", p3);

                /* unwanted button */
                applyButton.setVisible(false);

		// The dialog is packed to its preferred size before centerCascade places it.
		pack();

		DecWindowManager.centerCascade(this, false);
	}
	
    final String getUsername()
    {
        return userName == null ? null : userName.getText();
    }

    final String getPassword()
    {
		if (userPasswd == null) return null;

		// The text is read before the field is cleared, so a second call returns "" rather than
		// the password.
		String pass = userPasswd.getText();

        // Flush password string
		userPasswd.setText("");

		return pass;
	}

    public final void reset(boolean resetUname)
    {
		// Passing false keeps the name, so after a failed login the user retypes only the
		// password.
		if (resetUname) userName.setText("");

		userPasswd.setText("");

        // Both flags are cleared so a poller waits for a fresh button press after the dialog is
        // shown again.
        canceled = false;
        okOrCanceled = false;
	}

    public final void reset(String server)
    {
		setTitle(AuthenticationClient.getMessages().getString("AUTH_TITLE") + getHostName(server));

		reset(false);

		pack();
		show();

		// Focus goes to the password field when a name is already filled in, otherwise to the name
		// field.
		if (userName.getText().length() > 0)
		{
			userPasswd.requestFocus();
		}
		else
		{
			userName.requestFocus();
		}
	}

    public final void reset(String server, String uname, String pass, boolean show)
    {
		setTitle(AuthenticationClient.getMessages().getString("AUTH_TITLE") + getHostName(server));
		userName.setText(uname);
		userPasswd.setText(pass);

		// With show true, reset(false) empties the password that was just set, so only the name
		// survives. With show false both values stay and the flags are left alone.
		if (show)
		{
			reset(false);

			pack();
			show();

			if (userName.getText().length() > 0)
			{
				userPasswd.requestFocus();
			}
			else
			{
            	userName.requestFocus();
			}
		}
	}

	public final boolean isCanceled()
	{
		return canceled;
	}

        public final boolean isOkOrCanceled(){
                return okOrCanceled;
        }

	public void actionPerformed(ActionEvent e)
	{
		Button b = (Button) e.getSource();
		
		if (b == cancelButton) {
			// Cancel empties the password but keeps the name before it sets both flags.
			reset(false);
			
			setVisible(false);
			
			canceled = true;

                        okOrCanceled = true;
		}
		else if (b == okButton) {
			// OK leaves both fields filled so the caller can still read them after the dialog is
			// hidden.
			canceled = false;
			
			setVisible(false);

                        okOrCanceled = true;
		}
	}

        public void keyPressed(KeyEvent evt){
                if(evt.getKeyChar() == '\n'){
                        Component c = getFocusOwner();
                        if(c instanceof Button){
                                // A focused button is fired as if it had been clicked, through the
                                // same actionPerformed path.
                                actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ((Button)c).getActionCommand()));
                        }
                        else if(c == userName){
                                userPasswd.requestFocus();
                        }
                        else{
                                // Enter in the password field, or anywhere that is not a button or
                                // the name field, acts as OK.
                                actionPerformed(new ActionEvent(okButton, ActionEvent.ACTION_PERFORMED, okButton.getActionCommand()));
                        }
                }
        }

        public void addNotify(){
                super.addNotify();
                userName.setColumns(SHORT_COLUMNS);
                // Prefill happens only when it was requested and the name field is still empty.
                if(getUserName && (userName.getText() == null || userName.getText().length() == 0)){
                        try{
                                SecurityManager security = System.getSecurityManager();
                                if (security != null) {
                                        // A denied check throws SecurityException, which the empty
                                        // catch absorbs, so the field stays blank.
                                        security.checkPropertyAccess("user.name");
                                }
                                String user=System.getProperty("user.name");
                                // A user.name of "unknown" in any case counts as no name and
                                // leaves the field empty.
                                if(user.equalsIgnoreCase("unknown")) user="";
                                userName.setText(user);
                        }
                        catch(SecurityException e){
                        }
                }
                userPasswd.setColumns(SHORT_COLUMNS);
                // The password is cleared each time the peer is created, so no earlier value is
                // shown.
                userPasswd.setText("");
        }

        public void windowActivated(WindowEvent e){
                // On each activation, focus goes to the first field that still needs input.
                if(userName.getText() != null && userName.getText().length() > 0){
                        userPasswd.requestFocus();
                }
                else{
                        userName.requestFocus();
                }
        }

        private String getHostName(String hostName){
                try{
                        // The name is resolved through InetAddress. If the lookup fails, the input
                        // string is returned unchanged.
                        InetAddress internetAdress=InetAddress.getByName(hostName);
                        hostName = internetAdress.getHostName();
                }
                catch(UnknownHostException e){
                }

                return hostName;
        }

    };

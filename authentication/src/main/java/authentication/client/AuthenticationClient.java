/*
 * Logs a user into a remote authentication server and caches each successful login per host, so a
 * later request for the same user and host reuses it. A static initializer decides once whether
 * signed, key-pair based requests are used and at what key strength. Each instance then owns a key
 * generator, a background thread that prunes expired hosts, a credentials dialog and a message
 * dialog. The getAccessTo overloads all lead into the eight-argument form: it asks the server for
 * its version, then reuses a cached HostInfo, or tries a key-file login through tryLocal before
 * prompting and retrying password logins over one socket. dispose clears the shared alive flag,
 * which the login paths check after blocking steps so they can abort with
 * UserNotAuthorizedException.
 */
package authentication.client;

import authentication.AuthenticationException;

import graphics.MessageDialog;
import graphics.Utils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class manages client authentication.
 */
public class AuthenticationClient {
    /**
     * Background thread, started by its own constructor, that wakes every 6000 ms and scans the
     * outer client's host list. It removes and disposes each HostInfo whose die time is above zero
     * and more than 180000 ms in the past. It ends when stopIt is called or when dispose has set
     * the list to null.
     */
    static class Vulture extends Thread {
        private AuthenticationClient outer;
        /**
         * Set by stopIt and checked after each sleep and before each host, so a running scan stops
         * partway through the list.
         */
        boolean stopped;

        Vulture(AuthenticationClient c) {
            super();
            outer = c;
            stopped = false;
            // The thread starts before the constructor returns, so the outer client must already
            // hold its host list; AuthenticationClient builds that list in a field initializer,
            // which runs before its constructor body.
            start();
        }

        /**
         * Run vulture: periodically removes hosts whose die time has passed.
         */
        public void run() {
            long timeout = 6000L;
            HostInfo h = null;
            long dieTime = 0L;
            while (true) {
                try {
                    // An interrupt only cuts the sleep short; the loop then checks stopped as
                    // usual.
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                }
                if (stopped) {
                    break;
                } 

                // dispose sets the list to null, and that alone ends the thread even if stopIt was
                // not reached.
                if (outer.hostRepository == null) {
                    break;
                } 

                int i = 0;
                // The size is read again on each pass because hosts can be removed here or by the
                // client while the scan runs.
                while (i < outer.hostRepository.size()) {
                    if (stopped) {
                        return;
                    } 

                    h = (HostInfo)outer.hostRepository.elementAt(i);
                    dieTime = h.getDieTime();
                    // Example: a host whose die time passed 1000 ms ago is kept, and one whose die
                    // time passed 180001 ms ago is removed; a die time of zero or less never
                    // expires.
                    if (dieTime > 0L && (dieTime + 180000L) < System.currentTimeMillis()) {
                        // The index is not advanced after a removal, because removeElement shifts
                        // the next host into slot i.
                        outer.hostRepository.removeElement(h);
                        h.dispose();
                    } else {
                        i += 1;
                    } 
                }
            }
        } 

        /**
         * Stop the vulture
         */
        public void stopIt() {
            stopped = true;
        } 
    } 

    /**
     * Static, so the last logged-in user name is shared by all client instances; it pre-fills the
     * dialog and is what getUserName returns.
     */
    private static String _userName = null;
    /**
     * Passed to SessionKey.setUp as the id of the next session and incremented only after a
     * successful login.
     */
    private int _sessionID = 1;
    /**
     * Port for every socket opened to the server; a non-default port given to getAccessTo replaces
     * it and stays for later calls.
     */
    private int AS_port = 316;
    private static java.util.ResourceBundle _authMessages = null;
    private KeyProducer _generator;
    private Vector hostRepository = new Vector(4);
    private AuthenticationDialog dialog;
    private MessageDialog communicator;
    /**
     * Key strength chosen by the static initializer from the locale (1024, 512 or 0) and handed to
     * each KeyProducer.
     */
    private static int _grade;
    public static final int MS = 1;
    public static final int SUN = 2;
    public static final int NSP = 3;
    public static int VENDOR;
    private long time = -1L;
    /**
     * Static, so setSecure on any instance changes it for all of them; the initializer leaves it
     * true only if the package check passes and java.security.Signature loads.
     */
    private static boolean _isSecure;
    public static char fileSeparator;
    private Vulture _vulture;
    /**
     * Cleared by dispose; the login paths check it after each blocking step and give up when it is
     * false.
     */
    private boolean _alive = false;

    static {
        // Loaded once for the default locale and shared by every message dialog and exception text
        // in this class.
        if (_authMessages == null) {
            _authMessages = ResourceBundle.getBundle("authentication.client.DefaultMessageCatalog", Locale.getDefault());
        }
        // With a security manager installed, secure mode needs access to java.security, and any
        // exception from the check leaves _isSecure false; with no manager, secure mode starts on.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            try {
                security.checkPackageAccess("java.security");
                _isSecure = true;
            } catch (SecurityException e) {
            } catch (Exception e) {
            }
        } else {
            _isSecure = true;
        }
        if (_isSecure) {
            try {
                // Secure mode also needs the Signature class to be loadable.
                Class.forName("java.security.Signature");
            } catch (ClassNotFoundException e) {
                _isSecure = false;
            } catch (Exception e) {
                _isSecure = false;
            }
        }
        // key strength depends on the default locale's country
        if (_isSecure) {
            // Countries are compared by their display names in the default locale. The US and both
            // Canada locales get 1024, France gets 0 and turns secure mode off, and any other
            // country gets 512; for example Locale.GERMANY gives 512.
            String displayCountry = Locale.getDefault().getDisplayCountry();
            if (!displayCountry.equals(Locale.US.getDisplayCountry())
                    && !displayCountry.equals(Locale.CANADA.getDisplayCountry())
                    && !displayCountry.equals(Locale.CANADA_FRENCH.getDisplayCountry())) {
                if (displayCountry.equals(Locale.FRANCE.getDisplayCountry())) {
                    _grade = 0;
                    _isSecure = false;
                } else {
                    _grade = 512;
                }
            } else {
                _grade = 1024;
            }
        }
    }

	/**
	 * Construct a new authentication client.
	 */
	public AuthenticationClient() {
        // The generator exists only in secure mode; the getKeyPair calls below are guarded by
        // _isSecure.
        if (_isSecure) {
            _generator = new KeyProducer(this, _grade);
        } 
        // Each constructed client runs one pruning thread until dispose stops it.
        _vulture = new Vulture(this);
        _alive = true;
    } 

	/**
	 * Establishes a connection to the specified host.
	 * This method will attempt to log in to the named host
	 * using the default port (316).
	 * This method returns 1 if a successful connection was established.
	 *
	 * <P> As a side-effect, the <CODE>SessionKey</CODE> is initialized.
	 *
	 * @exception AuthenticationException for authentication errors
	 * @exception UserNotAuthorizedException if the user was unable to
	 *		be authorized for access to the server
	 * @exception AuthServerNotReachableException if the authentication
	 *		server was unreachable.
	 * @return int, <CODE>1</CODE> upon success
	 */
	public int getAccessTo(String hostName, SessionKey key)
			throws IOException{
        // No domain or credentials are passed, so the full form may try the key file and then
        // prompt.
        return getAccessTo(hostName, null, null, null, 316, key, false, true);
    } 

	/**
	 * Establishes a connection to the specified host using the specified port.
	 * This method will attempt to log in to the named host.
	 *
     * <p> As a side-effect, the <CODE>SessionKey</CODE> is initialized.
	 *
	 * @exception AuthenticationException for authentication errors
	 * @exception UserNotAuthorizedException if the user was unable to
	 *		be authorized for access to the server
	 * @exception AuthServerNotReachableException if the authentication
	 *		server was unreachable.
	 * @param hostName a <CODE>String</CODE>
	 * @param port an <CODE>int</CODE>
	 * @return int <CODE>1</CODE> if the connection was made
	 */
	public int getAccessTo(String hostName, int port, SessionKey key)
			throws IOException{
        return getAccessTo(hostName, null, null, null, port, key, false, true);
    } 

	/**
	 * Establishes a connection to the domain for the
	 * specified username and password.
	 * This method will attempt to log in to the named host
	 * using the default port (316).
	 * This method returns 1 if a successful connection was established.
	 *
     * <P> As a side-effect, the <CODE>SessionKey</CODE> is initialized.
     *
	 * @return  an <CODE>int</CODE>, <CODE>1</CODE> upon success
	 */
	public int getAccessTo(String hostName, String domainName,
                           String username, String password, SessionKey key)
			throws IOException{
        // With both username and password given, the full form uses them for the first attempt and
        // skips the key-file login.
        return getAccessTo(hostName, domainName, username, password, 316, key, false, true);
    } 

	/**
	 * Establishes a connection to the domain for the
	 * specified username, password and port number.
	 * This method will attempt to log in to the named host using the
	 * specified port.
	 * This method returns 1 if a successful connection was established.
	 *
     * <P> As a side-effect, the <CODE>SessionKey</CODE> is initialized.
     *
     * @return int <CODE>1</CODE> upon success
     */
	public int getAccessTo(String hostName, String domainName,
                           String username, String password, int port, SessionKey key)
			throws IOException {

        return getAccessTo(hostName, domainName, username, password, port, key, false, true);
 
    }

	/**
	 * Establishes a connection to the specified host, asking for credentials
	 * through a dialog unless they are given or <CODE>quiet</CODE> is set.
	 * @exception AuthenticationException if authentication fails
	 * @exception UserNotAuthorizedException if the user is not authorized for 
	 *		access to the server
	 * @exception AuthServerNotReachableException if the authentication server
	 *		is unreachable
	 */
	public int getAccessTo(String hostName, String domainName, String username,
                    String password, int connectionPort, SessionKey key,
                    boolean quiet, boolean local)
			throws IOException {
        // Only a non-default port overwrites AS_port. Example: a call with port 400 followed by a
        // call with 316 connects to 400 both times.
        if (connectionPort != 316) {
            AS_port = connectionPort;
        } 

        String userName = username;
        String lastUserName = null;
        int status = 0;
        // True when the caller supplied both credentials; the first attempt then uses them without
        // waiting for the dialog, and a retry shows them in the dialog.
        boolean askLocalMachine = username != null && password != null;

        // The version is checked on its own connection before the cache lookup, so a mismatch
        // throws VersionException even when a cached host exists.
        int version = getVersionNumber(hostName, key);

        // findEntry returns null for a null username, so calls that prompt for credentials never
        // reuse the cache.
        HostInfo host = findEntry(hostName, domainName, username);
        Object pub = null;
        if (dialog != null) {
            dialog.reset(true);
        } 

        if (host == null) {
            if (!askLocalMachine) {
                // The key-file login is tried first when local is set; on success it returns 1
                // without any dialog.
                if (local && tryLocal(hostName, domainName, key)) {
                    return 1;
                } 

                if (!quiet) {
                    if (dialog == null) {
                        // The dialog is kept in the field and reused by later calls; reset
                        // pre-fills it with the last user name.
                        dialog = new AuthenticationDialog(hostName, local);

                        dialog.show();
                        if (_userName != null) {
                            dialog.reset(hostName, _userName, "", true);
                        } 
                    } else {
                        dialog.reset(hostName, _userName, "", true);
                    } 
                } 
            } else {
                if (!quiet && dialog == null) {
                    dialog = new AuthenticationDialog(hostName, local);
                    // With supplied credentials the dialog is filled but not shown, so a later
                    // retry can show it with those values.
                    dialog.reset(hostName, userName, password, false);
                } 
            } 

            if (!askLocalMachine) {
                // Polls every 100 ms, with no time limit, until the user presses OK or Cancel;
                // when quiet, dialog may be null and the loop is skipped.
                while (dialog != null && !dialog.isOkOrCanceled()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException _ex) {
                    } 
                } 
            } 

            // dispose may have run while the dialog was waiting.
            if (!_alive) {
                throw new UserNotAuthorizedException();
            } 

            if (dialog != null && dialog.isCanceled()) {
                throw new UserCancelException();
            } 

            status = 0;
            if (!askLocalMachine && !quiet) {
                userName = dialog.getUsername();
                password = dialog.getPassword();
            } 

            Socket socket = null;
            try {
                // This one connection carries every retry below; each authenticate call writes its
                // request to it.
                socket = new Socket(hostName, AS_port);
            } catch (IOException _ex) {
                // The message dialog is dropped so no stale message stays on screen.
                if (communicator != null) {
                    communicator.dispose();
                    communicator = null;
                } 

                throw new AuthServerNotReachableException();
            } 

            if (_isSecure) {
                _generator.setQuiet(quiet);
                // A key pair is taken from the generator for each new login, and quiet is passed
                // on to it.
                pub = _generator.getKeyPair();
            } 

            if (!_alive) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException _ex) {
                    } 

                    socket = null;
                } 

                throw new UserNotAuthorizedException();
            } 

            // HostInfo records AS_port as it is now; key.setUp binds the session id, host and
            // public key before the first signed request.
            host = new HostInfo(hostName, domainName, userName, AS_port);
            host.setVersion(version);
            key.setUp(_sessionID, host, pub);
            int numberOfTries = 0;
            int i = 0;
            // Up to 7 attempts. numberOfTries counts consecutive attempts under the same name and
            // restarts at 1 when the name changes or either name is null. Example: names a, a, a,
            // a give counts 1, 2, 3, 4, and the loop ends after the fourth failure; a, a, b
            // restarts at 1 on b.
            while (i < 7) {
                host.setUsername(userName);
                if (userName != null && lastUserName != null) {
                    if (userName.equals(lastUserName)) {
                        numberOfTries++;
                    } else {
                        numberOfTries = 1;
                    } 
                } else {
                    numberOfTries = 1;
                } 

                lastUserName = userName;
                try {
                    status = authenticate(key, host, password, socket);
                } catch (IOException _ex) {
                    // An I/O failure becomes -2. A status above zero means success, -1 selects the
                    // AUTH_ROOT message, and any other value selects AUTH_FAILED.
                    status = -2;
                } 

                // A null dialog while not quiet means dispose ran during the attempt.
                if (!_alive || (!quiet && dialog == null)) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException _ex) {
                        } 

                        socket = null;
                    } 

                    throw new UserNotAuthorizedException();
                } 

                if (!quiet) {
                    // The password is cleared after each attempt, so the next one comes from the
                    // dialog.
                    dialog.reset(false);
                    password = "";
                } 

                // Authenticated
                if (status > 0) {
                    break;
                } 

                // In quiet mode there are no retries: the first failure closes the socket, drops
                // the host and throws.
                if (quiet) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException _ex) {
                        } 

                        socket = null;
                    } 

                    host.dispose();
                    throw new UserNotAuthorizedException();
                } 

                Vector vector = new Vector(3);
                // For -1 the message names only the host; otherwise it names the user and host, or
                // uses AUTH_NO_NAME when the name is empty.
                if (status == -1) {
                    vector.addElement(_authMessages.getString("AUTH_ROOT"));
                    vector.addElement(InetAddress.getByName(hostName).getHostName());
                } else {
                    if (userName != null && !userName.equals("")) {
                        vector.addElement(_authMessages.getString("AUTH_FAILED"));
                        vector.addElement(userName);
                        vector.addElement(InetAddress.getByName(hostName).getHostName());
                    } else {
                        vector.addElement(_authMessages.getString("AUTH_NO_NAME"));
                    } 
                } 

                if (communicator == null) {
                    communicator = new MessageDialog(0, vector);
                } else {
                    communicator.setText(vector);
                } 

                // For -2 the message is prepared but not shown, and the loop then stops at the
                // status == -2 check below.
                if (status != -2) {
                    communicator.show();
                } 

                if (!_alive || dialog == null) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException _ex) {
                        } 

                        socket = null;
                    } 

                    throw new UserNotAuthorizedException();
                } 

                // Each early exit increments i so it counts this pass. Breaking at index 6 leaves
                // i at 7, the same as the loop running out, which later triggers the
                // total-attempts message.
                if (numberOfTries == 4) {
                    ++i;
                    break;
                } else {
                    if (i == 6) {
                        ++i;
                        break;
                    } 

                    if (status == -2) {
                        ++i;
                        break;
                    } 

                    // show authentication dialog
                    if (askLocalMachine) {
                        askLocalMachine = false;
                        dialog.reset(hostName, userName, password, true);
                    } else {
                        dialog.show();
                    } 

                    // Polls every 10 ms until the user answers.
                    while (!dialog.isOkOrCanceled()) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException _ex) {
                        } 
                    } 

                    if (!_alive || (!quiet && (dialog == null || dialog.isCanceled()))) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException _ex) {
                            } 

                            socket = null;
                        } 

                        if (dialog != null && dialog.isCanceled()) {
                            throw new UserCancelException();
                        } else {
                            throw new UserNotAuthorizedException();
                        } 
                    } 

                    time = -1L;
                    if (!quiet) {
                        userName = dialog.getUsername();
                        password = dialog.getPassword();
                    } 
                } 
                ++i;
            } 

            // The socket is closed once the loop ends, whether or not the login succeeded.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException _ex) {
                } 

                socket = null;
            } 

            Vector vector = new Vector(3);
            // The lock message is shown when the fourth same-name attempt failed; the 15 is a
            // fixed value placed in the message text.
            if (numberOfTries == 4 && status <= 0) {
                vector.addElement(_authMessages.getString("AUTH_LOCKED"));
                vector.addElement(userName);
                vector.addElement(InetAddress.getByName(hostName).getHostName());
                vector.addElement(Integer.toString(15));
                if (communicator == null) {
                    communicator = new MessageDialog(0, vector);
                } else {
                    communicator.setText(vector);
                } 

                communicator.show();
            } 

            // The same vector is reused, so when both limits are hit together (a fourth same-name
            // try at index 6) the total-attempts text is appended after the lock message.
            if (i == 7) {
                vector.addElement(_authMessages.getString("AUTH_TOTAL_ATTEMPTS"));
                if (communicator == null) {
                    communicator = new MessageDialog(0, vector);
                } else {
                    communicator.setText(vector);
                } 

                communicator.show();
            } 

            if (communicator != null) {
                communicator.dispose();
                communicator = null;
            } 

            // On failure the host is disposed. TooManyAttemptsException is thrown if either limit
            // was reached; otherwise, for example after a -2, UserNotAuthorizedException is
            // thrown.
            if (status <= 0) {
                host.dispose();
                if (numberOfTries == 4 || i == 7) {
                    throw new TooManyAttemptsException();
                } 

                throw new UserNotAuthorizedException();
            } 

            // The list is recreated if dispose set it to null, so the successful host can still be
            // stored.
            if (hostRepository == null) {
                hostRepository = new Vector(4);
            } 

            // The host is cached only after success, which lets findEntry reuse it for the same
            // user.
            hostRepository.addElement(host);
        } else {
            // Reusing a cached host needs no password exchange. Supplied credentials are refused
            // here with NewConnectionNotAllowedException.
            status = 0;

            version = host.getVersion();
            if (askLocalMachine) {
                throw new NewConnectionNotAllowedException();
            } 

            if (_isSecure) {
                pub = _generator.getKeyPair();
            } 

            // Each call binds the key to the current session id, even when the host is reused.
            key.setUp(_sessionID, host, pub);
        } 

        try {
            // If host.add fails, the host is removed and disposed and, unless it came from a
            // key-file login, an expiry message is shown. The call is then retried through the
            // two-argument overload, which passes no username, so findEntry misses and a fresh
            // login starts.
            host.add(key);
        } catch (IOException _ex) {
            boolean isLocal = host.isLocal();
            hostRepository.removeElement(host);
            host.dispose();
            if (!isLocal) {
                Vector vector = new Vector(2);
                vector.addElement(_authMessages.getString("AUTH_EXPIRED"));
                vector.addElement(InetAddress.getByName(hostName).getHostName());
                if (communicator == null) {
                    communicator = new MessageDialog(0, vector);
                } else {
                    communicator.setText(vector);
                } 

                communicator.show();
                if (communicator != null) {
                    communicator.dispose();
                    communicator = null;
                } 
            } 

            return getAccessTo(hostName, key);
        } 

        // The session id advances only on success, and a non-null user name becomes the shared
        // last user.
        ++_sessionID;
        if (userName != null) {
            _userName = userName;
        } 

        return 1;
    } 

	/**
	 * Returns the current user name.
	 * @return The currently logged in user name, or <CODE>null</CODE> if no
	 * user is logged in
	 */
	public String getUserName() {
        // Static state, so this reflects the latest successful login by any instance.
        return _userName;
    } 

	/**
	 * Asks the authentication server for its protocol version.
	 * @param hostname java.lang.String
	 * @param session SessionKey
	 * @exception java.io.IOException The exception description.
	 */
	private int getVersionNumber(String hostname, SessionKey session) throws java.io.IOException {
		// The request carries 50 as text, and the server's reply must be the int 50 or
		// VersionException is thrown.
		Vector vector_version_request = new Vector(1);
		vector_version_request.addElement(Integer.toString(50));

		// A null buffer from signRequest means the request could not be signed.
		byte retbuf[] = session.signRequest(1, vector_version_request);
		if (retbuf == null) {
			Vector vector = new Vector(2);
			vector.addElement(_authMessages.getString("AUTH_BadSignature"));
			vector.addElement("VERSION_REQUEST");
			throw new AuthenticationException(Utils.formatString(vector));
		}
		Socket socket;
		try {
			// A short-lived connection, separate from the one used for the login attempts.
			socket = new Socket(hostname, AS_port);
		} catch (IOException ioe) {
			throw new AuthServerNotReachableException();
		}
		OutputStream foutput = socket.getOutputStream();
		foutput.write(retbuf);
		foutput.flush();

		DataInputStream finput = new DataInputStream(socket.getInputStream());

		/** Wait for 45 sec at most for a response */
		int sleeptime = 100;
		int timeout = 0;
		// Checks available() every 100 ms for up to 45000 ms. Example: a reply arriving at 250 ms
		// is found on the check after the third sleep, at about 300 ms.
		while (timeout < 45000) {
			if (finput.available() <= 0) {
				try {
					Thread.sleep(sleeptime);
				} catch (InterruptedException _ex) {
				}
				timeout += sleeptime;
			} else
				break;
		}

		// Nothing arrived within the wait, so an AuthenticationException naming the host is
		// thrown.
		if (finput.available() == 0) {
			Vector vector = new Vector(2);
			vector.addElement(_authMessages.getString("AUTH_NoResponse"));
			vector.addElement(InetAddress.getByName(hostname).getHostName());
			throw new AuthenticationException(Utils.formatString(vector));
		}

		// readInt reads the next four bytes as a big-endian int.
		int version_number = finput.readInt();
		if (version_number != 50) {
			Vector vector = new Vector(2);
			vector.addElement(_authMessages.getString("AUTH_VERSION"));
			vector.addElement(Integer.toString(50));
			vector.addElement(Integer.toString(version_number));
			throw new VersionException(Utils.formatString(vector));
		}

		try {
			socket.close();
		} catch (IOException ioex) {
		}

		return version_number;
	}

	/**
	 * This function uses the session key to authenticate a user.
	 */
	private int authenticate(SessionKey key, HostInfo host, String password, Socket socket)
			throws IOException {


        // The payload is the password plus, when present, the key's public part, signed as request
        // type 3.
        Vector v = new Vector(2);
        v.addElement(password); 

        Object publickey = key.getPublic(); 

        if (publickey != null) {
            v.addElement(publickey);
        } 

        byte[] retbuf = key.signRequest(3, v); 

        if (retbuf == null) {
            Vector v2 = new Vector(2);
            v2.addElement(_authMessages.getString("AUTH_BadSignature"));
            v2.addElement("AUTH_REQUEST");
            throw new AuthenticationException(Utils.formatString(v2));
        } 

        OutputStream foutput = socket.getOutputStream();
        foutput.write(retbuf);
        foutput.flush();

        DataInputStream finput = new DataInputStream(socket.getInputStream());
        try {
            // The 180000 ms limit applies to the readInt below. A timeout raises an IOException,
            // which getAccessTo turns into status -2.
            socket.setSoTimeout(180000); // three minutes
        }
        catch(SocketException e) {
            // ignored
        }

        int rc = finput.readInt();
        // A positive reply is the server's session id and is stored on the host; the caller reads
        // the same value as the login status.
        if (rc > 0) {
            host.setClientSessionID(rc);
        } 

        return rc;
    } 

	/**
	 * Remove the host from the repository. 
	 * @param host <CODE>HostInfo</CODE> object to remove.
	 */
	public void removeHost(HostInfo host) {
        // hostRepository is null after dispose, so this must be called before dispose.
        hostRepository.removeElement(host);
    } 

	/**
	 * Find out whether or not this authentication client has been <em>disposed</em>
	 * of.
	 *
     * @return A value of <CODE>true</CODE> if this client has been disposed of,
     * <CODE>false</CODE> if not.
     */
	public final boolean isDead() {
        // Stays true for good once dispose has run, since nothing sets _alive back to true.
        return !_alive;
    } 

	/**
	 * Find out if the user has already been authenticated for this host.
	 * @param host Name of the host to look for.
	 * @param domain Name of domain to operate.
	 * @param user User identification.
	 * @return <CODE>HostInfo</CODE> object if the user has already been
	 * authenticated for this host; <CODE>null</CODE> if not
	 */
	private HostInfo findEntry(String host, String domain, String user) {
        // A match needs the same user plus either the same host or, when a domain is given,
        // membership in it; the first match in list order wins.
        if (hostRepository == null) {
            return null;
        } 

        if (user == null || host == null) {
            return null;
        } 

        int i = 0;
        while (i < hostRepository.size()) {
            HostInfo h = (HostInfo)hostRepository.elementAt(i);
            if (h.isUser(user)) {
                if (h.isHost(host)) {
                    return h;
                } 

                if (domain != null && h.isMemberOf(domain)) {
                    return h;
                } 
            } 

            ++i;
        } 

        return null;
    } 

	/**
	 * Returns the <CODE>ResourceBundle</CODE> that houses the message catalogue
	 * used by this package.
	 */
	public final static java.util.ResourceBundle getMessages() {
        return _authMessages;
    } 

	/**
	 * Returns the security strength for RSA authentication.
	 */
	public final static int getSecurityStrength() {
        // Fixed by the static initializer; 0 when the locale turned secure mode off.
        return _grade;
    } 

	/**
	 * Sets the security level to secure or non-secure.
	 */
	public final void setSecure(boolean f) {
        // The condition both stores f in the static flag, which every instance reads, and tests
        // it. True creates this instance's generator if it is missing; false drops it.
        if (_isSecure = f) {
            if (_generator == null) {
                _generator = new KeyProducer(this, _grade);
            } 
        } else {
            _generator = null;
        } 
    } 

	/**
	 * Returns whether authentication is set to secure or non-secure.
	 * @return <CODE>true</CODE> if secure; <CODE>false</CODE> if not
	 */
	public final static boolean isSecure() {
        return _isSecure;
    } 

	/**
	 * Clean up properly.
	 */
	final void dispose() {
        // The flag is cleared first so that login loops waiting in other threads abort at their
        // next check.
        _alive = false;
        if (_vulture != null) {
            _vulture.stopIt();
            _vulture = null;
        } 

        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        } 

        if (communicator != null) {
            communicator.setVisible(false);
            communicator.dispose();
            communicator = null;
        } 

        // Every cached host is disposed. Setting the list to null also ends the pruning thread at
        // its next wake-up.
        if (hostRepository != null) {
            for (int i = 0; i < hostRepository.size(); i++) {
                HostInfo host = (HostInfo)hostRepository.elementAt(i);
                host.dispose();
            } 

            hostRepository = null;
        } 

        SessionKey.unsetClient();
    } 

	/**
	 * Check if a keyfile is available, read it, and
	 * negotiate with the server to validate the username.
	 */
	public boolean tryLocal(String hostname, String domainname, SessionKey key) {
        String userName = null;
        byte[] retbuf = null;
        String keyFileName = null;
        ObjectInputStream nameInput = null;
        SecurityManager security;
        try {
            // Needs read access to user.name and file.separator; any denial makes the method
            // return false.
            security = System.getSecurityManager();
            if (security != null) {
                security.checkPropertyAccess("user.name");
                security.checkPropertyAccess("file.separator");
            } 

            String fileSeparator = System.getProperty("file.separator");
            // Continues only when the file separator is "/".
            if (fileSeparator == null || !fileSeparator.equals("/")) {
                return false;
            } 

            userName = System.getProperty("user.name");
            if (userName == null || userName.equals("")) {
                return false;
            } 

        } catch (SecurityException _ex) {
            return false;
        } 

        // dispose may have run while the properties were being read.
        if (!_alive) {
            return false;
        } 

        Socket socket;
        try {
            socket = new Socket(hostname, AS_port);
        } catch (IOException _ex) {
            return false;
        } 

        if (!_alive) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException _ex) {
                } 

                socket = null;
            } 

            return false;
        } 

        // The host is named after the operating-system user, and no public key is sent in the
        // first request.
        HostInfo host = new HostInfo(hostname, domainname, userName, AS_port);
        key.setUp(_sessionID, host, null);
        try {
            // The first signed request of type 2, with an empty payload, asks the server for the
            // key file name.
            retbuf = key.signRequest(2, "");
            if (retbuf == null) {
                try {
                    socket.close();
                } catch (IOException _ex) {
                } 

                return false;
            } 

            OutputStream foutput = socket.getOutputStream();
            foutput.write(retbuf);
            foutput.flush();
            try {
                // 11250 ms read limit for the server's replies on this connection.
                socket.setSoTimeout(11250); // 11 sec 1/4 
            }
            catch(SocketException e) {
                // ignored
            }
            nameInput = null;
            try {
                // The stream resolves only String; any other class or a proxy is rejected with
                // InvalidClassException, an IOException that the outer handler turns into false.
                nameInput = new ObjectInputStream(socket.getInputStream()) {
                    protected Class resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected class for key file name");
                        }
                        return super.resolveClass(desc);
                    }

                    protected Class resolveProxyClass(String[] interfaces)
                            throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("unexpected proxy class for key file name");
                    }
                };
            } catch (IOException _ex) {
                // If the stream header cannot be read, the user sees the same lock message
                // getAccessTo uses, and the method returns false.
                Vector v = new Vector(3);
                v.addElement(_authMessages.getString("AUTH_LOCKED"));
                v.addElement(userName);
                v.addElement(InetAddress.getByName(hostname).getHostName());
                v.addElement(Integer.toString(15));
                if (communicator == null) {
                    communicator = new MessageDialog(0, v);
                } else {
                    communicator.setText(v);
                } 

                communicator.show();
                communicator.dispose();
                communicator = null;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException _ex2) {
                    } 

                    socket = null;
                } 

                return false;
            } 

            keyFileName = null;

            if (nameInput != null) {
                try {
                    keyFileName = (String)nameInput.readObject();
                } catch (ClassNotFoundException _ex) {
                    try {
                        socket.close();
                    } catch (IOException _ex2) {
                    } 

                    socket = null;
                    return false;
                } 

            } 

            // A missing or empty file name ends the key-file login.
            if (keyFileName == null || keyFileName.equals("")) {
                try {
                    socket.close();
                } catch (IOException _ex) {
                } 

                socket = null;
                return false;
            } 

            if (security != null) {
                try {
                    // An installed security manager must allow reading the named file.
                    security.checkRead(keyFileName);
                } catch (SecurityException _ex) {
                    try {
                        socket.close();
                    } catch (IOException _ex2) {
                    } 

                    return false;
                } 
            } 

            if (!_alive) {
                try {
                    socket.close();
                } catch (IOException _ex) {
                } 

                socket = null;
                return false;
            } 

            // Reads one UTF string from the local file; a missing file throws an IOException that
            // the outer handler turns into false.
            DataInputStream keyFile = new DataInputStream(new FileInputStream(keyFileName));
            String arbitrary = keyFile.readUTF();
            keyFile.close();
            if (!_alive) {
                try {
                    socket.close();
                } catch (IOException _ex) {
                } 

                socket = null;
                return false;
            } 

            // A key pair is attached only in secure mode, so the reply carries a public key only
            // then.
            if (_isSecure) {
                key.setKeyPair(_generator.getKeyPair());
            } 

            Vector v = new Vector(2);
            v.addElement(arbitrary);
            Object pub = key.getPublic();
            if (pub != null) {
                v.addElement(pub);
            } 

            // A second type-2 request, carrying the file's string and the optional public key,
            // goes over the same socket.
            retbuf = key.signRequest(2, v);
            if (retbuf == null) {
                try {
                    socket.close();
                } catch (IOException _ex) {
                } 

                socket = null;
                return false;
            } 

            foutput.write(retbuf);
            foutput.flush();
            if (!_alive) {
                try {
                    socket.close();
                } catch (IOException _ex) {
                } 

                socket = null;
                return false;
            } 

            DataInputStream finput = new DataInputStream(socket.getInputStream());
            // A positive reply is the session id. The host is then cached and marked local, and
            // getAccessTo checks that mark to skip its expiry message.
            int rc = finput.readInt();
            try {
                socket.close();
            } catch (IOException _ex) {
            } 

            socket = null;
            if (rc > 0) {
                host.setClientSessionID(rc);
                try {
                    // If the host cannot take the key, false is returned and nothing is cached.
                    host.add(key);
                } catch (IOException _ex) {
                    return false;
                } 

                if (hostRepository == null) {
                    hostRepository = new Vector(4);
                } 

                hostRepository.addElement(host);
                ++_sessionID;
                host.setLocal(true);
                _userName = userName;
                return true;
            } 

            return false;
        } catch (IOException e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException _ex) {
                } 

                socket = null;
            } 

            return false;
        } 
    } 
}

package authentication.client;

import authentication.AuthenticationException;

import graphics.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * HostInfo instances contain the information needed for the authentication
 * service to keep a particular host happy.  The service keeps lists of these,
 * and maintains them.  If the authentication service receives a request to
 * give out access to a particular host/service pair, the service then checks
 * to see if there already exists an instance to service the request so that
 * duplicate accesses won't happen.
 */
class HostInfo
{
	/* fields */
	private String host;
	private String userName;
	private String clua_name;
    int version;

	private Vector sessionKeys;
	
	/**
	 * Overwritten by every constructor; the short constructors pass the same default.
	 */
	private int AS_port = 316;

	/**
	 * -1 while the host has live keys or none were ever removed; otherwise the millisecond time
	 * the last key went away.
	 */
	private long time;

        private SessionKey currentKey;
        private int clientSessionID;

        private boolean _isLocal = false;

    /**
     * Constructor using the default authentication port.
     * @param _host The host for this instance.
     * @param _userName The user name for this instance.
     */
	public HostInfo(final String _host, final String _userName)
	{
		this(_host , null, _userName, 316);
	}

    public HostInfo(final String _host, final String _clua_name, final String _userName)
    {
        this(_host, _clua_name, _userName, 316);
    }

    public HostInfo(final String _host, final String _userName, final int port)
    {
        this(_host, null, _userName, port);
    }

    public HostInfo(final String _host, final String _clua_name, final String _userName, final int port)
    {
		super();

		AS_port = port;

		host = _host;
		
		clua_name = _clua_name;

		userName = _userName;

		// Starts at -1 so remove() can record a time even when no key was ever added.
		time = -1;

        currentKey = null;

		// The bundle is static but reloaded by each constructor; add() relies on at least one
		// instance having been built.
		_authMessages = ResourceBundle.getBundle("authentication.client.DefaultMessageCatalog", Locale.getDefault());
	}

    private static ResourceBundle _authMessages = null;

	/**
	 * The first key on an entry, or any key when not secure, is taken without contacting the
	 * server. Later keys must be registered first, signed with the current key. On failure an
	 * AuthenticationException is thrown and the current key stays unchanged.
	 */
	public final void add(SessionKey key) throws IOException {
		// Only talk to the authentication service when secure and a key is already in use.
            if (sessionKeys == null || currentKey == null || key == null || !AuthenticationClient.isSecure())
            {
        		// nothing keeps us from immediately setting the key
            }
            else
            {
                /* Register the new key with the authentication service, signed with the current key. */
                Vector v = new Vector(2);
                Object obj=key.getPublic();
                if (obj != null){
                        v.addElement(obj);
                }
                v.addElement(Integer.toString(key.getSessionID()));

                byte[] request = currentKey.signRequest(4, v);
    
                if (request == null){
                        /* Drastic: some crypto error */
                        Vector aux = new Vector(2);
                        aux.addElement(_authMessages.getString("AUTH_BadSignature"));
                        aux.addElement("UPDATE_REQUEST");
                        throw new AuthenticationException(Utils.formatString(aux));
                }
    
                Socket s = new Socket(host, AS_port);
                OutputStream os = s.getOutputStream();
                os.write(request);
    
                os.flush();
    
                /* try to get an ack from the server */
                int ret;
                
                try {
        			/* length of timeout */
                    s.setSoTimeout(45000);
                }
                catch (SocketException e) {
        			/* should not happen - ignore */
                }
    
                DataInputStream is = new DataInputStream(s.getInputStream());
                try {
        			ret = is.readInt();
                }
                catch (InterruptedIOException e) {
        			ret = 0;
                }
    
                try {
        			s.close();
                }
                catch (IOException e) {
        			/* nada */
                }
    
                // Only an acknowledgement value of 1 counts as success.
                if (ret != 1){
         			/* some error */
                    Vector aux = new Vector(2);
                    aux.addElement(_authMessages.getString("AUTH_DENIED"));
                    aux.addElement("UPDATE_REQUEST");
        			throw new AuthenticationException(Utils.formatString(aux));
                }
    
            }

            // The signing key switches only after the server accepted the new one, so a rejected
            // update leaves signing unchanged.
            currentKey = (SessionKey)key.clone();

            if (sessionKeys == null)
            {
                                sessionKeys = new Vector();
            }
            sessionKeys.addElement(key);

            // Any live key cancels a pending die time.
            time = -1;
	}

    /**
     * The die time is set when the last key goes away, or when no keys exist and no die time was
     * recorded. Removing an unknown key from an already empty entry keeps the earlier time.
     */
    public final void remove(final SessionKey key)
    {
		boolean rval = false;

		if (sessionKeys != null)
		{
            rval = sessionKeys.removeElement(key);
        }

		if (((sessionKeys == null) || (sessionKeys.size() == 0)) &&
				(rval || (time < 0)))
		{
            time = System.currentTimeMillis();
		}
    }

    public final long getDieTime()
    {
        return time;
    }

    public final int getClientSessionID()
    {
        return clientSessionID;
    }

    public final boolean isLocal(){
        return _isLocal;
    }

    public final void setLocal(boolean local){
        _isLocal = local;
	}

    public final void setClientSessionID(final int sessionID)
    {
        clientSessionID = sessionID;
    }

    public final void setClusterAliasName(String name)
    {
        clua_name = name;
	}

    public final String getClusterAliasName()
    {
        return clua_name;
    }

    public final String getHostName()
    {
        String hostName = host;
                try{
                        InetAddress internetAdress = InetAddress.getByName(host);
                        hostName = internetAdress.getHostName();
                }
                catch(UnknownHostException e){
                }
        return hostName;
        }

    /**
     * Substring match: a partial name such as "ho" matches host "host1".
     */
    public final boolean isHost(String hostname){
        if(host == null) return false;
        if(host.indexOf(hostname) >= 0) return true;
        return false;
    }

    /**
     * Substring match on the cluster alias name; false when none is set.
     */
    public final boolean isMemberOf(String cluster){
        if(clua_name == null) return false;
        if(clua_name.indexOf(cluster) >= 0) return true;
        return false;
    }

    /**
     * Exact, case-sensitive comparison; false if either side is null.
     */
    public final boolean isUser(String usr){
        if((usr != null) && (userName != null)){
                return usr.equals(userName);
        }
        return false;
    }

    public final void setUsername(String usr){
                userName = usr;
    }

    public final String getUsername(){
                return userName;
    }

    public final void setVersion(int v){
        version = v;
    }

    public final int getVersion(){
        return version;
    }

    /**
     * Close notification is attempted once and any IOException is ignored. Clearing currentKey and
     * sessionKeys means a later add() takes its first key without contacting the server.
     */
    public final void dispose(){
        /* call authd to notify him */
        if(currentKey != null){
                try {
                    byte[] request = currentKey.signRequest(6, "CLOSE_REQUEST");
                    if (request != null){
                        Socket s = new Socket(host, AS_port);
                        OutputStream os = s.getOutputStream();
                        os.write(request);

                        os.flush();

                        s.close();
                    }
                }
                catch(IOException e){
                }
        }

		userName = null;
		clua_name = null;
		sessionKeys = null;
		currentKey = null;
    }

    public String toString()
    {
        String repr = "host IP = " + host;

        try{
                InetAddress internetAddress = InetAddress.getByName(host);
                repr += "host name = " + internetAddress.getHostName();
        }
        catch(UnknownHostException e){
        }

        repr += "\nuserName = " + userName;
        repr += "\nclua_name = " + clua_name;
        repr += "\nsessionKeys = " + sessionKeys;

        return repr;
	}
}

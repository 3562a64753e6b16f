package authentication.client;

import authentication.network.AuthEnvelope;
import authentication.network.ClientInfo;

import java.io.IOException;

/**
 * Each SessionKey is an instance that is associated with a particular host
 * service pair from a given client.  All service providers must pass all
 * message requests through this class, as it contains the code to create
 * the required signature the server must see, in order to be serviced.
 */
public class SessionKey implements Cloneable
{
    /* Auth Client */
    private static AuthenticationClient authClient = null;

    static {
        // A client is created when the class loads, so the first constructor finds one ready.
        if (authClient == null) {
            authClient = new AuthenticationClient();
        }
    }

    /**
     * Constructor
     */
    public SessionKey(final String host) throws IOException
    {
        this(host, null, null, null,
                316, false, true);
    }

    public SessionKey(final String host, final String userName , final String passwd, final int port)
        throws IOException
    {
        this(host, null, userName, passwd,
                port, false, true);
    }

    public SessionKey(final String host, final String clua_name, final String userName, final String passwd,
                                final int port,
                                final boolean forceAllowNewSession,
                                final boolean forceAllowStartNotify)
                throws IOException
    {
                // A dead client is disposed first; a new one is created only when the static
                // reference is null.
                if(authClient != null){
                        if(authClient.isDead()){
                                authClient.dispose();
                        }
                }
                if(authClient == null){
                        authClient = new AuthenticationClient();
                }
                int authed = authClient.getAccessTo(host,clua_name, userName,passwd, port, this, forceAllowNewSession, forceAllowStartNotify);
                // Anything but 1 from getAccessTo means access was refused.
                if(authed != 1){
                        throw new UserNotAuthorizedException();
                }
                _userName = authClient.getUserName();
    }

    /* fields */
    /* authentication entry is a link back to the HostInfo instance describing
     * the authentication service that we've been linked with.
     */
    private HostInfo authEntry; /* default => null */

    /* signature is a link to the signature instance and the associated key pair */
    private SignatureWrap signature; /* default => null */

    /* the service session id, keeps this session etc. as a distinct instance */
    private int sessionID;

    /**
     * Returns the public key of the signature key pair, or null if there is
     * no signature.
     */
    public final Object getPublic()
    {
        return (signature == null) ? null : signature.getPublic();
    }

    /**
     * Detaches only this key; the host entry starts its die timer when this was its last key.
     */
    final void dispose(){
        if(authEntry != null){
                authEntry.remove(this);
        }
        authEntry = null;
        signature = null;
    }

    /**
     * Ends the whole host entry: sends its close notification and removes it from the client.
     */
    final void logout(){
        if(authEntry != null){
                authEntry.dispose();
                if(authClient != null){
                        authClient.removeHost(authEntry);
                }
        }
        authEntry = null;
        signature = null;
    }

    public static final void unsetClient(){
        authClient = null;
    }

    public static final void destroyClient(){
        if(authClient != null){
                authClient.dispose();
                unsetClient();
        }
    }

    final void setUp(int id , HostInfo entry, Object KeyPm){
        sessionID = id;

        authEntry = entry;

        setKeyPair(KeyPm);
    }

    /**
     * Sets the key pair used to sign requests.
     *
     * PRE: KeyPm is a JDK KeyPair
     * POST: if secure, the KeyPair is set into our signature instance, and
     * will be used to sign all messages for delivery.  If it cannot be used,
     * the signature is cleared.
     */
    final void setKeyPair( Object KeyPm ){
        // Without security no signature is kept. A null pair keeps any earlier signature, while an
        // unusable pair clears it.
        if(authClient == null || !AuthenticationClient.isSecure()){
                return;
        }

        if (KeyPm!=null){
            try{
                    signature=new SignatureWrap( KeyPm );
            }
            catch( IllegalArgumentException e ){
                    signature=null;
            }
        }
    }

    public final int getSessionID(){
        return sessionID;
    }

    /**
     * The copy is shallow: it shares the HostInfo entry and SignatureWrap with the original.
     */
    public final Object clone(){
        Object obj = null;

        try {
            obj = super.clone();
        }
        catch (CloneNotSupportedException e) {
            System.out.println(" Something is Dead Wrong: Threw " + e);
        }

        return obj;
    }

    /**
     * Remote-agent end of the possibly secure mechanism to verify who is using
     * a particular method.  In the case of non-security, this function merely
     * creates the ClientInfo envelope, and returns it all nice and ready for
     * use.  If security is employed, the info is signed first, and then included
     * in the envelope.  Returns null if the request data cannot be built.
     */

    public byte[] signRequest(int command, Object spec_fields)
    {
        byte[] request = null;

        // In order to make signature, make the AuthEnvelope
        AuthEnvelope envelope = null;

        byte[] sig = null;

        ClientInfo clientInfo;

		/* without an authentication entry, use placeholder client values */
		if(authEntry == null){
			// Without an entry the client session id and version are 0 and the user name is
			// "NONAME".
			clientInfo = new ClientInfo(command, sessionID, 0, 0, "NONAME",  spec_fields);
		}
		else{
	        clientInfo = new ClientInfo(command, sessionID, authEntry.getClientSessionID(), authEntry.getVersion(),
					    authEntry.getUsername(), spec_fields);
        }

        envelope = new AuthEnvelope(clientInfo);

        // get data
        byte[] data = envelope.getData();

        // check for success
        if (data == null)
        {
                // No request is produced when the client data cannot be serialised.
                return null;
        }

        /* don't bother making the signature if not necessary
         */
        if (command != 3 && signature != null)
        {
			// make signature
			signature.update(data);
			sig = signature.sign();
        }

        envelope.setSignature(sig);
        request = envelope.toBytes();

        return request;
    }

    private String _userName;
    public String getUserName(){
        return _userName;
    }
};

package authentication.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * What a client tells the authentication server in one request: the request
 * type, its session ids, protocol version, user name and the request itself.
 */
public class ClientInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int type;
    public int sessionID;
    public int clientSessionID;
    public int version;
    public String username;
    public Object request;

    public ClientInfo(int type, int sessionID, int clientSessionID, int version,
                      String username, Object request)
    {
        this.type = type;
        this.sessionID = sessionID;
        this.clientSessionID = clientSessionID;
        this.version = version;
        this.username = username;
        this.request = request;
    }

    /**
     * Returns the serialized form of this object, or null if it cannot be
     * serialized.
     */
    public byte[] toByteArray()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            oos.flush();
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }
}

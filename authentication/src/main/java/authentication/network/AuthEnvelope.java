package authentication.network;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * One request on the wire. A frame is a 4-byte big-endian length and then
 * that many bytes: the length of the ClientInfo data, the data, and the
 * signature over the data, which is empty when the request is not signed.
 * Frames longer than MAX_SIZE are refused.
 */
public class AuthEnvelope
{
    /** The longest frame read, 1 MB. */
    public static final int MAX_SIZE = 0x100000;

    private byte[] data;
    private byte[] signature;

    public AuthEnvelope(ClientInfo clientInfo)
    {
        data = clientInfo.toByteArray();
    }

    /**
     * Reads one frame from the socket.
     */
    public AuthEnvelope(Socket socket) throws IOException
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int size = in.readInt();
        if (size < 4 || size > MAX_SIZE)
        {
            throw new IOException("bad frame length " + size);
        }
        byte[] frame = new byte[size];
        in.readFully(frame);
        try
        {
            ByteBuffer buffer = ByteBuffer.wrap(frame);
            data = new byte[buffer.getInt()];
            buffer.get(data);
            signature = new byte[buffer.remaining()];
            buffer.get(signature);
        }
        catch (BufferUnderflowException | NegativeArraySizeException e)
        {
            throw new IOException("bad frame data length");
        }
    }

    /**
     * Returns the ClientInfo the data hold, or null when they hold none.
     */
    public ClientInfo getClientInfo()
    {
        try
        {
            Object o = new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
            return (o instanceof ClientInfo) ? (ClientInfo) o : null;
        }
        catch (IOException | ClassNotFoundException e)
        {
            return null;
        }
    }

    public byte[] getData()
    {
        return data;
    }

    public byte[] getSignature()
    {
        return signature;
    }

    public void setSignature(byte[] signature)
    {
        this.signature = signature;
    }

    /**
     * Returns the whole frame.
     */
    public byte[] toBytes()
    {
        byte[] sig = (signature == null) ? new byte[0] : signature;
        return ByteBuffer.allocate(8 + data.length + sig.length)
            .putInt(4 + data.length + sig.length).putInt(data.length)
            .put(data).put(sig).array();
    }
}

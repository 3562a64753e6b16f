/*
 * Each instance scopes native public-key storage to one user name and client session ID, keyed
 * further by session ID. Keys are stored as Java-serialized bytes and read back as a Signature
 * already prepared for verification. Methods are synchronized per instance only, and Connection
 * creates a new instance for each packet. The no-argument form leaves the scope null and 0 and is
 * used for calls that take no scope, such as clean and getClientSessionID.
 */
package authentication.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * The Repository is a synchronized repository for the public keys of client sessions.
 *
 */
class Repository
{
  /**
   * Scope passed to every native call made through put, get, remove and delete.
   */
  private String _userName;
  private int _clientSessionID;

  static
  {
    System.loadLibrary("Password");		
  }
  /**
   * Native storage, assumed to be in the same library that Connection loads.
   */
  private native boolean Put (String userName, int clientSessionID, int sessionID, byte[] publicKey);
  private native byte[] Get (String userName, int clientSessionID, int sessionID);
  private native boolean Remove (String userName, int clientSessionID, int sessionID);
  private native boolean Delete (String userName, int clientSessionID);
  private native boolean Clean (long timelimit);
  private native int GetClientSessionID (String userName);

  public Repository() {}

  /**
   * Creates a repository
   */
  public Repository (String userName, int clientSessionID)
  {
    _userName  = userName;
    _clientSessionID = clientSessionID;
  }

  /* ================================================================ 
   * add a key to the repository 
   * ================================================================ */
  public synchronized boolean put (int _sessionID, PublicKey _publicKey)
  {
    byte[] publicKey;
    try
    {
      // The key is stored as its Java serialized form, which get reverses with an
      // ObjectInputStream.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(_publicKey);
      publicKey = baos.toByteArray();
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      return false;
    }
    return Put (_userName, _clientSessionID, _sessionID, publicKey);
  }
  /* ================================================================ 
   * get a key from the repository 
   * ================================================================ */
  public synchronized Signature get (int _sessionID)
  {
    // null from native storage means no key is stored for this session, and null is returned.
    byte[] publicKey =  Get (_userName, _clientSessionID, _sessionID);
    if (publicKey == null)
      return null;
    PublicKey das = null;
    ObjectInputStream ois = null;
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream (publicKey);
      ois = new ObjectInputStream(bais);
      das = (PublicKey)ois.readObject();
      // Builds a "SHA/DSA" verifier and sets it up with the stored key; any failure to read the
      // key or set it up returns null, so callers see the same result as a missing key.
      Signature signature = Signature.getInstance("SHA/DSA");
      signature.initVerify (das);
      return signature;
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      return null;
    }
    catch (ClassNotFoundException cnfe)
    {
      cnfe.printStackTrace();
      return null;
    }
    catch (NoSuchAlgorithmException nsae)
    {
      nsae.printStackTrace();
      return null;
    }
    catch (InvalidKeyException ike)
    {
      ike.printStackTrace();
      return null;
    }
  }
  /* ================================================================ 
   * remove a key from the repository 
   * ================================================================ */
  public synchronized boolean remove (int _sessionID)
  {
    return Remove (_userName, _clientSessionID, _sessionID);
  }
  /* ================================================================ 
   * remove all keys from the repository 
   * ================================================================ */
  public synchronized boolean delete()
  {
    return Delete (_userName, _clientSessionID);
  }
  /* ================================================================ 
   * Clean the repository of all keys that have not been used lately
   * ================================================================ */
  public synchronized boolean clean (long timelimit)
  {
    return Clean (timelimit);
  }
  /**
   * Not synchronized and does not use the instance scope; the user name is passed straight to
   * native code.
   */
  public int getClientSessionID (String userName)
  {
    return GetClientSessionID (userName);
  }
}

/*
 * Keeps public keys in a native store, keyed by user name, client session id and an integer code,
 * and turns a stored key back into a signature verifier. put writes a key as Java serialized
 * bytes, and get reads those bytes back into a PublicKey. Each method that touches the store is
 * synchronized on the instance, except getClientSessionID. Failures come back as false or null,
 * never as exceptions.
 */
package authentication.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

class Repository {
	// maps the DSA object id to its algorithm class
	private static class AliasProvider extends Provider {
		AliasProvider() {
			super(
				"AliasProvider",
				1.0,
				"Alias Provider for DSA ObjectID");
			// Security.addProvider ignores a provider whose name is already installed, so building
			// many Repository objects installs this mapping only once.
			put("Alg.Class.1.2.840.10040.4.1", "sun.security.x509.AlgIdDSA");
		}
	}

	// private data

	private String _userName;

	private int _clientSessionID;

	// native methods

	static 
	{
		// Runs once when the class is loaded; if the library can't be found, the class fails to
		// initialize.
		System.loadLibrary("Password");
	}

	private native boolean Put(String userName, int clientSessionID, int code, byte[] publicKey);

	private native byte[] Get(String userName, int clientSessionID, int code);

	private native boolean Remove(String userName, int clientSessionID, int code);

	private native boolean Delete(String userName, int clientSessionID);

	private native boolean Clean(long age);

	private native int GetClientSessionID(String userName);

	// constructors
	public Repository()
	{
		// Leaves _userName null and _clientSessionID zero, which suits clean and
		// getClientSessionID because neither reads them.
		Security.addProvider(new AliasProvider());
	}

	public Repository(String userName, int clientSessionID)
	{
		_userName = userName;
		_clientSessionID = clientSessionID;
		Security.addProvider(new AliasProvider());
	}

	// public methods
	public synchronized boolean put(int code, PublicKey key)
	{
		byte[] publicKey;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// On an IOException nothing is stored and put returns false.
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(key);
			publicKey = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return Put(_userName, _clientSessionID, code, publicKey);

	}

	public synchronized Signature get(int code)
	{
		byte[] publicKey;
		Signature signature;

		publicKey = Get(_userName, _clientSessionID, code);
		// A null from the native lookup means no key is stored for this user, session and code.
		if(publicKey == null)
		{
			return null;
		}

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(publicKey);
			ObjectInputStream ois = new ObjectInputStream(bais);
			PublicKey pubKey = (PublicKey) ois.readObject();
			// Returns a verifier already set up with the key; any failure gives null, just like a
			// missing key.
			signature = Signature.getInstance("SHA/DSA");
			signature.initVerify(pubKey);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}

		return (signature);
	}

	public synchronized boolean remove(int code)
	{
		return Remove(_userName, _clientSessionID, code);
	}
	
	public synchronized boolean delete()
	{
		return Delete(_userName, _clientSessionID);
	}

	public synchronized boolean clean(long age)
	{
		// Passes age straight through and doesn't use this instance's user or session.
		return Clean(age);
	}
	
	public int getClientSessionID(String userName) {
		return (GetClientSessionID(userName));
	}
}

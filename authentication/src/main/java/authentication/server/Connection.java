/*
 * Runs one thread per client socket that reads authentication packets until the client is
 * authorized or the link fails, then closes the socket. Each packet is parsed by parsePacket into
 * the shared request fields, and its type selects the action: 1 returns the version, 2 proves
 * local access through a temporary file, 3 checks a user name and password, and 4 to 6 first
 * verify a signature with a stored key, then save a key, echo the request or drop the session.
 * Replies are mostly 4-byte ints written through sayAuth. Failed password attempts are counted per
 * connection and can trigger a lock-out on the server.
 */
package authentication.server;

import authentication.network.AuthEnvelope;
import authentication.network.ClientInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Random;
import java.util.Vector;

/**
 * Connection thread that handles the requests of one authentication client.
 */

class Connection extends Thread
{
  /**
   * These fields hold the values of the most recent packet and are overwritten by every
   * parsePacket call and again by handlePostLocalRequest.
   */
  private AuthenticationServer server;
  private Repository repository;
  private String  userName;
  private int     clientSessionID;
  private int     reqID;
  private int     sessionID;
  private Object  request;
  private int     version;
  private Socket  socket;
  private DataInputStream input;
  private OutputStream output;
  /**
   * IDLE Time - the amount of time a client has to send its request before the network connection is disconnected.
   */
  private final static int READ_TIME_OUT = 5 * 60 * 1000;
  /**
   * Loop condition for run; set only when a request succeeds, so a version request or a failed
   * password leaves the thread reading the next packet.
   */
  private boolean authorized = false;
  
  /**
   * Consecutive failures for lastUser; total_attempts counts every failure on this connection,
   * whoever the user.
   */
  private int attempts=1;
  private int total_attempts;
  
  private String lastUser;
  private String tmpDirName,tmpFileName,randomString;


  /**
   * The streams are opened before start(), so run can use them as soon as the thread begins.
   */
  public Connection (AuthenticationServer server, Socket socket) throws IOException
  {
    this.server = server;
    this.socket = socket;
    input  = new DataInputStream (socket.getInputStream());
    output = socket.getOutputStream();
    start();
  }
  
  /**
   * Loads the native library when the class is first initialized; without it the class cannot be
   * used.
   */
  static
  {
    System.loadLibrary("Password");		
  }
  
  public native void is_ptys_set();
  public native void is_valid_password (String user_name, String password);

  /**
   * Parses client packets until the client is authorized or the connection fails.
   *
   */
  public void run()
  {
    try
    {
      System.out.println (this + " Connection thread started.");
      while (!authorized)
      {
	parsePacket();
      }
    }
    catch (IOException | RuntimeException e)
    {
    }
    // Reached both after a successful request and after any IOException or RuntimeException, so
    // the socket is closed in either case.
    dispose();

    System.out.println (this + ": Connection thread stopped.");
    this.stop();
  }

  public void parsePacket() throws IOException
  {
    AuthEnvelope aep = null;
    
    // Make sure we read the packet within specific time
    System.out.println(this + " parsePacket(): reading from socket " + socket);
    try
    {
      // Each packet must arrive within five minutes; a timeout is reported to the client as 0 and
      // ends the connection.
      socket.setSoTimeout (READ_TIME_OUT);
      aep = new AuthEnvelope (socket);
    }
    catch (InterruptedIOException iioe)
    {
      sayNoWithException (this + "Read time out: new AuthEnvelope(). ");
    }
    catch (IOException ioe)
    {
      sayNo ("Exception: new AuthEnvelope(). ");
      throw ioe;
    }
    // The catch blocks above either throw or rethrow, so aep is set whenever this line runs.
    ClientInfo ci = aep.getClientInfo();
    if (ci == null)
    {
      sayNoWithException ("Client Info is empty");
    }

    reqID		= ci.type;
    userName	= ci.username;
    sessionID	= ci.sessionID;
    request		= ci.request;
    version		= ci.version;
    
    /* users on the lock-out list are refused and locked out again */
    if(server.isLocked(userName))
    {
	System.err.println(userName+" is on the locked out list. Login denied. Lock-out for another "+15+" minutes.");
	server.lockOut(userName);
	throw new IOException();
    }

    // Get the cleintSessionID for the local and remote authentications
    switch (reqID)
    {
      // Types 2 and 3 take the client session ID from the repository by user name, types 4 to 6
      // take it from the packet, and type 1 keeps whatever value the field already held (0 at
      // first).
      case 2:
      case 3:
      	Repository clientSessionRep = new Repository();
      	clientSessionID = clientSessionRep.getClientSessionID (userName);
      	clientSessionRep = null;
      	break;
      case 4:
      case 5:
      case 6:
      	clientSessionID = ci.clientSessionID;
	break;
      default:
	break;
    }

    System.err.println(this + ": UserName = " + userName
                       + " clientSessionID = " + clientSessionID
	               + " Request Type = " + reqID
		       + " Version = " + version);
   // Repository holding the client's session keys
   repository = new Repository(userName, clientSessionID);

    switch (reqID)
    {
      // Returns without authorizing, so the client may follow up with another request on the same
      // connection.
      case 1:
	// Return the version number of the server (AS)
	handleVersionRequest();
	return;

      case 2:
	// Local authentication through a temporary file
	handleLocalRequest();
	break;

      case 3:
	// Remote authentication with user name and password
	  handleAuthRequest();
	// A failed password returns here so run loops for another attempt; the attempt limits in
	// handleAuthRequest end the loop by throwing.
	if (!authorized)
	{
	  return;
	}
	break;

      case 4:
      case 5:
      case 6:
	// Check the digital signature
	if (checkSignature (sessionID, aep.getData(), aep.getSignature()))
	{
	  authorized = true;
	}
	else
	{
	  authorized = false;
	  sayNoWithException ("parsePacket:checkSignature failed.");
	}
	break;
      default:
	sayNoWithException ("parsePacket: invalid request type.");
    }
    
    // Only types 4 to 6 reach an action here, and only after the signature above was accepted.
    switch (reqID)
    {
      case 4:
	// Save the public key received from the client
	handleUpdateRequest();
	return;

      case 5:
	// Write the user name and request back to the client
	handleConnectRequest();
	return;

      case 6:
	handleCloseRequest();
	return;
    }
  }

  void handleVersionRequest() throws IOException
  {
    Vector reqv = (Vector) request;

    if (server == null)
    {
      sayNo ("server = null");
      throw new IOException();
    }
    
    // The first element must be a decimal string; a value that does not parse throws
    // NumberFormatException, which run catches and then closes the connection. A client sending
    // "49" gets 50 back, and one sending "50" gets its own 50 echoed.
    int clientversion = Integer.valueOf ((String) reqv.firstElement()).intValue();
      // Write back the same version number as the client
      DataOutputStream dos = new DataOutputStream (output);
      if (clientversion == 50)
      {
        dos.writeInt (clientversion);
      }
      else
      {
	// Return the correct Version number
        dos.writeInt (50);
      }
      dos.flush();
  }

  /**
   * Removes every key stored for this user and client session ID.
   */
  void handleCloseRequest()
  {
    repository.delete();
  }

  /**
   * close socket connection
   */
  public final synchronized void dispose()
  {
    try
    {
      if (socket == null) return;
      socket.close();
      System.out.println (this + "dispose(): closed " + socket);
    }
    catch (IOException e)
    {
      System.err.println (this
			   + "dispose(): "
			   + "can't close "
			   + socket
		          );
    }
  }

  /*
   * write back 
   */
  public final void handleConnectRequest() throws IOException
  {
    System.out.println (this 
		+ ": write back: "
		+ "user_name = " + userName
		+ " request = " + request);

    // Reply is the user name, a NUL, the request's string form and a NUL; user "bob" with request
    // "ls" gives the bytes "bob\0ls\0".
    String response = userName + '\0' + request + "\0";

    output.write (response.getBytes());
    output.flush();
    authorized = true;
  }

  public void handleAuthRequest() throws IOException
  {
    Vector reqv = (Vector) request;

    if (server == null)
    {
      sayNo ("server = null");
      throw new IOException();
    }

    String password		= (String) reqv.firstElement();
   
    // The native call returns nothing; the result is read from the authorized field right after
    // it.
    is_valid_password (userName, password);

    System.out.println ("Connection " + this + " authorization = " + authorized);

    if (authorized) 
    {
      // For root the native check is run and authorized read again; if it is now false the client
      // gets -1 and the attempt is not counted as a failed login.
      if (userName.equals ("root"))
	is_ptys_set();
    
      if (!authorized) 
      {
	sayRoot("Remote Root Login Attempt");
	return;
      }
    }

    // if userName and password match Unix
    if (authorized)
    {
      attempts = 0;
      sayAuth(clientSessionID);
    }
    else
    {
      total_attempts++;

      // Failures by the same user in a row raise attempts; a different user restarts it at 1.
      if( userName.equals (lastUser))
      {
	  attempts++;
      }
      else
      {
	  attempts = 1;
      }

      lastUser = userName;
      try{
	// Waits one second before each failure reply.
	Thread.sleep( 1000 );
      }catch(InterruptedException e){}

      sayNo ("login failed");
      // The fourth failure in a row for one user locks that user out; otherwise the seventh
      // failure on the connection ends it. For example, users a, a, b, a, a, a, a fail: a reaches
      // 4 on the last try, which is also the seventh failure overall, and the lock-out branch
      // wins.
      if(attempts >= 4)
      {
	  System.err.println("Connection: locking "+ userName+" out");
	  server.lockOut(userName);
	  throw new IOException();
      }
      else
      if(total_attempts >= 7)
      {
	  System.err.println("Connection: "+ userName+" too many logins: "+ 7);
	  throw new IOException();
      }
    }         

    if (!authorized) return;
    // Return if there is no pubic key passed to us
    if (reqv.size() < 2) return;

    PublicKey publicKey		= (PublicKey) reqv.elementAt(1);
    if (!repository.put (sessionID, publicKey))
    {
      System.err.println ("Can't save key");
    }
  }  

  /**
   * Local authentication request
   */
  public void handleLocalRequest() throws IOException
  {
    if (server == null)
    {
      sayAuth(0);
      return;
    }

    // Only a null or empty request starts the file challenge; any non-empty name gets 0 and no
    // file.
    String pname = (String) request;

    if (pname != null)
    {
      if (pname.length() != 0)
      {
        sayAuth(0);
        return;
      }
    }
    // ObjectOutputStream writes its stream header when built, so the client must read the reply
    // with an ObjectInputStream.
    ObjectOutputStream oos = new ObjectOutputStream(output);

    // Kreate a temp file name
    createTmpFile();
    if (tmpFileName == null)
    {
      // Send an empty file name on failure
      oos.writeObject("");
      oos.flush();
      return;
    }

    // Send the temp file name
    oos.writeObject(tmpFileName);
    oos.flush();

    // The client proves it can read the file by sending its contents back in a second packet.
    handlePostLocalRequest (oos);
  }

  void handlePostLocalRequest (ObjectOutputStream oos) throws IOException
  {
    AuthEnvelope aep = null;

    try
    {
      // The temporary file is deleted whether or not the second packet arrives.
      socket.setSoTimeout (READ_TIME_OUT);
      aep = new AuthEnvelope (socket);
    }
    catch (IOException ioe)
    {
      sayAuth(0);
      deleteTmpFile();
      throw ioe;
    }
    deleteTmpFile();

    ClientInfo ci = aep.getClientInfo();
    if (ci == null)
    {
      sayAuth(0);
      return;
    }

    // clientSessionID and repository are not updated here, so the reply and the saved key use the
    // values from the first packet.
    reqID	 = ci.type;
    userName	= ci.username;
    sessionID	= ci.sessionID;
    request	  = ci.request;

    Vector reqv = (Vector) request;

    switch (reqID)
    {
      case 2:
        String reply = (String) reqv.firstElement();
        // The reply must equal the random string written into the temporary file.
        if (reply.equals(randomString))
        {
          authorized = true;
          // Return if there is no pubic key passed to us
          if (reqv.size() < 2)
	  {
	    sayAuth(clientSessionID);
	    return;
	  }
          PublicKey publicKey		= (PublicKey) reqv.elementAt(1);
          if (!repository.put (sessionID, publicKey))
          {
	    System.err.println ("Can't save key.");
          }
        }
        else
        {
	  sayAuth(0);
	  return;
        }
        sayAuth(clientSessionID);
        authorized = true;
        break;

      default:
	sayAuth(0);
    }
  }

  void createTmpFile() throws IOException
  {
    // One directory per user under /var/auth/local; the file name joins the local host address
    // with the current time in milliseconds.
    tmpDirName = "/var/auth/local/" + userName;
    tmpFileName =  tmpDirName
                   + "/"
		   + InetAddress.getLocalHost().getHostAddress()
		   + System.currentTimeMillis();

    File tmpDir = new UnixFile(tmpDirName);
    // Rejects user names whose canonical path falls outside the base, such as "../x".
    if (!isInsideDirectory(new File("/var/auth/local"), tmpDir))
    {
      tmpFileName = null;
      System.err.println ("ERROR: invalid user name for local directory");
      return;
    }
    tmpDir.mkdirs();

    UnixFile tmpFile = new UnixFile (tmpFileName);
    DataOutputStream out = null;
    try
    {
      out = new DataOutputStream (new FileOutputStream(tmpFileName));
      // Twenty random bytes become the challenge string that handlePostLocalRequest compares
      // against the client's reply.
      Random rand = new SecureRandom();
      byte[] byteArray = new byte[20];
      rand.nextBytes (byteArray);
      randomString = new String (byteArray);
      out.writeUTF (randomString);
      out.flush();
      out.close();
    }
    catch (IOException ioe)
    {
      // A null tmpFileName is how handleLocalRequest learns the file could not be made.
      tmpFileName = null;
      ioe.printStackTrace();
    }

    // chown file to user
    if (tmpFile.setOwner(tmpFileName, userName) == 0)
    {
      tmpFileName = null;
      System.err.println ("ERROR: change owner group on file");
      return;
    }

    // set mode read-write to user only
    if (tmpFile.setPermission(tmpFileName, 0600) == 0)
    {
      tmpFileName = null;
      System.err.println ("ERROR: change permission on file");
      return;
    }

    // chown directory to user
    if (tmpFile.setOwner(tmpDirName, userName) == 0)
    {
      tmpFileName = null;
      System.err.println ("ERROR: change owner group on directory");
      return;
    }

    // set directory mode to user only
    if (tmpFile.setPermission(tmpDirName, 0700) == 0)
    {
      tmpFileName = null;
      System.err.println ("ERROR: change permission on directory");
      return;
    }
  }

  /**
   * A separator is appended so that a sibling like "/var/auth/localx" does not match. The base
   * itself also fails the test: "/var/auth/local" does not start with "/var/auth/local/".
   */
  private static boolean isInsideDirectory (File baseDir, File dir) throws IOException
  {
    String basePath = baseDir.getCanonicalPath();
    if (!basePath.endsWith(File.separator))
    {
      basePath = basePath + File.separator;
    }
    return dir.getCanonicalPath().startsWith(basePath);
  }

  /**
   * The file is deleted before the directory, because the directory can only be deleted once it is
   * empty.
   */
  void deleteTmpFile()
  {
    File tmpDir = new UnixFile(tmpDirName);
    File tmpFile = new UnixFile (tmpFileName);

    try
    {
      if (!tmpFile.delete())
      {
        System.err.println ("can't delete " + tmpFileName);
      }
      if (!tmpDir.delete())
      {
        System.err.println ("can't delete " + tmpDirName);
      }
    }
    catch (SecurityException se)
    {
      se.printStackTrace();
    }
  }

  private void setAuthorized (boolean answer)
  {
    authorized = answer;
  }

  /**
   * This function saves the client signature (public key)
   *
   *
   */

  public synchronized void handleUpdateRequest() throws IOException
  {
    // Here index 0 holds the key and index 1 holds the session ID as a decimal string, the reverse
    // of types 2 and 3. The reply is 1 only when the key is saved; no reply is sent when either
    // element is missing or the save fails.
    Vector reqv = (Vector) request;
    if (reqv == null)
    {
      throw new IOException();
    }
    if (!authorized)
    {
      throw new IOException();
    }
    if (reqv.size() < 2) 
    {
      return;
    }
    sessionID = Integer.valueOf ((String) reqv.elementAt(1)).intValue();
    PublicKey publicKey		= (PublicKey) reqv.firstElement();
    if (!repository.put (sessionID, publicKey))
    {
      System.err.println ("Can't save key.");
      return;
    }
    sayYes ("Session added");
  }

  /**
   * Polls the repository once a second for up to two minutes for the session's key, then feeds the
   * data to the returned verifier and checks the signature. A missing key or a SignatureException
   * yields false.
   */
  public boolean checkSignature (int sessionID, byte[] data, byte[] signature)
  {
    Signature das = null;
    long start = System.currentTimeMillis();
    long max = start + 2 * 60 * 1000;
    while (max > System.currentTimeMillis())
    {
      das = repository.get (sessionID);
      if (das != null)
      {
	break;
      }
      else
      {
	System.err.println ("No signature for " + sessionID + ", wait ... ");
      }
      // wait a second
      try
      {
	Thread.sleep (1000 /* ms */);
      }
      catch (InterruptedException ie)
      {}
    }
    if (das == null)
    {
      System.err.println ("das == null");
      return false;
    }
    try
    {
      das.update (data);
      boolean checkSign = das.verify (signature);
      System.out.println ("checkSign = " + checkSign);
      return checkSign;
    }
    catch (SignatureException se)
    {
      se.printStackTrace();
    }
    return false;
  }

  /**
   * Adds a session key to the repository
   */

  public void addSession (int sessionID, PublicKey publicKey)
  {
    if (!repository.put (sessionID, publicKey))
    {
      System.err.println ("Can't save key.");
    }
  }

  /**
   * Reply codes: sayRoot sends -1, sayNo 0 and sayYes 1; the WithException forms also end the
   * connection by throwing.
   */
  void sayRootWithException (String msg) throws IOException
  {
    sayRoot (msg);
    throw new IOException();
  }

  void sayRoot (String msg) throws IOException
  {
    System.out.println (msg
		      + " : AUTH_ROOT = " + -1
		      + " to client"
		       );
    sayAuth(-1);
  }

  void sayNoWithException (String msg) throws IOException
  {
    sayNo (msg);
    throw new IOException();
  }

  void sayNo (String msg) throws IOException
  {
    System.out.println (msg
		      + " : AUTH_NO "
		      + 0
		      + " to client");
    sayAuth(0);
  }
  
  void sayYes (String msg) throws IOException
  {
    System.out.println (msg
		      + " : AUTH_YES "
		      + 1
		      + " to client");
    sayAuth(1);
  }
  
  void sayAuth (int message) throws IOException
  {
    // writeInt sends 4 bytes, high byte first; a new wrapper on each call is harmless because
    // DataOutputStream adds no buffering.
    DataOutputStream dos = new DataOutputStream(output);
    System.out.println ("Wrote clientSessionId = " + message + " to client");
    dos.writeInt (message);
    dos.flush();
  }
}

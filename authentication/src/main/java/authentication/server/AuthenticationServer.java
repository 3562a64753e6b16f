package authentication.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The authentication server: listens on port 316 and runs a Connection for
 * each client. It keeps the list of locked-out users and starts the cleaners
 * of old lock-outs and of idle session keys.
 */
class AuthenticationServer extends Thread
{
  private ServerSocket listenSocket;
  FailedLogins failedLogins = new FailedLogins();

  public AuthenticationServer()
  {
    try { listenSocket=new ServerSocket( 0x13c ); }
    catch( IOException t ) { System.out.println("Can't listen to "+0x13c);  System.exit(1); }
    new FailedLoginCleaner(failedLogins).start();
    new ConnectionRemover().start();
    this.start();
  }

  boolean isLocked(String userName)
  {
    return failedLogins.has(userName);
  }

  void lockOut(String userName)
  {
    failedLogins.put(userName);
  }

  public void run()
   { Socket socket=null;
     try {
           for(;;)
            {
              socket=listenSocket.accept();
              try { new Connection(this, socket); }
              catch (IOException t)
              {
                System.out.println("Can't use the socket! "+t);
                try { socket.close(); } catch (IOException t2) { System.out.println("Can't even close the socket! "+t2); }
              }
            }
         }
     catch (IOException t)
      { System.out.println("Exception listening to "+0x13c+" e = "+t);}
   }

  public static void main(String argv[])
   { new AuthenticationServer();
   }
}

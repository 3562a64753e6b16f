/*
 * Small relay that listens on port 6542, reads one length-prefixed packet from each client and
 * forwards it unchanged to port 0x13c on the local host. Each accepted socket gets its own
 * toyConnection thread. The relay prints the reply it gets, then sends the client a single byte: 1
 * on success, 0 from dispose on any failure.
 */
package authentication.server;

import authentication.network.AuthEnvelope;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

class toyDaemon extends Thread
{
  private ServerSocket listenSocket;

  public static class toyConnection extends Thread
  {
    private toyDaemon daemon;
    private Socket socket;
    private DataInputStream input;
    private OutputStream output;

  public toyConnection (toyDaemon daemon,Socket socket) throws IOException
  {
    this.daemon=daemon; 
    this.socket=socket; 
    input=new DataInputStream( socket.getInputStream());  
    output=socket.getOutputStream(); 
    this.start(); 
  }

  public void run()
  {
    try
    {
      // The first four bytes are a big-endian length; masking via shifts keeps the low bytes
      // unsigned. For bytes 00 00 01 02 the sum is 256 + 2 = 258.
      byte[] buffer=new byte[4];
      input.readFully(buffer);
      int length=0; 
      length += ( buffer[ 0] << 24 );
      length += ( buffer[ 1] << 24 >>> 8 ); 
      length += ( buffer[ 2] << 24 >>> 16 ); 
      length += ( buffer[ 3] << 24 >>> 24 );
      // The length excludes the 4-byte header, so the packet buffer holds header plus body.
      if( length < 0 || length > AuthEnvelope.MAX_SIZE ) throw new IOException("bad packet length "+length);
      byte[] packet = new byte[ length + 4];
      System.arraycopy( buffer, 0, packet, 0, 4 );
      input.readFully( packet, 4, length );
      System.out.println("Got the packet, size="+(length+4)+"  bytes ");

      InetAddress inet=InetAddress.getLocalHost();
      Socket ss = new Socket( inet, 0x13c );
      InputStream is = ss.getInputStream();
      OutputStream os = ss.getOutputStream();
      os.write( packet );
      os.flush(); 
      int rc=0;
      // The reply is read into the packet buffer once, so at most length+4 bytes are seen; a read
      // error leaves rc at 0.
      try{ rc = is.read( packet ); }catch (IOException t){}
      System.out.println("-->AS responded with "+rc+" bytes ");  
      if( rc > 0 ) System.out.println("R="+new String(packet, 0,rc)); 
      else System.out.println(" Trouble response! "); 
      try{ ss.close(); }catch (IOException t){}
      // dispose sends 0 and clears output, so the null check below stops the success byte from
      // being sent.
      if( rc <= 0 ) dispose();
      if( output == null ) return;
      output.write(1);
      output.flush(); 
      socket.close();
    }
    catch(UnknownHostException t)
    {
      dispose();
    }
    catch(IOException t)
    {
      dispose();
    }
  }

  /**
   * Returns at once when already disposed, so repeated calls send at most one 0 byte.
   */
  public void dispose()
  {
    if( socket == null ) return;
    try
    {
      if( output != null ) 
      {
        output.write(0);
        output.flush();
      }  
      socket.close();
    }
    catch (IOException t){}
    socket=null;
    output=null;
    input=null;


  }

  
  };
//	class toyConnection

  public toyDaemon()
   {
     // The thread starts only if the listen socket opens; otherwise the process exits with status
     // 1.
     try { listenSocket=new ServerSocket( 6542 ); this.start(); }
     catch( IOException t ) { System.out.println("Can't listen to "+6542);  System.exit(1); }
   }  
    
    
  public void run()    
   { Socket socket=null;
     try { 
           for(;;)
            { 
              socket=listenSocket.accept();
              try { new toyConnection(this, socket); }
              catch (IOException t) 
              { 
                System.out.println("Can't use the socket! "+t); 
                try { socket.close(); } catch (IOException t2) { System.out.println("Can't even close the socket! "+t2); }
              }
            }  
         }
     catch (IOException t)
      { System.out.println("Exception listeninng  to "+6542+" e = "+t);}
   }

  public static void main(String argv[])
   { new toyDaemon();
   }

}
//	class toyDaemon

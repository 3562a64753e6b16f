package authentication.server;

import java.util.Date;

/**
 * This class creates a connection thread which calls the cleaner for old
 * connection repository objects every so often...
 */

class ConnectionRemover extends Thread
{
  Repository  repository;
  /** Amount of time until old connections are deleted = 3600000 ms = 1 hour */

  static final long IDLE = 3600000;

  ConnectionRemover ()
  {
    repository = new Repository();
  }

  /**
   * Sleep for 1 hour, then wake up and clean the repository of all sessions
   * that are older than 1 hour.
   *
   */
  public void run()
  {
    while (true)
    {
      System.out.println("Clean old repositories at " + 
        ((new Date(System.currentTimeMillis())).toString()));
      repository.clean (IDLE);
      // sleep 1 hour and start clean process again 
      try
      {
	Thread.sleep (IDLE);
      }
      catch (InterruptedException ie)
      {
      }
    }
  }
}

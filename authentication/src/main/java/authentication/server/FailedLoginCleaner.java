/*
 * Background thread that clears expired lock-outs every fifteen minutes and logs the users still
 * locked.
 */
package authentication.server;

import java.util.Date;

class FailedLoginCleaner extends Thread
{
    FailedLogins failedLogins;

    FailedLoginCleaner(FailedLogins failedLogins)
    {
	this.failedLogins = failedLogins;
    }

    public void run()
    {
	System.out.println("Thread FailedLoginCleaner starts running");

	while(true)
	{
            try
            {
		// Sleeps before each pass, so the first cleanup happens fifteen minutes after start.
		Thread.sleep(900000L);
	    	failedLogins.removeOldEntries();

		System.out.println("locked out users at  "+ (new Date (System.currentTimeMillis())).toString() +" are : "+failedLogins);

            }
            catch (InterruptedException ie)
            {
		ie.printStackTrace();
            }
	}
    }
}

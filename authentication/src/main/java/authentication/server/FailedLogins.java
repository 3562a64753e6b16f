/*
 * Lock-out table mapping user names to the time they were locked; an entry counts as active for
 * 900000 ms (15 minutes).
 */
package authentication.server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class FailedLogins extends Hashtable
{
    /**
     * Removing first and then putting restarts the 15-minute window from now; a null name is only
     * logged.
     */
    public void put(String user_name)
    {
	if(user_name != null)
	{
	    super.remove (user_name);
	    super.put(user_name, new Long(System.currentTimeMillis()));
	    System.out.println(user_name+" is added to the lock out list.");
	}
	else
	{
	    System.out.println("user name is "+user_name);
	}
    }

    public synchronized boolean has(String user_name)
    {
	if(user_name == null)
	    return false;

	if(!super.containsKey(user_name))
	    return false;

	// An entry older than the window is treated as free even before removeOldEntries deletes it.
	if(System.currentTimeMillis() > ((Long)super.get(user_name)).longValue()+900000L)
	    return false;

	System.out.println(user_name+" is still being locked out.");
	return true;
    }

    public synchronized void removeOldEntries()
    {
	long mil = System.currentTimeMillis();

	Enumeration keys = super.keys();

	while(keys.hasMoreElements())
	{
	    String user_name = (String)keys.nextElement();
	    
	    // Locked at time t, a user is removed only once the clock passes t + 900000.
	    if(mil > ((Long)super.get(user_name)).longValue()+900000L)
	    {
		System.out.println(user_name+" is free to login again");
		super.remove(user_name);
	    }
	}
    }

    /**
     * Console driver: each input line is a user name, locked if not already locked, and the table
     * is printed after each line.
     */
    public static void main(String [] args)
    {
	int ch;
	FailedLogins failedLogins = new FailedLogins();
	StringBuffer sb = new StringBuffer(80);

	new FailedLoginCleaner(failedLogins).start();

	try 
	{
	    while ((ch=System.in.read())!=-1)
	    {
		if((char)ch == '\n')
		{
		    String user_name = sb.toString();

		    if(failedLogins.has(user_name))
		    {
			System.out.println(user_name+" can NOT login.");
		    }
		    else
		    {
			failedLogins.put(user_name);
		    }

		    System.out.println(failedLogins);

		    sb = new StringBuffer(80);
		}
		else
		{
		    sb.append((char)ch);
		}
	    }
	} 
	catch (IOException e)
	{
	    e.printStackTrace();
	}
    }
}

/*
 * Counts down a timeout in 100 ms sleeps on its own thread. Another thread can clear shouldRun to
 * stop it early, and timedOut is set when the loop ends either way.
 */
package com.elralia.jpos.fjscaledc;

class TimerThread extends Thread
{
	   private int timeoutCounter = 0;
	   public boolean shouldRun = false;
	   public boolean timedOut = false;
	   
	   public TimerThread(int timeout)
	   {
	      // Whole 100 ms ticks, e.g. 5000 gives 50; anything under 100 rounds to 0 and is raised
	      // to one tick.
	      timeoutCounter = timeout/100;
	      
	      if (timeoutCounter == 0)
	         timeoutCounter = 1;
	      shouldRun = true;
	   }
	   
	   public void run()
	   {
	      for (int i=0; i<timeoutCounter && shouldRun; i++)
	      {
	         try
	         {
	            Thread.sleep(100);
	         }
	         catch (Exception e)
	         {
	            System.out.println("TimerThread: Exception occurred, error: " + e.getMessage());
	         }    
	      }

	      timedOut = true;
	   }
	}

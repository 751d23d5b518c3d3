/*
 * Lets a thread wait on a fixed set of eventhandle objects. setSemaphore registers the set;
 * setEvent and resetEvent act only on registered objects, and setEvent wakes one waiter.
 */
package com.elralia.jpos.utils;

public class semhandle
{
	int	iNumEvent=0;
	eventhandle[] semObjects=new eventhandle[1];

	
	
	
	public synchronized int resetEvent(eventhandle event)
	{
		for (int i=0;i<iNumEvent;i++)
		{
			if (semObjects[i]==event)
			{
				semObjects[i].resetEvent();
				return(0);
			}
		}
		return(-1);
	}
	
	
	public synchronized int setEvent(eventhandle event)
	{
		for (int i=0;i<iNumEvent;i++)
		{
			if (semObjects[i]==event)
			{
				semObjects[i].setEvent();
				notify();  
				return(0);
			}
		}
		return(-1);
	}
	
	
	/**
	 * Takes effect only while nothing is registered; later calls return -1.
	 */
	public int setSemaphore(eventhandle events[])
	{
		int i=0;
		if (iNumEvent==0)
		{
			iNumEvent=events.length;
			semObjects=new eventhandle[iNumEvent];
			for (i=0;i<iNumEvent;i++)			{ 			
				semObjects[i]=events[i];
			}
			
			return(0);
		}
		return(-1);
	}
	
	
	/**
	 * Bit i marks object i, e.g. objects 0 and 2 signaled gives 5, and auto-reset objects are
	 * cleared as read. Returns -1 on timeout, 0 if interrupted; a timeout of -1 waits without
	 * limit.
	 */
	public synchronized int waitForMultipleObjects(int timeout)
	{
		int		eventmask=0;
		
		for (int i=0;i<iNumEvent;i++)
		{
			if (semObjects[i].getSignal())
			{
				eventmask|=(1<<i);
				if (semObjects[i].autoReset)
					semObjects[i].resetEvent();
			}
		}

		if (eventmask==0) 
		{  
			try
			{ 
				if (timeout==-1)
					wait();
				else
					wait(timeout);
   
			}
			catch (InterruptedException e)
			{
				return(0);
			}
    
			for (int i=0; i<iNumEvent; i++)   	{  
				if (semObjects[i].getSignal())   				 
				{   					
					eventmask |= (1<<i);   					
					if (semObjects[i].autoReset)
						semObjects[i].resetEvent();
				}   			
			}
    
		}
		
		if ( eventmask==0)
			return( -1 );   

		else   		
			return(eventmask);
	}
   
}

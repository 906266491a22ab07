/*
 * Base class for services that run worker threads and stop only after those threads have ended.
 * register starts a thread and records it, launching a looper thread if needed. The looper wakes
 * at least once a second and drops finished threads. Once onDestroy has set STOPPING, it waits for
 * the list to empty, then sets STOPPED and calls onFinish. status, activeTasks and looper are
 * shared between the synchronized methods and the looper through the instance lock.
 */
package com.velralor.keyring;

import android.app.Service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseService extends Service
{
	public static final String TAG = BaseService.class.getName();
	
	public static final int STOPPED = 0;
	public static final int STOPPING = 1;
	public static final int RESTART = 2;
	public static final int STARTING = 3;
	public static final int RUNNING = 4;
	
	public static final String EXTRAS_RESULT_CODE = "result.code";
	
	private int status;
	private List<Thread> activeTasks;
	
	private static final long WAIT_TIME = 1000;
	
	private LooperThread looper;
	
	@Override
	public void onCreate()
	{
		Utils.v(TAG, "onCreate()");
		super.onCreate();
		
		Utils.setApplicationContext(getApplicationContext());
		
		status = STOPPED;
		activeTasks = new ArrayList<Thread>();
	}
	
	@Override
	public synchronized void onDestroy()
	{
		Utils.v(TAG, "onDestroy()");
		status = STOPPING;
		
		serviceDestroyed();
	}
	
	public final synchronized void start()
	{
		Utils.v(TAG, "start()");
		// A start during STOPPING becomes RESTART, which the still-running looper turns back into
		// RUNNING on its next wake, so no second looper is created.
		if (status == STOPPING)
		{
			Utils.i(TAG, "Was set to stop... Going to restart");
			status = RESTART;
		}
		else if (status != RESTART && status != RUNNING && status != STARTING)
		{
			status = STARTING;
			looper = new LooperThread();
			looper.start();
		}
		else
		{
			Utils.i(TAG, "I was asked to start, but I am already running or will be soon enough");
		}
	}
	
	public final synchronized boolean areActiveTasks()
	{
		return !activeTasks.isEmpty();
	}
	
	public final synchronized void register(Thread t)
	{
		if(t != null)
		{
			Utils.v(TAG, "register()");
			// From STOPPING this sets RESTART. From STOPPED it launches the looper. From RESTART
			// it leaves the pending restart in place.
			if(status != RUNNING && status != STARTING)
				start();
			
			Utils.d(TAG, "Adding a managed worker thread");
			// The thread is started here, so callers must pass one that has not been started yet,
			// or Thread.start throws IllegalThreadStateException.
			t.start();
			activeTasks.add(t);
		}
	}
	
	public final synchronized void deregister(Thread t)
	{
		if(t != null)
		{
			Utils.v(TAG, "deregister()");
			activeTasks.remove(t);
		}
	}
	
	protected void onFinish()
	{
		Utils.v(TAG, "onFinish()");
	}
	
	protected void serviceDestroyed()
	{
		Utils.v(TAG, "serviceDestroyed()");
	}
	
	private synchronized void pruneActiveTasks()
	{
		Iterator<Thread> iter = activeTasks.iterator();
		while(iter.hasNext())
		{
			Thread t = iter.next();
			if(!t.isAlive())
			{
				Utils.i(TAG, "Pruning a completed task");
				iter.remove();
			}
		}
	}
	
	private class LooperThread extends Thread 
	{
		@Override
		public void run()
		{
			Utils.d(LooperThread.class.getName(), "Here I am");
			synchronized (BaseService.this) 
			{
				// Under the lock, and only from STARTING, so a stop asked for meanwhile stays.
				if (status == STARTING)
					status = RUNNING;
				// Each pass holds the lock except during wait, which releases it. That is the only
				// window in which start, register, deregister and onDestroy can run while the
				// looper is alive.
				for (;;) 
				{
					try 
					{
						//Sleep 1 sec
						BaseService.this.wait(WAIT_TIME);
					} 
					catch (InterruptedException e) 
					{
						Utils.d(TAG, "wait() was interrupted");
					}

					if (status == RESTART) 
					{
						Utils.i(LooperThread.class.getName(), "Looks like we were restarted...");
						status = RUNNING;
					}
					else 
					{
						pruneActiveTasks();
						
						if (status == STOPPING) 
						{
							int numTasks = activeTasks.size();
							if (numTasks == 0) 
							{
								Utils.d(LooperThread.class.getName(), "All worker threads have finished");
								Utils.i(LooperThread.class.getName(), "Looper thread is now finishing up");
								// Clearing looper before returning lets a later start create a
								// fresh looper thread.
								status = STOPPED;
								looper = null;
								onFinish();
								return;
							}
							Utils.i(LooperThread.class.getName(), "Still waiting for worker threads to finish up. There are " + numTasks + " left");
						}
					}
				}
			}
		}
	}
}

/*
 * Runs the native AppThread on the thread executing this Runnable, then sets m_DoneRunning and
 * exits the process once it returns.
 */
package com.mimelor.cubiccastles;

import android.util.Log;

class GameThread implements Runnable
{
	
	public boolean m_DoneRunning = false;
	
	public void run()
	{
		AppThread("The thread is doing this."); 

		Log.v(IDS.LOG, "Got out of app thread!");

		m_DoneRunning = true;

		System.exit(0);
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
    private native void AppThread(String s);
}

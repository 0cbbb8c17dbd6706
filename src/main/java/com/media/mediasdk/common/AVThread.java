package com.media.mediasdk.common;

import com.media.mediasdk.common.log.AVLog;

import java.util.concurrent.Semaphore;

public class AVThread extends Thread
{
	private static final String TAG = "AVThread";
	//variable---------------------------------------------
	private String _name;
	private Thread_UI _ui;
	/**
	 * Start creates it with no permit and run releases one once RunThread returns, so Stop blocks
	 * by acquiring that permit.
	 */
	private Semaphore _semaphore;

	//public method----------------------------------------
	public AVThread(Thread_UI pUi, String pName)
	{
		_ui = pUi;
		_name = pName;
		_semaphore = null;
	}
	/**
	 * Does nothing while a semaphore already exists, so repeated calls start the thread only once.
	 * After Stop a new thread runs this object again.
	 */
	public void Start()
	{
		AVLog.INFO(TAG, ((_name != null) ? _name : "") + " Start");
		if (_semaphore == null)
		{
			_semaphore = new Semaphore(0);
			new Thread(this).start();
		}
	}
	public void Stop()
	{
		if (_semaphore != null)
		{
			try
			{
				AVLog.INFO(TAG, ((_name != null) ? _name : "") + " Wait to Stop");
				_semaphore.acquire();
			}
			catch (InterruptedException e)
			{
				// Still waits for RunThread, and keeps the interrupt for the caller.
				_semaphore.acquireUninterruptibly();
				Thread.currentThread().interrupt();
			}
			// The permit was taken only to wait, so it is given back at once.
			_semaphore.release();
			_semaphore = null;
			AVLog.INFO(TAG, ((_name != null) ? _name : "") + " Stop");
		}
	}
	@Override public void run()
	{
		AVLog.INFO(TAG, ((_name != null) ? _name : "") + " thread begin");
		long threadID = Thread.currentThread().getId();
		// Msg_Stop is sent after the permit is released.
		if (_ui != null) _ui.Msg_Start(threadID, _name);
		if (_ui != null) _ui.RunThread(threadID, _name);
		if (_semaphore != null) _semaphore.release();
		if (_ui != null) _ui.Msg_Stop(threadID, _name);
		AVLog.INFO(TAG, ((_name != null) ? _name : "") + " thread end");
	}
	//Thread_UI--------------------------------------------
	public interface Thread_UI
	{
		void Msg_Start(long threadID, String name);
		void RunThread(long threadID, String name);
		void Msg_Stop(long threadID, String name);
	}
}

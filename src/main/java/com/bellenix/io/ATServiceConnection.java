/*
 * Tracks the bound ATService1 for a client. onServiceConnected takes the service from the binder
 * and runs the optional callback. onServiceDisconnected clears it, and isRunning reports whether
 * the service's connection thread is alive.
 */
package com.bellenix.io;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bellenix.tsir.Bluemd;
import com.bellenix.tsir.CallBackInterface;

public class ATServiceConnection implements ServiceConnection
{
	Context caller=null;
	private CallBackInterface callBackInterface;
	public ATServiceConnection(Context caller) {
		this.caller=caller;
	}
	
	public ATServiceConnection(Bluemd caller) {
		this.caller=caller;
	}

	private ATService1 service = null;
	public void setCallBack(CallBackInterface c)
	{
		this.callBackInterface = c;
	} 
	public void onServiceConnected(ComponentName name, IBinder binder) 
	{
		// The cast works only for binders from ATService1.onBind, which returns an
		// ATServiceBinder.
		service = ((ATService1.ATServiceBinder) binder).getService();
		if (callBackInterface != null) {
			callBackInterface.callBack();
		}
	}
	
	public void onServiceDisconnected(ComponentName name) 
	{
		service = null;
	}
	
	public ATService1 getService() 
	{
		return service;
	}
	
	public boolean isRunning()
	{
		try
		{
			return (service != null) ? service.isRunning() : false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	
}

/*
 * A bound Android service that runs one ATConnectThread at a time and lets clients send commands
 * and read data through it. startService checks for wifi support, an address and a port. On a bad
 * value it shows a Toast and calls stopSelf. Otherwise it creates the connection and a worker
 * thread that starts it, shows an ongoing notification and joins it. When the connection ends, the
 * worker stops SendAndRec, removes the notification, posts STATE_NONE and stops the service. Send
 * and the data getters forward to the connection only while one exists.
 */
package com.bellenix.io;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.bellenix.command.ATCommandOutput;
import com.bellenix.command.ATCommandOutputString;
import com.bellenix.tsir.Bluemd;
import com.bellenix.tsir.R;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ATService1 extends Service {
	private final IBinder binder = new ATServiceBinder();

	public ATConnectThread connectThread = null;
	private NotificationManager notifyMan = null;
	private Context context = null;
	private Intent notificationIntent = null;
	private PendingIntent contentIntent = null;
	
	
	public static final int COMMAND_ERROR_NOTIFY = 2;
	public static final int CONNECT_ERROR_NOTIFY = 3;
	public static final int OBD_SERVICE_RUNNING_NOTIFY = 4;
	public static final int OBD_SERVICE_ERROR_NOTIFY = 5;
	Handler handler;
	BluetoothDevice dev = null;
	String ip=null;

	
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifyMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		context = getApplicationContext();
		notificationIntent = new Intent(this, Bluemd.class);
		// Tapping one of this service's notifications opens the Bluemd activity.
		contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopService cancels and waits for the connection before the service goes away.
		this.stopService();
		this.stopSelf();
	}

	public boolean isRunning() {
		if (connectThread == null)
			return false;
		return connectThread.isAlive();
	}

	public boolean startService(Context caller,String address,int port,Handler handler) {
		this.handler=handler;
		boolean state = false;

		// An alive connection counts as success and nothing new is created. The handler field was
		// still replaced above, but the running connection keeps posting to the handler it was
		// built with.
		if (connectThread != null && connectThread.isAlive()) {
			state = true;
		} else {
			this.ip=address;			
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

			if (wifiManager == null) {
				Toast.makeText(
						this,
						"This device does not support wifi",
						Toast.LENGTH_LONG).show();
				stopSelf();
			}
			else if (address == null || "".equals(address)) {
				Toast.makeText(this, "No IP  device selected",
						Toast.LENGTH_LONG).show();
				stopSelf();
			} else if (port==0 ) {
					Toast.makeText(this, "No port  device selected",
							Toast.LENGTH_LONG).show();
					stopSelf();
			}  else {
				connectThread = new ATConnectThread(address,port,caller,this,handler);
				
				// The worker thread starts the connection, so this method returns without waiting
				// for the connect.
				new ObdReaderServiceWorkerThread(connectThread).start();
				state = true;
			}
		}

		return state;
	}

	public boolean stopService() {

		notifyMan.cancelAll();
		if (connectThread != null) {
			// Repeats cancel and a 300 ms join until the thread is dead. An interrupt only posts
			// an error notification, and the loop goes on.
			while (connectThread.isAlive()) {
				try {
					connectThread.cancel();
					connectThread.join(300);
				} catch (InterruptedException e) {
					StringWriter strw = new StringWriter();
					PrintWriter ptrw = new PrintWriter(strw);
					e.printStackTrace(ptrw);
					notifyMessage(
							e.getMessage(), strw.toString(), OBD_SERVICE_ERROR_NOTIFY);
				}
			}
			this.stopSelf();
		}
		return true;
	}

	public void notifyMessage(String title, String msg, int id) {
		long when = System.currentTimeMillis();
		Notification notification = new Notification.Builder(context).setSmallIcon(
				android.R.drawable.stat_notify_error).setTicker(title).setWhen(when)
				.setContentTitle(title).setContentText(msg)
				.setContentIntent(contentIntent).build();

		notifyMan.notify(id, notification);
	}

	public class ATServiceBinder extends Binder {
		ATService1 getService() {
			return ATService1.this;
		}
	}

	/**
	 * onBind returns an ATServiceBinder, never an instance of this class.
	 */
	public class ObdReaderServiceBinder extends Binder {
		ATService1 getService() {
			return ATService1.this;
		}
	}

	private class ObdReaderServiceWorkerThread extends Thread {
		ATConnectThread t = null;

		public ObdReaderServiceWorkerThread(ATConnectThread t) {
			this.t = t;
		}

		public void run() {

			try {
				t.start();

				long when = System.currentTimeMillis();
				Notification notification = new Notification.Builder(context)
						.setSmallIcon(R.drawable.logowifi).setTicker("Get data from wifi")
						.setWhen(when).setContentTitle("wifi").setContentText("")
						.setContentIntent(contentIntent).build();
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				notifyMan.notify(OBD_SERVICE_RUNNING_NOTIFY, notification);
				
				// Blocks until the connection's run() ends, so the cleanup in finally happens at
				// disconnect.
				t.join();
				
			} catch (Exception e) {
				// The finally block still runs after this return.
				return;
			} finally {
				if(t.sendAndRec !=null&&t.sendAndRec.isAlive()){
					t.sendAndRec.Stop();
				}
				notifyMan.cancel(OBD_SERVICE_RUNNING_NOTIFY);
				// Posts through the handler field that startService set.
				setState(Util.WIFI_STATE, Util.STATE_NONE);
				ATService1.this.stopSelf();
			}

		}

	}

	public String getDevname() {
		return ip;
	}

	/**
	 * Returns null if no connection has been created yet; otherwise ATConnectThread.getData
	 * decides the result.
	 */
	public String getDataMap() {
		if (connectThread != null)
			return connectThread.getData();
		else
			return null;
	}

	public byte getByteDataMap() {
		if (connectThread != null)
			return connectThread.getByteData();
		else
			return 0;
	}
	
	public String cleanDataMap() {
	
		return null;
	}
	
	public void Send(ATCommandOutput cmd){
		if(connectThread != null&&connectThread.isAlive()){
			connectThread.Sends(cmd);
		}
	}
	
	public void Send(ATCommandOutputString cmd){
		if(connectThread != null&&connectThread.isAlive()){
			connectThread.SendString(cmd);
		}
	}
	
	
	/**
	 * Unlike ATConnectThread.setState, this posts the state without recording it.
	 */
	private synchronized void setState(int mode, int state) {
        handler.obtainMessage(mode, state, -1).sendToTarget();
    }
	
	
}

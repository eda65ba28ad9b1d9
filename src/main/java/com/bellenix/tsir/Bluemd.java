/*
 * Main screen of a network relay controller. It binds to ATService1 through ATServiceConnection,
 * starts a connection to a saved or chosen host and port, and sends one-byte commands wrapped in
 * ATCommandOutput. Replies and connection-state changes come back as Messages on mHandler, which
 * redraws eight relay buttons, eight input markers, a temperature reading and a mode check box.
 * Once connected, FirstTimeThread asks for the mode once and then polls every second, and the
 * isModeData flag tells the handler which kind of reply it is decoding. A separate setting mode,
 * entered from the menu, connects to SettingConfig's host and opens the Setting screen once
 * connected.
 */
package com.bellenix.tsir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bellenix.command.ATCommandOutput;
import com.bellenix.io.ATService1;
import com.bellenix.io.ATServiceConnection;
import com.bellenix.io.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Bluemd extends Activity implements CompoundButton.OnCheckedChangeListener {

	private MenuItem mMenuItemConnect;

	private static TextView mTitle;
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_LIST_CONNECT_DEVICE = 3;
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Shared loading dialog built in onCreate; the handler closes it on every message it receives,
	 * whatever its what value.
	 */
	static ProgressDialog pg;
	//数据取回成功
	private boolean isGetDataBack;
	/**
	 * Last relay states decoded from a poll reply, index 0 for relay1; onClick reads them to
	 * choose between the two commands of each relay.
	 */
	private boolean[] RelayBools = new boolean[8];
	/**
	 * Buttons relay1 to relay8, in the same index order as RelayBools.
	 */
	private Button[] relays;
	/**
	 * Input markers cb1 to cb8; an input bit of 1 marks the matching view selected.
	 */
	private TextView[] cbs;
	
	private SharedPreferences preferences;
	private TextView tv_temp;
	private CheckBox cb_mode;
	private ATServiceConnection serviceConn = null;
	private Intent serviceIntent = null;
	private StringBuffer logBuffer = new StringBuffer();
	private ArrayList<String> devices = new ArrayList<String>();
	/**
	 * 显示温度   ℃  ℉
	 */
	private boolean isCtemp = true;
	private ProgressDialog progressDialog;
	/**
	 * 设置设备
	 */
	private  boolean isSettingMode = false ;
	//Setting界面过来 是否有错误
	boolean isShowFlag = false;
	/**
	 * 首次获取数据发送命令
	 */
	private  FirstTimeThread  firstTimeThread = null;
	//true 获取到模块的mode数据
	private volatile boolean isModeData = true;
	//连接状态 0 未连接  1 已连接
	int connectFLg = 0;
	
	/**
	 * Host, port and label of the last chosen device, set from activity results; live and the
	 * reconnect dialog reuse them, and an empty address makes live offer the saved host instead.
	 */
	private String address;
	private int port;
	private String name;
	
	private Notification notification;
	private NotificationManager notificationManager;
	/**
	 * This is the Handler Called when a new ATCommandOutput is delivered from
	 * another thread usually it is used to present the received data to the
	 * user.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		
			// This also covers the what 0 message that cancel posts, which does nothing else in
			// the switch.
			if(pg.isShowing())
			{
				pg.cancel();
			}
			// WIFI_DATA carries a reply byte array with its length in arg1. WIFI_STATE carries a
			// connection state in arg1. what 4 checks for missing data. what 0, posted by cancel(),
			// falls into default.
			switch (msg.what) {
			case Util.WIFI_DATA:
				// Set true by any data reply and cleared by no code here, so the what 4 check
				// warns only if no reply has arrived since the activity was created.
				isGetDataBack = true;
				byte[] datas= (byte[]) msg.obj;
				// The reply to the single mode request. Its last byte, at index arg1-1, decides
				// the box: 65 unchecks it and any other value checks it. setChecked calls
				// onCheckedChanged when the state changes, which sends 65 or 66 back through
				// liveData.
				if(isModeData)
				{
					if(datas[msg.arg1-1] == 65)
					{
						cb_mode.setChecked(false);
					}else {
						cb_mode.setChecked(true);
					}
				}else {
					
					// Poll replies are decoded only when exactly 4 bytes long: byte 0 holds relay
					// bits, byte 1 input bits, and bytes 2 and 3 the high and low temperature
					// parts. Replies of other lengths change nothing.
					if(msg.arg1 == 4)
					{
						//继电器组
						int hicTemp = datas[2];
						int locTemp;
						// Java bytes are signed, so a low byte above 127 arrives negative; adding
						// 256 restores the range 0 to 255, e.g. -111 becomes 145. The high byte
						// gets no such step.
						if (datas[3] < 0) {
							
							locTemp = datas[3] + 256;
							
						} else {
							locTemp = datas[3];
						}
						
						
						// Each byte becomes binary digits with the most significant first and no
						// leading zeros, e.g. 6 gives 110.
						String relayBits = bytesToHexToTwoString(datas[0]);
						String inputBits = bytesToHexToTwoString(datas[1]);
						
						if(relayBits != null)
						{
							int length =relayBits.length();
							// Reversing puts bit 0 first, so character i is bit i: 110 becomes
							// 011, which clears RelayBools[0] and sets [1] and [2]. The string has
							// at most 8 characters because the value lies in 0 to 255.
							relayBits = reverseSort(relayBits);
							for(int i=0;i<length;i++)
							{
								String val=relayBits.substring(i, i+1);
								if("1".equals(val))
									RelayBools[i] = true;
								else
									RelayBools[i] = false;
							}
							
							// Digits lost as leading zeros are the high bits, so those relays are
							// cleared here; for the value 6, indexes 3 to 7 end false.
							for(int i=length;i<8;i++)
							{
								RelayBools[i] = false;
							}
							
							
							
							// Two rows of four: indexes 0 and 4 use left drawables, 3 and 7 right
							// drawables, and the rest middle drawables, each in a pressed or
							// normal form.
							if (RelayBools[0]) {
								relays[0]
										.setBackgroundResource(R.drawable.btn_left_pressed);
							} else {
								relays[0]
										.setBackgroundResource(R.drawable.btn_left_normal);
							}

							if (RelayBools[1]) {
								relays[1]
										.setBackgroundResource(R.drawable.btn_middle_pressed);
							} else {
								relays[1]
										.setBackgroundResource(R.drawable.btn_middle_normal);
							}

							if (RelayBools[2]) {
								relays[2]
										.setBackgroundResource(R.drawable.btn_middle_pressed);
							} else {
								relays[2]
										.setBackgroundResource(R.drawable.btn_middle_normal);
							}
							if (RelayBools[3]) {
								relays[3]
										.setBackgroundResource(R.drawable.btn_right_pressed);
							} else {
								relays[3]
										.setBackgroundResource(R.drawable.btn_right_nromal);
							}
//							第二组
							if (RelayBools[4]) {
								relays[4]
										.setBackgroundResource(R.drawable.btn_left_pressed);
							} else {
								relays[4]
										.setBackgroundResource(R.drawable.btn_left_normal);
							}

							if (RelayBools[5]) {
								relays[5]
										.setBackgroundResource(R.drawable.btn_middle_pressed);
							} else {
								relays[5]
										.setBackgroundResource(R.drawable.btn_middle_normal);
							}

							if (RelayBools[6]) {
								relays[6]
										.setBackgroundResource(R.drawable.btn_middle_pressed);
							} else {
								relays[6]
										.setBackgroundResource(R.drawable.btn_middle_normal);
							}
							if (RelayBools[7]) {
								relays[7]
										.setBackgroundResource(R.drawable.btn_right_pressed);
							} else {
								relays[7]
										.setBackgroundResource(R.drawable.btn_right_nromal);
							}
							
						}
						
						
					// Same bit order as the relays, applied to the input views; positions past the
					// string length are cleared.
					if(inputBits != null)
					{
						int length1 = inputBits.length();
						inputBits = reverseSort(inputBits);
						for(int i=0;i<length1;i++)
						{
							String val=inputBits.substring(i, i+1);
							if("1".equals(val))
								cbs[i].setSelected(true);
							else
								cbs[i].setSelected(false);
						}
						for(int i=length1;i<8;i++)
						{
							cbs[i].setSelected(false);
						}
					}
						
						// Both temperature bytes at zero mean no reading, and the text shows NC.
						if (hicTemp == 0 && locTemp == 0) {
							tv_temp.setText("NC");
						} else {
							// Example: high 1 and low 145 give (255 + 145) / 16 = 25.0, shown as
							// 25.00℃ or, after 9 * 25 / 5 + 32, as 77.00℉. The pattern #.00 drops
							// the leading zero below 1, so 0.5 shows as .50.
							double ct = (hicTemp * 255 + locTemp) / 16.0;
							DecimalFormat df = new DecimalFormat("#.00");
							if (isCtemp) {
								tv_temp.setText(df.format(ct) + "℃");
							} else {

								double ft = 9.0 * ct / 5.0 + 32;
								tv_temp.setText(df.format(ft) + "℉");

							}
						}
						
						
						
					}
					
					
				}
				break;
			case Util.WIFI_STATE:
				switch (msg.arg1) {
				case Util.STATE_CONNECTED:
					// The menu item exists only after onCreateOptionsMenu has run, hence the null
					// check.
					if (mMenuItemConnect != null) {
						mMenuItemConnect
								.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
						mMenuItemConnect
								.setTitle(R.string.disconnect);
					}

					// In setting mode, a connection opens the Setting screen under
					// REQUEST_LIST_CONNECT_DEVICE, so its result takes the same path as a
					// ListIPPorts choice; no poll thread starts. Clearing isShowFlag means a later
					// drop shows no error dialog.
					if(isSettingMode)
					{
						if(progressDialog != null)
							progressDialog.dismiss();
						isShowFlag = false;
						Intent serverIntent = new Intent(Bluemd.this, Setting.class);
						startActivityForResult(serverIntent, REQUEST_LIST_CONNECT_DEVICE);
					}else {
						mTitle.setText(R.string.title_connected_to);
						if(name !=null){
							mTitle
							.append(name);
						}
						logBuffer
								.append(getResources().getString(R.string.title_connected_to)+name+"\n");
						
						connectFLg = 1;
						// The thread sends its first request at once without checking the
						// connection, so it is started only from the connected state. The one
						// from an earlier connection stops first.
						if(firstTimeThread !=null){
							firstTimeThread.Stop();
						}
						firstTimeThread = new FirstTimeThread();
						firstTimeThread.start();
					}
					
				
					
					
					
					break;
				case Util.STATE_CONNECTING:
					// In setting mode this only arms isShowFlag, so that a failure after a connect
					// attempt shows the error dialog below.
					if(isSettingMode)
					{
						isShowFlag = true;
					}else {
						connectFLg = 0;
						mTitle.setText(R.string.title_connecting);
						logBuffer.append(getResources().getString(R.string.title_connecting)+"\n");
					}
					

					break;
				case Util.STATE_LISTEN:
					connectFLg = 0;
					// falls through
				case Util.STATE_NONE:
					if (mMenuItemConnect != null) {
						mMenuItemConnect
								.setIcon(android.R.drawable.ic_menu_search);
						mMenuItemConnect.setTitle(R.string.connect);
					}
					
					if(isSettingMode)
					{
						
						// The error dialog appears only if a connecting state came first in this
						// setting attempt. Its OK button leaves setting mode; without the dialog,
						// isSettingMode stays true.
						if(isShowFlag)
						{
							progressDialog.dismiss();
						    AlertDialog.Builder aBuilder = new AlertDialog.Builder(Bluemd.this);
							aBuilder.setTitle("Error");
							aBuilder.setMessage("Rangehood connect failed，Please try again");
							
							aBuilder.setPositiveButton("OK", new  DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isSettingMode = false;
								}
							});
							aBuilder.create().show();
							
						}
						isShowFlag = false;
						
					}else{
						mTitle.setText(R.string.title_not_connected);
						
						logBuffer.append(getResources().getString(R.string.title_not_connected)+"\n");
						connectFLg = 0;
					}
					
					
					break;
				}
				break;
				//checked not get the data
			case 4:
				// Reconnection runs cancel, which stops the service, and then live(address, port).
				// That call starts the service when it is not running or, with no address, offers
				// the saved host.
				if(!isGetDataBack)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Bluemd.this);
  				builder.setMessage("Not get the data from the device")
  				.setIcon(android.R.drawable.ic_dialog_info)
  				.setTitle(R.string.app_name)
  				.setCancelable(false)
  				.setPositiveButton("Reconnection", new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int id) {
//  						清空数据
  						cancel();
  						live(address, port);
  					}
  				})
  				
  				.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int id) {
  					}
  				});
  				AlertDialog alert = builder.create();
  				alert.show();
					
				}
				break;

			default:
				break;
			}
		}
	};

/**
 * Background sender for the mode request and the one-second poll. The field firstTimeThread holds
 * the current instance, and Stop only clears flag, so the thread ends after its current pause
 * instead of being interrupted.
 */
private class FirstTimeThread extends Thread{
		
		/**
		 * Volatile so that a Stop called on the main thread is seen by the loop.
		 */
		volatile boolean flag = true;
		@Override
		public void run() {
			ATService1 service1 = serviceConn.getService();
			// Sends the mode request once and waits 500 ms, then polls with 68 once per second
			// while the service runs. The mode reply has to arrive within that pause, because
			// isModeData goes false with the first poll, and true before the request goes out.
			isModeData = true;
			service1.Send(new ATCommandOutput(67, ATCommandOutput.bytemode));
			// Checks in 3 s whether any reply has come back.
			mHandler.sendEmptyMessageDelayed(4, 3000);
			
			try {
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while(flag)
			{
				// A poll is sent, followed by a one-second pause, only while serviceConn reports
				// the service running.
				if(serviceConn.isRunning())
				{
					service1.Send(new ATCommandOutput(68, ATCommandOutput.bytemode));
					isModeData = false;
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			
			
		}
		
		/**
		 * Called before the thread is replaced, when entering setting mode, and in onDestroy.
		 */
		public void Stop()
		{
			
			flag = false;
			
		}
		
	}
	
	public ArrayList<Byte> tmpBuffer = new ArrayList<Byte>();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView; setFeatureInt then
		// fills it with custom_title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.ac_main);
		notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);   
		
        notification = new Notification(R.drawable.logowifi, "",System.currentTimeMillis());

		preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		//Create a progress diaglog
		pg = new ProgressDialog(this);
		pg.setMessage(getResources().getString(R.string.loading));
		pg.setCancelable(true);
		// Set up the custom title
		mTitle = (TextView) findViewById(R.id.title_left_text);
		mTitle.setText("TinySine Electronics");
		mTitle = (TextView) findViewById(R.id.title_right_text);
		serviceIntent = new Intent(Bluemd.this, ATService1.class);
		serviceConn = new ATServiceConnection(this);
		// BIND_AUTO_CREATE creates ATService1 if needed; serviceConn then supplies the service
		// object for every connect and send call in this class.
		bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
		//辅助定时器
		firstTimeThread = new FirstTimeThread();
		
		
		relays = new Button[8];
		relays[0] = (Button) findViewById(R.id.relay1);
		relays[1] = (Button) findViewById(R.id.relay2);
		relays[2] = (Button) findViewById(R.id.relay3);
		relays[3] = (Button) findViewById(R.id.relay4);
		
		
		relays[4] = (Button) findViewById(R.id.relay5);
		relays[5] = (Button) findViewById(R.id.relay6);
		relays[6] = (Button) findViewById(R.id.relay7);
		relays[7] = (Button) findViewById(R.id.relay8);
		
		cbs = new TextView[8];
		cbs[0] = (TextView) findViewById(R.id.cb1);
		cbs[1] = (TextView) findViewById(R.id.cb2);
		cbs[2] = (TextView) findViewById(R.id.cb3);
		cbs[3] = (TextView) findViewById(R.id.cb4);
		
		cbs[4] = (TextView) findViewById(R.id.cb5);
		cbs[5] = (TextView) findViewById(R.id.cb6);
		cbs[6] = (TextView) findViewById(R.id.cb7);
		cbs[7] = (TextView) findViewById(R.id.cb8);
		tv_temp = (TextView) findViewById(R.id.temp);
		cb_mode = (CheckBox) findViewById(R.id.cb_mode);
		cb_mode.setOnCheckedChangeListener(this);
		
		// Without a usable network, ToolHelper.setNetworkMethod runs instead; onClick and the
		// configure item make the same check.
		if(!ToolHelper.netIsAvail(this)){
			ToolHelper.setNetworkMethod(this);
		}
		
	}

	@Override
	public  synchronized void onResume() {
		super.onResume();
		// Removes the ongoing notification that onStop posts, once the screen is visible again.
		notificationManager.cancelAll();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		// Item 0 of option_menu is kept so that the handler can switch its icon and title between
		// connect and disconnect.
		mMenuItemConnect = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent = null;
		switch (item.getItemId()) {
		// The chosen host comes back in onActivityResult under REQUEST_LIST_CONNECT_DEVICE.
		case R.id.connect:
			System.gc();
			serverIntent = new Intent(Bluemd.this, ListIPPorts.class);
			startActivityForResult(serverIntent, REQUEST_LIST_CONNECT_DEVICE);
			return true;
		case R.id.configure:
			
			if(!ToolHelper.netIsAvail(this)){
				ToolHelper.setNetworkMethod(this);
				return true;
			}
			
			// The progress dialog stays up until the handler sees a connection or a failure. The
			// poll thread is stopped so that no polls go to the setting host.
			progressDialog = ProgressDialog.show(this, "Waiting...", "Connectting Server...", true,false);
			liveSetting(SettingConfig.address, SettingConfig.port);
			isSettingMode = true ;
			isShowFlag = false;
			
			if(firstTimeThread !=null){
				firstTimeThread.Stop();
			}
			return true;
		case R.id.preferences:
//			clear all data and exit
			NotificationManager noManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			noManager.cancelAll();
			android.os.Process.killProcess(android.os.Process.myPid());

			finish();
			
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Result of SetIPAndPort, which the Edit button of either live dialog opens.
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				
				devices.clear();
				String deviceString =preferences.getString("devices", "");
				if(deviceString !=null)
				{
					// split drops the trailing empty string left by the final comma, so no empty
					// entry comes back; an empty stored string gives no entries.
					if(deviceString.length()>0 && !deviceString.equals(""))
					{
					String[] entries = deviceString.split(",");
					for(String tmpString :entries)
					{
						devices.add(tmpString);
					}
					
					}
				}
				String ip = data.getExtras().getString("ip");
				int port = data.getExtras().getInt("port");
				String name = data.getExtras().getString("name");
				address = ip;
				this.port = port;
				this.name = name;
				// Each entry is the name, a space, the ip, a colon and the port. Nothing stops the
				// same device from being added twice. Stored entries A and B are saved back as
				// "A,B," with the new entry after B.
				devices.add(name+" "+ip+":"+port);
				StringBuilder sb = new StringBuilder ();
				for(String tmp :devices)
				{
					sb.append(tmp);
					sb.append(",");
				}
				
				SharedPreferences.Editor editor = preferences.edit();

				editor.putString("devices", sb.toString());

				// commit the edits!
				editor.commit();
				// The edited values become current and the connection starts, or restarts if one
				// is running.
				live(name,address, port);

			}
			break;
		
		case REQUEST_LIST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				String ip = data.getExtras().getString("ip");
				int port = data.getExtras().getInt("port");
				address = ip;
				this.port = port;
				String name = data.getExtras().getString("name");
				this.name = name;
				// Saved to user_info, the file live reads when address is empty, so the last
				// chosen device is offered next time.
				SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE); 
		    	SharedPreferences.Editor editor = userInfo.edit();
		    	editor.putString("ip", ip);   
		    	editor.putString("name", name);   
		    	editor.putInt("port", port);   
		    	editor.commit();
				live(name,address,port);
			}
			break;
			
		}

	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onDestroy() {


		super.onDestroy();
		// clear all data and exit
		cancel();
		// firstTimeThread is never null here, because onCreate builds one without starting it and
		// later code only replaces it.
		firstTimeThread.Stop();
		unbindService(serviceConn);

	}
	
	

	/**
	 * Formats a byte as unsigned binary digits. Masking with 0xFF turns -3 into 253, which gives
	 * hex fd and then 11111101. The hex step parses back to the same value, so the result is the
	 * binary form of 0 to 255 with no leading zeros, and 0 gives "0". It returns null only for a
	 * null argument.
	 */
	public synchronized String bytesToHexToTwoString(Byte buff) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (buff ==null) {
			return null;
		}
		
		int v = buff & 0xFF;
		String hv = Integer.toHexString(v);
		if (hv.length() < 2) {
			stringBuilder.append(0);
		}
		stringBuilder.append(hv);
		
		System.gc();
		return Integer.toBinaryString(Integer.parseInt(stringBuilder
				.toString(), 16));
	}

	/**
	 * Send a command to the device, connecting first if the service is not running
	 * 
	 * @param output
	 */
	public void liveData(ATCommandOutput output) {
		
		// When not connected, the command is not sent; only live(address, port) runs, which
		// connects or offers a saved host.
		if (!serviceConn.isRunning()) {
			live(address, port);
		}else {
			serviceConn.getService().Send(output);
		}

	}

	/**
	 * Starts the connection on the given host, stopping a running one first. Exceptions from the
	 * stop or restart are printed and swallowed.
	 */
	public void liveSetting(String address,int port)
	{
		if(!serviceConn.isRunning()){
			serviceConn.getService().startService(Bluemd.this, address, port, mHandler);
		}else if(serviceConn.isRunning()){
			try{
				serviceConn.getService().stopService();
				serviceConn.getService().startService(Bluemd.this, address, port, mHandler);
			}catch(Exception ex){ex.printStackTrace();}
		}
		
	}
	/**
	 * With no address, a dialog shows the host saved in user_info, falling back to built-in
	 * defaults. Its Connect button restarts the service on that host, and Edit opens SetIPAndPort.
	 * With an address, it starts the service, or stops and restarts it if it is already running.
	 */
	public void live(String name , String address, final int port) {
		
		if (address == null||"".equals(address)) {
			SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE); 
	    	final String ip = userInfo.getString("ip", "192.168.1.2");   
	    	 final int portTmp = userInfo.getInt("port", 2000);
	    	final String nameTmp = userInfo.getString("name", "name");
	    	AlertDialog.Builder builder = new AlertDialog.Builder(Bluemd.this);
				builder.setMessage("Name:"+nameTmp+"\nIP="+ip+"\nPort="+portTmp)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.app_name)
				.setCancelable(true)
				.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(serviceConn.isRunning())
						{
							try{
								serviceConn.getService().stopService();
							}catch(Exception ex){ex.printStackTrace();}
						}
						serviceConn.getService().startService(Bluemd.this, ip, portTmp, mHandler);
					}
				})
				
				.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent serverIntent = new Intent(Bluemd.this, SetIPAndPort.class);
						startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			return;
		}
		
		if(!serviceConn.isRunning()){
			serviceConn.getService().startService(Bluemd.this, address, port, mHandler);
		}else if(serviceConn.isRunning()){
			try{
				serviceConn.getService().stopService();
				Log.i("Bluemd", "Restarting Service");
				serviceConn.getService().startService(Bluemd.this, address, port, mHandler);
			}catch(Exception ex){ex.printStackTrace();}
		}

	}
	
	/**
	 * Differs from the three-argument form in three ways: it copies the saved name into name, its
	 * Connect button does not stop a running service first, and with an address it starts only
	 * when the service is not running, doing nothing otherwise.
	 */
	public void live(String address, final int port) {
		
		if (address == null||"".equals(address)) {
			SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE); 
	    	final String ip = userInfo.getString("ip", "192.168.1.2");   
	    	final int portTmp = userInfo.getInt("port", 2000);
	    	String nameTmp  = userInfo.getString("name", "null");
	    	this.name = nameTmp;
	    	AlertDialog.Builder builder = new AlertDialog.Builder(Bluemd.this);
				builder.setMessage("Name="+nameTmp+"\nIP="+ip+"\nPort="+portTmp)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.app_name)
				.setCancelable(true)
				.setPositiveButton(R.string.connect_, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						serviceConn.getService().startService(Bluemd.this, ip, portTmp, mHandler);
					}
				})
				
				.setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent serverIntent = new Intent(Bluemd.this, SetIPAndPort.class);
						startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			return;
		}
		
		if(!serviceConn.isRunning()){
			serviceConn.getService().startService(Bluemd.this, address, port, mHandler);
		}

	}
	/**
	 * When not connected, it returns the four-letter string null, not a null reference.
	 */
	public String Getname()
	{
		if(serviceConn.isRunning())
		{
			return serviceConn.getService().getDevname();
		}else {
			return "null";
		}
		
	}

	/**
	 * Stops the service by intent, and stops its connection when it is running, then posts what 0
	 * with arg2 -1; the handler only closes its loading dialog for that message.
	 */
	public void cancel() {
		stopService(serviceIntent);
		
		if (serviceConn.isRunning())
			serviceConn.getService().stopService();
		mHandler.obtainMessage(0, 0,
				-1).sendToTarget();
	}

	/**
	 * Handles views with ids relay1 to relay8 and ignores other ids. Relay n sends 110 + n when
	 * RelayBools marks it on and 100 + n when it is off, e.g. relay3 on sends 113. The button
	 * image is not changed here; it follows the next poll reply.
	 */
	public void onClick(View v) {
		if(!ToolHelper.netIsAvail(this)){
			ToolHelper.setNetworkMethod(this);
			return;
		}
		switch (v.getId()) {
		case R.id.relay1:

			
			if (RelayBools[0]) {
				
				liveData(new ATCommandOutput(111,
						ATCommandOutput.bytemode));
				
			} else {
				
				liveData(new ATCommandOutput(101,
						ATCommandOutput.bytemode));
				
			}

			
			break;

		case R.id.relay2:

			

			if (RelayBools[1]) {
				
				liveData(new ATCommandOutput(112,
						ATCommandOutput.bytemode));
				
			} else {
				
				liveData(new ATCommandOutput(102,
						ATCommandOutput.bytemode));
			}
			
			break;
		case R.id.relay3:

			

			if (RelayBools[2]) {
				
				liveData(new ATCommandOutput(113,
						ATCommandOutput.bytemode));
				
			} else {
				
				liveData(new ATCommandOutput(103,
						ATCommandOutput.bytemode));
			}
			
			break;
		case R.id.relay4:

			if (RelayBools[3]) {
				
				liveData(new ATCommandOutput(114,
						ATCommandOutput.bytemode));
				
			} else {
				
				liveData(new ATCommandOutput(104,
						ATCommandOutput.bytemode));
			}
			
			break;
		case R.id.relay5:

			

			if (RelayBools[4]) {
				
				liveData(new ATCommandOutput(115,
						ATCommandOutput.bytemode));
				
			} else {
				
				liveData(new ATCommandOutput(105,
						ATCommandOutput.bytemode));
			}

			
			break;

		case R.id.relay6:

			

			if (RelayBools[5]) {
				
				liveData(new ATCommandOutput(116,
						ATCommandOutput.bytemode));
				
			} else {
				
				liveData(new ATCommandOutput(106,
						ATCommandOutput.bytemode));
			}
			
			break;
		case R.id.relay7:

			

			if (RelayBools[6]) {
				
				liveData(new ATCommandOutput(117,
						ATCommandOutput.bytemode));
				
			} else {
				
				liveData(new ATCommandOutput(107,
						ATCommandOutput.bytemode));
			}
			
			break;
		case R.id.relay8:

			if (RelayBools[7]) {
				
				liveData(new ATCommandOutput(118,
						ATCommandOutput.bytemode));
				
			} else {
				
				liveData(new ATCommandOutput(108,
						ATCommandOutput.bytemode));
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the characters in reverse order, e.g. 110 gives 011; an empty string gives an empty
	 * string.
	 */
	public static String reverseSort(String str) {

		String str2 = "";
		for (int i = str.length() - 1; i > -1; i--) {
			str2 = str2 + String.valueOf(str.charAt(i));
		}
		return str2;

	}

	/*override the back key*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back asks for confirmation and returns true, so the default back action does not run;
		// Yes clears notifications, finishes and kills the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Bluemd.this);
			builder.setMessage("Do you exit program?")
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							R.string.app_name).setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// clear all data and exit
									NotificationManager noManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									noManager.cancelAll();
									finish();
									android.os.Process
											.killProcess(android.os.Process.myPid());
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onStop() {
		// Each stop replaces any notification with one ongoing entry whose tap reopens this
		// activity, and FLAG_ACTIVITY_SINGLE_TOP reuses the instance when it is on top. The
		// drawable id also serves as the notification id.
		notificationManager.cancelAll();
		Intent notificationIntent = new Intent(this, Bluemd.class); 
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification = new Notification.Builder(this).setSmallIcon(R.drawable.logowifi)
				.setContentTitle("TSIR WiFi").setContentText("TSIR WiFi")
				.setContentIntent(contentIntent).build();
		// Assigning the flags field replaces any flags the builder set, leaving only the ongoing
		// flag, so the entry cannot be swiped away.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		notificationManager.notify(R.drawable.logowifi, notification); 
		super.onStop();
		
	}


	/**
	 * Checked sends 66 and unchecked sends 65 through liveData; a mode reply in the handler also
	 * arrives here through setChecked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			liveData(new ATCommandOutput(66, ATCommandOutput.bytemode));
		}else {
			liveData(new ATCommandOutput(65, ATCommandOutput.bytemode));
		}
		
	}
	
	
	/**
	 * 切换显示的温度值
	 */
	
	public void onTempSwitch(View v)
	{
		// Only the flag flips; the temperature text keeps its unit until the next 4-byte poll
		// reply redraws it.
		isCtemp = !isCtemp;
		
	}
	
	
}

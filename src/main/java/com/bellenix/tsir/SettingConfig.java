/*
 * Configures a network module over a socket using the four values Setting passes in. It binds
 * ATService1, and when the service connection calls back it connects to address:port with mHandler
 * as the event sink. On STATE_CONNECTED the handler restarts SendThread, which sends the ten
 * sendCmds in order, one every 2 s, and logs each through message 4. Disconnecting or reconnecting
 * stops the sending. Finish stores the device in preferences, returns the values with RESULT_OK
 * and closes the activity; Retry reconnects.
 */
package com.bellenix.tsir;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellenix.command.ATCommandOutputString;
import com.bellenix.io.ATService1;
import com.bellenix.io.ATServiceConnection;
import com.bellenix.io.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingConfig extends Activity {
	private ATServiceConnection serviceConn = null;
	private Intent serviceIntent = null;
	/**
	 * Extra keys for the result Intent set by the Finish button.
	 */
	public static final String PREFERENCE_CONNECT_NAME = "connectName";
	public static final String PREFERENCE_WIFI_SSID = "WiFiName";
	public static final String PREFERENCE_WIFI_PASSWORD = "WiFiPassword";
	public static final String PREFERENCE_WIFI_IP = "WiFiIP";

	String name;
	String wifiName;
	String password;
	String ipString;

	/**
	 * Filled in onCreate; indexes 0 to 9 are sent in this order by SendThread.
	 */
	String[] sendCmds = new String[10];

	/**
	 * Written on the main thread by startConnect and Restart, and read and advanced by SendThread,
	 * hence volatile.
	 */
	volatile int cmdPos = 0;

	boolean isConnected;
	boolean alreadyUpdated;
	boolean isGetDataBack;

	private Handler mHandler;
	/**
	 * 1 while connected, 0 after any other state.
	 */
	int connectFLg;
	private ScrollView scrollView;
	TextView textView;

	String cmdInitString = "$$$";
	ArrayList<String> devices = new ArrayList<String>();
	SharedPreferences preferences;

	/**
	 * Created with the activity and started at the end of onCreate; it idles until Restart.
	 */
	SendThread sendThread = new SendThread();

	StringBuilder sb = new StringBuilder();
	Button finish;
	Button retry;

	/**
	 * Target of every startService call.
	 */
	public static String address = "1.2.3.4";
	public static int port = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setting_config);

		preferences = getSharedPreferences(Bluemd.PREFS_NAME, MODE_PRIVATE);

		serviceIntent = new Intent(this, ATService1.class);
		serviceConn = new ATServiceConnection(this);
		// Binding completes asynchronously, so getService can stay null for a while; Retry checks
		// for this.
		bindService(serviceIntent, serviceConn, BIND_AUTO_CREATE);

		Intent intent = getIntent();
		// getExtras() returns null for an Intent without extras. Setting always puts all four
		// keys.
		name = intent.getExtras().getString("name");
		wifiName = intent.getExtras().getString("WiFiName");
		password = intent.getExtras().getString("WiFiPassword");
		ipString = intent.getExtras().getString("IP");

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		textView = (TextView) findViewById(R.id.textView);
		finish = (Button) findViewById(R.id.Finish);
		retry = (Button) findViewById(R.id.Retry);

		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "devices" holds comma-joined entries, each ending in a comma. For "A x:2000,B
				// y:2000," split drops the trailing empty piece and yields two entries, and the
				// new one becomes the third.
				String deviceString = preferences.getString("devices", "");

				if (deviceString == null || deviceString.length() <= 0
						|| deviceString.equals("")) {
				} else {
					String[] tmp = deviceString.split(",");
					if (tmp == null) {
					} else {
						for (String tmpString : tmp) {
							devices.add(tmpString);
						}
					}
				}

				// The entry's port is the literal 2000, not the port field.
				devices.add(name + " " + ipString + ":" + 2000);

				StringBuilder sb = new StringBuilder();
				for (String device : devices) {
					sb.append(device).append(",");
				}

				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("devices", sb.toString());
				editor.commit();

				Intent intent = new Intent();
				intent.putExtra(PREFERENCE_CONNECT_NAME, name);
				intent.putExtra(PREFERENCE_WIFI_SSID, wifiName);
				intent.putExtra(PREFERENCE_WIFI_PASSWORD, password);
				intent.putExtra(PREFERENCE_WIFI_IP, ipString);
				setResult(Activity.RESULT_OK, intent);

				// A separate "user_info" file keeps only the latest device's ip, port and name.
				SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
				SharedPreferences.Editor userInfoEditor = userInfo.edit();
				userInfoEditor.putString("ip", ipString);
				userInfoEditor.putInt("port", 2000);
				userInfoEditor.putString("name", name);
				userInfoEditor.commit();

				finish();
			}
		});

		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until the service is bound there is nothing to connect with, so only a hint is
				// logged.
				if (serviceConn.getService() == null) {
					textView.append("Waiting for service.Please try later..."
							+ '\n');
					return;
				} else
					startConnect();
				textView.append("Retry:" + '\n');
			}
		});

		// The first command is sent without the "\r\r\n" ending that all the others carry.
		sendCmds[0] = cmdInitString;
		// Runs of whitespace in the network name and passphrase become "$", e.g. "My Net" -> "My$Net".
		sendCmds[1] = "set wlan ssid " + replaceSpace(wifiName) + "\r\r\n";
		sendCmds[2] = "set wlan phrase " + replaceSpace(password) + "\r\r\n";
		sendCmds[3] = "set wlan join 1\r\r\n";
		sendCmds[4] = "set ip a " + ipString + "\r\r\n";
		sendCmds[5] = "set ip dhcp 0\r\r\n";
		sendCmds[6] = "set sys printlvl 0\r\r\n";
		sendCmds[7] = "set comm idle 20\r\r\n";
		sendCmds[8] = "save\r\r\n";
		sendCmds[9] = "reboot\r\r\n";

		// Runs on the main thread. WIFI_STATE is a connection state in arg1, 4 is text to log,
		// WIFI_DATA is received bytes with length arg1.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Log.e("tag", "----msg.what = " + msg.what + ", msg.arg1 = "
						+ msg.arg1);
				switch (msg.what) {
				case Util.WIFI_STATE:
					switch (msg.arg1) {
					case Util.STATE_LISTEN:
						// STATE_LISTEN clears the flag, then takes the not-connected path.
						connectFLg = 0;
						// falls through to the not-connected handling
					case Util.STATE_NONE:
						textView.append("Not connected:" + address + ":" + port
								+ '\n');
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						// Sending pauses at the current cmdPos; the next Restart or startConnect
						// sets it back to 0.
						sendThread.Stop();
						connectFLg = 0;

						Log.i("Bluemd", "Disconnected");
						break;
					case Util.STATE_CONNECTING:
						textView.append("Connecting:" + address + ":" + port
								+ '\n');
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						sendThread.Stop();
						connectFLg = 0;
						break;
					case Util.STATE_CONNECTED:
						isConnected = true;
						textView.append("Connected:" + address + ":" + port
								+ '\n');
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);

						alreadyUpdated = false;
						// Each new connection sends the whole sequence again from command 0.
						sendThread.Restart();
						sb = new StringBuilder();
						connectFLg = 1;
						break;
					}
					break;

				// Posted by SendThread with the text to show in msg.obj.
				case 4:
					String text = String.valueOf(msg.obj);
					textView.append(text);
					break;

				case Util.WIFI_DATA: // Data from server
					isGetDataBack = true;
					// Only the first arg1 bytes of the array are decoded.
					textView.append("Receive:"
							+ getByteString((byte[]) msg.obj, msg.arg1));
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					break;
				}
			}
		};

		// Connecting starts from this callback, not directly from onCreate.
		serviceConn.setCallBack(new CallBackInterface() {
			@Override
			public void callBack() {
				startConnect();
			}
		});
		// The thread starts with sendFlag false, so it only polls until a connection is made.
		sendThread.start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quit only sets a flag, so the loop ends after its current sleep of up to 2 s.
		sendThread.Quit();
		unbindService(serviceConn);
	}

	private String getByteString(byte[] dats, int len) {
		// Decodes the first len bytes as UTF-8.
		Charset cs = Charset.forName("utf-8");
		// The buffer is exactly len bytes. Flipping sets the limit to len and the position to 0,
		// so decode reads just those bytes. A len larger than the array throws.
		ByteBuffer bb = ByteBuffer.allocate(len);
		bb.put(dats, 0, len);
		((Buffer) bb).flip();

		CharBuffer cBuffer = cs.decode(bb);

		return cBuffer.toString();
	}

	/**
	 * When the connection isn't running, the command is dropped without notice.
	 */
	public void sendString(String data) {
		if (serviceConn.isRunning()) {
			serviceConn.getService().Send(new ATCommandOutputString(data));
		}
	}

	/**
	 * Connects if idle, or stops and reconnects if already running. Both paths reset cmdPos so the
	 * next send starts at command 0. Exceptions on the restart path are only printed.
	 */
	public void startConnect() {
		Log.e("SettingConfig", serviceConn == null ? "ServiceConn:NULL"
				: "Not");

		if (!serviceConn.isRunning()) {
			Log.e("tag",
					serviceConn.getService() == null ? "ServiceConn Get Service:NULL"
							: "Not");

			serviceConn.getService().startService(this, address, port,
					mHandler);
			cmdPos = 0;

		} else if (serviceConn.isRunning()) {
			try {
				serviceConn.getService().stopService();
				isConnected = false;
				Log.e("tag", "Restarting Service");
				serviceConn.getService().startService(this, address, port,
						mHandler);
				cmdPos = 0;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public static String replaceSpace(String value) {
		String tmp = null;

		Pattern pattern = Pattern.compile("\\s+");
		Matcher matcher = pattern.matcher(value);
		if (matcher.find()) {
			// "\\$" makes a literal dollar sign, because a bare $ in a replacement string refers
			// to a group. Input without whitespace is returned unchanged.
			tmp = matcher.replaceAll("\\$");
		} else {
			tmp = value;
		}
		return tmp;
	}

	/**
	 * Checks sendFlag every 500 ms. While it is set, sends one command every 2 s. The loop ends
	 * after Quit(), which onDestroy calls.
	 */
	class SendThread extends Thread {
		/**
		 * Set by Start and Restart; cleared by Stop or after the last command.
		 */
		volatile boolean sendFlag = false;
		volatile boolean quit = false;

		@Override
		public void run() {
			while (!quit) {
				if (sendFlag) {
					try {
						// The command is sent and logged before cmdPos advances. After index 9,
						// cmdPos becomes 10, which is not below length 10, so it wraps to 0 and
						// sending stops with a completion message.
						sendString(sendCmds[cmdPos]);

						mHandler.obtainMessage(4, "Send:" + sendCmds[cmdPos])
								.sendToTarget();

						++cmdPos;
						if (cmdPos >= sendCmds.length) {
							cmdPos = 0;
							sendFlag = false;

							mHandler.sendMessage(Message.obtain(mHandler,
									4,
									"\nConfiguration is complete,"
											+ " Please connect your router. \n"
											+ "Switch your relay board "
											+ "to normal mode and restart this APP"));

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Commands are spaced 2 s apart, and the last is followed by the same pause.
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}

		/**
		 * Unlike Restart, this resumes at the current cmdPos.
		 */
		public void Start() {
			sendFlag = true;
		}

		public void Restart() {
			sendFlag = true;
			cmdPos = 0;
		}

		public void Stop() {
			sendFlag = false;
		}

		public void Quit() {
			quit = true;
		}
	}
}

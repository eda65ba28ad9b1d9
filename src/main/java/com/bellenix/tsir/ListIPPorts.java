/*
 * Shows the saved device list, lets the user pick, add or delete an entry, and returns the chosen
 * device to the caller. Entries live in shared preferences under "devices" as one comma-joined
 * string, each item in the form "name ip:port". onCreate splits that string into both devices and
 * listItem, and the two stay index-aligned. Adding goes through SetIPAndPort via
 * startActivityForResult, and the new device is passed straight back. A click parses its row into
 * extras, while a long click removes the row and rewrites the preference.
 */
package com.bellenix.tsir;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ListIPPorts  extends Activity implements AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener {

	/**
	 * Opened in onCreate on Bluemd.PREFS_NAME; every read and write of the "devices" string goes
	 * through it.
	 */
	SharedPreferences preferences;
	
	EditText EditText1,EditText2;
	int port = 80;
	String ip;	
	/**
	 * Holds the stored entries in the same order as listItem; onActivityResult rebuilds the saved
	 * string from this list.
	 */
	ArrayList<String> devices= new ArrayList<String>();
	Button buttonOn;
	ListView listview;
			
	SimpleAdapter listItemAdapter;//设置SimpleAdapter
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();//初始列表项
	
	/**
	 * Request code matched in onActivityResult to recognise results coming back from SetIPAndPort.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1234;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.listips);
		
		preferences = getSharedPreferences(Bluemd.PREFS_NAME, MODE_PRIVATE);
		
		Button addNewButton = (Button) findViewById(R.id.button_scan);
		addNewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent serverIntent = new Intent(getApplicationContext(),
				SetIPAndPort.class);
				
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);

			}
		});

		//如果没有IP则跳转
		String deviceString = preferences.getString("devices", "");
		// An empty stored string means no device has been saved yet, so the add screen opens at
		// once.
		if (deviceString == null || deviceString.length() <= 0||deviceString.equals("")) {
			Toast.makeText(this, "There is no device,Add one...", Toast.LENGTH_LONG).show();

			// Launch SetIPAndPort to add a device
			
			Intent serverIntent = new Intent(ListIPPorts.this,
							SetIPAndPort.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else {
			String[] tmp = deviceString.split(",");
			if (tmp != null) {
				for (String tmpString : tmp) {
					devices.add(tmpString);
				}
			} else {
				Toast.makeText(this, "There is no device,Add one...", Toast.LENGTH_LONG).show();

				// Launch SetIPAndPort to add a device
				
				Intent serverIntent = new Intent(ListIPPorts.this,
								SetIPAndPort.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			}
			listview = (ListView) findViewById(R.id.listviewIP);
			if (tmp != null && tmp.length > 0) {
				for (String data : tmp) {
					
					
					//生成动态数组，加入数据	      
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("Name", data);
					listItem.add(map);	
					
				}
				//生成适配器的Item和动态数组对应的元素	
			      listItemAdapter = new SimpleAdapter(this,listItem,//数据源 
				            R.layout.listviewitem,//ListItem的XML实现
				            
				            //动态数组与ListItem对应的子项		
				            new String[] {"Name"}, 
				             new int[] {R.id.listviewItem}
				        );

				// Position arguments in both listeners index listItem and devices directly, which
				// works because both were filled from the same split.
				listview.setAdapter(listItemAdapter);
				listview.setOnItemClickListener(this);
				listview.setOnItemLongClickListener(this);				
		    } else {
				Toast.makeText(this, "There is no device,Add one...", Toast.LENGTH_LONG).show();

				// Launch SetIPAndPort to add a device
				
				Intent serverIntent = new Intent(ListIPPorts.this,
								SetIPAndPort.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			}		
	
	   }		
	}
	
	/**
	 * Only RESULT_OK from SetIPAndPort is handled; a cancel leaves the list and the preference
	 * unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CONNECT_DEVICE:
				// When SetIPAndPort returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					// Get the device IP, port and name
					String ip = data.getExtras().getString("ip");
					int port = data.getExtras().getInt("port");
					String name = data.getExtras().getString("name");
					Log.i("ListIPPort", "OnActivityResult");
					// Stored in the same "name ip:port" form that onItemClick parses back.
					devices.add(name+" "+ ip + ":" + port);					
					StringBuilder sb = new StringBuilder();
					for (String tmp : devices) {
						sb.append(tmp);
						sb.append(",");
					}
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("devices", sb.toString());
					editor.commit();

					// The new device goes back to the caller with the same extras that onItemClick
					// sends.
					Intent intent = new Intent();
					intent.putExtra("ip", ip);
					intent.putExtra("port", port);
					intent.putExtra("name", name);
					this.setResult(Activity.RESULT_OK, intent);
					this.finish();	
				}
				break;

			default:
				break;
			}
	}
	
	/**
	 * HOME closes this screen; every other key keeps the default Activity handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			this.finish();
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// long click deletes the item
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) { 
		
		// The row is removed first, so only the remaining rows are written back, now or after an add.
		listItem.remove(position);
		// Both lists drop the same index so they stay aligned for later clicks and saves.
		devices.remove(position);
		if(listItem.size()>0)
		{
			StringBuilder sb = new StringBuilder();
			// Rebuilt from the rows' Name values in the trailing-comma form that onCreate reads.
			for (HashMap<String, Object> tmp : listItem) {
				sb.append(tmp.get("Name"));
				sb.append(",");
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("devices", sb.toString());
			editor.commit();	    

			// The adapter reads listItem directly, so notifying it redraws the list without the
			// removed row.
			if (listItem.size() > 0) {
				//Update List
				listItemAdapter.notifyDataSetChanged();

			}

			else {
				Toast.makeText(this, "There is no device,Add one...", Toast.LENGTH_LONG).show();											
					finish();
	
			}
		}
		else
		{
			//If there no item in this list,edit "devices" to none string
			SharedPreferences.Editor editor = preferences.edit();
			// An empty string is what onCreate treats as having no devices, so the add screen
			// opens next time.
			editor.putString("devices", "");
			editor.commit();
			Toast.makeText(this, "There is no device,Add one...", Toast.LENGTH_LONG).show();
				finish();
		}
		
		// Returning true consumes the long press so no item click follows it.
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String data = (String) listItem.get(position).get("Name");
		// The name may hold spaces and colons, so the ip and port are taken from the end.
		int colon = data.lastIndexOf(':');
		int space = data.lastIndexOf(' ', colon);

		Intent intent = new Intent();
		intent.putExtra("name", data.substring(0, space));
		intent.putExtra("ip", data.substring(space + 1, colon));
		// parseInt throws NumberFormatException if the text after the last colon is not a whole
		// number.
		intent.putExtra("port", Integer.parseInt(data.substring(colon + 1)));
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	
}

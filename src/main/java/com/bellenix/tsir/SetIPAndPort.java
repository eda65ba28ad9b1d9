package com.bellenix.tsir;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Form for a device's name, IP and port. OK returns them as "name", "ip" and "port" extras with
 * RESULT_OK; an empty field or a port that is not a number keeps the form open.
 */
public class SetIPAndPort extends Activity {

	EditText nameEdit, ipEdit, portEdit;
	Button buttonOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);

		nameEdit = (EditText) findViewById(R.id.EditText_Name);
		ipEdit = (EditText) findViewById(R.id.EditText1);
		portEdit = (EditText) findViewById(R.id.EditText2);
		buttonOn = (Button) findViewById(R.id.buttonOn);
		buttonOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString().trim();
				String ip = ipEdit.getText().toString().trim();
				String portString = portEdit.getText().toString().trim();
				if (name.length() == 0 || ip.length() == 0 || portString.length() == 0) {
					Toast.makeText(SetIPAndPort.this, "Please fill in name, IP and port",
							Toast.LENGTH_SHORT).show();
					return;
				}
				int port;
				try {
					port = Integer.parseInt(portString);
				} catch (NumberFormatException e) {
					Toast.makeText(SetIPAndPort.this, "The port must be a number",
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("name", name);
				intent.putExtra("ip", ip);
				intent.putExtra("port", port);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}

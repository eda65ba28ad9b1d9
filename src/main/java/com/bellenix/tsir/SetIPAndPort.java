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

	EditText EditText_Name, EditText1, EditText2;
	Button buttonOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);

		EditText_Name = (EditText) findViewById(R.id.EditText_Name);
		EditText1 = (EditText) findViewById(R.id.EditText1);
		EditText2 = (EditText) findViewById(R.id.EditText2);
		buttonOn = (Button) findViewById(R.id.buttonOn);
		buttonOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = EditText_Name.getText().toString().trim();
				String ip = EditText1.getText().toString().trim();
				String portString = EditText2.getText().toString().trim();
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

/*
 * Second wizard page. It inflates setting_config2 and lists the strings WifiAdmin returns from a
 * scan; tapping a row copies it into the edit field. Next and back go to the host's callbacks. Its
 * text is what Setting passes on as the WiFi name. hideKey lets the host close the soft keyboard
 * when moving to this page.
 */
package com.bellenix.tsir;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingFragmentStepTwo extends Fragment implements View.OnClickListener {
	private EditText editText;
	ArrayList<String> wifiList;
	ListView listView;
	
	public String getEditTextString() {
		// Null until the view is created.
		return editText != null ? editText.getText().toString() : null;
	}
	
	public void hideKey(){
		// Needs an attached activity and a created view, since it uses getActivity() and
		// editText's window token.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
	}

	private CallBackInterface callBackOK = null;
	private CallBackInterface callBackCancle = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_config2, container, false);
		Button buttonOK = (Button) v.findViewById(R.id.next);
		buttonOK.setOnClickListener(this);
		Button buttonCancle = (Button) v.findViewById(R.id.back);
		buttonCancle.setOnClickListener(this);
		TextView textView = (TextView) v.findViewById(R.id.textview);
		// The text view asks for focus before the edit field is looked up.
		textView.requestFocus();
		editText = (EditText) v.findViewById(R.id.edittext);

		WifiAdmin mWifiAdmin = new WifiAdmin(getActivity());
		// The list shows wifiList in its own order, which is why a row position can index it
		// directly.
		wifiList = mWifiAdmin.getScanResultList();
		listView = (ListView) v.findViewById(R.id.myListview);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_expandable_list_item_1, wifiList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped row's position indexes wifiList.
				editText.setText(wifiList.get(position));
			}
		});
		return v;
	}

	public void setOKCallBack(CallBackInterface callBack) {
		callBackOK = callBack;
	}

	public void setCancleCallBack(CallBackInterface callBack) {
		callBackCancle = callBack;
	}

	@Override
	public void onClick(View v) {
		// A callback that was never set makes the button do nothing.
		switch (v.getId()) {
		case R.id.back:
			if (callBackCancle != null) {
				callBackCancle.callBack();
			}
			break;

		case R.id.next:
			if (callBackOK != null) {
				callBackOK.callBack();
			}
			break;
		default:
			break;
		}
	}

}

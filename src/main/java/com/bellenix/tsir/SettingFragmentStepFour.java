/*
 * Fourth wizard page. It inflates setting_config4, forwards its next and back buttons to the
 * callbacks the host sets, and exposes the text of its edit field. Setting reads this value as the
 * IP.
 */
package com.bellenix.tsir;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class SettingFragmentStepFour extends Fragment implements View.OnClickListener {

	private EditText editText;
	
	private CallBackInterface callBackOK = null;
	private CallBackInterface callBackCancle = null;
	
	public String getEditTextString(){
		// Null until onCreateView has run.
		return editText != null ? editText.getText().toString() : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_config4, container, false);
		Button buttonOK = (Button) v.findViewById(R.id.next);
		buttonOK.setOnClickListener(this);
		Button buttonCancle = (Button) v.findViewById(R.id.back);
		buttonCancle.setOnClickListener(this);
		editText = (EditText) v.findViewById(R.id.edittext);
		return v;
	}
	
	public void setOKCallBack(CallBackInterface callBack) {
		callBackOK = callBack;
	}
	
	public void setCancleCallBack(CallBackInterface callBack){
		callBackCancle = callBack;
	}

	@Override
	public void onClick(View v) {
		// A button whose callback was never set does nothing.
		switch (v.getId()) {
		case R.id.back:
			if (callBackCancle != null) {
				callBackCancle.callBack();
			}
			break;

		case R.id.next:
			if (callBackOK != null){
				callBackOK.callBack();
			}
			break;
		default:
			break;
		}
	}

}

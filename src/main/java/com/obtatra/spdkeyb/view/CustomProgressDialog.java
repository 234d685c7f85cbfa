package com.obtatra.spdkeyb.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.obtatra.spdkeyb.R;

// 旋转对话框：一个转圈和一行提示
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_progress_dialog);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public void setMessage(String message) {
		TextView msg = (TextView) findViewById(R.id.progress_message);
		msg.setText(message);
	}
}

/*
 * Lets the user change the account password. ButtonClick validates the three fields, then posts
 * change_password to mHandler, which sends the MD5 of the new password with the account and estate
 * ids as request 607 through NetInterface. mHandler handles the reply and the network error codes.
 * On a result of 1 it stores the plain new password in the shared user info and config and closes
 * the screen. The submit button stays disabled and the progress dialog stays up from submission
 * until any message reaches mHandler.
 */
package com.obtatra.spdkeyb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.tools.Encrypt;
import com.obtatra.spdkeyb.tools.ExitApplication;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangeActivity extends Activity
{
	private LinearLayout submit_alter;
	private EditText current_password;
	private EditText password_string;//密码
	private EditText new_password_string;//密码
	private NetInterface mNetObj;//网络接口对象
    private CustomProgressDialog progressDialog;//旋转对话框
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change);
		ExitApplication.getInstance().addActivity(this);
		// mHandler is a field initializer, so it already exists when NetInterface receives it
		// here.
		mNetObj =  new NetInterface(mHandler);
		//基本策略固定
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.change_password));
        LinearLayout top_right_corner = (LinearLayout) findViewById(R.id.top_right_corner);
        top_right_corner.setVisibility(View.INVISIBLE);
        submit_alter = (LinearLayout) findViewById(R.id.submit_alter);
        current_password = (EditText) findViewById(R.id.current_password);
        password_string = (EditText) findViewById(R.id.password_string);
        new_password_string = (EditText) findViewById(R.id.new_password_string);
        progressDialog = CustomProgressDialog.createDialog(ChangeActivity.this);
	}
    //网络接口
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Every message, including the error codes, dismisses the dialog and re-enables
            // submit, ending the pending state set in ButtonClick.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            submit_alter.setEnabled(true);

            try {
                switch (msg.what) {
                    case 607:
                        //解析命令消息
                        JSONObject recRoot = (JSONObject) msg.obj;
                        int result = JsonGet.getInt(recRoot, "result");
                        if (result == 1) {
                            // Stores the trimmed new password as typed, not its hash, both in
                            // memory and under the PassWord config key.
                            SysApp.getMe().getUserInfo().PassWord = password_string.getText().toString().trim();//保存秘密
                            SysApp.getMe().getConfig().saveData("PassWord", SysApp.getMe().getUserInfo().PassWord);//保存秘密
                            finish();
                        } else {
                            Toast.makeText(ChangeActivity.this, R.string.str_error_request, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case NetInterface.Net_Exception_Error:
                        Toast.makeText(ChangeActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_Submit_Data_Error:
                        Toast.makeText(ChangeActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_IO_Error:
                        Toast.makeText(ChangeActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_URL_Error:
                        Toast.makeText(ChangeActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (NumberFormatException e) {
                // Only NumberFormatException is caught at this level; it shows the data-format
                // toast.
                e.printStackTrace();
                Toast.makeText(ChangeActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Dispatches on the clicked view's id; ids not listed are ignored.
     */
    public void ButtonClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_corner:
                finish();
                break;
            case R.id.submit_alter:
                //修改密码
                String mpassword_string = password_string.getText().toString().trim();
                String mnew_password_string = new_password_string.getText().toString().trim();
                // Checks run in order, and the first to fail picks the toast. Both new entries
                // must be at least 6 characters after trimming and must match each other. The
                // untrimmed current entry must equal the stored password, and the new password
                // must differ from it.
                if (mpassword_string.length() >= 6 && mnew_password_string.length() >= 6) {
                    if (mpassword_string.equals(mnew_password_string)) {
                        if (current_password.getText().toString().equals(SysApp.getMe().getUserInfo().PassWord)) {
                            // Compares MD5 digests, so with a stored abc123 a new abc123 is
                            // rejected, while abc1234 goes on to be sent.
                            if (!Encrypt.getMD5(mpassword_string).equals(Encrypt.getMD5(SysApp.getMe().getUserInfo().PassWord))) {
                            	// Disabling submit keeps a second request from being started while
                            	// this one is pending.
                            	submit_alter.setEnabled(false);
                                progressDialog.setMessage(getResources().getString(R.string.is_change_password));
                                progressDialog.show();
                                // post runs change_password later, on the UI thread the Handler
                                // was created on.
                                mHandler.post(change_password);
                            } else {
                                Toast.makeText(ChangeActivity.this, R.string.entered_passwords_differ_one, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ChangeActivity.this, R.string.current_passwords_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ChangeActivity.this, R.string.entered_passwords_differ, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ChangeActivity.this, R.string.password_very_little, Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    Runnable change_password = new Runnable() {
        public void run() {
            // Reads the field again at run time rather than reusing the value checked in
            // ButtonClick.
            final String mpassword_string = password_string.getText().toString().trim();

            Map<String, String> datas = new HashMap<String, String>();
            datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
            // The request carries the MD5 digest of the new password, not the plain text.
            datas.put("password1", String.valueOf(Encrypt.getMD5(mpassword_string)));
            datas.put("estates_id", String.valueOf(SysApp.getMe().getUserInfo().Eid));
            mNetObj.Common(607, datas);
        }
    };
}

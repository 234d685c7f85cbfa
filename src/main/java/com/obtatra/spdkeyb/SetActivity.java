/*
 * Settings screen holding a toggle for the user's yongjiu flag and links to the record, password
 * change and contact screens. A tap on key_switch flips the flag in the shared user info and
 * updates the label and border at once. It also schedules modification to send the new value as
 * request 606 one second later. mHandler runs that Runnable and also receives the reply and the
 * network error codes.
 */
package com.obtatra.spdkeyb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.record.RecordActivity;
import com.obtatra.spdkeyb.tools.ExitApplication;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.tools.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetActivity extends Activity
{
    private NetInterface mNetObj;//网络接口对象
    private LinearLayout key_switch;
    private TextView sitting_text;
	private LinearLayout general_key;
	private LinearLayout jurisdiction_key;
	private EditText mailbox,qqnumber,phonenumber;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		ExitApplication.getInstance().addActivity(this);
        // mHandler is a field initializer, so it is set before NetInterface gets it here.
        mNetObj =  new NetInterface(mHandler);
		//基本策略固定
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.even_more));
        LinearLayout top_right_corner = (LinearLayout) findViewById(R.id.top_right_corner);
        top_right_corner.setVisibility(View.INVISIBLE);
        TextView version_number = (TextView) findViewById(R.id.version_number);
        // Fills the version string resource's format placeholder with the installed version name.
        version_number.setText(String.format(getResources().getString(R.string.version_number), ShowError.getVersionName(this)));//版本号;
        key_switch = (LinearLayout) findViewById(R.id.key_switch);//钥匙开关
        sitting_text = (TextView) findViewById(R.id.sitting_text);
		general_key = (LinearLayout) findViewById(R.id.general_key);//普通钥匙
        jurisdiction_key = (LinearLayout) findViewById(R.id.jurisdiction_key);//权限钥匙
        //默认设置权限钥匙
        if(SysApp.getMe().getUserInfo().yongjiu != 0){
        	// Only a nonzero flag changes the view here, showing the label and green border that
        	// the toggle's on branch also sets. The zero state keeps whatever the layout declares.
        	sitting_text.setVisibility(View.VISIBLE);
        	key_switch.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_green));
        }
	}
    //网络接口
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            try {
                // Message codes are either the request id 606 for a reply or the NetInterface
                // error constants.
                switch (msg.what) {
                    case 606:
                        //解析命令消息
                        JSONObject recRoot = (JSONObject) msg.obj;
                        int result = JsonGet.getInt(recRoot, "result");
                        // Success needs no action, because the flag and view were already changed
                        // at tap time. On failure the local flag keeps its new value.
                        if (result == 1) {//修改成功
                        } else {
                            Toast.makeText(SetActivity.this, R.string.str_error_request, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case NetInterface.Net_Exception_Error:
                        Toast.makeText(SetActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_Submit_Data_Error:
                        Toast.makeText(SetActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_IO_Error:
                        Toast.makeText(SetActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_URL_Error:
                        Toast.makeText(SetActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (NumberFormatException e) {
                // Only NumberFormatException is caught here; it shows the data-format toast.
                e.printStackTrace();
                Toast.makeText(SetActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Posted on mHandler, so it runs on the UI thread that created the Handler, not in the
     * background.
     */
    Runnable modification = new Runnable() {
        public void run() {
            // Reads yongjiu when it runs, not when it was scheduled, so it sends the latest value.
            Map<String, String> datas = new HashMap<String, String>();
            datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
            datas.put("estates_id", String.valueOf(SysApp.getMe().getUserInfo().Eid));
            datas.put("yongjiu", String.valueOf(SysApp.getMe().getUserInfo().yongjiu));
            mNetObj.Common(606, datas);
        }
    };
    public void ButtonClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_corner://基本策略固定
                finish();
                break;
            // Each tap cancels any pending modification and reschedules it 1000 ms out, so taps
            // within a second collapse into one request. For example, switching on then off sends
            // a single request with yongjiu 0.
            case R.id.key_switch://权限钥匙
                if (SysApp.getMe().getUserInfo().yongjiu == 0) {
                    SysApp.getMe().getUserInfo().yongjiu = 1;
                    sitting_text.setVisibility(View.VISIBLE);
                    key_switch.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_green));
                    mHandler.removeCallbacks(modification);
                    mHandler.postDelayed(modification, 1000);
                } else {
                    SysApp.getMe().getUserInfo().yongjiu = 0;
                    sitting_text.setVisibility(View.GONE);
                    key_switch.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_gray));
                    mHandler.removeCallbacks(modification);
                    mHandler.postDelayed(modification, 1000);
                }
                break;
            // The remaining cases only open other screens and leave this one on the back stack.
            case R.id.lock_record:
                Intent recordIntent = new Intent(this, RecordActivity.class);
                startActivity(recordIntent);
                break;
            case R.id.change_password://修改密码
                Intent changePasswordIntent = new Intent(this, ChangeActivity.class);
                startActivity(changePasswordIntent);
                break;
            case R.id.contact_us:
                Intent contactIntent = new Intent(this, Unregistered.class);
                startActivity(contactIntent);
                break;
        }
    }
}

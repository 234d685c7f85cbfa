/*
 * Shows contact details kept in the shared user info, fetching them from the server first when
 * none are cached. onCreate checks app_dian. If it is empty, request 188 is sent on a new thread;
 * otherwise the cached values are shown at once. mHandler stores the six fields from the reply's
 * infos object and redraws, or reports the result code or network error. Both the back key and the
 * top-left corner open LoginActivity and finish this screen.
 */
package com.obtatra.spdkeyb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.tools.ExitApplication;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.tools.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Unregistered extends Activity {

    private TextView app_phone_str;
    private TextView app_dian_str;
    private TextView app_xiang_str;
    private TextView app_url_str;

    private NetInterface mNetObj;//网络接口对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unregistered);
        ExitApplication.getInstance().addActivity(this);
        TextView layout_name = (TextView) findViewById(R.id.layout_name);
        layout_name.setText(getResources().getString(R.string.contact_us));
        LinearLayout top_right_corner = (LinearLayout) findViewById(R.id.top_right_corner);
        top_right_corner.setVisibility(View.INVISIBLE);
        // Created after mHandler, which is a field initializer, so replies have a handler to
        // reach.
        mNetObj = new NetInterface(mHandler);
        app_phone_str = (TextView) findViewById(R.id.app_phone_str);
        app_dian_str = (TextView) findViewById(R.id.app_dian_str);
        app_xiang_str = (TextView) findViewById(R.id.app_xiang_str);
        app_url_str = (TextView) findViewById(R.id.app_url_str);
        // app_dian alone decides whether the cache counts as filled.
        if (SysApp.getMe().getUserInfo().app_dian.equals("")) {
            getRelationData();
        } else {
            showRelationData();
        }
    }

    //显示保存的联系资料
    private void showRelationData() {
        // Shows four of the six stored fields; app_lian and app_fu are stored but not displayed
        // here.
        app_phone_str.setText(SysApp.getMe().getUserInfo().app_phone);
        app_dian_str.setText(SysApp.getMe().getUserInfo().app_dian);
        app_xiang_str.setText(SysApp.getMe().getUserInfo().app_xiang);
        app_url_str.setText(SysApp.getMe().getUserInfo().app_url);
    }

    private void getRelationData() {
        // Common runs on a fresh thread, off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                Map<String, String> datas = new HashMap<String, String>();
                datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
                mNetObj.Common(188, datas);
            }
        }).start();
    }

    public void ButtonClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_corner:
                // Goes to LoginActivity and finishes this screen instead of only closing it.
                Intent i = new Intent(this, LoginActivity.class);
                startActivity(i);
                finish();
                break;

        }

    }

    //网络接口
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 188:
                        //解析命令消息
                        JSONObject recRoot = (JSONObject) msg.obj;
                        // The reply JSON arrives in msg.obj for request 188.
                        int state = JsonGet.getInt(recRoot, "result");
                        // Only a positive result is parsed; zero or negative values go to
                        // ShowError.error.
                        if (state > 0) {//有数据推送
                            JSONObject infos = null;
                            try {
                                infos = recRoot.getJSONObject("infos");
                                // Fields are assigned one at a time. If a later key is missing,
                                // the earlier ones stay updated and showRelationData is skipped.
                                SysApp.getMe().getUserInfo().app_dian = infos.getString("app_dian");
                                SysApp.getMe().getUserInfo().app_lian = infos.getString("app_lian");
                                SysApp.getMe().getUserInfo().app_fu = infos.getString("app_fu");
                                SysApp.getMe().getUserInfo().app_phone = infos.getString("app_phone");
                                SysApp.getMe().getUserInfo().app_xiang= infos.getString("app_xiang");
                                // The URL comes from the wangzhi key.
                                SysApp.getMe().getUserInfo().app_url = infos.getString("wangzhi");
                                showRelationData();
                            } catch (JSONException e) {
                                Toast.makeText(Unregistered.this, R.string.str_error_net_getdata, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ShowError.error(Unregistered.this, state);
                        }
                        break;
                    case NetInterface.Net_Exception_Error:
                        Toast.makeText(Unregistered.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_Submit_Data_Error:
                        Toast.makeText(Unregistered.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_IO_Error:
                        Toast.makeText(Unregistered.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_URL_Error:
                        Toast.makeText(Unregistered.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                        break;

                }
            } catch (NumberFormatException e) {
                // Only NumberFormatException is caught at this level; JSON errors are handled
                // inside case 188.
                e.printStackTrace();
                Toast.makeText(Unregistered.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking the repeat count acts only on the first press, so holding the key does not
        // start LoginActivity repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        }
        // Returns false for every key, so none is reported as handled.
        return false;
    }
}

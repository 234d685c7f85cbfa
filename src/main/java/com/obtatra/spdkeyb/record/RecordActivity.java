/*
 * Lists the current user's door-opening records in pages of 20, loaded from the server as the user
 * scrolls. getRecordList sends a request on a new thread with the current offset, and NetInterface
 * reports back through mHandler. There, message 210 appends the page to recordBeanList, the same
 * list the adapter shows. Stopping the scroll with the footer in view sends message 2, which
 * raises offset and asks for the next page. offset and count are shared by the handler and the
 * scroll listener, and while count is 0 no further page is requested.
 */
package com.obtatra.spdkeyb.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.tools.ShowError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部使用记录界面
 */
public class RecordActivity extends Activity implements AbsListView.OnScrollListener {
	private ListView Record_listView;//ListView组件
	private RecordFragmentAdapter recordFragmentAdapter;//ListView适配器
	private List<RecordBean> recordBeanList = new ArrayList<RecordBean>();//ListView数据
	/**
	 * Row offset of the next page request. It grows in steps of 20, the page size sent as
	 * "limit", and steps back when that page fails.
	 */
	private int offset = 0;
	private View moreView;//加载控件
	/**
	 * Index of the last visible row, with the footer counted, refreshed on every scroll callback.
	 */
	private int lastItem;//最后一项
	/**
	 * Item count after the last non-empty page. It stays 0 until data arrives and while the next
	 * page is pending, which keeps scrolling from requesting more pages too early.
	 */
	private int count = 0;//数量
	private NetInterface mNetObj;

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity. All
	 * list and view changes below therefore run on the UI thread, even though requests start on
	 * worker threads.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject recRoot;
				switch (msg.what) {
				// Sent by onScrollStateChanged when the footer comes into view.
				case 2:
					offset = offset + 20;//偏移值增加
					getRecordList();//获取下一页开门记录
					break;
				case 210:
					recRoot = (JSONObject)msg.obj;
					int result = JsonGet.getInt(recRoot, "result");
					// A result of 0 or below is an error code: it is shown, and pageFailed steps
					// offset back.
					if (result <= 0) {
						ShowError.error(RecordActivity.this, result);
						pageFailed();
					} else {
						// An offset of 0 means the first page, so any old rows are dropped before
						// the new ones are added.
						if (offset == 0) {
							recordBeanList.clear();
						}
						JSONArray recData = recRoot.getJSONArray("infos");
						for (int i = 0; i < recData.length(); i ++) {
							RecordBean mRecordBean = new RecordBean(recData.getJSONObject(i));
							recordBeanList.add(mRecordBean);
						}
						//长度小于20表示没有下一页，此时需要移除掉加载控件
						if (recData.length() < 20) {
							// With the footer gone, the last visible index can reach at most count
							// - 1, so lastItem == count never holds again and no more pages are
							// asked for.
							Record_listView.removeFooterView(moreView);
						}
						if (recData.length() > 0) {
							moreView.setVisibility(View.GONE);//隐藏加载控件
							// count equals the row count, which is also the footer's index.
							// Example: after 20 rows count is 20 and the footer sits at index 20,
							// which is what the scroll check compares against.
							count = recordFragmentAdapter.getCount();//获取当前总数量
						}
						recordFragmentAdapter.notifyDataSetChanged();//刷新列表
					}
					break;
				case NetInterface.Net_Exception_Error:
					Toast.makeText(RecordActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
					pageFailed();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(RecordActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(RecordActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(RecordActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(RecordActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				Record_listView.removeFooterView(moreView);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		// NetInterface gets mHandler so its replies arrive as the messages handled above, and it
		// must exist before the first getRecordList call.
		mNetObj = new NetInterface(mHandler);
		initView();//初始化视图
		getRecordList();//获取开门记录
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.record_string));
		moreView = getLayoutInflater().inflate(R.layout.view_load, null);//加载控件
		Record_listView = (ListView) findViewById(R.id.record_ListView);
		recordFragmentAdapter = new RecordFragmentAdapter(RecordActivity.this, recordBeanList);
		Record_listView.setAdapter(recordFragmentAdapter);//设置列表的适配器
		Record_listView.addFooterView(moreView);//为ListView添加加载控件
		Record_listView.setOnScrollListener(this);//为ListView添加滚动监听
		Record_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//点击加载控件时没有对应记录
				if (position >= recordBeanList.size()) {
					return;
				}
				Intent intent = new Intent(RecordActivity.this, DateInfoActivity.class);
				// The record travels as its raw JSON text, which DateInfoActivity parses back into
				// a RecordBean.
				intent.putExtra("record", recordBeanList.get(position).toString());
				startActivity(intent);
			}
		});
	}

	/**
	 * 获取开门记录列表
	 */
	private void getRecordList() {
		// The request runs off the UI thread. offset is read when the thread runs, not when it is
		// started.
		new Thread(new Runnable() {
			@Override public void run() {
				Map<String, String> datas = new HashMap<>();
				// The account and estate ids come from the user info held by SysApp.
				datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("estates_id", String.valueOf(SysApp.getMe().getUserInfo().Eid));
				datas.put("offset", offset + "");
				datas.put("limit", "20");
				mNetObj.Common(210, datas);
			}
		}).start();
	}

	/**
	 * Steps back to the page that failed, so the next scroll to the footer asks for it again.
	 */
	private void pageFailed() {
		// On the first page offset stays 0 and count is left unchanged. Example: a failed second
		// page moves offset from 20 back to 0 and restores count to the 20 rows shown, which lets
		// the scroll check fire again.
		if (offset > 0) {
			offset = offset - 20;
			count = recordFragmentAdapter.getCount();
		}
	}

	/**
	 * 按钮点击接口
	 * @param v	视图
	 */
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.top_left_corner:
			finish();
			break;
		}
	}

	@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With 20 rows and the footer fully in view, this gives 20.
		lastItem = (firstVisibleItem + visibleItemCount - 1);//最后一项 = 当前可见项的第一项 + 屏幕所见项 - 1
	}

	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (count != 0) {//count不为0(有数据情况)
			// lastItem equals count only when the footer, whose index is the row count, is the
			// last visible row.
			if (lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//当抵达所见最后一项且停住滚动的时候
				moreView.setVisibility(View.VISIBLE);//显示加载控件
				count = 0;//这一页返回前不再加载
				mHandler.sendEmptyMessage(2);//发出当停住给数据源增加项目
			}
		}
	}

}

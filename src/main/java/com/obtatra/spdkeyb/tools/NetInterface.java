/*
 * Posts form requests to one server URL and reports back through the Handler given to the
 * constructor. Each call runs on its own new thread. The parsed JSON reply is sent as a Message
 * whose what is the request code and whose obj is a JSONObject. Any failure is sent as
 * Net_Exception_Error, with the exception text as a String obj. Common also signs its parameters
 * with getPostVerify, which reads the current user's password from SysApp.
 */
package com.obtatra.spdkeyb.tools;

import android.os.Handler;
import android.os.Message;

import com.obtatra.spdkeyb.SysApp;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class NetInterface {

	/**
	 * Receives every reply and error Message; it is set once in the constructor and then used from
	 * worker threads.
	 */
	private Handler _handler = null;

	public static final char HexEnum[] = {'0','1','2','3','4','5','6','7','8','9',
        'A','B','C','D','E','F'};
	
	//服务器接口
	public static final String ServerUrl = "http://api.lockservice.example/f/business/";
	
	// 获取版本更新
	public static final int Net_Interface_Init = 100;
	
	//发送验证码
	public static final int Net_Accout_GetVerCode = 181;
	//用户登陆
	public static final int Net_Accout_Login = 182;
	/**
	 * Request codes are sent as the code field and echoed back as Message.what. Handlers tell
	 * replies apart only by these values, so they must stay distinct from each other and from the
	 * error codes below.
	 */
	public static final int Net_Build_GetList = 212;
	
	//获取门锁列表
	public static final int Net_Lock_GetList = 211;
	//添加门锁
	public static final int Net_Lock_AddOne = 241;
	//获取单个门锁信息
	public static final int Net_Lock_GetInfo = 231;
	public static final int Net_Lock_Building = 245;
	//添加楼层门的
	public static final int Net_Lock_AddBuildDoor = 246;
	public static final int Net_Lock_Edit_Name = 251;
	public static final int Net_Lock_Win = 263;
	public static final int Net_Lock_AddAdmin = 281;
	public static final int Net_Lock_GetAllAdmin = 284;
	public static final int Net_Lock_AlterAdminName = 285;
	public static final int Alter_Key_Name = 286;
	public static final int Delete_Admin = 287;
	public static final int Door_deploy_win = 288;
	public static final int Delete_Door = 289;
	public static final int Net_Client_PhoneList = 311;
	public static final int Net_Client_AddUser = 337;
	public static final int Net_Delete_Key = 371;
	public static final int Alter_Key = 605;
	
	
	//绑定
	public static final int Deviceid_Binding = 501;
	
	//邮箱绑定
	public static final int Email_Binding = 456;

	// 刷新登录
	public static final int Net_Client_RefreshLogin = 401;	
	
	// 网络模型
	public static final int Net_GetModel = 1001;

	// 数据提交异常
	public static final int Net_Submit_Data_Error = 20096;
	// 网络连接异常
	public static final int Net_Exception_Error = 20095;
	// 网络未连接,URL为空
	public static final int Net_URL_Error = 20098;
	// 网络IO异常
	public static final int Net_IO_Error = 20097;
	
	// 接口返回错误
	public static final int Net_Get_Data_Error = 20099;

	// 创建接发对象
	public NetInterface(Handler handler) {
		_handler = handler;
	}

	// 将信息反馈回主线程
	private void sendErrorMsg(int msgID, String msg) {

		// obj is a String here, while success messages carry a JSONObject, so handlers must check
		// what before casting obj.
		Message tmpM = new Message();
		tmpM.what = msgID;
		tmpM.obj = msg;
		_handler.sendMessage(tmpM);
	}
	
	
	//根据不变传入值查询接口
	public synchronized void Common(final int Code, final Map<String, String> datas) {
		
		// Each call starts its own thread, so replies to several requests can arrive in any order.
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, String> sendMap = new HashMap<String, String>();
					sendMap.put("code", String.valueOf(Code));
							
					// Added after code, so an entry named code in datas replaces the code sent to
					// the server, while Message.what still uses Code.
					sendMap.putAll(datas);
					
					// The signature covers code and every datas entry, computed before vkey itself
					// is added, so vkey does not sign itself.
					sendMap.put("vkey", String.valueOf(getPostVerify(sendMap)));
					
					String restr = HttpClient.postFromHttpClient(
							ServerUrl, sendMap);					
					
					// A reply that is not a JSON object throws here and is reported as
					// Net_Exception_Error, the same as a network failure.
					JSONObject recRoot = new JSONObject(restr);
					Message tmpM = new Message();
					tmpM.what = Code;
					tmpM.obj = recRoot;
					// 通知
					_handler.sendMessage(tmpM);	
					
				} catch (Exception e) {
					sendErrorMsg(Net_Exception_Error, e.toString());
				}
			}
		}).start();
	}
	
	
	//获取短信验证码
	public void GetVerCode(final int code,final String phone) {

		//服务器处理
		new Thread(new Runnable() {
			public void run() {
				try {
					
					// Only code and phone are posted, and no vkey is computed, so SysApp user info
					// is not read.
					Map<String, String> textMap = new HashMap<String, String>();
					textMap.put("code", String.valueOf(code));
					textMap.put("phone", phone);					
					
					String restr = HttpClient.postFromHttpClient(ServerUrl, textMap);
							
					JSONObject recRoot = new JSONObject(restr);
					Message tmpM = new Message();
					tmpM.what = code;
					tmpM.obj = recRoot;
					// 通知
					_handler.sendMessage(tmpM);	
					
				} catch (Exception e) {
					sendErrorMsg(Net_Exception_Error, e.toString());
				}
			}
		}).start();		
	}
	
	//用户登陆
	public void Login(final String phone,final String pass) {

		//服务器处理
		new Thread(new Runnable() {
			public void run() {
				try {
					
					Map<String, String> textMap = new HashMap<String, String>();
					textMap.put("code", String.valueOf(Net_Accout_Login));
					textMap.put("phone", phone);
					// The password is sent as Encrypt.getMD5 of it under the captcha field, and no
					// vkey is added.
					textMap.put("captcha", Encrypt.getMD5(pass));					
					
					String restr = HttpClient.postFromHttpClient(ServerUrl, textMap);
							
					JSONObject recRoot = new JSONObject(restr);
					Message tmpM = new Message();
					tmpM.what = Net_Accout_Login;
					tmpM.obj = recRoot;
					// 通知
					_handler.sendMessage(tmpM);	
					
				} catch (Exception e) {
					sendErrorMsg(Net_Exception_Error, e.toString());
				}
			}
		}).start();		
	}	
	
	// 请求签名计算：按参数名升序排列，拼成 key=value&key=value，
	// 末尾接上用户密码的MD5，再对整串做MD5
	public static String getPostVerify(Map<String, String> params) {
		String tmpStr = "";
		// Null or empty input yields an empty signature without reading the user's password.
		if (params == null || params.isEmpty())
			return "";
		// Sorting keys makes the same parameters always give the same string whatever the HashMap
		// order; e.g. {phone=138, code=211} becomes "code=211&phone=138".
		Map<String, String> tmpM = new TreeMap<String, String>(
				new MapKeyComparator());
		tmpM.putAll(params);
		for (Map.Entry<String, String> entry : tmpM.entrySet()) {
			// The separator goes before every entry but the first; each entry adds at least
			// "key=", so tmpStr is non-empty after the first pass.
			if (!ComUtils.StrIsEmpty(tmpStr))
				tmpStr += "&";
			// A null value is written as empty, e.g. "token=".
			tmpStr += entry.getKey() + "="
					+ (entry.getValue() == null ? "" : entry.getValue());
		}
		// The MD5 of the user's password is appended and the whole string hashed again; e.g.
		// md5("code=211&phone=138" + md5(password)) becomes vkey.
		tmpStr = Encrypt.getMD5(tmpStr
				+ Encrypt.getMD5(SysApp.getMe().getUserInfo().PassWord));		
		return tmpStr;
	}

	// 重写比较器
	public static class MapKeyComparator implements Comparator<String> {
		/**
		 * Plain String.compareTo order by UTF-16 code units, so uppercase keys sort before
		 * lowercase ones.
		 */
		public int compare(String str1, String str2) {
			return str1.compareTo(str2);
		}
	}
}

/*
 * Two stateless static helpers. One reads the installed version name of the fixed package
 * com.obtatra.spdkeyb, and the other turns a numeric error code into a short toast with a
 * localized message.
 */
package com.obtatra.spdkeyb.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.obtatra.spdkeyb.R;

public class ShowError {

	/**
	 * Returns an empty string instead of throwing when the package is not installed, so callers
	 * must treat "" as an unknown version.
	 */
	public static String getVersionName(Context mContext) {
		String version = "";
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = mContext.getPackageManager();
			// 按固定包名获取版本信息
			PackageInfo packInfo = packageManager.getPackageInfo(
					"com.obtatra.spdkeyb", 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Each listed negative server code shows its own string resource. The order of the cases does
	 * not matter, because each case breaks except the -2453 and -2451 pair, and a code matches at
	 * most one label.
	 */
	public static void error(Context context, int error_code) {
		/****************************** 应用层错误码 ******************************/
		switch (error_code) {
		/**************************** 管理员标识错误码 ***************************/
		case -3711:// 没有配置管理群
			Toast.makeText(context,
					R.string.str_error_administrator_community_does_not_exist,
					Toast.LENGTH_SHORT).show();
			break;
		case -6101:// 不存在系统管理员
			Toast.makeText(context, R.string.str_error_administrator_not_exist,
					Toast.LENGTH_SHORT).show();
			break;
		/**************************** 添加管理员错误码 ***************************/
		case -2807:// 未被授权且不能成为管理员
			Toast.makeText(context, R.string.str_error_add_Administrator,
					Toast.LENGTH_SHORT).show();
			break;
		case -2801:// 已是管理员
			Toast.makeText(context, R.string.str_error_are_Administrator,
					Toast.LENGTH_SHORT).show();
			break;
		case -2805:// 添加失败
			Toast.makeText(context, R.string.str_error_add_defeat,
					Toast.LENGTH_SHORT).show();
			break;
		/**************************** 删除管理员错误码 ***************************/
		case -28711:// 未被授权无法删除管理员
			Toast.makeText(context, R.string.str_error_Delete_Administrator,
					Toast.LENGTH_SHORT).show();
			break;
		case -3712:// 删除失败
			Toast.makeText(context, R.string.str_error_Delete_failed,
					Toast.LENGTH_SHORT).show();
			break;
		/**************************** 当前登录用户相关错误码 ***************************/
		case -1822: // 用户不存在
			Toast.makeText(context, R.string.str_error_User_not_exist,
					Toast.LENGTH_SHORT).show();
			break;
		case -1811:// 没有请求注册
			Toast.makeText(context, R.string.str_error_norequest,
					Toast.LENGTH_SHORT).show();
			break;
		case -1810:// 请求间隔过短
			Toast.makeText(context, R.string.str_error_interval,
					Toast.LENGTH_SHORT).show();
			break;
		/**************************** 通用错误码 ***************************/
		case -2111:// 未配置小区
			Toast.makeText(context, R.string.str_error_plot_not_exist,
					Toast.LENGTH_SHORT).show();
			break;
		case -1821:// 验证码错误
			Toast.makeText(context, R.string.str_error_Verification_code,
					Toast.LENGTH_SHORT).show();
			break;
		case -2461:// 门牌号设置冲突
			Toast.makeText(context, R.string.str_error_build_num,
					Toast.LENGTH_SHORT).show();
			break;
		case -2411:// 栋号设置冲突
			Toast.makeText(context, R.string.str_error_gate_num,
					Toast.LENGTH_SHORT).show();
			break;
		// -2412 and -2463 show the same door-already message from two separate case blocks.
		case -2412:// 门已经被添加，不能冲突，并有多个入户门
			Toast.makeText(context, R.string.str_error_door_already,
					Toast.LENGTH_SHORT).show();
			break;
		case -2463:// 门已经被添加，不能冲突
			Toast.makeText(context, R.string.str_error_door_already,
					Toast.LENGTH_SHORT).show();
			break;
		// -2453 falls through to -2451 and shares its toast.
		case -2453:// 有多个入户门，不能冲突
		case -2451:// 有多个入户门，不能冲突
			Toast.makeText(context, R.string.str_error_build_already,
					Toast.LENGTH_SHORT).show();
			break;
		/**************************** 门锁授权相关错误码 ***************************/
		case -3414:// 短信发送失败
			Toast.makeText(context, R.string.str_error_sms_failure,
					Toast.LENGTH_SHORT).show();
			break;
		case -3379:// 门锁已存在
			Toast.makeText(context, R.string.strnew_door_string,
					Toast.LENGTH_SHORT).show();
			break;
		case -2891:// 已有该门锁密钥，不能再授权
			Toast.makeText(context, R.string.str_error_key_by_grant,
					Toast.LENGTH_SHORT).show();
			break;
		case -3373:// 已有该门锁密钥，不能再拥有
			Toast.makeText(context, R.string.str_error_already_have_key,
					Toast.LENGTH_SHORT).show();
			break;
		case -2892:// 未被授权，并且不能重复使用
			Toast.makeText(context, R.string.str_error_by_allocation,
					Toast.LENGTH_SHORT).show();
			break;
		// The NetInterface URL error constant is accepted here too, showing the same message that
		// PushDemoReceiver's handler shows for it.
		case NetInterface.Net_URL_Error:
			Toast.makeText(context, R.string.str_error_net_url,
					Toast.LENGTH_SHORT).show();
			break;
		// Any code not matched above, such as 0 or a server code added later, shows the generic
		// request-failure string.
		default:
			Toast.makeText(context, R.string.str_error_request,
					Toast.LENGTH_SHORT).show();
		}
	}
}

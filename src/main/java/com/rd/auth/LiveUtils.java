/*
 * Thin static wrappers around RdHttpClient for the live-streaming service: each method posts one
 * request (form map, JSON pairs or file upload) to a fixed endpoint, either asynchronously through
 * an AsyncHttpResponseHandler or synchronously returning the response string. The class also
 * builds and holds a device-info string in a static field. initApp must run first, because it
 * configures RdHttpClient with the key pair before any request and fills the device info.
 */
package com.rd.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.rd.http.AsyncHttpResponseHandler;
import com.rd.http.NameValuePair;
import com.rd.net.RdHttpClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 直播相关操作
 */
public class LiveUtils {
	/** 设备信息, 调用initDeviceinfo前为"未知" */
	private static String	deviceInfo	= "未知";

	/** 设置AppKey并初始化设备信息 */
	public static void initApp(Context context, String appKey, String secretKey) {
		// The client gets the key pair before any request method here is used.
		RdHttpClient.init(appKey, secretKey);
		// Passing a null context still succeeds but leaves deviceInfo with only the Model field.
		initDeviceinfo(context);
	}

	/** 获取用户信息, liveId:用户的UID */
	public static void getUserinfo(AsyncHttpResponseHandler response, String liveId) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", liveId);
		RdHttpClient.asyncPost("http://service.example/api/live/getuserinfo", response, param);
	}

	/** 异步获取上传地址 */
	public static void getuploadpath(AsyncHttpResponseHandler response, String liveId) {
		// The async and sync overloads hit the same endpoint with the same single liveid pair;
		// only the delivery of the result differs.
		RdHttpClient.asyncPostJson("http://service.example/api/live/getuploadpath", response, new NameValuePair("liveid", liveId));
	}

	/** 同步获取上传地址 */
	public static String getuploadpath(String liveId) {
		// Blocks the calling thread until the response string is returned.
		return RdHttpClient.PostJson("http://service.example/api/live/getuploadpath", new NameValuePair("liveid", liveId));
	}
	
	/** 同步上传文件 */
	public static String postFile(String host, String filePath, String liveId) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair param = new NameValuePair("upfile", filePath);
		params.add(param);
		// The file goes as the part named "upfile" and liveid rides as an extra pair; the call
		// blocks and returns the response string.
		return RdHttpClient.postFile(null, host, params, new NameValuePair("liveid", liveId));
	}

	/** 获取直播内容, liveId:直播的ID */
	public static void getinfo(AsyncHttpResponseHandler response, String liveId) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("liveid", liveId);
		RdHttpClient.asyncPost("http://service.example/api/live/getinfo", response, param);
	}
	
	/** 设置直播状态 */
	private static void setLiveStatus(String liveId, int status) {
		// A null handler means the status response is not delivered to any caller.
		RdHttpClient.asyncPostJson("http://service.example/api/live/setliveid", null, new NameValuePair("liveid", liveId), new NameValuePair("status", Integer.toString(status)));
	}

	/** 设置重连 */
	public static void setReconnection(String liveId) {
		// An empty or null id sends nothing; otherwise status 2 is posted, while pause sends 3 and
		// end sends 4.
		if(!TextUtils.isEmpty(liveId))
			setLiveStatus(liveId, 2);
	}

	/** 设置结束 */
	public static void setLiveEnd(String liveId) {
		if(!TextUtils.isEmpty(liveId))
			setLiveStatus(liveId, 4);
	}

	/** 设置暂停 */
	public static void setLivePausing(String liveId) {
		if(!TextUtils.isEmpty(liveId))
			setLiveStatus(liveId, 3);
	}

	/** 获取设备信息, 返回格式为: Model=...&VN=...&VC=...&OS=...&PRODUCT=..., 其中VN, VC, OS, PRODUCT需要在以非空Context调用initDeviceinfo后才能获得 */
	public static String getDeviceInfo() {
		// Returns whatever the latest initDeviceinfo built, or "未知" if it never ran.
		return deviceInfo;
	}

	/** 设置上下文才能获得完整的设备信息(如VN字段) */
	public static void initDeviceinfo(Context context) {
		new Build();
		StringBuilder sb_deviceinfo = new StringBuilder(100);
		sb_deviceinfo.append("Model=" + Build.MODEL);
		// Without a context, or when the package lookup throws, the string stops after Model, for
		// example "Model=X" instead of "Model=X&VN=1.0&VC=3&OS=...&PRODUCT=...".
		if(context != null) {
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				sb_deviceinfo.append("&VN=" + pi.versionName);
				sb_deviceinfo.append("&VC=" + pi.versionCode);
				sb_deviceinfo.append("&OS=" + Build.VERSION.RELEASE);
				sb_deviceinfo.append("&PRODUCT=" + Build.PRODUCT);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Each call replaces the shared static value, so the latest call wins.
		deviceInfo = sb_deviceinfo.toString();
	}

	/** 获取进行直播的用户列表 */
	public static void getliveuser(AsyncHttpResponseHandler response) {
		RdHttpClient.asyncPost("http://service.example/api/live/getliveuser", response);
	}
}

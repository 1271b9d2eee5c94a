/*
 * Holds the SDK authorization state in static fields and hands the real checks to native methods.
 * init stores the key, secret, extra parameter and application context; the enableXxx methods then
 * query a numbered feature through enableItem and, on any non-OK result, re-run init with the
 * stored values. checkExport signs the key pair and asks native code to check whether export is
 * allowed; getExportJson turns a JSON result into exportEnabled and exportMessage. Live-stream ids
 * are kept in the "data" SharedPreferences so that getUidRtmp can end the previous stream before
 * requesting a new RTMP one, and getJniRtmp updates that stored id.
 */
package com.rd.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.rd.net.SHA1;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * SDK授权管理
 */
public final class RdAuth {
	/**
	 * The six-argument native check; init calls it with all nulls when the app key is empty.
	 */
	private native static void checkAppkey(Context context, String appKey, String appSecret, String appKey_v1, String appSecret_v1, String signedParam);

	/**
	 * Returns a status for a numeric feature type, compared against AUTH_OK by every caller here.
	 */
	private native static int enableItem(int type);

	private native static void checkExport(Context context, String signedParam);

	/**
	 * Status codes returned by the enable methods; AUTH_NONACTIVATED is 0xffffffff, which is -1 as
	 * an int.
	 */
	public static final int AUTH_OK = 0;// 0
	public static final int AUTH_EXPIRED = 0x1;// 1
	public static final int AUTH_NONACTIVATED = 0xffffffff; // -1
	public static final String AUTH_EXPIRED_STR = "This feature has expired, please contact us!";
	public static final String AUTH_NONACTIVATED_STR = "This feature is not yet available!";

	/**
	 * The last values passed to init, reused by reinit.
	 */
	static private String appKey, appSecret;
	static private String extraParam;
	static private boolean initialized = false;
	static private String exportMessage;
	/**
	 * Starts true and goes false only when an export result carries code 2002.
	 */
	static private boolean exportEnabled = true;
	static private Context appContext;
	static private final SecureRandom nonceRandom = new SecureRandom();

	/** Init RdAuth.<br/>
	 * 初始化授权SDK, 成功调用初始化方法后才能操作SDK中的功能<br/>
	 * @param context the context of your app
	 * @param appKey key of the app
	 * @param secret secret of the app
	 */
	public static void init(Context context, String appKey, String secret) {
		init(context, appKey, secret, null);
	}

	/** Init RdAuth.<br/>
	 * 初始化授权SDK, 成功调用初始化方法后才能操作SDK中的功能<br/>
	 * @param context the context of your app
	 * @param appKey key of the app
	 * @param appSecret secret of the app
	 * @param extraParam 附加参数, 重新初始化时沿用
	 */
	public static void init(Context context, String appKey, String appSecret, String extraParam) {
		// With no context nothing is stored and initialized stays false, so checkItem will report
		// 1.
		if(context == null) {
			Log.e("rdVECore", "Context invalid.");
			initialized = false;
			return ;
		}
		// The application context is kept, not the caller's one, and the preference helpers below
		// read it.
		appContext = context.getApplicationContext();
		
		if (TextUtils.isEmpty(appKey)) {
			Log.e("rdVECore", "AppKey invalid.");
			checkAppkey(null, null, null, null, null, null);
			initialized = false;
			return ;
		}
		
		// Any non-empty key marks the SDK initialized, whether or not a secret is given.
		initialized = true;
		
		RdAuth.appKey = appKey;
		RdAuth.appSecret = appSecret;
		RdAuth.extraParam = extraParam;
		// getAppSecret reads preferences through appContext, so the context must be set above
		// before this point.
		if(!TextUtils.isEmpty(appSecret)) {
			if(TextUtils.isEmpty(getAppSecret())) {
				RdAuth.appSecret = appSecret;
			}
			
			// A secret longer than 32 characters is cut to its first 32, so a 40-character secret
			// signs with characters 0 to 31.
			appSecret = appSecret.length() > 32 ? appSecret.substring(0, 32) : appSecret;
			buildSignedParam(appKey, appSecret);
		}
	}
	
	/**
	 * Uses the stored fields, so if init never got a context this logs the error and returns.
	 */
	private static void reinit() {
		init(appContext, appKey, appSecret, extraParam);
	}

	private static String buildSignedParam(String appKey, String m_secret) {
		// nextInt(9000000) gives 0 to 8999999, so the nonce is always a 7-digit number from
		// 1000000 to 9999999.
		final String nonce = Integer.toString(1000000 + nonceRandom.nextInt(9000000));
		String Timestamp = Long.toString(System.currentTimeMillis()/ 1000);
		// The signature is the SHA-1 of secret, nonce and seconds-based timestamp joined in that
		// order.
		String SignKey = m_secret + nonce + Timestamp;
		SignKey = SHA1.toSHA1(SignKey);
		StringBuilder getBuilder = new StringBuilder();
		// The result has the form "Appkey:k_Nonce:n_Timestamp:t_Signature:s".
		getBuilder.append( "Appkey" ).append(":").append( appKey );
		getBuilder.append( "_" ).append( "Nonce" ).append(":").append( nonce );
		getBuilder.append( "_" ).append( "Timestamp" ).append(":").append( Timestamp );
		getBuilder.append( "_" ).append( "Signature" ).append(":").append( SignKey );
		return getBuilder.toString();
	}
	
	/**
	 * Updates the in-memory secret as well as the stored copy; apply() writes to disk
	 * asynchronously.
	 */
	private static void saveData(String secret) {
		RdAuth.appSecret = secret;
		SharedPreferences.Editor editor = appContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		editor.putString("appSecret", secret);
		editor.apply();
	}

	/**
	 * Returns "" when nothing was saved; requires appContext to be set.
	 */
	private static String getAppSecret(){
		SharedPreferences pref = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
		String secret = pref.getString("appSecret", "");
		return secret;
	}

	private static String getLastLiveId(){
		SharedPreferences pref = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
		String liveid = pref.getString("lastLiveId", "");
		return liveid;
	}

	private static void saveLastLiveId(String liveid) {
		// Unlike the readers, the writer tolerates a missing context and then saves nothing.
		if(appContext==null)
			return;
		SharedPreferences.Editor editor = appContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		editor.putString("lastLiveId", liveid);
		editor.apply();
	}

	/** 检查是否可以发行 */
	public static void checkExport() {
		// The flag and message are reset first, so an incomplete setup or a dashed key leaves
		// export enabled with no message.
		exportEnabled = true;
		exportMessage = null;
		if (appContext == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret) || appKey.contains("-")) // 授权信息不完整时不检查
			return ;
		// Applies the same 32-character cut as init before signing.
		final String secret = appSecret.length() > 32 ? appSecret.substring(0, 32) : appSecret;
		final String signedParam = buildSignedParam(appKey, secret);
		checkExport(appContext, signedParam);
	}
	
	/**
	 * An empty result keeps export enabled; the earlier message is not cleared here.
	 */
	private static void getExportJson(String result) {
		exportEnabled = true;
		if (TextUtils.isEmpty(result))
			return ;

		try {
			JSONObject jo = new JSONObject(result);
			// A missing code counts as 200, so only an explicit 2002 disables export; other codes
			// are just logged.
			final int code = jo.optInt("code", 200);
			if (code == 2002) { // 该密钥不能发行
				exportEnabled = false;
				exportMessage = jo.optString("message", "==2002");
			} else if (code != 200) {
				Log.i("checkExport", "msg:" + jo.optString("message", "未知错误"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 当前是否可以发行 */
	public static boolean exportEnable() {
		return exportEnabled;
	}

	/** 获取发行失败信息 */
	public static String exportFailedMsg() {
		return exportMessage;
	}
	
	/**
	 * Returns 1 without calling native code when init has not succeeded; 1 equals AUTH_EXPIRED.
	 */
	private static int checkItem(int type){
		if (initialized)
			return enableItem(type);
		
		Log.e("RdAuth", "尚未授权init failed _context or appkey is null");
		return 1;
	}
	
	/**
	 * 直播类基础版功能
	 */
	public static int enableLiveBase() {
		// Every enable method follows this pattern with its own type number; a failed check
		// triggers reinit but still returns the failed status.
		int ret = checkItem(0);
		if(ret != AUTH_OK)
			reinit();
		return ret;
	}
	/**
	 * 直播类云端功能
	 */
	public static int enableLiveYun() {
		int ret = checkItem(1);
		if(ret != AUTH_OK)
			reinit();
		return ret;
	}
	/**
	 * 云端功能
	 */
	public static int enableYunYun() {
		int ret = checkItem(2);
		if(ret != AUTH_OK)
			reinit();
		return ret;
	}
	/**
	 * 编辑类基础功能
	 */
	public static int enableEditorBase() {
		int ret = checkItem(3);
		if(ret != AUTH_OK)
			reinit();
		return ret;
	}
	/**
	 * 编辑类高级功能
	 */
	public static int enableEditorAdv() {
		int ret = checkItem(4);
		if(ret != AUTH_OK)
			reinit();
		return ret;
	}
	/**
	 * 编辑类功能(精简版)
	 */
	public static int enableEditorLite() {
		int ret = checkItem(7);
		if(ret != AUTH_OK)
			reinit();
		return ret;
	}
	/**
	 * 录屏类基础版功能
	 */
	public static int enableScreenBase() {
		int ret = checkItem(5);
		if(ret != AUTH_OK)
			reinit();
		return ret;
	}
	/**
	 * 录屏类高级版功能
	 */
	public static int enableScreenAdv() {
		int ret = checkItem(6);
		if(ret != AUTH_OK)
			reinit();
		return ret;
	}

	/**
	 * 外部uid初始化, 若有上次的直播则先将其结束
	 * 
	 * @param uid 外部设置直播ID
	 */
	public static void getUidRtmp(final String uid) {
		// An empty stored id means no earlier stream to close, so the request goes out at once.
		String liveid = getLastLiveId();
		if(TextUtils.isEmpty(liveid)){
			getLiveRtmp(uid);
		}else {
			LiveUtils.setLiveEnd(liveid);
			// The new request is sent 500 ms after the end call is posted; new Handler() needs a
			// thread with a Looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getLiveRtmp(uid);
				}
			}, 500);
		}
	}

	/**
	 * 获取直播RTMP信息
	 * @param uid 外部设置直播ID
	 */
	public native static void getLiveRtmp(String uid);

	/**
	 * 是否已初始化
	 */
	public native static boolean inited();

	/**
	 * jni回调java解析
	 * @param result
	 */
	private static void getJniRtmp(String result) {
		// On success the returned liveid is stored, or "" if the data object lacks it; on any
		// other code the stored stream is ended and forgotten.
		if (TextUtils.isEmpty(result))
			return ;
		try {
			JSONObject jo = new JSONObject(result);
			// getInt throws when "code" is missing, which lands in the catch and changes nothing.
			int code=jo.getInt("code");
			if(code==200){
				JSONObject data=jo.getJSONObject("data");
				saveLastLiveId(data.optString("liveid", ""));
			}else{
				String liveid = getLastLiveId();
				if(!TextUtils.isEmpty(liveid)){
					LiveUtils.setLiveEnd(liveid);
					saveLastLiveId("");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除保存的上次直播ID
	 */
	public static void clear(){
		// Only the stored live id is cleared; authorization state is left as it is.
		saveLastLiveId("");
	}

}

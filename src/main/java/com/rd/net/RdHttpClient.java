/*
 * Wraps two HTTP stacks behind static methods: a lazily created AsyncHttpClient for callback-based
 * posts, and a lazily created OkHttpClient for blocking calls and the enqueued get. Headers come
 * from two static lists, initHeaders and customHeaders. applyHeaders pushes their concatenation
 * into the async client as its header set. mergeHeaders builds a fresh per-request list that puts
 * Appkey and Timestamp, plus Nonce and Signature when a secret is set, between the two lists.
 * Blocking methods catch exceptions and report failure through returned strings, such as an empty
 * string or fixed messages, rather than throwing.
 */
package com.rd.net;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.rd.http.AsyncHttpClient;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.http.FastJsonHttpResponseHandler;
import com.rd.http.HostMap;
import com.rd.http.NameValuePair;
import com.rd.http.RdRequstHttp;
import com.rd.http.RdUriRequest;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RdHttpClient {

	protected static final String TAG = RdHttpClient.class.getName();
	/**
	 * Created on first use by getAsyncClient; ShutDown does not clear this field.
	 */
	protected static AsyncHttpClient mHttpClient;
	/**
	 * Replaced wholesale by setHeaderList and placed after the init and auth headers in every
	 * merged list.
	 */
	private static ArrayList<NameValuePair> customHeaders = new ArrayList<NameValuePair>();
	/**
	 * Replaced by init(NameValuePair...), and emptied by init(String, String) and ShutDown.
	 */
	private static ArrayList<NameValuePair> initHeaders = new ArrayList<NameValuePair>();
	/**
	 * Shared by get, post, PostJson and checkUrlByGetMethod; postFile builds its own client
	 * instead.
	 */
	protected static OkHttpClient mSyncHttpClient;
	/**
	 * Both credentials stay null until init(String, String) runs, and buildAuthParams reads them
	 * on each request.
	 */
	private static String appKey;
	private static String appSecret;
	/**
	 * Source of the Nonce value in signed requests.
	 */
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();

	protected RdHttpClient() {
	}

	/**
	 * Both the method modifier and the inner block lock the class, so concurrent first calls
	 * create one instance. If the constructor throws, the trace is printed and null is returned,
	 * and the next call tries again.
	 */
	synchronized private static AsyncHttpClient getAsyncClient() {
		synchronized (RdHttpClient.class) {
			try {
				if (mHttpClient == null)
					mHttpClient = new AsyncHttpClient();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mHttpClient;
		}
	}

	/**
	 * Built once with 20-second connect, read and write timeouts, and a HostMap interceptor that
	 * runs on each call made through it.
	 */
	protected synchronized static OkHttpClient getSyncHttpClient() {
		synchronized (RdHttpClient.class) {
			// uses the platform's default certificate and hostname verification
			if (mSyncHttpClient == null) {
				mSyncHttpClient = new OkHttpClient().newBuilder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
						.writeTimeout(20, TimeUnit.SECONDS).addInterceptor(new HostMap()).build();
			}
			return mSyncHttpClient;
		}
	}

	public static void init(NameValuePair... nameValuePairs) {
		// Clearing first makes this call replace earlier init pairs; a null or empty argument
		// leaves no init headers.
		initHeaders.clear();
		if (nameValuePairs != null && nameValuePairs.length > 0) {
			for (NameValuePair nvp : nameValuePairs) {
				initHeaders.add(nvp);
			}
		}

		applyHeaders();
	}

	/**
	 * 设置自定义的自定义头
	 * 
	 * @param nameValuePairs
	 * 
	 */
	public static void setHeaderList(List<NameValuePair> nameValuePairs) {
		// Clearing first makes this a replacement rather than an append; a null or empty list
		// removes all custom headers.
		customHeaders.clear();
		if (nameValuePairs != null && nameValuePairs.size() > 0) {
			int len = nameValuePairs.size();
			for (int i = 0; i < len; i++) {
				customHeaders.add(nameValuePairs.get(i));
			}
		}

		applyHeaders();
	}

	/**
	 * Auth headers are not part of this set; they are added per request by mergeHeaders. Duplicate
	 * names in the two lists are both kept.
	 */
	private static void applyHeaders() {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		final int len = initHeaders.size();
		for (int i = 0; i < len; i++) {
			nameValuePairs.add(initHeaders.get(i));
		}
		int len2 = customHeaders.size();
		for (int i = 0; i < len2; i++) {
			nameValuePairs.add(customHeaders.get(i));
		}

		getAsyncClient().setHeader(nameValuePairs);
	}

	/**
	 * @param appKey  app key;
	 * @param appSecret app secret
	 */
	public static void init(String appKey, String appSecret) {
		// Only the credentials are stored; the follow-up call also wipes any pairs set earlier
		// through init(NameValuePair...).
		RdHttpClient.appKey = appKey;
		RdHttpClient.appSecret = appSecret;
		// No Timestamp or Nonce is stored here. Per-request paths call
		// buildAuthParams through mergeHeaders.
		replaceInitHeaders(new ArrayList<NameValuePair>());
	}

	/**
	 * Timestamp is the current epoch milliseconds as a decimal string. The signature is the SHA-1
	 * hex of secret, nonce and timestamp joined without separators: secret "abc", nonce "42" and
	 * timestamp "1000" hash "abc421000".
	 */
	private static ArrayList<NameValuePair> buildAuthParams() {
		String timestamp = Long.toString(System.currentTimeMillis());
		ArrayList<NameValuePair> authParams = new ArrayList<NameValuePair>();
		authParams.add(new NameValuePair("Appkey",appKey));
		authParams.add(new NameValuePair("Timestamp",timestamp));
		// With a null or empty secret, only Appkey and Timestamp are sent.
		if (!TextUtils.isEmpty(appSecret)) {
			String nonce = Integer.toString(NONCE_RANDOM.nextInt(Integer.MAX_VALUE));
			String sourceStr = appSecret + nonce + timestamp;
			String signature = SHA1.toSHA1(sourceStr);

			authParams.add(new NameValuePair("Nonce",nonce));
			authParams.add(new NameValuePair("Signature",signature));
		}
		return authParams;
	}

	/**
	 * Copies into the existing list object rather than swapping it, then re-applies headers to the
	 * async client.
	 */
	private static void replaceInitHeaders(ArrayList<NameValuePair> nameValuePairList) {
		initHeaders.clear();
		initHeaders.addAll(nameValuePairList);
		applyHeaders();
	}

	/**
	 * Builds a new list on each call in the order init, auth, custom, so each request carries its
	 * own Timestamp and Nonce.
	 */
	private static ArrayList<NameValuePair> mergeHeaders() {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		final int len = initHeaders.size();
		for (int i = 0; i < len; i++) {
			nameValuePairs.add(initHeaders.get(i));
		}

		ArrayList<NameValuePair> authParamList = buildAuthParams();
		int anthLen = authParamList.size();
		for (int i = 0; i < anthLen; i++) {
			nameValuePairs.add(authParamList.get(i));
		}

		int len2 = customHeaders.size();
		for (int i = 0; i < len2; i++) {
			nameValuePairs.add(customHeaders.get(i));
		}
		return nameValuePairs;
	}

	/**
	 * addHeader keeps duplicate names instead of replacing them, so repeated keys across the three
	 * lists are all sent.
	 */
	private static Request.Builder newRequestBuilder() {
		ArrayList<NameValuePair> nameValuePairs = mergeHeaders();

		Request.Builder builder = new Request.Builder();
		if (nameValuePairs != null) {
			final int len = nameValuePairs.size();
			for (int i = 0; i < len; i++) {
				NameValuePair nameValuePair = nameValuePairs.get(i);
				builder.addHeader(nameValuePair.getKey(), nameValuePair.getValue());
			}
		}

		return builder;
	}

	/**
	 * <p>
	 * get请求<br>
	 * </p>
	 * 
	 */
	public static String get(String requestUrl, NameValuePair... pairs) {

		// Blocks the calling thread until the response arrives, so it must not run on the main
		// thread.
		try {
			Request.Builder builder = newRequestBuilder();
			Request request = builder.url(buildUrl(requestUrl, pairs)).build();
			Call call = getSyncHttpClient().newCall(request);
			Response response = call.execute();
			// isSuccessful accepts any 2xx code, so the non-200 message below is returned only for
			// codes outside 200–299.
			if (response.isSuccessful()) {

				ResponseBody body = response.body();
				if (body != null) {
					return body.string();

				}
				return "";
			} else {
				// The body is not read on this path, so closing it releases the connection; on
				// success body.string() consumes and closes it.
				response.close();
				return "返回值异常ResponseCode!=200";
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		// Reached only when building or executing the request threw.
		return "返回值异常ResponseCode:-200";

	}

	/**
	 * Keys and values are appended without percent-encoding: "/p" with a=1 and b=2 gives
	 * "/p?a=1&b=2"; with no pairs the URL is returned unchanged.
	 */
	private static String buildUrl(String requestUrl, NameValuePair... pairs) {
		StringBuffer paramsStr = new StringBuffer();
		if (pairs != null && pairs.length > 0) {
			paramsStr.append(requestUrl + "?");
			boolean first = true;
			for (NameValuePair nameValuePair : pairs) {
				if (first) {
					paramsStr.append(nameValuePair.getKey() + "=" + nameValuePair.getValue());
					first = false;
				} else {
					paramsStr.append("&" + nameValuePair.getKey() + "=" + nameValuePair.getValue());
				}
			}
		} else {
			paramsStr.append(requestUrl);
		}
		return paramsStr.toString();
	}

	/**
	 * <p>
	 * get请求<br>
	 * </p>
	 * 
	 */
	public static void get(String requestUrl, final AsyncHttpResponseHandler httpResHandler, NameValuePair... pairs) {
		// The request runs on OkHttp's dispatcher thread; onStart is invoked synchronously here,
		// before enqueue.
		try {
			Request.Builder builder = newRequestBuilder();
			Request request = builder.url(buildUrl(requestUrl, pairs)).build();
			Call call = getSyncHttpClient().newCall(request);

			if (httpResHandler != null) {
				httpResHandler.onStart();
			}
			call.enqueue(new Callback() {

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// The body is unused, so closing it frees the connection.
					response.close();
				}

				@Override
				public void onFailure(Call call, IOException e) {
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public static String post(String requestUrl, NameValuePair... pairs) {
		return post(requestUrl, false, pairs);
	}

	/**
	 * Any exception yields an empty string, which callers cannot tell apart from an empty response
	 * body.
	 */
	public static String post(String requestUrl, boolean multipart, NameValuePair... pairs) {
		RdUriRequest request = new RdUriRequest(requestUrl, pairs);
		try {
			String result = RdRequstHttp.doMake(null, getSyncHttpClient(), mergeHeaders(), request, null);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * post json
	 * 
	 * @param requestUrl
	 * @param pairs
	 * 
	 */
	public static String PostJson(String requestUrl, NameValuePair... pairs) {

		try {

			// The pairs become one JSON object string via toJson, sent through the string-body
			// form of RdUriRequest.
			String result = RdRequstHttp.doMake(null, getSyncHttpClient(), mergeHeaders(), new RdUriRequest(requestUrl, toJson(pairs)), null);
			return result;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return "";

	}

	public static String post(String requestUrl, String bodyStr) {
		try {
			// Sends bodyStr as given, with the same merged headers and the same empty-string
			// result on failure.
			String result = RdRequstHttp.doMake(null, getSyncHttpClient(), mergeHeaders(), new RdUriRequest(requestUrl, bodyStr), null);
			return result;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return "";

	}

	public static void asyncPost(String requestUrl, FastJsonHttpResponseHandler<?> httpResHandler, NameValuePair... pairs) {
		asyncPost(null, requestUrl, httpResHandler, pairs);
	}

	public static void asyncPost(Context context, String requestUrl, AsyncHttpResponseHandler httpResHandler, NameValuePair... pairs) {
		// Headers are merged here, so Timestamp and Signature reflect when the request is queued,
		// not when it is sent.
		getAsyncClient().AsyncPost(context, requestUrl, httpResHandler, mergeHeaders(), pairs);
	}

	public static void asyncPost(String requestUrl, HttpResHandler handler, ArrayList<NameValuePair> nameValuePairs) {
		getAsyncClient().AsyncPost(null, requestUrl, handler, mergeHeaders(), nameValuePairs);
	}

	public static void asyncPostJson(String requestUrl, AsyncHttpResponseHandler httpResHandler, NameValuePair... pairs) {
		// The body is the JSON object built by toJson from the pairs.
		getAsyncClient().AsyncPostJson(null, requestUrl, mergeHeaders(), httpResHandler, toJson(pairs));
	}

	/**
	 * Null or empty input gives "{}". A later pair with the same key overwrites an earlier one,
	 * and a null value removes the key. A null key throws JSONException, which stops the loop and
	 * returns the pairs added so far.
	 */
	private static String toJson(NameValuePair... pairs) {

		JSONObject jsonObject = new JSONObject();
		try {
			if (pairs != null) {
				if (pairs.length > 0) {

					for (NameValuePair pair : pairs) {
						jsonObject.put(pair.getKey(), pair.getValue());
					}
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	public static void cancelAsyncPost(Activity ctx) {
		getAsyncClient().cancelRequests(ctx, true);
	}
 
	/**
	 * 异步http post 请求
	 * 
	 * @param requestUrl：请求url
	 * @param httpResHandler：返回结果处理类
	 * @param pairs：请求参数
	 * 
	 */
	public static void asyncPost(String requestUrl, AsyncHttpResponseHandler httpResHandler, NameValuePair... pairs) {
		getAsyncClient().AsyncPost(null, requestUrl, httpResHandler, mergeHeaders(), pairs);
	}

	/**
	 * 异步post请求
	 * 
	 * @param url
	 * @param httpResHandler
	 * @param paramsMap
	 * 
	 */
	public static void asyncPost(String url, AsyncHttpResponseHandler httpResHandler, HashMap<String, String> paramsMap) {

		getAsyncClient().AsyncPost(null, url, httpResHandler, mergeHeaders(), paramsMap);
	}

	public static void asyncPost(String requestUrl, AsyncHttpResponseHandler httpResHandler, ArrayList<NameValuePair> mergeHeaderList, NameValuePair... pairs) {
		// A non-null caller list is used instead of mergeHeaders, so no auth headers are added
		// unless the list already holds them.
		getAsyncClient().AsyncPost(null, requestUrl, httpResHandler, mergeHeaderList == null ? mergeHeaders() : mergeHeaderList, pairs);
	}

	/**
	 * 验证url有效性的GET方法
	 * 
	 * @param url
	 * @return true有效，false无效
	 * 
	 */
	public static boolean checkUrlByGetMethod(String url) {
		// Sends a plain GET with no merged or auth headers. The result is true only for a 2xx
		// response with a positive Content-Length; an unknown length reports -1 and gives false.
		boolean bool = false;
		long res = -1;
		Response response = null;
		try {

			response = getSyncHttpClient().newCall(new Request.Builder().url(url).build()).execute();
			if (response != null && response.isSuccessful()) {
				ResponseBody body = response.body();
				res = body.contentLength();
				// Closing without reading releases the connection.
				body.close();
				if (res > 0) {
					bool = true;
				}

			} else if (response != null) {
				response.close();
			}
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}

		return bool;

	}

	/**
	 * <p>
	 * 取消所有的请求
	 * </p>
	 * 
	 */
	public static void ShutDown() {
		// Only initHeaders is cleared; customHeaders and the stored key and secret remain, so
		// later requests are still signed.
		try {
			RdHttpClient.getAsyncClient().shutdown();
			if (initHeaders != null) {
				initHeaders.clear();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Progress callback type accepted by postFile.
	 */
	public static interface IUploadProgress {
		public void onProgress(int curLen);
	}

	public static String postFile(IUploadProgress observable, String actionUrl, List<NameValuePair> uploadFiles) {
		return postFile(observable, actionUrl, uploadFiles, null);
	}

	/**
	 * Connection and Charset go first, then the merged headers, so each call yields a fresh
	 * Timestamp and Nonce.
	 */
	private static Request.Builder buildUploadRequest(String actionUrl) {
		Request.Builder builder = new Request.Builder().url(actionUrl);

		builder.addHeader("Connection", "Keep-Alive");
		builder.addHeader("Charset", "UTF-8");

		ArrayList<NameValuePair> nameValuePairs = mergeHeaders();

		if (nameValuePairs != null) {
			final int len = nameValuePairs.size();
			for (int i = 0; i < len; i++) {
				NameValuePair nameValuePair = nameValuePairs.get(i);
				builder.addHeader(nameValuePair.getKey(), nameValuePair.getValue());
			}
		}

		return builder;
	}

	public static String postFile(IUploadProgress observable, String actionUrl, List<NameValuePair> uploadFiles, NameValuePair... pairs) {
		String res = "";
		try {

			// This builder only serves the check; the request actually sent is built again below.
			if (buildUploadRequest(actionUrl) == null) {
				return "";
			}

			MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
			multipartBuilder.setType(MultipartBody.FORM);

			// Plain form fields are added before the file parts.
			if (pairs != null) {
				for (NameValuePair pair : pairs) {
					multipartBuilder.addFormDataPart(pair.getKey(), pair.getValue());
				}
			}

			// Each entry's key is the form field name and its value a file path. The part filename
			// is File.getName and no media type is set. A null list throws and ends in the
			// empty-string return.
			int len = uploadFiles.size();
			for (int i = 0; i < len; i++) {
				NameValuePair nameValuePair = uploadFiles.get(i);
				File f = new File(nameValuePair.getValue());
				multipartBuilder.addFormDataPart(nameValuePair.getKey(), f.getName(), // 
						RequestBody.create(null, f));
			}

			// A separate client per upload, with 50-second connect and read timeouts and a
			// 20-second write timeout, plus the same HostMap interceptor.
			OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(50, TimeUnit.SECONDS).readTimeout(50, TimeUnit.SECONDS)
					.writeTimeout(20, TimeUnit.SECONDS).addInterceptor(new HostMap()).build();

			Request request = buildUploadRequest(actionUrl).post(multipartBuilder.build()).build();

			Response response = client.newCall(request).execute();
			if (response != null && response.isSuccessful()) {
				ResponseBody body = response.body();
				if (body != null) {
					res = body.string();
				}
			} else {
				if (response != null) {
					response.close();
				}
				// A non-2xx reply returns this fixed text, a 2xx reply without a body returns "",
				// and an exception returns "".
				return "上传失败";
			}
			return res;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return "";

	}

}

/*
 * Sends form-encoded POST requests through Apache HttpClient and turns each result into a string
 * for the UI. doHttpsPost builds the request, gets its client from initHttpClient, and returns
 * either the body or the first Set-Cookie value. postHttps and postHttpsForHeader wrap it: each
 * shows the given progress dialog first, hides it on every path, and turns failures into a toast
 * and an empty string.
 */
package com.fenlarix.duoyinsu.utils;

import android.text.TextUtils;
import android.util.Log;

import com.fenlarix.duoyinsu.view.DialogProgress;

import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class HttpsRequest {
	

	/**
	 * initHttpClient reuses this whenever it is non-null; while it is null, each call builds a
	 * fresh client.
	 */
	private static HttpClient client = null;
	
	/**
	 * 使用Post 访问https 
	 * @param org_url  请求地址
	 * @param map   请求参数列表
	 * @param type  true返回响应内容，false返回Set-Cookie头
	 * @param cookie  请求携带的Cookie
	 * @return 响应内容或Set-Cookie值
	 * @throws Exception 
	 */
	public static synchronized String doHttpsPost(String org_url, Map<String, String> map, boolean type,String cookie) throws Exception {

		Log.d("CESHI",org_url);
		
		// The same params object sets the timeouts here, configures the client in initHttpClient
		// (which also sets HTTP/1.1 and UTF-8 on it) and is set on the request below.
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		
		HttpClient httpclient = initHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(org_url);

		// Only a non-empty cookie becomes a Cookie header; null or "" sends none.
		if (!TextUtils.isEmpty(cookie)) {
			Log.d("CESHI","1");
			httppost.setHeader("Cookie", cookie);
		}

		// Without parameters the POST has no body; otherwise each entry becomes one UTF-8
		// url-encoded field, in the map's iteration order.
		if (map != null && map.size() > 0) {
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();

			for (String key : map.keySet()) {
				formparams.add(new BasicNameValuePair(key, map.get(key)));
			}

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
			httppost.setEntity(entity);
			Log.d("CESHI","2");
		}

		httppost.setParams(httpParameters);

		HttpResponse response = null;

		try {
			response = httpclient.execute(httppost);
		} catch (UnknownHostException e) {
			throw new Exception("Unable to access " + e.getLocalizedMessage());
		} catch (SocketException e) {
			e.printStackTrace();
		}

		// Any status but 200 shows this toast and throws, so the wrapping methods also reach their
		// own catch and toast.
		int sCode = response.getStatusLine().getStatusCode();
		if (sCode != 200) {
			ToastUtil.toast("网络请求失败，请稍后再试");
			throw new Exception("StatusCode is " + sCode);
		}

		StringBuffer stringBuffer = new StringBuffer();
		HttpEntity httpEntity = response.getEntity();
		if (type) {
			// type true: the whole body is read in chunks of up to 1024 bytes, each decoded with
			// the platform default charset.
			InputStream inputStream = httpEntity.getContent();
			byte[] bytes = new byte[1024];
			int len;
			Log.d("CESHI",sCode+"");
			Log.d("CESHI",inputStream.toString());
			while (-1 != (len = inputStream.read(bytes))) {
				stringBuffer.append(new String(bytes, 0, len));
			}
			return stringBuffer.toString();
		} else{
			Header[] headers= response.getAllHeaders();
			Log.d("CESHI","length:::"+(headers.length));
			// The name match is exact and case-sensitive, and only the first Set-Cookie header is
			// kept; with none, the result is "".
			for (int i = 0; i < headers.length; i++) {
				Log.d("CESHI","headers[i]"+headers[i].getName());
				if (TextUtils.equals(headers[i].getName(), "Set-Cookie")) {
					stringBuffer.append(headers[i].getValue());
					break ;
				}
			}
		}

		return stringBuffer.toString();
	}
		
	/**
	 * 初始化HttpClient 
	 * @param params httpParameters
	 * @return 新建的HttpClient
	 */
	public static synchronized HttpClient  initHttpClient(HttpParams params) {
		HttpClient httpClient;
		// With no stored client, one is built on a thread-safe connection manager serving http on
		// port 80 and https on port 443 with the library's default SSL socket factory.
		if( null == client) {
			try {
				 KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				 trustStore.load(null, null);
				 
				 SSLSocketFactory sf = new SSLSocketFactory(trustStore);
				 
				 HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				 HttpProtocolParams.setContentCharset(params, "UTF-8");

				 SchemeRegistry registry = new SchemeRegistry();
				 registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				 registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

				 ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

				 httpClient = new DefaultHttpClient(ccm, params);

			}catch (Exception e) {
			    e.printStackTrace();
			    // If any setup step throws, a DefaultHttpClient with its default connection
			    // manager and the same params is used instead.
			    httpClient = new DefaultHttpClient(params);
			}
			
		} else {
			httpClient = client;
		}
		return httpClient;
	}
	
	/**
	 * Returns the secret_list value when the body mentions it; otherwise codetype decides: 0
	 * returns the full body, 10078, 10079 and 10082 return the code as text (e.g. "10082"), and
	 * any other code or an exception returns "" after a toast, except that 10077 only logs.
	 */
	public static String postHttps(String url,Map<String, String> map,String cookie,DialogProgress mDialogProgress){
		try {
			mDialogProgress.show();
			String rwt=doHttpsPost(url,map,true,cookie);
			
			//判断返回数据类型
			int code=-1;
			// The body is parsed before any check, so a non-JSON body throws into the catch,
			// giving a network-failure toast and "".
			JSONObject jsonObject=new JSONObject(rwt);
			// This is a substring test on the raw text, not a key lookup; if no top-level key of
			// that name exists, getString throws into the catch.
			if (rwt.contains("secret_list")) {
				mDialogProgress.hide();
				rwt=jsonObject.getString("secret_list");
			}else {
				// Without codetype in the text, code stays -1 and the network-failure branch runs.
				if (rwt.contains("codetype")) {
					code=jsonObject.getInt("codetype");
				}
				//判断返回代码
				if (code==0) {
					mDialogProgress.hide();
					//发送成功提示一下
					ToastUtil.toast("验证码发送成功！");
				}else if (code==1) {
					mDialogProgress.hide();
					ToastUtil.toast("对不起，该号码今天发送验证码过于频繁，请明天再试！");
					rwt="";
				}else if (code==2) {
					mDialogProgress.hide();
					ToastUtil.toast("该手机号码已注册");
					rwt="";
				}else if (code==3) {
					mDialogProgress.hide();
					ToastUtil.toast("该手机号码不合法");
					rwt="";
				}else if (code==4) {
					mDialogProgress.hide();
					ToastUtil.toast("该手机号码不合法");
					rwt="";
				}else if (code==404) {
					mDialogProgress.hide();
					ToastUtil.toast("验证码发送失败");
					rwt="";
				}else if (code==1001) {
					mDialogProgress.hide();
					ToastUtil.toast("您输入的验证码不正确，请重新确认");
					rwt="";
				}else if (code==1002) {
					mDialogProgress.hide();
					ToastUtil.toast("验证码不存在或已失效");
					rwt="";
				}else if (code==1003) {
					mDialogProgress.hide();
					ToastUtil.toast("网络环境改变，请不要非法注册");
					rwt="";
				}else if (code==1004) {
					mDialogProgress.hide();
					ToastUtil.toast("两次密码输入不一致，请重新输入");
					rwt="";
				}else if (code==1006) {
					mDialogProgress.hide();
					ToastUtil.toast("个人昵称不能为空");
					rwt="";
				}else if (code==1011) {
					mDialogProgress.hide();
					ToastUtil.toast("没有操作权限");
					rwt="";
				}else if (code==10077) {
					mDialogProgress.hide();
					Log.d("CESHI", "内部未知错误");
					rwt="";
				}else if (code==10078) {
					mDialogProgress.hide();
					ToastUtil.toast("密钥删除成功");
					rwt=Integer.toString(code);
				}else if (code==10079) {
					mDialogProgress.hide();
					ToastUtil.toast("当前密钥列表为空");
					rwt=Integer.toString(code);
				}else if (code==10080) {
					mDialogProgress.hide();
					ToastUtil.toast("该密钥不存在");
					rwt="";
				}else if (code==10081) {
					mDialogProgress.hide();
					ToastUtil.toast("该密钥已存在");
					rwt="";
				}else if (code==10082) {
					mDialogProgress.hide();
					ToastUtil.toast("密钥添加成功");
					rwt=Integer.toString(code);
				}else if (code==-1) {
					mDialogProgress.hide();
					ToastUtil.toast("网络请求失败");
					rwt="";
					Log.d("CESHI","网络请求失败");
				}else{
					mDialogProgress.hide();
					ToastUtil.toast("短信发送失败，请稍后重试");
					rwt="";
				}
			}
				
			return rwt;
		} catch (Exception e) {
			mDialogProgress.hide();
			ToastUtil.toast("网络请求失败");
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Calls with type false, so the result is the Set-Cookie value; an empty result and any
	 * exception both show the same expired-code toast and return "".
	 */
	public static String postHttpsForHeader(String url,Map<String, String> map,String cookie,DialogProgress mDialogProgress){
		try {
			mDialogProgress.show();
			String rwt=doHttpsPost(url,map,false,cookie);
			if (!TextUtils.isEmpty(rwt)) {
				mDialogProgress.hide();
				// Removes all spaces, e.g. "sid=abc; path=/" becomes "sid=abc;path=/".
				return rwt.replace(" ", "");
			}else {
				mDialogProgress.hide();
				ToastUtil.toast("验证码错误或已过期，请重新输入");
			}
		} catch (Exception e) {
			mDialogProgress.hide();
			ToastUtil.toast("验证码错误或已过期，请重新输入");
			e.printStackTrace();
		}
		return "";
	}

}

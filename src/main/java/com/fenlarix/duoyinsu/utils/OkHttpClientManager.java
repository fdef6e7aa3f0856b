/*
 * Builds OkHttp calls from one eagerly created shared instance that holds a single OkHttpClient.
 * The post methods turn a map into a form body, skip empty values and can add a Cookie header; the
 * get methods build plain GETs. Each method returns an unexecuted Call, so the caller must execute
 * or enqueue it and handle the response.
 */
package com.fenlarix.duoyinsu.utils;

import android.text.TextUtils;

import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpClientManager {
	private static OkHttpClientManager okHttpClientManager = new OkHttpClientManager();

	public static OkHttpClientManager getInstance() {
		return okHttpClientManager;
	}

	/**
	 * One client serves every call, so all calls share its connection pool and settings.
	 */
	private OkHttpClient mOkHttpClient = new OkHttpClient();

	public Call post(String url, Map<String, String> params) {
		FormBody.Builder builder = new FormBody.Builder();
		for (String key : params.keySet()) {
			// Null or empty values are left out of the form; params itself must not be null.
			if (!TextUtils.isEmpty(params.get(key))) {
				builder.add(key, params.get(key));
			}
		}
		return getRequest(url, builder);
	}
	
	/**
	 * Works like the post above but adds a Cookie header; the cookie must be non-null, since
	 * OkHttp rejects null header values.
	 */
	public Call post(String url, Map<String, String> params, String cookie) {
		FormBody.Builder builder = new FormBody.Builder();
		for (String key : params.keySet()) {
			if (!TextUtils.isEmpty(params.get(key))) {
				builder.add(key, params.get(key));
			}
		}
		return getRequest(url, builder, cookie);
	}

	private Call getRequest(String url, FormBody.Builder builder) {
		Request request = new Request.Builder().url(url).post(builder.build())
				.build();
		return mOkHttpClient.newCall(request);
	}
	
	private Call getRequest(String url, FormBody.Builder builder, String cookie) {
		LogUtils.d("CESHI",cookie);
		Request request = new Request.Builder().url(url).post(builder.build())
				.addHeader("Cookie", cookie).build();
		return mOkHttpClient.newCall(request);
	}

	
	/**
	 * 创建Get请求
	 * 
	 * @param url
	 * @return Call
	 */
	public Call get(String url) {
		Request request = new Request.Builder().url(url).build();
		return mOkHttpClient.newCall(request);
	}
	
	/**
	 * 创建带Cookie的Get请求
	 * 
	 * @param url
	 * @param cookie
	 * @return Call
	 */
	public Call get(String url, String cookie) {

		Request request = new Request.Builder().url(url).addHeader("Cookie", cookie).build();
		return mOkHttpClient.newCall(request);
	}

}

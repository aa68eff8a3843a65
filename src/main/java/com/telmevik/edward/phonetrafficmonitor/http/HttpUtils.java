/*
 * Fetches a URL with an HTTP GET through Apache HttpClient and returns the response body as bytes.
 */
package com.telmevik.edward.phonetrafficmonitor.http;

import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	
	private static final String TAG = "HttpUtils";

	public static byte[] getDataFromNet(String httpUrl) {
		byte[] data = null;
		// The method returns null for an empty URL, for any status other than 200, or when the
		// request throws; the exception is printed, not rethrown.
		if (!TextUtils.isEmpty(httpUrl)) {
			HttpClient client = null;
			try {
				Log.i(TAG, "load data from network:"+httpUrl);
				client = new DefaultHttpClient();
				HttpGet get = new HttpGet(httpUrl);
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == 200) {
					data = EntityUtils.toByteArray(response.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// A new client is made on each call, so its connection manager is shut down in
				// every outcome.
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}
		}
		return data;
	}
}

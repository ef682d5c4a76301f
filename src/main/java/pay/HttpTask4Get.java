/*
 * Runs a GET request in the background with a query string collected by buildParams, parses the
 * reply as JSON on the UI thread, and hands the result to dealData for subclasses to override.
 * buildParams calls must come before execute.
 */
package pay;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.utils.StreamUtils;

public class HttpTask4Get extends AsyncTask<String, Void, String> {
	private final String TAG = "HttpTask";
	private String mParams = "";

	@Override
	protected String doInBackground(String... params){
		// Failure marker; onPostExecute compares against the same text, so a failed request never
		// reaches dealData.
		String result = "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd";
		StringBuffer buffer = new StringBuffer();
		InputStream is = null;
		try {
			params[0] += (params[0].contains("?") ? "&" : "?") + mParams;
			URL url = new URL(params[0]);
			is = url.openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			result = buffer.toString();
			return result;
		} catch (MalformedURLException e) {
			result = "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd";
			e.printStackTrace();
		} catch (IOException e) {
			result = "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd";
			e.printStackTrace();
		} finally {
			StreamUtils.closeQuietly(is);
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if ("\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd".equals(result)) {
			return;
		}
		parseJson(result);
	}

	public void dealData(JSONObject jsonObject){

	}

	private void parseJson(String result) {
		Log.e(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: " + result);
		JSONObject object = null;
		try {
			object = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// object stays null when the reply is not valid JSON, so a dealData override must accept
		// null.
		dealData(object);
	}

	/**
	 * Returns this for chaining: buildParams("a","1").buildParams("b","2") leaves mParams as
	 * "a=1&b=2"; keys and values go in exactly as given.
	 */
	public HttpTask4Get buildParams(String key, String value){
		mParams += (TextUtils.isEmpty(mParams) ? "" : "&");
		mParams += key + "=" + value;
		return this;
	}
}

/*
 * Fetches JSON from a web API and downloads files over HTTP, keeping copies in app-private files
 * whose names come from a SHA-1 hash of the request. A lazily created singleton holds the base URL
 * and uuid, which are read once from the app's manifest metadata by init. request builds the URL
 * and hands it to JsonRequestTask, which answers a GET from a cached copy younger than 24 hours
 * when caching is on, otherwise from the network, and then checks the response's success flag.
 * downloadFile works synchronously on the caller's thread and judges freshness by ignoreOlderThan,
 * or by a 5-hour window. downloadString and download wrap it in StringRequestTask, which delivers
 * either the file's text or its cache name.
 */
package net.melronex.appcore.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.appcore.R;

public class ApiConnector
{
	public enum HttpMethod
	{
		GET,
		POST
	}

	/**
	 * Receives either a non-null error with a null result, or a null error with the parsed
	 * response.
	 */
	public interface JsonCallback
	{
		void onJsonResult(String error, JSONObject result);
	}

	/**
	 * onStart fires only when a network download actually begins, not for a cached hit; onComplete
	 * gets an error, or a file name or file text depending on the caller.
	 */
	public interface DownloadCallback
	{
		void onStart();

		void onComplete(String error, String result);
	}

	private static final String TAG = ApiConnector.class.getName();
	/**
	 * The static block below fixes this format to UTC, so formatted times don't shift with the
	 * device's time zone.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	static
	{
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	protected String baseUrl;
	protected String uuid;
	protected boolean initialized;
	protected boolean cacheEnabled;
	protected static ApiConnector instance;

	protected ApiConnector()
	{

	}

	/**
	 * Creates the instance under the class lock; init may reset it to null, in which case the next
	 * call builds a fresh one.
	 */
	public static ApiConnector getInstance()
	{
		synchronized (ApiConnector.class)
		{
			if (instance == null)
				instance = new ApiConnector();

			return instance;
		}
	}

	/**
	 * On an init failure the error is reported synchronously on the caller's thread and no task
	 * starts; otherwise the listener later receives the downloaded file's text.
	 */
	public void downloadString(Context context, final String url, final Date ignoreOlderThan, DownloadCallback listener)
	{
		if (!initialized)
			if (!init(context))
			{
				listener.onComplete(context.getString(R.string.connector_notInitialized), null);
				return;
			}

		// Start a task to run the url cache download
		new StringRequestTask(context, listener, ignoreOlderThan, false).execute(url);
	}

	protected class StringRequestTask extends AsyncTask<String, Void, String>
	{
		private DownloadCallback listener;
		private String error;
		private Context context;
		private Date date;
		// If true, the listener gets the cached file's name instead of its text
		private boolean fileName;

		StringRequestTask(Context context, DownloadCallback listener, Date date, boolean fileName)
		{
			this.listener = listener;
			this.context = context;
			this.date = date;
			this.fileName = fileName;
		}

		/**
		 * downloadFile calls its callback before it returns, so buffer and this.error are already
		 * filled when they are read after the call.
		 */
		protected String runDownload(String... url)
		{
			String error = null;
			String result = null;

			if (url.length != 1)
				error = String.format(Locale.ENGLISH, "Unexpected number of arguments: %d", url.length);
			else
			{
				String requestUrl = url[0];

				final StringBuilder buffer = new StringBuilder();

				downloadFile(context, requestUrl, date, new DownloadCallback()
				{
					@Override
					public void onStart()
					{
						// This forwards onStart from the worker thread, so the listener's onStart
						// does not run on the main thread.
						if (listener != null) listener.onStart();
					}

					@Override
					public void onComplete(String error, String result)
					{
						if (error != null || result == null)
							StringRequestTask.this.error = error;
						else if (fileName)
							buffer.append(result);
						else
							try
							{
								// Here result is the cache file's name, opened from app-private
								// storage and decoded as UTF-8 in 4096-char chunks.
								InputStreamReader reader = new InputStreamReader(context.openFileInput(result), "UTF-8");
								char[] chars = new char[4096];
								int count;
								while ((count = reader.read(chars)) > 0)
									buffer.append(chars, 0, count);
								reader.close();
							}
							catch (IOException e)
							{
								StringRequestTask.this.error = context.getString(R.string.connector_fileDownloadError, e.toString());
							}
					}
				});

				result = buffer.toString();
				error = this.error;
			}

			if (error != null)
			{
				this.error = error;
				result = null;
			}
			else
				this.error = null;

			return result;
		}

		/**
		 * An empty string still counts as success; only a null result makes the listener get the
		 * stored error.
		 */
		protected void onDownloaded(String result)
		{
			if (result != null && listener != null)
				listener.onComplete(null, result);
			else if (result == null && listener != null)
				listener.onComplete(error, null);
		}

		@Override
		protected String doInBackground(String... url)
		{
			return runDownload(url);
		}

		@Override
		protected void onPostExecute(String result) { onDownloaded(result); }
	}

	/**
	 * The URL becomes baseUrl/cmd?lang=xx, plus &uuid=... when a uuid is set; with cmd "items" and
	 * language "en" this gives ".../items?lang=en". params must not be null, and a "cmd" entry is
	 * removed from the caller's map.
	 */
	public void request(Context context, HttpMethod method, String cmd, HashMap<String, String> params, JsonCallback listener)
	{
		if (!initialized)
			if (!init(context))
			{
				listener.onJsonResult(context.getString(R.string.connector_notInitialized), null);
				return;
			}

		String url = String.format("%s/%s?lang=%s", baseUrl, cmd, Locale.getDefault().getLanguage());
		if (uuid != null) url += "&uuid=" + uuid;
		if (params.containsKey("cmd")) {
			try {
				url += "&cmd=" + URLEncoder.encode(params.get("cmd"), "UTF-8");
				params.remove("cmd");
			} catch (Exception e) {
				// If encoding fails, "cmd" stays in params and is sent along with the other
				// parameters.
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}

		new JsonRequestTask(context, listener, method, params).execute(url);
	}

	protected class JsonRequestTask extends AsyncTask<String, Void, JSONObject>
	{
		private JsonCallback listener;
		private HttpMethod method;
		private HashMap<String, String> params;
		private Context context;
		private boolean failed;
		// Error handed to the listener once the request is over
		private String error;

		public JsonRequestTask(Context context, JsonCallback listener, HttpMethod method, HashMap<String, String> params)
		{
			this.failed = false;
			this.listener = listener;
			this.context = context;
			this.method = method;
			this.params = params;
		}

		/**
		 * Builds the parameter string, derives a cache name, tries the cache for GET, falls back
		 * to HTTP, parses JSON, then decides the final error that onResult passes to the listener.
		 */
		protected JSONObject runRequest(String... url)
		{
			String error = null;
			JSONObject jsonResult = null;
			boolean usePost = (method == HttpMethod.POST);

			if (url.length != 1)
				error = String.format(Locale.ENGLISH, "Unexpected number of arguments: %d", url.length);
			else
			{
				String requestUrl = url[0];
				StringBuilder result = null;

				try
				{
					// Each entry with a non-null value adds "&key=encodedValue", and keys are not
					// encoded; {a: "x y"} becomes "&a=x+y".
					StringBuilder paramStr = new StringBuilder("");
					if (params != null)
						for (Map.Entry<String, String> entry : params.entrySet())
							if (entry.getValue() != null)
							{
								paramStr.append("&");
								paramStr.append(entry.getKey());
								paramStr.append("=");
								paramStr.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
							}

					// The parameters are part of the key, so the same URL with different
					// parameters maps to different cache files.
					String cacheKey = requestUrl + paramStr.toString();
					MessageDigest md;
					String cacheName = null;
					try
					{
						md = MessageDigest.getInstance("SHA-1");
						byte[] hash = md.digest(cacheKey.getBytes("UTF-8"));
						// The 20-byte SHA-1 encodes to 28 Base64 chars; DEFAULT adds a trailing
						// newline that trim removes, and '/' is swapped out because it cannot
						// appear in a file name.
						cacheName = Base64.encodeToString(hash, Base64.DEFAULT).replace('/', '_').trim();
					}
					catch (NoSuchAlgorithmException e) { /* ignore */ }
					catch (UnsupportedEncodingException e) { /* ignore */ }

					if (cacheName != null) cacheName = "cache-" + cacheName;

					// Only GET requests read the cache, and only when cacheEnabled is set.
					if ((!usePost) && cacheEnabled && (cacheName != null))
					{
						File cacheFile = context.getFileStreamPath(cacheName);

						Date fileTime = new Date();
						// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a file counts as fresh if it was
						// written within the last day.
						fileTime.setTime(fileTime.getTime() - 24 * 60 * 60 * 1000);
						if (cacheFile.exists() && cacheFile.lastModified() >= fileTime.getTime())
						{
							BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(cacheName)));
							result = new StringBuilder();
							try
							{
								String input;

								// Every line gets "\n" appended, so the rebuilt text ends with a
								// newline, just like the network path below.
								while ((input = reader.readLine()) != null)
								{
									result.append(input);
									result.append("\n");
								}
							}
							catch (IOException e)
							{
								// Fall back to the network when the cache can't be read
								result = null;
							}
							finally
							{
								reader.close();
							}
						}
					}

					if (result == null)
					{
						// For GET the parameters start with "&", which works because the URL
						// already holds "?lang="; for POST they go into the body instead, leading
						// "&" included.
						URL urlObj = new URL(requestUrl + (usePost ? "" : paramStr.toString()));
						HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
						// Output must be enabled before connect, and only when there is a body to
						// write.
						urlConnection.setDoOutput(usePost && (paramStr.length() > 0));
						urlConnection.setRequestMethod(method.toString());
						urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
						urlConnection.setRequestProperty("Accept", "application/json");
						urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/601.7.8 (KHTML, like Gecko) Version/9.1.3 Safari/601.7.8");
						urlConnection.setReadTimeout(10000);
						urlConnection.setConnectTimeout(15000);

						Log.d(TAG, String.format("Sending %s request: %s", method, urlObj));

						urlConnection.connect();

						if (usePost && paramStr.length() > 0)
						{
							DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
							out.writeBytes(paramStr.toString());
							out.flush();
							out.close();
						}
						// An error answer's body is read from the error stream
						InputStream in = (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK && urlConnection.getErrorStream() != null) ? urlConnection.getErrorStream() : urlConnection.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
						result = new StringBuilder();

						String input;
						while ((input = reader.readLine()) != null)
						{
							result.append(input);
							result.append("\n");
						}
						reader.close();

						// A non-200 body becomes the error text; a 200 GET is written to the cache
						// whether or not cacheEnabled is set, since that flag only controls
						// reading.
						if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
							error = result.toString();
						else if (!usePost && (cacheName != null))
						{
							FileOutputStream out = context.openFileOutput(cacheName, Context.MODE_PRIVATE);
							out.write(result.toString().getBytes("UTF-8"));
							out.close();
						}
						urlConnection.disconnect();
					}

					if (error == null)
					{
						// With {"success":false,"error":"x"} the error becomes "x"; with
						// {"success":true} and no "result" or "error" key no error is set here.
						jsonResult = new JSONObject(result.toString());

						// Unless the response carries a successful result, its error message is reported
						if (!(jsonResult.has("success") && jsonResult.getBoolean("success") && jsonResult.has("result"))
								&& jsonResult.has("error"))
							error = jsonResult.getString("error");
					}
				}
				catch (IOException ioe)
				{
					// Covers connection failures and the 15 s connect or 10 s read timeouts.
					error = context.getString(R.string.connector_requestError);
					Log.e(TAG, error, ioe);
				}
				catch (JSONException je)
				{
					error = context.getString(R.string.connector_noJson);
					Log.e(TAG, String.format("JSON exception for response: %s%n", result), je);
				}
			}

			// failed marks that an error is already set, so the checks below don't replace it with
			// the generic request error.
			if (error != null)
			{
				failed = true;
				this.error = error;
				jsonResult = null;
			}

			if (jsonResult != null)
				try
				{
					// A response without a "success" key throws here; for {"result":1} this ends
					// in the generic request error.
					if (jsonResult.getBoolean("success"))
						this.error = null;
					else
					{
						error = jsonResult.getString("error");
						Log.w(TAG, error);

						this.error = error;
					}
				}
				catch (JSONException je)
				{
					Log.w(TAG, "JSONException triggered", je);
					if (!failed) this.error = context.getString(R.string.connector_requestError);
				}
			else if (!failed)
				this.error = context.getString(R.string.connector_requestError);

			return jsonResult;
		}

		/**
		 * The listener sees the JSON object only when no error is set.
		 */
		protected void onResult(JSONObject result) { listener.onJsonResult(error, (error == null) ? result : null); }

		@Override
		protected JSONObject doInBackground(String... url)
		{
			return runRequest(url);
		}

		@Override
		protected void onPostExecute(JSONObject result) { onResult(result); }
	}

	/**
	 * Fills the shared instance's fields rather than this object's; the base URL and uuid keep
	 * their first non-null values, and a numeric uuid in the metadata arrives as an Integer and is
	 * turned into text.
	 */
	public boolean init(Context context)
	{
		boolean success = true;

		try
		{
			ApplicationInfo pai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			// Only set the base url and uuid if they weren't set before
			if (instance.baseUrl == null)
				instance.baseUrl = (String) pai.metaData.get("net.melronex.appcore.BaseUrl");

			Object uuid = pai.metaData.get("net.melronex.appcore.Uuid");
			if ((uuid != null) && (instance.uuid == null))
				if (uuid instanceof String)
					instance.uuid = (String) uuid;
				else if (uuid instanceof Integer)
					instance.uuid = ((Integer) uuid).toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			success = false;
			// Reset the instance if no base url has been set
			if (instance.baseUrl == null) instance = null;
		}

		return success;
	}

	/**
	 * Uses the same cache name and freshness test as downloadFile: a file is fresh if modified at
	 * or after ignoreOlderThan, or, when that is null, within the last 5 hours (18,000,000 ms).
	 * The name is hashed from the URL alone, unlike the names used by request.
	 */
	public boolean isCached(Context context, final String url, final Date ignoreOlderThan)
	{
		String requestUrl = url;

		// Use the target url when it's passed in a url parameter
		int offset = requestUrl.lastIndexOf("&url=");
		// Everything after the last "&url=" is taken, and only %2F and %3A are decoded, so
		// "%3A%2F%2F" becomes "://" while other escapes stay encoded.
		if (offset != -1) requestUrl = requestUrl.substring(offset + 5).replaceAll("%2F", "/").replaceAll("%3A",":");

		String cacheName = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] hash = md.digest(requestUrl.getBytes("UTF-8"));
			cacheName = "cache-" + Base64.encodeToString(hash, Base64.DEFAULT).replace('/', '_').trim();
		}
		catch (NoSuchAlgorithmException e) { /* ignore */ }
		catch (UnsupportedEncodingException e) { /* ignore */ }

		final File cacheFile = (cacheName != null) ? context.getFileStreamPath(cacheName) : null;
		return ((cacheFile != null) && cacheFile.exists() && (((ignoreOlderThan != null) && (cacheFile.lastModified() >= ignoreOlderThan.getTime())) || ((ignoreOlderThan == null) && (cacheFile.lastModified() >= (new Date().getTime() - 5 * 60 * 60 * 1000)))));
	}

	/**
	 * Does blocking network I/O on the calling thread, so it must run off the main thread, as
	 * StringRequestTask does; the listener receives the cache file's name, not its contents.
	 */
	public void downloadFile(Context context, final String url, final Date ignoreOlderThan, DownloadCallback listener)
	{
		if (!initialized)
			if (!init(context))
			{
				listener.onComplete(context.getString(R.string.connector_notInitialized), null);
				return;
			}

		String error = null;
		String fileName = null;
		String requestUrl = url;

		try
		{
			// Use the target url when it's passed in a url parameter
			int offset = requestUrl.lastIndexOf("&url=");
			if (offset != -1) requestUrl = requestUrl.substring(offset + 5).replaceAll("%2F", "/").replaceAll("%3A",":");

			String cacheName = null;
			try
			{
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				byte[] hash = md.digest(requestUrl.getBytes("UTF-8"));
				cacheName = "cache-" + Base64.encodeToString(hash, Base64.DEFAULT).replace('/', '_').trim();
			}
			catch (NoSuchAlgorithmException e) { /* ignore */ }
			catch (UnsupportedEncodingException e) { /* ignore */ }

			final File cacheFile = (cacheName != null) ? context.getFileStreamPath(cacheName) : null;
			boolean cached = (cacheFile != null) && cacheFile.exists() && (((ignoreOlderThan != null) && (cacheFile.lastModified() >= ignoreOlderThan.getTime())) || ((ignoreOlderThan == null) && (cacheFile.lastModified() >= (new Date().getTime() - 5 * 60 * 60 * 1000))));

			if (!cached)
			{
				requestUrl = Uri.parse(requestUrl).toString();

				Log.d(TAG, String.format("Downloading file %s to %s", requestUrl, cacheName));

				// onStart is skipped for a cached hit, so a listener can't rely on it as a signal
				// that work has begun.
				if (listener != null) listener.onStart();
				URL urlObj = new URL(requestUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream in = urlConnection.getInputStream();
					OutputStream out = context.openFileOutput(cacheName, Context.MODE_PRIVATE);

					try
					{
						byte[] buffer = new byte[4096];
						int bytes;
						while ((bytes = in.read(buffer)) > 0)
							out.write(buffer, 0, bytes);
					}
					catch (IOException e)
					{
						// A partial file is no cached copy
						context.deleteFile(cacheName);
						throw e;
					}
					finally
					{
						in.close();
						out.close();
					}
				}
				else
				{
					// Each 4096-byte chunk of the error body is decoded on its own using the
					// platform charset.
					InputStream in = urlConnection.getErrorStream();
					StringBuilder errorStr = new StringBuilder();

					byte[] buffer = new byte[4096];
					int bytes;
					while ((bytes = in.read(buffer)) > 0)
						errorStr.append(new String(buffer, 0, bytes));

					error = String.format(context.getString(R.string.connector_fileDownloadError), errorStr);

					Log.e(TAG, error);

					in.close();
				}
			}
			else
				Log.d(TAG, String.format("Using cached file %s for %s", cacheName, requestUrl));

			// This is also reached after an error status, so listeners get a file name alongside
			// the error and must check the error first.
			fileName = cacheName;
		}
		catch (Exception e)
		{
			// Unlike the status-error branch, this message holds the URL rather than a response
			// body, and fileName stays null.
			error = String.format(context.getString(R.string.connector_fileDownloadError), requestUrl);
			Log.e(TAG, error, e);
		}

		if (listener != null)
			listener.onComplete(error, fileName);
	}

	/**
	 * Works like downloadString, but the callback receives the cache file's name instead of its
	 * text; init is checked by downloadFile inside the task.
	 */
	public void download(Context context, String url, Date ignoreOlderThan, DownloadCallback callback) { new StringRequestTask(context, callback, ignoreOlderThan, true).execute(url); }
}

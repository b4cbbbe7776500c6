package horae.health.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a request off the main thread and hands the response body to a callback on the main
 * thread, since the callbacks touch views.
 */
public class HttpConnectionUtil {

	public static enum HttpMethod {
		GET
	}

	public interface HttpConnectionCallback {
		void execute(String response);
	}

	/**
	 * The params go in the query string. When the request fails the callback gets an empty
	 * response, which its JSON parsing rejects.
	 */
	public void asyncConnect(final String url, final Map<String, String> params,
			final HttpMethod method, final HttpConnectionCallback callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final String response = connect(url, params, method);
				handler.post(new Runnable() {
					public void run() {
						callback.execute(response);
					}
				});
			}
		}.start();
	}

	private String connect(String url, Map<String, String> params, HttpMethod method) {
		try {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				query.append(query.length() == 0 ? "?" : "&")
						.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
			conn.setRequestMethod(method.name());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}

package horae.health.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads pictures off the main thread and keeps those loaded, so that a url is fetched once while
 * memory allows. The cache is only touched on the main thread.
 */
public class ImageLoaderUtil {
	private static Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public interface ImageCallback {
		void imageLoaded(Bitmap imageDrawable);
	}

	/**
	 * Returns the picture at once when the url was loaded before; otherwise returns null, loads it
	 * and hands it to the callback on the main thread. A picture that fails to load is not handed
	 * on.
	 */
	public static Bitmap loadDrawable(final String imageUrl, final ImageCallback callback) {
		SoftReference<Bitmap> cached = imageCache.get(imageUrl);
		if (cached != null && cached.get() != null) {
			return cached.get();
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = loadImageFromUrl(imageUrl);
				if (bitmap != null) {
					handler.post(new Runnable() {
						public void run() {
							imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
							callback.imageLoaded(bitmap);
						}
					});
				}
			}
		}.start();
		return null;
	}

	private static Bitmap loadImageFromUrl(String imageUrl) {
		try {
			InputStream in = new URL(imageUrl).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Loads images for articles, news and albums into ImageViews off the main thread, and keeps
 * decoded bitmaps in a memory LRU cache keyed by URL. Each load overload extracts a URL and passes
 * it to loadImage. loadImage records the latest URL for each view, then either shows a cached
 * bitmap at once or runs getBitmap on TaskExecutor. The result is posted back to the main looper
 * and is set only if the view still wants that URL. getBitmap checks the memory cache first, then,
 * when an image type is given, a file named by the MD5 hex of the URL, and finally downloads; a
 * download is written to that file only after it decodes.
 */
package com.Renrivo.android.slitte.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lädt Bilder (Artikel, Ticker, Alben) im Hintergrund in ImageViews, mit Speicher-Cache;
 * Bilder mit Bildtyp werden zusätzlich im Verzeichnis des Typs abgelegt.
 */
public class ImageLoader {

	/**
	 * Shared instance, created lazily by getInstance and dropped by clearInstance; both guard it
	 * with the class lock.
	 */
	private static ImageLoader INSTANCE = null;

	/**
	 * Decoded bitmaps keyed by URL; the size limit and sizeOf are both counted in kilobytes.
	 */
	private final LruCache<String, Bitmap> m_lcMemoryCache;

	/** letzte angeforderte URL je ImageView (der Tag der Views gehört den Adaptern) */
	private final Map<ImageView, String> m_mapRequests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * Handler on the main looper; background loads post through it because ImageViews may only be
	 * changed on the UI thread.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	private ImageLoader() {
		// One eighth of the maximum heap, in kilobytes; for example, a 256 MB heap gives 262144 /
		// 8 = 32768 KB for the cache.
		int iCacheSizeKB = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		m_lcMemoryCache = new LruCache<String, Bitmap>(iCacheSizeKB) {
			@Override
			protected int sizeOf(String _key, Bitmap _bitmap) {
				// Counts each bitmap by its byte size in KB to match the KB budget; a 1000 x 1000
				// ARGB_8888 bitmap (4 bytes per pixel) is 4,000,000 bytes, about 3906 KB.
				return _bitmap.getByteCount() / 1024;
			}
		};
	}

	public static synchronized ImageLoader getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ImageLoader();
		}
		return INSTANCE;
	}

	public void clearInstance() {
		synchronized (ImageLoader.class) {
			// Clears the shared reference only if it still points to this object, so an older
			// loader cannot drop a newer instance; the next getInstance then builds a fresh cache.
			if (INSTANCE == this) {
				INSTANCE = null;
			}
		}
	}

	public void clearCache() {
		Logger.enter();
		// Empties both the bitmaps and the pending view requests; loads that finish afterwards
		// find no matching URL in the map and are not shown.
		m_lcMemoryCache.evictAll();
		m_mapRequests.clear();
	}

	public void removeBitmapFromCache(String _strUrl) {
		if (_strUrl != null) {
			// The next request for this URL skips the memory cache, but a file saved for an image
			// type is still read.
			m_lcMemoryCache.remove(_strUrl);
		}
	}

	public void load(Article _article, ImageView _imageView) {
		String strUrl = null;
		// A missing article or image gives a null URL, which loadImage turns into clearing the
		// view.
		if (_article != null && _article.getImage() != null) {
			strUrl = _article.getImage().getServerImagePath();
		}
		loadImage(strUrl, _imageView, null);
	}

	public void load(News _news, ImageView _imageView) {
		String strUrl = null;
		// Only the first URL of the news is used; without one the view is hidden, and loadImage
		// then clears it.
		if (_news != null && _news.getImageUrls() != null && !_news.getImageUrls().isEmpty()) {
			strUrl = _news.getImageUrls().get(0).getURL();
		}
		if (_imageView != null) {
			_imageView.setVisibility(TextUtils.isEmpty(strUrl) ? View.GONE : View.VISIBLE);
		}
		loadImage(strUrl, _imageView, null);
	}

	public void load(Album _album, ImageView _imageView, FileManager.eImageTypes _type) {
		// Album loads are the only ones here that pass an image type, so only their images are
		// also stored as files.
		loadImage(_album != null ? _album.getImageURL() : null, _imageView, _type);
	}

	/** Lädt das Bild synchron (nicht im UI-Thread aufrufen) */
	public Bitmap loadImageAsBitmap(String _strUrl) {
		Logger.enter();
		// Uses the same memory cache as the view loads but never a file, since no image type is
		// passed; it can block for up to the network timeouts.
		return TextUtils.isEmpty(_strUrl) ? null : getBitmap(_strUrl, null);
	}

	private void loadImage(final String _strUrl, final ImageView _imageView, final FileManager.eImageTypes _type) {
		if (_imageView == null) {
			return;
		}

		// An empty URL also forgets the view's pending request, so an earlier load that finishes
		// later cannot land on it.
		if (TextUtils.isEmpty(_strUrl)) {
			m_mapRequests.remove(_imageView);
			_imageView.setImageDrawable(null);
			return;
		}

		// Recorded before the cache check, so this URL replaces any load still running for the
		// view; the map is weak-keyed, so views that are no longer referenced drop out.
		m_mapRequests.put(_imageView, _strUrl);

		// A cache hit is set directly on the calling thread, so load must be called on the UI
		// thread.
		Bitmap bitmap = m_lcMemoryCache.get(_strUrl);
		if (bitmap != null) {
			_imageView.setImageBitmap(bitmap);
			return;
		}

		// Network and decoding run on TaskExecutor; if getBitmap returns null, the view keeps
		// whatever it showed before.
		TaskExecutor.executeAsynchronous(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = getBitmap(_strUrl, _type);

				m_handler.post(new Runnable() {
					@Override
					public void run() {
						// nur setzen, wenn die View in der Zwischenzeit kein anderes Bild angefordert hat
						if (loaded != null && _strUrl.equals(m_mapRequests.get(_imageView))) {
							_imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String _strUrl, FileManager.eImageTypes _type) {
		// Lookup order is memory, then the type's file, then the network; any success is put into
		// the memory cache, and null is returned only when all three fail.
		Bitmap bitmap = m_lcMemoryCache.get(_strUrl);
		if (bitmap != null) {
			return bitmap;
		}

		File file = null;
		if (_type != null) {
			// The file name is the MD5 hex of the URL, so the same URL maps to the same file for a
			// given type.
			file = new File(FileManager.getImagePath(SlitteApp.getAppContext(), _type, hash(_strUrl)));
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}

		// Also reached when the file exists but does not decode.
		if (bitmap == null) {
			byte[] data = download(_strUrl);
			if (data != null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Writes the raw downloaded bytes rather than a re-encoded bitmap, and only for
				// data that decoded.
				if (bitmap != null && file != null) {
					save(file, data);
				}
			}
		}

		if (bitmap != null) {
			m_lcMemoryCache.put(_strUrl, bitmap);
		}
		return bitmap;
	}

	private static byte[] download(String _strUrl) {
		// Returns the whole body in memory, or null on any status other than 200 or on any
		// exception; the finally block disconnects in every case.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(_strUrl).openConnection();
			// Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);

			// Any status other than 200, for example 404, is logged and treated as no image.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.e("Bild nicht geladen (" + connection.getResponseCode() + "): " + _strUrl);
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int iRead;
			// Reads in 8 KB chunks until the end of the stream.
			while ((iRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, iRead);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			Logger.e("Bild nicht geladen: " + _strUrl + " " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void save(File _file, byte[] _data) {
		// On a write failure the stack trace is printed and the partial file deleted, so getBitmap
		// does not read a truncated image later.
		try (FileOutputStream out = new FileOutputStream(_file)) {
			out.write(_data);
		} catch (Exception e) {
			e.printStackTrace();
			_file.delete();
		}
	}

	private static String hash(String _strValue) {
		try {
			// Lowercase hex of the 16-byte MD5 digest, 32 characters; each byte gets two digits,
			// so 0x0a becomes "0a".
			byte[] digest = MessageDigest.getInstance("MD5").digest(_strValue.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// If MD5 or UTF-8 is unavailable, the name falls back to the hex form of
			// String.hashCode, at most 8 characters.
			return Integer.toHexString(_strValue.hashCode());
		}
	}
}

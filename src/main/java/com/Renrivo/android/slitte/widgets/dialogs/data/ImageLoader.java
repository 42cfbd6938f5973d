/*
 * Loads images from URLs into ImageViews and keeps decoded bitmaps in a process-wide memory cache,
 * reached through one lazily created shared instance. loadImage first checks the cache and shows a
 * hit at once; on a miss it starts a background task that checks the cache again, downloads and
 * decodes the image, stores it, and then shows it on the UI thread. The task applies the bitmap
 * only if the view's tag is still a String equal to that URL, ignoring case, so callers must tag
 * the view with the URL before loading.
 */
package com.Renrivo.android.slitte.widgets.dialogs.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoader {

    private static ImageLoader INSTANCE;
    /**
     * Cache budget in kilobytes, one eighth of the heap limit: a 64 MB maxMemory gives 65536 / 8 =
     * 8192 KB.
     */
    private final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

    private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Measured in kilobytes so the entry sizes use the same unit as cacheSize.
            return bitmap.getByteCount() / 1024;
        }
    };

    public static ImageLoader getInstance() {
        if (INSTANCE == null)
            INSTANCE = new ImageLoader();
        return INSTANCE;
    }

    private void addBimtampToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored for a URL when two downloads of the same URL finish.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void clearCache() {
        mMemoryCache.evictAll();
        // Dropping the instance makes the next getInstance call build a new loader with an empty
        // cache.
        INSTANCE = null;
    }

    public void loadImage(final String _imageURL, final ImageView _imageView, boolean _forceShow) {
        if (_imageView != null && _imageURL != null) {

            Bitmap bitmap = getBitmapFromMemCache(_imageURL);

            if (bitmap != null) {
                _imageView.setVisibility(View.VISIBLE);
                _imageView.setImageBitmap(bitmap);
            } else {
                new BitmapDownloaderTask(_imageView, _imageURL).execute(_imageURL);
            }
        } else if (_imageView != null && !_forceShow) {
            _imageView.setVisibility(View.GONE);
        }
    }

    private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private String m_imageURL;
        private ImageView m_imageView;

        protected BitmapDownloaderTask(ImageView _imageView, String _imageURL) {
            m_imageView = _imageView;
            m_imageURL = _imageURL;
        }

        @Override
        protected Bitmap doInBackground(String... _params) {
            // Another task may have cached this URL after loadImage saw a miss.
            Bitmap retval = getBitmapFromMemCache(_params[0]);

            if (retval == null)
                retval = loadBitmap(_params[0]);

            if (retval != null)
                addBimtampToMemoryCache(_params[0], retval);

            return retval;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            String imageURL = null;
            if (m_imageView != null && m_imageView.getTag() instanceof String)
                imageURL = (String) m_imageView.getTag();

            // A recycled view may have been re-tagged with another URL while this download ran, so
            // a stale result is dropped.
            if (m_imageView != null && result != null && imageURL != null && imageURL.equalsIgnoreCase(m_imageURL)) {
                m_imageView.setVisibility(View.VISIBLE);
                m_imageView.setImageBitmap(result);
            }
        }

        private Bitmap loadBitmap(String _imageURL) {
            Bitmap retval = null;
            URL url;

            try {
                url = new URL(_imageURL);
                InputStream content = url.openConnection().getInputStream();
                retval = BitmapFactory.decodeStream(content);
                content.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return retval;
        }
    }
}

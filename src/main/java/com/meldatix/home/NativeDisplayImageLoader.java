package com.meldatix.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads display images from the media cache, or downloads and caches them when online. */
final class NativeDisplayImageLoader {
    private NativeDisplayImageLoader() {}

    /** Null when the image is not cached while offline, the server answers non-2xx, or the bytes do not decode. */
    static Bitmap load(Context context, String url, boolean offline) throws Exception {
        byte[] bytes = NativeDisplayMediaCache.read(context, url);
        boolean downloaded = false;
        if (bytes == null) {
            if (offline) return null;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            try {
                if (connection.getResponseCode() / 100 != 2) return null;
                try (InputStream in = connection.getInputStream()) { bytes = NativeDisplayMediaCache.bytes(in); }
            } finally { connection.disconnect(); }
            downloaded = true;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Only bytes that decode are cached, so a bad download is fetched again next time.
        if (bitmap != null && downloaded) NativeDisplayMediaCache.write(context, url, bytes);
        return bitmap;
    }
}

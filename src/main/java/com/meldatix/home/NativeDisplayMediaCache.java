package com.meldatix.home;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Display media (team logos) kept in the cache dir, one file per URL named by its SHA-256. */
final class NativeDisplayMediaCache {
    private NativeDisplayMediaCache() {}

    private static File dir(Context context) { return new File(context.getCacheDir(), "mk_display_media"); }

    private static File file(Context context, String url) throws Exception {
        StringBuilder name = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8)))
            name.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return new File(dir(context), name.toString());
    }

    /** Null when the URL is not cached or the file cannot be read. */
    static byte[] read(Context context, String url) {
        try {
            File file = file(context, url);
            if (!file.isFile()) return null;
            try (InputStream in = new FileInputStream(file)) { return bytes(in); }
        } catch (Exception error) { return null; }
    }

    /** Written to a temporary file and renamed, so a reader never sees half a file. */
    static void write(Context context, String url, byte[] bytes) {
        try {
            File file = file(context, url);
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            File temp = new File(parent, file.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) { out.write(bytes); }
            if (!temp.renameTo(file)) temp.delete();
        } catch (Exception ignored) {}
    }

    static void clear(Context context) {
        File[] files = dir(context).listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    static byte[] bytes(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}

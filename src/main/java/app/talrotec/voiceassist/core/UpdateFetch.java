package app.talrotec.voiceassist.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an update manifest with a cache-busting query string and no-cache headers,
 * using a short timeout and a small size cap.
 */
public final class UpdateFetch {
    private UpdateFetch() {}

    /** The body as UTF-8, or null on a non-200 response or any exception. */
    public static String get(String url) {
        HttpURLConnection conn = null;
        try {
            String bust = url + (url.contains("?") ? "&" : "?")
                    + "t=" + System.currentTimeMillis() + ((int) (Math.random() * 100000));
            conn = (HttpURLConnection) new URL(bust).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Cache-Control", "no-cache");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int total = 0, n;
            // Stop reading once the body passes 64 KB.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 64 * 1024) break;
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }
}

/*
 * Fetches HTTP resources with its own redirect handling, readable error messages and gzip
 * detection. openStream resolves the final response and returns a buffered stream, and readText
 * drains that stream into a UTF-8 string and closes it. The user agent can be set per thread
 * through userAgent.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public abstract class HttpFetcher {

    /**
     * A per-thread User-Agent override. A thread that never sets it sends the built-in default.
     */
    public static final ThreadLocal userAgent = new ThreadLocal();

    /**
     * Falls back to a phrase when the URL cannot be parsed, so error messages still read as a
     * sentence.
     */
    public static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception unused) {
            return "The server";
        }
    }

    public static BufferedInputStream openStream(String url) throws IOException {
        String location = url;
        // Redirects are followed by hand, so each Location header, relative or absolute, is
        // resolved against the current URL. At most eight requests are made: if the eighth also
        // redirects, "Too many redirects" is thrown, so seven redirects is the most that can
        // succeed.
        for (int i = 0; i < 8; i++) {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(location).openConnection();
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(60000);
            httpURLConnection.setInstanceFollowRedirects(false);
            String agent = (String) userAgent.get();
            if (agent == null) {
                agent = "GlassIPTV/1.0 (Linux; Android 7.1.2)";
            }
            httpURLConnection.setRequestProperty("User-Agent", agent);
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode >= 300 && responseCode < 400) {
                String headerField = httpURLConnection.getHeaderField("Location");
                httpURLConnection.disconnect();
                if (headerField == null) {
                    throw new IOException("Redirect without a location from " + hostOf(location));
                }
                location = new URL(new URL(location), headerField).toString();
            } else {
                // Any status of 400 or above becomes an IOException naming the host, with an added
                // hint for 401, 403 and 404.
                if (responseCode >= 400) {
                    httpURLConnection.disconnect();
                    throw new IOException(hostOf(location) + " answered HTTP " + responseCode + ((responseCode == 401 || responseCode == 403) ? " (login refused or this device is blocked)" : responseCode == 404 ? " (address not found – check the URL)" : ""));
                }
                BufferedInputStream bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream(), 65536);
                // Reads the first two bytes and rewinds. 31 and 139 are the gzip magic bytes, so a
                // compressed body is unpacked whatever the response headers say.
                bufferedInputStream.mark(4);
                int first = bufferedInputStream.read();
                int second = bufferedInputStream.read();
                bufferedInputStream.reset();
                return (first == 31 && second == 139) ? new BufferedInputStream(new GZIPInputStream(bufferedInputStream, 65536), 65536) : bufferedInputStream;
            }
        }
        throw new IOException("Too many redirects from " + hostOf(url));
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8. The stream is closed on success
     * and on failure; on failure, an error from closing is attached to the original as suppressed.
     */
    public static String readText(String url) throws IOException {
        InputStream inputStreamOpenStream = openStream(url);
        String text;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bArr = new byte[32768];
            while (true) {
                int i = inputStreamOpenStream.read(bArr);
                if (i <= 0) {
                    break;
                }
                byteArrayOutputStream.write(bArr, 0, i);
            }
            text = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
        } catch (Throwable th) {
            try {
                inputStreamOpenStream.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        inputStreamOpenStream.close();
        return text;
    }
}

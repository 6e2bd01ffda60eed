/*
 * Talks JSON over HTTP to the radio server, whose base URL is the system property radio.server
 * (default: the backend stand-in on this machine).
 */
package rocks.okv.radio;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

final class RadioApi {
    private RadioApi() { }

    /** Server base plus path; a full http(s) URL stays as it is. */
    static String mediaUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        return System.getProperty("radio.server", "http://127.0.0.1:8787") + path;
    }

    /** GET when body is null, else POST of the JSON body; a non-2xx answer throws IOException. */
    static JSONObject request(String path, @Nullable JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mediaUrl(path)).openConnection();
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " for " + path);
            try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
                return new JSONObject(text.useDelimiter("\\A").hasNext() ? text.next() : "");
            }
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Downloads a URL and parses the whole body, decoded as UTF-8, as one JSON object. The stream is
 * closed even when reading or parsing fails, and IOException or JSONException reaches the caller.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetcher {
    /**
     * Reads one char at a time until end of stream; the reader is not closed here.
     */
    public static String readText(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    public static JSONObject fetchJson(String url) throws IOException, JSONException {
        return fetchJsonFromUrl(url);
    }

    private static JSONObject fetchJsonFromUrl(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            return new JSONObject(readText(rd));
        } finally {
            is.close();
        }
    }
}

/*
 * Fetches posts from the site's WordPress REST API and turns their JSON into display values.
 * Network reads go from stream to text to JSON: stream checks the URL with safeMedia and opens a
 * connection that does not follow redirects, text reads it under a byte cap and closes it, and
 * posts and item parse the result. The other helpers read fields from a parsed post and fall back
 * to empty strings or defaults when parts are missing. prefs returns the private preferences file
 * that the rest of the app uses to keep its state.
 */
package bg.sylerix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class BoxData {
    static final String ROOT = "https://news-portal.example";
    /**
     * posts appends a query string to this base, and item appends a post id.
     */
    static final String WP = ROOT + "/wp-json/wp/v2/posts";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("box-tv", Context.MODE_PRIVATE);
    }

    static String plain(String html) {
        // (?is) lets a match span lines and ignore case, and the backreference \1 makes each match
        // end at the closing tag with the same name, so a script block is removed together with
        // its contents.
        String clean = html.replaceAll("(?is)<(script|style|iframe)[^>]*>.*?</\\1>", "");
        clean = clean.replaceAll("(?is)<img[^>]*>", "");
        // Compact mode decodes entities and markup to plain text, and trim drops the whitespace
        // left at either end.
        return Html.fromHtml(clean, Html.FROM_HTML_MODE_COMPACT).toString().trim();
    }

    // Accepts only plain https URLs on the site's own host; anything else yields "".
    static String safeMedia(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            // A port of -1 means no port was written, so even an explicit :443 is refused, as is
            // any user-info part. The host is compared without regard to case.
            if ("https".equals(uri.getScheme())
                    && host != null
                    && "news-portal.example".equalsIgnoreCase(host)
                    && uri.getUserInfo() == null
                    && uri.getPort() == -1) return value;
        } catch (Exception ignored) {}
        return "";
    }

    static InputStream stream(String value) throws Exception {
        // The URL is checked before any connection is opened.
        if (safeMedia(value).isEmpty()) throw new IOException("unexpected host");
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(9000);
        // Redirects are not followed, so a 3xx reply fails the 200 check below and throws.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("BOX TV temporarily unavailable");
        }
        // The caller owns this stream, and closing it also disconnects. text does this through
        // try-with-resources.
        return new FilterInputStream(connection.getInputStream()) {
            @Override public void close() throws IOException {
                try { super.close(); }
                finally { connection.disconnect(); }
            }
        };
    }

    static String text(InputStream raw, int maxBytes) throws Exception {
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                // The cap is checked before each write. With 3,195,000 bytes held, an 8192-byte
                // chunk makes 3,203,192, which is over 3,200,000, so it throws even if that chunk
                // was the last one.
                if (output.size() + count > maxBytes) throw new IOException("response too large");
                output.write(buffer, 0, count);
            }
            // The whole body is decoded at once, so a multi-byte character split across two buffer
            // reads still decodes correctly.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static JSONArray posts(String query) throws Exception {
        return new JSONArray(text(stream(WP + "?" + query), 3_200_000));
    }

    static JSONObject item(int id) throws Exception {
        // _embed adds the featured media and term objects that cover and label read.
        return new JSONObject(text(stream(WP + "/" + id + "?_embed=wp:featuredmedia,wp:term"), 1_500_000));
    }

    static String field(JSONObject post, String name) {
        JSONObject object = post.optJSONObject(name);
        // A missing object gives "", and optString also gives "" when "rendered" is absent.
        return object == null ? "" : object.optString("rendered");
    }

    static String cover(JSONObject post) {
        JSONArray media = post.optJSONObject("_embedded") == null ? null : post.optJSONObject("_embedded").optJSONArray("wp:featuredmedia");
        JSONObject image = media == null ? null : media.optJSONObject(0);
        if (image == null) return "";
        JSONObject sizes = image.optJSONObject("media_details") == null ? null : image.optJSONObject("media_details").optJSONObject("sizes");
        JSONObject medium = sizes == null ? null : sizes.optJSONObject("medium_large");
        // The medium_large URL is preferred. The full source_url is used when that size or its URL
        // is missing, and whichever is chosen must pass safeMedia.
        String value = medium == null ? image.optString("source_url") : medium.optString("source_url", image.optString("source_url"));
        return safeMedia(value);
    }

    static String label(JSONObject post) {
        JSONArray terms = post.optJSONObject("_embedded") == null ? null : post.optJSONObject("_embedded").optJSONArray("wp:term");
        // Groups and terms are scanned in order, and the first term whose taxonomy is category
        // wins, with one name remapped. If there is no category, the fixed label below is
        // returned.
        if (terms != null)
            for (int group = 0; group < terms.length(); group++) {
                JSONArray array = terms.optJSONArray(group);
                if (array == null) continue;
                for (int term = 0; term < array.length(); term++) {
                    JSONObject value = array.optJSONObject(term);
                    if (value != null && "category".equals(value.optString("taxonomy"))) {
                        String name = value.optString("name");
                        return "\u041a\u0443\u043b\u0442\u0443\u0440\u0430".equals(name) ? "\u0410\u0440\u0442 BOX" : name;
                    }
                }
            }
        return "BOX TV";
    }

    // True if the post carries tag id 609.
    static boolean five(JSONObject post) {
        JSONArray tags = post.optJSONArray("tags");
        if (tags != null)
            for (int index = 0; index < tags.length(); index++)
                if (tags.optInt(index) == 609) return true;
        return false;
    }
}

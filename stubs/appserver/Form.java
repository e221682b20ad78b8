// Stand-in for the app's own server: lenient parsing of the k=v&k=v form bodies the app posts.
package appserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The app sends most values without URL-encoding, so '&' and '=' inside a value are guessed around. */
final class Form {
    private Form() {}

    static Map<String, String> parse(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) return out;
        int i = 0;
        while (i < body.length()) {
            int amp = body.indexOf('&', i);
            if (amp < 0) amp = body.length();
            int eq = body.indexOf('=', i);
            if (eq < 0 || eq > amp) {                      // "k" with no value
                if (amp > i) out.put(decode(body.substring(i, amp)), "");
                i = amp + 1;
                continue;
            }
            String key = decode(body.substring(i, eq));
            int start = eq + 1, end = amp;
            char c = start < body.length() ? body.charAt(start) : 0;
            if (c == '{' || c == '[') {                    // raw JSON (data=...) may hold & and =
                int e = jsonEnd(body, start);
                if (e > 0 && (e == body.length() || body.charAt(e) == '&')) end = e;
            } else if (key.equals("error_note")) {         // raw text, followed by &os=...
                int e = body.lastIndexOf("&os=");
                if (e >= start) end = e;
            }
            String raw = body.substring(start, end);
            out.put(key, (c == '{' || c == '[') ? raw : decode(raw));
            i = end + 1;
        }
        return out;
    }

    /** URL-decodes, falling back to the raw text when it is not valid percent-encoding. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Index just after the JSON value opening at start, or -1 when it never closes. */
    private static int jsonEnd(String s, int start) {
        int depth = 0;
        boolean inStr = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (c == '\\') i++;
                else if (c == '"') inStr = false;
            } else if (c == '"') inStr = true;
            else if (c == '{' || c == '[') depth++;
            else if ((c == '}' || c == ']') && --depth == 0) return i + 1;
        }
        return -1;
    }
}

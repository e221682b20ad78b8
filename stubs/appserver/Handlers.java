// Stand-in for the app's own server: weather, air, news, presigned URL, stock, radio and
// translation endpoints, each answered from the data files in the shapes the app's callers parse.
package appserver;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Handlers {
    private Handlers() {}

    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /** CWeather2/onlyWeather: a one-element array of current conditions at the nearest place. */
    static AppServer.Reply weather(AppServer s, Map<String, String> p) throws IOException {
        Map<String, String> r = nearest(s, p);
        if (r == null) return AppServer.Reply.text(400, "latitude and longitude required");
        int deg = Integer.parseInt(r.get("wind_deg"));
        int uv = Integer.parseInt(r.get("uv"));
        Object cur = Json.obj(
                "WeatherIcon", Integer.parseInt(r.get("icon")),
                "Temperature", temp(r.get("temp_c")),
                "RealFeelTemperature", temp(r.get("realfeel_c")),
                "RelativeHumidity", Integer.parseInt(r.get("humidity")),
                "UVIndex", uv,
                "UVIndexText", uv <= 2 ? "Low" : uv <= 5 ? "Moderate" : uv <= 7 ? "High" : uv <= 10 ? "Very High" : "Extreme",
                "PrecipitationSummary", Json.obj("PastHour", Json.obj("Metric",
                        Json.obj("Value", new BigDecimal(r.get("rain_mm")), "Unit", "mm"))),
                "Wind", Json.obj(
                        "Direction", Json.obj("Degrees", deg, "Localized", COMPASS[Math.floorMod(Math.round(deg / 22.5f), 16)]),
                        "Speed", Json.obj("Metric", Json.obj("Value", new BigDecimal(r.get("wind_kmh")), "Unit", "km/h"))));
        return AppServer.Reply.json(List.of(cur));
    }

    private static Object temp(String celsius) {
        BigDecimal c = new BigDecimal(celsius);
        BigDecimal f = c.multiply(BigDecimal.valueOf(9)).divide(BigDecimal.valueOf(5)).add(BigDecimal.valueOf(32))
                .setScale(1, RoundingMode.HALF_UP);
        return Json.obj("Metric", Json.obj("Value", c, "Unit", "C"), "Imperial", Json.obj("Value", f, "Unit", "F"));
    }

    /** CWeather2/onlyAir: {response:{body:{items:[{pm10Value, pm25Value, pm10Grade, pm25Grade}]}}}. */
    static AppServer.Reply air(AppServer s, Map<String, String> p) throws IOException {
        Map<String, String> r = nearest(s, p);
        if (r == null) return AppServer.Reply.text(400, "latitude and longitude required");
        int pm10 = Integer.parseInt(r.get("pm10")), pm25 = Integer.parseInt(r.get("pm25"));
        // Korean grades: 1 good, 2 normal, 3 bad, 4 very bad.
        int g10 = pm10 <= 30 ? 1 : pm10 <= 80 ? 2 : pm10 <= 150 ? 3 : 4;
        int g25 = pm25 <= 15 ? 1 : pm25 <= 35 ? 2 : pm25 <= 75 ? 3 : 4;
        Object item = Json.obj("pm10Value", pm10, "pm25Value", pm25,
                "pm10Grade", g10, "pm25Grade", g25);
        return AppServer.Reply.json(Json.obj("response", Json.obj(
                "header", Json.obj("resultCode", "00"),
                "body", Json.obj("totalCount", 1, "items", List.of(item)))));
    }

    /** The places.tsv row closest (great-circle) to the posted latitude/longitude, or null. */
    private static Map<String, String> nearest(AppServer s, Map<String, String> p) throws IOException {
        double lat, lng;
        try {
            lat = Double.parseDouble(p.getOrDefault("latitude", "").trim());
            lng = Double.parseDouble(p.getOrDefault("longitude", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
        Map<String, String> best = null;
        double bestD = Double.MAX_VALUE;
        for (Map<String, String> r : Tsv.read(s.dataDir.resolve("places.tsv"))) {
            double d = distance(lat, lng, Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lng")));
            if (d < bestD) {
                bestD = d;
                best = r;
            }
        }
        return best;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** CGetNews/run: {list:[{idNewsData, title, sound_url, topic}], cognito:{download}}. */
    static AppServer.Reply news(AppServer s, Map<String, String> p) throws IOException {
        String topic = p.getOrDefault("topic", ""), lang = p.getOrDefault("lang", ""), nat = p.getOrDefault("nat", "");
        List<Object> list = new ArrayList<>();
        for (Map<String, String> r : Tsv.read(s.dataDir.resolve("news.tsv"))) {
            String rn = r.get("nat");
            if (r.get("topic").equalsIgnoreCase(topic) && r.get("lang").equalsIgnoreCase(lang)
                    && (rn.isEmpty() || rn.equals("*") || rn.equalsIgnoreCase(nat)))
                list.add(Json.obj("idNewsData", Integer.parseInt(r.get("id")), "title", r.get("title"),
                        "sound_url", r.get("sound_url"), "topic", r.get("topic")));
        }
        return AppServer.Reply.json(Json.obj("list", list, "cognito", cognito(s)));
    }

    /** CPreSignedURL/run: {url} pointing at this server's S3 stand-in, s3/<bucket>/<key>. */
    static AppServer.Reply presign(AppServer s, Map<String, String> p) throws IOException {
        String key = p.getOrDefault("key", "").replaceFirst("^/+", "");
        if (key.isEmpty()) return AppServer.Reply.text(400, "key required");
        String bucket = p.getOrDefault("bucket", config(s).getProperty("news_bucket", "timemangovoice"));
        StringBuilder url = new StringBuilder(s.base()).append("s3/").append(enc(bucket));
        for (String part : key.split("/")) url.append('/').append(enc(part));
        return AppServer.Reply.json(Json.obj("url", url.toString()));
    }

    /** CLastStock/run: {stock_list:[{idStockData, name, point, state, point2, point3, sound_url}], cognito:{download}}. */
    static AppServer.Reply stock(AppServer s, Map<String, String> p) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> r : Tsv.read(s.dataDir.resolve("stocks.tsv"))) {
            BigDecimal price = new BigDecimal(r.get("price")), prev = new BigDecimal(r.get("prev_close"));
            BigDecimal diff = price.subtract(prev);
            BigDecimal pct = prev.signum() == 0 ? BigDecimal.ZERO
                    : diff.abs().multiply(BigDecimal.valueOf(100)).divide(prev, 2, RoundingMode.HALF_UP);
            list.add(Json.obj("idStockData", Integer.parseInt(r.get("id")), "name", r.get("name"),
                    "point", price.toPlainString(), "state", diff.signum() < 0 ? "-" : "+",
                    "point2", diff.abs().toPlainString(), "point3", pct.toPlainString() + "%",
                    "sound_url", r.get("sound_url")));
        }
        return AppServer.Reply.json(Json.obj("stock_list", list, "cognito", cognito(s)));
    }

    /** CRadioRandom/run: the stations in random order, {list:[{url, channel_id}]}; urls are radio/<channel_id> here. */
    static AppServer.Reply radioList(AppServer s, Map<String, String> p) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> r : Tsv.read(s.dataDir.resolve("radio.tsv")))
            list.add(Json.obj("url", s.base() + "radio/" + enc(r.get("channel_id")), "channel_id", r.get("channel_id")));
        Collections.shuffle(list);
        return AppServer.Reply.json(Json.obj("list", list));
    }

    /** GET radio/<channel_id>: the station's text spoken by espeak-ng. */
    static AppServer.Reply radioAudio(AppServer s, String channel) throws IOException {
        for (Map<String, String> r : Tsv.read(s.dataDir.resolve("radio.tsv")))
            if (r.get("channel_id").equals(channel)) return Speech.wav(r.get("voice"), r.get("text"));
        return AppServer.Reply.text(404, "no such station");
    }

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}\\p{N}']+");

    /** CTranslate/run: {text} translated word by word from words.tsv; unknown words pass unchanged. */
    static AppServer.Reply translate(AppServer s, Map<String, String> p) throws IOException {
        String text = p.getOrDefault("text", "");
        String src = lang(p.getOrDefault("source", "")), tgt = lang(p.getOrDefault("target", ""));
        List<Map<String, String>> words = Tsv.read(s.dataDir.resolve("words.tsv"));
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String w = m.group(), t = null;
            for (Map<String, String> r : words) {
                if ((src.isEmpty() || src.equals("auto") || lang(r.get("source")).equals(src))
                        && lang(r.get("target")).equals(tgt) && r.get("word").equalsIgnoreCase(w)) {
                    t = r.get("translation");
                    break;
                }
            }
            if (t == null) t = w;
            else if (Character.isUpperCase(w.charAt(0)) && !t.isEmpty())
                t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
            m.appendReplacement(out, Matcher.quoteReplacement(t));
        }
        m.appendTail(out);
        return AppServer.Reply.json(Json.obj("text", out.toString()));
    }

    /** "ko-KR", "ko_kr" and "KO" all give "ko". */
    private static String lang(String code) {
        return code.trim().toLowerCase().split("[-_]")[0];
    }

    private static Object cognito(AppServer s) throws IOException {
        return Json.obj("download", config(s).getProperty("cognito_download", ""));
    }

    private static Properties config(AppServer s) throws IOException {
        Properties pr = new Properties();
        java.nio.file.Path f = s.dataDir.resolve("config.properties");
        if (Files.exists(f)) try (InputStream in = Files.newInputStream(f)) {
            pr.load(in);
        }
        return pr;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}

// Stand-in for the AWS SDK's AmazonPollyPresigningClient: speech and voices come from the app's own server,
// server_address = default SharedPreferences "server_address" of the provider's context (ends with "/").
// Speech URL: <server_address>polly/speech?text=<urlencoded>&voice=<voiceId>&format=<mp3>;
// voices: GET <server_address>polly/voices -> JSON array of {"id","name","languageCode"}.
package com.amazonaws.services.polly;

import android.content.Context;
import android.preference.PreferenceManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AmazonPollyPresigningClient {
    private final Context context;

    public AmazonPollyPresigningClient(CognitoCachingCredentialsProvider provider) { this.context = provider.getContext(); }

    private String serverAddress() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("server_address", "");
    }

    /** Throws RuntimeException when the server address gives no valid URL. */
    public URL getPresignedSynthesizeSpeechUrl(SynthesizeSpeechPresignRequest request) {
        // Points at the app's own server from the "server_address" preference instead of signing a
        // Polly URL; with no address saved the text has no scheme, so the URL constructor fails
        // and this throws.
        String url = serverAddress() + "polly/speech?text=" + enc(request.getText())
                + "&voice=" + enc(request.getVoiceId())
                + "&format=" + enc(request.getOutputFormat() == null ? null : request.getOutputFormat().toString());
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("bad speech URL: " + url, e);
        }
    }

    /** Throws RuntimeException on a network, HTTP or JSON error. */
    public DescribeVoicesResult describeVoices(DescribeVoicesRequest request) {
        // Reads voices from the app's server and ignores the request; the SDK calls Polly and
        // throws its own exception types instead of RuntimeException.
        String url = serverAddress() + "polly/voices";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + url);
            JSONArray array;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
                array = new JSONArray(body.toString(StandardCharsets.UTF_8.name()));
            }
            List<Voice> voices = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject v = array.getJSONObject(i);
                voices.add(new Voice(v.optString("id"), v.optString("name"), v.optString("languageCode")));
            }
            DescribeVoicesResult result = new DescribeVoicesResult();
            result.setVoices(voices);
            return result;
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Unable to describe voices: " + e.getMessage(), e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String enc(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

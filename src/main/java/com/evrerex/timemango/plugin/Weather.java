/*
 * Gets current weather and air-quality readings from the app server by posting coordinates. The
 * parsed values are kept in static fields, and they are spoken by building a list of mp3 paths
 * that are played one after another. getWeatherRequest and getAirRequest first clear their read
 * flag, fill the fields, set the flag only after a full parse, and then notify weather_callback.
 * The getters and both play methods check those flags, so they give useful output only after a
 * successful request. Playback shares one static path list and one MediaPlayer, so starting a new
 * list or calling stop_sound_list replaces whatever is playing. The other posting methods send
 * JSON logs and alarm edits through AlarmUtil.
 */
package com.evrerex.timemango.plugin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather {

    /**
     * Holds paths relative to the app's Documents/voice directory. Both play methods clear and
     * refill it, and play_sound_list reads it again on each completion.
     */
    public static ArrayList<String> alarm_sound_list = new ArrayList<>();
    /**
     * Holds at most one player at a time. The old one is stopped and released before a new one is
     * made, and it is set to null once released.
     */
    public static MediaPlayer list_Player;
    public static int sound_index = 0;
    /**
     * These values keep the last parsed reading even after bReadWeather is cleared, so read them
     * through the getters, which check the flag.
     */
    public static int mWeatherIcon = -1;
    public static int mTemperature = -1;
    public static int mRealFeelTemperature = -1;

    public static String RelativeHumidity = "";
    public static String UVIndexText = "";
    public static String rain_value = "";

    /**
     * Is false while a request runs and after one fails. It becomes true only once every weather
     * field below has been parsed.
     */
    public static boolean bReadWeather = false;
    public static boolean bReadAir = false;
    /**
     * Grades and values are -1 until the first successful air read, and they are read only when
     * bReadAir is true.
     */
    public static int pm10Grade = -1;
    public static int pm25Grade = -1;
    public static int pm10Value = -1;
    public static int pm25Value = -1;

    public static String Ween_speed = "";
    public static String Wind_Direction_Localized = "";
    public static int Wind_Direction_Degrees = 0;

    /**
     * Set by the caller to be told when a request finishes. It is called on the thread that ran
     * the request.
     */
    public static WeatherCallback weather_callback = null;

    /**
     * Returns the body only for status 200. Its lines are joined with no separators, so a
     * multi-line body loses its line breaks. Any other status, or an IOException, gives null.
     */
    public static String httpGetRequest(Context context, String url) {
        String resultData = null;
        try {
            URL website = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) website.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");

            int resCode = conn.getResponseCode();
            AlarmUtil.l_log("AlarmUtil::httpGetRequest() resCode=" + resCode);

            if( resCode == 200 ) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                resultData = response.toString();
                in.close();
            }
            conn.disconnect();
        } catch (IOException e) {
            AlarmUtil.log_stack_trace(context, "Weather::httpGetRequest()", e.getStackTrace());
        }

        return resultData;
    }

    /**
     * Adds "os":"android" to the caller's param object, which changes that object. Only the JSON
     * part is URL-encoded; the server version, player data and language go into the form body as
     * they are. The POST itself is done by AlarmUtil.httpPostRequest, and a JSON or encoding error
     * gives null.
     */
    public static String httpPostRequest(Context context, String url, JSONObject param) {
        try {
            final String language = AlarmUtil.readSetting(context, "language");
            param.put("os", "android");

            String server_version = AlarmUtil.getServerVersion(context);
            AlarmUtil.l_log("httpPostRequest() server_version" + server_version);
            String data = "server_ver=" + server_version + "&idPlayerData=" + AlarmUtil.getPlayerData(context) + "&data=" + URLEncoder.encode(param.toString(), "UTF-8") + "&lang_nat=" + language;

            return AlarmUtil.httpPostRequest(context, url, data);
        } catch (JSONException | UnsupportedEncodingException e) {
            AlarmUtil.file_log(context, "Weather::httpPostRequest() error=" + e);
            AlarmUtil.log_stack_trace(context, "Weather::httpPostRequest()", e.getStackTrace());
            return null;
        }
    }

    /**
     * Sends coordinates as a form-encoded POST. For example, 37.5 and 127.0 with ko-kr give the
     * body "server_ver=<version>&latitude=37.5&longitude=127.0&nat=ko-kr". The connect timeout is
     * 30 seconds and the read timeout is 10 seconds.
     */
    public static String httpPostRequest1(Context context, String url, double latitude, double longitude, String lang_nat) {
        try {
            String server_version = AlarmUtil.getServerVersion(context);
            AlarmUtil.l_log("httpPostRequest1() server_version" + server_version);

            String urlParameters = "server_ver=" + server_version + "&latitude=" + latitude + "&longitude=" + longitude + "&nat=" + lang_nat;

            URL obj = new URL(url);
            HttpURLConnection con = null;

            con = (HttpURLConnection) obj.openConnection();
            AlarmUtil.file_log(context, "Weather::httpPostRequest1() Sending 'POST' request to URL : " + url);
            AlarmUtil.file_log(context, "Weather::httpPostRequest1() Post parameters : " + urlParameters);

            con.setRequestMethod("POST");
            con.setConnectTimeout(30000);
            con.setReadTimeout(10000);
            // setDoOutput must come before getOutputStream so the request body can be written.
            con.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            AlarmUtil.file_log(context, "Weather::httpPostRequest1() Response Code : " + responseCode);
            // A non-200 status is only logged here. For error statuses HttpURLConnection's
            // getInputStream then throws an IOException, which the catch below turns into a null
            // return.
            if(responseCode != 200) {
                AlarmUtil.file_log(context, "Weather::httpPostRequest1() Response error : " + con.getErrorStream());
            }

            // The response is decoded as UTF-8, unlike httpGetRequest, which uses the platform
            // default.
            Charset charSet = Charset.forName("UTF-8");

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), charSet));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String rtn_str = response.toString();
            return rtn_str;
        } catch (IOException e) {
            AlarmUtil.log_stack_trace(context, "Weather::httpPostRequest()", e.getStackTrace());
        } catch (Exception e) {
            AlarmUtil.log_stack_trace(context, "Weather::httpPostRequest()", e.getStackTrace());
        }
        return null;
    }

    public static void getWeatherRequest(final Context context, double latitude, double longitude) {
        AlarmUtil.file_log(context, "Weather::getWeatherRequest() start");
        // The flag is cleared first, so the getters and playWeatherSoundList report nothing while
        // this request runs or after it fails.
        bReadWeather = false;

        try {
            String url = AlarmUtil.getServerAddress(context);
            String str_url = url + "CWeather2/onlyWeather";
            AlarmUtil.l_log("getWeatherRequest() str_url=" + str_url);
            // The language is fixed to ko-kr whatever the user's language setting is.
            String lang_nat = "ko-kr";

            String result = httpPostRequest1(context, str_url, latitude, longitude, lang_nat);
            if (result != null) {
                AlarmUtil.file_log(context, "Weather::getWeatherRequest() result=" + result);

                JSONArray jsArray = new JSONArray(result);
                // Only the first element of the response array is used. An empty array throws a
                // JSONException, which the catch below logs.
                JSONObject jsCurrentObject = (JSONObject) jsArray.get(0);

                if (jsCurrentObject != null) {
                    String temp_name =  AlarmUtil.readSetting(context, "temp_name");

                    mWeatherIcon = jsCurrentObject.getInt("WeatherIcon");
                    JSONObject js_temp = (JSONObject) jsCurrentObject.get("Temperature");
                    JSONObject js_realfeel = (JSONObject) jsCurrentObject.get("RealFeelTemperature");

                    // The temp_name setting picks the unit. "F" in either case reads the Imperial
                    // block, and anything else reads Metric. getInt truncates a decimal value, so
                    // a Metric Value of 21.7 is stored as 21.
                    if(temp_name.equalsIgnoreCase("F")) {
                        mTemperature = ((JSONObject) js_temp.get("Imperial")).getInt("Value");
                        mRealFeelTemperature = ((JSONObject) js_realfeel.get("Imperial")).getInt("Value");
                    }
                    else {
                        mTemperature = ((JSONObject) js_temp.get("Metric")).getInt("Value");
                        mRealFeelTemperature = ((JSONObject) js_realfeel.get("Metric")).getInt("Value");
                    }

                    // A humidity of 65 becomes the text "65%".
                    RelativeHumidity = jsCurrentObject.getString("RelativeHumidity") + "%";
                    UVIndexText = jsCurrentObject.getString("UVIndexText");

                    JSONObject js_PrecipitationSummary = (JSONObject) jsCurrentObject.get("PrecipitationSummary");
                    JSONObject js_pastHour = (JSONObject) js_PrecipitationSummary.get("PastHour");
                    JSONObject js_pastHour_metric = (JSONObject)js_pastHour.get("Metric");
                    // Rainfall always uses the Metric block, whatever the temperature unit. For
                    // example, Value 0.0 and Unit mm give "0.0mm".
                    rain_value = js_pastHour_metric.getString("Value") + js_pastHour_metric.getString("Unit");

                    JSONObject js_wind = (JSONObject) jsCurrentObject.get("Wind");
                    JSONObject js_wind_speed = (JSONObject) js_wind.get("Speed");
                    JSONObject js_wind_dir = (JSONObject) js_wind.get("Direction");
                    // Wind speed also always uses Metric, and its value and unit are joined with
                    // no space.
                    JSONObject js_wind_speed_mertic = (JSONObject) js_wind_speed.get("Metric");
                    String str_speed = js_wind_speed_mertic.getString("Value");
                    String str_unit = js_wind_speed_mertic.getString("Unit");
                    String localized = js_wind_dir.getString("Localized");
                    int degrees = js_wind_dir.getInt("Degrees");

                    Ween_speed = str_speed + str_unit;
                    Wind_Direction_Localized = localized;
                    Wind_Direction_Degrees = degrees;

                    // The flag is set only after every field above is parsed. A JSONException
                    // partway through leaves it false, even though some fields already hold new
                    // values.
                    bReadWeather = true;
                    AlarmUtil.l_log("getWeatherRequest() Weather.mWeatherIcon=" + mWeatherIcon + ",Weather.mTemperature=" + mTemperature);

                    if (weather_callback != null) {
                        weather_callback.completeWeather();
                    }
                }
            }
            else {
                AlarmUtil.file_log(context, "Weather::getWeatherRequest() result is null");
            }
        } catch (JSONException e) {
            AlarmUtil.log_stack_trace(context, "AlarmUtil::getWeatherRequest()", e.getStackTrace());
        }
    }

    public static void getAirRequest(final Context context, double latitude, double longitude) {
        // The flag is cleared before the request so playAirSoundList speaks nothing until this
        // succeeds. A null result leaves it false without a log entry.
        bReadAir = false;

        try {
            String url = AlarmUtil.getServerAddress(context);
            String str_url = url + "CWeather2/onlyAir";
            AlarmUtil.l_log("getAirRequest() str_url=" + str_url);

            String lang_nat = "ko-kr";

            String result = httpPostRequest1(context, str_url, latitude, longitude, lang_nat);
            if (result != null) {
                AlarmUtil.l_log("getAirRequest() result=" + result);

                JSONObject jsObject = new JSONObject(result);
                // Expects the nested path response, then body, then items, and reads only the
                // first item. A missing key or an empty array throws a JSONException, which is
                // caught below.
                JSONObject js_response = (JSONObject)jsObject.get("response");
                JSONObject js_body = (JSONObject)js_response.get("body");
                JSONArray items = (JSONArray)js_body.get("items");

                if (items != null) {
                    JSONObject jsCurrentObject = (JSONObject) items.get(0);

                    if (jsCurrentObject != null) {
                        pm10Grade = jsCurrentObject.getInt("pm10Grade");
                        pm25Grade = jsCurrentObject.getInt("pm25Grade");
                        pm10Value = jsCurrentObject.getInt("pm10Value");
                        pm25Value = jsCurrentObject.getInt("pm25Value");
                        bReadAir = true;
                        AlarmUtil.l_log("getAirRequest() Weather.pm25Grade=" + pm25Grade + ",Weather.pm10Grade=" + pm10Grade);
                        AlarmUtil.l_log("getAirRequest() Weather.pm25Value=" + pm25Value + ",Weather.pm10Value=" + pm10Value);

                        if (weather_callback != null) {
                            weather_callback.completeAir();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            AlarmUtil.log_stack_trace(context, "AlarmUtil::getWeatherRequest()", e.getStackTrace());
        }
    }

    /**
     * Returns -1 when no reading is held. Since -1 is also a real temperature, the flag, not the
     * value, tells the two cases apart.
     */
    public static int getWeatherIcon() {
        if(bReadWeather) {
            return mWeatherIcon;
        }
        else  {
            return -1;
        }
    }

    public static int getWeatherTemperature() {
        if(bReadWeather) {
            return mTemperature;
        }
        else {
            return -1;
        }
    }

    public static int getWeatherRealTemperature() {
        if(bReadWeather) {
            return mRealFeelTemperature;
        }
        else {
            return -1;
        }
    }

    /**
     * Builds the weather clip list and starts it. It returns true once playback has begun, and
     * false with an empty list and no playback when no reading is held. The list always begins
     * with w_<icon>.mp3 for the stored icon number.
     */
    public static boolean playWeatherSoundList(Context context, String _path, String tts_folder, int speaker, AlarmUtilCallback callback) {
        alarm_sound_list.clear();
        AlarmUtil.l_log("playWeatherSoundList() Weather.bReadWeather=" + bReadWeather);

        if(bReadWeather) {
            AlarmUtil.l_log("playWeatherSoundList() Weather.mWeatherIcon=" + mWeatherIcon + ",Weather.mTemperature=" + mTemperature);
            String weather_path = _path + "/" + tts_folder + "/weather/w_" + mWeatherIcon + ".mp3";
            alarm_sound_list.add(weather_path);

            // The sign is chosen from mTemperature and the file number from its absolute value.
            // For example, -5 gives temp_m_5.mp3, 12 gives temp_p_12.mp3, and 0 gives temp_0.mp3.
            int tempValue = Math.abs(mTemperature);
            // When a voice template exists, its tokens set the word order. "[n]" becomes the
            // signed number clip, "[temp_name]" becomes the unit clip, and any other token is
            // taken as a path under tts_folder.
            String[] weather_str_list = AlarmUtil.getVoiceList(context, "str_200_0006");
            String temp_name =  AlarmUtil.readSetting(context, "temp_name");

            if(weather_str_list != null) {
                for (int i = 0; i < weather_str_list.length; i++) {
                    String filename = "";
                    String str = weather_str_list[i];
                    AlarmUtil.l_log("playWeatherSoundList() str=" + str);

                    if(str.equals("[n]")) {
                        if (mTemperature > 0) {
                            filename = _path + "/" + tts_folder + "/temperature/temp_p_" + tempValue + ".mp3";
                        } else if (mTemperature < 0) {
                            filename = _path + "/" + tts_folder + "/temperature/temp_m_" + tempValue + ".mp3";
                        } else {
                            filename = _path + "/" + tts_folder + "/temperature/temp_0.mp3";
                        }
                        alarm_sound_list.add(filename);
                    }
                    else if(str.equals("[temp_name]")) {
                        // The unit clip follows the same case-insensitive "F" test used when the
                        // temperature was parsed.
                        if(temp_name.equalsIgnoreCase("F")) {
                            filename = _path + "/" + tts_folder + "/temperature/temp_first_f.mp3";
                        }
                        else {
                            filename = _path + "/" + tts_folder + "/temperature/temp_first_c.mp3";
                        }
                        alarm_sound_list.add(filename);
                    }
                    else {
                        filename = _path + "/" + tts_folder + "/" + str;
                        alarm_sound_list.add(filename);
                    }
                }
            }
            else {
                // With no template the order is fixed: the unit clip, then the number clip, then
                // temp_last.mp3.
                if(temp_name.equalsIgnoreCase("F")) {
                    String temp_first = _path + "/" + tts_folder + "/temperature/temp_first_f.mp3";
                    alarm_sound_list.add(temp_first);
                }
                else {
                    String temp_first = _path + "/" + tts_folder + "/temperature/temp_first_c.mp3";
                    alarm_sound_list.add(temp_first);
                }

                if (mTemperature > 0) {
                    String temperature = _path + "/" + tts_folder + "/temperature/temp_p_" + tempValue + ".mp3";
                    alarm_sound_list.add(temperature);
                } else if (mTemperature < 0) {
                    String temperature = _path + "/" + tts_folder + "/temperature/temp_m_" + tempValue + ".mp3";
                    alarm_sound_list.add(temperature);
                } else {
                    String temperature = _path + "/" + tts_folder + "/temperature/temp_0.mp3";
                    alarm_sound_list.add(temperature);
                }

                String temp_last = _path + "/" + tts_folder + "/temperature/temp_last.mp3";
                alarm_sound_list.add(temp_last);
            }

            // Playback always starts from the first clip. Completion is reported through callback
            // only after the last clip ends.
            play_sound_list(context, 0, speaker, callback);

            return true;
        }

        return false;
    }

    /**
     * Queues two clips, the PM10 grade and then the PM2.5 grade. For example, grades 2 and 3 give
     * dust_2.mp3 and u_dust_3.mp3. It returns false and plays nothing when no air reading is held.
     */
    public static boolean playAirSoundList(Context context, String _path, String tts_folder, int speaker, AlarmUtilCallback callback) {
        alarm_sound_list.clear();

        if(bReadAir) {
            AlarmUtil.l_log("playWeatherSoundList() Weather.pm10Grade=" + pm10Grade + ",Weather.pm25Grade=" + pm25Grade);
            String dust1 = _path + "/" + tts_folder + "/weather/dust_" + pm10Grade + ".mp3";
            alarm_sound_list.add(dust1);

            String dust2 = _path + "/" + tts_folder + "/weather/u_dust_" + pm25Grade + ".mp3";
            alarm_sound_list.add(dust2);
            play_sound_list(context, 0, speaker, callback);

            return true;
        }

        return false;
    }

    /**
     * Ends the current clip and frees the player. The next clip is started only from that player's
     * completion listener, so the list stops here and completePlayList is not called.
     */
    public static void stop_sound_list() {
        if (list_Player != null) {
            if (list_Player.isPlaying()) {
                list_Player.stop();
            }
            list_Player.release();
            list_Player = null;
        }
    }

    /**
     * Plays the clip at index and chains to the next one when it completes. An empty list or an
     * out-of-range index does nothing and never calls callback.
     */
    public static void play_sound_list(final Context context, final int index, final int alarm_speaker, AlarmUtilCallback callback) {
        AlarmUtil.l_log("Weather::play_sound_list() start index=" + index);

        int size = alarm_sound_list.size();

        if(size>0) {
            if(index>=0 && index<size) {
                String filename = alarm_sound_list.get(index);
                AlarmUtil.file_log(context, "Weather::play_sound_list() filename=" + filename);

                // Frees any player that is still held before making a new one, so only one
                // MediaPlayer exists at a time.
                if (list_Player != null) {
                    if (list_Player.isPlaying()) {
                        list_Player.stop();
                    }
                    list_Player.release();
                    list_Player = null;
                }

                if(filename!=null) {
                    list_Player = new MediaPlayer();

                    // A speaker value of 1 uses the alarm stream. Any other value uses the music
                    // stream.
                    if(alarm_speaker==1) {
                        list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
                    } else {
                        list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }

                    try {
                        // List entries are resolved under the app's external Documents/voice
                        // directory.
                        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString() + "/" + filename;

                        list_Player.setDataSource(path);
                        list_Player.setLooping(false);
                    } catch (Exception e) {
                        AlarmUtil.log_stack_trace(context, "play_sound_list()", e.getStackTrace());
                        return;
                    }
                }

                AlarmUtil.l_log("play_sound_list() step 1");
                if (list_Player != null) {
                    list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // list_Player can be null here if stop_sound_list ran between
                            // prepareAsync and this callback.
                            if(list_Player!=null) {
                                list_Player.start();
                            }
                            else {
                                AlarmUtil.file_log(context, "Weather::play_sound_list() onPrepared() mp is null");
                            }

                            AlarmUtil.file_log(context, "Weather::play_sound_list() onPrepared() end");
                        }
                    });

                    list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            AlarmUtil.file_log(context, "Weather::play_sound_list() onCompletion() start");
                            list_Player.release();
                            list_Player = null;

                            // The size is read again, so clips added to or removed from the list
                            // during playback change where the chain ends. For example, with 3
                            // clips, finishing index 0 plays index 1, and finishing index 2 calls
                            // completePlayList.
                            int size = alarm_sound_list.size();
                            AlarmUtil.file_log(context, "Weather::play_sound_list() onCompletion() size<index[" + size + "<" + index + "]");
                            // play the next file in the list, or report the end of the list
                            if(size>index+1) {
                                play_sound_list(context, index + 1, alarm_speaker, callback);
                            }
                            else {
                                AlarmUtil.file_log(context, "Weather::play_sound_list() onCompletion() end");

                                if(callback != null) {
                                    callback.completePlayList();
                                }
                            }

                            AlarmUtil.file_log(context, "Weather::play_sound_list() onCompletion() logic end");
                        }
                    });

                    // Preparation runs in the background, and playback starts in onPrepared once
                    // the file is ready.
                    list_Player.prepareAsync();
                }
            }
        }
    }

    /**
     * Posts to <server>log/<api_name>/run, so "CAD" gives <server>log/CAD/run. The reply is only
     * logged.
     */
    public static void sendLog(Context context, String api_name, JSONObject param) {
        String url = AlarmUtil.getServerAddress(context);
        String str_url = url + "log/" + api_name + "/run";
        AlarmUtil.file_log(context, "Weather::sendLog() str_url=" + str_url);

        String result = httpPostRequest(context, str_url, param);
        AlarmUtil.l_log("sendLog() result=" + result);
    }

    /**
     * The server's reply is ignored, and param gains the "os" key through httpPostRequest.
     */
    public static void editAlarmData(Context context, JSONObject param) {
        String url = AlarmUtil.getServerAddress(context);
        String str_url = url + "CAlarmEdit/run";
        AlarmUtil.file_log(context, "Weather::editAlarmData() str_url=" + str_url);

        httpPostRequest(context, str_url, param);
    }

    /**
     * Splits the language setting on "_" to get the language and nation, then sends them with ids
     * and value through sendLog under the name CAD.
     */
    public static void ad_log(Context context, String ids, int value) {
        String language = AlarmUtil.readSetting(context, "language");
        String lang = "";
        String nat = "";

        try {
            String langArray[] = {};
            langArray = language.split("_");

            // a setting with three parts keeps the first two as the language and the last as the nation
            if (langArray.length > 2) {
                lang = langArray[0] + "_" + langArray[1];
                nat = langArray[2];
            } else {
                // A two-part setting such as ko_KR gives lang ko and nat KR. A three-part one such
                // as zh_Hant_TW gives zh_Hant and TW.
                lang = langArray[0];
                nat = langArray[1];
            }

            JSONObject param = new JSONObject();
            param.put("ids", ids);
            param.put("value", value);
            param.put("language", lang);
            param.put("nat", nat);

            sendLog(context, "CAD", param);
        } catch (JSONException e) {
        }
    }
}

package com.evrerex.timemango.plugin;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import java.io.File;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtil {

    /**
     * Only one player exists at a time. play_temp releases the previous one before creating
     * another, and completion releases and clears it.
     */
    public static MediaPlayer bgmPlayer = null;

    /**
     * Performs the POST off the main thread. The result is only logged, so callers learn nothing
     * about success.
     */
    public static class NetworkTask extends AsyncTask<Void, Void, String> {

        private String url;
        private ContentValues values;

        public NetworkTask(String url, ContentValues values) {

            this.url = url;
            this.values = values;
        }

        protected String doInBackground(Void... params) {
            String result; // 요청 결과를 저장할 변수.
            RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
            l_log("NetworkTask::doInBackground() url=" + url);
            l_log("NetworkTask::doInBackground() values=" + values);
            result = requestHttpURLConnection.request(url, values); // 해당 URL로 부터 결과물을 얻어온다.
            l_log("NetworkTask::doInBackground() result=" + result);
            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            l_log("NetworkTask result:" + result);
            l_log("NetworkTask result: end");
        }
    }

    public static void downloadWithTransferUtility1(final Context _content, String type, String identityPoolID, String fileName, final String func) {
        String file_url = null;
        // The type is matched case-insensitively. Any other type leaves file_url null, so nothing
        // is downloaded and no JS callback fires.
        if (type.equalsIgnoreCase("music")) {
            file_url = _content.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString() + "/" + fileName;
        } else if (type.equalsIgnoreCase("image")) {
            file_url = _content.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_image").toString() + "/" + fileName;
        } else if (type.equalsIgnoreCase("icon")) {
            file_url = _content.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_icon").toString() + "/" + fileName;
        }
        if (file_url != null) {
            // A new credentials provider, S3 client and TransferUtility are built on every call.
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    _content,
                    identityPoolID, // 자격 증명 풀 ID 입니다.
                    Regions.AP_NORTHEAST_2 // 리전
            );

            AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);

            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .context(_content)
                            .defaultBucket("timemango") // 버킷 이름
                            .s3Client(s3)
                            .build();

            TransferObserver downloadObserver =
                    transferUtility.download(
                            "bgm/" + type + "/" + fileName, // 파일 키. "폴더/파일"의 형태.
                            new File(file_url));

            // Attach a listener to the observer to get state update and progress notifications
            downloadObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (TransferState.COMPLETED == state) {
                        l_log("func:" + func);
                        // Sends "eval(" + func + "(););" to the page, so func must be the bare
                        // name of a global JS function; "onDone" becomes "eval(onDone(););". It
                        // fires only on COMPLETED, and failures are reported through onError.
                        sendJavascript("eval(" + func + "(););");
                    }
                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    // Float division gives the percentage truncated toward zero, e.g. current 512
                    // and total 2048 give 25. With total 0, a current of 0 gives NaN, which casts
                    // to 0, and a positive current gives Infinity, which casts to
                    // Integer.MAX_VALUE.
                    int progress = (int) ((((float) current / total) * 100.0f));
                    l_log("ID:" + id + "   bytesCurrent: " + current
                            + "   bytesTotal: " + total + " " + progress + "%");
                    // Progress goes to a global JS function, not to the callback, so overlapping
                    // downloads report into the same handler.
                    sendJavascript("onDownLoadProgressChanged(" + progress + ");");

                }

                @Override
                public void onError(int id, Exception ex) {
                    l_log("onError() id: " + id + ",msg=" + ex.getLocalizedMessage());
                    sendJavascript("onDownLoadError();");
                }

            });

            l_log("Bytes Transferrred: " + downloadObserver.getBytesTransferred());
            l_log("Bytes Total: " + downloadObserver.getBytesTotal());
        }
    }

    /**
     * Takes language and voice_code from stored settings. downloadWithVoiceWithCode takes them
     * from the caller instead.
     */
    public static void downloadWithVoice(Context _content, String key, String identityPoolID, String voice_file, CallbackContext callbackContext) {
        String language = readSetting(_content, "language");
        String voice_code = readSetting(_content, "voice_code");
        _downloadWithVoice(_content, key, identityPoolID, language, voice_code, voice_file, callbackContext);
    }

    public static void downloadWithVoiceWithCode(Context _content, String key, String identityPoolID, String language, String voice_code, String voice_file, CallbackContext callbackContext) {
        _downloadWithVoice(_content, key, identityPoolID, language, voice_code, voice_file, callbackContext);
    }

    public static void _downloadWithVoice(Context _content, String key, String identityPoolID, String language, String voice_code, String voice_file, CallbackContext callbackContext) {
        String file_url = null;
        // Voice files live under DIRECTORY_ALARMS/TimeMango/<language>/<voice_code>/.
        // move_temp_to_voice and deleteS3Voice build the same layout, so a file is found only if
        // language and voice_code match.
        file_url = _content.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango/" + language + "/" + voice_code).toString() + "/" + voice_file;
        if (file_url != null) {
            l_log("downloadWithVoice() file_url=" + file_url);
            l_log("downloadWithVoice() key=" + key);
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    _content,
                    identityPoolID, // 자격 증명 풀 ID 입니다.
                    Regions.AP_NORTHEAST_2 // 리전
            );

            AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);

            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .context(_content)
                            .defaultBucket("timemangovoice") // 버킷 이름
                            .s3Client(s3)
                            .build();

            TransferObserver downloadObserver =
                    transferUtility.download(
                            key,
                            new File(file_url));

            // Attach a listener to the observer to get state update and progress notifications
            downloadObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    l_log("onStateChanged() state=" + state);
                    // COMPLETED resolves and FAILED rejects the callback. onError below only logs,
                    // so the FAILED state is the only error path the caller sees. Other states are
                    // ignored.
                    if (TransferState.COMPLETED == state) {
                        if (callbackContext != null) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                        }
                    } else if (TransferState.FAILED == state) {
                        if (callbackContext != null) {
                            l_log("onStateChanged() call error");
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                        }
                    }
                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    int progress = (int) (((float) current / total) * 100.0f);
                    l_log("ID:" + id + "   bytesCurrent: " + current
                            + "   bytesTotal: " + total + " " + progress + "%");
                    sendJavascript("onDownLoadProgressChanged(" + progress + ");");
                }

                @Override
                public void onError(int id, Exception ex) {
                    l_log("onError() id: " + id + ",msg=" + ex.getLocalizedMessage());
                }

            });

            l_log("Bytes Transferrred: " + downloadObserver.getBytesTransferred());
            l_log("Bytes Total: " + downloadObserver.getBytesTotal());
        }
    }

    public static boolean checkTempFile(Context _content, String temp_file) {
        boolean ret = false;
        String file_url = null;
        // Temp files sit directly in the external cache dir. downloadTemp, play_temp and
        // _move_temp_to_voice use the same location, so a name checked here is the one they read
        // or write.
        file_url = _content.getExternalCacheDir() + "/" + temp_file;
        l_log("checkTempFile() file_url=" + file_url);
        File file1 = new File(file_url);
        if (file1.exists()) {
            ret = true;
        }
        return ret;
    }

    public static void downloadTemp(Context _content, String key, String identityPoolID, String temp_file, CallbackContext callbackContext) {
        String file_url = _content.getExternalCacheDir() + "/" + temp_file;
        if (file_url != null) {
            l_log("downloadTemp() file_url=" + file_url);
            l_log("downloadTemp() key=" + key);
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    _content,
                    identityPoolID, // 자격 증명 풀 ID 입니다.
                    Regions.AP_NORTHEAST_2 // 리전
            );

            AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);

            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .context(_content)
                            .defaultBucket("timemangovoice") // 버킷 이름
                            .s3Client(s3)
                            .build();

            TransferObserver downloadObserver =
                    transferUtility.download(
                            key,
                            new File(file_url));

            // Attach a listener to the observer to get state update and progress notifications
            downloadObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    l_log("onStateChanged() state=" + state);
                    if (TransferState.COMPLETED == state) {
                        if (callbackContext != null) {
                            // Resolves with the local cache path. Here errors reach the caller
                            // through onError rather than the FAILED state.
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, file_url));
                        }
                    }
                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    int progress = (int) (((float) current / total) * 100.0f);
                    l_log("ID:" + id + "   bytesCurrent: " + current
                            + "   bytesTotal: " + total + " " + progress + "%");
                    sendJavascript("onDownLoadProgressChanged(" + progress + ");");
                }

                @Override
                public void onError(int id, Exception ex) {
                    l_log("onError() id: " + id + ",msg=" + ex.getLocalizedMessage());
                    if (callbackContext != null) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                    }
                }

            });

            l_log("Bytes Transferrred: " + downloadObserver.getBytesTransferred());
            l_log("Bytes Total: " + downloadObserver.getBytesTotal());
        }
    }

    public static void move_temp_to_voice(Context _content, String temp, String file, CallbackContext callbackContext) {
        String language = readSetting(_content, "language");
        String voice_code = readSetting(_content, "voice_code");
        String file_url = _content.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango/" + language + "/" + voice_code).toString() + "/" + file;

        _move_temp_to_voice(_content, temp, file_url, callbackContext);
    }

    public static void _move_temp_to_voice(Context _content, String temp_file, String file_url, CallbackContext callbackContext) {
        String temp_file_url = _content.getExternalCacheDir() + "/" + temp_file;
        l_log("_move_temp_to_voice() from_file_url:" + temp_file_url);
        l_log("_move_temp_to_voice() to_file_url:" + file_url);
        // Creates each parent folder from the root down, one level per mkdir, because mkdir makes
        // only one level. The last part is the file name, so the loop stops before it. A leading
        // "/" yields an empty first part, and File collapses the doubled slash that results.
        String[] parts = file_url.split("/");
        String folder = "";
        for (int i = 0; i < (parts.length - 1); i++) {
            folder = folder + "/" + parts[i];
            File ffolder = new File(folder);
            if (!ffolder.exists()) {
                l_log("_move_temp_to_voice() create folder:" + folder);
                ffolder.mkdir();
            }
        }
        File voice_file = new File(temp_file_url);
        // The callback always gets OK with the destination path, whatever renameTo returns.
        voice_file.renameTo(new File(file_url));
        if (callbackContext != null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, file_url));
        }
    }

    public static void play_temp(final Context _content, String filename, CallbackContext callbackContext) {

        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }
        bgmPlayer = new MediaPlayer();
        bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (filename != null) {
            try {
                String sound_url = _content.getExternalCacheDir() + "/" + filename;

                file_log(_content, "play_temp() sound_url=" + sound_url);
                bgmPlayer.setDataSource(sound_url);
                bgmPlayer.setLooping(false);
            } catch (Exception e) {
                file_log(_content, "play_temp() error filename=" + filename);
                log_stack_trace(_content, "play_temp()", e.getStackTrace());
                // On a data-source failure no callback is sent. The unprepared player stays in
                // bgmPlayer until the next play_temp releases it.
                return;
            }
        }
        if (bgmPlayer != null) {
            bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    l_log("onPrepared()");
                    // Uses the static field rather than the listener argument, so it starts
                    // whatever bgmPlayer holds when preparation finishes.
                    bgmPlayer.start();
                }
            });
            bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    l_log("onCompletion()");
                    bgmPlayer.release();
                    bgmPlayer = null;
                    if (callbackContext != null) {
                        PluginResult _result = new PluginResult(PluginResult.Status.OK);
                        // keepCallback leaves the JS callback registered after the completion
                        // result.
                        _result.setKeepCallback(true);
                        callbackContext.sendPluginResult(_result);
                    }
                }
            });
            bgmPlayer.prepareAsync();
        }
    }

    public static void deleteS3Voice(Context _content, String key, String identityPoolID, String file, CallbackContext callbackContext) {
        String language = readSetting(_content, "language");
        String voice_code = readSetting(_content, "voice_code");
        String file_url = _content.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango/" + language + "/" + voice_code).toString() + "/" + file;

        if (file_url != null) {
            l_log("deleteS3Voice() file_url=" + file_url);
            File voice_file = new File(file_url);
            if (voice_file.exists()) {
                // All three outcomes resolve OK, so the caller cannot tell a deleted file from a
                // missing one or one that could not be deleted.
                if (voice_file.delete()) {
                    l_log("deleteS3Voice() OK");
                    if (callbackContext != null) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                    }
                } else {
                    l_log("deleteS3Voice() fail 1");
                    if (callbackContext != null) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                    }
                }
            } else {
                l_log("deleteS3Voice() fail 2");
                if (callbackContext != null) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }
            }
            // key is only logged; this method touches only the local file.
            l_log("downloadWithVoice() key=" + key);
        }
    }

    /**
     * Returns at once; the post runs on a new thread so network I/O stays off the calling thread.
     */
    public static void sendError(final Context _content, final String note) {
        new Thread(new Runnable() {
            public void run() {
                _sendError(_content, note);
            }
        }).start();
    }

    public static void _sendError(Context _content, String note) {
        String posturl;
        String postparm;
        String ret;

        int net_state = getConnectivityStatus(_content);
        l_log("_sendError() net_state=" + net_state);
        try {
            int idPlayerData = getPlayerData(_content);
            l_log("_sendError() idPlayerData:" + idPlayerData);

            // 0: not connected
            if (net_state != 0) {
                posturl = getServerAddress(_content) + "log/CClientError/run";
                postparm = "server_ver=" + getServerVersion(_content);
                postparm += "&idPlayerData=" + idPlayerData;
                // note goes into the form body as-is, so any '&' or '=' in it changes how the
                // fields split.
                postparm += "&error_note=" + note;
                postparm += "&os=android";
                String language = readSetting(_content, "language");
                postparm += "&lang_nat=" + language;
                ret = httpPostRequest(_content, posturl, postparm);
                l_log("_sendError() result:" + ret);
            } else {
                file_log(_content, "_sendError() network error");
            }
        } catch (ClassCastException e) {
            file_log(_content, "AlarmUtil::_sendError() error=" + e);
            log_stack_trace(_content, "AlarmUtil::_sendError()", e.getStackTrace());

        } catch (NullPointerException e) {
            file_log(_content, "AlarmUtil::_sendError() error=" + e);
            log_stack_trace(_content, "AlarmUtil::_sendError()", e.getStackTrace());

        }
    }

    static public void sendGPS(final Context _content, final int t_id, final int by_touch, GPSSendCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                Location location = getLocation(_content);
                // Without a location fix, 0,0 is sent as the coordinates.
                double latitude = 0;
                double longitude = 0;
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                } else {
                    l_log("sendGPS() read error");
                }
                _sendGPS(_content, t_id, by_touch, latitude, longitude, callback);
            }
        }).start();
    }

    /**
     * Reports to the callback exactly once. completeSend fires when the post returns non-null.
     * completeError fires when the post returns null, when offline, when the item, group or time
     * is missing, and when a caught exception occurs. The early return after posting keeps the
     * final completeError from running twice.
     */
    static public void _sendGPS(Context _content, int t_id, int by_touch, double latitude, double longitude, GPSSendCallback callback) {
        String posturl;
        String postparm;
        String ret;
        String idMangoData;
        String alarm_time;
        int p_id;
        String idAlarmDic;

        int net_state = getConnectivityStatus(_content);
        l_log("_sendGPS() t_id:" + t_id + ",net_state=" + net_state);
        try {
            int idPlayerData = getPlayerData(_content);
            l_log("_sendGPS() idPlayerData:" + idPlayerData);

            JSONObject objItem = getTimeItemData(_content, t_id);
            if (objItem != null) {
                p_id = objItem.getInt("p_id");
                JSONObject objData = getAlarmGroupData(_content, p_id);
                if (objData != null) {
                    if (objData.has("idMangoData")) {
                        // Groups without idMangoData are sent as "0".
                        idMangoData = String.valueOf(objData.getInt("idMangoData"));
                    } else {
                        idMangoData = "0";
                    }
                    JSONObject objTime = null;
                    if (objItem.has("time")) {
                        objTime = objItem.getJSONObject("time");
                    }
                    if (objTime != null) {
                        int hour = objTime.getInt("hour");
                        int minute = objTime.getInt("minute");
                        /* alarm time string 만들기 */
                        Date current_time = new Date();
                        // Date counts years from 1900 and months from 0, hence the offsets. Only
                        // the date is today's; hour and minute come from the alarm, and no field
                        // is zero-padded, so hour 7, minute 5 on month 3, day 9 gives "year-3-9
                        // 7:5:00".
                        int year = current_time.getYear() + 1900;
                        int month = current_time.getMonth() + 1;
                        int dayofMonth = current_time.getDate();

                        idAlarmDic = objItem.getString("idAlarm");
                        alarm_time = year + "-" + month + "-" + dayofMonth + " " + hour + ":" + minute + ":00";
                        l_log("_sendGPS() latitude:" + latitude);
                        l_log("_sendGPS() longitude:" + longitude);
                        l_log("_sendGPS() idAlarmDic:" + idAlarmDic);
                        l_log("_sendGPS() alarm_time:" + alarm_time);
                        l_log("_sendGPS() by_touch:" + by_touch);
                        // 0: not connected
                        if (net_state != 0) {

                            posturl = getServerAddress(_content) + "/CGPS/gps";
                            postparm = "server_ver=" + getServerVersion(_content);
                            postparm += "&idPlayerData=" + idPlayerData;
                            postparm += "&latitude=" + latitude;
                            postparm += "&longitude=" + longitude;
                            postparm += "&idAlarmDic=" + idAlarmDic;
                            postparm += "&alarm_time=" + alarm_time;
                            postparm += "&by_touch=" + by_touch;
                            postparm += "&p_id=" + p_id;
                            postparm += "&t_id=" + t_id;
                            postparm += "&idMangoData=" + idMangoData;
                            postparm += "&os=android";
                            String language = readSetting(_content, "language");
                            String curNat = getCurNat(_content);
                            postparm += "&lang_nat=" + language;
                            postparm += "&c_nat=" + curNat;
                            if (by_touch == 9) {
                                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day ahead, which still
                                // fits in an int. to_isOn is only added for by_touch 9.
                                int to_isOn = check_ring_with_date(_content, p_id, new Date(new Date().getTime() + 24 * 60 * 60 * 1000));
                                l_log("_sendGPS() to_isOn:" + to_isOn);
                                postparm += "&to_isOn=" + to_isOn;
                            }
                            ret = httpPostRequest(_content, posturl, postparm);
                            if (ret != null) {
                                if (callback != null) {
                                    callback.completeSend();
                                }
                            } else {
                                if (callback != null) {
                                    callback.completeError();
                                }
                            }
                            // Without this return the completeError below would also fire after a
                            // successful send.
                            return;
                        } else {
                            file_log(_content, "_sendGPS() network error");
                            // Offline fallback: the fields are joined with '&' in this fixed order
                            // and passed to file_gps. The callback still gets completeError
                            // afterwards.
                            String file_cont = idPlayerData + "&" + latitude + "&" + longitude + "&" + idAlarmDic + "&" + alarm_time;
                            file_gps(_content, file_cont);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            log_stack_trace(_content, "AlarmUtil::_sendGPS()", e.getStackTrace());

        } catch (ClassCastException e) {
            file_log(_content, "AlarmUtil::_sendGPS() error=" + e);
            log_stack_trace(_content, "AlarmUtil::_sendGPS()", e.getStackTrace());

        } catch (NullPointerException e) {
            file_log(_content, "AlarmUtil::_sendGPS() error=" + e);
            log_stack_trace(_content, "AlarmUtil::_sendGPS()", e.getStackTrace());

        }
        if (callback != null) {
            callback.completeError();
        }
    }

    /**
     * Sends the next-day state for one alarm with fixed coordinates 0,0, by_touch 9 and
     * just_tomarrow 1. Unlike _sendGPS, it sends nothing and stores nothing when offline, and it
     * catches only JSONException, so other exceptions reach the caller.
     */
    static public void sendGPS_tomarrow(Context _content, int t_id) {
        String url;
        int idMangoData;
        String alarm_time;
        int p_id;
        String idAlarmDic;

        int net_state = getConnectivityStatus(_content);
        l_log("_sendGPS() t_id:" + t_id + ",net_state=" + net_state);
        try {
            int idPlayerData = getPlayerData(_content);
            l_log("sendGPS() idPlayerData:" + idPlayerData);

            JSONArray jData = getAlarmData(_content, t_id);
            if (jData != null) {
                int size = jData.length();
                l_log("_sendGPS() size:" + size);
                if (size > 0) {
                    // Only the first entry of the alarm data is used.
                    JSONObject objItem = (JSONObject) jData.get(0);
                    p_id = objItem.getInt("p_id");
                    JSONObject objData = getAlarmGroupData(_content, p_id);
                    idMangoData = objData.getInt("idMangoData");

                    JSONObject objTime = objItem.getJSONObject("time");

                    int hour = objTime.getInt("hour");
                    int minute = objTime.getInt("minute");
                    /* alarm time string 만들기 */
                    Date current_time = new Date();
                    int year = current_time.getYear() + 1900;
                    int month = current_time.getMonth() + 1;
                    int dayofMonth = current_time.getDate();

                    idAlarmDic = objItem.getString("idAlarm");
                    alarm_time = year + "-" + month + "-" + dayofMonth + " " + hour + ":" + minute + ":00";
                    l_log("sendGPS() idAlarmDic:" + idAlarmDic);
                    l_log("sendGPS() alarm_time:" + alarm_time);

                    // 0: not connected
                    if (net_state != 0) {

                        url = getServerAddress(_content) + "/CGPS/gps";
                        ContentValues values = new ContentValues();

                        values.put("server_ver", getServerVersion(_content));
                        values.put("idPlayerData", idPlayerData);
                        values.put("latitude", 0);
                        values.put("longitude", 0);
                        values.put("idAlarmDic", idAlarmDic);
                        values.put("alarm_time", alarm_time);
                        values.put("by_touch", 9);
                        values.put("p_id", p_id);
                        values.put("t_id", t_id);
                        values.put("idMangoData", idMangoData);
                        values.put("os", "android");
                        int to_isOn = check_ring_with_date(_content, p_id, new Date(new Date().getTime() + 24 * 60 * 60 * 1000));
                        values.put("to_isOn", to_isOn);
                        String language = readSetting(_content, "language");
                        String curNat = getCurNat(_content);
                        values.put("lang_nat", language);
                    values.put("c_nat", curNat);
                    values.put("just_tomarrow", 1);

                    file_log(_content, "sendGPS() network send");
                    NetworkTask networkTask = new NetworkTask(url, values);
                    networkTask.execute();
                    }
                }
            }
        } catch (JSONException e) {
            log_stack_trace(_content, "AlarmUtil::sendGPS()", e.getStackTrace());

        }
    }


}

package com.evrerex.timemango.plugin;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtil {
    /**
     * Settings key under which the time table JSON is stored, read back by reEnterTimeTable.
     */
    public static String time_table_id = "time_table";

    public static String NOTIFICATION_CHANNEL_ID = "com.evsatix.timemango2.channel";

    /**
     * Reads the language and voice code settings and passes them on, returning
     * Weather.playAirSoundList's result.
     */
    public static boolean playAirSoundList(Context _c, int _type, AlarmUtilCallback alarmUtilCallback) {
        String _language = readSetting(_c, "language");
        String _voice_code = readSetting(_c, "voice_code");
        return Weather.playAirSoundList(_c, _language, _voice_code, _type, alarmUtilCallback);
    }

	public static void cancelAlarmWithTime(Context theActivity, int _hour, int _minute) {
		// time alarms use the minute of the day offset by 3000 as their id
		int _id = _hour * 60 + _minute + 3000;
		Intent receiver = new Intent(theActivity, WakeupReceiver.class);
		receiver.putExtra("hour", _hour);
		receiver.putExtra("minute", _minute);
		receiver.putExtra("id", _id);
		AlarmUtil.cancelAlarm(theActivity, receiver, _id);
	}

	/**
	 * The id must be computed exactly as in cancelAlarmWithTime, or a later cancel will not match
	 * this alarm. For example, 7:30 gives 7 * 60 + 30 + 3000 = 3450, and hours 0..23 keep ids
	 * within 3000..4439.
	 */
	public static void addAlarmWithTime(Context theActivity, int _hour, int _minute) {
		Calendar calendar = getAlarmDateByTime(_hour, _minute);
		int _id = _hour * 60 + _minute + 3000;
		Intent receiver = new Intent(theActivity, WakeupReceiver.class);
		receiver.putExtra("hour", _hour);
		receiver.putExtra("minute", _minute);
		receiver.putExtra("id", _id);
		AlarmUtil.startAlarm(theActivity, calendar, receiver, _id);
	}

    public static void openPermission(Context _c) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:com.evsatix.timemango2"));
        intent.addCategory("android.intent.category.DEFAULT");
        // This flag is needed when _c is not an Activity, because starting an activity from
        // another context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _c.startActivity(intent);
    }

    public static String getServerAddress(Context _c) {
        return readSetting(_c, "server_address");
    }

    public static String getServerVersion(Context _c) {
        return readSetting(_c, "server_version");
    }

    public static boolean getAdTestValue(Context _c) {
        return Boolean.parseBoolean(readSetting(_c, "g_ad_debug"));
    }

    public static int getBatteryRemain(Context _c) {
        // Registering a null receiver for this sticky broadcast returns its last value without
        // subscribing to later ones.
        Intent batteryStatus = _c.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        // The float cast avoids integer division: level 45 of scale 100 gives 0.45 * 100 = 45.
        return (int) ((float) batteryStatus.getIntExtra("level", -1) / batteryStatus.getIntExtra("scale", -1) * 100.0F);
    }

    public static String getAdID(Context _c) {
        boolean _is_test = getAdTestValue(_c);
        String _num = readSetting(_c, "ad_id_number");
        l_log("getAdID() num:" + _num);
        int _index = 0;
        int _number;
        if (_num != null && _num.length() > 0) {
            _number = Integer.parseInt(_num);
        } else {
            _number = 0;
        }
        l_log("getAdID() number:" + _number);
        // The stored number cycles the index 0, 1, 2, 0, 1, 2: after index 2 the value 3 is
        // written, which falls outside 0..2 and maps back to 0. A missing or empty setting also
        // starts at 0, while a non-numeric one makes parseInt throw.
        if (_number >= 0 && _number <= 2) {
            _index = _number;
        }
        String _id;
        if (_is_test) {
            _id = (new String[]{"ca-app-pub-3940256099942544/1044960115", "ca-app-pub-3940256099942544/1044960115",
                    "ca-app-pub-3940256099942544/1044960115"})[_index];
        } else {
            _id = (new String[]{"ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_1", "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_2",
                    "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_3"})[_index];
        }
        l_log("getAdID() _id:" + _id + ",number=" + _index);
        // rotate through the ad units on each call
        writeSetting(_c, Integer.toString(_index + 1), "ad_id_number");
        return _id;
    }

    public static Bitmap getRoundedCornerImage(Bitmap bitmap, int _radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float _round = _radius;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        canvas.drawRoundRect(rectF, _round, _round, paint);
        // SRC_IN keeps the source bitmap only where the rounded rect was drawn, so the corners
        // outside it stay transparent. The paint colour serves only as that mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // A BitmapDrawable's bitmap is returned directly rather than redrawn.
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // Drawables without an intrinsic size, such as solid colours, report -1 here and get a 1x1
        // bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static String getStringValue(Context _c, String _key) {
        l_log("getStringValue() start key=" + _key);
        String _language = readSetting(_c, "language");
        String file_url = _c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice/" + _language).toString()
                + "/string.csv";
        l_log("getStringValue() file_url=" + file_url);
        new StringBuffer();
        try {
            InputStream inputStream = new FileInputStream(file_url);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // Values cannot contain commas, since split cuts the line at every comma and only
                // the second column is returned. The first matching row wins, and a missing file
                // or key yields "".
                String[] columns = line.split(",");
                if (columns[0].equals(_key)) {
                    bufferedReader.close();
                    inputStream.close();
                    return columns[1];
                }
            }
            bufferedReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        l_log("getStringValue() end");
        return "";
    }

    public static String[] getVoiceList(Context _c, String _key) {
        l_log("getStringData() start key=" + _key);
        return _getVoiceList(_c, readSetting(_c, "language"), _key);
    }

    public static String[] _getVoiceList(Context _c, String _language, String _key) {
        String file_url = _c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice/" + _language).toString()
                + "/string.csv";
        l_log("getStringData() file_url=" + file_url);
        new StringBuffer();
        try {
            InputStream inputStream = new FileInputStream(file_url);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                String[] columns = line.split(",");
                // Rows with this key but fewer than three columns are skipped and the search goes
                // on. A match without a non-empty fourth column returns null, and so do a missing
                // key and a read error.
                if (columns[0].equals(_key) && columns.length > 2) {
                    // the fourth column holds the voice list separated by '@'
                    if (columns.length > 3 && columns[3].length() > 0) {
                        String[] list = columns[3].split("@");
                        bufferedReader.close();
                        inputStream.close();
                        return list;
                    }
                    bufferedReader.close();
                    inputStream.close();
                    return null;
                }
            }
            bufferedReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        l_log("getStringData() end");
        return null;
    }

    public static String getWorldValue(Context _c, String _key) {
        try {
            String _language = readSetting(_c, "language");
            File _dir = _c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice/" + _language);
            // getExternalFilesDir returns null when external storage is unavailable, and that case
            // returns "" just like a missing key.
            if (_dir != null) {
                String file_url = _dir.toString() + "/world.csv";
                new StringBuffer();
                InputStream inputStream = new FileInputStream(file_url);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] columns = line.split(",");
                    if (columns[0].equals(_key)) {
                        bufferedReader.close();
                        inputStream.close();
                        return columns[1];
                    }
                }
                bufferedReader.close();
                inputStream.close();
                return "";
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean filePermission(Context _c) {
        // Below API 23 the permission is granted at install, so the check reflects the manifest.
        // From 23 on this returns true without checking.
        if (Build.VERSION.SDK_INT < 23) {
            return ContextCompat.checkSelfPermission(_c, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        }
        return true;
    }

    public static boolean headsetCheck(Context _c) {
        AudioManager audioManager = (AudioManager) _c.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        boolean _connected = false;
        // getDevices needs API 23. Only wired headsets and headphones count, not Bluetooth
        // devices.
        if (Build.VERSION.SDK_INT < 23) {
            if (audioManager.isWiredHeadsetOn()) {
                _connected = true;
            }
        } else {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo info : devices) {
                if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    _connected = true;
                }
            }
        }
        return _connected;
    }

    public static void createPushChannel(Context _c) {
        l_log("AlarmUtil::createPushChannel start");
        // Notification channels exist from API 26, and notifications posted to
        // NOTIFICATION_CHANNEL_ID depend on this channel being created first.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "TimeMango Alarm Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("TimeMango NotificationChannel");
            ((NotificationManager) _c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        l_log("AlarmUtil::createPushChannel end");
    }

    /**
     * Returns the response body, or null on any exception, including timeouts of 30 s to connect
     * and 10 s per read.
     */
    public static String httpPostRequest(Context _c, String _url, String _params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
            l_log("Sending 'POST' request to URL : " + _url);
            l_log("Post parameters : " + _params);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so _params must already be ASCII,
            // for example URL-encoded.
            outputStream.writeBytes(_params);
            outputStream.flush();
            outputStream.close();
            l_log("Response Code : " + connection.getResponseCode());
            Charset charset = Charset.forName("UTF-8");
            // An HTTP error status makes getInputStream throw, so the method then returns null.
            // Lines are appended without separators, so the returned body loses its line breaks.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            StringBuffer response = new StringBuffer();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                response.append(line);
            }
            bufferedReader.close();
            return response.toString();
        } catch (IOException e) {
            l_log("AlarmUtil::httpPostRequest()() error=" + e);
            log_stack_trace(_c, "AlarmUtil::httpPostRequest()", e.getStackTrace());
        } catch (Exception e) {
            l_log("AlarmUtil::httpPostRequest()() error=" + e);
            log_stack_trace(_c, "AlarmUtil::httpPostRequest()", e.getStackTrace());
        }
        return null;
    }

    public static void cancelSnooze(Context _c, int _p_id, int _t_id, String _type) {
        try {
            Intent receiver = new Intent(_c, WakeupReceiver.class);
            receiver.putExtra("p_id", _p_id);
            receiver.putExtra("t_id", _t_id);
            receiver.putExtra("type", _type);
            // snooze alarms use the time id offset by 20000
            int _id = _t_id + 20000;
            // Cancelling only runs when the alarm is registered. The short sleep lets the cancel
            // take effect before the second check, whose result goes to the log.
            if (checkAlarmEnter(_c, _id)) {
                cancelAlarm(_c, receiver, _id);
                Thread.sleep(10L);
                file_log(_c,
                        "cancelSnooze() snooze_delete id=" + _id + ",type=" + _type + ",cancel result="
                        + checkAlarmEnter(_c, _id));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            l_log("AlarmUtil::cancelSnooze()() error=" + e);
            log_stack_trace(_c, "AlarmUtil::cancelSnooze()", e.getStackTrace());
        }
    }

	public static void reEnterTimeTable(Context theActivity) {
		file_log(theActivity, "AlarmUtil::reEnterTimeTable() start");
		String file_data = readSetting(theActivity, time_table_id);
		// The status is set to OK before any work, so it stays OK unless some entry runs out of
		// retries and overwrites it with that entry's hour and minute.
		writeSetting(theActivity, "enterDateChangeOK", "enterDateChange");
		try {
			// Expected shape is {"time_table": {"<hour>": {"<minute>": [ ... ]}}}, and only
			// minutes with a non-empty array get an alarm.
			JSONObject root = new JSONObject(file_data);
			JSONObject time_table = (JSONObject) root.get("time_table");
			Iterator _keys = time_table.keys();
			while (_keys.hasNext()) {
				String hour_str = _keys.next().toString();
				if (!time_table.has(hour_str)) { continue; }
				JSONObject hours = (JSONObject) time_table.get(hour_str);
				Iterator _k2 = hours.keys();
				while (_k2.hasNext()) {
					String minute_str = _k2.next().toString();
					if (!hours.has(minute_str)) {
						continue;
					}
					JSONArray list = (JSONArray) hours.get(minute_str);
					if (list != null) {
						if (list.length() <= 0) {
							continue;
						}
						int hour = Integer.parseInt(hour_str);
						int hour2 = Integer.parseInt(minute_str);
						int _id = (hour * 60) + hour2 + 3000;
						Intent receiver = new Intent(theActivity, WakeupReceiver.class);
						receiver.putExtra("hour", hour_str);
						receiver.putExtra("minute", minute_str);
						receiver.putExtra("id", _id);

						// Alarms already registered under this id are left alone, so calling this
						// repeatedly does not reset them.
						if (!AlarmUtil.checkAlarmEnter(theActivity, _id)) {
							Calendar calendar = getAlarmDateByTime(hour, hour2);
							try {
								// retry until the alarm is registered, giving up after 20 failures
								int _i = 0;
								Boolean rr = false;
								// _i counts only failed checks. A successful check ends the loop
								// at the next test, and each attempt before the twentieth failure
								// is logged.
								while (!rr) {
									AlarmUtil.startAlarm(theActivity, calendar, receiver, _id);
									Thread.sleep(10);
									rr = AlarmUtil.checkAlarmEnter(theActivity, _id);
									if (!rr) { _i++; }
									if (_i >= 20) {
										writeSetting(theActivity, "enterDateChangeError:[" + hour_str + ":" + minute_str + "]", "enterDateChange");
										break;
									} else {
										file_log(theActivity, "AlarmUtil::reEnterTimeTable() setting alarm at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()) + "; id " + _id + ",rr=" + rr);
									}
								}
							} catch (InterruptedException e) {
								log_stack_trace(theActivity, "AlarmUtil::reEnterTimeTable()", e.getStackTrace());
							}
						} else {
							continue;
						}
					}
				}
			}
		} catch (JSONException e) {
			log_stack_trace(theActivity, "AlarmUtil::reEnterTimeTable()", e.getStackTrace());
		}
		file_log(theActivity, "AlarmUtil::reEnterTimeTable() end");
	}

    public static boolean httpPostRequestGTTS(Context _c, String _url, JSONObject _jsonObject, CallbackContext callbackContext) {
        try {
            // Only text is URL-encoded here. server_ver, name, languageCode and ssmlGender go into
            // the body as given and must already be URL-safe.
            String _params = "server_ver=" + _jsonObject.getString("server_ver") + "&text="
                    + URLEncoder.encode(_jsonObject.getString("text"), "UTF-8") + "&name=" + _jsonObject.getString("name")
                    + "&languageCode=" + _jsonObject.getString("languageCode") + "&ssmlGender="
                    + _jsonObject.getString("ssmlGender");
            HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
            l_log("httpPostRequestGTTS() Sending 'POST' request to URL : " + _url);
            l_log("httpPostRequestGTTS() Post parameters : " + _params);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(_params);
            outputStream.flush();
            outputStream.close();
            l_log("Response Code : " + connection.getResponseCode());
            InputStream inputStream = connection.getInputStream();
            // Every call writes the same cache file, so a new request replaces the audio the
            // previous one saved.
            String to_file_path = _c.getExternalCacheDir() + "/google_tts.mp3";
            l_log("httpPostRequestGTTS() to_file_path=" + to_file_path);
            FileOutputStream fileOutputStream = new FileOutputStream(to_file_path);
            byte[] buffer = new byte[256];
            while (true) {
                int read = inputStream.read(buffer);
                if (read <= -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            inputStream.close();
            fileOutputStream.close();
            // Success and failure both report Status.OK, and the message "google_tts.mp3" or
            // "error" is what tells them apart. Each call sends exactly one result.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "google_tts.mp3"));
            return true;
        } catch (JSONException e) {
            file_log(_c, "AlarmUtil::httpPostRequestGTTS() error=" + e);
            log_stack_trace(_c, "AlarmUtil::httpPostRequestGTTS()", e.getStackTrace());
        } catch (IOException e) {
            l_log("AlarmUtil::httpPostRequestGTTS()() error=" + e);
            log_stack_trace(_c, "AlarmUtil::httpPostRequestGTTS()", e.getStackTrace());
        } catch (Exception e) {
            l_log("AlarmUtil::httpPostRequestGTTS()() error=" + e);
            log_stack_trace(_c, "AlarmUtil::httpPostRequestGTTS()", e.getStackTrace());
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "error"));
        return false;
    }

    public static void stopOtherApp(Context _c) {
        AudioManager audioManager = (AudioManager) _c.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // AudioFocusRequest requires API 26. Requesting AUDIOFOCUS_GAIN asks other apps to stop
        // their playback.
        int _result = audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes).build());
        if (_result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            file_log(_c, "stopOtherApp::AUDIOFOCUS_REQUEST_FAILED()");
        } else if (_result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            file_log(_c, "stopOtherApp::AUDIOFOCUS_REQUEST_GRANTED()");
        } else if (_result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            file_log(_c, "stopOtherApp::AUDIOFOCUS_REQUEST_DELAYED()");
        }
    }

    public static void abandonOtherApp(Context _c) {
        l_log("AlarmUtil::abandonOtherApp() start");
        ((AudioManager) _c.getSystemService(Context.AUDIO_SERVICE))
                .abandonAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    AlarmUtil.l_log("AlarmUtil::abandonOtherApp() AUDIOFOCUS_LOSS_TRANSIENT");
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    AlarmUtil.l_log("AlarmUtil::abandonOtherApp() AUDIOFOCUS_GAIN");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    AlarmUtil.l_log("AlarmUtil::abandonOtherApp()AUDIOFOCUS_LOSS");
                }
            }
        });
        l_log("AlarmUtil::abandonOtherApp() end");
    }

    public static void initAd(Context _c) {}

    public static void translate(Context _c, String _query, String _source, String _target, CallbackContext callbackContext) {}

    /**
     * Runs RequestHttpURLConnection.request off the main thread, and the result is only logged.
     */
    public static class NetworkTask extends AsyncTask<Void, Void, String> {
        private String url;
        private ContentValues values;

        public NetworkTask(String url, ContentValues values) {
            this.url = url;
            this.values = values;
        }

        @Override
        protected String doInBackground(Void... params) {
            // 결과 확인
            RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
            l_log("NetworkTask::doInBackground() url=" + url);
            l_log("NetworkTask::doInBackground() values=" + values);
            String result = requestHttpURLConnection.request(url, values); // 해당 URL로 부터 결과물을 얻어온다.
            l_log("NetworkTask::doInBackground() result=" + result);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            l_log("NetworkTask result:" + s);
            l_log("NetworkTask result: end");
        }
    }

}

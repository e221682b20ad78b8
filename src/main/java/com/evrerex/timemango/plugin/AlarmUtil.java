/*
 * Keeps the plugin's shared static state and the helpers behind an alarm app whose screens run in
 * a Cordova web view. Alarm groups, the per-minute time table and user data are stored as JSON
 * strings in the default SharedPreferences under alarm_save_id, time_table_id and
 * user_data_save_id. Most helpers parse the whole string, change one node and write the whole
 * string back, so each write replaces everything stored under that key. Alarms go through
 * AlarmManager with request codes built from the minute of the day plus 3000, or from the time id
 * plus 20000 for snoozes. Sounds play on several static MediaPlayer fields, one per role, each
 * released before it is reused. Results reach JavaScript through CallbackContext results, or
 * through sendJavascript once my_cordova and my_webView are set.
 */
package com.evrerex.timemango.plugin;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import androidx.core.content.ContextCompat;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.amazonaws.services.s3.AmazonS3Client;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Static fields and helpers for logging, GPS file handling, alarm scheduling and snooze,
// settings storage, and lookups into the saved alarm data stored as JSON.
public class AlarmUtil {
    /**
     * Tag for every logcat line that l_log writes.
     */
    public static String LOG_TAG = "TimeMango";
    /**
     * Return codes of getConnectivityStatus, built from the active network's type: 1 for Wi-Fi, 2
     * for mobile.
     */
    public static int TYPE_MOBILE = 2;
    /**
     * Left at its default of 0. _sendError, _sendGPS, sendGPS_tomarrow and the weather requests
     * compare net_state with the literal 0, so this value has to stay 0 for those checks to agree
     * with getConnectivityStatus.
     */
    public static int TYPE_NOT_CONNECTED;
    public static int TYPE_WIFI = 1;
    /**
     * Player owned by play_alarm_sound and play_alarm_sound_with_alarm_sound. Each of them
     * releases the previous one first, and their completion listeners set it back to null.
     */
    public static MediaPlayer alarm_Player;
    /**
     * Preference key of the alarm-group JSON, shaped {"alarm_datas":[{"id", "times":[...], ...}]}.
     * Every alarm-data reader and writer in this class parses that string again and stores it back
     * whole.
     */
    public static String alarm_save_id = "alarm_data9";
    /**
     * Player used by just_play_bgm, just_play_alarm_bgm and play_temp. It is stopped through
     * stop_bgm0 and turned down through bgmVolnum, never through the bgmPlayer1 helpers.
     */
    public static MediaPlayer bgmPlayer;
    /**
     * Player used by play_bgm and every play_*_m variant. stop_bgm, pause_bgm, resume_bgm,
     * bgm_state and set_bgm_volume work only on this one.
     */
    public static MediaPlayer bgmPlayer1;
    /**
     * Presigning speech client built by vocie_init. It is null when init ran without a network,
     * and then play_voice only releases the old player and returns without sending any result.
     */
    public static AmazonPollyPresigningClient client;
    /**
     * Id of the latest DownloadManager request queued by save_voice_file. The completion receiver
     * queries only this id and ignores broadcasts while it is -1. init_voice_file_url resets it to
     * 0.
     */
    public static long cus_downloadID;
    public static DescribeVoicesRequest describeVoicesRequest;
    /**
     * The single completion receiver save_voice_file keeps registered. It is unregistered before a
     * new one is registered, and cleared by the receiver itself once it has handled its download.
     */
    public static BroadcastReceiver download_receiver;
    public static MediaPlayer effect_Player;
    /**
     * True from the radio's onPrepared until stop_radio or the radio's error listener. radioVolnum
     * and stop_radio act only while it is true.
     */
    public static boolean isRadidPlay;
    public static MediaPlayer list_Player;
    /**
     * Gates only l_log. file_log still appends every message to the daily log file, whatever this
     * flag is.
     */
    public static boolean mDebug = true;
    /**
     * Total number of plays per voice request. Each play_voice/play_voice_url call overwrites it.
     * A pass is one run through alarm_sound_list. Passes repeat until play_voice_count reaches
     * this value. With 3, the list plays three times, and play_sound_list waits 3 s between
     * passes.
     */
    public static int max_play_voice_count = 3;
    /**
     * Player for play_voice and play_voice_url. stop_voice releases it, and the completion
     * listeners release it after the last repeat.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Set from outside this class. sendJavascript does nothing while it is null, and it uses the
     * web view that my_webView holds.
     */
    public static CordovaInterface my_cordova;
    public static CordovaWebView my_webView;
    /**
     * Stream level saved before the first volume raise, or -1 when none is saved. The
     * sound_volume_up* methods store it only while it is -1, and every restore writes it back and
     * resets it to -1. The music and alarm streams share this one slot.
     */
    public static int nCurrentVolumn = -1;
    /**
     * Plays or passes finished so far. The voice players and the sound-list players both count
     * here against max_play_voice_count, and stop_voice sets it to that maximum.
     */
    public static int play_voice_count;
    /**
     * Streaming player owned by play_radio and released by stop_radio or by the radio's error
     * listener.
     */
    public static MediaPlayer radio_Player;
    public static String radio_id;
    public static String radio_url;
    /**
     * Wake lock held only for a moment inside devicePowerUP.
     */
    private static PowerManager.WakeLock sCpuWakeLock;
    public static String server_url = "";
    public static String server_version = "0_0_1";
    public static String setting_filename = "time_mango";
    public static int snooze_min = 5;
    /**
     * Preference key of the time table, shaped {"time_table":{hour:{minute:[entry,...]}}}. Each
     * entry has type, p_id, t_id and time, and the hour and minute keys are decimal strings
     * without padding.
     */
    public static String time_table_id = "time_table";
    public static MediaPlayer tmp_Player;
    /**
     * Preference key of the user JSON. It holds idPlayerData, options.alarm_speaker, weather_items
     * and time_delay_ani, which the getters below read.
     */
    public static String user_data_save_id = "user_data";
    public static Vibrator vibrator;
    /**
     * Voice list that vocie_init's background thread fills after describeVoices succeeds.
     */
    public static List<Voice> voices;
    // The region with which to instantiate the Amazon Polly client by default
    public static Regions MY_REGION = Regions.AP_NORTHEAST_2;
    /**
     * Turns true only after the voice list loaded. Until then check_init_voice builds a new client
     * and reloads the list on each call.
     */
    public static boolean voice_load_complete = false;
    /**
     * Copy of the vibrate flag from the list start. The delayed pass runnables read it to restart
     * weak vibration, because later entries are always played with useVibrate false.
     */
    public static boolean isUseVibrate = false;
    /**
     * isLoadingBGM is true while bgmPlayer1 prepares. isLoadingCompleteBGM turns true once a BGM
     * player is ready.
     * True once onPrepared has accepted a preparation and started it. Every new play call resets
     * it to false.
     * Set to true only in onPrepared, once a background player has really started. It is cleared
     * when a new load begins and in stop_bgm.
     */
    public static boolean isLoadingCompleteBGM = false;
    /**
     * True from just before prepareAsync until onPrepared consumes it.
     * True from just before prepareAsync until onPrepared or stop_bgm. onPrepared starts playback
     * only while this is still true, so a stop during preparation means nothing plays.
     */
    public static boolean isLoadingBGM = false;
    /**
     * Read by play_sound_list_start. The list is never filled here, so it must be filled before
     * starting the list.
     * Each entry is "type@filename". "CUS" reads from Alarms/TimeMango and "mp3" reads from
     * Documents/voice, both under the app's external files dir. An entry without "@" throws
     * ArrayIndexOutOfBoundsException on arr_str[1].
     */
    public static ArrayList<String> alarm_sound_list = new ArrayList<>();
    /**
     * Players for the jog sound, appended only from their onPrepared callbacks. Its order follows
     * which preparation finished first, and it may hold fewer than jod_sound_max players for a
     * while.
     */
    public static ArrayList<MediaPlayer> jog_sound = new ArrayList<>();
    /**
     * Next jog player to start. play_jog_sound wraps it back to 0 when it reaches jod_sound_max.
     */
    public static int jod_sound_index = 0;
    /**
     * How many jog players jog_sound_init creates, and the bound at which the rotation index
     * wraps.
     */
    public static int jod_sound_max = 10;
    /**
     * Last voice URL given to the voice player. play_voice stores the presigned URL here and
     * play_voice_url stores the caller's URL.
     */
    public static String vocie_url = null;
    /**
     * Handler and runnable of the pending 3-second gap between sound-list passes. stop_voice and
     * stop_sound_list remove the runnable so no further pass starts.
     */
    public static Handler play_list_handler = null;
    public static Runnable playListRunnable = null;
    public static String default_voice = "Seoyeon";
    /**
     * Level sound_volume_restore and sound_volume_restore_width_alarm_sound set back on the radio
     * player once the alarm sound is done.
     */
    public static float radio_volume = 1.0F;
    /**
     * Shared speech engine created by initTTS and shut down by ttsDestory.
     */
    public static TextToSpeech tts = null;
    /**
     * 1 after ttsPlay asked for speech, and 0 after ttsStop. ttsPlay stops the engine first when
     * it is still 1.
     */
    public static int tts_playState = 0;
    /**
     * Speech parameters passed to every speak call. initTTS creates it and ttsDestory drops it.
     */
    public static Bundle tts_params = null;
    /**
     * When true, sound_volume_up_by_type leaves the music stream level alone.
     */
    public static boolean isHeadSet = false;
    public static boolean isBeforeMinute = false;
    /**
     * Listener for the utterance in progress. onDone reports to it once and clears it, while
     * onError reports and keeps it.
     */
    public static AlarmVoiceCallback ttd_callback = null;
    /**
     * Id of the notification channel createPushChannel registers on API 26 and later.
     */
    public static String NOTIFICATION_CHANNEL_ID = "com.evsatix.timemango2.channel";
    public static String google_ad_id = "ca-app-pub-0000000000000000~0000000000";
    public static String benner_id = "ca-app-pub-0000000000000000/0000000000";
    public static String full_screen_ad = "ca-app-pub-0000000000000000/0000000001";

    /**
     * A formatter is built on every call because SimpleDateFormat is not thread-safe and this is
     * called from logging on several threads. It uses the default locale and time zone.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Only writes to logcat, and only while mDebug is true.
     */
    public static void l_log(String msg) {
        if (mDebug)
            Log.d(LOG_TAG, msg);
    }

    public static String gps_file_id = "gps_data.txt";
    public static void file_gps(Context context, String str) {
        // Appends str as one line to gps_data.txt under the app's external files dir. _sendGPS
        // writes its offline records here, readGPSFile reads them and deleteGPSFile clears them.
        String file_url = context.getExternalFilesDir(null).toString()+"/"+gps_file_id;
        if (file_url != null) {
            file_log(context,"AlarmUtil::file_gps() file_url="+file_url);
            File file_obj = new File(file_url);
            if (!file_obj.exists()) {
                try {
                    file_obj.createNewFile();
                }
                catch(IOException e) {
                    file_log(context,"AlarmUtil::file_gps() error="+e);
                    log_stack_trace(context,"AlarmUtil::file_gps()",e.getStackTrace());
                }
            }
            try {
                // FileWriter in append mode keeps the earlier records and writes with the platform
                // default charset.
                BufferedWriter bfw = new BufferedWriter(new FileWriter(file_obj, true));
                bfw.append(str);
                bfw.newLine();
                bfw.close();
            }
            catch(IOException e) {
                file_log(context,"AlarmUtil::file_gps() error="+e);
                log_stack_trace(context,"AlarmUtil::file_gps()",e.getStackTrace());
            }
        }
    }

    /**
     * Returns the whole GPS file with every line ending in "\n". A missing or unreadable file
     * gives "", so an empty file and a missing one look the same to the caller.
     */
    public static String readGPSFile(Context context) {
        String file_url = context.getExternalFilesDir(null).toString()+"/"+gps_file_id;
        StringBuffer strBuffer = new StringBuffer();
        String line;
        try {
            InputStream is = new FileInputStream(file_url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                strBuffer.append(line + "\n");
            }
            reader.close();
            is.close();
        }
        catch(IOException e) { e.printStackTrace(); return ""; }
        return strBuffer.toString();
    }

    /**
     * Returns File.delete's result, so it also returns false when there was no file to delete.
     */
    public static boolean deleteGPSFile(Context context) {
        String file_url = context.getExternalFilesDir(null).toString()+"/"+gps_file_id;
        File file = new File(file_url);
        boolean success = file.delete();
        if(success) {
            return true;
        }
        else {
            return false;
        }
    }

    public static void file_log_with_name(Context context,String file_name,String str) {
        l_log(str);
        // One file per name per day, such as name_yyyy-MM-dd.txt. Unlike file_log, its lines carry
        // no timestamp prefix.
        file_name += "_"+new SimpleDateFormat("yyyy-MM-dd").format(new Date())+".txt";
        String file_url = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS+"/log").toString()+"/"+file_name;
        if (file_url != null) {
            File file_obj = new File(file_url);
            try {
                if (!file_obj.exists()) {
                    file_obj.createNewFile();
                }
                BufferedWriter bfw = new BufferedWriter(new FileWriter(file_obj, true));
                bfw.write(str);
                bfw.newLine();
                bfw.close();
            }
            catch(IOException e) {
                e.printStackTrace();
           }
        }
    }

    /**
     * Appends to Documents/log/tm_log_yyyy-MM-dd.txt under the app's external files dir, so a new
     * file starts each day. It mirrors to logcat first and skips the file when context is null or
     * external storage is not available.
     */
    public static void file_log(Context context,String str) {
        l_log(str);
        if(context != null) {
            String file_name = "tm_log_"+new SimpleDateFormat("yyyy-MM-dd").format(new Date())+".txt";
            File external_obj = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS+"/log");
            if(external_obj != null) {
                String file_url = external_obj.toString();
                if (file_url != null) {
                    file_url += "/"+file_name;
                    File file_obj = new File(file_url);
                    try {
                        if (!file_obj.exists()) {
                            file_obj.createNewFile();
                        }
                        BufferedWriter bfw = new BufferedWriter(new FileWriter(file_obj, true));
                        // Each record is prefixed with getCurrentDate(), such as "yyyy-MM-dd
                        // HH:mm:ss : message".
                        bfw.append(getCurrentDate()+" : "+str);
                        bfw.newLine();
                        bfw.close();
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Schedules a broadcast of intent at c, with tId as the request code; a null c does nothing.
     * FLAG_UPDATE_CURRENT reuses the PendingIntent with the same code and intent filter and
     * replaces its extras, so scheduling the same tId again moves the alarm instead of adding a
     * second one.
     */
    public static void startAlarm(Context context, Calendar c,Intent intent,int tId) {
        if(c != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                l_log("Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
                // The same broadcast PendingIntent doubles as the show intent of AlarmClockInfo.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(c.getTimeInMillis(), pendingIntent), pendingIntent);
                l_log("setAlarmClock");
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                l_log("Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT");
                // From KitKat on a plain set may be delayed and batched, so setExact is used to
                // keep the exact time.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            }
            else {
                l_log("Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
                alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            }
            long cTime = System.currentTimeMillis();
            // Logs the delay from now in milliseconds, for example 3600000 for an alarm one hour
            // ahead.
            file_log(context,"AlarmUtil::set alarm id["+tId+"] time["+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime())+"] in millis: "+(c.getTimeInMillis()-cTime));
        }
    }

    /**
     * The argument is a delay in milliseconds despite its name; checkSnooze passes 60000 times the
     * minutes. Seconds are set to zero but milliseconds are kept, so at 07:30:45.123 a delay of
     * 300000 gives 07:35:00.123. A delay of zero or less returns null.
     */
    public static Calendar getNextSnooze(long snooze_min) {
        if (snooze_min > 0) {
            TimeZone tz = TimeZone.getDefault();
            Calendar c = (Calendar) new GregorianCalendar(tz);
            Date currentTime = new Date();
            c.setTime(currentTime);
            c.set(Calendar.SECOND, 0);
            long cTime = c.getTimeInMillis();
            c.setTimeInMillis(cTime + snooze_min);
            return c;
        }
        return null;
    }

    /**
     * Computes the same time as getNextSnooze and schedules intent there with request code tId. It
     * returns the calendar, or null without scheduling anything when snooze_min is not positive.
     */
    public static Calendar startSnooze(Context context, long snooze_min,Intent intent,int tId) {
        if (snooze_min > 0) {
            TimeZone tz = TimeZone.getDefault();
            Calendar c = (Calendar) new GregorianCalendar(tz);
            Date currentTime = new Date();
            c.setTime(currentTime);
            c.set(Calendar.SECOND, 0);
            long cTime = c.getTimeInMillis();
            c.setTimeInMillis(cTime + snooze_min);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                l_log("Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
                // cTime + snooze_min is the same instant that c holds.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(cTime + snooze_min, pendingIntent), pendingIntent);
                l_log("setAlarmClock");
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                l_log("Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT");
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, cTime + snooze_min, pendingIntent);
            }
            else {
                l_log("Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
                alarmManager.set(AlarmManager.RTC_WAKEUP, cTime + snooze_min, pendingIntent);
            }
            file_log(context,"AlarmUtil::set snooze id[" + tId + "]  in millis: " + snooze_min + "[c:" + (cTime + snooze_min) + "]");
            return c;
        }
        return null;
    }

    /**
     * With FLAG_NO_CREATE an existing matching PendingIntent is returned and no new one is made.
     * Intent matching ignores extras, so this bare WakeupReceiver intent finds alarms set with the
     * same request code, whatever extras they carried.
     */
    public static boolean checkAlarmEnter(Context context,int tId) {
        Intent alarmIntent = new Intent(context, WakeupReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, tId, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        return (pendingIntent != null);
    }

    public static void cancelAlarm(Context context,Intent intent,int tId) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        file_log(context,"AlarmUtil::cancelling alarm id "+tId);
        // If no matching PendingIntent exists, getBroadcast creates one here, so the cancel calls
        // below always have a target.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tId,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself, not only the alarm, is what makes later
        // checkAlarmEnter lookups for this code return false.
        pendingIntent.cancel();
    }

    public static String readSetting(Context context,String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives "". Callers then fail in new JSONObject(""), which throws
        // JSONException, so a store that was never written ends up in their catch blocks.
        String map_key = prefs.getString(name,"");
        return  map_key;
    }

    /**
     * Parameter order is (context, data, name), the reverse of the key-then-value order one might
     * expect.
     */
    public static void writeSetting(Context context,String data,String name) {
        l_log("AlarmUtil::writeSetting() "+name+"="+data);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs !=  null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(name,data);
                // commit() writes synchronously before it returns, so a readSetting right after
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the first entry of group pId's times whose type equals tt. It returns null when the
     * group, its times or a match is missing, or when the stored JSON is broken.
     */
    public static JSONObject findAlarmDataWidthGroup(Context context,int pId,int tt) {
        JSONObject p_data = null;
        p_data = getAlarmGroupData(context,pId);
        if(p_data != null) {
            try {
                JSONArray p_data_array = p_data.getJSONArray("times");
                if(p_data_array != null) {
                    int t_len = p_data_array.length();
                    for (int i = 0; i < t_len; i++) {
                        JSONObject t_obj = (JSONObject) p_data_array.get(i);
                        int t_type = t_obj.getInt("type");
                        l_log("AlarmUtil::findAlarmDataWidthGroup() t_type="+t_type);
                        if (t_type == tt) {
                            return t_obj;
                        }
                    }
                }
            }
            catch(JSONException e) {
                file_log(context,"AlarmUtil::findAlarmDataWidthGroup() error="+e);
                log_stack_trace(context,"AlarmUtil::findAlarmDataWidthGroup()",e.getStackTrace());
            }
        }
        return null;
    }

    /**
     * Returns the parsed alarm_datas array, or null when the store is missing or malformed. Pair
     * it with getAlarmGroupDataByList to avoid parsing once per lookup.
     */
    public static JSONArray getAlarmGroup(Context context) {
        JSONArray group_array = null;
        String result_str = AlarmUtil.readSetting(context,alarm_save_id);
        try {
            JSONObject group_data = new JSONObject(result_str);
            group_array = group_data.getJSONArray("alarm_datas");
        }
        catch(JSONException e) {
            file_log(context,"AlarmUtil::getAlarmGroup() error="+e);
            log_stack_trace(context,"AlarmUtil::getAlarmGroup()",e.getStackTrace());
        }
        return group_array;
    }

    /**
     * True as soon as any time of group pId has a non-zero start_time_value or end_time_value. It
     * is false for an unknown group or on a JSON error.
     */
    public static boolean checkTimeDelay(Context context,int pId) {
        JSONObject p_data = null;
        p_data = getAlarmGroupData(context,pId);
        if(p_data != null) {
            try {
                JSONArray p_data_array = p_data.getJSONArray("times");
                if(p_data_array != null) {
                    int t_len = p_data_array.length();
                    for (int i = 0; i < t_len; i++) {
                        JSONObject t_obj = (JSONObject) p_data_array.get(i);
                        int s_value = t_obj.getInt("start_time_value");
                        int e_value = t_obj.getInt("end_time_value");
                        l_log("AlarmUtil::checkTimeDelay() start_time_value="+s_value+",end_time_value="+e_value);
                        if(s_value != 0 || e_value != 0) {
                            return  true;
                        }
                    }
                }
            }
            catch(JSONException e) {
                file_log(context,"AlarmUtil::findAlarmDataWidthGroup() error="+e);
                log_stack_trace(context,"AlarmUtil::findAlarmDataWidthGroup()",e.getStackTrace());
            }
        }
        return false;
    }

    /**
     * For group pId, folds each pending delay into its time. The time moves forward by
     * start_time_value minutes, time_value changes by end minus start, both delays are reset to 0,
     * and the time-table entries and AlarmManager alarms move to the new minute. Only the first
     * group with that id is handled, and it is saved once after all its times.
     */
    public static void reWriteTimeDelay(Context context,int pId) {
        String result_str = AlarmUtil.readSetting(context,alarm_save_id);
        try {
            JSONObject set_json = new JSONObject(result_str);
            JSONArray alarm_datas = set_json.getJSONArray("alarm_datas");
            int len = alarm_datas.length();
            l_log("AlarmUtil::reWriteTimeDelay() len="+len);
            for(int i=0;i<len;i++) {
                JSONObject p_obj = (JSONObject)alarm_datas.get(i);
                int t_pId = p_obj.getInt("id");
                // Times with both delays at 0 are skipped and keep their entries and alarms.
                if(t_pId == pId) {
                    JSONArray t_array = p_obj.getJSONArray("times");
                    int tt_len = t_array.length();
                    for(int j=0;j<tt_len;j++) {
                        JSONObject to_obj = (JSONObject)t_array.get(j);
                        int s_value = to_obj.getInt("start_time_value");
                        int e_value = to_obj.getInt("end_time_value");
                        if(s_value != 0 || e_value != 0) {
                            JSONObject t_obj = (JSONObject)to_obj.get("time");
                            int t_id = to_obj.getInt("id");
                            int hour = t_obj.getInt("hour");
                            int minute = t_obj.getInt("minute");
                            int time_value = to_obj.getInt("time_value");
                            int time_type = to_obj.getInt("type");
                            // Times are handled as minutes since midnight: 07:50 is 470, plus 15
                            // is 485, which is 08:05; past midnight it wraps to the next day.
                            long log_time = hour * 60 + minute;
                            log_time = (log_time + s_value) % 1440;
                            int m_hour = (int)(log_time / 60);
                            int m_minute = (int)(log_time % 60);
                            // time_value changes only while positive. With 30, start 15 and end 5
                            // it becomes 30 - 15 + 5 = 20.
                            if(time_value > 0) {
                                time_value = time_value - s_value + e_value;
                            }
                            t_obj.put("hour",m_hour);
                            t_obj.put("minute",m_minute);
                            to_obj.put("time_value",time_value);
                            to_obj.put("start_time_value",0);
                            to_obj.put("end_time_value",0);
                            // del old values
                            delete_time_table(context,hour,minute,"alarm",pId,t_id);
                            // One minute before the original time. For 00:00 the result is -1,
                            // which wraps to 1439, which is 23:59.
                            long b_time = (hour * 60 + minute) - 1;
                            if (b_time < 0) {
                                b_time = 24 * 60 + b_time;
                            }
                            int b_hour =  (int)(b_time / 60);
                            int b_minute =  (int)(b_time % 60);
                            // The "alarm_before" entry is looked for and removed whatever the
                            // time's type; delete_time_table just returns false when there is
                            // none.
                            delete_time_table(context, b_hour,b_minute,"alarm_before",pId,t_id);
                            // exist_time_table reads its two ints as the hour and minute keys. The
                            // alarm for a minute is cancelled only when no other time-table entry
                            // still needs that minute.
                            if(!exist_time_table(context,hour,minute)) {
                                cancelAlarmWithTime(context, hour, minute);
                            }
                            if(!exist_time_table(context,b_hour,b_minute)) {
                                cancelAlarmWithTime(context, b_hour, b_minute);
                            }
                            // add new values
                            JSONObject obj = new JSONObject();
                            JSONObject t_obj_2 = new JSONObject();
                            t_obj_2.put("hour", m_hour);
                            t_obj_2.put("minute", m_minute);
                            obj.put("type", "alarm");
                            obj.put("p_id", pId);
                            obj.put("t_id", t_id);
                            obj.put("time", t_obj_2);
                            // The new entry is appended and its minute alarm registered. If that
                            // minute already had an alarm, FLAG_UPDATE_CURRENT keeps a single one.
                            addTimeTableData(context,m_hour,m_minute,obj);
                            addAlarmWithTime(context,m_hour,m_minute);
                            // Only times whose type is 2 or 13 get a second "alarm_before" entry
                            // one minute before the moved time.
                            if (time_type == 2 || time_type == 13) {
                                JSONObject obj_r = new JSONObject();
                                JSONObject o_obj_r =  new JSONObject();
                                int nowTime = m_hour * 60 + m_minute;
                                b_time = nowTime - 1;
                                if(nowTime - b_time >= 1) {
                                    if (b_time < 0) {
                                        b_time = 24 * 60 + b_time;
                                    }
                                    b_hour = (int) (b_time / 60);
                                    b_minute = (int) (b_time % 60);
                                    o_obj_r.put("hour", b_hour);
                                    o_obj_r.put("minute", b_minute);
                                    obj_r.put("type", "alarm_before");
                                    obj_r.put("p_id", pId);
                                    obj_r.put("t_id", t_id);
                                    obj_r.put("time", o_obj_r);
                                    addTimeTableData(context, b_hour, b_minute, obj_r);
                                    addAlarmWithTime(context, b_hour, b_minute);
                                }
                            }
                        }
                    }
                    // The changed group is stored back as the whole alarm_datas string, and return
                    // skips any later group with the same id.
                    writeSetting(context,set_json.toString(),alarm_save_id);
                    return;
                }
            }
        }
        catch(JSONException e) {
            file_log(context,"AlarmUtil::reWriteTimeDelay() error="+e);
            log_stack_trace(context,"AlarmUtil::reWriteTimeDelay()",e.getStackTrace());
        }
    }

    /**
     * Parses the whole store on each call. Loops that look up many groups should parse once with
     * getAlarmGroup and use getAlarmGroupDataByList.
     */
    public static JSONObject getAlarmGroupData(Context context,int pId) {
        JSONObject p_data = null;
        String result_str = AlarmUtil.readSetting(context,alarm_save_id);
        try {
            JSONObject set_json = new JSONObject(result_str);
            JSONArray alarm_datas = set_json.getJSONArray("alarm_datas");
            int len = alarm_datas.length();
            l_log("AlarmUtil::getAlarmGroupData() len="+len);
            for(int i=0;i<len;i++) {
                p_data = (JSONObject)alarm_datas.get(i);
                int p_id = p_data.getInt("id");
                if (p_id == pId) {
                    return p_data;
                }
            }
        }
        catch(JSONException e) {
            file_log(context,"AlarmUtil::getAlarmGroupData() error="+e);
            log_stack_trace(context,"AlarmUtil::getAlarmGroupData()",e.getStackTrace());
        }
        return null;
    }

    /**
     * Linear search by "id" in an array the caller already parsed. A null array throws
     * NullPointerException, which the JSONException catch does not cover.
     */
    public static JSONObject getAlarmGroupDataByList(Context context,int pId,JSONArray alarm_datas) {
        JSONObject p_data = null;
        try {
            int len = alarm_datas.length();
            l_log("AlarmUtil::getAlarmGroupDataByList() len="+len);
            for(int i=0;i<len;i++) {
                p_data = (JSONObject)alarm_datas.get(i);
                int p_id = p_data.getInt("id");
                if (p_id == pId) {
                    return p_data;
                }
            }
        }
        catch(JSONException e) {
            file_log(context,"AlarmUtil::getAlarmGroupDataByList() error="+e);
            log_stack_trace(context,"AlarmUtil::getAlarmGroupDataByList()",e.getStackTrace());
        }
        return null;
    }

    /**
     * Linear search by "id" among one group's times, returning the first match or null.
     */
    public static JSONObject getAlarmTimeDataByList(Context context,int tId,JSONArray times) {
        JSONObject t_data = null;
        try {
            int len = times.length();
            l_log("AlarmUtil::getAlarmTimeDataByList() len="+len);
            for(int i=0;i<len;i++) {
                t_data = (JSONObject)times.get(i);
                int t_id = t_data.getInt("id");
                if (t_id == tId) {
                    return t_data;
                }
            }
        }
        catch(JSONException e) {
            file_log(context,"AlarmUtil::getAlarmTimeDataByList() error="+e);
            log_stack_trace(context,"AlarmUtil::getAlarmTimeDataByList()",e.getStackTrace());
        }
        return null;
    }

    /**
     * Returns {"category"} for group pId, plus time_type and time when a times entry has type 3.
     * time_type comes from the group and defaults to 0, and time is stored as a JSON string, not
     * an object. With several type-3 entries the last one wins, and an unknown group gives null.
     */
    public static JSONObject getAlarmCategoryStartData(Context context,int pId) {
        JSONObject p_data = null;
        String result_str = AlarmUtil.readSetting(context,alarm_save_id);
        try {
            JSONObject out_json = new JSONObject();
            JSONObject set_json = new JSONObject(result_str);
            JSONArray alarm_datas = set_json.getJSONArray("alarm_datas");
            int len = alarm_datas.length();
            l_log("AlarmUtil::getAlarmCategoryStartData() len="+len);
            for(int i=0;i<len;i++) {
                p_data = (JSONObject)alarm_datas.get(i);
                int p_id = p_data.getInt("id");
                if (p_id == pId) {
                    out_json.put("category",p_data.getString("category"));
                    JSONArray t_array = p_data.getJSONArray("times");
                    int tt_len = t_array.length();
                    for(int j=0;j<tt_len;j++) {
                        JSONObject to_obj = (JSONObject)t_array.get(j);
                        int a_type = to_obj.getInt("type");
                        l_log("AlarmUtil::getAlarmCategoryStartData() type="+a_type);
                        if(a_type == 3) {
                            JSONObject s_time_obj = to_obj.getJSONObject("time");
                            int time_type = 0;
                            if(p_data.has("time_type")) {
                                time_type = p_data.getInt("time_type");
                            }
                            l_log("AlarmUtil::getAlarmCategoryStartData() time="+s_time_obj.toString());
                            out_json.put("time_type",time_type);
                            out_json.put("time",s_time_obj.toString());
                        }
                    }
                    // An object is returned even when no type-3 entry exists, and it then holds
                    // only "category".
                    return out_json;
                }
            }
        }
        catch(JSONException e) {
            file_log(context,"AlarmUtil::getAlarmCategoryStartData() error="+e);
            log_stack_trace(context,"AlarmUtil::getAlarmCategoryStartData()",e.getStackTrace());
        }
        return null;
    }


	static public float getAlarmVolnume( Context context,int alarm_id)
	{
		float volume = 0;
		
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::getAlarmVolnume() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				
				if( id == alarm_id)
				{
					JSONArray times_array = item.getJSONArray("times");
					// Only the first times entry is read, so a group with an empty times array
					// ends in the JSONException catch and returns 0.
					JSONObject cur_item = (JSONObject)times_array.get(0);
					// volume is stored as a string and parsed, so "0.8" gives 0.8f. A non-numeric
					// string throws NumberFormatException, which is not caught here.
					volume = Float.parseFloat(cur_item.getString("volume"));
					break;
				}
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::getAlarmVolnume() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::getAlarmVolnume()",e.getStackTrace());
		
		}
		
		return volume;
	}
	/**
	 * Stores a random index in random_voice_flag for time time_id of group alarm_id and saves the
	 * store. It returns without writing when the time has no random_voice_list.
	 */
	static public void nextRandomVoice( Context context,int alarm_id,int time_id)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::nextRandomVoice() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				
				if( alarm_id != id )
					continue;
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					if( time_id != cur_item.getInt("id"))
						continue;
					if(  cur_item.has("random_voice_list") ==false)
						return;
					
					JSONArray random_voice_list = (JSONArray)cur_item.get("random_voice_list");
					int max_items = random_voice_list.length();
					// nextInt(n) gives 0 to n-1, so with 4 voices the flag is 0, 1, 2 or 3. An
					// empty list throws IllegalArgumentException from nextInt(0).
					int new_index = new Random().nextInt(max_items);
					
					cur_item.put("random_voice_flag", new_index);
					
					writeSetting(context,root.toString(),alarm_save_id);
					
					AlarmUtil.l_log("AlarmUtil::nextRandomVoice() new_index="+new_index+",max="+max_items);
					return;
				}	
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::nextRandomVoice() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::nextRandomVoice()",e.getStackTrace());
		
		}
	}
	
	/**
	 * Writes hour, minute and time_value into the group-level snooze_data of alarm_id. A group
	 * without snooze_data ends in the catch and nothing is saved.
	 */
	static public void changeSnoozeData( Context context,int alarm_id,int time_value,int hour,int minute)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::changeSnoozeData() len="+len);
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				if( alarm_id == id)
				{
					JSONObject sub_item = (JSONObject)item.get("snooze_data");
					sub_item.put("hour",hour);
					sub_item.put("minute",minute);
					sub_item.put("time_value",time_value);
					writeSetting(context,root.toString(),alarm_save_id);
					break;
				}
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeSnoozeData() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeSnoozeData()",e.getStackTrace());
		}
	}
	/**
	 * Sets only count in the group-level snooze_data; the log text shares the name
	 * changeSnoozeData.
	 */
	static public void changeSnoozeDataWithCount( Context context,int alarm_id,int count)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::changeSnoozeData() len="+len);
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				if( alarm_id == id)
				{
					JSONObject sub_item = (JSONObject)item.get("snooze_data");
					sub_item.put("count",count);
					writeSetting(context,root.toString(),alarm_save_id);
					break;
				}
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeSnoozeData() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeSnoozeData()",e.getStackTrace());
		}
	}
	/**
	 * Writes count and time_value into the snooze_data of time time_id in group alarm_id.
	 * checkSnooze passes the snooze time in seconds of the day as time_value. A time without
	 * snooze_data returns without saving.
	 */
	static public void changeSnoozeTimeDataWithCount( Context context,int alarm_id,int time_id,int count,int time_value)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::changeSnoozeTimeDataWithCount() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				
				if( alarm_id != id )
					continue;
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					if( time_id != cur_item.getInt("id"))
						continue;
					if( cur_item.has("snooze_data") )
					{
						JSONObject snooze_item= (JSONObject)cur_item.get("snooze_data");
						snooze_item.put("count",count);
						snooze_item.put("time_value", time_value);
						writeSetting(context,root.toString(),alarm_save_id);
						AlarmUtil.l_log("AlarmUtil::changeSnoozeTimeDataWithCount() count="+count);
					}
					return;
				}	
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeSnoozeTimeDataWithCount() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeSnoozeTimeDataWithCount()",e.getStackTrace());
		
		}
	}
	/**
	 * Searches every group for the time id and sets its start and end delays on the first match.
	 * reWriteTimeDelay later folds these delays into the stored time.
	 */
	static public void changeAlarmSnoozeTime( Context context,int time_id,int start_time_value,int end_time_value)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::changeAlarmSnoozeTime() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				// The value is not kept, but getInt still throws for a group without "id", which
				// ends the whole search in the catch.
				item.getInt("id");
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					if( time_id != cur_item.getInt("id"))
						continue;
					cur_item.put("start_time_value", start_time_value);
					cur_item.put("end_time_value", end_time_value);
					
					writeSetting(context,root.toString(),alarm_save_id);
					return;
				}	
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeAlarmSnoozeTime() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeAlarmSnoozeTime()",e.getStackTrace());
		}
		
	}
	/**
	 * Resets delay_time_value to 0 on the first time with id time_id in any group, and saves.
	 */
	static public void changeAlarmSnoozeTimeFlag( Context context,int time_id)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::changeAlarmSnoozeTimeFlag() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				item.getInt("id");
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					if( time_id != cur_item.getInt("id"))
						continue;
					cur_item.put("delay_time_value", 0);
					
					writeSetting(context,root.toString(),alarm_save_id);
					return;
				}	
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeAlarmSnoozeTimeFlag() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeAlarmSnoozeTimeFlag()",e.getStackTrace());
		}
		
	}
	/**
	 * Sets snooze_data.count on the first time with id time_id. A time without snooze_data returns
	 * without saving.
	 */
	static public void changeAlarmSnoozeTimeData( Context context,int time_id,int count)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				item.getInt("id");
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					if( time_id != cur_item.getInt("id"))
						continue;
					
					if( cur_item.has("snooze_data"))
					{
						JSONObject snooze_data = cur_item.getJSONObject("snooze_data");
						
						snooze_data.put("count", count);
						AlarmUtil.l_log("AlarmUtil::changeAlarmSnoozeTimeData() count="+count);
						
						writeSetting(context,root.toString(),alarm_save_id);
					}
					return;
				}	
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeAlarmSnoozeTimeFlag() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeAlarmSnoozeTimeFlag()",e.getStackTrace());
		}
		
	}
	/**
	 * Clears both delays on every time of group alarm_id and saves, even when the group has no
	 * times.
	 */
	static public void clearAlarmSnoozeTime( Context context,int alarm_id)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::clearAlarmSnoozeTime() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
					
				if( id != alarm_id )
					continue;
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					cur_item.put("start_time_value", 0);
					cur_item.put("end_time_value", 0);
				}
				
				writeSetting(context,root.toString(),alarm_save_id);
				break;
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::clearAlarmSnoozeTime() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::clearAlarmSnoozeTime()",e.getStackTrace());
		}
	}
	
	/**
	 * Stores running_state on group alarm_id; getAlarmRunningState reads it back.
	 */
	static public void setAlarmRunningState( Context context,int alarm_id,int state)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::setAlarmRunningState() len="+len);
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				if( id == alarm_id)
				{
					item.put("running_state", state);
					
					writeSetting(context,root.toString(),alarm_save_id);
					break;
				}
			}
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::setAlarmRunningState() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::setAlarmRunningState()",e.getStackTrace());
		}
	}
	/**
	 * Returns 0 when the group is missing or has no running_state, because getInt throws and the
	 * catch keeps the default.
	 */
	static public int getAlarmRunningState( Context context,int alarm_id)
	{
		int state = 0;
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::getAlarmRunningState() len="+len);
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				if( id == alarm_id)
				{
					state = item.getInt("running_state");
					break;
				}
			}
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::getAlarmRunningState() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::getAlarmRunningState()",e.getStackTrace());
		}
		return state;
	}
	/**
	 * Returns idPlayerData from the user data, or 0 when it is absent or the data cannot be
	 * parsed. _sendError and _sendGPS send this value to the server.
	 */
	static public int getPlayerData( Context context)
	{
		int player_data = 0;
		String str = readSetting(context,user_data_save_id);
		try {
			JSONObject data_obj = new JSONObject(str);
			if( data_obj.has("idPlayerData"))
				player_data = data_obj.getInt("idPlayerData");
			 
			l_log("getPlayerData() 2 idPlayerData="+player_data);
			
		} catch (JSONException e) {
			file_log(context,"AlarmUtil::getPlayerData() error="+e);
			log_stack_trace(context, "AlarmUtil::getPlayerData()",e.getStackTrace());
		}
		
		return  player_data;
	}
	/**
	 * Returns the weather_items array, or null when it is missing or stored as something else. A
	 * non-array ends in the ClassCastException catch.
	 */
	static public JSONArray getWeatherList(Context context)
	{
		JSONArray arr = null;
		String str = readSetting(context,user_data_save_id);
		
		if( str == null )
			return arr;
		
		try {
			JSONObject data_obj = new JSONObject(str);
			if( data_obj.has("weather_items"))
				arr = (JSONArray) data_obj.get("weather_items");
			 
		} catch (JSONException e) {
			file_log(context,"AlarmUtil::getWeatherList() error="+e);
			log_stack_trace(context, "AlarmUtil::getWeatherList()",e.getStackTrace());
		}
		catch (ClassCastException e) {
			file_log(context,"AlarmUtil::getWeatherList() error="+e);
			log_stack_trace(context, "AlarmUtil::getWeatherList()",e.getStackTrace());
		}
		
		return  arr;
	}
	
	/**
	 * Returns 1 unless options.alarm_speaker exists and is false, in which case it returns 0.
	 * Missing or unreadable user data also gives 1.
	 */
	static public int getAlarmSound( Context context)
	{
		int alarm_speaker = 1;
		String str = readSetting(context,user_data_save_id);
		try {
			l_log("getAlarmSound()  str="+str);
		
			JSONObject data_obj = new JSONObject(str);
			
			if( data_obj.has("options"))
			{
				
				JSONObject data_options = data_obj.getJSONObject("options");
				
				if( data_options.has("alarm_speaker") && data_options.getBoolean("alarm_speaker") == false)
					alarm_speaker = 0;
				
				l_log("getAlarmSound()  alarm_speaker="+alarm_speaker);
			}
			else
			{
				l_log("getAlarmSound()  alarm_speaker no data");
			}
			
		} catch (JSONException e) {
			
			file_log(context,"AlarmUtil::getAlarmSound() error="+e);
			log_stack_trace(context, "AlarmUtil::getAlarmSound()",e.getStackTrace());
		}
		
		return alarm_speaker;
	}
	/**
	 * Sets time_delay_ani to 1 in the user data. When no user data was stored yet, parsing ""
	 * fails and nothing is written.
	 */
	static public void setTimeDelayAni( Context context)
	{
		String str = readSetting(context,user_data_save_id);
		try {
		
			JSONObject data_obj = new JSONObject(str);
			
			data_obj.put("time_delay_ani", 1);
			
			writeSetting(context,data_obj.toString(),user_data_save_id);
			 
		} catch (JSONException e) {
			file_log(context,"AlarmUtil::setTimeDelayAni() error="+e);
			log_stack_trace(context, "AlarmUtil::setTimeDelayAni()",e.getStackTrace());
		}
	}
	
	/**
	 * Walks every time of every group, whatever alarm_id is, and returns true at the first with
	 * type 1.
	 */
	static public boolean chekcOldAlarmData( Context context,int alarm_id)
	{
		
		String str = readSetting(context,alarm_save_id);
		
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					int type = cur_item.getInt("type");
					if( type ==1)
						return true;
					
				}
			}

		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::chekcOldAlarmData() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::chekcOldAlarmData()",e.getStackTrace());
		
		}
		return false;
	}
	
	/**
	 * Returns a new array for the time with id time_id: the match first, then at most one earlier
	 * and one later neighbour. It returns null when the id is not found.
	 */
	static public JSONArray getAlarmData( Context context,int time_id)
	{
		String str = readSetting(context,alarm_save_id);
		
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					
					if( cur_item.getInt("id") == time_id )
					{
						// the matching item, followed by its usable neighbours
						JSONArray new_arr = new JSONArray();
						new_arr.put(cur_item);
						
						// Only positions above 1 look back, so the time at index 1 never adds the
						// one at index 0.
						if( j>1 )
						{
							JSONObject pre_item = (JSONObject)times_array.get(j-1);
							int pre_type = pre_item.getInt("type");
							int  pre_time_value = 0;
							if( pre_item.has("time_value"))
								pre_time_value = pre_item.getInt("time_value");
							// A preceding type-13 entry is added only while its time_value is
							// positive. Otherwise the entry two places back is added, whatever its
							// type. For types [3, 2, 13 with time_value 0, 5] and j = 3, the
							// result is [index 3, index 1].
							if( pre_type == 13)
							{
								if( pre_time_value>0)
									new_arr.put( times_array.get(j-1));
								else if( j>1)
									new_arr.put( times_array.get(j-2));
							}
							else
							if( pre_type != 100
								&& pre_type >-1
							)
							{
								
								// Any other preceding type is added unless it is 100 or negative.
								new_arr.put( times_array.get(j-1));
							}
							
						}
							
						// The following entry is added under the same rule of type not 100 and not
						// negative.
						if( j< (times_array_len-1) )
						{
							JSONObject next_item = (JSONObject)times_array.get(j+1);
							int next_type = next_item.getInt("type");
							
							if( next_type != 100
									 && next_type >-1
								)
							{
								new_arr.put(next_item);
							}
						}
						
						return new_arr;
						
					}
				}
			}

		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::getAlarmData() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::getAlarmData()",e.getStackTrace());
		
		}
		return null;
	}
	/**
	 * Returns the first time with this id in any group, or null. _sendGPS and getTimeTableData
	 * rely on time ids being unique across groups.
	 */
	static public JSONObject getTimeItemData( Context context,int time_id)
	{
		
		String str = readSetting(context,alarm_save_id);
		
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					
					if( cur_item.getInt("id") == time_id )
						return cur_item;
						
				}
			}

		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::getTimeItemData() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::getTimeItemData()",e.getStackTrace());
		
		}
		return null;
	}
	
	/**
	 * Next occurrence of obj's hour:minute at second 0, or null when obj has no hour. At 09:00 an
	 * 08:30 time gives tomorrow 08:30, while 10:15 gives today.
	 */
	static public Calendar getAlarmDate( JSONObject obj) throws JSONException
	{
		Calendar date = null;
		TimeZone tz = TimeZone.getDefault();
		Calendar calendar = new GregorianCalendar(tz);
		Calendar calendar_cur = new GregorianCalendar(tz);
		calendar_cur.setTime(new Date());
		calendar.setTime(new Date());
		int hour = -1;
		int minute = 0;
		
		if( obj.has("hour"))
			hour =obj.getInt("hour");
		
		if( obj.has("minute"))
			minute = obj.getInt("minute");
		
		if( hour >=0 )
		{
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE,minute);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);
			
			// a time already passed today moves to tomorrow
			int ifAddDateFlag = 0;
			// Now includes seconds and milliseconds, so at 08:00:00.500 a time of 08:00 already
			// counts as passed and moves to tomorrow.
			if( calendar_cur.getTimeInMillis() > calendar.getTimeInMillis())
				ifAddDateFlag = 1;
			
			// Calendar is lenient, so day 31 + 1 = 32 rolls into the 1st of the next month when
			// the time is computed.
			calendar.set(Calendar.DATE,  calendar_cur.get(Calendar.DAY_OF_MONTH)+ifAddDateFlag);
			
			date = calendar;
		}
		
		return date;
		
	}
	
	/**
	 * Same as getAlarmDate for a plain hour and minute. addAlarmWithTime and reEnterTimeTable
	 * schedule with it, and a negative hour gives null.
	 */
	static public Calendar getAlarmDateByTime( int hour,int minute)
	{
		Calendar date = null;
		TimeZone tz = TimeZone.getDefault();
		Calendar calendar = new GregorianCalendar(tz);
		Calendar calendar_cur = new GregorianCalendar(tz);
		calendar_cur.setTime(new Date());
		calendar.setTime(new Date());
		
		if( hour >=0 )
		{
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE,minute);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);
			
			l_log("getAlarmDateByTime() hour="+calendar_cur.getTimeInMillis()+" > "
					+calendar.getTimeInMillis());

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String s1 = format.format(calendar_cur.getTime());
			String s2 = format.format(calendar.getTime());
			l_log("AlarmUtil::getAlarmDateByTime  now["+s1+"],calendar["+s2+"]");
			
			// a time already passed today moves to tomorrow
			int ifAddDateFlag = 0;
			if( calendar_cur.getTimeInMillis() > calendar.getTimeInMillis())
				ifAddDateFlag = 1;
			
			// The day is set from today's date plus 0 or 1, so the result is always today or
			// tomorrow.
			calendar.set(Calendar.DATE,  calendar_cur.get(Calendar.DAY_OF_MONTH)+ifAddDateFlag);
			s1 = format.format(calendar_cur.getTime());
			s2 = format.format(calendar.getTime());
			l_log("AlarmUtil::getAlarmDateByTime  now["+s1+"],calendar["+s2+"]");
			
			date = calendar;
		}
		
		return date;
		
	}

    //*******************음성관련 partial****************************************

    public static Calendar getAlarmDateTomorrow(int wakeupHour,int wakeupMin)
    {
        // Always the given time tomorrow, even when it is still ahead today. A negative hour
        // returns null.
        TimeZone timezone = TimeZone.getDefault();
        Calendar now = new GregorianCalendar(timezone);
        Calendar wakeup_time = new GregorianCalendar(timezone);

        now.setTime(new Date());
        wakeup_time.setTime(new Date());
        if (wakeupHour >= 0){

            wakeup_time.set(Calendar.HOUR_OF_DAY, wakeupHour);
            wakeup_time.set(Calendar.MINUTE, wakeupMin);
            wakeup_time.set(Calendar.SECOND, 0);
            wakeup_time.set(Calendar.MILLISECOND, 0);

            // Adding 1 to DAY_OF_MONTH on the last day of a month rolls over to the 1st through
            // lenient recomputation.
            wakeup_time.set(Calendar.DAY_OF_MONTH, wakeup_time.get(Calendar.DAY_OF_MONTH)+1);

            SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            l_log("AlarmUtil::getAlarmDateTomorrow  now["+mFormat.format(now.getTime())+"],calendar["+mFormat.format(wakeup_time.getTime())+"]");
        }
        else{
            wakeup_time=null;
        }
        return wakeup_time;
    }

    public static Calendar getOneTimeAlarmDate(JSONObject dataObject) throws JSONException {

        int hour = -1;
        int minute =0;

        if(dataObject.has("hour")){
            hour = dataObject.getInt("hour");
        }

        if(dataObject.has("minute")){
            minute = dataObject.getInt("minute");
        }

        TimeZone timezone = TimeZone.getDefault();
        Calendar now = new GregorianCalendar(timezone);
        Calendar wakeup_time = new GregorianCalendar(timezone);

        now.setTime(new Date());
        wakeup_time.setTime(new Date());
        if (hour >= 0){

            wakeup_time.set(Calendar.HOUR_OF_DAY, hour);
            wakeup_time.set(Calendar.MINUTE, minute);
            wakeup_time.set(Calendar.SECOND, 0);
            wakeup_time.set(Calendar.MILLISECOND, 0);

            // Strictly before now moves to tomorrow, so a time equal to now down to the
            // millisecond stays today.
            if(wakeup_time.before(now)){
                wakeup_time.set(Calendar.DAY_OF_MONTH, wakeup_time.get(Calendar.DAY_OF_MONTH)+1);
            }
        }
        else{
            wakeup_time=null;
        }
        return wakeup_time;
    }

    /**
     * System key-click effect; it may be silent when the user turned touch sounds off.
     */
    public static void play_click_sound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null)
            audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    /**
     * volume is a stream index from 0 to get_sound_volume_max, not a fraction. Flag 0 changes it
     * without showing the volume UI.
     */
    public static void set_sound_volume(Context context, int volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null) {
            l_log("set_sound_volume start");
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            l_log("set_sound_volume start end");
        }
    }

    /**
     * Current music-stream index, or 0 when no AudioManager is available.
     */
    public static int get_sound_volume(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume=0;
        if(audio!=null) {
            l_log("get_sound_volume start");
            volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return volume;
    }

    /**
     * Current alarm-stream index, or 0 when no AudioManager is available.
     */
    public static int get_sound_volume_with_alarm_sound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume=0;
        if(audio!=null) {
            l_log("get_sound_volume start");
            volume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        return volume;
    }

    /**
     * Highest music-stream index, the scale that sound_volume_up_force multiplies by.
     */
    public static int get_sound_volume_max(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume=0;
        if(audio!=null) {
            l_log("get_sound_volume_max start");
            volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        return volume;
    }

    /**
     * Highest alarm-stream index, the scale that sound_volume_up_force_with_alarm_sound multiplies
     * by.
     */
    public static int get_sound_volume_max_with_alarm_sound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume=0;
        if(audio!=null) {
            l_log("get_sound_volume_max start");
            volume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        }
        return volume;
    }

    /**
     * Forgets the saved level, so the next raise saves a fresh one and restores do nothing until
     * then.
     */
    public static void clear_restore_volume() {
        nCurrentVolumn = -1;
    }

    // sound_type 1 uses the alarm stream, anything else the music stream
    public static void sound_volume_up_by_type(Context context,int sound_type, float volume) {
        if (sound_type == 1) {
            sound_volume_up_with_alarm_sound(context,volume);
        }else if(!isHeadSet){
            sound_volume_up(context,volume);
        }
    }

    /**
     * Saves the current music level once, mutes the playing radio player, then sets the stream to
     * the fraction volume of its maximum. Pair it with sound_volume_restore.
     */
    public static void sound_volume_up(Context context,float volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null) {

            int vv = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int nMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            file_log(context,"sound_volume_up vv="+vv+",max="+nMax+",volume="+volume);

            // Only the first raise saves a level, so repeated raises keep the level from before
            // the alarm instead of an already raised one.
            if(nCurrentVolumn == -1) {
                nCurrentVolumn = vv;
            }
            l_log("sound_volume_up nCurrentVolumn="+nCurrentVolumn);

            float vol = 0;
            // Drops the radio player's own volume to 0, not the stream, so the alarm can use the
            // stream alone. radioVolnum does this only while the radio is playing.
            radioVolnum(context,vol);

            sound_volume_up_force(context,volume);

        }
    }

    /**
     * Alarm-stream version of sound_volume_up. Because nCurrentVolumn is shared, pair it with
     * sound_volume_restore_width_alarm_sound, so the saved alarm level is written back to the
     * alarm stream.
     */
    public static void sound_volume_up_with_alarm_sound(Context context,float volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null) {

            int vv = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            int nMax = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            file_log(context,"sound_volume_up_with_alarm_sound vv="+vv+",max="+nMax+",volume="+volume);

            if(nCurrentVolumn == -1) {
                nCurrentVolumn = vv;
            }
            l_log("sound_volume_up_with_alarm_sound nCurrentVolumn="+nCurrentVolumn);

            float vol = 0;
            radioVolnum(context,vol);

            sound_volume_up_force_with_alarm_sound(context,volume);

        }
    }

    public static void sound_volume_up_force(Context context,float volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null) {
            l_log("sound_volume_up_force start");
            int nMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // The fraction is truncated. With a maximum of 15, 0.7 gives (int)10.5 = 10 and 1.0
            // gives 15.
            int nV = (int)(nMax * volume);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, nV, 0);

            int vv = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            file_log(context,"sound_volume_up_force volume="+volume+",nV="+nV+",vv="+vv+",nMax="+nMax);
            l_log("sound_volume_up_force start end");
        }
    }

    /**
     * Sets the alarm stream to the fraction volume of its maximum, truncated as in
     * sound_volume_up_force, without saving the old level.
     */
    public static void sound_volume_up_force_with_alarm_sound(Context context,float volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null) {
            l_log("sound_volume_up_force_with_alarm_sound start");
            int nMax = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);

            int nV = (int)(nMax * volume);
            audio.setStreamVolume(AudioManager.STREAM_ALARM, nV, 0);

            int vv = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            file_log(context,"sound_volume_up_force_with_alarm_sound volume="+volume+",nV="+nV+",vv="+vv+",nMax="+nMax);
            l_log("sound_volume_up_force_with_alarm_sound end");
        }
    }

    /**
     * sound_type 1 restores the alarm stream, and any other value restores the music stream along
     * with the radio level.
     */
    public static void sound_volume_restore_by_type(Context context,int sound_type) {

        if(sound_type == 1){
            sound_volume_restore_width_alarm_sound(context);
        }else {
            sound_volume_restore(context);
        }

    }

    public static void sound_volume_restore(Context context) {

        file_log(context,"AlarmUtil::sound_volume_restore sound nCurrentVolumn="+nCurrentVolumn);
        // Restores only when a level was saved, then clears it so a second restore does nothing.
        if(nCurrentVolumn > -1) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audio!=null)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

            nCurrentVolumn = -1;
        }
        // The radio level goes back to radio_volume even when no stream level was saved.
        radioVolnum(context,radio_volume);

    }

    /**
     * Alarm-stream restore with the same steps as sound_volume_restore, including the radio level.
     */
    public static void sound_volume_restore_width_alarm_sound(Context context) {

        file_log(context,"AlarmUtil::sound_volume_restore sound nCurrentVolumn="+nCurrentVolumn);
        if(nCurrentVolumn > -1) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audio!=null)
                audio.setStreamVolume(AudioManager.STREAM_ALARM, nCurrentVolumn, 0);

            nCurrentVolumn = -1;
        }
        radioVolnum(context,radio_volume);

    }

    /**
     * Music-stream restore that leaves the radio player's volume as it is.
     */
    public static void sound_volume_restore_without_radio(Context context) {

        file_log(context,"AlarmUtil::sound_volume_restore sound nCurrentVolumn="+nCurrentVolumn);
        if(nCurrentVolumn > -1) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audio!=null)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

            nCurrentVolumn = -1;
        }

    }

    /**
     * Alarm-stream restore that leaves the radio player's volume as it is.
     */
    public static void sound_volume_restore_without_radio_with_alarm_sound(Context context) {

        file_log(context,"AlarmUtil::sound_volume_restore sound nCurrentVolumn="+nCurrentVolumn);
        if(nCurrentVolumn > -1) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audio!=null)
                audio.setStreamVolume(AudioManager.STREAM_ALARM, nCurrentVolumn, 0);

            nCurrentVolumn = -1;
        }

    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile and 0 otherwise. An active network of any other type, such
     * as Ethernet, also gives 0 and is treated as no connection.
     */
    static public int getConnectivityStatus(Context context) {
        int conn = TYPE_NOT_CONNECTED;
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                conn = TYPE_WIFI;

            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                conn = TYPE_MOBILE;

        } else {
            conn = TYPE_NOT_CONNECTED;
        }

        return conn;
    }

    public static void vocie_init(final Context _context , String identity_pool)
    {
        int net_state = getConnectivityStatus(_context);

        file_log(_context,"AlarmUtil::vocie_init() net_state="+net_state);

        // Without a connection no client is built; client is set to null below and
        // voice_load_complete stays false.
        if( net_state != AlarmUtil.TYPE_NOT_CONNECTED) {

            CognitoCachingCredentialsProvider awsCredentialsProvider = new CognitoCachingCredentialsProvider(
                    _context,
                    identity_pool,
                    MY_REGION
            );

            l_log("_init() step 1");

            // The client and credentials provider are built on the calling thread. Only the
            // network request for voices goes to the new thread.
            client = new AmazonPollyPresigningClient(awsCredentialsProvider);

            l_log("_init() step 2");

            describeVoicesRequest = new DescribeVoicesRequest();

            l_log("_init() step 3");

            // describeVoices is a network call, so it runs on its own thread, and the result is
            // only visible through voices and voice_load_complete. A RuntimeException is logged,
            // and the flag stays false so check_init_voice tries again later.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        DescribeVoicesResult describeVoicesResult = client.describeVoices(describeVoicesRequest);

                        voices = describeVoicesResult.getVoices();
                        voice_load_complete = true;
                        l_log("_init() voices="+voices);

                        file_log(_context,"vocie_init() complete");
                    } catch (RuntimeException e) {
                        file_log(_context,"vocie_init() Unable to get available voices."+e);
                        log_stack_trace(_context, "AlarmUtil::getTimeItemData()",e.getStackTrace());

                    }
                }
            }).start();
        }else{
            client = null;
            file_log(_context,"vocie_init() not network state");
        }
        l_log("_init() end");
    }

    /**
     * Repeats the whole init, including a new client, on each call until the voice list has loaded
     * once.
     */
    public static void check_init_voice(Context context,String identity_pool){
        if(!voice_load_complete) {
            vocie_init(context, identity_pool);

        }
    }

    /**
     * Clears the remembered voice URL and download id; a download id of 0 matches no request
     * queued afterwards.
     */
    public static void init_voice_file_url(){
        vocie_url = null;
        cus_downloadID = 0;
    }

    /**
     * Downloads voice_url on the calling thread into
     * Alarms/TimeMango/<language>/<voice_code>/<currentTimeMillis> and answers OK with the path,
     * or ERROR on I/O failure. Both results keep the callback open. Network on the main thread
     * throws unless StrictMode allows it.
     */
    public static void save_voice_file1(String currentTimeMillis,String voice_url,Context context,final CallbackContext _callbackContext){

        try {
            String h1= readSetting(context,"language");
            String h2= readSetting(context,"voice_code");

            String voice_dir = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS+"/TimeMango/"+h1+"/"+h2).toString();
            String sound_url = voice_dir+"/"+currentTimeMillis;
            l_log("save_voice_file1() sound_url="+sound_url);
            // isInsideDir rejects names such as "../x" that would leave the voice folder; the
            // thrown FileNotFoundException turns into the ERROR result.
            if(!isInsideDir(voice_dir, sound_url)) {
                throw new FileNotFoundException(sound_url);
            }

            URL url = new URL(voice_url);
            URLConnection conn = url.openConnection();
            conn.connect();
            conn.getContentLength();

// download the file
            InputStream input = new BufferedInputStream(conn.getInputStream());

            OutputStream out2 = new FileOutputStream(sound_url);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                out2.write(data, 0, count);
            }

            out2.flush();
            out2.close();
            input.close();
            l_log("save_voice_file1() end");

            // keepCallback leaves the JavaScript callback open, so the same callbackContext can
            // get further results.
            PluginResult pr =  new PluginResult(PluginResult.Status.OK, sound_url);
            pr.setKeepCallback(true);
            _callbackContext.sendPluginResult(pr);
            return;
        } catch (FileNotFoundException e) {
            l_log("save_voice_file1() end fail error="+e);
        } catch (IOException e) {
            l_log("save_voice_file1() end fail error="+e);
        }
        PluginResult pr =  new PluginResult(PluginResult.Status.ERROR);
        pr.setKeepCallback(true);
        _callbackContext.sendPluginResult(pr);
    }

    /**
     * Queues voice_url with DownloadManager into
     * Alarms/TimeMango/<language>/<voice_code>/<currentTimeMillis> and returns at once. A receiver
     * for ACTION_DOWNLOAD_COMPLETE sends OK with the path or ERROR later, and a null URL or a path
     * outside the folder answers ERROR at once.
     */
    public static void save_voice_file(String currentTimeMillis,String voice_url,final Context _context,final CallbackContext _callbackContext){

        file_log(_context,"save_voice_file() url="+voice_url);

        if(voice_url!=null) {

            l_log("save_voice_file() step 1");
            String h1= readSetting(_context,"language");
            String h2= readSetting(_context,"voice_code");

            String voice_dir = _context.getExternalFilesDir(Environment.DIRECTORY_ALARMS+"/TimeMango/"+h1+"/"+h2).toString();
            String sound_url = voice_dir+"/"+currentTimeMillis;
            if(!isInsideDir(voice_dir, sound_url)) {
                PluginResult pr =  new PluginResult(PluginResult.Status.ERROR);
                pr.setKeepCallback(true);
                _callbackContext.sendPluginResult(pr);

                file_log(_context,"save_voice_file() end fail");
                return;
            }
            // Removes a leftover file of the same name, so the path reported on success is the
            // newly downloaded file and not an older one.
            File existing_file = new File(sound_url);
            existing_file.delete();

            File f2 = _context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango/"+h1+"/"+h2);
            f2.mkdirs();

            final DownloadManager downloadManager = (DownloadManager)_context.getSystemService(Context.DOWNLOAD_SERVICE);

            Uri uri = Uri.parse(voice_url);
            DownloadManager.Request request = new DownloadManager.Request(uri);

// Restrict the types of networks over which this download may proceed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
// Set whether this download may proceed over a roaming connection.
            request.setAllowedOverRoaming(false);
// Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle(currentTimeMillis);
// Set the local destination for the downloaded file to a path within the application's external files directory
            request.setDestinationInExternalFilesDir(_context, Environment.DIRECTORY_ALARMS + "/TimeMango/"+h1+"/"+h2, currentTimeMillis);

            // Lets the media scanner index the file, as the DownloadManager API allows for files
            // in external storage.
            request.allowScanningByMediaScanner();

// Enqueue a new download and save the reference id
            cus_downloadID = downloadManager.enqueue(request);

            file_log(_context,"save_voice_file() cus_downloadID="+cus_downloadID+",sound_url="+sound_url);

            // Only one receiver is kept registered. IllegalArgumentException means the old one had
            // already been unregistered, and it is just logged.
            if (download_receiver != null) {
                try {
                    _context.unregisterReceiver(download_receiver);
                } catch (IllegalArgumentException e) {
                    l_log("save_voice_file() unregister error=" + e);
                }
                download_receiver = null;
            }
            _context.registerReceiver(download_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // -1 marks that there is no download to watch.
                    if (cus_downloadID == -1)
                        return;

                    long referenceId = cus_downloadID;

                    // Query the download manager about downloads that have been requested.
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The broadcast's own download id is not read. The status of cus_downloadID is
                    // queried instead.
                    query.setFilterById(referenceId);

                    l_log("save_voice_file() Handling data cus_downloadID="+cus_downloadID);

                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int DownloadID = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        l_log( "save_voice_file() Download ID: " + cus_downloadID+" / "+DownloadID);
                        if (cus_downloadID == DownloadID) {
                            // Success sends the planned sound_url, not COLUMN_LOCAL_URI, which is
                            // only logged.
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                file_log(_context,"save_voice_file() STATUS_SUCCESSFUL Download URI: " + downloadLocalUri);

                                PluginResult pr =  new PluginResult(PluginResult.Status.OK, sound_url);
                                pr.setKeepCallback(true);
                                _callbackContext.sendPluginResult(pr);
                            } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                file_log(_context,"save_voice_file() STATUS_FAILED Reason: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));

                                PluginResult pr =  new PluginResult(PluginResult.Status.ERROR);
                                pr.setKeepCallback(true);
                                _callbackContext.sendPluginResult(pr);

                                downloadManager.remove(cus_downloadID);
                            } else {
                                // Any other status is logged and the download removed, and no
                                // result is sent to the callback.
                                file_log(_context,"save_voice_file() Download Status: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                                downloadManager.remove(cus_downloadID);
                            }

                            // Once a matching id was handled the receiver unregisters itself. It
                            // clears the static field only when no newer receiver replaced it.
                            _context.unregisterReceiver(this);
                            if (download_receiver == this) {
                                download_receiver = null;
                            }

                        }
                    }

                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        }else{
            PluginResult pr =  new PluginResult(PluginResult.Status.ERROR);
            pr.setKeepCallback(true);
            _callbackContext.sendPluginResult(pr);

            file_log(_context,"save_voice_file() end fail");
        }

    }

    public static void save_voice_temp_file(Context _context,String originFileName,String voice_url,final CallbackContext _callbackContext){

        if(voice_url!=null) {

            l_log("save_voice_temp_file() step 1");
            // String.valueOf turns a missing external cache dir into the text "null", and
            // isInsideDir then fails, so the call ends with ERROR.
            String cache_dir = String.valueOf(_context.getExternalCacheDir());
            String sound_url =  cache_dir + "/"+originFileName;

            l_log("save_voice_temp_file() sound_url="+sound_url);

            // The file is named by the caller, so the check keeps it inside the cache dir. An
            // earlier copy is deleted before the download.
            if(isInsideDir(cache_dir, sound_url)) {
                File exisitng_file = new File(sound_url);
                exisitng_file.delete();

                // downloadTempFile runs on this thread and returns the path on success or null on
                // any failure, which decides between the OK and ERROR results.
                String path = downloadTempFile(voice_url,sound_url);
                l_log("save_voice_temp_file() path="+path);
                if(path!=null)
                {

                    PluginResult pr =  new PluginResult(PluginResult.Status.OK, sound_url);
                    pr.setKeepCallback(true);
                    _callbackContext.sendPluginResult(pr);

                    return;
                }
            }

        }

        // Every failure path, including a null voice_url, ends here with ERROR; the log text still
        // says save_voice_file.
        PluginResult pr =  new PluginResult(PluginResult.Status.ERROR);
        pr.setKeepCallback(true);
        _callbackContext.sendPluginResult(pr);

        file_log(_context,"save_voice_file() end fail");

    }

    public static String downloadTempFile(String fileURL,String strFilePathAndName )
    {
        // Relaxes StrictMode for the calling thread for the rest of its life, so the blocking
        // download below does not throw on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        l_log("Downloading...");
        try
        {
            // Creates the parent folders of the target path; a position of 0 means a file right
            // under "/" and needs no folder.
            int posString = strFilePathAndName.lastIndexOf('/');
            if(posString > 0)
            {
                String path = strFilePathAndName.substring(0,posString);
                File file = new File(path);
                file.mkdirs();
            }

            URL url = new URL(fileURL);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setReadTimeout(30000);
            c.connect();

            // getContentLength returns -1 when the server sends no Content-Length header.
            double fileLenghOfFile = c.getContentLength();

            // nTimeOutCount runs 0 to 30, so at most 31 extra connections are made. The last one
            // is then read even when its length is still unknown.
            int nTimeOutCount =0;
            // reconnect while the server reports no content length
            while(fileLenghOfFile==-1 && nTimeOutCount<=30)
            {

                nTimeOutCount++;

                c.disconnect();
                url = new URL(fileURL);

                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setReadTimeout(30000);
                c.connect();

                fileLenghOfFile = c.getContentLength();

            }

            File f = new File(strFilePathAndName);

            if(f.exists())
                f.delete();

            FileOutputStream fos = new FileOutputStream(f);
            BufferedOutputStream out = new BufferedOutputStream(fos);

            InputStream in = null;
            try {
                in = c.getInputStream();

                final int BUFFER_SIZE = 8192;
                byte[] buffer = new byte[BUFFER_SIZE];
                int len = 0;

                // Copies in 8 KB chunks until the stream ends.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }

                l_log("Finished");
            } finally {
                // The finally block closes the streams and disconnects even when reading fails.
                // The exception then reaches the outer catch, which returns null and leaves the
                // partial file on disk.
                out.close();
                if (in != null) {
                    in.close();
                }
                c.disconnect();
            }

            return strFilePathAndName;

        }catch (Exception e)
        {
            e.printStackTrace();
            l_log(e.toString());
        }
        return null;
    }

    /**
     * Canonical paths resolve "..", "." and symlinks before comparing. The target must lie
     * strictly below baseDir, so baseDir itself or a sibling such as /a/voice2/f against base
     * /a/voice gives false.
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // Adding the separator stops a prefix match on folders that only share the name's
            // start, such as /a/voice and /a/voiceX.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * remove cancels the download if it is still running and deletes its file.
     */
    public static void clear_down_load_file(Context context, long downloadID) {
        DownloadManager mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadManager.remove(downloadID);

    }

//*******************음성관련 끝****************************************

  public static void play_voice(final String voice_name, String message, int c, final boolean useV, final Context _context, final CallbackContext callbackContext) {
    // Synthesizes message with voice_name through a presigned speech URL, streams it c times with
    // 2 s between plays, and sends OK after the last. Without a client it only releases the old
    // player, and no result is sent.
    file_log(_context, "play_voice() voice_name=" + voice_name + "message=" + message);

    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }

    if (client != null) {

      // These counters are shared with the sound list, so starting a voice during a list also
      // resets the list's pass count.
      max_play_voice_count = c;
      play_voice_count = 0;

      final SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
          new SynthesizeSpeechPresignRequest()
              // Set text to synthesize.
              .withText(message)
              // Set voice selected by the user.
              .withVoiceId(voice_name)
              // Set format to MP3.
              .withOutputFormat(OutputFormat.Mp3);

      // Get the presigned URL for synthesized speech audio stream.
      final URL presignedSynthesizeSpeechUrl =
          client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

      // Create a media player to play the synthesized audio stream.
      mediaPlayer = new MediaPlayer();
      // STREAM_MUSIC, so the level that sound_volume_up raised applies to this voice.
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      try {
        vocie_url = presignedSynthesizeSpeechUrl.toString();
        mediaPlayer.setDataSource(vocie_url);
      } catch (IOException e) {
        file_log(_context, "AlarmUtil::play_voice() error=" + e);
        log_stack_trace(_context, "AlarmUtil::play_voice()", e.getStackTrace());
        mediaPlayer.release();
        mediaPlayer = null;
        if (callbackContext != null) {
          PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
          pr.setKeepCallback(true);
          callbackContext.sendPluginResult(pr);
        }
        return;
      }
      // Vibration starts with the first play and repeats until the last play ends. vibrate_stop
      // runs only on that final completion.
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          file_log(_context, "onPrepared()");

          mp.start();

          if (useV) {
            vibrate_play(_context);
          }
        }
      });

      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          l_log("onCompletion()");
          play_voice_count++;
          l_log("onCompletion() count=" + play_voice_count);
          // With c = 3, the first two completions restart the same player after 2 s and the third
          // releases it and sends OK. c of 1 or less finishes after one play.
          if (play_voice_count < max_play_voice_count) {
            /* 重複再生 */
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                if (mediaPlayer != null) {
                  mediaPlayer.start();
                }
              }
            }, 2000);
          } else {
            mediaPlayer.release();
            mediaPlayer = null;

            if (callbackContext != null) {
              PluginResult pr = new PluginResult(PluginResult.Status.OK);
              pr.setKeepCallback(true);
              callbackContext.sendPluginResult(pr);
            }

            if (useV) {
              vibrate_stop(_context);
            }
          }
        }
      });
      // Returns at once; starting, repeating and reporting all happen in the listeners above.
      mediaPlayer.prepareAsync();
    }

    l_log("play_voice() end");
  }

  /**
   * Plays _url c times with 2 s gaps on the voice player, sending OK after the last play or ERROR
   * on failure. Unlike play_voice it needs no client, and it also reports errors that happen
   * during playback.
   */
  public static void play_voice_url(String _url, int c, final boolean useV, final Context _context, final CallbackContext callbackContext) {
    file_log(_context, "play_voice_url() _url=" + _url);

    max_play_voice_count = c;
    play_voice_count = 0;

    vocie_url = _url;

    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
    }
    mediaPlayer = new MediaPlayer();
    // From N on the player gets media AudioAttributes; older versions set the legacy music stream
    // type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      mediaPlayer.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build());
    } else {
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    try {
      // On this path callbackContext must not be null, since the error result is sent without a
      // null check.
      mediaPlayer.setDataSource(vocie_url);
    } catch (IOException e) {
      file_log(_context, "Unable to set data source for the media player! " + e.getMessage());
      PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
      pr.setKeepCallback(true);
      callbackContext.sendPluginResult(pr);
      return;
    }

    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        file_log(_context, "play_voice_url::onPrepared()");

        mediaPlayer.start();

        if (useV) {
          vibrate_play(_context);
        }
      }
    });

    // Returning true marks the error as handled, so MediaPlayer does not call the completion
    // listener afterwards and no OK follows the ERROR.
    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
          mediaPlayer.release();
          mediaPlayer = null;
        } catch (Exception ex) {
          file_log(_context, "AlarmUtil::play_voice_url() error=" + ex);
          log_stack_trace(_context, "play_voice_url()", ex.getStackTrace());
        }

        file_log(_context, "play_voice_url() error");

        if (callbackContext != null) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }

        return true;
      }
    });

    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        l_log("onCompletion()");
        play_voice_count++;
        l_log("onCompletion() count=" + play_voice_count);
        if (play_voice_count < max_play_voice_count) {
          /* 重複再生 */
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (mediaPlayer != null) {
                mediaPlayer.start();
              }
            }
          }, 2000);
        } else {
          // The final play releases the player before the OK result, and vibration stops only when
          // useV asked for it.
          mediaPlayer.release();
          mediaPlayer = null;

          if (callbackContext != null) {
            PluginResult pr = new PluginResult(PluginResult.Status.OK);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
          }

          if (useV) {
            vibrate_stop(_context);
          }
        }
      }
    });

    mediaPlayer.prepareAsync();

    l_log("play_voice_url() end");
  }

  /**
   * Makes any pending voice repeat or list pass impossible and releases the voice player. It
   * leaves vibration and list_Player alone.
   */
  public static void stop_voice() {
    l_log("stop_voice() start");

    // Prevents a pending completion callback from repeating the voice
    play_voice_count = max_play_voice_count;

    // Removes the pending list pass even when the sound list, not a voice, scheduled it.
    if (play_list_handler != null && playListRunnable != null) {
      play_list_handler.removeCallbacks(playListRunnable);
    }

    if (mediaPlayer != null) {
      l_log("stop_voice() step 1");
      mediaPlayer.release();
      mediaPlayer = null;
    }
    l_log("stop_voice() step 2");

    l_log("stop_voice() end");
  }

  /**
   * Plays Documents/voice/<fileName> once on bgmPlayer. It sends {"state":0,"length":duration+1}
   * when prepared, {"state":1} at the end and ERROR on a playback error. A null fileName or a
   * failed setup sends nothing.
   */
  public static void just_play_bgm(final Context context, String fileName, final CallbackContext callbackContext) {
    if (bgmPlayer != null) {
      bgmPlayer.release();
      bgmPlayer = null;
    }

    String sound_url = "";
    if (fileName != null) {
      try {
        sound_url = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString() + "/" + fileName;
        file_log(context, "just_play_bgm() sound_url=" + sound_url);

        bgmPlayer = new MediaPlayer();
        bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        bgmPlayer.setDataSource(sound_url);
        bgmPlayer.setLooping(false);
      } catch (Exception e) {
        file_log(context, "just_play_bgm() error filename=" + fileName);
        log_stack_trace(context, "TimeMango::readSetting()", e.getStackTrace());
        return;
      }
    }

    if (bgmPlayer != null) {
      // isLoadingCompleteBGM turns true in onPrepared; isLoadingBGM is not used on this player.
      isLoadingCompleteBGM = false;
      bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          l_log("just_play_bgm::onPrepared()");

          isLoadingCompleteBGM = true;

          if (callbackContext != null) {
            try {
              // The reported length is the duration in milliseconds plus 1, so a 3000 ms file
              // reports 3001.
              int length = (bgmPlayer.getDuration() + 1 );
              JSONObject json = new JSONObject();
              json.put("state", 0);
              json.put("length", length);
              PluginResult pr = new PluginResult(PluginResult.Status.OK, json);
              pr.setKeepCallback(true);
              callbackContext.sendPluginResult(pr);
            } catch (JSONException e) {
              file_log(context, "just_play_bgm::play_voice_url() error=" + e);
              log_stack_trace(context, "just_play_bgm::onPrepared()", e.getStackTrace());
            }
          }

          // Starts from the beginning before playing.
          bgmPlayer.seekTo(0);
          bgmPlayer.start();
        }
      });

      bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          l_log("just_play_bgm::onCompletion()");

          if (callbackContext != null) {
            try {
              JSONObject json = new JSONObject();
              json.put("state", 1);
              PluginResult pr = new PluginResult(PluginResult.Status.OK, json);
              pr.setKeepCallback(true);
              callbackContext.sendPluginResult(pr);
            } catch (JSONException e) {
              file_log(context, "just_play_bgm::onCompletion() error=" + e);
              log_stack_trace(context, "bgmPlayer::onCompletion()", e.getStackTrace());
            }
          }

          // The player is released after the state-1 result has been sent.
          bgmPlayer.release();
          bgmPlayer = null;
        }
      });

      // Returning true keeps the completion listener from running after an error.
      bgmPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          bgmPlayer.release();
          bgmPlayer = null;
          file_log(context, "just_play_bgm() error what=" + what + ",extra=" + extra);

          if (callbackContext != null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
          }

          return true;
        }
      });

      bgmPlayer.prepareAsync();
    }
  }

  /**
   * Plays Alarms/TimeMango/<fileName> once on bgmPlayer with the same state-0 and state-1 results
   * as just_play_bgm. It has no error listener, so a playback error leads to the completion
   * listener and a state-1 result.
   */
  public static void just_play_alarm_bgm(final Context context, String fileName, final CallbackContext callbackContext) {
    if (bgmPlayer != null) {
      bgmPlayer.release();
      bgmPlayer = null;
    }

    String sound_url = "";
    if (fileName != null) {
      try {
        sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString() + "/" + fileName;
        l_log("just_play_alarm_bgm() sound_url=" + sound_url);

        bgmPlayer = new MediaPlayer();
        bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        bgmPlayer.setDataSource(sound_url);
        bgmPlayer.setLooping(false);
      } catch (IOException e) {
        file_log(context, "just_play_alarm_bgm::onCompletion() error=" + e);
        log_stack_trace(context, "AlarmUtil::just_play_alarm_bgm()", e.getStackTrace());
        return;
      }
    }

    if (bgmPlayer != null) {
      bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          l_log("onPrepared()");

          isLoadingCompleteBGM = true;
          if (callbackContext != null) {
            try {
              int length = (bgmPlayer.getDuration() + 1 );
              JSONObject json = new JSONObject();
              json.put("state", 0);
              json.put("length", length);
              PluginResult pr = new PluginResult(PluginResult.Status.OK, json);
              pr.setKeepCallback(true);
              callbackContext.sendPluginResult(pr);
            } catch (JSONException e) {
              file_log(context, "AlarmUtil::just_play_alarm_bgm() error=" + e);
              log_stack_trace(context, "AlarmUtil::just_play_alarm_bgm()", e.getStackTrace());
            }
          }
          bgmPlayer.start();
        }
      });

      bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          l_log("onCompletion()");

          // Here the player is released before the state-1 result, the reverse of just_play_bgm.
          bgmPlayer.release();
          bgmPlayer = null;

          if (callbackContext != null) {
            try {
              JSONObject json = new JSONObject();
              json.put("state", 1);
              PluginResult pr = new PluginResult(PluginResult.Status.OK, json);
              pr.setKeepCallback(true);
              callbackContext.sendPluginResult(pr);
            } catch (JSONException e) {
              file_log(context, "AlarmUtil::just_play_alarm_bgm() error=" + e);
              log_stack_trace(context, "TimeMango::just_play_alarm_bgm()", e.getStackTrace());
            }
          }
        }
      });

      // Cleared only after the listeners are attached and just before preparation starts.
      isLoadingCompleteBGM = false;
      bgmPlayer.prepareAsync();
    }
  }

  /**
   * Pause, resume and bgm_state act on bgmPlayer1, the player play_bgm and play_bgm_m use.
   */
  public static void pause_bgm() {
    l_log("pause_bgm() start");

    // Pauses only a playing bgmPlayer1; a player still preparing is left alone.
    if (bgmPlayer1 != null) {
      l_log("pause_bgm() isPlaying=" + bgmPlayer1.isPlaying());

      if (bgmPlayer1.isPlaying()) {
        bgmPlayer1.pause();
      }
    }
  }

  /**
   * Starts bgmPlayer1 whenever it is not playing, which is only valid once it is prepared.
   */
  public static void resume_bgm() {
    l_log("resume_bgm() start");

    if (bgmPlayer1 != null) {
      l_log("resume_bgm() isPlaying=" + bgmPlayer1.isPlaying());

      if (!bgmPlayer1.isPlaying()) {
        bgmPlayer1.start();
      }
    }
  }

  /**
   * True only while bgmPlayer1 exists and is playing; a paused or preparing player gives false.
   */
  public static boolean bgm_state() {
    if (bgmPlayer1 != null && bgmPlayer1.isPlaying()) {
      return true;
    }
    return false;
  }

  public static void play_bgm_m(final Context context, String fileName, final boolean useV, final int seek, final AlarmUtilCallback callback) {
    file_log(context, "play_bgm_m() filename=" + fileName);

    // Plays Alarms/bgm/<fileName> on the music stream through bgmPlayer1. It falls back to the
    // looping default alarm sound when the file cannot be set or the name is null, and starts at
    // seek only if isLoadingBGM is still true when preparation ends.
    if (bgmPlayer1 != null) {
      file_log(context, "play_bgm_m() bgmPlayer1.release()");
      bgmPlayer1.release();
      bgmPlayer1 = null;
    }

    bgmPlayer1 = new MediaPlayer();
    bgmPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);

    String sound_url = "";
    if (fileName != null) {
      context.getResources().getAssets();
      try {
        // The file name is joined to the folder as given, with no path check.
        sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString() + "/" + fileName;
        l_log("play_bgm_m() sound_url=" + sound_url);
        bgmPlayer1.setDataSource(sound_url);
        // seek == -1 means endless playback
        if (seek == -1) {
          // With seek -1 the file loops until stopped. Any other seek plays it once from that
          // position.
          bgmPlayer1.setLooping(true);
        } else {
          bgmPlayer1.setLooping(false);
        }
      } catch (Exception e) {
        // Any failure to set the file, including a missing file, switches to the device's default
        // alarm sound, which always loops.
        log_stack_trace(context, "play_bgm_m() read mp3 error ", e.getStackTrace());
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        try {
          bgmPlayer1.setDataSource(context, defaultSoundUri);
          bgmPlayer1.setLooping(true);
        } catch (IllegalArgumentException e1) {  e1.printStackTrace();
        } catch (SecurityException e1) {  e1.printStackTrace();
        } catch (IllegalStateException e1) {  e1.printStackTrace();
        } catch (IOException e1) {  e1.printStackTrace();
        }
      }
    } else {
      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      try {
        bgmPlayer1.setDataSource(context, defaultSoundUri);
        bgmPlayer1.setLooping(true);
      } catch (IllegalArgumentException e1) {  e1.printStackTrace();
      } catch (SecurityException e1) {  e1.printStackTrace();
      } catch (IllegalStateException e1) {  e1.printStackTrace();
      } catch (IOException e1) {  e1.printStackTrace();
      }
    }
    l_log("play_bgm_m() step 1");

    if (bgmPlayer1 != null) {
      l_log("play_bgm_m() step 2");
      bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          l_log("play_bgm_m::onPrepared()");
          l_log("play_bgm_m::onPrepared() isLoadingBGM=" + isLoadingBGM);
          // stop_bgm clears isLoadingBGM, so a stop during preparation makes this branch release
          // the player instead of starting it.
          if (isLoadingBGM) {
            isLoadingBGM = false;
            isLoadingCompleteBGM = true;
            if (bgmPlayer1 != null) {
              // seek is a position in milliseconds.
              bgmPlayer1.seekTo(seek);
              bgmPlayer1.start();
              if (callback != null) {
                callback.startBGM();
              }
              file_log(context, "play_bgm_m::onPrepared() bgm play");
            } else {
              l_log("onPrepared() mp is null");
            }

            if (useV) {
              vibrate_play(context);
            }
          } else {
            // Preparation finished after the load was cancelled, so stop_bgm releases whatever
            // bgmPlayer1 now is.
            stop_bgm();
          }
        }
      });

      bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          l_log("play_bgm_m::onCompletion()");

          // Runs only for a non-looping file. It releases the player, then tells the callback and
          // the page through soundBGMComplete().
          bgmPlayer1.release();
          bgmPlayer1 = null;

          if (callback != null) {
            callback.completeBGM();
          }

          sendJavascript("soundBGMComplete();");
        }
      });

      bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          // An error releases the player through stop_bgm and reports to the callback. Returning
          // true stops MediaPlayer from also calling the completion listener.
          stop_bgm();

          if (callback != null) {
            callback.error();
          }

          return true;
        }
      });

      // Both flags are set just before prepareAsync, because onPrepared decides from isLoadingBGM
      // whether to play.
      isLoadingCompleteBGM = false;
      isLoadingBGM = true;

      l_log("play_bgm_m() step 3");
      bgmPlayer1.prepareAsync();
    }
    l_log("play_bgm_m() end");
  }

    /**
     * Same flow as play_bgm_m on the alarm stream, so the alarm volume applies and
     * sound_volume_up_with_alarm_sound is its matching raise.
     */
    public static void play_bgm_m_with_alarm_sound(final Context context, String url, final boolean useV, final int seek, final AlarmUtilCallback callback) {
        file_log(context, "play_bgm_m_with_alarm_sound() filename=" + url);

        if (bgmPlayer1 != null) {
            file_log(context, "play_bgm_m_with_alarm_sound() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        bgmPlayer1.setAudioStreamType(AudioManager.STREAM_ALARM);
        if (url != null) {
            context.getResources().getAssets();
            try {
                String sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString() + "/" + url;
                l_log("play_bgm_m_with_alarm_sound() sound_url=" + sound_url);
                bgmPlayer1.setDataSource(sound_url);

                // seek -1 loops; any other value plays once from that millisecond.
                if (seek == -1) {
                    bgmPlayer1.setLooping(true);
                } else {
                    bgmPlayer1.setLooping(false);
                }
            } catch (Exception e) {
                log_stack_trace(context, "play_bgm_m_with_alarm_sound() read mp3 error ", e.getStackTrace());
                // Falls back to the default alarm sound, which loops whatever seek is.
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                try {
                    bgmPlayer1.setDataSource(context, alert);
                    bgmPlayer1.setLooping(true);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        } else {
            // A null url goes straight to the default alarm sound on the alarm stream.
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            try {
                bgmPlayer1.setDataSource(context, alert);
                bgmPlayer1.setLooping(true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        l_log("play_bgm_m_with_alarm_sound() step 1");
        if (bgmPlayer1 != null) {
            l_log("play_bgm_m_with_alarm_sound() step 2");
            bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {
                    l_log("play_bgm_m_with_alarm_sound::onPrepared()");
                    l_log("play_bgm_m_with_alarm_sound::onPrepared() isLoadingBGM=" + isLoadingBGM);
                    // Starts only when no stop_bgm came in during preparation.
                    if (isLoadingBGM) {
                        isLoadingBGM = false;
                        isLoadingCompleteBGM = true;

                        if (bgmPlayer1 != null) {
                            bgmPlayer1.seekTo(seek);
                            bgmPlayer1.start();
                            if (callback != null) {
                                callback.startBGM();
                            }
                            file_log(context, "play_bgm_m_with_alarm_sound::onPrepared() bgm play");
                        } else {
                            l_log("onPrepared() mp is null");
                        }
                        if (useV) {
                            vibrate_play(context);
                        }
                    } else {
                        stop_bgm();
                    }
                }
            });

            //--- Stop
            bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // Fires only for a non-looping file; it releases the player and notifies the
                // callback and the page.
                @Override
                public void onCompletion(MediaPlayer mp) {
                    l_log("play_bgm_m_with_alarm_sound::onCompletion()");
                    bgmPlayer1.release();
                    bgmPlayer1 = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }
                    sendJavascript("soundBGMComplete();");
                }
            });

            bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    stop_bgm();
                    if (callback != null) {
                        callback.error();
                    }
                    return true;
                }
            });

            // Flags set last, right before preparation, as in play_bgm_m.
            isLoadingCompleteBGM = false;
            isLoadingBGM = true;

            l_log("play_bgm_m_with_alarm_sound() step 3");

            bgmPlayer1.prepareAsync();
        }

        l_log("play_bgm_m_with_alarm_sound() end");
    }

    /*---------------------------------------------------------------------------------------------
     * Plays a bgm file from the alarms/bgm folder on the music stream, starting at zero volume.
     * Falls back to the default alarm sound when the file cannot be read.
     *---------------------------------------------------------------------------------------------*/
    public static void play_bgm_m_with_fade_in(final Context context, String url, final boolean useV, final int seek, final AlarmUtilCallback callback) {
        file_log(context, "play_bgm_m_with_fade_in() filename=" + url);

        if (bgmPlayer1 != null) {
            file_log(context,"play_bgm_m_with_fade_in() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        // Music stream, so the player volume set below scales within the music stream level.
        bgmPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (url != null) {
            context.getResources().getAssets();
            try {
                String sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString() + "/" + url;
                l_log("play_bgm_m_with_fade_in() sound_url=" + sound_url);
                bgmPlayer1.setDataSource(sound_url);

                if (seek == -1) {
                    bgmPlayer1.setLooping(true);
                } else {
                    bgmPlayer1.setLooping(false);
                }
                // Silences only this player. The caller raises it later through set_bgm_volume,
                // for example in steps from 0 to 1.
                bgmPlayer1.setVolume(0, 0);
            } catch (Exception e) {
                log_stack_trace(context,"play_bgm_m_with_fade_in() read mp3 error ", e.getStackTrace());
                // The fallback alarm sound starts muted as well.
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                try {
                    bgmPlayer1.setDataSource(context, alert);
                    bgmPlayer1.setLooping(true);
                    bgmPlayer1.setVolume(0, 0);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            try {
                bgmPlayer1.setDataSource(context, alert);
                bgmPlayer1.setLooping(true);
                bgmPlayer1.setVolume(0, 0);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        l_log("play_bgm_m_with_fade_in() step 1");
        if (bgmPlayer1 != null) {
            l_log("play_bgm_m_with_fade_in() step 2");

            // Same start handshake as play_bgm_m; the player plays silently until set_bgm_volume
            // raises it.
            bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    l_log("play_bgm_m_with_fade_in::onPrepared()");
                    l_log("play_bgm_m_with_fade_in::onPrepared() isLoadingBGM="+isLoadingBGM);
                    if (isLoadingBGM) {
                        isLoadingBGM = false;
                        isLoadingCompleteBGM = true;

                        if (bgmPlayer1 != null) {
                            bgmPlayer1.seekTo(seek);
                            bgmPlayer1.start();
                            file_log(context,"play_bgm_m_with_fade_in() bgm play");
                            if (callback != null) {
                                callback.startBGM();
                            }
                        } else {
                            l_log("onPrepared() mp is null");
                        }

                        if (useV) {
                            vibrate_play(context);
                        }
                    } else {
                        stop_bgm();
                    }
                }
            });

            //--- Stop
            bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // Non-looping completion releases the player and notifies the callback and the
                // page.
                @Override
                public void onCompletion(MediaPlayer mp) {
                    l_log("play_bgm_m_with_fade_in::onCompletion()");
                    bgmPlayer1.release();
                    bgmPlayer1 = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }
                    sendJavascript("soundBGMComplete();");
                }
            });

            bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    stop_bgm();
                    if (callback != null) {
                        callback.error();
                    }
                    return true;
                }
            });

            // Flags set right before prepareAsync, so onPrepared sees the load as active.
            isLoadingCompleteBGM = false;
            isLoadingBGM = true;

            l_log("play_bgm_m_with_fade_in() step 3");

            bgmPlayer1.prepareAsync();
        }

        l_log("play_bgm_m_with_fade_in() end");
    }

    /*---------------------------------------------------------------------------------------------
     * Plays a bgm file from the alarms/bgm folder on the alarm stream, starting at zero volume.
     * Falls back to the default alarm sound when the file cannot be read.
     *---------------------------------------------------------------------------------------------*/
    public static void play_bgm_m_with_fade_in_with_alarm_sound(final Context context, String url, final boolean useV, final int seek, final AlarmUtilCallback callback) {
        file_log(context, "play_bgm_m_with_fade_in_with_alarm_sound() filename=" + url);

        if (bgmPlayer1 != null) {
            file_log(context,"play_bgm_m_with_fade_in_with_alarm_sound() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        // Alarm-stream twin of play_bgm_m_with_fade_in.
        bgmPlayer1.setAudioStreamType(AudioManager.STREAM_ALARM);
        if (url != null) {
            context.getResources().getAssets();
            try {
                String sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString() + "/" + url;
                l_log("play_bgm_m_with_fade_in_with_alarm_sound() sound_url=" + sound_url);
                bgmPlayer1.setDataSource(sound_url);

                if (seek == -1) {
                    bgmPlayer1.setLooping(true);
                } else {
                    bgmPlayer1.setLooping(false);
                }
                // Starts muted, so the volume must be raised by set_bgm_volume.
                bgmPlayer1.setVolume(0, 0);
            } catch (Exception e) {
                log_stack_trace(context,"play_bgm_m_with_fade_in_with_alarm_sound() read mp3 error ", e.getStackTrace());
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                try {
                    bgmPlayer1.setDataSource(context, alert);
                    bgmPlayer1.setLooping(true);
                    bgmPlayer1.setVolume(0, 0);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            try {
                bgmPlayer1.setDataSource(context, alert);
                bgmPlayer1.setLooping(true);
                bgmPlayer1.setVolume(0, 0);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        l_log("play_bgm_m_with_fade_in_with_alarm_sound() step 1");
        if (bgmPlayer1 != null) {
            l_log("play_bgm_m_with_fade_in_with_alarm_sound() step 2");

            // Starts only when the load was not cancelled, then reports startBGM.
            bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    l_log("play_bgm_m_with_fade_in_with_alarm_sound::onPrepared()");
                    l_log("play_bgm_m_with_fade_in_with_alarm_sound::onPrepared() isLoadingBGM="+isLoadingBGM);
                    if (isLoadingBGM) {
                        isLoadingBGM = false;
                        isLoadingCompleteBGM = true;

                        if (bgmPlayer1 != null) {
                            bgmPlayer1.seekTo(seek);
                            bgmPlayer1.start();
                            file_log(context,"play_bgm_m_with_fade_in_with_alarm_sound() bgm play");
                            if (callback != null) {
                                callback.startBGM();
                            }
                        } else {
                            l_log("onPrepared() mp is null");
                        }

                        if (useV) {
                            vibrate_play(context);
                        }
                    } else {
                        stop_bgm();
                    }
                }
            });

            //--- Stop
            bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    l_log("play_bgm_m_with_fade_in_with_alarm_sound::onCompletion()");
                    bgmPlayer1.release();
                    bgmPlayer1 = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }
                    sendJavascript("soundBGMComplete();");
                }
            });

            bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    stop_bgm();
                    if (callback != null) {
                        callback.error();
                    }
                    return true;
                }
            });

            // Flags set just before preparation, as in the other bgmPlayer1 starters.
            isLoadingCompleteBGM = false;
            isLoadingBGM = true;

            l_log("play_bgm_m_with_fade_in_with_alarm_sound() step 3");

            bgmPlayer1.prepareAsync();
        }

        l_log("play_bgm_m_with_fade_in_with_alarm_sound() end");
    }

    // streamType 1 plays on the alarm stream, anything else on the music stream
    public static void play_voice_m_with_fade_in(final Context context, String url, final boolean useV, final int seek, int streamType, final AlarmUtilCallback callback) {
        // url is used as a full path or URL, not joined to a folder. Otherwise it follows
        // play_bgm_m_with_fade_in, including the muted start and the default-alarm fallback.
        file_log(context, "play_voice_m_with_fade_in() filename=" + url);

        if (bgmPlayer1 != null) {
            file_log(context,"play_voice_m_with_fade_in() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        // streamType 1 selects the alarm stream; any other value uses music.
        if (streamType == 1) {
            bgmPlayer1.setAudioStreamType(AudioManager.STREAM_ALARM);
        } else {
            bgmPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        if (url != null) {
            try {
                l_log("play_voice_m_with_fade_in() sound_url=" + url);
                // A failure here, such as a missing file or a bad URL, switches to the looping
                // default alarm sound.
                bgmPlayer1.setDataSource(url);

                if (seek == -1) {
                    bgmPlayer1.setLooping(true);
                } else {
                    bgmPlayer1.setLooping(false);
                }
                bgmPlayer1.setVolume(0, 0);
            } catch (Exception e) {
                log_stack_trace(context,"play_voice_m_with_fade_in() read mp3 error ", e.getStackTrace());
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                try {
                    bgmPlayer1.setDataSource(context, alert);
                    bgmPlayer1.setLooping(true);
                    bgmPlayer1.setVolume(0, 0);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            try {
                bgmPlayer1.setDataSource(context, alert);
                bgmPlayer1.setLooping(true);
                bgmPlayer1.setVolume(0, 0);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        l_log("play_voice_m_with_fade_in() step 1");
        if (bgmPlayer1 != null) {
            l_log("play_voice_m_with_fade_in() step 2");

            // Same start handshake on isLoadingBGM as the other bgmPlayer1 starters.
            bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    l_log("play_voice_m_with_fade_in::onPrepared()");
                    l_log("play_voice_m_with_fade_in::onPrepared() isLoadingBGM="+isLoadingBGM);
                    if (isLoadingBGM) {
                        isLoadingBGM = false;
                        isLoadingCompleteBGM = true;

                        if (bgmPlayer1 != null) {
                            bgmPlayer1.seekTo(seek);
                            bgmPlayer1.start();
                            file_log(context,"play_voice_m_with_fade_in() bgm play");
                            if (callback != null) {
                                callback.startBGM();
                            }
                        } else {
                            l_log("onPrepared() mp is null");
                        }

                        if (useV) {
                            vibrate_play(context);
                        }
                    } else {
                        stop_bgm();
                    }
                }
            });

            //--- Stop
            bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    l_log("play_voice_m_with_fade_in::onCompletion()");
                    bgmPlayer1.release();
                    bgmPlayer1 = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }
                    sendJavascript("soundBGMComplete();");
                }
            });

            bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    stop_bgm();
                    if (callback != null) {
                        callback.error();
                    }
                    return true;
                }
            });

            // Flags set last, before asynchronous preparation.
            isLoadingCompleteBGM = false;
            isLoadingBGM = true;

            l_log("play_voice_m_with_fade_in() step 3");

            bgmPlayer1.prepareAsync();
        }

        l_log("play_voice_m_with_fade_in() end");
    }

    /*
     * All state here is static, so every caller shares one player per role: bgmPlayer1 for background
     * music and ringtones, effect_Player for short sound effects, alarm_Player for alarm sounds and
     * list_Player for the sound list. Each play method releases the previous player of its role before
     * making a new one, so only one sound per role plays at a time.
     */
    // stream_type 1 selects the alarm stream; start_muted starts at volume 0 so the caller can fade in
    public static void play_ringtone_m_with_fade_in(final Context context, String filename, boolean useV, int seek_pos, int stream_type, boolean start_muted, final AlarmUtilCallback callback) {
        file_log(context, "play_ringtone_m_with_fade_in() filename=" + filename);

        if (bgmPlayer1 != null) {
            file_log(context, "play_ringtone_m_with_fade_in() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        if (stream_type == 1) {
            bgmPlayer1.setAudioStreamType(AudioManager.STREAM_ALARM);
        } else {
            bgmPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        if (filename != null) {
            // There is no fallback here. A failed setDataSource is only printed, and preparation
            // then fails into the error listener or throws.
            Uri uri = Uri.parse(filename);
            try {
                bgmPlayer1.setDataSource(context, uri);
                if (seek_pos == -1) {
                    bgmPlayer1.setLooping(true);
                } else {
                    bgmPlayer1.setLooping(false);
                }
                // start_muted leaves the volume at 0 for a fade in; otherwise the player starts at
                // full player volume.
                if (start_muted) {
                    bgmPlayer1.setVolume(0, 0);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            l_log("play_ringtone_m_with_fade_in() step 1");

            if (bgmPlayer1 != null) {
                l_log("play_ringtone_m_with_fade_in() step 2");
                // Starts only while the load is still active, then reports startBGM and vibrates
                // when asked.
                bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        l_log("play_ringtone_m_with_fade_in::onPrepared()");
                        l_log("play_ringtone_m_with_fade_in::onPrepared() isLoadingBGM=" + isLoadingBGM);
                        if (isLoadingBGM) {
                            isLoadingBGM = false;
                            isLoadingCompleteBGM = true;
                            if (bgmPlayer1 != null) {
                                bgmPlayer1.seekTo(seek_pos);
                                bgmPlayer1.start();
                                file_log(context, "play_ringtone_m_with_fade_in() bgm play");

                                if (callback != null) {
                                    callback.startBGM();
                                }

                            } else {
                                l_log("onPrepared() mp is null");
                            }
                            if (useV) vibrate_play(context);
                        } else {
                            stop_bgm();
                        }
                    }
                });

                // For a non-looping sound, completion releases the player and notifies the
                // callback and the page.
                bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        l_log("play_ringtone_m_with_fade_in::onCompletion()");
                        bgmPlayer1.release();
                        bgmPlayer1 = null;
                        if (callback != null) {
                            callback.completeBGM();
                        }

                        sendJavascript("soundBGMComplete();");
                    }
                });

                // Errors release the player through stop_bgm and report to the callback; returning
                // true suppresses the completion listener.
                bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                        stop_bgm();
                        if (callback != null) {
                            callback.error();
                        }
                        return true;
                    }
                });

                // Flags set right before prepareAsync.
                isLoadingCompleteBGM = false;
                isLoadingBGM = true;

                l_log("play_ringtone_m_with_fade_in() step 3");

                bgmPlayer1.prepareAsync();
            }
        }
        l_log("play_ringtone_m_with_fade_in() end");
    }

    /**
     * Sets bgmPlayer1's own left and right volume, 0 to 1, scaled within the stream level. It is a
     * no-op when no player exists.
     */
    public static void set_bgm_volume(float value) {
        if (bgmPlayer1 != null) {
            l_log("set_bgm_volume() value=" + value);
            bgmPlayer1.setVolume(value, value);
        }
    }

    /**
     * Stops any effect at once by releasing effect_Player, with no callback.
     */
    public static void sound_stop_www() {
        if (effect_Player != null) {
            effect_Player.release();
            effect_Player = null;
        }
    }

    /**
     * Plays www/sound/<filename> from the app assets once on effect_Player and sends OK when it
     * finishes or ERROR on a playback error. A null filename or an unreadable asset sends nothing.
     */
    public static void sound_play_www(final Context context, String filename, final CallbackContext callbackContext) {
        file_log(context, "sound_play_www() filename=" + filename);

        if (filename != null) {
            if (effect_Player != null) {
                effect_Player.release();
                effect_Player = null;
            }
            effect_Player = new MediaPlayer();
            effect_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            AssetManager as = context.getResources().getAssets();

            try {
                AssetFileDescriptor afd = as.openFd("www/sound/" + filename);
                // Assets are read through a descriptor with offset and length. MediaPlayer allows
                // closing the AssetFileDescriptor once setDataSource returns.
                effect_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                effect_Player.setLooping(false);
            } catch (final Exception e) {
                log_stack_trace(context, "sound_play_www() read mp3 error ", e.getStackTrace());
                return;
            }
            if (effect_Player != null) {
                effect_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        l_log("sound_play_www::onPrepared()");
                        if (effect_Player != null) {
                            effect_Player.start();
                            file_log(context, "sound_play_www::onPrepared() play");
                        } else {
                            l_log("sound_play_www::onPrepared() mp is null");
                        }
                    }
                });

                effect_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        effect_Player.release();
                        effect_Player = null;
                        file_log(context, "sound_play_www::onCompletion()");
                        if (callbackContext != null) {
                            callbackContext.sendPluginResult(new PluginResult(
                                    PluginResult.Status.OK));
                        }
                    }
                });

                // The error listener reports ERROR but does not release effect_Player; the next
                // call or sound_stop_www releases it.
                effect_Player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer arg0, int what, int extra) {
                        file_log(context, "sound_play_www() error what=" + what + ",extra=" + extra);
                        if (callbackContext != null) {
                            callbackContext.sendPluginResult(new PluginResult(
                                    PluginResult.Status.ERROR));
                        }
                        return true;
                    }
                });

                l_log("sound_play_www() step 1");
                effect_Player.prepareAsync();
            }
        }

        l_log("sound_play_www() end");
    }

    /**
     * Plays www/sound/<filename> once on bgmPlayer1, or the looping default alarm sound when
     * filename is null. Unlike the play_*_m variants it never calls callback.startBGM.
     */
    public static void play_bgm(final Context context, String filename, boolean useV, int seek_pos, final AlarmUtilCallback callback) {
        file_log(context, "play_bgm() filename=" + filename);

        if (bgmPlayer1 != null) {
            file_log(context, "play_bgm() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        bgmPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (filename != null) {
            AssetManager as = context.getResources().getAssets();

            try {
                // Assets are under www/sound, the same folder the web page's sounds use.
                AssetFileDescriptor afd = as.openFd("www/sound/" + filename);
                bgmPlayer1.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                bgmPlayer1.setLooping(false);
            } catch (final Exception e) {
                file_log(context, "play_bgm() read mp3 error " + e.getMessage());
            }
        } else {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            try {
                bgmPlayer1.setDataSource(context, uri);
                bgmPlayer1.setLooping(true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        l_log("play_bgm() step 1");

        if (bgmPlayer1 != null) {
            bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    file_log(context, "play_bgm::onPrepared()");
                    // Starts only when no stop_bgm came in while preparing.
                    if (isLoadingBGM) {
                        isLoadingBGM = false;
                        isLoadingCompleteBGM = true;
                        if (bgmPlayer1 != null) {
                            bgmPlayer1.seekTo(seek_pos);
                            bgmPlayer1.start();
                            file_log(context, "play_bgm::onPrepared() bgm play");
                        } else {
                            l_log("play_bgm::onPrepared() mp is null");
                        }
                        if (useV) vibrate_play(context);
                    } else {
                        stop_bgm();
                    }
                }
            });

            // Completion releases the player and notifies the callback and the page; it never
            // fires for the looping alarm sound.
            bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    file_log(context, "play_bgm::onCompletion()");
                    bgmPlayer1.release();
                    bgmPlayer1 = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }

                    sendJavascript("soundBGMComplete();");
                }
            });

            bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                    stop_bgm();
                    if (callback != null) {
                        callback.error();
                    }

                    return true;
                }
            });

            // Flags set just before prepareAsync, as every bgmPlayer1 starter does.
            isLoadingCompleteBGM = false;
            isLoadingBGM = true;

            bgmPlayer1.prepareAsync();
        }
        l_log("play_bgm() end");
    }

    /**
     * Releases bgmPlayer1 and leaves both load flags false. A player still preparing has
     * isLoadingBGM cleared, so a later onPrepared for it would not start playback.
     */
    public static void stop_bgm() {
        l_log("stop_bgm() start");
        if (bgmPlayer1 != null) {
            l_log("stop_bgm() isLoadingBGM=" + isLoadingBGM);
            // While loading, isLoadingCompleteBGM is already false; once playing, only
            // isLoadingCompleteBGM needs clearing.
            if (isLoadingBGM) {
                isLoadingBGM = false;
                bgmPlayer1.stop();
            } else {
                isLoadingCompleteBGM = false;
            }

            // Releasing sets the static to null, so later listeners of this player see null and
            // skip their work.
            bgmPlayer1.release();
            bgmPlayer1 = null;
        } else {
            l_log("stop_bgm() bgmPlayer is Null or isLoadingCompleteBGM=" + isLoadingCompleteBGM);
        }
        l_log("stop_bgm() end");
    }

    /**
     * Counterpart of stop_bgm for bgmPlayer, the player behind just_play_bgm, just_play_alarm_bgm
     * and play_temp.
     */
    public static void stop_bgm0() {
        l_log("stop_bgm() start");
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
            isLoadingCompleteBGM = false;
        } else {
            l_log("stop_bgm() bgmPlayer is Null or isLoadingCompleteBGM=" + isLoadingCompleteBGM);
        }
    }

    public static void play_alarm_sound(final Context context, String filename, final AlarmUtilCallback callback) {
        // Plays www/sound/<filename> once, or the looping default alarm sound for a null name, on
        // alarm_Player with the music stream. completeBGM is sent when a non-looping sound ends.
        try {
            file_log(context, "play_alarm_sound() filename=" + filename);

            if (alarm_Player != null) {
                file_log(context, "play_alarm_sound() alarm_Player.release()");
                alarm_Player.release();
                alarm_Player = null;
            }

            alarm_Player = new MediaPlayer();
            // Music stream, unlike play_alarm_sound_with_alarm_sound, which uses the alarm stream.
            alarm_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if (filename != null) {
                AssetManager as = context.getResources().getAssets();

                try {
                    AssetFileDescriptor afd = as.openFd("www/sound/" + filename);
                    alarm_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    alarm_Player.setLooping(false);
                } catch (final Exception e) {
                    file_log(context, "play_alarm_sound() read mp3 error " + e.getMessage());
                }
            } else {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                try {
                    alarm_Player.setDataSource(context, uri);
                    alarm_Player.setLooping(true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            l_log("play_alarm_sound() step 1");

            if (alarm_Player != null) {
                // There is no error listener, so an error leads MediaPlayer to call the completion
                // listener.
                alarm_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        file_log(context, "play_alarm_sound::onPrepared()");
                        if (alarm_Player != null) {
                            alarm_Player.start();
                            file_log(context, "play_alarm_sound::onPrepared() bgm play");
                        } else {
                            file_log(context, "play_alarm_sound::onPrepared() mp3 is null");
                        }
                    }
                });

                alarm_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        file_log(context, "play_alarm_sound::onCompletion()");
                        alarm_Player.release();
                        alarm_Player = null;
                        if (callback != null) {
                            callback.completeBGM();
                        }
                    }
                });

                // prepareAsync on a player whose data source failed throws IllegalStateException,
                // which the outer catch logs.
                alarm_Player.prepareAsync();
            }
        } catch (IllegalStateException e) {
            file_log(context, "AlarmUtil::play_alarm_sound() IllegalStateException() error=" + e);
        }
        l_log("play_alarm_sound() end");
    }

    /**
     * Same as play_alarm_sound on the alarm stream and without the outer IllegalStateException
     * catch.
     */
    public static void play_alarm_sound_with_alarm_sound(final Context context, String filename, final AlarmUtilCallback callback) {
        file_log(context, "play_alarm_sound() filename=" + filename);

        if (alarm_Player != null) {
            file_log(context, "play_alarm_sound() alarm_Player.release()");
            alarm_Player.release();
            alarm_Player = null;
        }

        alarm_Player = new MediaPlayer();

        // Alarm stream, so the alarm volume and sound_volume_up_with_alarm_sound apply.
        alarm_Player.setAudioStreamType(AudioManager.STREAM_ALARM);

        if (filename != null) {
            AssetManager as = context.getResources().getAssets();

            try {
                AssetFileDescriptor afd = as.openFd("www/sound/" + filename);
                alarm_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                alarm_Player.setLooping(false);
            } catch (final Exception e) {
                file_log(context, "play_alarm_sound() read mp3 error " + e.getMessage());
            }
        } else {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            try {
                alarm_Player.setDataSource(context, uri);
                alarm_Player.setLooping(true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        l_log("play_alarm_sound() step 1");

        if (alarm_Player != null) {
            alarm_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    file_log(context, "play_alarm_sound::onPrepared()");
                    if (alarm_Player != null) {
                        alarm_Player.start();
                        file_log(context, "play_alarm_sound::onPrepared() bgm play");
                    } else {
                        file_log(context, "play_alarm_sound::onPrepared() mp3 is null");
                    }
                }
            });

            alarm_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    file_log(context, "play_alarm_sound::onCompletion()");
                    alarm_Player.release();
                    alarm_Player = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }
                }
            });

            alarm_Player.prepareAsync();
        }
        l_log("play_alarm_sound() end");
    }

    /**
     * Starts a repeating pattern that runs until vibrate_stop or another vibrate call.
     */
    public static void vibrate_play(Context context) {
        l_log("vibrate_play() start");

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        l_log("vibrate_play() step");

        if (vibrator != null) {
            // Values alternate off and on in milliseconds, starting with a 100 ms wait. One cycle
            // is 3400 ms, with 3000 ms of vibration.
            long[] pattern = {100, 1000, 100, 500, 100, 500, 100, 1000};
            // Repeat index 0 restarts the pattern from its first value without end.
            vibrator.vibrate(pattern, 0);
        }
        l_log("vibrate_play() end");
    }

    /**
     * Gentler repeating pattern: a 5200 ms cycle with 1200 ms of vibration, so mostly pauses.
     */
    public static void weak_vibrate_play(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            long[] pattern = {1000, 100, 1000, 500, 1000, 500, 1000, 100};
            vibrator.vibrate(pattern, 0);
        }
    }

    /**
     * Cancels whatever pattern or one-shot vibration is running, from any of the vibrate helpers.
     */
    public static void vibrate_stop(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * A 5 ms tick, for touch feedback.
     */
    public static void simple_vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(5);
        }
    }

    /**
     * A single 500 ms pulse.
     */
    public static void one_vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(500);
        }
    }

    /**
     * Plays alarm_sound_list in order max_play_voice times. Entries must be added to the list
     * before this call. An empty list does nothing and sends no callback.
     */
    public static void play_sound_list_start(final Context context, int max_play_voice, boolean useV, final AlarmUtilCallback callback) {
        file_log(context, "play_sound_list_start() start");

        // Resets the shared counters that play_sound_list's completion path compares.
        max_play_voice_count = max_play_voice;
        play_voice_count = 0;
        isUseVibrate = useV;

        file_log(context, "play_sound_list_start() max_play_voice AlarmUtil.alarm_sound_list.size()=" + alarm_sound_list.size());
        if (alarm_sound_list.size() > 0) {
            play_sound_list(context, 0, useV, callback);
        }
        l_log("play_sound_list_start() end");
    }

    /**
     * Releases the list player and cancels the pending pass, so no further entry or pass starts.
     */
    public static void stop_sound_list() {
        if (list_Player != null) {
            if (play_list_handler != null && playListRunnable != null) {
                play_list_handler.removeCallbacks(playListRunnable);
            }

            list_Player.release();
            list_Player = null;
        }
    }

    // 사운드 플레이 완료 후 한번에 보내는 callback
    public static void play_sound_list(final Context context, final int index, final boolean useVibrate, final AlarmUtilCallback callback) {
        // Plays entry index. Its completion plays index + 1, and after the last entry it counts a
        // pass and either waits 3 s and starts again at 0, or stops vibration and calls
        // completePlayList. With 3 entries and a maximum of 2, it plays 0,1,2, waits, plays 0,1,2,
        // then completes.
        l_log("play_sound_list() start index=" + index);

        String _str = AlarmUtil.alarm_sound_list.get(index);
        l_log("play_sound_list() _str=" + _str);
        if(_str != null) {
            // Entries are split as "type@filename"; an entry with more "@" signs keeps only the
            // part after the first one.
            String[] arr_str = _str.split("@");
            String type = arr_str[0];
            String filename = arr_str[1];

            // Replacing the player stops any entry still sounding, so list entries never overlap.
            if(AlarmUtil.list_Player != null) {
                file_log(context,"play_sound_list() stop list_player");
                if(AlarmUtil.list_Player.isPlaying()) {
                    AlarmUtil.list_Player.stop();
                }
                AlarmUtil.list_Player.release();
                AlarmUtil.list_Player = null;
            }

            AlarmUtil.list_Player = new MediaPlayer();
            AlarmUtil.list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            file_log(context, "play_sound_list() type=" + type + ",filename=" + filename);

            // Types other than "CUS" and "mp3" leave the player without a data source.
            // prepareAsync then throws IllegalStateException, and the catch at the end ends the
            // list.
            if(type.equals("CUS")) {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString()+"/"+filename;

                    AlarmUtil.list_Player.setDataSource(file_url);
                    AlarmUtil.list_Player.setLooping(false);
                } catch (IOException e) {
                    // This catch advances the list itself, with the same logic as onCompletion,
                    // and returns, so the step-1 block below does not take over the next entry's player.
                    AlarmUtil.list_Player = null;
                    Integer size = AlarmUtil.alarm_sound_list.size();

                    file_log(context, "play_sound_list() error size<index[" + size  + "<" + index + "]");

                    // This path also sends soundPlayListComplete() to the page when the list ends,
                    // which the normal completion path does not do.
                    if(size > index + 1) {
                        AlarmUtil.play_sound_list(context,index + 1,false, callback);
                    } else {
                        file_log(context,"play_sound_list() onCompletion() end");
                        ++AlarmUtil.play_voice_count;
                        l_log("play_sound_list() error play_voice_count="+play_voice_count);
                        if(play_voice_count < max_play_voice_count) {
                            AlarmUtil.vibrate_stop(context);

                            AlarmUtil.play_list_handler = new Handler();
                            AlarmUtil.playListRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (isUseVibrate) {
                                        weak_vibrate_play(context);
                                    }

                                    AlarmUtil.play_sound_list(context,0,false, callback);
                                }
                            };

                            AlarmUtil.play_list_handler.postDelayed(playListRunnable,3000);
                        } else {
                            AlarmUtil.vibrate_stop(context);
                            if (callback != null) {
                                callback.completePlayList();}

                            sendJavascript("soundPlayListComplete();");
                        }
                    }
                    return;
                }
            }
            else if(type.equals("mp3")) {
                // Voice files are read from Documents/voice under the app's external files dir.
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString()+"/"+filename;

                    AlarmUtil.list_Player.setDataSource(file_url);
                    AlarmUtil.list_Player.setLooping(false);
                } catch (Exception e) {
                    // A missing voice file plays the bundled loading.mp3 asset instead. If that
                    // also fails, the list stops here with no callback.
                    AssetManager assetManager = context.getResources().getAssets();

                    try {
                        AssetFileDescriptor descriptor = assetManager.openFd("www/sound/loading.mp3");
                        AlarmUtil.list_Player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        AlarmUtil.list_Player.setLooping(false);
                    } catch (Exception ex) {
                        log_stack_trace(context, "play_sound_list() read mp3 error ", ex.getStackTrace());
                        return;
                    }
                }
            }
        }

        l_log("play_sound_list() step 1");
        if (AlarmUtil.list_Player != null) {
            // Only the first entry of a call passes the caller's vibrate flag. Later entries pass
            // false, so weak vibration is restarted only here or by the pass runnable.
            AlarmUtil.list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    file_log(context, "play_sound_list() onPrepared() useV=" + useVibrate);

                    if(AlarmUtil.list_Player != null) {
                        AlarmUtil.list_Player.start();
                    } else {
                        file_log(context, "play_sound_list() onPrepared() mp is null");
                    }

                    if(useVibrate) {
                        weak_vibrate_play(context);
                    }

                    file_log(context, "play_sound_list() onPrepared() end");
                }
            });

            // Releasing here before the next call lets the next entry build a fresh player.
            AlarmUtil.list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer arg0) {
                    file_log(context,"play_sound_list() onCompletion() start");

                    AlarmUtil.list_Player.release();
                    AlarmUtil.list_Player = null;
                    file_log(context,"play_sound_list() onCompletion() list_Player release");

                    Integer size = AlarmUtil.alarm_sound_list.size();

                    file_log(context, "play_sound_list() onCompletion() size<index[" + size  + "<" + index + "]");

                    if(size > index + 1) {
                        AlarmUtil.play_sound_list(context,index + 1,false, callback);
                    } else {
                        file_log(context,"play_sound_list() onCompletion() end");
                        // A pass counts only after the last entry; play_voice_count is shared with
                        // the voice players.
                        ++AlarmUtil.play_voice_count;
                        l_log("play_sound_list() onCompletion() play_voice_count="+play_voice_count);
                        if(play_voice_count < max_play_voice_count) {
                            AlarmUtil.vibrate_stop(context);

                            // The handler and runnable are stored in statics, so stop_voice and
                            // stop_sound_list can cancel the 3-second gap.
                            AlarmUtil.play_list_handler = new Handler();
                            AlarmUtil.playListRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (isUseVibrate) {
                                        weak_vibrate_play(context);
                                    }

                                    AlarmUtil.play_sound_list(context,0,false, callback);
                                }
                            };

                            AlarmUtil.play_list_handler.postDelayed(playListRunnable,3000);
                        } else {
                            // After the last pass vibration stops and completePlayList is sent.
                            AlarmUtil.vibrate_stop(context);
                            if (callback != null) {
                                callback.completePlayList();}
                        }
                    }

                    file_log(context,"play_sound_list() onCompletion() logic end");
                }
            });
            // prepareAsync throws IllegalStateException when no data source was set. This ends the
            // list at once with completePlayList.
            try {
                AlarmUtil.list_Player.prepareAsync();
            } catch (IllegalStateException e) {
                file_log(context,"play_sound_list::error="+e);

                AlarmUtil.vibrate_stop(context);
                if(callback != null) {
                    callback.completePlayList();
                }
            }
        }
    }

    /**
     * Same counters as play_sound_list_start, but passes follow each other with no 3-second gap.
     */
    public static void play_sound_list_no_delay_start(final Context context, final int p_max_play_voice_count, final boolean useVibrate, final AlarmUtilCallback callback) {
        l_log("play_sound_list_no_delay_start() start");
        AlarmUtil.max_play_voice_count = p_max_play_voice_count;
        play_voice_count = 0;
        isUseVibrate = useVibrate;

        file_log(context,"play_sound_list_no_delay_start() max_play_voice AlarmUtil.alarm_sound_list.size()="+AlarmUtil.alarm_sound_list.size());

        if(AlarmUtil.alarm_sound_list.size() > 0) {
            AlarmUtil.play_sound_list_no_delay(context,0,useVibrate, callback);
        }

        l_log("play_sound_list_no_delay_start() end");
    }

    /**
     * Like play_sound_list, but a new pass starts at once, and a file that fails to load is only
     * logged with no fallback sound.
     */
    public static void play_sound_list_no_delay(final Context context, final int index, final boolean useVibrate, final AlarmUtilCallback callback) {
        l_log("play_sound_list_no_delay() start index=" + index);

        String _str = AlarmUtil.alarm_sound_list.get(index);
        l_log("play_sound_list_no_delay() _str=" + _str);
        if(_str != null) {
            String[] arr_str = _str.split("@");
            String type = arr_str[0];
            String filename = arr_str[1];

            if(AlarmUtil.list_Player != null) {
                if(AlarmUtil.list_Player.isPlaying()) {
                    AlarmUtil.list_Player.stop();
                }
                AlarmUtil.list_Player.release();
                AlarmUtil.list_Player = null;
            }

            AlarmUtil.list_Player = new MediaPlayer();
            AlarmUtil.list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            file_log(context,"play_sound_list_no_delay() type=" + type + ",filename=" + filename);

            // Custom recordings come from Alarms/TimeMango; voice files come from Documents/voice.
            if(type.equals("CUS")) {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString()+"/"+filename;

                    AlarmUtil.list_Player.setDataSource(file_url);
                    AlarmUtil.list_Player.setLooping(false);
                } catch (IOException e) {
                    log_stack_trace(context,"play_sound_list_no_delay()", e.getStackTrace());
                }
            }
            else if(type.equals("mp3")) {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString()+"/"+filename;

                    AlarmUtil.list_Player.setDataSource(file_url);
                    AlarmUtil.list_Player.setLooping(false);
                } catch (Exception e) {
                    log_stack_trace(context,"play_sound_list_no_delay()", e.getStackTrace());
                }
            }
        }

        l_log("play_sound_list_no_delay() step 1");
        if (AlarmUtil.list_Player != null) {
            AlarmUtil.list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    file_log(context,"play_sound_list() onPrepared()");

                    if(AlarmUtil.list_Player != null) {
                        // Starts from the beginning of each entry.
                        AlarmUtil.list_Player.seekTo(0);
                        AlarmUtil.list_Player.start();
                    } else {
                        file_log(context,"play_sound_list() onPrepared() mp is null");
                    }

                    if(useVibrate) {
                        weak_vibrate_play(context);
                    }
                }
            });

            AlarmUtil.list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer arg0) {
                    l_log("play_sound_list() onCompletion()");
                    AlarmUtil.list_Player.release();
                    AlarmUtil.list_Player = null;

                    Integer size = AlarmUtil.alarm_sound_list.size();

                    file_log(context,"play_sound_list() onCompletion() size<index[" + size  + "<" + index + "]");

                    // With more entries left, the next one plays with vibration off; the pass
                    // count changes only after the last entry.
                    if(size > index + 1) {
                        AlarmUtil.play_sound_list_no_delay(context,index+1,false, callback);
                    } else {
                        file_log(context,"play_sound_list_no_delay() onCompletion() end");
                        ++AlarmUtil.play_voice_count;
                        l_log("play_sound_list_no_delay() onCompletion() play_voice_count="+play_voice_count);
                        // Another pass restarts weak vibration when isUseVibrate, then replays
                        // from index 0 with no delay.
                        if(play_voice_count < max_play_voice_count) {
                            AlarmUtil.vibrate_stop(context);

                            if (isUseVibrate) {
                                weak_vibrate_play(context);
                            }
                            AlarmUtil.play_sound_list_no_delay(context,0,false, callback);
                        } else {
                            if(callback != null) {
                                callback.completePlayList();
                            }
                            AlarmUtil.vibrate_stop(context);
                        }
                    }
                }
            });
            AlarmUtil.list_Player.prepareAsync();
        }
    }

    /**
     * Measures a sound file's duration by preparing it on tmp_Player and answers OK with the
     * duration in milliseconds plus 1.
     */
    public static void sound_length(final Context context, final String file_name, final CallbackContext callbackContext) {
        l_log("sound_length() file_name="+file_name);

        if(file_name != null) {
            if(AlarmUtil.tmp_Player != null) {
                AlarmUtil.tmp_Player.release();
                AlarmUtil.tmp_Player = null;
            }

            AlarmUtil.tmp_Player = new MediaPlayer();
            AlarmUtil.tmp_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Any name containing "CUS_" is looked for in Alarms/TimeMango, and every other name
            // in Documents/voice.
            if (file_name.contains("CUS_")) {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString()+"/"+file_name;

                    AlarmUtil.tmp_Player.setDataSource(file_url);
                    AlarmUtil.tmp_Player.setLooping(false);
                } catch (IOException e) {
                    l_log("sound_length read file error! " + e.getMessage());
                    AlarmUtil.tmp_Player.release();
                    AlarmUtil.tmp_Player = null;
                    // After this error tmp_Player is null, so the listener setup below is skipped
                    // and ERROR is the only reply.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            } else {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString()+"/"+file_name;

                    AlarmUtil.tmp_Player.setDataSource(file_url);
                    AlarmUtil.tmp_Player.setLooping(false);
                } catch (Exception e) {
                    l_log("sound_length read mp3 file error! " + e.getMessage());
                }
            }
        }

        // Apart from the error for an unreadable custom file, only onPrepared sends a result, so if
        // preparation never succeeds callbackContext gets no reply.
        if (AlarmUtil.tmp_Player != null) {
            AlarmUtil.tmp_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    file_log(context,"sound_length() onPrepared()");

                    // The player is only measured, never started, and is released once the
                    // duration is read.
                    int dur = AlarmUtil.tmp_Player.getDuration() + 1;
                    AlarmUtil.tmp_Player.release();
                    AlarmUtil.tmp_Player = null;
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dur);

                    callbackContext.sendPluginResult(pluginResult);
                }
            });

            AlarmUtil.tmp_Player.prepareAsync();
        }
    }

    /**
     * Runs JavaScript in the web page. It does nothing until my_cordova is set, and evaluates only
     * while my_webView is set.
     */
    public static void sendJavascript(final String javascript) {
        if(my_cordova != null) {
            // evaluateJavascript has to run on the UI thread, so this hop makes the method safe to
            // call from the background threads and media callbacks.
            my_cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    l_log("sendJavascript() javascript="+javascript);
                    if(my_webView != null) {
                        my_webView.getEngine().evaluateJavascript(javascript, null);
                    }
                }
            });
        }
    }

	/**
	 * Lists every time-zone id with its display name in the default locale. Different ids often
	 * share one display name, so city_name is not unique. A JSON error returns null.
	 */
	public static JSONArray setTimeZoneData() {
		try{
			JSONArray array_cityList = new JSONArray();
			String [] availableIDs = TimeZone.getAvailableIDs();
			for(int i=0; i < availableIDs.length; i++) {
				String displayName = TimeZone.getTimeZone(availableIDs[i]).getDisplayName();
				JSONObject json = new JSONObject();
				json.put("city_name",displayName);
				json.put("time_zone",availableIDs[i]);
				array_cityList.put(json);
			}
			return array_cityList;
		} catch (JSONException e) {
			return null;
		}
	}

    // 오버레이 권한이 있는지 체크
    public static boolean checkOverlayPermission(Context context) {
        // Below API 23 the overlay permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static void overlayPermissionIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets a non-activity context, such as a service or receiver, open the
            // settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * True when Alarms/bgm/<file_name> exists under the app's external files dir.
     */
    public static boolean checkMusicFile(Context context, String file_name) {
        String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString()+"/"+file_name;
        l_log("checkMusicFile() file_url="+file_url);
        if (new File(file_url).exists()) {
            return true;
        }
        return false;
    }

    public static boolean checkMusicUrl(Context context, String file_url) {
        String _file_url = file_url.replace("file://", "");
        l_log("checkMusicUrl() _file_url="+_file_url);
        if (new File(_file_url).exists()) {
            return true;
        }
        return false;
    }

    /**
     * True when Alarms/bgm_image/<file_name> exists.
     */
    public static boolean checkMusicBackImageFile(Context context, String file_name) {
        String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_image").toString()+"/"+file_name;
        if (new File(file_url).exists()) {
            return true;
        }
        return false;
    }

    /**
     * True when Alarms/TimeMango/<file_name> exists.
     */
    public static boolean checkVoiceFile(Context context, String file_name) {
        String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString()+"/"+file_name;
        if (new File(file_url).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Makes the bgm, bgm_icon and bgm_image folders that checkMusicFile,
     * downloadWithTransferUtility and their callers expect.
     */
    public static void checkFolder(Context context) {
        File dir_bgm = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm");
        dir_bgm.mkdirs();

        File folder3 = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_icon");
        folder3.mkdirs();

        File folder4 = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_image");
        folder4.mkdirs();
    }

    /**
     * Uploads the file at file_url to the voice bucket under key file_name, with Cognito
     * credentials from cognitoId. OK is sent when the transfer completes, and ERROR when it fails
     * or errors.
     */
    public static void uploadS3(final Context context,
                                final String file_name,
                                final String cognitoId,
                                final String file_url,
                                final CallbackContext callbackContext) {
        l_log("uploadS3() key: " + file_name);

        // A new credentials provider, client and TransferUtility are built for each upload, and
        // the region is fixed rather than taken from MY_REGION.
        CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                context,
                cognitoId,  // ID 풀 ID
                Regions.AP_NORTHEAST_2 // 리전
        );

        String bucket = "timemangovoice";

        // S3 client
        AmazonS3Client s3Client = new AmazonS3Client(cognitoProvider);

        // S3 Bucket 과 Cognito 연동
        TransferUtility transferUtility =
                TransferUtility.builder()
                        .context(context)
                        .defaultBucket(bucket)
                        .s3Client(s3Client)
                        .build();

        String key = file_name;
        File uploadFile = new File(file_url);

        //S3로 파일 업로드
        TransferObserver transferObserver = transferUtility.upload(key, uploadFile);

        // TransferUtility calls this listener as the transfer runs, after upload has already
        // returned.
        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Progress is only logged here; downloads also forward progress to the page.
                float percentDonef = ((float) bytesCurrent / (float) bytesTotal) * 100;
                int percentDone = (int) percentDonef;
                l_log("onProgressChanged() upload ID:" + id + "   bytesCurrent: " + bytesCurrent + "   bytesTotal: " + bytesTotal + " " + percentDone + "%");
            }

            @Override
            public void onStateChanged(int id, TransferState state) {
                l_log("uploadS3() onStateChanged() id: " + id + ",state=" + state);
                // Only COMPLETED and FAILED produce a result; other states such as WAITING or
                // IN_PROGRESS are just logged.
                if(TransferState.COMPLETED==state) {
                    if(callbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                } else if(TransferState.FAILED==state) {
                    if(callbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // Errors report ERROR, so a failure may reach the callback both here and through a
                // FAILED state.
                l_log("onError() id: " + id + ",msg=" + ex.getLocalizedMessage());
                if(callbackContext != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                    callbackContext.sendPluginResult(pluginResult);
                }
            }
        });
    }

    /**
     * Downloads bgm/<file_cate>/<file_name> from the content bucket into the matching local
     * folder. OK is sent on completion, ERROR on an error callback, and progress goes to the page.
     */
    public static void downloadWithTransferUtility(final Context context,
                                                   final String file_cate,
                                                   final String cognitoId,
                                                   final String file_name,
                                                   final CallbackContext callbackContext) {

        String return_file_url=null;
        // The folder is chosen ignoring case, but the key keeps file_cate as given. "Music" saves
        // into bgm while requesting bgm/Music/<name>. An unknown category does nothing and sends
        // no result.
        if(file_cate.equalsIgnoreCase("music")) {
            return_file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString()+"/"+file_name;
        } else if(file_cate.equalsIgnoreCase("image")) {
            return_file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_image").toString()+"/"+file_name;
        } else if(file_cate.equalsIgnoreCase("icon")) {
            return_file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_icon").toString()+"/"+file_name;
        }

        if(return_file_url != null) {
            CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                    context,
                    cognitoId,  // ID 풀 ID
                    Regions.AP_NORTHEAST_2 // 리전
            );

            String bucket = "timemango";

            AmazonS3Client s3Client = new AmazonS3Client(cognitoProvider);

            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .context(context)
                            .defaultBucket(bucket)
                            .s3Client(s3Client)
                            .build();

            // S3 keys are "folder/file" paths under bgm/.
            String key = "bgm/"+file_cate+"/"+file_name;
            File downloadFile = new File(return_file_url);
            TransferObserver transferObserver = transferUtility.download(key,downloadFile);

            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED answers here. A FAILED state sends nothing unless onError
                    // also fires.
                    if(TransferState.COMPLETED == state) {
                        if(callbackContext != null) {
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                            callbackContext.sendPluginResult(pluginResult);
                        }
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    float percentDonef = ((float) bytesCurrent / (float) bytesTotal) * 100;
                    int percentDone = (int)percentDonef;

                    l_log("ID:" + id + "   bytesCurrent: " + bytesCurrent + "   bytesTotal: " + bytesTotal + " " + percentDone + "%");

                    // Progress goes to the page as whole percents, for example 512 of 2048 bytes
                    // gives onDownLoadProgressChanged(25);.
                    String javascript = "onDownLoadProgressChanged("+percentDone+");";
                    sendJavascript(javascript);
                }

                @Override
                public void onError(int id, Exception ex) {
                    l_log("onError() id: " + id + ",msg=" + ex.getLocalizedMessage());
                    if(callbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                }
            });

            // Logged right after setup, so these show the counts at start, usually 0.
            l_log("Bytes Transferrred: " + transferObserver.getBytesTransferred());
            l_log("Bytes Total: " + transferObserver.getBytesTotal());
        }
    }

    /**
     * Sends url and values through RequestHttpURLConnection.request on AsyncTask's background
     * thread. The result is only logged, so callers get no reply.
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
            String result; // 요청 결과를 저장할 변수.
            RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
            l_log("NetworkTask::doInBackground() url=" + url);
            l_log("NetworkTask::doInBackground() values=" + values);
            // Runs off the main thread; AsyncTask by default runs tasks one at a time on a shared
            // background thread.
            result = requestHttpURLConnection.request(url, values); // 해당 URL로 부터 결과물을 얻어온다.
            l_log("NetworkTask::doInBackground() result=" + result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            l_log("NetworkTask result:" + result);
            l_log("NetworkTask result: end");
        }
    }

    /**
     * Same download as downloadWithTransferUtility, but it reports only to the page. Progress goes
     * to onDownLoadProgressChanged, errors to onDownLoadError(), and completion evaluates the
     * function named by func.
     */
    public static void downloadWithTransferUtility1(final Context _content, String type, String identityPoolID, String fileName, final String func) {
        String file_url = null;
        if (type.equalsIgnoreCase("music")) {
            file_url = _content.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString() + "/" + fileName;
        } else if (type.equalsIgnoreCase("image")) {
            file_url = _content.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_image").toString() + "/" + fileName;
        } else if (type.equalsIgnoreCase("icon")) {
            file_url = _content.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_icon").toString() + "/" + fileName;
        }
        if (file_url != null) {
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
                        // Sends "eval(" + func + "());" to the page, so func must be the bare
                        // name of a global JS function; "onDone" becomes "eval(onDone());". It
                        // fires only on COMPLETED, and failures are reported through onError.
                        sendJavascript("eval(" + func + "());");
                    }
                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    // Truncated percentage of bytes done, for example 999 of 1000 gives 99.
                    int progress = (int) ((((float) current / total) * 100.0f));
                    l_log("ID:" + id + "   bytesCurrent: " + current
                            + "   bytesTotal: " + total + " " + progress + "%");
                    sendJavascript("onDownLoadProgressChanged(" + progress + ");");

                }

                @Override
                public void onError(int id, Exception ex) {
                    // Every error is reported to the page as onDownLoadError(), with no details.
                    l_log("onError() id: " + id + ",msg=" + ex.getLocalizedMessage());
                    sendJavascript("onDownLoadError();");
                }

            });

            l_log("Bytes Transferrred: " + downloadObserver.getBytesTransferred());
            l_log("Bytes Total: " + downloadObserver.getBytesTotal());
        }
    }

    /**
     * Uses the stored language and voice_code to choose the folder and passes everything else to
     * _downloadWithVoice.
     */
    public static void downloadWithVoice(Context _content, String key, String identityPoolID, String voice_file, CallbackContext callbackContext) {
        String language = readSetting(_content, "language");
        String voice_code = readSetting(_content, "voice_code");
        _downloadWithVoice(_content, key, identityPoolID, language, voice_code, voice_file, callbackContext);
    }

    /**
     * Variant for a language and voice code other than the stored ones.
     */
    public static void downloadWithVoiceWithCode(Context _content, String key, String identityPoolID, String language, String voice_code, String voice_file, CallbackContext callbackContext) {
        _downloadWithVoice(_content, key, identityPoolID, language, voice_code, voice_file, callbackContext);
    }

    /**
     * Downloads key from the voice bucket into
     * Alarms/TimeMango/<language>/<voice_code>/<voice_file>. COMPLETED sends OK, FAILED sends
     * ERROR and progress goes to the page.
     */
    public static void _downloadWithVoice(Context _content, String key, String identityPoolID, String language, String voice_code, String voice_file, CallbackContext callbackContext) {
        String file_url = null;
        // The file name is joined as given, with no check that it stays inside the folder.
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
                    // Errors are only logged here; the ERROR result comes only with a FAILED
                    // state.
                    l_log("onError() id: " + id + ",msg=" + ex.getLocalizedMessage());
                }

            });

            l_log("Bytes Transferrred: " + downloadObserver.getBytesTransferred());
            l_log("Bytes Total: " + downloadObserver.getBytesTotal());
        }
    }

    /**
     * True when <temp_file> exists in the external cache dir, where downloadTemp and
     * save_voice_temp_file place files.
     */
    public static boolean checkTempFile(Context _content, String temp_file) {
        boolean ret = false;
        String file_url = null;
        file_url = _content.getExternalCacheDir() + "/" + temp_file;
        l_log("checkTempFile() file_url=" + file_url);
        File file1 = new File(file_url);
        if (file1.exists()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Downloads key from the voice bucket into the external cache dir as temp_file. OK carries the
     * local path, and errors send ERROR.
     */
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
                            // The OK result carries the full local path, which play_temp or
                            // _move_temp_to_voice can use.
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

    /**
     * Moves a cached file into the current voice folder, built from the stored language and
     * voice_code.
     */
    public static void move_temp_to_voice(Context _content, String temp, String file, CallbackContext callbackContext) {
        String language = readSetting(_content, "language");
        String voice_code = readSetting(_content, "voice_code");
        String file_url = _content.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango/" + language + "/" + voice_code).toString() + "/" + file;

        _move_temp_to_voice(_content, temp, file_url, callbackContext);
    }

    /**
     * Moves <temp_file> from the external cache dir to file_url, creating each missing parent
     * folder first, and answers OK with file_url.
     */
    public static void _move_temp_to_voice(Context _content, String temp_file, String file_url, CallbackContext callbackContext) {
        String temp_file_url = _content.getExternalCacheDir() + "/" + temp_file;
        l_log("_move_temp_to_voice() from_file_url:" + temp_file_url);
        l_log("_move_temp_to_voice() to_file_url:" + file_url);
        // "/a/b/c.mp3" splits into "", "a", "b", "c.mp3". The loop builds "/", "//a" and "//a/b",
        // and File reads the doubled slash as "/a", so each ancestor is made one level at a time.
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
        // renameTo's result is not checked, so OK is sent even when the move failed.
        voice_file.renameTo(new File(file_url));
        if (callbackContext != null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, file_url));
        }
    }

    /**
     * Plays <filename> from the external cache dir once on bgmPlayer and sends OK with
     * keepCallback when it ends. There is no error listener, so a playback error also ends in that
     * completion result.
     */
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
                return;
            }
        }
        // bgmPlayer is shared with just_play_bgm, so stop_bgm0 also stops this sound.
        if (bgmPlayer != null) {
            bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    l_log("onPrepared()");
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
            // The key is only written to the log.
            l_log("downloadWithVoice() key=" + key);
        }
    }

    /**
     * Runs _sendError on a new thread, since it makes a blocking HTTP request.
     */
    public static void sendError(final Context _content, final String note) {
        new Thread(new Runnable() {
            public void run() {
                _sendError(_content, note);
            }
        }).start();
    }

    /**
     * Posts note, idPlayerData, the server version and the stored language to server_address +
     * "log/CClientError/run" when a connection exists. Without one it only logs; the server's
     * answer is logged and discarded.
     */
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
                // The path is appended with no leading slash, so server_address has to end with
                // "/" for this URL.
                posturl = getServerAddress(_content) + "log/CClientError/run";
                postparm = "server_ver=" + getServerVersion(_content);
                postparm += "&idPlayerData=" + idPlayerData;
                // Parameters are joined as plain text with no URL encoding, so note goes to the
                // server exactly as given.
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

    /**
     * Reads the last known location on a new thread, or uses 0 and 0 when none is available, then
     * hands it to _sendGPS on that same thread.
     */
    static public void sendGPS(final Context _content, final int t_id, final int by_touch, GPSSendCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                Location location = getLocation(_content);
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
     * Sends one wake-up report for time t_id: location, alarm id, today's date with the alarm's
     * hour and minute, and group data. Offline, it appends the record to the GPS file instead.
     * completeSend follows a server reply and completeError every other outcome.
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

            // The time is found in any group by id, and its p_id then selects the group for
            // idMangoData.
            JSONObject objItem = getTimeItemData(_content, t_id);
            if (objItem != null) {
                p_id = objItem.getInt("p_id");
                JSONObject objData = getAlarmGroupData(_content, p_id);
                if (objData != null) {
                    // A group without idMangoData sends "0".
                    if (objData.has("idMangoData")) {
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
                        // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and
                        // +1.
                        int year = current_time.getYear() + 1900;
                        int month = current_time.getMonth() + 1;
                        int dayofMonth = current_time.getDate();

                        idAlarmDic = objItem.getString("idAlarm");
                        // Parts are not zero-padded, so 07:05 becomes "7:5:00" after the
                        // year-month-day part.
                        alarm_time = year + "-" + month + "-" + dayofMonth + " " + hour + ":" + minute + ":00";
                        l_log("_sendGPS() latitude:" + latitude);
                        l_log("_sendGPS() longitude:" + longitude);
                        l_log("_sendGPS() idAlarmDic:" + idAlarmDic);
                        l_log("_sendGPS() alarm_time:" + alarm_time);
                        l_log("_sendGPS() by_touch:" + by_touch);
                        // 0: not connected
                        if (net_state != 0) {

                            // Unlike _sendError this path starts with "/", so the two URLs expect
                            // differently shaped server_address values.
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
                            // Only for by_touch 9 is to_isOn added, which is 1 when the group
                            // would ring 24 hours from now.
                            if (by_touch == 9) {
                                int to_isOn = check_ring_with_date(_content, p_id, new Date(new Date().getTime() + 24 * 60 * 60 * 1000));
                                l_log("_sendGPS() to_isOn:" + to_isOn);
                                postparm += "&to_isOn=" + to_isOn;
                            }
                            // httpPostRequest returns null on any failure, including an error
                            // status from the server, and that turns into completeError.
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
                            // A successful send returns here. Every other path falls through to
                            // the completeError at the end.
                            return;
                        } else {
                            file_log(_content, "_sendGPS() network error");
                            // Offline records are written as
                            // idPlayerData&latitude&longitude&idAlarmDic&alarm_time, one per line,
                            // in gps_data.txt.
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
        // Reached on every path except a send attempt: no time, no group, no time object, offline
        // or a JSON error.
        if (callback != null) {
            callback.completeError();
        }
    }

    /**
     * Reports a group for tomorrow through NetworkTask, with latitude and longitude 0, by_touch 9
     * and just_tomarrow 1. It sends nothing when offline, and nothing reports back to the caller.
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

            // getAlarmData puts the matching time first, so element 0 is the time with id t_id.
            JSONArray jData = getAlarmData(_content, t_id);
            if (jData != null) {
                int size = jData.length();
                l_log("_sendGPS() size:" + size);
                if (size > 0) {
                    JSONObject objItem = (JSONObject) jData.get(0);
                    p_id = objItem.getInt("p_id");
                    JSONObject objData = getAlarmGroupData(_content, p_id);
                    // A group without idMangoData throws JSONException, and nothing is sent.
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
                        // to_isOn is 1 when the group would ring exactly 24 hours from now, using
                        // _check_ring_with_date's rules.
                        int to_isOn = check_ring_with_date(_content, p_id, new Date(new Date().getTime() + 24 * 60 * 60 * 1000));
                        values.put("to_isOn", to_isOn);
                        String language = readSetting(_content, "language");
                        String curNat = getCurNat(_content);
                        values.put("lang_nat", language);
                    values.put("c_nat", curNat);
                    values.put("just_tomarrow", 1);

                    file_log(_content, "sendGPS() network send");
                    // The request is queued on an AsyncTask, so this method returns before it is
                    // sent.
                    NetworkTask networkTask = new NetworkTask(url, values);
                    networkTask.execute();
                    }
                }
            }
        } catch (JSONException e) {
            log_stack_trace(_content, "AlarmUtil::sendGPS()", e.getStackTrace());

        }
    }

  public static boolean check_holiday(Context context, int year, int month, int day) {
    // The holiday list is stored in the preferences under the key "tm_holiday.txt", not in a file.
    // It is shaped {"list": [{"yy","mm","dd"}, ...]} or has "list" set to false.
    String holiday_str = readSetting(context, "tm_holiday.txt");

    if ((holiday_str != null) && 
      (holiday_str.length() > 0)) {
      try
      {
        JSONObject holiday_data = new JSONObject(holiday_str);
        // getString also returns an array's JSON text, so this reads "list" whether it is an array
        // or the word false.
        String list_str = holiday_data.getString("list");

        l_log("AlarmUtil::check_holiday() list_str=" + list_str);

        // A list stored as false means no holidays.
        if (!list_str.equalsIgnoreCase("false")) {
          l_log("AlarmUtil::check_holiday() 1 list_str=" + list_str);
          JSONArray ja = holiday_data.getJSONArray("list");

          if (ja != null) {
            int len = ja.length();

            l_log("AlarmUtil::check_holiday() len=" + len);
            for (int i = 0; i < len; i++) {
              JSONObject days = (JSONObject)ja.get(i);

              int start_year = days.getInt("yy");
              // month here is 1-based, as callers pass getMonth() + 1, so stored mm values must be
              // 1 to 12.
              int start_month = days.getInt("mm");
              int start_day = days.getInt("dd");

              // a year of 0 or less marks a holiday that repeats every year
              if (start_year > 0) {
                // An entry with a positive year matches only that exact date; other entries match
                // the month and day in any year.
                if ((start_year == year) && (start_month == month) && (day == start_day))
                {
                  l_log("AlarmUtil::check_holiday() " + year + "-" + month + "-" + day + " == " + start_year + " " + start_month + "-" + start_day);

                  return true;
                }
              }
              else if ((start_month == month) && (day == start_day))
              {
                l_log("AlarmUtil::check_holiday() " + year + "-" + month + "-" + day + " == " + start_year + " " + start_month + "-" + start_day);

                return true;
              }

            }

          }

        }

      }
      catch (JSONException e)
      {
        log_stack_trace(context, "AlarmUtil::check_holiday()", e.getStackTrace());
      }
    }

    return false;
  }

  // 1: ignoring battery optimizations, 0: not ignoring, -1: not supported before API 23
  public static int checkBatteryOptimizations(Context context)
  {
    // The API 23 branch uses a method that exists only from that level.
    int result = -1;

    PowerManager pow_manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

    if (Build.VERSION.SDK_INT >= 23) {
      if (pow_manager.isIgnoringBatteryOptimizations(context.getPackageName())) {
        result = 1;
      }
      else
      {
        result = 0;
      }

    }

    return result;
  }

  public static void openBatteryOptimizations(Context context)
  {
    file_log(context, "openBatteryOptimizations()");

    // This action opens the system dialog asking to exempt this app from battery optimizations.
    // The app's manifest has to declare REQUEST_IGNORE_BATTERY_OPTIMIZATIONS for it to work.
    Intent battery_settings_intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");

    battery_settings_intent.setData(Uri.parse("package:" + context.getPackageName()));
    battery_settings_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(battery_settings_intent);
  }

  /**
   * Checks whether group group_index rings today, loading it from the store by id.
   */
  public static boolean check_ring(Context context, int group_index) {
    JSONObject group_data = getAlarmGroupData(context, group_index);

    return _check_ring(context, group_data);
  }

  /**
   * Groups whose version is "1.2" use the newer rules and all others the older ones. A null group
   * or a JSON error gives false.
   */
  public static boolean _check_ring(Context context, JSONObject group_data) {
    if (group_data != null) {
      try
      {
        if ((group_data.has("version")) && (group_data.getString("version").equals("1.2")))
        {
          return _check_ring_1_2(context, group_data);
        }
        return _check_ring_old(context, group_data);
      }
      catch (JSONException e) {
        log_stack_trace(context, "_check_ring_1_2()", e.getStackTrace());
      }

    }

    return false;
  }

  /**
   * Like check_ring but for any date; it returns 1 or 0 from _check_ring_with_date.
   */
  public static int check_ring_with_date(Context context, int group_index, Date _date)
  {
    JSONObject group_data = getAlarmGroupData(context, group_index);

    return _check_ring_with_date(context, group_data, _date);
  }

  /**
   * Decides with the version 1.2 rules whether the group rings today. "quick" always rings. For
   * week types 1, 4, 5 and 10 it checks the per-date lists, "every" day-of-month entries or
   * week-of-month entries, and any other week_type never rings.
   */
  public static boolean _check_ring_1_2(Context context, JSONObject group_data) {
    Date _date = new Date();

    // A group lacking any key read here throws JSONException, which the catch turns into false.
    try { String s_type = group_data.getString("category");

      if (s_type.equalsIgnoreCase("quick"))
      {
        return true;
      }

      String s_year = Integer.toString(_date.getYear() + 1900);
      // The month string is 0-based, so January is "0". The keys in ring_list, no_ring_list and
      // repeat_week_of_month must use that numbering, unlike check_holiday's 1-based month.
      String s_month = Integer.toString(_date.getMonth());
      String s_date = Integer.toString(_date.getDate());
      int week = _date.getDay();

      int year = Integer.parseInt(s_year);

      JSONObject no_ring_list = group_data.getJSONObject("no_ring_list");
      JSONObject ring_list = group_data.getJSONObject("ring_list");
      JSONArray jsonArrayWeek = group_data.getJSONArray("days");
      // days is indexed by Date.getDay(), 0 for Sunday to 6 for Saturday, so it needs seven
      // entries.
      int ci = Integer.valueOf(jsonArrayWeek.getInt(week)).intValue();
      int week_type = group_data.getInt("week_type");

      boolean holiday_ring = false;
      int holiday_week_ring = group_data.getInt("week_rest");

      // A holiday counts only when week_rest is 1.
      if ((holiday_week_ring == 1) && (check_holiday(context, year, _date.getMonth() + 1, _date.getDate())))
      {
        holiday_ring = true;
      }

      if (week_type == 1) {
        boolean is_ring = false;

        // For week_type 1 a holiday overrides days. It rings only if ring_list marks the date with
        // 1.
        if (holiday_ring)
        {
          is_ring = check_ring_value(ring_list, s_year, s_month, s_date, false);

          if (is_ring) {
            file_log(context, "_check_ring_1_2() holiday data");

            return true; }
          file_log(context, "_check_ring_1_2() holiday no data");

          return false;
        }

        // On a selected weekday it rings unless no_ring_list marks the date with 1.
        if (ci == 1) {
          is_ring = check_no_ring_value(no_ring_list, s_year, s_month, s_date);

          if (is_ring) {
            file_log(context, "_check_ring_1_2() week_type=1 no data is no ring");

            return false; }
          file_log(context, "_check_ring_1_2() week_type=1 data");

          return true;
        }

        // On a weekday not selected it rings only when ring_list marks the date.
        is_ring = check_ring_value(ring_list, s_year, s_month, s_date, false);
        if (is_ring) {
          file_log(context, "_check_ring_1_2() week_type=1 data ring");

          return true; }
        file_log(context, "_check_ring_1_2() week_type=1 no data");

        return false;
      }

      if ((week_type == 4) || (week_type == 10))
      {
        // Week types 4 and 10 ignore days. They ring when the "every" map has today's day of the
        // month set to 1, or ring_list marks the exact date.
        boolean is_ring = check_ring_value(ring_list, s_year, s_month, s_date, true);

        if (is_ring) {
          file_log(context, "_check_ring_1_2() week_type=4 every data");

          return true; }
        is_ring = check_ring_value(ring_list, s_year, s_month, s_date, false);

        if (is_ring) {
          file_log(context, "_check_ring_1_2() week_type=4 data");

          return true; }
        file_log(context, "_check_ring_1_2() week_type=4 no data");

        return false;
      }

      if (week_type == 5)
      {
        Calendar c = Calendar.getInstance();
        // WEEK_OF_MONTH is used as a string key into repeat_week_of_month.
        String week_of_month = Integer.toString(c.get(Calendar.WEEK_OF_MONTH));
        l_log("_check_ring_1_2() mon=" + s_month + ",week_of_month=" + week_of_month + ",week=" + week);

        // Its entries are {week-of-month: {"week": [7 flags]}}, either under "every" or under year
        // and then month.
        JSONObject repeat_week_of_month = group_data.getJSONObject("repeat_week_of_month");

        boolean is_ring = check_week_of_month(repeat_week_of_month, s_year, s_month, week_of_month, week);
        if (is_ring)
        {
          // A week-of-month match is silenced on a holiday when week_rest is 1.
          if (holiday_ring) return false;
          file_log(context, "_check_ring_1_2() week_type=5 data");

          return true; }
        file_log(context, "_check_ring_1_2() week_type=5 no data");

        return false;
      }

    }
    catch (JSONException e)
    {
      log_stack_trace(context, "_check_ring_1_2()", e.getStackTrace());
    }
    file_log(context, "_check_ring_1_2() no data");

    return false;
  }

  public static boolean _check_ring_old(Context context, JSONObject group_data)
  {
    Date _date = new Date();

    try { String s_type = group_data.getString("category");
      if (s_type.equalsIgnoreCase("quick"))
        return true;
      String s_year = Integer.toString(_date.getYear() + 1900);
      // Month keys here are 0-based as well, such as "0" for January.
      String s_month = Integer.toString(_date.getMonth());
      String s_date = Integer.toString(_date.getDate());
      int year = Integer.parseInt(s_year);

      // getDay gives 0 for Sunday to 6 for Saturday; the weekend checks below use 0 and 6.
      int week = _date.getDay();
      String s_week = Integer.toString(week);
      Calendar c = Calendar.getInstance();
      // week_order is WEEK_OF_YEAR minus 1. In week 10, week_order is 9, which is odd, so
      // week_type 5 rings and week_type 6 does not.
      int week_order = c.get(Calendar.WEEK_OF_YEAR) - 1;
      String s_week_order = String.valueOf(week_order);

      l_log("_check_ring() week_order=" + s_week_order);

      // These three keys are required. A missing one throws, and the method returns false.
      JSONObject no_ring_list = group_data.getJSONObject("no_ring_list");
      JSONObject ring_list = group_data.getJSONObject("ring_list");
      JSONObject repeat_week_order = group_data.getJSONObject("repeat_week_order");

      JSONArray jsonArrayWeek = group_data.getJSONArray("days");
      // ci starts from the weekday flag, and each later rule may override it. The order matters,
      // because the last rule to set it wins.
      int ci = Integer.valueOf(jsonArrayWeek.getInt(week)).intValue();

      int week_type = group_data.getInt("week_type");
      int holiday_week_ring = group_data.getInt("week_rest");

      boolean use_repeat_week = false;
      JSONObject month_week = null;
      JSONObject repeat_week = null;

      // a value of 10 forces ringing on this weekday, -10 forces silence
      if (group_data.has("month_week")) {
        // month_week maps a 0-based month to seven values; 10 and -10 force the result, and other
        // values leave it.
        month_week = group_data.getJSONObject("month_week");
        if ((month_week != null) && (month_week.has(s_month))) {
          JSONArray ja = (JSONArray)month_week.get(s_month);
          l_log("_check_ring() mw=" + ja.toString());
          // The value must be stored as an integer, because a Long or Double in the array throws
          // ClassCastException, which this method does not catch.
          int w_value = ((Integer)ja.get(week)).intValue();
          l_log("_check_ring() mw_value=" + w_value);
          if (w_value == 10) {
            ci = 1;
          } else if (w_value == -10) {
            ci = 0;
          }
        }
      }
      // repeat_week may hold an "every" array and arrays under year and then month. The dated
      // array is applied after "every", so it wins.
      if (group_data.has("repeat_week")) {
        repeat_week = group_data.getJSONObject("repeat_week");

        if (repeat_week != null)
        {
          if (repeat_week.has("every")) {
            JSONArray ja = (JSONArray)repeat_week.get("every");
            l_log("_check_ring() every=" + ja.toString());
            int w_value = ((Integer)ja.get(week)).intValue();
            l_log("_check_ring() emw_value=" + w_value);
            // The presence of "every" alone switches off the week_type rules below, whatever its
            // values.
            use_repeat_week = true;
            if (w_value == 10) {
              ci = 1;
            } else if (w_value == -10) {
              ci = 0;
            }

          }

          // The same 10 or -10 values, but only for this year and month.
          if (repeat_week.has(s_year)) {
            JSONObject j_year = (JSONObject)repeat_week.get(s_year);
            if (j_year.has(s_month)) {
              JSONArray ja = (JSONArray)j_year.get(s_month);
              l_log("_check_ring() mw=" + ja.toString());
              int w_value = ((Integer)ja.get(week)).intValue();
              l_log("_check_ring() mw_value=" + w_value);
              if (w_value == 10) {
                ci = 1;
              } else if (w_value == -10)
              {
                ci = 0;
              }
            }
          }
        }
      }
      // Without "every": types 2 and 4 start as not ringing, and types 5 and 6 ring on alternate
      // weeks. Type 5 rings when week_order is odd, type 6 when it is even.
      if (!use_repeat_week) {
        if ((week_type == 2) || (week_type == 4)) {
          ci = 0;
        } else if (week_type == 5) {
          if (week_order % 2 == 1)
            ci = 1;
          else
            ci = 0;
        }
        else if (week_type == 6) {
          if (week_order % 2 == 0)
            ci = 1;
          else {
            ci = 0;
          }
        }
      }
      // A per-year table keyed by week_order has the final say over the weekly result: 1 rings,
      // and any other value silences.
      if ((repeat_week_order != null) && (repeat_week_order.has(s_year))) {
        JSONObject ja = (JSONObject)repeat_week_order.get(s_year);
        l_log("_check_ring() yw=" + ja.toString() + ",week_order=" + s_week_order);
        if (ja.has(s_week_order)) {
          int w_value = ((Integer)ja.get(s_week_order)).intValue();
          if (w_value == 1) {
            ci = 1;
          } else {
            ci = 0;
          }
          l_log("_check_ring() _week_prder_value=" + w_value + ",dd=" + ci);
        }
      }
      // Type 2 always rings on Saturday and Sunday; types 5 and 6 never ring on them. These run
      // after every table above.
      if (week_type == 2) {
        if ((week == 0) || (week == 6)) {
          ci = 1;
        }
      } else if ((week_type == 5) || (week_type == 6)) {
        if ((week == 0) || (week == 6)) {
          ci = 0;
        }
      }
      l_log("_check_ring() week_type=" + week_type + ",dd=" + ci);

      // A holiday with week_rest 1 silences the day last, over every earlier rule, except that
      // ring_list below can still turn it back on.
      if (holiday_week_ring == 1) {
        if (check_holiday(context, year, _date.getMonth() + 1, _date.getDate())) {
          ci = 0;
        }
      }

      file_log(context, "_check_ring()  week_rest=" + holiday_week_ring + ",days=" + jsonArrayWeek.toString() + ",yy=" + s_year + ",mm=" + s_month + ",dd=" + s_date + ",week=" + week + ",dd=" + ci);

      l_log("_check_ring() ring_list=" + ring_list.toString());
      l_log("_check_ring() no_ring_list=" + no_ring_list.toString());
      if (month_week != null) {
        l_log("_check_ring() month_week=" + month_week.toString());
      }
      if (repeat_week != null) {
        l_log("_check_ring() repeat_week=" + repeat_week.toString());
      }

      boolean is_ring = false;
      // A silenced day still rings when ring_list marks this exact date with 1.
      if (ci == 0) {
        if (ring_list.has(s_year)) {
          JSONObject j_year = ring_list.getJSONObject(s_year);
          l_log("_check_ring() yy=" + j_year.toString());
          if (j_year.has(s_month)) {
            JSONObject j_month = j_year.getJSONObject(s_month);
            l_log("_check_ring() mm=" + j_month.toString());
            if (j_month.has(s_date)) {
              l_log("_check_ring() in mm");
              l_log("_check_ring() in mm=" + j_month.get(s_date));
              int dd_value = j_month.getInt(s_date);
              l_log("_check_ring() dd_value=" + dd_value);
              if (dd_value == 1) {
                is_ring = true;
              }
            }
          }

        }

        if (is_ring) {
          file_log(context, "_check_ring() 1 data");
        } else {
          file_log(context, "_check_ring() 1 no data");
          return false;
        }

      }
      else
      {
        // A ringing day is silenced when no_ring_list marks this exact date with 1.
        is_ring = true;
        if (no_ring_list.has(s_year)) {
          JSONObject j_year = no_ring_list.getJSONObject(s_year);
          if (j_year.has(s_month)) {
            JSONObject j_month = j_year.getJSONObject(s_month);
            if (j_month.has(s_date)) {
              int dd_value = j_month.getInt(s_date);
              l_log("_check_ring() dd_value=" + dd_value);
              if (dd_value == 1) {
                is_ring = false;
              }
            }
          }
        }
        if (is_ring) {
          file_log(context, "_check_ring() 2 data");
        } else {
          file_log(context, "_check_ring() 2 no data");
          return false;
        }

      }

      return true;
    }
    catch (JSONException e) {
      log_stack_trace(context, "_check_ring()", e.getStackTrace());
    }

    file_log(context, "_check_ring() 3 no data");
    return false;
  }

  /**
   * Returns true when the date is marked 1. With ck_every only json.every[s_date] is read;
   * otherwise json[s_year][s_month][s_date] is read. Missing keys or bad values give false.
   */
  public static boolean check_ring_value(JSONObject json, String s_year, String s_month, String s_date, boolean ck_every)
  {
    boolean is_ring = false;
    try {
      if (ck_every) {
        if (json.has("every")) {
          JSONObject j_month = json.getJSONObject("every");
          if (j_month.has(s_date)) {
            int dd_value = j_month.getInt(s_date);

            l_log("check_ring_value() dd_value=" + dd_value);
            if (dd_value == 1) {
              is_ring = true;
            }
          }
        }

      }
      else if (json.has(s_year)) {
        JSONObject j_year = json.getJSONObject(s_year);
        if (j_year.has(s_month)) {
          JSONObject j_month = j_year.getJSONObject(s_month);
          if (j_month.has(s_date)) {
            int dd_value = j_month.getInt(s_date);
            l_log("check_ring_value() dd_value=" + dd_value);
            if (dd_value == 1) {
              is_ring = true;
            }
          }
        }
      }
    }
    catch (JSONException e)
    {
      is_ring = false;
    }

    if (is_ring) {
      l_log("check_ring_value() 1 data");

      return true;
    }

    l_log("check_ring_value() no data");

    return false;
  }

  /**
   * Same year, month and date lookup as check_ring_value. Here true means the date is marked to
   * not ring.
   */
  public static boolean check_no_ring_value(JSONObject json, String s_year, String s_month, String s_date)
  {
    boolean is_ring = false;
    try
    {
      // A missing year, month or date, or a JSON error, gives false, so the day is not blocked.
      if (json.has(s_year)) {
        JSONObject j_year = json.getJSONObject(s_year);
        if (j_year.has(s_month)) {
          JSONObject j_month = j_year.getJSONObject(s_month);
          if (j_month.has(s_date)) {
            int dd_value = j_month.getInt(s_date);
            l_log("check_ring_value() dd_value=" + dd_value);
            if (dd_value == 1) {
              is_ring = true;
            }
          }
        }
      }
    }
    catch (JSONException e)
    {
      is_ring = false;
    }

    if (is_ring) {
      l_log("check_ring_value() 1 data");

      return true;
    }

    l_log("check_ring_value() no data");

    return false;
  }

  public static boolean check_week_of_month(JSONObject json, String s_year, String s_month, String s_wom, int week) {
    try {
      // When "every" exists only it is read, and any year-specific entries are ignored.
      if (json.has("every")) {
        JSONObject j_month = json.getJSONObject("every");
        if (j_month.has(s_wom)) {
          JSONObject j_month_data = j_month.getJSONObject(s_wom);
          JSONArray ja_week = j_month_data.getJSONArray("week");

          // week indexes the seven flags from Sunday as 0. Any non-zero flag means ring.
          return ja_week.getInt(week) == 0 ? false : true;
        }
      } else {
        if (json.has(s_year)) {
          JSONObject j_year = json.getJSONObject(s_year);
          if (j_year.has(s_month)) {
            JSONObject j_month = j_year.getJSONObject(s_month);
            if (j_month.has(s_wom)) {
              JSONObject j_month_data = j_month.getJSONObject(s_wom);
              JSONArray ja_week = j_month_data.getJSONArray("week");

              return ja_week.getInt(week) == 0 ? false : true;
            }
          }
        }
      }
    }
    catch (JSONException localJSONException)
    {
    }

    l_log("check_week_of_month() no data");

    return false;
  }

  /**
   * Returns the last known location, preferring the network provider over GPS; no new fix is
   * requested, so it can be old or null. A found location is also cached under last_location for
   * the weather requests.
   */
  public static Location getLocation(Context context) {
    Location location = null;
    try
    {
      LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

      // Missing location permission throws SecurityException here, which the general catch logs,
      // and the result is then null.
      boolean isGPSEnabled = mLocationManager.isProviderEnabled("gps");

      boolean isNetworkEnabled = mLocationManager.isProviderEnabled("network");

      if ((isGPSEnabled) || (isNetworkEnabled)) {
        // The network fix is tried first, and GPS only when the network gives nothing.
        if ((isNetworkEnabled) && 
          (mLocationManager != null)) {
          location = mLocationManager.getLastKnownLocation("network");
        }

        if ((isGPSEnabled) && 
          (location == null) && 
          (mLocationManager != null)) {
          location = mLocationManager.getLastKnownLocation("gps");
        }
      }
      // Cached as {"latitude","longitude"}. getWeatherRequest and getAirRequest read it back when
      // no current fix exists.
      if (location != null) {
        JSONObject latlng = new JSONObject();
        latlng.put("latitude", location.getLatitude());
        latlng.put("longitude", location.getLongitude());
        writeSetting(context, latlng.toString(), "last_location");
      }
    }
    catch (JSONException e) {
      log_stack_trace(context, "AlarmUtil::getLocation()", e.getStackTrace());
    } catch (Exception e) {
      file_log(context, "AlarmUtil::getLocation end");
      log_stack_trace(context, "AlarmUtil::getLocation() read mp3 error ", e.getStackTrace());
    }

    return location;
  }

  public static void createGPSTracker(Context context) {
    Intent gpsTracker = new Intent(context, GPSTracker.class);
    // From API 26 a background start must use startForegroundService, and the service then has to
    // call startForeground soon or the system stops it.
    if (Build.VERSION.SDK_INT >= 26)
      context.startForegroundService(gpsTracker);
    else
      context.startService(gpsTracker);
  }

  /**
   * Stopping by an intent for the same component ends the tracker, whether it runs as a foreground
   * service or not.
   */
  public static void stopGPSTracker(Context context)
  {
    Intent gpsTracker = new Intent(context, GPSTracker.class);

    context.stopService(gpsTracker);
  }

  /**
   * True when GPSTracker appears among running services, compared by full class name. From API 26
   * getRunningServices lists only the caller's own services, which is enough here.
   */
  public static boolean isRunningGPSTracker(Context context)
  {
    ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
    {
      l_log("isRunningGPSTracker() service name=" + service.service.getClassName());

      if ("com.evrerex.timemango.plugin.GPSTracker".equals(service.service
        .getClassName())) {
        return true;
      }
    }

    return false;
  }

	///////////////////////////////////////////////////////////////////////////////////
	// log functions
	///////////////////////////////////////////////////////////////////////////////////
	public static void log_stack_trace(Context context,String title, StackTraceElement[] stackTrace) {
		// Writes one log line per stack frame, each prefixed with title.
		for (int i = 0; i < stackTrace.length; i++)
			file_log(context ,title + " " + stackTrace[i]);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// 鳴動判定
	///////////////////////////////////////////////////////////////////////////////////
	// returns 1 when the alarm should ring on the given date, 0 otherwise
	public static int _check_ring_with_date(Context context, JSONObject alarm_data, Date date) {
		// Same rule chain as _check_ring_old, applied to any date and giving 1 or 0. A "quick"
		// group gives 0 here, while _check_ring gives true for it.
		if(alarm_data != null) {
			try {
				// A group without "category" throws JSONException and the catch returns 0.
				if(alarm_data.getString("category").equalsIgnoreCase("quick"))
					return 0;

				String _yy = Integer.toString(date.getYear() + 1900);
				// Month keys are 0-based and day keys 1-based, as in the other ring checks.
				String _mm = Integer.toString(date.getMonth());
				String _dd = Integer.toString(date.getDate());
				int week = date.getDay();
				int year = Integer.parseInt(_yy);
				Calendar _week_cal = Calendar.getInstance();
				_week_cal.setTime(date);
				// week_order is the date's WEEK_OF_YEAR minus 1. Which week counts as the first
				// depends on the default locale's calendar settings.
				String _week_order = String.valueOf(_week_cal.get(Calendar.WEEK_OF_YEAR) - 1);
				int week_order = Integer.parseInt(_week_order);
				l_log("_check_ring() week_order=" + _week_order); //#debug

				JSONObject no_ring_list = alarm_data.getJSONObject("no_ring_list");
				JSONObject ring_list = alarm_data.getJSONObject("ring_list");
				JSONObject repeat_week_order = alarm_data.getJSONObject("repeat_week_order");
				JSONArray days = alarm_data.getJSONArray("days");
				// Starting value of the day from days[weekday], where 0 is Sunday; later rules may
				// override it.
				int dd = days.getInt(week);
				int week_type = alarm_data.getInt("week_type");
				int week_rest = alarm_data.getInt("week_rest");

				JSONObject repeat_week = null;
				JSONObject month_week = null;
				// A month_week entry of 10 forces ringing on this weekday and -10 forces silence,
				// as in the older check.
				if(alarm_data.has("month_week")) {
					month_week = alarm_data.getJSONObject("month_week");
					if(month_week != null && month_week.has(_mm)) {
						JSONArray mw = (JSONArray) month_week.get(_mm);
						l_log("_check_ring() mw=" + mw.toString()); //#debug
						// The cast needs integer values in the arrays; a Long or Double throws
						// ClassCastException, which is not caught here.
						int mw_value = (Integer) mw.get(week);
						l_log("_check_ring() mw_value=" + mw_value); //#debug
						if(mw_value == 10)
							dd = 1;
						else if(mw_value == -10)
							dd = 0;
					}
				}

				// an "every" entry in repeat_week overrides the week_type rules below
				boolean has_every = false;
				// The dated repeat_week entry is read after "every", so it overrides it.
				if(alarm_data.has("repeat_week") && (repeat_week = alarm_data.getJSONObject("repeat_week")) != null) {
					if(repeat_week.has("every")) {
						has_every = true;
						JSONArray every = (JSONArray) repeat_week.get("every");
						l_log("_check_ring() every=" + every.toString()); //#debug
						int every_value = (Integer) every.get(week);
						l_log("_check_ring() emw_value=" + every_value); //#debug
						if(every_value == 10)
							dd = 1;
						else if(every_value == -10)
							dd = 0;
					}
					// Only this date's year and month are looked up.
					if(repeat_week.has(_yy)) {
						JSONObject year_data = (JSONObject) repeat_week.get(_yy);
						if(year_data.has(_mm)) {
							JSONArray mw = (JSONArray) year_data.get(_mm);
							l_log("_check_ring() mw=" + mw.toString()); //#debug
							int mw_value = (Integer) mw.get(week);
							l_log("_check_ring() mw_value=" + mw_value); //#debug
							if(mw_value == 10)
								dd = 1;
							else if(mw_value == -10)
								dd = 0;
						}
					}
				}

				// Type 5 rings on odd week_order and type 6 on even, and types 2 and 4 start
				// silent. In week 10, week_order is 9, so type 5 rings.
				if(!has_every) {
					if(week_type == 2 || week_type == 4) {
						dd = 0;
					} else if(week_type == 5) {
						if(week_order % 2 != 1)
							dd = 0;
						else
							dd = 1;
					} else if(week_type == 6) {
						if(week_order % 2 != 0)
							dd = 0;
						else
							dd = 1;
					}
				}

				// A week_order table for the year decides outright when it has this week: 1 rings,
				// and any other value silences.
				if(repeat_week_order != null && repeat_week_order.has(_yy)) {
					JSONObject yw = (JSONObject) repeat_week_order.get(_yy);
					l_log("_check_ring() yw=" + yw.toString()); //#debug
					if(yw.has(_week_order)) {
						int _week_order_value = (Integer) yw.get(_week_order);
						if(_week_order_value == 1)
							dd = 1;
						else
							dd = 0;
						l_log("_check_ring() _week_prder_value=" + _week_order_value + ",dd=" + dd); //#debug
					}
				}

				// Weekend rules run after the tables: type 2 rings on Saturday and Sunday, and
				// types 5 and 6 stay silent then.
				if(week_type == 2) {
					if(week == 0 || week == 6)
						dd = 1;
				} else if((week_type == 5 || week_type == 6) && (week == 0 || week == 6)) {
					dd = 0;
				}
				l_log("_check_ring() week_type=" + week_type + ",dd=" + dd); //#debug

				// Holidays silence the day when week_rest is 1, unless ring_list below marks the
				// exact date.
				if(week_rest == 1 && check_holiday(context, year, date.getMonth() + 1, date.getDate()))
					dd = 0;

				file_log(context, "_check_ring()  week_rest=" + week_rest + ",days=" + days.toString() + ",yy=" + _yy + ",mm=" + _mm + ",dd=" + _dd + ",week=" + week + ",dd=" + dd); //#debug
				l_log("_check_ring() ring_list=" + ring_list.toString()); //#debug
				l_log("_check_ring() no_ring_list=" + no_ring_list.toString()); //#debug
				if(month_week != null)
					l_log("_check_ring() month_week=" + month_week.toString()); //#debug
				if(repeat_week != null)
					l_log("_check_ring() repeat_week=" + repeat_week.toString()); //#debug

				// A silenced day rings only when ring_list marks the date with 1.
				if(dd == 0) {
					if(ring_list.has(_yy)) {
						JSONObject yy_data = ring_list.getJSONObject(_yy);
						l_log("_check_ring() yy=" + yy_data.toString()); //#debug
						if(yy_data.has(_mm)) {
							JSONObject mm_data = yy_data.getJSONObject(_mm);
							l_log("_check_ring() mm=" + mm_data.toString()); //#debug
							if(mm_data.has(_dd)) {
								l_log("_check_ring() in mm"); //#debug
								l_log("_check_ring() in mm=" + mm_data.get(_dd)); //#debug
								int dd_value = mm_data.getInt(_dd);
								l_log("_check_ring() dd_value=" + dd_value); //#debug
								if(dd_value == 1) {
									file_log(context, "_check_ring() 1 data"); //#debug
									return 1;
								}
							}
						}
					}
					file_log(context, "_check_ring() 1 no data"); //#debug
					return 0;
				}

				// A ringing day is silenced when no_ring_list marks the date with 1.
				if(no_ring_list.has(_yy)) {
					JSONObject yy_data = no_ring_list.getJSONObject(_yy);
					if(yy_data.has(_mm)) {
						JSONObject mm_data = yy_data.getJSONObject(_mm);
						if(mm_data.has(_dd)) {
							int dd_value = mm_data.getInt(_dd);
							l_log("_check_ring() dd_value=" + dd_value); //#debug
							if(dd_value == 1) {
								file_log(context, "_check_ring() 2 no data"); //#debug
								return 0;
							}
						}
					}
				}
				file_log(context, "_check_ring() 2 data"); //#debug
				return 1;
			}
			catch(JSONException e) {
				log_stack_trace(context, "_check_ring()", e.getStackTrace()); //#debug
			}
		}
		file_log(context, "_check_ring() 3 no data"); //#debug
		return 0;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// radio 設定と状態保存
	///////////////////////////////////////////////////////////////////////////////////
	public static JSONObject getAllRingToneFromDevice(Context context) {
		// Returns device ringtones as {title: "uri/id"} from RingtoneManager's cursor. Two
		// ringtones with the same title keep only the later one, because put replaces the key.
		RingtoneManager ringtoneMgr = new RingtoneManager(context);
		ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);

		Cursor alarmsCursor = ringtoneMgr.getCursor();

		JSONObject ringtone = new JSONObject();
		try {
			while (alarmsCursor.moveToNext()) {
				String title = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				String uri = alarmsCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
				String id = alarmsCursor.getString(RingtoneManager.ID_COLUMN_INDEX);
				// Joining the collection URI and the row id gives a content URI for one ringtone,
				// which play_ringtone_m_with_fade_in can parse.
				ringtone.put(title,uri+"/"+id);
			}
		} catch (JSONException e) {
            log_stack_trace(context,"getAllRingToneFromDevice()", e.getStackTrace()); //#debug

        }
		// The cursor is closed only after the loop; a JSON error leaves the object with the titles
		// read so far.
		alarmsCursor.close();

		return ringtone;
	}

	/**
	 * Lists every audio file MediaStore knows as {id, artist, name, url, length, type:"device"}. A
	 * null cursor gives an empty array and a JSON error gives null. Reading external audio needs
	 * the storage or audio read permission.
	 */
	public static JSONArray getAllAudioFromDevice(Context context) {

		final JSONArray tempAudioList = new JSONArray();
		try {
			// Only shared external storage is queried, not internal media.
			Uri allsongsuri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			String[] projection = new String[] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.DURATION
			};

			Cursor cursor = context.getContentResolver().query(allsongsuri,projection, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					String _id = cursor.getString(0);
					String artist = cursor.getString(1);
					String title = cursor.getString(2);
					String _data = cursor.getString(3);
					String name = cursor.getString(4);
					String _duration = cursor.getString(5);
					JSONObject data = new JSONObject();
					data.put("id", _id);
					data.put("artist", artist);
					data.put("name", title);
					data.put("url", "file://" + _data);
					data.put("length", _duration);
					data.put("type","device");
					l_log("_id :"+ _id +" artist :"+ artist+" title :"+ title+" path :"+ _data + " name:" + name + " duration=" + _duration);
					tempAudioList.put(data);
				}

				cursor.close();
			}

		} catch (JSONException e) {
			file_log(context,"getAllAudioFromDevice() error=" + e); //#debug
			log_stack_trace(context,"getAllAudioFromDevice()", e.getStackTrace());
			return null;
		}

		return tempAudioList;
	}

	/**
	 * Streams url on radio_Player after saving channel_id as the current channel. When ready it
	 * starts, sets player volume 1.0, calls radioPlay() in the page and answers OK true. On error
	 * it calls radioStop(true) and answers OK false, not ERROR.
	 */
	public static void play_radio(final Context context, String url, String channel_id, final CallbackContext callbackContext, final AlarmUtilCallback callback) {
		l_log("play_radio() start url=[" + url + "],id=" + channel_id); //#debug
		// The channel is saved before playback starts, so it stays saved even if the stream fails.
		save_current_radio_channel(context, channel_id);

		// A previous stream is stopped and released first, and isRadidPlay is cleared with it.
		if(radio_Player != null) {
			if(radio_Player.isPlaying())
				radio_Player.stop();
			radio_Player.release();
			radio_Player = null;
			isRadidPlay = false;
		}

		radio_Player = new MediaPlayer();
		// Music stream, so the volume helpers' music raise and restore also reach the radio.
		radio_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		Uri myUri = Uri.parse(url);
		try {
			radio_Player.setDataSource(myUri.toString());
		} catch (IOException e) {
			l_log("Unable to set data source for the media player! " + e.getMessage()); //#debug
		}

		radio_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				AlarmUtil.file_log(context, "play_radio() onPrepared()"); //#debug
				if(mp != null) {
					mp.start();
					AlarmUtil.isRadidPlay = true;
					if(callback != null)
						callback.startBGM();
				}
				// Each start sets the player volume to full; radio_volume is applied only by the
				// restore helpers.
				AlarmUtil.radioVolnum(context, 1.0f);
				AlarmUtil.sendJavascript("radioPlay();");
				if(callbackContext != null)
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
			}
		});

		radio_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				AlarmUtil.file_log(context, "play_radio() onCompletion()"); //#debug
			}
		});

		// Returning true below marks the error handled, so the completion listener is not called
		// after it.
		radio_Player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AlarmUtil.file_log(context, "play_radio() onError() what=" + what + ",extra=" + extra); //#debug
				AlarmUtil.sendJavascript("radioStop(true);");
				if(callback != null)
					callback.error();
				try {
					AlarmUtil.radio_Player.stop();
					AlarmUtil.radio_Player.release();
					AlarmUtil.radio_Player = null;
					AlarmUtil.isRadidPlay = false;
				} catch (Exception e) {
					AlarmUtil.log_stack_trace(context, "AlarmUtil::play_radio()", e.getStackTrace()); //#debug
				}
				// Failure is reported as OK with false, so callers tell success from failure by
				// the boolean.
				if(callbackContext != null)
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
				return true;
			}
		});

		// Buffering progress from 0 to 100 is only logged.
		radio_Player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				AlarmUtil.l_log("AlarmUtil::play_radio() OnBufferingUpdateListener radio percent=" + percent); //#debug
			}
		});

		radio_Player.prepareAsync();
	}

	/**
	 * Sets the radio player's own volume, 0 to 1, only while the radio is playing; otherwise the
	 * call is ignored.
	 */
	public static void radioVolnum(Context context, float value) {
		file_log(context, "radioVolnum() value=" + value + ",isRadidPlay=" + isRadidPlay); //#debug
		if(radio_Player != null && isRadidPlay) {
			file_log(context, "radioVolnum() value=" + value + ",isRadidPlay=" + isRadidPlay + ",OK"); //#debug
			if(radio_Player.isPlaying())
				radio_Player.setVolume(value, value);
		}
	}

	/**
	 * Sets bgmPlayer's volume, not bgmPlayer1's; set_bgm_volume is the bgmPlayer1 version.
	 */
	public static void bgmVolnum(Context context, float value) {
		file_log(context, "bgmVolnum() value=" + value); //#debug
		if(bgmPlayer != null)
			bgmPlayer.setVolume(value, value);
	}

	/**
	 * True only after onPrepared and while the stream is actually playing.
	 */
	public static boolean isPlayRadio() {
		return radio_Player != null && isRadidPlay && radio_Player.isPlaying();
	}

	/**
	 * Acts only after the radio has started. A stream still preparing is neither stopped nor
	 * released here.
	 */
	public static void stop_radio() {
		if(radio_Player != null && isRadidPlay) {
			if(radio_Player.isPlaying())
				radio_Player.stop();
			radio_Player.release();
			radio_Player = null;
			isRadidPlay = false;
			sendJavascript("radioStop();");
		}
	}

	/**
	 * Returns "" when no channel was saved, since readSetting never returns null.
	 */
	public static String get_current_radio_channel(Context context) {
		String _data = readSetting(context,"current_radio_channel");

		AlarmUtil.l_log("AlarmUtil::get_current_radio_channel() _data=" + _data + ",_url.length=" + _data.length()); //#debug

		return _data;
	}
	/**
	 * Stores the channel id that play_radio also saves on each start.
	 */
	public static void save_current_radio_channel(Context context,String _data) {
		writeSetting(context,_data,"current_radio_channel");
	}

	/**
	 * Stores a string under running_radio_data for later reads.
	 */
	public static void save_running_adio_data(Context context,String _data) {
		writeSetting(context,_data,"running_radio_data");
	}
	/**
	 * Stores a string under last_radio_data, which get_last_radio_data returns.
	 */
	public static void save_radio_data(Context context,String _data) {
		writeSetting(context,_data,"last_radio_data");
	}

	/**
	 * Returns "" when nothing was saved.
	 */
	public static String get_last_radio_data(Context context) {
		String _data = readSetting(context,"last_radio_data");

		AlarmUtil.l_log("AlarmUtil::get_last_radio_data() _data=" + _data + ",_url.length=" + _data.length()); //#debug

		return _data;
	}

	/**
	 * Looks up the channel's "url" in the JSON stored under the key "radio_data.txt", shaped
	 * {channel_id: {"url": ...}}. A missing channel or store returns null.
	 */
	public static String getRadioUrl(Context context,String _channel_id) {
		String _channel_data = readSetting(context,"radio_data.txt");

		String _url =  null;
		try { 

			JSONObject all_data = new JSONObject(_channel_data);				

			JSONObject value = (JSONObject)all_data.get(_channel_id);

			_url = value.getString("url");

		}
		catch(JSONException e) {
			log_stack_trace(context,"AlarmUtil::getRadioUrl()", e.getStackTrace()); //#debug
		}

		return _url;
	}
	///////////////////////////////////////////////////////////////////////////////////
	// time_table の設定を読み出して起床判定
	///////////////////////////////////////////////////////////////////////////////////
	
    public static JSONArray getTimeTable(Context context,int p_id,int t_id) {
		// The two ints act as the hour and minute keys of the time table, whatever the parameter
		// names say. It returns that minute's entry list, or null when absent or on a JSON error.
		String _time_table = readSetting(context,time_table_id);

		JSONArray array_data = null;
		try { 
			JSONObject all_data = new JSONObject(_time_table);				

			// All lookups happen inside the "time_table" object.
			all_data = (JSONObject)all_data.get("time_table");

			String _p_id = Integer.toString(p_id);
			String _t_id = Integer.toString(t_id);

			if(all_data.has(_p_id)) {
				JSONObject value = (JSONObject)all_data.get(_p_id);

				if(value.has(_t_id)) {
					array_data = (JSONArray)value.get(_t_id);
				}
			}
		}
		catch(JSONException e) {
			log_stack_trace(context,"AlarmUtil::getTimeTable()", e.getStackTrace()); //#debug
		}
		return array_data;
	}

	/**
	 * True when any entry at that hour and minute belongs to a group that rings today, by
	 * check_ring. Entries are scanned from the last added.
	 */
	public static boolean check_time_table(Context context,int p_id,int t_id) {

		try { 

			JSONArray array_data = getTimeTable(context,p_id,t_id);

			if(array_data != null) {
				for(int i=array_data.length()-1;i>=0;i--) {
					JSONObject data = (JSONObject) array_data.get(i);

					int alarm_id = data.getInt("p_id");

					// check_ring loads the group from the store on each call, so every entry costs
					// one parse.
					if(check_ring(context,alarm_id)) {
						return true;
					}
				}
			}
		}
		catch(JSONException e) {
			log_stack_trace(context,"check_time_table()", e.getStackTrace()); //#debug
		}
        file_log(context,"check_time_table() no data"); //#debug
		return false;
	}

	/**
	 * True when at least one entry exists at that hour and minute, whether or not its group rings
	 * today.
	 */
	public static boolean exist_time_table(Context context,int p_id,int t_id) {
		JSONArray array_data = getTimeTable(context,p_id,t_id);
		if(array_data != null && array_data.length()>0)
			return true;

        file_log(context,"exist_time_table() no data"); //#debug
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// スヌーズ設定データの保存と読出し
	///////////////////////////////////////////////////////////////////////////////////

	public static void checkSnooze(Context context,JSONObject data) {
		// Schedules the next snooze for a time, from its snooze_data fields sz_minute, max and
		// count. It raises count, saves count with the snooze time, and picks the intent type from
		// idAlarm. Without snooze_data, or with sz_minute or max at 0, nothing happens.
		JSONObject snooze_data = null;
		try {

		if(data.has("snooze_data"))
			snooze_data = data.getJSONObject("snooze_data");
		
		if(snooze_data != null ) {
			int snooze_min = 0;
			int snooze_max = 0;
			int snooze_count = 0;
			
			if(snooze_data.has("sz_minute"))
				snooze_min = snooze_data.getInt("sz_minute");
			
			if(snooze_data.has("max"))
				snooze_max = snooze_data.getInt("max");

			if(snooze_data.has("count"))
				snooze_count = snooze_data.getInt("count");

			int alarm_type = data.getInt("type");
			
			l_log("AlarmUtil::checkSnooze() time_snooze_data alarm_type=" + alarm_type + ",snooze_min=" + snooze_min + ",snooze_max=" + snooze_max + ",snooze_count=" + snooze_count);  //#debug

			int p_id=data.getInt("p_id");
			int t_id=data.getInt("id");
			String idAlarm = data.getString("idAlarm");
			l_log("AlarmUtil::checkSnooze() idAlarm=" + idAlarm + ",p_id=" + p_id + ",t_id=" + t_id);  //#debug

			// A count of -1 with valid settings starts a fresh series at 0; any other negative
			// count blocks snoozing.
			if(snooze_count == -1 && snooze_min > 0 && snooze_max > 0)
				snooze_count = 0;
			
			// count may equal max and still snooze, so max 3 gives four snoozes, at counts 0, 1, 2
			// and 3, before count 4 stops it.
			if( snooze_count >-1 && snooze_count <= snooze_max ) {
					if( snooze_min > 0 && snooze_max > 0) {

					    // Converts minutes to the milliseconds getNextSnooze and startSnooze
					    // expect; 5 minutes gives 300000.
					    long snoozeTime =  60000 * snooze_min;

                        Calendar nextCalendar = getNextSnooze(snoozeTime);

						// Seconds since midnight of the snooze time. 07:35:00 gives 7*3600 + 35*60
						// = 27300, stored as the time's snooze time_value.
						int _start_time = nextCalendar.get(Calendar.HOUR_OF_DAY)*3600 + nextCalendar.get(Calendar.MINUTE)*60 + nextCalendar.get(Calendar.SECOND);

						// The raised count is saved before scheduling, so a second call for the
						// same ring schedules the following snooze, not the same one again.
						snooze_count++;
						changeSnoozeTimeDataWithCount(context,p_id,t_id,snooze_count,_start_time);

						Intent intent = new Intent(context, WakeupReceiver.class);
						// Snooze request codes are t_id + 20000, which cancelSnooze rebuilds. Time
						// alarms use 3000 to 4439, so the two do not meet for t_id from 0 up.
						int request_code = t_id + 20000;
						intent.putExtra("p_id",p_id);
						intent.putExtra("t_id",t_id);
						// base and any other idAlarm snooze as active1_snooze.
						if( idAlarm.equals("GF100") || idAlarm.equals("quick") ) {
							intent.putExtra("type","mornning_snooze");
						} else if(idAlarm.equals("normal")) {
							intent.putExtra("type","normal_snooze");
						}else {
							intent.putExtra("type","active1_snooze");
						}
						// The same request code replaces any earlier snooze for this time instead
						// of adding another.
						startSnooze(context, snoozeTime, intent, request_code);

					}
				}
			}			
		}
		catch(JSONException e) {
			log_stack_trace(context,"AlarmUtil::checkSnooze()", e.getStackTrace()); //#debug
		}

	}

	/**
	 * Picks the entry to act on at hh:mm from those whose group rings today. It first calls
	 * checkSnooze for each of them, then returns by type priority: "alarm" with no delay or
	 * "alarm_snooze", then the before types, then "alarm_hour". Each call schedules snoozes again,
	 * so call it once per ring.
	 */
	public static JSONObject getTimeTableData(Context context, int hh, int mm) {
		file_log(context, "AlarmUtil::getTimeTableData() time[" + hh + ":" + mm + "]");
		try {
			// getTimeTable reads these ints as the hour and minute keys.
			JSONArray time_table_list = getTimeTable(context, hh, mm);
			if (time_table_list != null) {
				int length = time_table_list.length();
				// The store is parsed once here, and each entry's group is then found in the
				// parsed array.
				JSONArray alarmGroupArray = getAlarmGroup(context);
				JSONArray tmp = new JSONArray();
				// The list is walked backwards, so in tmp the most recently added entries come
				// first.
				for (int i = length - 1; i >= 0; i--) {
					JSONObject time_table_obj = (JSONObject) time_table_list.get(i);
					JSONObject alarmGroupData = getAlarmGroupDataByList(context, time_table_obj.getInt("p_id"), alarmGroupArray);
					if (alarmGroupData != null) {
						if (_check_ring(context, alarmGroupData)) {
							tmp.put(time_table_obj);
						}
					}
				}

				int tmp_len = tmp.length();
				if (tmp_len > 0) {
					// 스누즈 확인
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						JSONObject alarmData = getTimeItemData(context, time_table_obj.getInt("t_id"));

						if (alarmData != null) {
							int alarm_type = alarmData.getInt("type");
							l_log("AlarmUtil::getTimeTableData() 1 alarm_type=" + alarm_type);
							if (alarm_type > -1) {
								// Snoozes are scheduled for every ringing time at this minute,
								// including ones not returned below.
								checkSnooze(context, alarmData);
							}
						}
					}

					// 개별 알람(시분이 있는 알람)1
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						JSONObject alarmData = getTimeItemData(context, time_table_obj.getInt("t_id"));
						if (alarmData != null) {
							int alarm_type = alarmData.getInt("type");
							l_log("AlarmUtil::getTimeTableData() 2 alarm_type=" + alarm_type);
							if (alarm_type > -1) {
								int start_time = 0;
								int end_time = 0;
								if (alarmData.has("start_time_value")) {
									start_time = alarmData.getInt("start_time_value");
								}
								if (alarmData.has("end_time_value")) {
									end_time = alarmData.getInt("end_time_value");
								}
								// An "alarm" entry is taken only when its time has no pending
								// start or end delay; "alarm_snooze" is taken whatever its delays.
								if (timetable_type.equals("alarm") && start_time == 0 && end_time == 0) {
									return time_table_obj;
								} else if (timetable_type.equals("alarm_snooze")) {
									return time_table_obj;
								}

							}
						}
					}

					// 개별 알람(시분이 있는 알람)2
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						JSONObject alarmData = getTimeItemData(context, time_table_obj.getInt("t_id"));
						if (alarmData != null) {
							int alarm_type = alarmData.getInt("type");
							if (alarm_type > -1) {
								int start_time = 0;
								int end_time = 0;
								if (alarmData.has("start_time_value")) {
									start_time = alarmData.getInt("start_time_value");
								}
								if (alarmData.has("end_time_value")) {
									end_time = alarmData.getInt("end_time_value");
								}
								// Second priority: "alarm_before" with no delay, then
								// "alarm_before_snooze" or "before_alarm", first by list order.
								if (timetable_type.equals("alarm_before") && start_time == 0 && end_time == 0) {
									return time_table_obj;
								} else if (timetable_type.equals("alarm_before_snooze")) {
									return time_table_obj;
								} else {
									if (timetable_type.equals("before_alarm")) {
										return time_table_obj;
									}
								}
							}
						}
					}

					// 개별 알람(시분이 있는 알람)3
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						// Last priority: "alarm_hour" entries, taken without looking at the time
						// data.
						if (timetable_type.equals("alarm_hour")) {
							return time_table_obj;
						}
					}

				}
			}
		} catch (JSONException ex) {
			log_stack_trace(context, "getTimeTableData()", ex.getStackTrace());
		}
		file_log(context, "getTimeTableData() no data");
		return null;
	}

	/**
	 * Returns the first "alarm_end" entry at hh:mm whose group rings today and whose time still
	 * exists, or null.
	 */
	public static JSONObject getEndTimeTableData(Context context, int hh, int mm) {
		file_log(context, "AlarmUtil::getEndTimeTableData() time[" + hh + ":" + mm + "]");
		try {
			JSONArray time_table_list = getTimeTable(context, hh, mm);
			if (time_table_list != null) {
				int length = time_table_list.length();
				JSONArray alarmGroupArray = getAlarmGroup(context);
				JSONArray tmp = new JSONArray();
				for (int i = length - 1; i >= 0; i--) {
					JSONObject time_table_obj = (JSONObject) time_table_list.get(i);
					JSONObject alarmGroupData = getAlarmGroupDataByList(context, time_table_obj.getInt("p_id"), alarmGroupArray);
					if (alarmGroupData != null) {
						if (_check_ring(context, alarmGroupData)) {
							tmp.put(time_table_obj);
						}
					}
				}

				int tmp_len = tmp.length();
				if (tmp_len > 0) {
					// 종료 알람
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						JSONObject alarmData = getTimeItemData(context, time_table_obj.getInt("t_id"));
						if (alarmData != null) {
							// Only the type is compared; the time's delays are not checked for end
							// entries.
							if (timetable_type.equals("alarm_end")) {
								return time_table_obj;
							}
						}
					}
				}
			}
		} catch (JSONException ex) {
			log_stack_trace(context, "getEndTimeTableData()", ex.getStackTrace());
		}
		file_log(context, "getEndTimeTableData() no data");
		return null;
	}

	/**
	 * Returns the first entry at hh:mm, from the last added, whose group does not ring today, or
	 * null. Entries whose group no longer exists are skipped.
	 */
	public static JSONObject getTimeTableDataTomarrow(Context context, int hh, int mm) {
		file_log(context, "AlarmUtil::getTimeTableData() time[" + hh + ":" + mm + "]");
		try {
			JSONArray time_table_list = getTimeTable(context, hh, mm);
			if (time_table_list != null) {
				int length = time_table_list.length();
				JSONArray alarmGroupArray = getAlarmGroup(context);
				JSONArray tmp = new JSONArray();
				for (int i = length - 1; i >= 0; i--) {
					JSONObject time_table_obj = (JSONObject) time_table_list.get(i);
					JSONObject alarmGroupData = getAlarmGroupDataByList(context, time_table_obj.getInt("p_id"), alarmGroupArray);
					if (alarmGroupData != null) {
						if (!_check_ring(context, alarmGroupData)) {
							// 주간반복체크 통과 못함인경우
							return time_table_obj;
						}
					}
				}
			}
		} catch (JSONException ex) {
			log_stack_trace(context, "getTimeTableData()", ex.getStackTrace());
		}
		file_log(context, "getTimeTableData() no data");
		return null;
	}

	/**
	 * Returns the first ringing entry at hh:mm, in tmp's order, whose type is one of
	 * normal_snooze, snooze, normal, base, mornning or sleep. The priority is position in the
	 * list, not the type, since all six are checked on the same entry.
	 */
	public static JSONObject getTimeTableNQData(Context context, int hh, int mm) {
		file_log(context, "AlarmUtil::getTimeTableNQData() time[" + hh + ":" + mm + "]");
		try {
			JSONArray time_table_list = getTimeTable(context, hh, mm);
			if (time_table_list != null) {
				int length = time_table_list.length();
				JSONArray alarmGroupArray = getAlarmGroup(context);
				JSONArray tmp = new JSONArray();
				for (int i = length - 1; i >= 0; i--) {
					JSONObject time_table_obj = (JSONObject) time_table_list.get(i);
					JSONObject alarmGroupData = getAlarmGroupDataByList(context, time_table_obj.getInt("p_id"), alarmGroupArray);
					if (alarmGroupData != null) {
						if (_check_ring(context, alarmGroupData)) {
							l_log("AlarmUtil::getTimeTableNQData() add data=" + time_table_obj.toString());
							tmp.put(time_table_obj);
						}
					}
				}

				int tmp_len = tmp.length();
				if (tmp_len > 0) {
					// Entries whose time was deleted or has a negative type are skipped.
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						JSONObject alarmData = getTimeItemData(context, time_table_obj.getInt("t_id"));
						if (alarmData != null) {
							int alarm_type = alarmData.getInt("type");
							if (alarm_type > -1) {
								l_log("AlarmUtil::getTimeTableNQData() type=" + timetable_type);
								if (timetable_type.equals("normal_snooze")) {
									return time_table_obj;
								} else {
									if (timetable_type.equals("snooze")) {
										return time_table_obj;
									} else {
										if (timetable_type.equals("normal")) {
											return time_table_obj;
										}

										else {
											if (timetable_type.equals("base")) {
												return time_table_obj;
											} else {
												if (timetable_type.equals("mornning")) {
													return time_table_obj;
												} else {
													if (timetable_type.equals("sleep")) {
														return time_table_obj;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (JSONException ex) {
			log_stack_trace(context, "getTimeTableNQData()", ex.getStackTrace());
		}
		file_log(context, "getTimeTableNQData() no data");
		return null;
	}

	/**
	 * Removes the first entry at hh:mm with the same type, p_id and t_id and saves the table. An
	 * emptied minute list stays as [], which reEnterTimeTable skips. It returns false when nothing
	 * matched.
	 */
	public static boolean delete_time_table(Context context, int hh, int mm, String type, int p_id, int t_id) {
		String content = readSetting(context, time_table_id);
		try {
			// A store with no "time_table" throws JSONException, so nothing is removed.
			JSONObject _obj = new JSONObject(content);
			JSONObject hourObj = (JSONObject) _obj.get("time_table");
			String hh_str = Integer.toString(hh);
			String mm_str = Integer.toString(mm);
			l_log("AlarmUtil::delete_time_table() hourObj= " + hourObj.toString());
			if (hourObj.has(hh_str)) {
				JSONObject minuteObj = (JSONObject) hourObj.get(hh_str);
				l_log("AlarmUtil::delete_time_table() minuteObj= " + minuteObj.toString());
				if (minuteObj.has(mm_str)) {
					JSONArray time_list = (JSONArray) minuteObj.get(mm_str);
					l_log("AlarmUtil::delete_time_table() time_list= " + time_list.toString());
					int time_table_MAX = time_list.length();
					for (int k = 0; k < time_table_MAX; k++) {
						JSONObject tmpObj = (JSONObject) time_list.get(k);
						String _type = tmpObj.getString("type");
						int _p_id = tmpObj.getInt("p_id");
						int _t_id = tmpObj.getInt("t_id");
						if (_type.equals(type) && (_p_id == p_id) && (_t_id == t_id)) {
							// JSONArray.remove exists from API 19; removing shifts later entries,
							// but the method returns right away.
							time_list.remove(k);
							l_log("AlarmUtil::delete_time_table() _obj= " + _obj.toString());
							writeSetting(context, _obj.toString(), time_table_id);
							return true;
						}
					}
				}
			}
		} catch (JSONException ex) {
			log_stack_trace(context, "AlarmUtil::delete_time_table()", ex.getStackTrace());
		}
		file_log(context, "delete_time_table() no data");
		return false;
	}

	/**
	 * Appends obj to the list at hh:mm, creating the hour and minute nodes when missing, and
	 * saves. Identical entries are not merged, so adding twice stores two.
	 */
	public static void addTimeTableData(Context context, int hh, int mm, JSONObject obj) {
		l_log("AlarmUtil::addTimeTableData() start");
		String content = readSetting(context, time_table_id);
		try {
			// The store must already hold {"time_table":{}}. With nothing stored, parsing "" fails
			// and nothing is written.
			JSONObject _obj = new JSONObject(content);
			JSONObject hourObj = (JSONObject) _obj.get("time_table");
			String hh_str = Integer.toString(hh);
			String mm_str = Integer.toString(mm);
			boolean hour_edit = false;
			boolean min_edit = false;
			JSONObject minuteObj = null;
			JSONArray time_list = null;
			l_log("AlarmUtil::addTimeTableData() step 1");
			if (hourObj.has(hh_str)) {
				minuteObj = (JSONObject) hourObj.get(hh_str);
			} else {
				minuteObj = new JSONObject();
				hour_edit = true;
			}
			l_log("AlarmUtil::addTimeTableData() step 2");
			if (minuteObj.has(mm_str)) {
				time_list = (JSONArray) minuteObj.get(mm_str);
			} else {
				time_list = new JSONArray();
				min_edit = true;
			}
			l_log("AlarmUtil::addTimeTableData() step 3");
			time_list.put(obj);
			// New minute and hour nodes are attached only after the entry is in the list; existing
			// nodes are changed in place.
			if (min_edit) {
				minuteObj.put(mm_str, time_list);
			}
			if (hour_edit) {
				hourObj.put(hh_str, minuteObj);
			}
			l_log("AlarmUtil::addTimeTableData() _obj= " + _obj.toString());
			writeSetting(context, _obj.toString(), time_table_id);
		} catch (JSONException ex) {
			log_stack_trace(context, "AlarmUtil::addTimeTableData()", ex.getStackTrace());
		}
		file_log(context, "AlarmUtil::addTimeTableData() end");

	}

	/**
	 * Creates the parameter bundle and speech engine once and attaches listeners. The language is
	 * set to Korean only when the engine reports a successful init, which happens asynchronously
	 * after this returns.
	 */
	public static void initTTS(Context context) {
		if (tts_params == null) {
			tts_params = new Bundle();
			tts_params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, null);
		}

		if (tts == null) {
			tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					// Speech requested before this callback may fail or use the engine's default
					// language.
					if (status == TextToSpeech.SUCCESS) {
						tts.setLanguage(Locale.KOREAN);
						l_log("TTS 객체 초기화 OK");

					} else {
						l_log("TTS 객체 초기화 중 문제가 발생했습니다.");
					}

				}
			});

			// UtteranceProgressListener callbacks run on a background thread, not the main thread.
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

				@Override
				public void onStart(String utteranceId) {
					l_log("TTS Start");
				}

				@Override
				public void onDone(String utteranceId) {
					l_log("TTS End");
					// onDone resets the play state through ttsStop, reports completePlay once and
					// drops the callback.
					ttsStop();
					if (ttd_callback != null) {
						ttd_callback.completePlay();
					}
					ttd_callback = null;
				}

				@Override
				public void onError(String utteranceId) {
					// On an error the callback is told but kept, and tts_playState stays 1 until
					// the next ttsPlay or ttsStop.
					l_log("재생 중 에러가 발생했습니다.");
					if (ttd_callback != null) {
						ttd_callback.completeError();
					}
				}

				@Override
				public void onRangeStart(String utteranceId, int start, int end, int frame) {
					l_log("재생 중 onRangeStart utteranceId=" + utteranceId + ",start=" + start + ",end=" + end + ",frame=" + frame);
				}
			});
		}
	}

	/**
	 * Speaks strText with the shared engine and remembers _callback for onDone or onError. Without
	 * an engine it does nothing, and the callback is not stored.
	 */
	public static void ttsPlay(String strText, AlarmVoiceCallback _callback) {
		l_log("ttsPlay start");
		if (tts != null) {
			// A previous request is stopped first, so the new text does not queue behind it.
			if (tts_playState == 1) {
				ttsStop();
			}

			// Text is given to the engine only when it is idle, so it is dropped if the engine is
			// still speaking.
			if ((tts_playState == 0) && (!tts.isSpeaking())) {
				l_log("ttsPlay play");
				// Every utterance uses the id "time_mango_tts", so the listener cannot tell two
				// utterances apart.
				tts.speak(strText, TextToSpeech.QUEUE_ADD, tts_params, "time_mango_tts");
			}
			// The callback is stored and the state set even when speak was skipped above.
			ttd_callback = _callback;
			tts_playState = 1;
		}
		l_log("ttsPlay end");
	}

	/**
	 * Stops speech and marks the state idle; it does not clear ttd_callback.
	 */
	public static void ttsStop() {
		l_log("ttsStop start");
		if (tts != null) {
			l_log("ttsStop stop");
			tts.stop();
			tts_playState = 0;
		}
		l_log("ttsStop end");
	}

	/**
	 * Shuts the engine down and drops it and the parameter bundle, so initTTS must run again
	 * before the next ttsPlay.
	 */
	public static void ttsDestory() {
		l_log("ttsDestory start");
		if (tts != null) {
			l_log("ttsDestory step");
			tts.stop();
			tts.shutdown();
			tts = null;
		}

		if (tts_params != null) {
			tts_params = null;
		}
		l_log("ttsDestory end");
	}

	public static void runOtherApp(Context context, String packageName) {

		// getLaunchIntentForPackage returns null when the package is missing, has no launcher
		// activity, or is not visible to this app. The next line then throws NullPointerException.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

		// NEW_TASK lets this run from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);

	}

	/**
	 * True when packageName, trimmed of spaces, is installed and visible to this app, whether
	 * enabled or not; the enabled flag is only logged.
	 */
	public static boolean getInstallPackage(Context context, String targetPackage) {
		PackageManager pm = context.getPackageManager();

		PackageInfo packageInfo = null;

		try {
			packageInfo = pm.getPackageInfo(targetPackage.trim(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			l_log("패키지가 설치 되어 있지 않습니다.");
			return false;
		}

		l_log("Enabled value = " + packageInfo.applicationInfo.enabled);
		return true;
	}

	/**
	 * True when mainActivity's class name is the base or top activity of a listed task. From API
	 * 21 getRunningTasks lists only this app's own tasks.
	 */
	public static boolean checkMainActivity(Context context, String mainActivity) {
		boolean bRet = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List < ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo info: taskInfo) {
			/*
			info.baseActivity : 시작 액티비티 또는 핵심 액티비티
			info.topActivity : 현재 최상위에 있는 액티비티
			*/
			file_log(context, "activity is running baseActivity=" + info.baseActivity.getClassName());
			file_log(context, "activity is running topActivity=" + info.topActivity.getClassName());
			// A null baseActivity or topActivity in a task would throw here, and the logging lines
			// above read both as well.
			if (info.baseActivity.getClassName().equals(mainActivity) ||
				info.topActivity.getClassName().equals(mainActivity)) {
				return true;
			}
		}

		return bRet;
	}

	/**
	 * Prepares sound_max players of the same asset for round-robin playback, sets jod_sound_max
	 * and empties the list. The old players in it are dropped without release.
	 */
	public static void jog_sound_init(Context context, String file_name, int sound_max) {
		AlarmUtil.jod_sound_max = sound_max;
		jog_sound.clear();
		for (int i = 0; i < AlarmUtil.jod_sound_max; i++) {
			_jog_sound_init(context, file_name);
		}
	}

	/**
	 * Prepares one asset player asynchronously. It joins jog_sound only when onPrepared fires, and
	 * a setup error drops it quietly.
	 */
	public static void _jog_sound_init(Context context, String file_name) {
		AssetManager am = context.getResources().getAssets();
		final MediaPlayer mp = new MediaPlayer();
		AssetFileDescriptor afd;

		try {
			afd = am.openFd("www/sound/" + file_name);
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.setLooping(false);
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					l_log("_jog_sound_init() onPrepared OK");
					// Only prepared players are added, so everything in the list can be started.
					jog_sound.add(player);
				}
			});

		} catch (Exception e) {
			return;
		}
		mp.prepareAsync();
	}

	/**
	 * Starts the next jog player and advances the index, wrapping at jod_sound_max. With 10
	 * players, taps use 0 to 9 and then 0 again, so quick taps overlap on different players.
	 * Calling it before enough players are prepared throws IndexOutOfBoundsException.
	 */
	public static void play_jog_sound() {
		l_log("AlarmUtil::play_jog_sound() AlarmUtil.jod_sound_index=" + AlarmUtil.jod_sound_index);
		// Starting a player that has already finished plays it again from the start.
		jog_sound.get(AlarmUtil.jod_sound_index).start();
		AlarmUtil.jod_sound_index++;
		if (AlarmUtil.jod_sound_index >= AlarmUtil.jod_sound_max) {
			AlarmUtil.jod_sound_index = 0;
		}
	}

	/**
	 * Returns "language_country" from the device's primary locale, such as "ko_KR". A locale
	 * without a country gives "ko_".
	 */
	public static String getLanguageCountryCode(Context context) {
		String language = "";
		String country = "";
		Locale sysLocale = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sysLocale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			sysLocale = context.getResources().getConfiguration().locale;
		}
		country = sysLocale.getCountry();
		language = sysLocale.getLanguage();
		// getCountry may be "", which leaves a trailing underscore.
		String result = language + "_" + country;
		return result;
	}

	/**
	 * Returns the primary locale's language code, such as "ko".
	 */
	public static String getLanguage(Context context) {
		String language = "";
		Locale sysLocale = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sysLocale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			sysLocale = context.getResources().getConfiguration().locale;
		}
		language = sysLocale.getLanguage();
		return language;
	}

	/**
	 * Returns the primary locale's country code, which may be "". _sendGPS sends it as c_nat.
	 */
	public static String getCurNat(Context context) {
		String nat = "";
		Locale sysLocale = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sysLocale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			sysLocale = context.getResources().getConfiguration().locale;
		}
		nat = sysLocale.getCountry();
		return nat;
	}

	/**
	 * Builds "<language>/<voice_code>/<sound_url>" from the stored settings, a path relative to
	 * Alarms/TimeMango.
	 */
	public static String getSoundFullPath(Context context, String sound_url) {
		String rerult = "";
		String language = readSetting(context, "language");
		String voice_code = readSetting(context, "voice_code");
		rerult = language + "/" + voice_code + "/" + sound_url;
		return rerult;
	}

	/**
	 * Wakes the screen by taking a bright wake lock that causes wake-up and releasing it at once.
	 * ON_AFTER_RELEASE keeps the screen on a little after release.
	 */
	public static void devicePowerUP(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, instead of only
		// keeping it on.
		AlarmUtil.sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "hi");
		AlarmUtil.sCpuWakeLock.acquire();
		if (AlarmUtil.sCpuWakeLock != null) {
			// The lock is released straight away; the wake-up already happened when it was taken.
			AlarmUtil.sCpuWakeLock.release();
			AlarmUtil.sCpuWakeLock = null;
		}
	}

	/**
	 * Clears Weather.bReadWeather and starts Weather.getWeatherRequest on a new thread. It uses
	 * the current location only when a connection exists, and otherwise the cached last_location,
	 * which it requests with whatever network state there is.
	 */
	public static void getWeatherRequest(Context context) {
		int net_state = getConnectivityStatus(context);
		file_log(context, "AlarmUtil::getWeatherRequest() net_state=" + net_state);
		// The flag is cleared before any request; Weather sets it again.
		Weather.bReadWeather = false;
		Location mLocation = getLocation(context);
		if (mLocation != null) {
			final double latitude = mLocation.getLatitude();
			final double longitude = mLocation.getLongitude();
			file_log(context, "AlarmUtil::getWeatherRequest() latitude=" + latitude + ",longitude=" + longitude + ",state=" + net_state);
			// With a current fix but no network, no request is made and nothing falls back to the
			// cache.
			if (net_state != 0) {
				Thread th = new Thread(new Runnable() {
					public void run() {
						Weather.getWeatherRequest(context, latitude, longitude);
					}
				});
				th.start();
			}
		} else {
			file_log(context, "AlarmUtil::getWeatherRequest() location is null");
			// The cached position is the JSON getLocation stored as {"latitude","longitude"}.
			try {
				String tmp = readSetting(context, "last_location");
				file_log(context, "AlarmUtil::getWeatherRequest() location is null tmp=" + tmp);
				if ((tmp != null) && (tmp.length() > 0)) {
					JSONObject loc_data = new JSONObject(tmp);
					final double latitude = loc_data.getDouble("latitude");
					final double longitude = loc_data.getDouble("longitude");
					Thread th = new Thread(new Runnable() {
						public void run() {
							Weather.getWeatherRequest(context, latitude, longitude);
						}
					});
					th.start();
				}
			} catch (JSONException ex) {
				file_log(context, "AlarmUtil::getWeatherRequest() error=" + ex);
				log_stack_trace(context, "AlarmUtil::getWeatherRequest()", ex.getStackTrace());
			}
		}
	}

	/**
	 * Passes the stored language and voice_code to Weather.playWeatherSoundList and returns its
	 * answer.
	 */
	public static boolean playWeatherSoundList(Context context, int reAlarmTag, AlarmUtilCallback callBack) {
		String language = readSetting(context, "language");
		String voice_code = readSetting(context, "voice_code");
		boolean bRet = Weather.playWeatherSoundList(context, language, voice_code, reAlarmTag, callBack);
		return bRet;
	}

	/**
	 * Same flow as getWeatherRequest for air data: it clears Weather.bReadAir, then requests with
	 * the current or cached location.
	 */
	public static void getAirRequest(Context context) {
		int net_state = getConnectivityStatus(context);
		l_log("getAirRequest() net_state=" + net_state);
		Weather.bReadAir = false;
		Location mLocation = getLocation(context);
		if (mLocation != null) {
			final double latitude = mLocation.getLatitude();
			final double longitude = mLocation.getLongitude();
			l_log("getAirRequest() latitude:" + latitude);
			l_log("getAirRequest() longitude:" + longitude);
			if (net_state != 0) {
				Thread th = new Thread(new Runnable() {
					public void run() {
						Weather.getAirRequest(context, latitude, longitude);
					}
				});
				th.start();
			}
		} else {
			file_log(context, "AlarmUtil::getWeatherRequest() location is null");
			try {
				String tmp = readSetting(context, "last_location");
				file_log(context, "AlarmUtil::getWeatherRequest() location is null tmp=" + tmp);
				if ((tmp != null) && (tmp.length() > 0)) {
					JSONObject loc_data = new JSONObject(tmp);
					final double latitude = loc_data.getDouble("latitude");
					final double longitude = loc_data.getDouble("longitude");
					Thread th = new Thread(new Runnable() {
						public void run() {
							Weather.getAirRequest(context, latitude, longitude);
						}
					});
					th.start();
				}
			} catch (JSONException ex) {
				file_log(context, "AlarmUtil::getWeatherRequest() error=" + ex);
				log_stack_trace(context, "AlarmUtil::getWeatherRequest()", ex.getStackTrace());
			}
		}
	}

    /**
     * Passes the stored language and voice_code to Weather.playAirSoundList and returns its
     * answer.
     */
    public static boolean playAirSoundList(Context _c, int _type, AlarmUtilCallback alarmUtilCallback) {
        String _language = readSetting(_c, "language");
        String _voice_code = readSetting(_c, "voice_code");
        return Weather.playAirSoundList(_c, _language, _voice_code, _type, alarmUtilCallback);
    }

	public static void cancelAlarmWithTime(Context theActivity, int _hour, int _minute) {
		// time alarms use the minute of the day offset by 3000 as their id
		int _id = _hour * 60 + _minute + 3000;
		// The intent only needs the same component and request code as addAlarmWithTime's; the
		// extras do not affect matching.
		Intent receiver = new Intent(theActivity, WakeupReceiver.class);
		receiver.putExtra("hour", _hour);
		receiver.putExtra("minute", _minute);
		receiver.putExtra("id", _id);
		AlarmUtil.cancelAlarm(theActivity, receiver, _id);
	}

	/**
	 * Schedules the minute alarm for the next _hour:_minute, today or tomorrow. Its id is the
	 * minute of the day plus 3000, so 07:30 gives 3450, and rescheduling the same minute replaces
	 * it.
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

    /**
     * Opens the system app-details screen, where permissions are granted, for the fixed package
     * name in the URI, not for context's package.
     */
    public static void openPermission(Context _c) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:com.evsatix.timemango2"));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _c.startActivity(intent);
    }

    /**
     * Stored base URL. Callers append paths, "log/CClientError/run" and "CTranslate/run" with no
     * leading slash and "/CGPS/gps" with one.
     */
    public static String getServerAddress(Context _c) {
        return readSetting(_c, "server_address");
    }

    /**
     * Stored server version string, sent as server_ver in each request.
     */
    public static String getServerVersion(Context _c) {
        return readSetting(_c, "server_version");
    }

    /**
     * parseBoolean is true only for "true", ignoring case, so "" or any other text gives false.
     */
    public static boolean getAdTestValue(Context _c) {
        return Boolean.parseBoolean(readSetting(_c, "g_ad_debug"));
    }

    /**
     * Registering a null receiver returns the last sticky BATTERY_CHANGED intent right away. Level
     * 45 on a scale of 100 gives 45; a missing intent would throw NullPointerException.
     */
    public static int getBatteryRemain(Context _c) {
        Intent batteryStatus = _c.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        return (int) ((float) batteryStatus.getIntExtra("level", -1) / batteryStatus.getIntExtra("scale", -1) * 100.0F);
    }

    /**
     * Returns one of three ad unit ids, from the test set when g_ad_debug is true, and moves the
     * stored index on. Stored "" or 0 gives index 0 and stores 1, then 2, then 3. 3 is out of
     * range and gives index 0 again, so the ids rotate. A non-number throws NumberFormatException.
     */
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
        // Values outside 0 to 2 fall back to index 0.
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
        // The caller receives the id chosen before the index moved on.
        return _id;
    }

    /**
     * Returns a copy of bitmap with corners rounded by _radius pixels, transparent outside the
     * rounded rectangle.
     */
    public static Bitmap getRoundedCornerImage(Bitmap bitmap, int _radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float _round = _radius;
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        // Any opaque paint works here; the rounded rectangle only marks where the image may
        // appear.
        canvas.drawRoundRect(rectF, _round, _round, paint);
        // SRC_IN keeps the source pixels only where the rectangle was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Returns a BitmapDrawable's own bitmap, not a copy, so changes to the result change the
     * drawable. Other drawables are rendered into a new ARGB bitmap of their intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // Drawables without intrinsic size, such as a plain color drawable, are drawn into a 1x1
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

    /**
     * Looks up _key in Documents/voice/<language>/string.csv, first column as key, and returns the
     * second column. It returns "" when the file is missing or has no such key.
     */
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
                // A plain comma split, so a value containing commas is cut at the first one. A
                // line holding only the key throws ArrayIndexOutOfBoundsException on columns[1].
                String[] columns = line.split(",");
                if (columns[0].equals(_key)) {
                    bufferedReader.close();
                    inputStream.close();
                    // The first matching line wins, and the reader is closed before returning.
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

    /**
     * Reads the voice list for _key from the stored language's string.csv.
     */
    public static String[] getVoiceList(Context _c, String _key) {
        l_log("getStringData() start key=" + _key);
        return _getVoiceList(_c, readSetting(_c, "language"), _key);
    }

    /**
     * Finds the first line of string.csv whose first column is _key and has more than two columns,
     * and returns its fourth column split on "@". Without a fourth column, or when it is empty, it
     * returns null, as it does on a missing file.
     */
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
                // A key line with only two columns does not match, and the search goes on to later
                // lines.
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

    /**
     * Looks up _key in Documents/voice/<language>/world.csv and returns its second column, or ""
     * when the folder, file or key is missing.
     */
    public static String getWorldValue(Context _c, String _key) {
        try {
            String _language = readSetting(_c, "language");
            File _dir = _c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice/" + _language);
            // getExternalFilesDir is null when external storage is not available, so this check
            // returns "" instead of failing.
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

    /**
     * Below API 23 write permission is granted at install, so this just reads it; 0 is
     * PERMISSION_GRANTED. From 23 it always returns true without checking the runtime permission.
     */
    public static boolean filePermission(Context _c) {
        if (Build.VERSION.SDK_INT < 23) {
            return ContextCompat.checkSelfPermission(_c, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        }
        return true;
    }

    /**
     * True when a wired headset or wired headphones are found; Bluetooth and USB audio devices are
     * not counted.
     */
    public static boolean headsetCheck(Context _c) {
        AudioManager audioManager = (AudioManager) _c.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        boolean _connected = false;
        if (Build.VERSION.SDK_INT < 23) {
            if (audioManager.isWiredHeadsetOn()) {
                _connected = true;
            }
        } else {
            // GET_DEVICES_ALL lists inputs and outputs; a wired headset appears as either type.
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

    /**
     * On API 26 and later it registers NOTIFICATION_CHANNEL_ID with default importance. Creating
     * an existing channel again only updates its name and description.
     */
    public static void createPushChannel(Context _c) {
        l_log("AlarmUtil::createPushChannel start");
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "TimeMango Alarm Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("TimeMango NotificationChannel");
            ((NotificationManager) _c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        l_log("AlarmUtil::createPushChannel end");
    }

    /**
     * POSTs _params as the request body and returns the response text with line breaks removed, or
     * null on any failure. That includes an error status, since getInputStream throws for those.
     * It blocks the calling thread, up to 30 s to connect and 10 s per read.
     */
    public static String httpPostRequest(Context _c, String _url, String _params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
            l_log("Sending 'POST' request to URL : " + _url);
            l_log("Post parameters : " + _params);
            // No Content-Type is set; the body is the caller's string of key=value pairs joined by
            // "&".
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the parameters should be ASCII,
            // which URL-encoded text is.
            outputStream.writeBytes(_params);
            outputStream.flush();
            outputStream.close();
            l_log("Response Code : " + connection.getResponseCode());
            Charset charset = Charset.forName("UTF-8");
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
            // Lines are joined with nothing between them, so a multi-line reply comes back as one
            // line.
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

    /**
     * Cancels the snooze for _t_id when one is registered, rebuilding the request code t_id +
     * 20000 that checkSnooze used. When none exists nothing happens, and the intent's extras do
     * not affect the match.
     */
    public static void cancelSnooze(Context _c, int _p_id, int _t_id, String _type) {
        try {
            Intent receiver = new Intent(_c, WakeupReceiver.class);
            receiver.putExtra("p_id", _p_id);
            receiver.putExtra("t_id", _t_id);
            receiver.putExtra("type", _type);
            // snooze alarms use the time id offset by 20000
            int _id = _t_id + 20000;
            // Checking first keeps cancelAlarm from creating a PendingIntent just to cancel it.
            if (checkAlarmEnter(_c, _id)) {
                cancelAlarm(_c, receiver, _id);
                // After the short pause, the log shows whether the cancel took effect, with false
                // meaning gone.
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

	/**
	 * Re-registers the minute alarm of every hour:minute in the time table that has entries but no
	 * registered alarm, trying each up to 20 times. The outcome is stored under enterDateChange:
	 * "enterDateChangeOK", or an error naming the last minute that failed. It blocks the calling
	 * thread for the 10 ms waits.
	 */
	public static void reEnterTimeTable(Context theActivity) {
		file_log(theActivity, "AlarmUtil::reEnterTimeTable() start");
		String file_data = readSetting(theActivity, time_table_id);
		// Written as success first, and overwritten only when a minute fails.
		writeSetting(theActivity, "enterDateChangeOK", "enterDateChange");
		try {
			JSONObject root = new JSONObject(file_data);
			JSONObject time_table = (JSONObject) root.get("time_table");
			// The hour and minute keys are decimal strings and are parsed back into numbers for
			// the id and the time.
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
					// Lists emptied by delete_time_table remain as [] and are skipped.
					if (list != null) {
						if (list.length() <= 0) {
							continue;
						}
						int hour = Integer.parseInt(hour_str);
						int hour2 = Integer.parseInt(minute_str);
						// Same id formula as addAlarmWithTime and cancelAlarmWithTime, so
						// checkAlarmEnter finds the alarms those set.
						int _id = (hour * 60) + hour2 + 3000;
						Intent receiver = new Intent(theActivity, WakeupReceiver.class);
						// These extras are strings, while addAlarmWithTime puts hour and minute as
						// ints.
						receiver.putExtra("hour", hour_str);
						receiver.putExtra("minute", minute_str);
						receiver.putExtra("id", _id);

						// Minutes whose alarm is still registered are left as they are, so a later
						// call only fills in missing alarms.
						if (!AlarmUtil.checkAlarmEnter(theActivity, _id)) {
							// The next occurrence is today or tomorrow, from getAlarmDateByTime.
							Calendar calendar = getAlarmDateByTime(hour, hour2);
							try {
								// retry until the alarm is registered, giving up after 20 failures
								int _i = 0;
								// Each try schedules, waits 10 ms and checks. Failures are
								// counted, and after the 20th the error is stored and that minute
								// is given up, so one minute waits at most about 200 ms.
								Boolean rr = false;
								while (!rr) {
									AlarmUtil.startAlarm(theActivity, calendar, receiver, _id);
									Thread.sleep(10);
									rr = AlarmUtil.checkAlarmEnter(theActivity, _id);
									if (!rr) { _i++; }
									if (_i >= 20) {
										// Each failing minute overwrites the previous error, so
										// only the last one stays recorded.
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

    /**
     * POSTs a speech request built from _jsonObject to _url, and saves the response body to
     * google_tts.mp3 in the external cache dir, replacing any earlier file. It answers OK with the
     * file name and returns true. On failure it also answers OK, but with "error", and returns
     * false.
     */
    public static boolean httpPostRequestGTTS(Context _c, String _url, JSONObject _jsonObject, CallbackContext callbackContext) {
        try {
            // Only text is URL-encoded; server_ver, name, languageCode and ssmlGender are sent as
            // given. A missing key throws JSONException and ends in the "error" result.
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
            // The file name is fixed, so each request replaces the previous audio.
            String to_file_path = _c.getExternalCacheDir() + "/google_tts.mp3";
            l_log("httpPostRequestGTTS() to_file_path=" + to_file_path);
            // The response is written as-is; an error status makes getInputStream throw instead,
            // so no file is written.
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
            // The result carries just the file name, and the caller joins it with the cache dir
            // itself.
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
        // Failures are answered with status OK, so callers must compare the message with "error".
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "error"));
        return false;
    }

    /**
     * Kept so abandonOtherApp can hand back the same focus request it was granted.
     */
    private static AudioFocusRequest otherAppFocusRequest;

    /**
     * Takes permanent audio focus (AUDIOFOCUS_GAIN), which asks other apps' players to stop or
     * pause. AudioFocusRequest exists only from API 26, so this method needs that level.
     */
    public static void stopOtherApp(Context _c) {
        AudioManager audioManager = (AudioManager) _c.getSystemService(Context.AUDIO_SERVICE);
        // Game usage with music content type describes this app's sound to the system when it
        // grants focus.
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // The request is stored before it is granted, so abandonOtherApp can drop it even if focus
        // came delayed or failed.
        otherAppFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes).build();
        // The result is only logged. A delayed grant arrives later, and no listener is set to hear
        // it.
        int _result = audioManager.requestAudioFocus(otherAppFocusRequest);
        if (_result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            file_log(_c, "stopOtherApp::AUDIOFOCUS_REQUEST_FAILED()");
        } else if (_result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            file_log(_c, "stopOtherApp::AUDIOFOCUS_REQUEST_GRANTED()");
        } else if (_result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            file_log(_c, "stopOtherApp::AUDIOFOCUS_REQUEST_DELAYED()");
        }
    }

    /**
     * Gives up the stored focus request, then calls the legacy abandonAudioFocus with a new
     * listener object.
     */
    public static void abandonOtherApp(Context _c) {
        l_log("AlarmUtil::abandonOtherApp() start");
        // With no stored request, only the legacy call runs.
        if (otherAppFocusRequest != null) {
            ((AudioManager) _c.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(otherAppFocusRequest);
            otherAppFocusRequest = null;
        }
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

    /**
     * Asks the app server to translate _query from _source to _target off the main thread and
     * answers the translated text, or an error when the server gives none.
     */
    public static void translate(final Context _c, final String _query, final String _source, final String _target, final CallbackContext callbackContext) {
        // A new thread does the network call, and the result goes back through callbackContext
        // from that thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String postparm = "server_ver=" + getServerVersion(_c);
                    postparm += "&text=" + URLEncoder.encode(_query, "UTF-8");
                    postparm += "&source=" + _source + "&target=" + _target;
                    // The query is URL-encoded, while source and target are sent as given, such as
                    // "ko" and "en".
                    String ret = httpPostRequest(_c, getServerAddress(_c) + "CTranslate/run", postparm);
                    // A null reply, missing JSON or a missing "text" key throws, and the catch
                    // answers ERROR.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject(ret).getString("text")));
                } catch (Exception e) {
                    file_log(_c, "AlarmUtil::translate() error=" + e);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        }).start();
    }
}

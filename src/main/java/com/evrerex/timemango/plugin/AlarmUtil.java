package com.evrerex.timemango.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.Voice;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Static fields and helpers for logging, GPS file handling, alarm scheduling and snooze,
// settings storage, and lookups into the saved alarm data stored as JSON.
public class AlarmUtil {
    public static String LOG_TAG = "TimeMango";
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED;
    public static int TYPE_WIFI = 1;
    public static MediaPlayer alarm_Player;
    /**
     * Preference key holding all alarm groups as one JSON object with an "alarm_datas" array.
     * Every read and rewrite below goes through this key.
     */
    public static String alarm_save_id = "alarm_data9";
    public static MediaPlayer bgmPlayer;
    public static MediaPlayer bgmPlayer1;
    public static AmazonPollyPresigningClient client;
    public static long cus_downloadID;
    public static DescribeVoicesRequest describeVoicesRequest;
    public static BroadcastReceiver download_receiver;
    public static MediaPlayer effect_Player;
    public static boolean isRadidPlay;
    public static MediaPlayer list_Player;
    public static boolean mDebug = true;
    public static int max_play_voice_count = 3;
    public static MediaPlayer mediaPlayer;
    public static CordovaInterface my_cordova;
    public static CordovaWebView my_webView;
    public static int nCurrentVolumn = -1;
    public static int play_voice_count;
    public static MediaPlayer radio_Player;
    public static String radio_id;
    public static String radio_url;
    private static PowerManager.WakeLock sCpuWakeLock;
    public static String server_url = "";
    public static String server_version = "0_0_1";
    public static String setting_filename = "time_mango";
    public static int snooze_min = 5;
    public static String time_table_id = "time_table";
    public static MediaPlayer tmp_Player;
    public static String user_data_save_id = "user_data";
    public static Vibrator vibrator;
    public static List<Voice> voices;
    public static Regions MY_REGION = Regions.AP_NORTHEAST_2;
    public static boolean voice_load_complete = false;
    public static boolean isUseVibrate = false;
    public static boolean isLoadingCompleteBGM = false;
    public static boolean isLoadingBGM = false;
    public static ArrayList<String> alarm_sound_list = new ArrayList<>();
    public static ArrayList<MediaPlayer> jog_sound = new ArrayList<>();
    public static int jod_sound_index = 0;
    public static int jod_sound_max = 10;
    public static String vocie_url = null;
    public static Handler play_list_handler = null;
    public static Runnable playListRunnable = null;
    public static String default_voice = "Seoyeon";
    public static float radio_volume = 1.0F;
    public static TextToSpeech tts = null;
    public static int tts_playState = 0;
    public static Bundle tts_params = null;
    public static boolean isHeadSet = false;
    public static boolean isBeforeMinute = false;
    public static AlarmVoiceCallback ttd_callback = null;
    public static String NOTIFICATION_CHANNEL_ID = "com.evsatix.timemango2.channel";
    public static String google_ad_id = "ca-app-pub-0000000000000000~0000000000";
    public static String benner_id = "ca-app-pub-0000000000000000/0000000000";
    public static String full_screen_ad = "ca-app-pub-0000000000000000/0000000001";

    /**
     * Uses the default locale and time zone.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Logcat output is gated by mDebug. File logging below calls this and then writes regardless.
     */
    public static void l_log(String msg) {
        if (mDebug)
            Log.d(LOG_TAG, msg);
    }

    public static String gps_file_id = "gps_data.txt";
    /**
     * Appends str as one line to the GPS file. Append mode keeps earlier lines, and a failed
     * create is logged before the write is still tried.
     */
    public static void file_gps(Context context, String str) {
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
     * Returns every line of the GPS file, each ending in "\n", or "" when the file cannot be read.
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
     * False also when the file does not exist.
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

    /**
     * Like file_log, but the file is named file_name, then "_", the day as yyyy-MM-dd, then
     * ".txt", and lines carry no timestamp.
     */
    public static void file_log_with_name(Context context,String file_name,String str) {
        l_log(str);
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
     * Appends a timestamped line to a per-day file under Documents/log in the app's external files
     * dir. With a null context or no external storage, the message only reaches logcat.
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
     * Schedules intent at time c under request code tId and does nothing when c is null.
     * FLAG_UPDATE_CURRENT reuses a matching PendingIntent with the same tId and replaces its
     * extras, so scheduling again under one tId replaces the earlier alarm.
     */
    public static void startAlarm(Context context, Calendar c,Intent intent,int tId) {
        if(c != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // setAlarmClock fires exactly even in Doze and is shown to the user as the next alarm.
            // From KitKat, set() is inexact, so setExact is used there. Before KitKat, set() is
            // already exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                l_log("Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
                // The same PendingIntent also serves as the show intent, so tapping the alarm
                // clock entry sends this broadcast.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(c.getTimeInMillis(), pendingIntent), pendingIntent);
                l_log("setAlarmClock");
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                l_log("Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT");
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            }
            else {
                l_log("Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
                alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            }
            long cTime = System.currentTimeMillis();
            file_log(context,"AlarmUtil::set alarm id["+tId+"] time["+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime())+"] in millis: "+(c.getTimeInMillis()-cTime));
        }
    }

    /**
     * Returns the time of the next snooze from the start of the current minute, or null when
     * snooze_min is zero or negative. Nothing is scheduled here.
     */
    public static Calendar getNextSnooze(long snooze_min) {
        if (snooze_min > 0) {
            TimeZone tz = TimeZone.getDefault();
            Calendar c = (Calendar) new GregorianCalendar(tz);
            Date currentTime = new Date();
            c.setTime(currentTime);
            c.set(Calendar.SECOND, 0);
            long cTime = c.getTimeInMillis();
            // snooze_min is added straight to epoch milliseconds, so it is a duration in
            // milliseconds. Seconds are zeroed but milliseconds are kept: at 07:30:42.123, a value
            // of 300000 gives 07:35:00.123.
            c.setTimeInMillis(cTime + snooze_min);
            return c;
        }
        return null;
    }

    /**
     * Schedules the alarm intent snooze_min milliseconds after the start of the current minute and
     * returns that time, or returns null without scheduling when snooze_min is not positive.
     */
    public static Calendar startSnooze(Context context, long snooze_min,Intent intent,int tId) {
        if (snooze_min > 0) {
            TimeZone tz = TimeZone.getDefault();
            Calendar c = (Calendar) new GregorianCalendar(tz);
            Date currentTime = new Date();
            c.setTime(currentTime);
            c.set(Calendar.SECOND, 0);
            long cTime = c.getTimeInMillis();
            // The alarm time is cTime plus snooze_min, the same instant as the returned Calendar,
            // so the caller's Calendar and the scheduled alarm agree.
            c.setTimeInMillis(cTime + snooze_min);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                l_log("Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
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
     * Asks for an existing PendingIntent with FLAG_NO_CREATE, so nothing is created. It matches on
     * request code tId and on an intent for WakeupReceiver, comparing action, data, type,
     * component and categories but not extras. An alarm scheduled with a different intent under
     * the same tId is not found.
     */
    public static boolean checkAlarmEnter(Context context,int tId) {
        Intent alarmIntent = new Intent(context, WakeupReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, tId, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        return (pendingIntent != null);
    }

    /**
     * intent and tId must match the ones used when scheduling, or the cancel hits a different
     * PendingIntent. FLAG_UPDATE_CURRENT creates one if none exists, and it is then cancelled as
     * well, so no stale PendingIntent is left behind.
     */
    public static void cancelAlarm(Context context,Intent intent,int tId) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        file_log(context,"AlarmUtil::cancelling alarm id "+tId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tId,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Returns the stored string, or "" when the key has never been written.
     */
    public static String readSetting(Context context,String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String map_key = prefs.getString(name,"");
        return  map_key;
    }

    /**
     * commit writes synchronously and its result is not checked.
     */
    public static void writeSetting(Context context,String data,String name) {
        l_log("AlarmUtil::writeSetting() "+name+"="+data);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs !=  null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(name,data);
                editor.commit();
            }
        }
    }

    /**
     * Returns the first time entry of group pId whose "type" equals tt, or null. An entry lacking
     * "type", or a group lacking "times", throws and ends the whole search with null.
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
     * Returns the saved "alarm_datas" array, or null when the key is missing or the stored text
     * does not parse.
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
     * True when any time entry of group pId has a nonzero start or end offset, which is the case
     * reWriteTimeDelay handles. False when the group is missing or parsing fails.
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
     * For group pId, folds each time entry's start/end offsets into the stored data. The start
     * moves later by start_time_value minutes and a positive time_value changes by end minus
     * start. The offsets are then zeroed and the time table and minute alarms are moved to the new
     * time. Example: 07:50 with start 15, end 5 and time_value 60 becomes 08:05 with time_value
     * 50.
     */
    public static void reWriteTimeDelay(Context context,int pId) {
        String result_str = AlarmUtil.readSetting(context,alarm_save_id);
        try {
            JSONObject set_json = new JSONObject(result_str);
            JSONArray alarm_datas = set_json.getJSONArray("alarm_datas");
            int len = alarm_datas.length();
            l_log("AlarmUtil::reWriteTimeDelay() len="+len);
            for(int i=0;i<len;i++) {
                // get returns the stored object itself, so the puts below change set_json in
                // place, and the single writeSetting after the loop saves them all.
                JSONObject p_obj = (JSONObject)alarm_datas.get(i);
                int t_pId = p_obj.getInt("id");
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
                            // is 485, which is 08:05.
                            long log_time = hour * 60 + minute;
                            log_time += s_value;
                            int m_hour = (int)(log_time / 60);
                            int m_minute = (int)(log_time % 60);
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
                            // The "alarm_before" entry sits one minute before the old start, so
                            // 07:50 clears 07:49.
                            long b_time = (hour * 60 + minute) - 1;
                            int b_hour =  (int)(b_time / 60);
                            int b_minute =  (int)(b_time % 60);
                            delete_time_table(context, b_hour,b_minute,"alarm_before",pId,t_id);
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
                            addTimeTableData(context,m_hour,m_minute,obj);
                            addAlarmWithTime(context,m_hour,m_minute);
                            if (time_type == 2 || time_type == 13) {
                                JSONObject obj_r = new JSONObject();
                                JSONObject o_obj_r =  new JSONObject();
                                int nowTime = m_hour * 60 + m_minute;
                                b_time = nowTime - 1;
                                if(nowTime - b_time > 1) {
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
                    // Only the first group whose id matches is rewritten. When no group matches,
                    // nothing is saved.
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
     * Linear search for the first group whose "id" equals pId. A group without "id" throws and
     * ends the search with null, even if a later group matches.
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
     * alarm_datas must not be null: only JSONException is caught here.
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
     * Same search as above over a group's "times" array, matching on the entry's "id".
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
     * Returns "category" for group pId plus, for type 3 time entries, the group's "time_type" (0
     * when absent) and "time". A later type 3 entry overwrites an earlier one. With no type 3
     * entry only "category" is set, and it is null when no group matches or parsing fails.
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
                            // "time" is stored as JSON text, not as a nested object, so readers
                            // must parse it again.
                            out_json.put("time",s_time_obj.toString());
                        }
                    }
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

}

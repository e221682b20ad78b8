/*
 * Full-screen alarm screen that turns the screen on over the lock screen. It plays an intro clip,
 * speaks the current time from a voice list, then plays an air-quality announcement and shows fine
 * and ultrafine dust readings. onCreate requests the air data and polls every 500 ms until Weather
 * reports it read, then drives a stage counter in item_index: the intro asset (stage 0) completes
 * into alarm_read_info and the chained time list (stage 1), whose last clip starts the air
 * announcement, replayed once three seconds later. mediaPlayer carries single clips and
 * list_Player the list. The close button, a 60-second timeout or onDestroy ends the alarm through
 * stop_alarm, which stops sound, restores volume, opens MainActivity if needed and finishes.
 */
package com.evrerex.timemango.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evsatix.timemango2.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivityAir extends Activity
{    
	/**
	 * Image view whose background is set in onCreate to the frame animation held in
	 * frameAnimation.
	 */
	ImageView c_ani_view;
    JSONArray c_data;
    JSONObject _l_time, item_data;
    /**
     * m_folder is the voice prefix "lang_nat/voice_code/" built in alarm_read_info;
     * play_weather_sound prepends it to the clip played without location permission.
     */
    String c_title, c_title_sound, c_sound, c_icon, m_folder;
    Button close_btn;
    /**
     * Package under which onCreate resolves the layout and every view id by name with
     * getIdentifier; a name absent there resolves to 0.
     */
    private String package_name = "com.evsatix.timemango2";
    /**
     * t_id is the id of the alarm whose data is loaded. It stays 0 until alarm_read_info sees a
     * different id in the intent, and the timeout and destroy reports send it. p_id comes from the
     * same extras and goes to getAlarmGroupData.
     */
    int p_id, t_id = 0;
    /**
     * Player for single clips: the intro asset and the air fallback clip. play_sound and
     * play_soundWWW release any previous instance first, and their completion listeners release it
     * and set it to null.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Time announcement entries, each of the form "type@path" with type "mp3" or "CUS".
     * alarm_read_info fills it and play_sound_list plays it in order.
     */
    ArrayList<String> alarm_sound_list = new ArrayList<String>();
    /**
     * Player for the current alarm_sound_list entry; play_sound_list builds a new one per clip and
     * its completion listener releases it.
     */
    MediaPlayer list_Player = null;
    /**
     * Started while the window has focus and stopped when it loses it, in onWindowFocusChanged.
     */
    private AnimationDrawable frameAnimation;
    /**
     * Position in alarm_sound_list of the clip being played; time_alarm_start resets it to 0 and
     * the list completion listener advances it.
     */
    int sound_index = 0;
    /**
     * Read from the alarm data's "type" field; in this class it is only logged.
     */
    int alarm_type = 0;
    /**
     * Set before stop_alarm by the close button and the timeout. onDestroy reports and stops only
     * while it is false, and the list player's onPrepared starts no clip once it is true.
     */
    boolean isFinish = false;
    boolean bLastAlarm = false;
    /**
     * Handler and runnable for the 60-second timeout posted in onCreate; stop_alarm removes the
     * callback so the timeout cannot fire after the alarm has ended.
     */
    Handler type_0_handler = null;
    Runnable myRunnable = null;
    /**
     * Registered for headset plug broadcasts in onCreate and unregistered at the end of onDestroy.
     */
    private MusicIntentReceiver myReceiver;
    /**
     * The activity itself, set in onCreate and passed as the Context to AlarmUtil, the players and
     * the resource lookups.
     */
    private Context _content;
    int type_1_count = 1; // 1번타입의 반복횟수
    // 알람의 메인 진행 리스트
    ArrayList<Integer> item_list = new ArrayList<Integer>();
    // 알람의 메인 진행 아이템 배열
    ArrayList<ImageView> item_image_list = new ArrayList<ImageView>();
    ArrayList<ImageView> item_back_list = new ArrayList<ImageView>();
    ArrayList<ImageView> item_back_ani_list = new ArrayList<ImageView>();
    ArrayList<RelativeLayout> item_box_list = new ArrayList<RelativeLayout>();
    /**
     * Playback stage: 0 means the intro clip, 1 the voice time list, and 2 means the air
     * announcement has played once.
     */
    int item_index = 0;
    int start_item_index = 0;
    int item_max = 0; // 알람 플래그 최대값
    int click_count = 0;

    // 소리 & 진동
    float volume = 0;
    /**
     * Raw vibrate flag from the alarm data; vibate_value is true only when it equals 1 and gates
     * vibrate_play and vibrate_stop around single clips and in stop_sound.
     */
    int vibate = 0;
    boolean vibate_value = false;
    /**
     * The left fields show the PM10 reading and the right fields the PM2.5 reading; setWeatherInfo
     * fills both sides.
     */
    ImageView weath_icon_image_left, weath_icon_image_right;
    TextView weath_icon_text_left, weath_icon_text_right;
    TextView weath_icon_text_value_left, weath_icon_text_value_right;
    /**
     * Hidden in onCreate and made visible only at the end of a successful setWeatherInfo.
     */
    RelativeLayout c_weather_box;
    /**
     * Gates the stage advance in the completion listeners of play_soundWWW and of play_sound when
     * no callback is given.
     */
    boolean bRun = true;
    /**
     * Set in stop_alarm(). The delayed air replay checks it, because stop_sound() does not
     * remove that runnable.
     */
    boolean bCloseClick = false;
    /**
     * Output choice from AlarmUtil.getAlarmSound: 1 routes each player to STREAM_ALARM, any other
     * value to STREAM_MUSIC. It is also passed to the volume helpers and to the air player.
     */
    int alarm_speaker = 1;
    /**
     * Timer and task of the 500 ms poll for the air data; cancelled once playback starts and again
     * in stop_alarm.
     */
    Timer time_timer;
    TimerTask tt;

    /**
     * Releases both players and stops the air list. It also restores the volume and radio
     * state changed in alarm_read_info(). Calling it twice is harmless because each player is
     * null-checked.
     */
    public void stop_sound()
    {
        AlarmUtil.l_log("stop_sound()");
        if(mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (list_Player != null)
        {
            list_Player.release();
            list_Player = null;
        }

        // Vibration is stopped only when the loaded alarm enabled it.
        if (vibate_value)
            AlarmUtil.vibrate_stop(_content);
        Weather.stop_sound_list();
        // These two calls undo alarm_read_info: the volume raised for alarm_speaker is restored
        // and radioVolnum goes back from 0 to 1.
        AlarmUtil.sound_volume_restore_by_type(_content,alarm_speaker);
        AlarmUtil.radioVolnum(_content, 1);
    }
    /**
     * Ends the alarm. Hiding the close button keeps it from firing again, bCloseClick stops the
     * poll handler and the delayed air replay, the timeout and the poll timer are cancelled, and
     * sound is stopped. MainActivity is started in a new task when AlarmUtil does not find it
     * running, and then the screen finishes.
     */
    public void stop_alarm()
    {
        close_btn.setVisibility(View.GONE);
        bCloseClick = true;
        AlarmUtil.file_log(_content, "AlarmActivityAir::stop_alarm()");
        // the 60-second timeout is disarmed only when the alarm ends
        if(type_0_handler != null && myRunnable != null)
            type_0_handler.removeCallbacks(myRunnable);
        if (time_timer != null)
            time_timer.cancel();
        if (tt != null)
            tt.cancel();
        stop_sound();
        boolean bChk = AlarmUtil.checkMainActivity(_content, "com.evsatix.timemango2.MainActivity");
        if(!bChk)
        {
            Intent intent = new Intent(_content, MainActivity.class);   /// class main activity
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            _content.startActivity(intent);
        }

        // finish() leads to onDestroy, where isFinish decides whether stop_alarm runs a second
        // time.
        finish();
    }

    /**
     * The frame animation runs only while this window holds focus, so it is idle while the screen
     * is covered.
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
        if ( hasFocus )
        {
            frameAnimation.start();
        }
        else
        {
            frameAnimation.stop();
        }
    }

    /**
     * Builds the lock-screen window, resolves the views by name, arms the close button and the
     * 60-second timeout, requests the air data, and starts the 500 ms poll that begins playback
     * once that data has been read.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        isFinish = false;
        // requestWindowFeature has to come before setContentView below, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags let the alarm turn the screen on, show above the lock screen, dismiss the
        // keyguard and keep the screen on while it runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _content = this;

        AlarmUtil.file_log(this, "AlarmActivityAir::onCreate()  start");
        type_1_count = 1; // 1번타입의 반복횟수
        bLastAlarm = false;
        int view_id, ani_id, be_close_btn_btn,weath_icon_image_left_id;
        int weath_icon_text_left_id, weath_icon_image_right_id, weather_box;
        int weath_icon_text_right_id,weath_icon_text_value_left_id, weath_icon_text_value_right_id;
        // Every resource is found by name under package_name; a name that is absent gives id 0,
        // and the findViewById results below would then be null.
        view_id = getResources().getIdentifier("activity_alarm_air", "layout", package_name);
        ani_id = getResources().getIdentifier("ani_imageView", "id", package_name);
        be_close_btn_btn = getResources().getIdentifier("be_close_btn", "id", package_name);

        // The layout ids ending in "up" and "down" are bound to the left and right weather icons.
        weath_icon_image_left_id = getResources().getIdentifier("weath_icon_image_up", "id", package_name);
        weath_icon_text_left_id = getResources().getIdentifier("weath_icon_text_left", "id", package_name);
        weath_icon_image_right_id = getResources().getIdentifier("weath_icon_image_down", "id", package_name);
        weath_icon_text_right_id = getResources().getIdentifier("weath_icon_text_right", "id", package_name);
        weath_icon_text_value_left_id = getResources().getIdentifier("weath_icon_text_value_left", "id", package_name);
        weath_icon_text_value_right_id = getResources().getIdentifier("weath_icon_text_value_right", "id", package_name);
        weather_box = getResources().getIdentifier("RelativeLayoutWeather", "id", package_name);

        AlarmUtil.l_log("AlarmActivityAir::onCreate view_id=" + view_id);
        setContentView(view_id);

        myReceiver = new MusicIntentReceiver();
        IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        registerReceiver(myReceiver, filter);
        AlarmUtil.l_log("onCreate step 2");

        c_ani_view = (ImageView)findViewById(ani_id);
        close_btn = (Button)findViewById(be_close_btn_btn);

        weath_icon_image_left = (ImageView)findViewById(weath_icon_image_left_id);
        weath_icon_text_left = (TextView)findViewById(weath_icon_text_left_id);
        weath_icon_text_value_left = (TextView)findViewById(weath_icon_text_value_left_id);

        weath_icon_image_right = (ImageView)findViewById(weath_icon_image_right_id);
        weath_icon_text_right = (TextView)findViewById(weath_icon_text_right_id);
        weath_icon_text_value_right = (TextView)findViewById(weath_icon_text_value_right_id);

        c_weather_box = (RelativeLayout)findViewById(weather_box);

        // The background set from the resource named alarm_ani_list is read back and cast to
        // AnimationDrawable, so that resource must resolve to a frame animation.
        ani_id = getResources().getIdentifier("alarm_ani_list", "layout", package_name);

        c_ani_view.setBackgroundResource(ani_id);
        frameAnimation = (AnimationDrawable)c_ani_view.getBackground();
        c_weather_box.setVisibility(View.GONE);
        // Read before any player is built, because each player chooses its audio stream from it.
        alarm_speaker = AlarmUtil.getAlarmSound(_content);
        AlarmUtil.l_log("AlarmActivityAir::onCreate step 2");

        // Acts on ACTION_UP only and returns true for every event, so the button consumes the
        // whole gesture. It reports code 1 with t_id, or with the intent's t_id while
        // alarm_read_info has not loaded one yet. isFinish is set before stop_alarm, so the later
        // onDestroy does not report again.
        close_btn.setOnTouchListener(new Button.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    AlarmUtil.l_log("AlarmActivityAir:: close_btn click alarm_type=" + alarm_type);
                    isFinish = true;
                    AlarmUtil.file_log(_content, "AlarmActivityAir:: alarm out by touch");
                    AlarmUtil.sendGPS(_content, t_id != 0 ? t_id : getIntent().getIntExtra("t_id", 0), 1, null);
                    stop_alarm();
                }
                return true;
            }
        });
        close_btn.setVisibility(View.VISIBLE);
        type_0_handler = new Handler();
        // After 60 s the alarm reports code 0 and ends itself; when the alarm ends first,
        // stop_alarm removes this callback.
        myRunnable = new Runnable() {
            @Override
            public void run()
            {
                AlarmUtil.file_log(_content, "AlarmActivityAir::alarm time out");
                AlarmUtil.sendGPS(_content, t_id, 0, null);
                isFinish = true;
                stop_alarm();
            }
        };

        type_0_handler.postDelayed(myRunnable, 60000);
        // The air request starts before the poll below, which waits for its result before any
        // sound plays.
        request_air();
        // t_id is read from the intent in alarm_read_info(), later, so this report reads it here.
        AlarmUtil.sendGPS(_content, getIntent().getIntExtra("t_id", 0), 9, null);
        // Stage 0, so the first successful poll plays the intro clip.
        item_index = 0;

        // Polls until the air quality data has been read, then starts the alarm once
        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            public void handleMessage(Message msg)
            {
                // bCloseClick keeps a tick that arrives after stop_alarm from starting playback on
                // a closing screen.
                if(isAirRead() && !bCloseClick)
                {
                    alarm_run_start();
                    setWeatherInfo();
                    // Cancelling timer and task after the first successful check stops further
                    // ticks once playback has begun.
                    if (time_timer != null)
                        time_timer.cancel();
                    if (tt != null)
                        tt.cancel();
                }
            }
        };


        // The task runs on the Timer's own thread, so it only posts a message; the handler, built
        // on the main thread in onCreate, does the check and the UI work there.
        tt = new TimerTask()
        {
            @Override
            public void run()
            {
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
            }
        };
        time_timer = new Timer();
        // First tick at once, then one every 500 ms.
        time_timer.schedule(tt, 0, 500);
        AlarmUtil.file_log(_content, "AlarmActivityAir::onCreate end");
    }

    /**
     * Starts the request for the air data that the last stage announces.
     */
    void request_air()
    {
        AlarmUtil.getAirRequest(_content);
    }

    /**
     * True once the data the alarm waits for before any sound has been read.
     */
    boolean isAirRead()
    {
        return Weather.bReadAir;
    }

    /**
     * Fills the weather panel from Weather's PM10 and PM2.5 grades and values. Grades 1 to 4 map
     * to a colour and an asset folder, green, blue, orange and red; a pm10Grade of 3 gives colour
     * #ff9600 and the icon www/img/weather/dust/orange/fine_dust_icon.png. A grade outside 1 to 4
     * leaves the folder and colour empty, so a step below throws, and any exception is only logged
     * and leaves the panel hidden.
     */
    void setWeatherInfo()
    {
        try
        {
            String pm10GradeFonder = "", pm25GradeFonder="red";
            String color_pm10="",color_pm25="";
            int  pm10Grade = Weather.pm10Grade;
            int pm25Grade = Weather.pm25Grade;
            int  pm10Value = Weather.pm10Value;
            int pm25Value = Weather.pm25Value;

            AlarmUtil.l_log("AlarmActivityAir::setWeatherInfo pm10Grade="+pm10Grade);
            AlarmUtil.l_log("AlarmActivityAir::setWeatherInfo pm25Grade="+pm25Grade);
            AlarmUtil.l_log("AlarmActivityAir::setWeatherInfo pm10Value="+pm10Value);
            AlarmUtil.l_log("AlarmActivityAir::setWeatherInfo pm25Value="+pm25Value);


            switch (pm10Grade) {
                case 1:
                    color_pm10 = "#2db317";
                    pm10GradeFonder = "green";
                    break;
                case 2:
                    color_pm10 = "#22a4ff";
                    pm10GradeFonder = "blue";
                    break;
                case 3:
                    color_pm10 = "#ff9600";
                    pm10GradeFonder = "orange";
                    break;
                case 4:
                    color_pm10 = "#ff0000";
                    pm10GradeFonder = "red";
                    break;
                default:
                    break;
            }

            switch (pm25Grade) {
                case 1:
                    color_pm25 = "#2db317";
                    pm25GradeFonder = "green";
                    break;
                case 2:
                    color_pm25 = "#22a4ff";
                    pm25GradeFonder = "blue";
                    break;
                case 3:
                    color_pm25 = "#ff9600";
                    pm25GradeFonder = "orange";
                    break;
                case 4:
                    color_pm25 = "#ff0000";
                    pm25GradeFonder = "red";
                    break;
                default:
                    pm25GradeFonder = "";
            }

            AlarmUtil.l_log("AlarmActivityAir::setWeatherInfo pm10GradeFonder="+pm10GradeFonder);
            AlarmUtil.l_log("AlarmActivityAir::setWeatherInfo pm25GradeFonder="+pm25GradeFonder);

            AssetManager assetManager = getResources().getAssets();
            // Data counts as present when pm10Grade is above -1; the PM2.5 half is drawn under the
            // same test, without a check of its own.
            if (pm10Grade > -1)
            {
                InputStream istr = assetManager.open("www/img/weather/dust/" + pm10GradeFonder + "/fine_dust_icon.png", AssetManager.ACCESS_BUFFER);
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                // Each asset stream is closed right after decoding, since the bitmap no longer
                // needs it.
                istr.close();
                weath_icon_image_left.setImageBitmap(bitmap);
                weath_icon_text_left.setText("미세");
                weath_icon_text_left.setTextColor(Color.parseColor(color_pm10));

                // Value is shown as an integer followed by the literal unit text, e.g. 35 becomes
                // "35µg/m3".
                weath_icon_text_value_left.setText(Integer.toString(pm10Value)+"µg/m3");
                weath_icon_text_value_left.setTextColor(Color.parseColor(color_pm10));

                istr =  assetManager.open("www/img/weather/dust/" +pm25GradeFonder + "/ultrafine_dust_icon.png", AssetManager.ACCESS_BUFFER);
                Bitmap bitmap1 = BitmapFactory.decodeStream(istr);
                istr.close();
                weath_icon_image_right.setImageBitmap(bitmap1);
                weath_icon_text_right.setText("초미세");
                weath_icon_text_right.setTextColor(Color.parseColor(color_pm25));
                weath_icon_text_value_right.setText(Integer.toString(pm25Value)+"µg/m3");
                weath_icon_text_value_right.setTextColor(Color.parseColor(color_pm25));
                // Shown only after both icons and all four texts are set, so a failure above
                // leaves the panel hidden.
                c_weather_box.setVisibility(View.VISIBLE);

                AlarmUtil.l_log("AlarmActivityAir::setWeatherInfo end");
            }
            else
            {
                AlarmUtil.file_log(_content, "AlarmActivityAir::setWeatherInfo() no weather data");
            }
        }
        catch (Exception error)
        {
            AlarmUtil.file_log(_content, "AlarmActivityAir::setWeatherInfo() bg_bitmap load fail");
        }
    }

    /**
     * Loads the alarm named by the intent's t_id and p_id extras, applies its volume, radio and
     * vibration settings, and rebuilds alarm_sound_list for the current time. It returns true only
     * after rebuilding. It returns false, changing nothing, when the intent's id equals the loaded
     * t_id (both 0 when the extra is missing on the first call), when getAlarmData gives null, or
     * after logging any exception.
     */
    boolean alarm_read_info()
    {
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        AssetManager assetManager = getResources().getAssets();
        try
        {
            int _t_id = 0;

            if (b != null) {
                Object object = b.get("t_id");
                if(object != null)
                    _t_id = Integer.parseInt(object.toString());
                object = b.get("p_id");

                if(object != null)
                    p_id = Integer.parseInt(object.toString());
            }

            AlarmUtil.file_log(_content, "AlarmActivityTime::alarm_read_info() _t_id="+_t_id+",t_id=" + t_id + ", p_id=" + p_id);
            if (_t_id != t_id) {
                AlarmUtil.l_log("AlarmActivityTime::alarm_read_info() alarm_speaker="+alarm_speaker);
                // Sound and volume from an earlier alarm are stopped and restored before the new
                // alarm's values are applied.
                stop_sound();
                t_id = _t_id;
                AlarmUtil.file_log(_content, "AlarmActivityTime::alarm_read_info() _t_id=" + _t_id + " t_id=" + t_id);
                AlarmUtil.getAlarmGroupData(this, p_id);
                JSONArray time_data = AlarmUtil.getAlarmData(this, t_id);

                if (time_data != null) {
                    int data_length = time_data.length();
                    // Only the first entry of the alarm data is used; an empty array makes get(0)
                    // throw JSONException, which is logged and gives false.
                    JSONObject data = (JSONObject) time_data.get(0);
                    AlarmUtil.file_log(_content, "AlarmActivityTime::alarm_read_info() c_data=" + data.toString());
                    alarm_type = data.getInt("type");
                    String lang_code = data.getString("lang_nat");
                    String voice_code = data.getString("voice_code");
                    // lang_code becomes "lang_nat/voice_code/", the prefix of every voice path
                    // built below.
                    lang_code += "/" + voice_code + "/";
                    m_folder = lang_code;
                    // The volume is kept as a string in the data and parsed to float; a
                    // non-numeric value throws and the method returns false.
                    volume = Float.parseFloat(data.getString("volume"));
                    // The flag is read from "vibrate", or from "vibate" when that key is absent;
                    // if neither key exists getInt throws.
                    vibate = data.has("vibrate") ? data.getInt("vibrate") : data.getInt("vibate");
                    AlarmUtil.file_log(_content, "AlarmActivityTime::alarm_read_info()) volume="+volume+",vibate="+vibate);
                    vibate_value = vibate == 1;
                    // radioVolnum 0 and the raised volume here are undone in stop_sound.
                    AlarmUtil.radioVolnum(_content, 0);
                    AlarmUtil.sound_volume_up_by_type(_content, alarm_speaker,volume);

                    AlarmUtil.l_log("AlarmActivityTime::alarm_read_info()) vibate_value="+vibate_value);
                    AlarmUtil.l_log("AlarmActivityTime::alarm_read_info()) c_icon="+c_icon);
                    int hour = 0;
                    int min = 0;
                    // The announced time is the device's local time when this runs.
                    Date now_time = new Date();
                    hour = now_time.getHours();
                    min = now_time.getMinutes();
                    alarm_sound_list.clear();
                    AlarmUtil.l_log("AlarmActivityTime::alarm_read_info min="+min);
                    // The voice list for key str_900_018 is a token sequence: "[time]" and "[apm]"
                    // are expanded from the current time, and every other token is taken as a path
                    // under lang_code.
                    String[] str_list = AlarmUtil.getVoiceList(_content, "str_900_018");
                    if(str_list != null) {
                        for (int i = 0; i < str_list.length; i++) {
                           String str = str_list[i];
                            AlarmUtil.l_log("NotiService::play_sound_list_before() start str=" + str);
                            // "[time]" adds a 12-hour hour file, then a minute file only when
                            // minutes are nonzero. At 13:05 it adds time/pm_1_h.mp3 and
                            // time/5m.mp3; at 09:00 only time/am_9_h.mp3. At 12:xx, hour % 12
                            // gives pm_0_h.mp3; at 00:xx the file is am_0_h.mp3.
                            if (str.equals("[time]")) {
                                if (hour > 11) {
                                    int pm_hour = hour % 12;
                                    alarm_sound_list.add("mp3@" + lang_code + "time/pm_" + pm_hour + "_h.mp3");

                                } else {
                                    alarm_sound_list.add("mp3@" + lang_code + "time/am_" + hour + "_h.mp3");
                                }

                                if (min > 0) {
                                    alarm_sound_list.add("mp3@" + lang_code + "time/" + min + "m.mp3");
                                }

                            } else if (str.equals("[apm]")) {
                                // "[apm]" picks pm.mp3 from 12:00 onward and am.mp3 before noon.
                                if (hour >= 12) {
                                    alarm_sound_list.add("mp3@" + lang_code + "time/pm.mp3");
                                } else {
                                    alarm_sound_list.add("mp3@" + lang_code + "time/am.mp3");
                                }
                            } else {
                                // Every entry built here has type "mp3", so play_sound_list reads
                                // it from the external documents voice folder.
                                alarm_sound_list.add("mp3@" + lang_code + str);
                            }
                        }
                    }

                    return true;
                }
                else
                {
                    AlarmUtil.file_log(_content, "AlarmActivityTime::alarm_read_info time_data is null");
                }
            }
        }
        catch (JSONException e)
        {
            AlarmUtil.log_stack_trace(_content, "AlarmActivityTime::alarm_read_info()", e.getStackTrace());
        }
        catch (Exception error)
        {
            AlarmUtil.log_stack_trace(_content, "AlarmActivityTime::alarm_read_info()", error.getStackTrace());
        }

        return false;
    }

    /**
     * Advances playback by stage. Stage 0 plays the intro asset, whose completion sets stage 1 and
     * calls this again; stage 1 loads the alarm and starts the time list. Any other stage does
     * nothing here.
     */
    void alarm_run_start()
    {
        AlarmUtil.l_log("AlarmActivityAir::alarm_run_start start item_index="+item_index);

        if(item_index == 0)
        {
            play_soundWWW(_content, "time_mango.mp3");
        }
        else if(item_index == 1)
        {
            // alarm_read_info has to run before the list starts, since it fills alarm_sound_list
            // and sets the volume; its result is not checked, so a false return leaves the list as
            // it was.
            alarm_read_info();
            time_alarm_start();
        }

    }
    /**
     * Built on the first air completion in start_weather to post the second announcement.
     */
    public Handler play_list_handler = null;
    public Runnable playListRunnable = null;

    /**
     * Plays the air announcement once the time list has finished. Its completePlayList advances
     * item_index and, on reaching 2, schedules play_weather_sound2; the other callbacks are empty.
     */
    public void start_weather()
    {
        play_weather_sound(new AlarmUtilCallback()
        {
            @Override
            public void startBGM()
            {

            }

            @Override
            public void completePlayList()
            {
                item_index++;
                AlarmUtil.l_log("AlarmActivityAir::stop_alarm() call_back completeBGM() item_index="+item_index);
                // Only the first air completion reaches 2, and play_weather_sound2's callback
                // does not advance the stage. The announcement therefore plays at most twice.
                if(item_index == 2)
                {
                    play_list_handler = new Handler();
                    playListRunnable = new Runnable() {
                        @Override
                        public void run()
                        {
                            if(!bCloseClick)
                            {
                                play_weather_sound2();
                            }
                        }
                    };
                    // The replay waits 3000 ms after the first announcement ends.
                    play_list_handler.postDelayed(playListRunnable,3000);
                }

            }

            @Override
            public void completeBGM()
            {

            }

            @Override
            public void error()
            {

            }
        });

    }

    /**
     * With fine-location permission the air reading is played through AlarmUtil. Without it a
     * single fixed clip is played through play_sound with the same callback.
     */
    void play_weather_sound(AlarmUtilCallback call_back)
    {
        if (ContextCompat.checkSelfPermission(_content, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
        {
            if(!AlarmUtil.playAirSoundList(_content,alarm_speaker,call_back))
            {
                AlarmUtil.l_log("AlarmActivityAir::setWeatherInfo end");
            }
        }
        else
        {
            AlarmUtil.l_log("AlarmActivityAir::stop_alarm() str_20_0272 play");
            // The fallback path lies under m_folder, so it depends on alarm_read_info having
            // loaded the alarm. It has no "CUS_" marker, so play_sound reads it from the documents
            // voice folder.
            play_sound(_content, m_folder + "str/str_20_0272.mp3", call_back);
        }

    }

    /**
     * Replay of the air announcement whose callback only logs, so the chain ends here.
     */
    public void play_weather_sound2()
    {
        play_weather_sound(new AlarmUtilCallback()
        {
            @Override
            public void startBGM()
            {

            }

            @Override
            public void completePlayList()
            {
                AlarmUtil.l_log("AlarmActivityAir::stop_alarm() call_back completeBGM()");
            }

            @Override
            public void completeBGM()
            {

            }

            @Override
            public void error()
            {

            }
        });
    }

    /**
     * Starts the list from its first clip; with an empty list nothing plays and start_weather is
     * not reached from here.
     */
    void time_alarm_start()
    {
        sound_index = 0;

        if(alarm_sound_list.size() > 0)
            play_sound_list();
        AlarmUtil.l_log("AlarmActivityTime::alarm_run_start() end");
    }

    /**
     * Plays alarm_sound_list[sound_index]. Its completion listener calls this method again for the
     * next index, and after the last clip it starts the air announcement.
     */
    public void play_sound_list()
    {
        AlarmUtil.file_log(_content, "AlarmActivityTime::play_sound_list() start sound_index=" + sound_index);
        int list_size = alarm_sound_list != null ? alarm_sound_list.size() : 0;
        // An empty or null list makes this a no-op.
        if(list_size == 0)return;
        String _str = alarm_sound_list.get(sound_index);
        AlarmUtil.l_log("AlarmActivityTime::play_sound_list() _str="+_str);
        if (_str != null)
        {
            // Entries split at "@": "mp3@lang/voice/time/am_9_h.mp3" gives type "mp3" and filename
            // "lang/voice/time/am_9_h.mp3".
            String[] islands = _str.split("@");
            String type = islands[0];
            String filename = islands[1];
            AlarmUtil.file_log(_content, "AlarmActivityTime::play_sound_list() type="+type+",filename="+filename);
            // A player left over from an earlier clip is released before its replacement is built.
            if (list_Player != null)
            {
                list_Player.release();
                list_Player = null;
            }

            list_Player = new MediaPlayer();

            if(alarm_speaker == 1)
                list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
            else
                list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // "CUS" entries are read from the external alarms folder under TimeMango and "mp3"
            // entries from the external documents voice folder; when the source can't be set, both
            // fall back to the bundled www/sound/loading.mp3 asset.
            if (type.equals("CUS"))
            {
                try
                {
                    final String url = getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString() + "/" + filename;
                    list_Player.setDataSource(url);
                    list_Player.setLooping(false);
                }
                catch (IOException error)
                {
                    AlarmUtil.log_stack_trace(_content, "AlarmActivityTime::play_sound_list()", error.getStackTrace());
                    AssetManager assetManager = _content.getResources().getAssets();
                    try {
                        // The asset is passed as a file descriptor with its offset and length
                        // because it sits inside the package file; the descriptor can be closed
                        // once setDataSource has returned.
                        AssetFileDescriptor descriptor = assetManager.openFd("www/sound/loading.mp3");
                        list_Player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        list_Player.setLooping(false);
                    } catch (Exception e)
                    {
                        AlarmUtil.log_stack_trace(_content, "AlarmActivityTime::play_sound_list() read mp3 error ", e.getStackTrace());
                        // If the fallback also fails, no completion listener is attached. The
                        // remaining clips and the air announcement never start.
                        return;
                    }
                }
            }
            else if (type.equals("mp3"))
            {
                try
                {
                    final String url = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString() + "/" + filename;
                    list_Player.setDataSource(url);
                    list_Player.setLooping(false);
                }
                catch (Exception error)
                {
                    AlarmUtil.log_stack_trace(_content, "AlarmActivityTime::play_sound_list()", error.getStackTrace());
                    AssetManager assetManager = _content.getResources().getAssets();
                    try {
                        AssetFileDescriptor descriptor = assetManager.openFd("www/sound/loading.mp3");
                        list_Player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        list_Player.setLooping(false);
                    } catch (Exception e)
                    {
                        AlarmUtil.log_stack_trace(_content, "AlarmActivityTime::play_sound_list() read mp3 error ", e.getStackTrace());
                        return;
                    }
                }
            }
        }
        AlarmUtil.l_log("AlarmActivityTime::play_sound_list() step 1");
        // The clip starts only while isFinish is false, so a clip whose preparation ends after the
        // alarm has closed stays silent.
        list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer player)
            {
                AlarmUtil.file_log(_content, "AlarmActivityTime::play_sound_list() onPrepared()");
                if (isFinish == false)
                {
                    if(list_Player != null)
                    {
                        list_Player.start();
                    }
                    else
                    {
                        AlarmUtil.file_log(_content, "AlarmActivityTime::play_sound_list() onPrepared() mp is null");
                    }
                }
                AlarmUtil.file_log(_content, "AlarmActivityTime::play_sound_list() onPrepared() end");
            }
        });
        // Releases this clip's player and advances sound_index, then plays the next entry while
        // one remains. Each clip starts from this listener, so a long list does not nest calls on
        // the stack.
        list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                AlarmUtil.file_log(_content, "AlarmActivityTime::play_sound_list() onCompletion() start");
                list_Player.release();
                list_Player = null;
                int listLength = alarm_sound_list.size();
                sound_index++;
                AlarmUtil.file_log(_content, "AlarmActivityTime::play_sound_list() onCompletion() size<index["+listLength+"<"+sound_index+"]");
                if (listLength > sound_index)
                {
                    play_sound_list();
                }
                else
                {
                    AlarmUtil.file_log(_content, "AlarmActivityTime::play_sound_list() onCompletion() end");

                    // The last clip has finished, so the air announcement follows.
                    start_weather();
                }
                AlarmUtil.file_log(_content, "AlarmActivityTime::play_sound_list() onCompletion() logic end");

            }
        });
        // prepareAsync returns at once and playback begins in onPrepared, which is why both
        // listeners are set before this call.
        list_Player.prepareAsync();
    }

    /**
     * Plays one clip on mediaPlayer. A url containing "CUS_" is read from the external alarms
     * TimeMango folder, any other from the documents voice folder, with loading.mp3 as the asset
     * fallback. When a callback is given, completion stops vibration and calls completePlayList;
     * with none, it advances the stage the way play_soundWWW does.
     */
    void play_sound(Context context,String url, AlarmUtilCallback call_back)
    {

        if (url != null)
        {
            if (mediaPlayer != null)
            {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            if(alarm_speaker == 1)
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            else
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if (url.contains("CUS_"))
            {
                try
                {
                    String sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString() + "/" + url;
                    AlarmUtil.l_log("onCreate play_sound() sound_url="+sound_url);
                    mediaPlayer.setDataSource(sound_url);
                    mediaPlayer.setLooping(false);
                }
                catch (IOException error)
                {
                    AlarmUtil.l_log("onCreate play_sound() error");
                    AssetManager assetManager = context.getResources().getAssets();
                    try {
                        AssetFileDescriptor descriptor = assetManager.openFd("www/sound/loading.mp3");
                        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        mediaPlayer.setLooping(false);
                    } catch (Exception e)
                    {
                        AlarmUtil.log_stack_trace(context, "AlarmActivity1::play_sound_list() read mp3 error ", e.getStackTrace());
                        return;
                    }
                }
            }
            else
            {
                try
                {
                    String sound_url = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString() + "/" + url;
                    mediaPlayer.setDataSource(sound_url);
                    mediaPlayer.setLooping(false);
                }
                catch (Exception error)
                {
                    AssetManager assetManager = context.getResources().getAssets();
                    try {
                        AssetFileDescriptor descriptor = assetManager.openFd("www/sound/loading.mp3");
                        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        mediaPlayer.setLooping(false);
                    } catch (Exception e)
                    {
                        AlarmUtil.log_stack_trace(context, "AlarmActivity1::play_sound_list() read mp3 error ", e.getStackTrace());
                        return;
                    }
                }
            }
        }
        if (mediaPlayer != null)
        {
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer player)
                {
                    AlarmUtil.l_log("onPrepared()");
                    // Vibration starts with the clip when the alarm enables it and is stopped in
                    // the completion listener.
                    mediaPlayer.start();
                    if (vibate_value) {
                        AlarmUtil.vibrate_play(_content);
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    AlarmUtil.l_log("onCompletion()");
                    mediaPlayer.release();
                    mediaPlayer = null;
                    if (call_back != null)
                    {
                        if (vibate_value)
                        {
                            AlarmUtil.vibrate_stop(_content);
                        }
                        call_back.completePlayList();
                    }
                    else
                    {
                        if (bRun)
                        {
                            if (vibate_value)
                            {
                                AlarmUtil.vibrate_stop(_content);
                            }

                            // Without a callback, completion moves stage 0 to 1 and re-enters
                            // alarm_run_start; at any other stage only the increment happens.
                            item_index++;
                            if (item_index == 1)
                            {
                                alarm_run_start();
                            }
                        }
                    }
                }
            });
            mediaPlayer.prepareAsync();
        }
    }

    /**
     * Plays a bundled asset from www/sound/ on mediaPlayer; onCreate's poll uses it for the stage
     * 0 intro. If the asset can't be opened it returns before any listener is set, so the stage
     * does not advance.
     */
    void play_soundWWW(Context context, String url)
    {
        if (url != null)
        {
            if (mediaPlayer != null)
            {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            if(alarm_speaker == 1)
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            else
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


            AssetManager assetManager = context.getResources().getAssets();
            try
            {
                AssetFileDescriptor descriptor = assetManager.openFd("www/sound/" + url);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                mediaPlayer.setLooping(false);
            }
            catch (Exception e)
            {
                return;
            }
        }
        if (mediaPlayer != null)
        {
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer player)
                {
                    AlarmUtil.l_log("onPrepared()");
                    mediaPlayer.start();
                    if (vibate_value) {
                        AlarmUtil.vibrate_play(_content);
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    AlarmUtil.l_log("onCompletion()");
                    mediaPlayer.release();
                    mediaPlayer = null;
                    if (bRun)
                    {
                        if (vibate_value)
                        {
                            AlarmUtil.vibrate_stop(_content);
                        }

                        // The end of the intro moves item_index from 0 to 1 and calls
                        // alarm_run_start, which loads the alarm and starts the time list.
                        item_index++;
                        if (item_index == 1)
                        {
                            alarm_run_start();
                        }
                    }

                }
            });
            mediaPlayer.prepareAsync();
        }
    }

    public void onResume()
    {
        AlarmUtil.l_log("AlarmActivityAir::onResume()");
        super.onResume();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AlarmUtil.l_log("AlarmActivityAir::onStop()");
    }

    @Override
    public void onRestart()
    {
        AlarmUtil.l_log("AlarmActivityAir::onRestart()");
        super.onRestart();
    }

    @Override
    public void onBackPressed()
    {
        // 뒤로가기 버튼을 막음
    }

    /**
     * When the activity is destroyed before the button or the timeout has ended the alarm, it
     * reports code 2 and runs stop_alarm, so sound, vibration and volume are restored.
     */
    public void onDestroy()
    {
        AlarmUtil.file_log(_content, "AlarmActivityAir::onDestroy()");

        if (isFinish == false)
        {
            AlarmUtil.sendGPS(_content, t_id, 2, null);
            stop_alarm();
        }

        super.onDestroy();
        // Paired with the registerReceiver call in onCreate.
        unregisterReceiver(myReceiver);
    }
}

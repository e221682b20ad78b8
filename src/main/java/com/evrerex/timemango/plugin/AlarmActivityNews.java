/*
 * Shows a full-screen alarm over the lock screen that speaks the current time from voice clips and
 * then plays or lists news headlines, alongside a native ad. onCreate binds views by resource name
 * and sets up the ad. Each onResume calls alarm_read_info, which loads the alarm, builds
 * alarm_sound_list and starts a clock thread; alarm_run_start then arms a 60-second timeout and
 * plays a chime that hands off to the clip chain in play_sound_list, which ends in play_news. The
 * shared isFinish flag is set by every closing path and is checked by the timeout task, the clock
 * thread and the media callbacks so they stop acting once the screen is closing.
 */
package com.evrerex.timemango.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AudienceNetworkAds;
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

/**
 * Fields are shared by the UI thread, the Timer thread behind type_0_handler and the clock thread
 * started in alarm_read_info.
 */
public class AlarmActivityNews extends Activity
{
    TextView n_title_view;
    TextView c_title_view;
    TextView c_time_view;
    TextView c_text_view;
    TextView n_time_view;
    TextView l_time_view;
    ImageView c_icon_view;
    ImageView c_ani_view;
    ImageView n_icon_view;
    ImageView l_icon_view;
    Button close_btn;
    Button left_news_btn;
    Button right_news_btn;
    JSONObject _l_time;
    Timer time_timer;
    TimerTask tt;
    TextView cur_time;
    LinearLayout doning_alarm_list;
    RelativeLayout c_screen_view;
    RelativeLayout ad_main_view;
    RelativeLayout doning_alarm_list_box;
    Animation animation;
    private Context _content;
    /**
     * Layouts and view ids are resolved by name in this package through getIdentifier, not through
     * this package's own R class.
     */
    private String package_name = "com.evsatix.timemango2";
    RelativeLayout remind_icon_back;


    /**
     * Group id taken from the intent; view_doing_work also uses it to leave this alarm's own group
     * out of the list of other ringing alarms.
     */
    int p_id = 0;
    /**
     * Id of the alarm on screen. It starts at 0, so an intent without a t_id extra never counts as
     * a new alarm in alarm_read_info.
     */
    int t_id = 0;

    /**
     * Target volume parsed from the alarm's "volume" string and passed to
     * AlarmUtil.sound_volume_up_by_type.
     */
    float volume = 0;
    /**
     * When 1, the chime, the spoken time and spoken news play. Any other value skips the audio,
     * and news titles are only shown on screen.
     */
    int volume_flag = 1;
    /**
     * Raw vibrate setting from the alarm data; only the value 1 turns vibrate_value on.
     */
    int vibrate = 0;
    boolean vibrate_value = false;

    TimerTask myRunnable;

    boolean isOldData = false;

    int alarm_type = 0;
    int time_value = 0;

    /**
     * Set to true by every closing path (close button, timeout, delay). The timeout task, the
     * clock thread, onPrepared, click_close and onDestroy check it so they don't act again.
     */
    boolean isFinish = false;
    boolean bLastAlarm = false;

    int type_1_count = 2;

    boolean isRead = false;

    /**
     * Clip queue whose entries are "type@path", with type "mp3" or "CUS". alarm_read_info fills
     * it, play_sound_list plays it in order, and stop_sound clears it.
     */
    ArrayList<String> alarm_sound_list = new ArrayList<>();

    /**
     * Timer that holds the 60-second timeout scheduled in alarm_run_start; stop_sound cancels it.
     */
    Timer type_0_handler;

    /**
     * Player for the clip currently in the queue. It is released and set to null before each new
     * clip, on completion and in stop_sound.
     */
    MediaPlayer list_Player = null;
    MediaPlayer list_Player0 = null;

    /**
     * Position in alarm_sound_list of the clip now playing; _alarm_run_start resets it to 0 and
     * onCompletion advances it.
     */
    int sound_index = 0;
    int sound_list_count = 2;

    public Handler play_list_handler = null;
    public Runnable playListRunnable = null;

    /**
     * Frame animation taken from c_ani_view's background in onCreate; it runs only while the
     * window has focus.
     */
    private AnimationDrawable frameAnimation;
    private MusicIntentReceiver myReceiver;

    int preview = 0;
    /**
     * 1 routes audio to the alarm stream; any other value uses the music stream.
     */
    int alarm_speaker = 1;
    boolean isSnoozeRun = false;

    int sz_minute = 0;
    int sz_count = 0;
    int isSnooze = 0;

    /**
     * Set once the voice queue has finished and news has started, so stop_alarm does not start
     * news a second time.
     */
    boolean isNewsPlay = false;
    Timer news_play_time_timer;
    TimerTask news_play_tt;
    RelativeLayout next_icon_back;

    int news_index = 0;
    String mAlarmNote;
    int time_out_count = 0;

    /**
     * Read from settings in onCreate; when true, onReadNews writes each headline into
     * c_title_view.
     */
    boolean g_natived_view_ad = true;
    TMAlarmNativeAd notice_ad = new TMAlarmNativeAd();

    // OnWindowFocusChanged
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Starting on gain and stopping on loss of focus keeps the frame animation from running
        // while the window is covered.
        if (hasFocus) {
            if (frameAnimation != null)
                frameAnimation.start();
        } else {
            if (frameAnimation != null)
                frameAnimation.stop();
        }
    }

    /**
     * Hands the alarm over to the DelayAlarm screen with the current t_id and p_id, then closes
     * this screen. It stops the sound without starting news, unlike stop_alarm.
     */
    void  call_delay_alarm()
    {
        // Set before anything else so a pending timeout or a clip that finishes preparing during
        // the handoff does nothing.
        isFinish = true;
        AlarmUtil.file_log(_content, "AlarmActivityNews::call_delay_alarm() alarm out by touch");

        // sound stop
        stop_sound(false);

        Intent _intent = new Intent(_content, DelayAlarm.class);
        _intent.putExtra("id", t_id);
        _intent.putExtra("p_id", p_id);
        // The DelayAlarm screen is started as a new task.
        _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _content.startActivity(_intent);

        finish();
    }

    /**
     * The isFinish guard makes a second tap, or a tap after the timeout has fired, do nothing.
     */
    void click_close()
    {
        if(!isFinish){

            if(sz_count > 0) {
                isSnoozeRun = false;
            }


            isFinish = true;
            AlarmUtil.file_log(_content, "AlarmActivityNews::alarm out by touch");
            // stop_alarm runs before finish() so news playback and the MainActivity launch are set
            // up while this screen still exists.
            stop_alarm();
            finish();
        }
    }

    /**
     * Stops all audio activity owned by this screen: every timer and task, the pending handler
     * callback, both players and vibration. After it runs, the queue is empty, so a later
     * play_sound_list call returns at once.
     */
    public void stop_sound(boolean bVib)
    {
        //sound stop
        AlarmUtil.file_log(_content, "AlarmActivityNews::stop_sound() start");

        if(time_timer != null) time_timer.cancel();

        if(tt != null) tt.cancel();

        // Cancelling the timeout here also covers alarm_read_info, which calls stop_sound before
        // it loads a new alarm, so the previous alarm's timeout cannot close the new one.
        if(type_0_handler != null) type_0_handler.cancel();

        if(news_play_time_timer != null) news_play_time_timer.cancel();

        if(news_play_tt != null) news_play_tt.cancel();

        if (play_list_handler != null && playListRunnable != null){
            play_list_handler.removeCallbacks(playListRunnable);
        }

        // playlist 중지
        if(list_Player != null) {
            list_Player.release();
            list_Player = null;
        }

        if(list_Player0 != null) {
            list_Player0.release();
            list_Player0 = null;
        }

        // Emptying the queue ends the clip chain, because play_sound_list returns when the list
        // size is 0.
        alarm_sound_list.clear();

        AlarmUtil.vibrate_stop(_content);

        AlarmUtil.file_log(_content, "AlarmActivityNews::stop_sound() end");
    }

    /**
     * Closes the alarm part of the screen. It silences everything, then starts news when news has
     * not begun and sound is enabled, and finally brings MainActivity up if it is not already
     * running.
     */
    public void stop_alarm()
    {
        AlarmUtil.file_log(_content, "AlarmActivityNews::stop_alarm() isOldData="+isOldData+",alarm_type="+alarm_type);

        stop_sound(true);

        // isNewsPlay is true once the voice queue has already reached play_news, so news is not
        // restarted on close.
        if(!isNewsPlay) {
            //new News Play
            if(volume_flag == 1)
                play_news();
        }

        if(!AlarmUtil.checkMainActivity(_content, "com.evsatix.timemango2.MainActivity")) {
            AlarmUtil.file_log(_content, "AlarmActivityNews::stop_alarm() call MainActivity");
            Intent _intent = new Intent(_content, MainActivity.class);
            _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _content.startActivity(_intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFinish = false;
        _content = this;

        AlarmUtil.file_log(this, "AlarmActivityNews::onCreate()  start");

        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);



        // activity will appear on top of lockscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        AudienceNetworkAds.initialize(this);
        // Headset state is stored once per screen creation in a static field of AlarmUtil.
        AlarmUtil.isHeadSet = AlarmUtil.headsetCheck(_content);

        // getIdentifier returns 0 when a name is not found in package_name.
        int view_id = getResources().getIdentifier("activity_alarm_news", "layout", package_name);
        int ani_id = getResources().getIdentifier("alarm_ani_list", "layout", package_name);
        int id_0 = getResources().getIdentifier("icon_image", "id", package_name);
        int id_1 = getResources().getIdentifier("icon_txt", "id", package_name);
        int id_2 = getResources().getIdentifier("news_title", "id", package_name);
        int id_3 = getResources().getIdentifier("ani_imageView", "id", package_name);
        int id_4 = getResources().getIdentifier("close_btn", "id", package_name);
        int id_5 = getResources().getIdentifier("left_news_btn", "id", package_name);
        int id_6 = getResources().getIdentifier("right_news_btn", "id", package_name);
        getResources().getIdentifier("delay_time_btn", "id", package_name);
        getResources().getIdentifier("adView", "id", package_name);
        getResources().getIdentifier("adView_test", "id", package_name);
        int id_10 = getResources().getIdentifier("RelativeLayout01", "id", package_name);
        int id_11 = getResources().getIdentifier("doning_alarm_list", "id", package_name);
        int id_12 = getResources().getIdentifier("doning_alarm_list_box", "id", package_name);
        int id_13 = getResources().getIdentifier("ad_main_view", "id", package_name);
        int id_15 = getResources().getIdentifier("cur_time", "id", package_name);



        AlarmUtil.l_log("AlarmActivityNews::onCreate view_id="+view_id);

        setContentView(view_id);

        AlarmUtil.l_log("AlarmActivityNews::onCreate step 1");


        AlarmUtil.l_log("AlarmActivityNews::onCreate step 2");

        doning_alarm_list = (LinearLayout) findViewById(id_11);
        doning_alarm_list_box = (RelativeLayout) findViewById(id_12);

        c_title_view = (TextView) findViewById(id_1);
        c_time_view = (TextView) findViewById(id_2);
        c_icon_view = (ImageView) findViewById(id_0);
        c_ani_view = (ImageView) findViewById(id_3);

        close_btn = (Button) findViewById(id_4);
        left_news_btn = (Button) findViewById(id_5);
        right_news_btn = (Button) findViewById(id_6);


        c_screen_view = (RelativeLayout)findViewById(id_10);
        cur_time = (TextView)findViewById(id_15);




        ad_main_view = (RelativeLayout) findViewById(id_13);

        c_ani_view.setBackgroundResource(ani_id);
        // The background is cast to AnimationDrawable; onWindowFocusChanged starts and stops it.
        frameAnimation = (AnimationDrawable) c_ani_view.getBackground();

        AlarmUtil.l_log("AlarmActivityNews::onCreate step 2");

        // Resetting to 0 makes the first alarm_read_info treat any nonzero t_id extra as a new
        // alarm.
        t_id = 0;

        // Icon and animation stay hidden until alarm_read_info finds an icon or the ad reports an
        // error.
        c_icon_view.setVisibility(View.GONE);
        c_ani_view.setVisibility(View.GONE);

        // Boolean.valueOf gives false for null or any text other than "true" (case-insensitive),
        // so a missing setting turns headline display off.
        g_natived_view_ad = Boolean.valueOf(AlarmUtil.readSetting(_content, "g_natived_view_ad"));


        // Tapping the ad silences the alarm; a loaded ad takes the place of the icon area, and a
        // failed ad shows the icon and animation instead.
        notice_ad.callback = new AdClickCallback() {
            @Override
            public void onClick() {
                stop_sound(true);
            }

            @Override
            public void onLoaded() {
                c_icon_view.setVisibility(View.GONE);
                c_ani_view.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                c_icon_view.setVisibility(View.VISIBLE);
                c_ani_view.setVisibility(View.VISIBLE);
            }
        };

        boolean bTest = AlarmUtil.getAdTestValue(this);
        notice_ad.init(bTest, AlarmUtil.LOG_TAG, this, getResources(), getResources().getIdentifier("ad_layout_big", "layout", package_name), ad_main_view, false);

        // Clears earlier news before alarm_read_info asks NewsRead for the alarm's category.
        NewsRead.clearNews(_content);

        AlarmUtil.l_log("AlarmActivityNews::onCreate end");
    }

    /**
     * With back ignored, the screen closes only through the close button, the timeout, the delay
     * handoff or system destruction.
     */
    @Override public void onBackPressed() {
        // do nothing. (ignore default back button event)
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the next onResume read the new extras; alarm_read_info restarts the
        // alarm only if the new t_id differs.
        setIntent(intent);

        AlarmUtil.file_log(_content, "AlarmActivityNews::onNewIntent");
    }

    /**
     * Loads the alarm named by the intent extras and prepares the screen and the spoken-time list.
     * Returns true only when the extra t_id differs from the current t_id and its data loads. A
     * repeat resume with the same id, a missing id (equal to the initial 0) or any exception
     * returns false, so onResume starts nothing; an exception also closes the screen.
     */
    boolean alarm_read_info()
    {
        // Extras are read with toString and then parseInt, so both int and string extras work. A
        // non-numeric value throws and is caught below, which closes the screen.
        Bundle extras = getIntent().getExtras();

        AssetManager amanager=getResources().getAssets();

        try {
            String str="";
            int _t_id = 0;

            if( extras !=null )
            {
                if ( extras.get("t_id") != null )
                    _t_id = Integer.parseInt(extras.get("t_id").toString());

                if ( extras.get("p_id") != null )
                    p_id = Integer.parseInt(extras.get("p_id").toString());

                if ( extras.get("preview") != null )
                    preview = Integer.parseInt(extras.get("preview").toString());

                if ( extras.get("snooze") != null )
                    isSnooze = Integer.parseInt(extras.get("snooze").toString());
            }


            AlarmUtil.file_log(_content, "AlarmActivityNews::alarm_read_info() _t_id="+_t_id+",t_id="+t_id+", p_id="+p_id);

            // 기존 등록과 비교해서 ...
            if(_t_id != t_id) {
                alarm_speaker = AlarmUtil.getAlarmSound(_content);
                AlarmUtil.l_log("AlarmActivityNews::alarm_read_info() alarm_speaker="+alarm_speaker);

                // The previous alarm's timers, players and queue are cleared before the new queue
                // is built.
                stop_sound(false);

                type_1_count = 2;
                bLastAlarm = false;

                t_id = _t_id;
                AlarmUtil.file_log(_content, "AlarmActivityNews::alarm_read_info() _t_id="+_t_id+" t_id="+t_id);

                AlarmUtil.getAlarmGroupData(this, p_id);

                JSONArray time_data = AlarmUtil.getAlarmData(this, t_id);
                String nic = "";

                if (time_data != null) {
                    int len = time_data.length();
                    AlarmUtil.file_log(_content, "AlarmActivityNews::alarm_read_info() len=" + len);

                    // Only the first entry is used; an empty array throws JSONException, which
                    // closes the screen.
                    JSONObject c_data = (JSONObject) time_data.get(0);
                    AlarmUtil.file_log(_content, "AlarmActivityNews::alarm_read_info() c_data=" + c_data.toString());

                    // bgm_data holds the news category. It is passed to NewsRead and picks the
                    // caption, and an unrecognised category leaves the caption empty.
                    nic = c_data.getString("bgm_data");

                    NewsRead.getNews(_content, nic);
                    // The static NewsRead.newsCallBack is pointed at this screen's callback, so
                    // headline and start events update these views.
                    NewsRead.newsCallBack = news_call_back;


                    String txt = "";
                    switch (nic) {
                        case "HEADLINE":
                            txt = AlarmUtil.getWorldValue(_content, "wrd_13_0092");
                            break;
                        case "SPORTS":
                            txt = AlarmUtil.getWorldValue(_content, "wrd_13_0093");
                            break;
                        case "BUSINESS":
                            txt = AlarmUtil.getWorldValue(_content, "wrd_13_0094");
                            break;
                        case "ENTERTAINMENT":
                            txt = AlarmUtil.getWorldValue(_content, "wrd_13_0095");
                            break;
                        case "LOCATION":
                            txt = AlarmUtil.getWorldValue(_content, "wrd_13_0096");
                            break;
                        case "WORLD":
                            txt = AlarmUtil.getWorldValue(_content, "wrd_13_0103");
                            break;
                        case "ITNEWS":
                            txt = AlarmUtil.getWorldValue(_content, "wrd_13_0102");
                            break;
                        default:
                            break;
                    }

                    c_time_view.setText(txt);

                    alarm_type = c_data.getInt("type");
                    time_value = c_data.getInt("time_value");

                    String c_icon = null;

                    if(c_data.has("icon"))
                        c_icon = c_data.getString("icon");

                    // Clip folder prefix built from language and voice, for example "en" and "a"
                    // give "en/a/"; every clip path below starts with it.
                    String lang_code = c_data.getString("lang_nat") + "/" + c_data.getString("voice_code") + "/";

                    // A non-numeric volume throws NumberFormatException, which is caught by the
                    // generic handler and closes the screen.
                    volume = Float.parseFloat(c_data.getString("volume"));

                    // If the key is absent, volume_flag keeps its previous value, which is 1 on
                    // first use.
                    if(c_data.has("volume_flag"))
                        volume_flag = c_data.getInt("volume_flag");

                    // The setting is read from "vibrate" and, failing that, from "vibate".
                    if(c_data.has("vibrate"))
                        vibrate = c_data.getInt("vibrate");
                    else if(c_data.has("vibate"))
                        vibrate = c_data.getInt("vibate");

                    AlarmUtil.file_log(_content, "AlarmActivityNews::alarm_read_info()) volume=" + volume + ",vibrate="+vibrate);

                    if (vibrate == 1)
                        vibrate_value = true;
                    else
                        vibrate_value = false;

                    AlarmUtil.l_log("AlarmActivityNews::alarm_read_info()) vibrate_value=" + vibrate_value);

                    AlarmUtil.l_log("AlarmActivityNews::alarm_read_info()) c_icon=" + c_icon);
                    if (c_icon != null) {
                        // The icon comes from the app's assets under the blue icon folder. A
                        // missing file throws IOException, which closes the screen.
                        InputStream _is = amanager.open("www/img/icon/blue/" + c_icon, AssetManager.ACCESS_STREAMING);

                        AlarmUtil.l_log("AlarmActivityNews::alarm_read_info() bg_bitmap load ok");

                        Bitmap bitmap = BitmapFactory.decodeStream(_is);

                        c_icon_view.setImageBitmap(bitmap);

                        _is.close();

                        c_icon_view.setVisibility(View.VISIBLE);
                        c_ani_view.setVisibility(View.VISIBLE);
                    }

                    str = AlarmUtil.getStringValue(_content, "str_900_019");
                    c_title_view.setText(str);

                    Date _cur_date = new Date(); // 현재 날짜

                    int n_hour = _cur_date.getHours();
                    int n_min = _cur_date.getMinutes();

                    // Lists the other alarms set for this same hour and minute beside the current
                    // one.
                    view_doing_work(n_hour, n_min);

                    alarm_sound_list.clear();

                    AlarmUtil.l_log("AlarmActivityNews::alarm_read_info min=" + n_min);

                    // hh
                    String[] voice_data = AlarmUtil.getVoiceList(_content, "str_200_0010");
                    if (voice_data != null) {
                        for (int i = 0; i < voice_data.length; i++) {
                            String k = voice_data[i];

                            AlarmUtil.l_log("NotiService::play_sound_list_before() start str=" + k);

                            if (k.equals("[time]")) {
                                if (n_hour > 11) {
                                    int pm_hour = n_hour % 12;
                                    alarm_sound_list.add("mp3" + "@" + lang_code + "time/pm_" + pm_hour + "" + "_h.mp3");
                                } else
                                    alarm_sound_list.add("mp3" + "@" + lang_code + "time/am_" + n_hour + "" + "_h.mp3");

                                // At minute 0 no minute clip is queued, so only the hour is
                                // spoken.
                                if (n_min > 0) {
                                    alarm_sound_list.add("mp3" + "@" + lang_code + "time/" + n_min + "m.mp3");
                                }
                            } else if (k.equals("[apm]")) {
                                // "[apm]" picks pm.mp3 from hour 12 onward and am.mp3 before that.
                                if (n_hour >= 12) {
                                    alarm_sound_list.add("mp3" + "@" + lang_code + "time/" + "pm.mp3");
                                } else {
                                    alarm_sound_list.add("mp3" + "@" + lang_code + "time/" + "am.mp3");
                                }
                            } else if (k.equals("[ment]")) {
                                alarm_sound_list.add("mp3" + "@" + lang_code + "str/str_900_019.mp3");
                            } else
                                alarm_sound_list.add("mp3" + "@" + lang_code + k);
                        }
                    }

                    // apm & hh
                    String append_str = "";
                    // The 12-hour display maps hours 0 and 12 to 12. For example 00:10 shows the
                    // AM word and 12:10, 13:07 shows the PM word and 01:07, and 12:30 shows the PM
                    // word and 12:30.
                    if (n_hour > 11) {
                        n_hour = n_hour % 12;
                        append_str = AlarmUtil.getWorldValue(_content, "wrd_4_0014");
                    } else
                        append_str = AlarmUtil.getWorldValue(_content, "wrd_4_0013");

                    if (n_hour == 0)
                        n_hour = 12;

                    cur_time.setText(String.format("%s %02d:%02d", append_str, n_hour, n_min));

                    // 현재 시각 표시 갱신 thread
                    Thread gauge_thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Date _cur_date;
                                while (!isFinish) {
                                    // 날짜
                                    _cur_date = new Date(); // 현재 날짜

                                    int n_h = _cur_date.getHours();
                                    int n_m = _cur_date.getMinutes();

                                    String append_str = "";
                                    if (n_h >= 12) {
                                        append_str = AlarmUtil.getWorldValue(_content, "wrd_4_0014");
                                        n_h = n_h % 12;
                                    } else
                                        append_str = AlarmUtil.getWorldValue(_content, "wrd_4_0013");

                                    if (n_h == 0)
                                        n_h = 12;

                                    // views may be changed only on the main thread
                                    final String time_text = String.format("%s %02d:%02d", append_str, n_h, n_m);
                                    // The text is built on this background thread and then posted
                                    // to the UI thread, because views may be changed only on the
                                    // main thread.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            cur_time.setText(time_text);
                                        }
                                    });

                                    AlarmUtil.l_log("AlarmActivityTime::timer()");

                                    Thread.sleep(1000);
                                }
                            } catch (InterruptedException e) {
                                AlarmUtil.file_log(_content, "AlarmActivityTime::error=" + e);
                            }
                        }
                    });

                    gauge_thread.start(); // 시각 표시 스레드 시작.

                    // radio volume control
                    // least 볼륨 down
                    if(volume_flag == 1) {
                        // Radio volume drops to 0 before the alarm stream is raised to the
                        // configured volume, so the two do not play over each other.
                        AlarmUtil.radioVolnum(_content, (float) 0.0);

                        AlarmUtil.sound_volume_up_by_type(_content, alarm_speaker, volume);
                    }


                    // The only true result; all other paths fall through to return false.
                    return true;
                } else {
                    AlarmUtil.file_log(_content, "AlarmActivityNews::alarm_read_info time_data is null");
                    finish();
                }
            }
        }catch(JSONException e)
        {
            AlarmUtil.log_stack_trace(_content, "AlarmActivityNews::alarm_read_info()", e.getStackTrace());
            finish();
        } catch (Exception e) {
            AlarmUtil.log_stack_trace(_content, "AlarmActivityNews::alarm_read_info()", e.getStackTrace());
            finish();
        }
        return false;
    }

    /**
     * Arms a 60000 ms timeout and then plays the "time_mango.mp3" chime, on the alarm stream when
     * alarm_speaker is 1. completeBGM continues into _alarm_run_start. With sound off, it goes
     * straight to _alarm_run_start.
     */
    void alarm_run_start()
    {
        int delay_time = 60000;

        AlarmUtil.file_log(_content, "AlarmActivityNews::_alarm_run_start() start alarm_type=" + alarm_type + ",delay_time="+delay_time);

        myRunnable = new TimerTask(){
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The user may close the screen between the scheduling and the run of this
                        // task; the flag check keeps the timeout from closing a second time.
                        if(isFinish) return;

                        AlarmUtil.file_log(_content, "AlarmActivityNews::alarm time out");

                        //gps 추가
                        AlarmUtil.sendGPS(_content, t_id, 0, null);

                        isFinish = true;
                        stop_alarm();
                        finish();
                    }
                });
            }
        };

        type_0_handler = new Timer();
        // The TimerTask runs on the Timer's own thread and hands its work to the UI thread.
        type_0_handler.schedule(myRunnable, delay_time);

        if(volume_flag == 1) {

            AlarmUtilCallback call_back = new AlarmUtilCallback() {
                @Override
                public void error() {
                }

                @Override
                public void startBGM() {
                }

                @Override
                public void completePlayList() {
                }

                @Override
                public void completeBGM() {
                    AlarmUtil.l_log("AlarmActivityNews::alarm_run_start() call_back completeBGM()");
                    _alarm_run_start();
                }
            };

            if(alarm_speaker == 1)
                AlarmUtil.play_alarm_sound_with_alarm_sound(_content, "time_mango.mp3", call_back);
            else
                AlarmUtil.play_alarm_sound(_content, "time_mango.mp3", call_back);
        }
        else
            _alarm_run_start();
    }

    /**
     * Starts the main alarm content after the chime. With sound on, the voice queue plays from
     * index 0 and then flows into news; with sound off, play_news shows the first headline. It
     * vibrates once if vibration is set.
     */
    void _alarm_run_start(){

        if(volume_flag == 1) {
            sound_index = 0;
            // With an empty voice queue nothing plays here, and news then starts only through
            // stop_alarm on close.
            if (alarm_sound_list.size() > 0) {
                play_sound_list();
            }
        }
        else {
            play_news();
        }

        if(vibrate_value)
        {
            AlarmUtil.one_vibrate(_content);
        }




        AlarmUtil.l_log("AlarmActivityNews::alarm_run_start() end");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AlarmUtil.l_log("AlarmActivityNews::onStart()");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onStop() {
        super.onStop();
        AlarmUtil.file_log(_content, "AlarmActivityNews::onStop()");
    }

    public void onRestart() {
        AlarmUtil.l_log("AlarmActivityNews::onRestart()");
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        // onDestroy always reports code 2. It calls stop_alarm only when no closing path ran
        // first, for example when the system destroys the screen.
        AlarmUtil.file_log(_content, "AlarmActivityNews::onDestroy()");

        //gps 추가
        AlarmUtil.sendGPS(_content, t_id, 2, null);

        if(!isFinish)
        {
            stop_alarm();
        }

        // The ad is removed before super.onDestroy so its views are detached while the activity
        // still exists.
        notice_ad.remove_ad();

        super.onDestroy();
    }

    // sound play
    public void play_sound_list(){
        AlarmUtil.file_log(_content, "AlarmActivityNews::play_sound_list() start sound_index="+sound_index);

        int len = alarm_sound_list != null?alarm_sound_list.size() : 0;

        // Returns when the queue is empty, which is what stop_sound leaves behind.
        if(len == 0) return;

        String _str = alarm_sound_list.get(sound_index);
        AlarmUtil.l_log("AlarmActivityNews::play_sound_list() _str=" + _str);
        if(_str != null) {
            String[] items = _str.split("@");
            String sound_type = items[0];
            String filename = items[1];

            AlarmUtil.file_log(_content, "AlarmActivityNews::play_sound_list() type=" + sound_type + ",filename=" + filename);


            // The previous clip's player is released first so only one player exists at a time.
            if (list_Player != null) {
                list_Player.release();
                list_Player = null;
            }

            list_Player = new MediaPlayer(); // 생성자
            if(alarm_speaker == 1)
                list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
            else
                list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if(sound_type.equals("CUS")) {
                try {
                    String path = getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString();
                    String fullname = path + "/" + filename;

                    list_Player.setDataSource(fullname);
                    list_Player.setLooping(false);
                }catch(IOException _e){

                    AlarmUtil.log_stack_trace(_content, "AlarmActivityNews::play_sound_list()", _e.getStackTrace());

                    AssetManager am = _content.getResources().getAssets();
                    try {
                        AssetFileDescriptor afd = am.openFd("www/sound/loading.mp3");
                        list_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        list_Player.setLooping(false);
                    } catch (Exception e) {
                        AlarmUtil.log_stack_trace(_content, "AlarmActivityNews::play_sound_list() read mp3 error ", e.getStackTrace());
                        return;
                    }

                }
            }
            else if(sound_type.equals("mp3")) {
                try {
                    String path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString();
                    String fullname = path + "/" + filename;

                    list_Player.setDataSource(fullname);
                    list_Player.setLooping(false);
                }catch(Exception _e){

                    AlarmUtil.log_stack_trace(_content, "AlarmActivityNews::play_sound_list()", _e.getStackTrace());

                    AssetManager am = _content.getResources().getAssets();
                    try {
                        AssetFileDescriptor afd = am.openFd("www/sound/loading.mp3");
                        list_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        list_Player.setLooping(false);
                    } catch (Exception e) {
                        AlarmUtil.log_stack_trace(_content, "AlarmActivityNews::play_sound_list() read mp3 error ", e.getStackTrace());
                        return;
                    }

                }
            }
        }

        AlarmUtil.l_log("AlarmActivityNews::play_sound_list() step 1");

        // Preparation is asynchronous, so the isFinish check keeps a clip from starting after the
        // screen began closing.
        list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                AlarmUtil.file_log(_content, "AlarmActivityNews::play_sound_list() onPrepared()");

                if(!isFinish)
                    if(list_Player != null)
                        list_Player.start();
                    else
                        AlarmUtil.file_log(_content, "AlarmActivityNews::play_sound_list() onPrepared() mp is null");

                AlarmUtil.file_log(_content, "AlarmActivityNews::play_sound_list() onPrepared() end");
            }
        });

        // Each finished clip releases its player and advances the index. With 3 entries, indices
        // 0, 1 and 2 play; after the third, sound_index is 3, which is not below len 3, so news
        // starts.
        list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mp) {

                AlarmUtil.file_log(_content, "AlarmActivityNews::play_sound_list() onCompletion() start");

                list_Player.release();
                list_Player = null;

                int len = alarm_sound_list.size();

                sound_index++;

                AlarmUtil.file_log(_content, "AlarmActivityNews::play_sound_list() onCompletion() size<index["+len+"<"+sound_index+"]");

                if(len > sound_index) {
                    play_sound_list();
                }
                else{
                    AlarmUtil.file_log(_content, "AlarmActivityNews::play_sound_list() onCompletion() end");

                    // isNewsPlay is set before play_news so a later close through stop_alarm does
                    // not start news again.
                    isNewsPlay = true;
                    play_news();
                }

                AlarmUtil.file_log(_content, "AlarmActivityNews::play_sound_list() onCompletion() logic end");
            }
        });

        // Preparation runs off the UI thread; playback begins only in onPrepared.
        list_Player.prepareAsync();
    }

    /**
     * Does nothing until NewsRead reports that news has been read. With sound on, NewsRead plays
     * the spoken news on the chosen stream; otherwise headline 0 is shown.
     */
    public void play_news()
    {
        AlarmUtil.l_log("AlarmActivityNews::play_news() start");

        if(NewsRead.bNewsRead) {

            if(volume_flag == 1){
                NewsRead.start_play_sound(_content, alarm_speaker, null);
            }else {
                start_news_with_index(0);
            }

            AlarmUtil.l_log("AlarmActivityNews::play_news() play news end");
        }
    }

    public void onResume() {
        AlarmUtil.file_log(_content, "AlarmActivityNews::onResume()");
        super.onResume();

        // All setup, including the touch listeners and the visible close button, happens only when
        // alarm_read_info loads a new alarm.
        if(alarm_read_info()) {
            AlarmUtil.l_log("AlarmActivityNews::onResume() AlarmUtil.isHeadSet="+AlarmUtil.isHeadSet);


            // Volume is raised again here after alarm_read_info has already raised it once.
            if(volume_flag == 1)
                AlarmUtil.sound_volume_up_by_type(_content, alarm_speaker, volume);

            //gps 추가
            AlarmUtil.sendGPS(_content, t_id, 9, null);

            //other apps stop

            AlarmUtil.stopOtherApp(_content);

            alarm_run_start();

            // The listeners return true and so consume every touch. They act only on ACTION_UP, so
            // holding the button does nothing until it is released.
            close_btn.setOnTouchListener (new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    if (arg1.getAction() == MotionEvent.ACTION_UP) {// touch up
                        // The close is reported with code 1 before click_close runs, so a tap
                        // after the screen is already finishing still sends the report.
                        AlarmUtil.sendGPS(_content, t_id, 1, null);
                        click_close();
                    }

                    return true;
                }
            });

            left_news_btn.setOnTouchListener (new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    if (arg1.getAction() == MotionEvent.ACTION_UP) {// touch up
                        // The left and right buttons step NewsRead backward and forward; the new
                        // headline arrives through news_call_back.
                        NewsRead.prevNews(_content);
                    }

                    return true;
                }
            });

            right_news_btn.setOnTouchListener (new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    if (arg1.getAction() == MotionEvent.ACTION_UP) {// touch up
                        NewsRead.nextNews(_content);
                    }

                    return true;
                }
            });

            // The close button is shown only after a successful load.
            close_btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives NewsRead events: the start of news stops the radio, and each headline read updates
     * news_index and, when enabled, the title view.
     */
    NewsCallback news_call_back = new NewsCallback() {
        @Override
        public void onStartNews() {
            AlarmUtil.stop_radio();
        }

        @Override
        public void onReadNews(int index, String title) {
            news_index = index;
            if(g_natived_view_ad) {
                c_title_view.setText(title);
            }
        }

        @Override
        public void onError() {
        }

        @Override
        public void onLoaded(int count) {
            AlarmUtil.l_log("AlarmActivityNews::onLoaded() end");
        }

        @Override
        public void onDownComplete(int index, int count) {
            AlarmUtil.l_log("AlarmActivityNews::onDownComplete() index="+index+"/"+count);
        }

        @Override
        public void onEndNews() {
        }
    };

    /**
     * With sound on, NewsRead plays the headline at this index; otherwise the headline is only
     * written to the title view and recorded in news_index.
     */
    void start_news_with_index(int index)
    {
        if(volume_flag == 1) {
            NewsRead.playWithIndex(this, index);
        }
        else{
            String title = NewsRead.getNewsTitle(index);
            news_index = index;

            c_title_view.setText(title);
        }
    }

    /**
     * Fills doning_alarm_list with other groups' alarms at h:m that check_ring reports as ringing.
     * Each item's icon is 50dp in pixels, for example 100 px at density 2.0.
     */
    void view_doing_work(int h, int m)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float density = metrics.density;
        int sp_size = (int)(density * 50);

        // Old items are cleared first so a reload does not add duplicates.
        doning_alarm_list.removeAllViews();

        try{
            JSONArray _dvs = AlarmUtil.getTimeTable(_content, h, m);

            if(_dvs != null)
            {
                for(int k=0;k<_dvs.length();k++)
                {
                    JSONObject time_data = (JSONObject)_dvs.get(k);
                    int _p_id = time_data.getInt("p_id");
                    String f_type = time_data.getString("type");
                    // The current group and any entry type other than alarm or alarm_snooze are
                    // skipped.
                    if(p_id == _p_id) continue;

                    if((!f_type.equalsIgnoreCase("alarm") && !f_type.equalsIgnoreCase("alarm_snooze"))) continue;

                    boolean ringed = AlarmUtil.check_ring(_content, _p_id);

                    if(ringed)
                    {
                        int _t_id = time_data.getInt("t_id");

                        time_data = AlarmUtil.getTimeItemData(_content, _t_id);
                        String cur_icon = time_data.getString("icon");
                        String enc = time_data.getString("lang_nat");
                        String enc_code = time_data.getString("voice_code");
                        // The key pairs language and voice, for example "en" and "a" give "en_a",
                        // and selects the localized title inside ment_data.
                        String key = enc+"_"+enc_code;

                        time_data = (JSONObject)time_data.get("ment_data");
                        time_data = (JSONObject)time_data.get(key);

                        String title = time_data.getString("title");

                        create_work(sp_size, sp_size, sp_size, sp_size, cur_icon, title);
                    }
                }
            }
        }catch(JSONException e)
        {
            // A JSONException stops the loop; items added before it stay in the list.
            AlarmUtil.log_stack_trace(_content, "view_doing_work()", e.getStackTrace());
        }
    }

    /**
     * Adds one vertical item to doning_alarm_list. The item holds an icon from the red asset
     * folder scaled to ani_w by ani_h, with the title centred under it. Weight 1 lets items share
     * the row width. Any failure skips only this item.
     */
    void create_work(int w, int h, int ani_w, int ani_h, String icon, String title)
    {
        try{
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            LinearLayout layout = new LinearLayout(_content);
            layout.setLayoutParams(params);
            layout.setOrientation(LinearLayout.VERTICAL);

            InputStream _is = getResources().getAssets().open("www/img/icon/red/"+icon, AssetManager.ACCESS_STREAMING);
            Bitmap bitmap = BitmapFactory.decodeStream(_is);
            _is.close();
            Bitmap d_bitmap = Bitmap.createScaledBitmap(bitmap, ani_w, ani_h, true);

            ImageView c_icon = new ImageView(_content);

            c_icon.setImageBitmap(d_bitmap);
            layout.addView(c_icon);

            TextView c_work = new TextView(_content);
            c_work.setText(title);
            c_work.setGravity(Gravity.CENTER);
            layout.addView(c_work);

            doning_alarm_list.addView(layout);
        }catch(Exception _e){

            AlarmUtil.file_log(_content, "AlarmActivityNews::create_work() bg_bitmap load fail");
        }
    }
}

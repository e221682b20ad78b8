/*
 * Shows a full-screen alarm screen over the lock screen, loads the alarm's stored JSON through
 * AlarmUtil and plays a spoken sequence of sound files, with optional vibration. onCreate resolves
 * the views by resource name and wires the snooze buttons and the native ad. onResume and
 * onRestart call start_alarm, which runs alarm_read_info to fill the fields and the
 * alarm_sound_list queue, raises the stream volume and calls alarm_run_start. That method plays
 * time_mango.mp3 first when sound is on, then _alarm_run_start walks the queue through
 * play_sound_list. Playback, the clock timer and the five-minute timeout share the isFinish flag
 * and are torn down together by stop_sound. Closing goes through click_close and stop_alarm, which
 * may open a confirm popup instead or relaunch MainActivity.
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
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.evsatix.timemango2.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity1 extends Activity {

    private static final String admob_native_id = "ca-app-pub-0000000000000000/0000000000";
    private static final String admob_native_id_test = "ca-app-pub-3940256099942544/2247696110";
    /**
     * Holds this activity itself, set at the start of onCreate; listeners, timer tasks and player
     * callbacks use it as their Context.
     */
    private Context _content;
    /**
     * Package whose resources are looked up by name in onCreate and for the ad layout; the layout
     * and view ids are resolved at run time against it rather than through R constants.
     */
    private String package_name = "com.evsatix.timemango2";
    ImageView c_icon_view, c_ani_view;
    RelativeLayout normal_btns, snooze_btns;
    public String ad_id;
    RelativeLayout r_layout;
    RelativeLayout ad_main_view;
    Button c_delay_time_btn;
    TextView c_time_view;
    TextView c_text_view;
    ImageView n_icon_view;
    TextView n_time_view;
    TextView n_title_view;
    public int ad_count = 0;
    /**
     * p_id is the alarm group id from the "p_id" extra; t_id is the time entry now shown, and
     * alarm_read_info reloads everything only when the incoming t_id differs from it.
     */
    int p_id = 0;
    int t_id = 0;
    /**
     * Target stream volume parsed from the entry's "volume" string and passed to
     * sound_volume_up_by_type in start_alarm.
     */
    float volume = 0;
    /**
     * Raw vibration setting read from "vibrate" or, failing that, "vibate"; only the value 1 turns
     * vibarte_value on.
     */
    int vibarte = 0;
    /**
     * When 1, the intro tune and the sound queue play and the volume is raised; any other value
     * skips sound and only vibration can run.
     */
    int volume_flag = 1;
    boolean vibarte_value = false;
    /**
     * Set from chekcOldAlarmData; for type 3 alarms it picks between the GPS tracker (true) and
     * the confirm popup path in stop_alarm (false).
     */
    boolean isOldData = false;
    /**
     * Value of the entry's "type" field; 3 turns on the popup and GPS handling in stop_alarm and
     * alarm_read_info.
     */
    int alarm_type = 0;
    int time_value = 0;
    /**
     * Set once the alarm is being ended; it makes click_close act only once, stops onPrepared and
     * completeBGM from starting more playback, and stops onDestroy from calling stop_alarm a
     * second time.
     */
    boolean isFinish = false;
    /**
     * Reset to these values each time alarm_read_info loads a new t_id.
     */
    boolean bLastAlarm = false;
    int type_1_count = 2;
    boolean isRead = false;
    /**
     * Play queue of "type@path" strings, where type is "mp3" or "CUS"; alarm_read_info fills it,
     * play_sound_list consumes it by index and stop_sound empties it.
     */
    ArrayList<String> alarm_sound_list = new ArrayList<String>();
    /**
     * The MediaPlayer for the current queue entry; it is released before each new entry, on
     * completion and in stop_sound, so at most one exists at a time.
     */
    MediaPlayer list_Player = null;
    ImageView l_icon_view;
    TextView l_time_view;
    LinearLayout doning_alarm_list;
    RelativeLayout doning_alarm_list_box;

    String mAlarmNote;
    /**
     * Index of the queue entry now playing; reset to 0 at the start of each pass.
     */
    int sound_index = 0;
    /**
     * Passes left over the queue; onCompletion lowers it after each full pass and replays while it
     * stays above 0, so the starting value of 2 gives two passes for the first alarm handled.
     */
    int sound_list_count = 2;
    /**
     * Handler and task for the 3-second pause between passes, kept in fields so stop_sound can
     * remove a pending replay.
     */
    public Handler play_list_handler = null;
    public Runnable playListRunnable = null;
    private MusicIntentReceiver myReceiver;
    /**
     * Read from the "preview" extra; 1 shows a fixed time with no ticking clock, and the close
     * handlers skip sendGPS when it is not 0.
     */
    int preview= 0;
    /**
     * From getAlarmSound; 1 routes the intro and the queue to STREAM_ALARM, any other value to
     * STREAM_MUSIC, and it selects the stream whose volume is raised and restored.
     */
    int alarm_speaker = 1;
    Button close_btn;
    Button snooze_close_btn;
    Button snooze_left_btn;
    RelativeLayout next_icon_back;
    RelativeLayout remind_icon_back;
    TextView snooze_time_text;
    TextView ad_time_btn_txt;
    TextView close_btn_txt, snooze_close_btn_txt;
    /**
     * True when a medicine alarm has usable snooze data; stop_alarm then calls start_snooze, and
     * click_close clears it when snooze_count is above 0.
     */
    boolean isSnoozeRun = false;
    /**
     * Once-a-second clock refresh set up in alarm_read_info; both are cancelled in stop_sound.
     */
    Timer time_timer;
    TimerTask tt;
    JSONObject _l_time;
    /**
     * Snooze minutes, current count and maximum, taken from the entry's "snooze_data" object for
     * medicine alarms.
     */
    int snooze_min = 0;
    int snooze_count = 0;
    int snooze_max = 0;
    TextView snooze_count_text;
    TextView snooze_btn_text;
    /**
     * Read from the "snooze" extra; 1 makes the announcement use the alarm's stored hour and
     * minute and the str_900_014 template instead of the current time.
     */
    int isSnooze = 0;

    UnifiedNativeAdView adMainView;

    private UnifiedNativeAd nativeAd;

    /**
     * Timer and task for the five-minute automatic timeout scheduled in alarm_run_start.
     */
    Timer type_0_handler;
    TimerTask myRunnable;
    /**
     * Native ad helper; onCreate sets its callback and init, and onDestroy calls remove_ad.
     */
    TMAlarmNativeAd notice_ad = new TMAlarmNativeAd();

    /**
     * Stops every source of noise and every scheduled callback tied to this alarm; passing true
     * also restores the stream volume that start_alarm raised, while false leaves it as set.
     */
    public void stop_sound(boolean change){
        AlarmUtil.file_log(_content, "AlarmActivity1::stop_sound() start");
        // Timers and the replay task are cancelled before the player is released, so no pending
        // callback can start another play_sound_list pass after teardown.
        if (time_timer != null)
            time_timer.cancel();
        if (tt != null)
            tt.cancel();

        if (type_0_handler != null)
            type_0_handler.cancel();
        if (play_list_handler != null && playListRunnable != null){
            play_list_handler.removeCallbacks(playListRunnable);
        }

        if (list_Player != null) {
            list_Player.release();
            list_Player = null;
        }
        // With the queue empty, any later play_sound_list call returns at its length check instead
        // of starting playback.
        alarm_sound_list.clear();
        if (change == true)
            AlarmUtil.sound_volume_restore_by_type(_content, alarm_speaker);
        AlarmUtil.vibrate_stop(_content);
        // Undoes the radioVolnum(0.0f) applied in start_alarm when sound is on.
        AlarmUtil.radioVolnum(_content, 1.0f);

        AlarmUtil.file_log(_content, "AlarmActivity1::stop_sound() end");
    }
    /**
     * Ends the alarm. A new-format type 3 alarm first tries openAlter, and when that opens the
     * confirm popup this method returns at once, since openAlter has already stopped the sound.
     * Otherwise it stops sound with volume restore, calls abandonOtherApp to pair with
     * stopOtherApp from start_alarm, brings MainActivity up if it is not running, and starts the
     * snooze when one is pending.
     */
    public void stop_alarm(){
        AlarmUtil.file_log(_content, "AlarmActivity1::stop_alarm() isOldData=" + isOldData + ",alarm_type=" + alarm_type);
        if (isOldData == false && alarm_type == 3 ) {
            boolean ret = openAlter();
            if (ret == true)
                return;
        }
        stop_sound(true);
        AlarmUtil.abandonOtherApp(_content);

        boolean flag = false;
        // Checks by class name whether MainActivity is already running; FLAG_ACTIVITY_NEW_TASK is
        // added for the launch below when it is not.
        flag = AlarmUtil.checkMainActivity(_content,"com.evsatix.timemango2.MainActivity");
        if (flag == false) {
            AlarmUtil.file_log(_content, "AlarmActivity1::stop_alarm() call MainActivity");
            Intent dialogIntent = new Intent(_content, MainActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _content.startActivity(dialogIntent);
        }
        if (isSnoozeRun)
            start_snooze();
    }
    /**
     * Writes a log entry with snooze_min; stop_alarm reaches it when isSnoozeRun is set, and the
     * snooze_left_btn handler calls it directly.
     */
    public void start_snooze(){
        AlarmUtil.file_log(_content, "AlarmActivity1::start_snooze() start snooze snooze_min=" + snooze_min);
    }
    /**
     * Resets the stored snooze time and count for this entry to -1, cancels the snooze scheduled
     * under the "active1_snooze" tag and clears isSnoozeRun.
     */
    public void clear_snooze(){
        AlarmUtil.changeSnoozeTimeDataWithCount(_content, p_id,t_id,-1,-1);
        AlarmUtil.cancelSnooze(_content,p_id, t_id,"active1_snooze");
        isSnoozeRun = false;

    }
    /**
     * Frame animation taken from the background of c_ani_view; it is started and stopped in
     * onWindowFocusChanged, because an AnimationDrawable cannot run before the window is attached.
     */
    private AnimationDrawable frameAnimation;
    Animation animation;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            if (frameAnimation != null) {
                frameAnimation.start();
            }
        }
        else
        {
            if (frameAnimation != null) {
                frameAnimation.stop();
            }
        }
    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen and wires the buttons and ad; it loads no alarm data, which happens in
        // onResume through start_alarm.
        super.onCreate(savedInstanceState);
        isFinish = false;
        this._content = this;
        AlarmUtil.file_log(this, "AlarmActivity1::onCreate()  start");

        // requestWindowFeature has to come before setContentView; the window flags let the alarm
        // show and turn the screen on over the lock screen and keep it lit while ringing.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        this.getWindow().addFlags(flag);


        // The headset state is kept in the static AlarmUtil.isHeadSet, where other AlarmUtil code
        // can read it.
        boolean isHeadSet = AlarmUtil.headsetCheck(this);
        AlarmUtil.isHeadSet = isHeadSet;

        String id;
        int layoutid;
        int iconImageid;
        int iconTxtid;
        int curTimeid;
        int aniImageid;
        int layoutlistid;
        int close_btn_id;
        int delay_time_btn_id;
        int adView_id;
        int adView_test_id;
        int relativeLayout_id;
        int ad_time_btn_txt_id;
        int close_btn_txt_id;
        int snooze_btn_text_id;
        int doning_alarm_list_id;
        int doning_alarm_list_box_id;
        int ad_main_view_id;
        int normal_btns_id;
        int snooze_btns_id;
        int snooze_close_btn_id;
        int snooze_close_btn_txt_id;
        int snooze_left_btn_id;
        int snooze_count_text_id;
        int snooze_time_text_id;

        // Each id is resolved by name with getIdentifier against package_name; a name that is not
        // found yields 0, and findViewById then returns null for that view.
        id = "activity_alarm";
        layoutid = this.getResources().getIdentifier(id,"layout", package_name);

        id = "alarm_ani_list";
        layoutlistid = this.getResources().getIdentifier(id,"layout", package_name);

        id = "icon_image";
        iconImageid = this.getResources().getIdentifier(id,"id", package_name);

        id = "icon_txt";
        iconTxtid = this.getResources().getIdentifier(id,"id", package_name);

        id = "cur_time";
        curTimeid = this.getResources().getIdentifier(id,"id", package_name);

        id = "ani_imageView";
        aniImageid = this.getResources().getIdentifier(id,"id", package_name);
        id = "close_btn";
        close_btn_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "delay_time_btn";
        delay_time_btn_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "adView";
        adView_id = this.getResources().getIdentifier(id,"id", package_name);
        id = "adView_test";
        adView_test_id = this.getResources().getIdentifier(id,"id", package_name);
        id = "RelativeLayout01";
        relativeLayout_id = this.getResources().getIdentifier(id,"id", package_name);
        id = "ad_time_btn_txt";
        ad_time_btn_txt_id = this.getResources().getIdentifier(id,"id", package_name);
        id = "close_btn_txt";
        close_btn_txt_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "doning_alarm_list";
        doning_alarm_list_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "doning_alarm_list_box";
        doning_alarm_list_box_id = this.getResources().getIdentifier(id,"id", package_name);
        id = "ad_main_view";
        ad_main_view_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "normal_btns";
        normal_btns_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "snooze_btns";
        snooze_btns_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "snooze_close_btn";
        snooze_close_btn_id = this.getResources().getIdentifier(id,"id", package_name);
        id = "snooze_close_btn_txt";
        snooze_close_btn_txt_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "snooze_left_btn";
        snooze_left_btn_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "snooze_btn_text";
        snooze_btn_text_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "snooze_count_text";
        snooze_count_text_id = this.getResources().getIdentifier(id,"id", package_name);

        id = "snooze_time_text";
        snooze_time_text_id = this.getResources().getIdentifier(id,"id", package_name);

        AlarmUtil.l_log("AlarmActivity1::onCreate view_id=" + layoutid);
        // setContentView must run before the findViewById calls below, or they all return null.
        this.setContentView(layoutid);
        AlarmUtil.l_log("AlarmActivity1::onCreate step 1");
        AlarmUtil.l_log("AlarmActivity1::onCreate step 2");

        doning_alarm_list = findViewById(doning_alarm_list_id);
        doning_alarm_list_box = findViewById(doning_alarm_list_box_id);

        c_title_view = findViewById(iconTxtid);
        c_time_view =  findViewById(curTimeid);
        c_icon_view =  findViewById(iconImageid);
        c_ani_view =  findViewById(aniImageid);
        close_btn = (Button) findViewById(close_btn_id);
        c_delay_time_btn =  findViewById(delay_time_btn_id);
        c_screen_view =  findViewById(relativeLayout_id);
        ad_time_btn_txt =  findViewById(ad_time_btn_txt_id);
        close_btn_txt = findViewById(close_btn_txt_id);
        ad_main_view = findViewById(ad_main_view_id);
        snooze_btns =  findViewById(snooze_btns_id);
        normal_btns =  findViewById(normal_btns_id);
        snooze_close_btn =  findViewById(snooze_close_btn_id);
        snooze_close_btn_txt =  findViewById(snooze_close_btn_txt_id);
        snooze_left_btn =  findViewById(snooze_left_btn_id);
        snooze_btn_text =  findViewById(snooze_btn_text_id);
        snooze_count_text =  findViewById(snooze_count_text_id);
        snooze_time_text =  findViewById(snooze_time_text_id);
        // Sets the alarm_ani_list resource as background and casts it to AnimationDrawable, which
        // only works if that resource is an animation-list.
        c_ani_view.setBackgroundResource(layoutlistid);
        frameAnimation = (AnimationDrawable) c_ani_view.getBackground();
        AlarmUtil.l_log("AlarmActivity1::onCreate step 2");

        // Starting from 0 makes the first alarm_read_info treat any nonzero "t_id" extra as a new
        // alarm, for example 57 differs from 0 and loads; a missing extra leaves 0, which matches
        // and loads nothing.
        t_id = 0;
        // Action 1 is ACTION_UP, so the delay screen opens on finger release; returning true
        // consumes the whole gesture.
        c_delay_time_btn.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {

                if (m.getAction() == 1) {
                    call_delay_alarm();
                }
                return true;
            }
        });
        // The icon and animation start hidden; alarm_read_info shows them when the entry has an
        // icon, and the ad callback shows or hides them again.
        c_delay_time_btn.setVisibility(View.GONE);
        c_icon_view.setVisibility(View.GONE);
        c_ani_view.setVisibility(View.GONE);

        normal_btns.setVisibility(View.VISIBLE);
        snooze_btns.setVisibility(View.GONE);
        // Button labels come from the app's word table, with a built-in label used when the lookup
        // returns an empty string.
        String btn_str = AlarmUtil.getWorldValue(_content,"wrd_13_0114");
        if (btn_str.length() == 0 )
            btn_str = "알람 연장";
        snooze_btn_text.setText(btn_str);
        btn_str = AlarmUtil.getWorldValue(_content,"wrd_13_0115");
        if (btn_str.length() == 0 )
            btn_str = "알람 해제";
        snooze_close_btn_txt.setText(btn_str);

        // Closes the alarm on release, reporting code 1 through sendGPS first unless this is a
        // preview.
        snooze_close_btn.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {

                if (m.getAction() == 1) {
                    if( preview == 0 )
                        AlarmUtil.sendGPS(_content, t_id, 1, null);
                    click_close();
                }
                return true;
            }
        });
        // Handles the snooze button once: setting isFinish blocks later close taps and any further
        // playback starts, then it reports code 1 and calls start_snooze.
        snooze_left_btn.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {

                if (m.getAction() == 1) {
                    if (isFinish == false) {
                        isFinish = true;
                        AlarmUtil.file_log(_content, "AlarmActivity1::alarm out by touch");
                        AlarmUtil.sendGPS(_content, t_id, 1, null);
                        start_snooze();
                    }

                }
                return true;
            }
        });

        normal_btns.setVisibility(View.VISIBLE);
        snooze_btns.setVisibility(View.GONE);

        // The test flag from AlarmUtil is passed to notice_ad.init below.
        boolean isTest = AlarmUtil.getAdTestValue(this);
        // Ad events drive the screen: a click stops the alarm sound with volume restore, a loaded
        // ad hides the icon and animation, and a failed ad shows them.
        notice_ad.callback = new AdClickCallback() {
            @Override
            public void onClick() {
                stop_sound(true);
            }

            @Override
            public void onLoaded(){
                c_icon_view.setVisibility(View.GONE);
                c_ani_view.setVisibility(View.GONE);
            }
            @Override
            public void onError(){
                c_icon_view.setVisibility(View.VISIBLE);
                c_ani_view.setVisibility(View.VISIBLE);
            }
        };
        // Loads the ad into ad_main_view using the ad_layout_big layout resolved by name.
        notice_ad.init(isTest,AlarmUtil.LOG_TAG, this,getResources(),getResources().getIdentifier("ad_layout_big","layout", package_name),ad_main_view,false);
        AlarmUtil.l_log("AlarmActivity1::onCreate end");
    }

    @Override
    protected void onNewIntent (Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
        AlarmUtil.file_log(_content, "AlarmActivity1::onNewIntent");
    }
    /**
     * Reached from the delay button's release. It marks the alarm finished, stops sound without
     * restoring volume, opens DelayAlarm with the current t_id and p_id and closes this screen;
     * onDestroy then skips stop_alarm because isFinish is set.
     */
    void call_delay_alarm() {
        isFinish = true;
        AlarmUtil.file_log(_content, "AlarmActivity1::call_delay_alarm() alarm out by touch");
        stop_sound(false);
        Intent dialogIntent = new Intent(_content, DelayAlarm.class);
        dialogIntent.putExtra("id",t_id);
        dialogIntent.putExtra("p_id",p_id);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _content.startActivity(dialogIntent);
        finish();
    }

    /**
     * Shared close path for every close view; the isFinish guard makes repeated or simultaneous
     * taps act once. A pending snooze is dropped when snooze_count is above 0, so with count 0 and
     * isSnoozeRun set, stop_alarm still calls start_snooze.
     */
    void click_close(){
        if (isFinish == false) {
            if (snooze_count > 0) {
                isSnoozeRun = false;
            }

            isFinish = true;
            AlarmUtil.file_log(_content, "AlarmActivity1::alarm out by touch");
            stop_alarm();
            finish();
        }
    }

    /**
     * Asks checkTimeDelay whether this group needs confirmation; when it does, it opens
     * ConfirmPopup with p_id and t_id, stops the sound with volume restore and returns true so
     * stop_alarm ends there.
     */
    public boolean openAlter(){
        boolean ret = AlarmUtil.checkTimeDelay(_content, p_id);
        if(ret){
            Intent excute = new Intent(_content, ConfirmPopup.class);
            excute.putExtra("p_id" , p_id);
            excute.putExtra("t_id" , t_id);
            AlarmUtil.l_log("NotiService::callActivty()) step 1");
            excute.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _content.startActivity(excute);
            stop_sound(true);
        }
        return ret;
    }
    TextView c_title_view;
    RelativeLayout c_screen_view;

    /**
     * Loads the alarm named by the intent extras and fills the title, clock, icon and play queue.
     * It returns true only when a new t_id was loaded. It returns false when the t_id is
     * unchanged, when no time data exists or when any exception occurs; the last two also finish
     * the activity.
     */
    boolean alarm_read_info(){
        Bundle extras = getIntent().getExtras();

        AssetManager am = this.getResources().getAssets();
        try {
            int _t_id = 0;
            if (extras != null) {
                Object obj = extras.get("t_id");
                // Each extra is parsed through toString, so it may arrive as an int or as a
                // numeric string; a non-numeric value throws and ends in the catch below.
                if (obj != null) _t_id = Integer.parseInt(obj.toString());
                obj = extras.get("p_id");
                if (obj != null) p_id = Integer.parseInt(obj.toString());
                obj = extras.get("preview");
                if (obj != null) preview = Integer.parseInt(obj.toString());
                obj = extras.get("snooze");
                if (obj != null) isSnooze = Integer.parseInt(obj.toString());

            }
            AlarmUtil.file_log(_content, "AlarmActivity1::alarm_read_info() _t_id=" + _t_id + ",t_id=" + t_id+", p_id="+p_id+",isSnooze="+isSnooze);
            // A resume with the same t_id skips everything, so returning to the screen does not
            // rebuild the queue or restart playback.
            if (_t_id != t_id) {
                bLastAlarm = false;
                type_1_count = 2;
                alarm_speaker = AlarmUtil.getAlarmSound(_content);

                AlarmUtil.l_log("AlarmActivity1::alarm_read_info() alarm_speaker=" + alarm_speaker);

                // Stops the previous alarm's playback without restoring volume before the fields
                // are overwritten for the new entry.
                stop_sound(false);
                t_id = _t_id;
                AlarmUtil.file_log(_content, "AlarmActivity1::alarm_read_info() _t_id=" + _t_id + " t_id=" + t_id);

                // The group's category decides two things later: "medicine" reads snooze data, and
                // "go_wake_up" skips changeAlarmSnoozeTimeFlag.
                JSONObject group_data = AlarmUtil.getAlarmGroupData(this,p_id);
                String category = group_data.getString("category");

                isOldData = AlarmUtil.chekcOldAlarmData(this,p_id);
                JSONArray time_data = AlarmUtil.getAlarmData(this, t_id);
                if (time_data != null) {
                    int len = time_data.length();
                    AlarmUtil.file_log(_content, "AlarmActivity1::alarm_read_info() len=" + len);

                    // Only the first element of the time data array is used.
                    JSONObject c_data = (JSONObject) time_data.get(0);
                    AlarmUtil.file_log(_content, "AlarmActivity1::alarm_read_info() c_data=" + c_data.toString());

                    if (category.equals("medicine") == true) {
                        if (c_data.has("snooze_data")){
                            JSONObject c_snooze_data = c_data.getJSONObject("snooze_data");
                            if (c_snooze_data.has("sz_minute"))
                                snooze_min = c_snooze_data.getInt("sz_minute");
                            if (c_snooze_data.has("max") == true)
                                snooze_max = c_snooze_data.getInt("max");
                            if (c_snooze_data.has("count") == true)
                                snooze_count = c_snooze_data.getInt("count");
                            String s = AlarmUtil.getWorldValue(_content, "wrd_4_0017");
                            if (s.length() == 0 )
                                s = "[m]분";
                            // Puts the minute count into the localized template, so with
                            // snooze_min 10 the text "[m]" becomes "10".
                            s=s.replace("[m]",Integer.toString(snooze_min));
                            snooze_time_text.setText(s);
                            // The counter shows one less than the stored count over the maximum,
                            // so count 3 with max 5 displays "2/5".
                            int cur_count = snooze_count - 1;
                            snooze_count_text.setText(String.format("%d/%d",cur_count,snooze_max));
                            // The snooze runs only when the count is not -1 and within the maximum
                            // and both minutes and maximum are nonzero; for example count 6 with
                            // max 5 turns it off.
                            if (snooze_count == -1 || snooze_count > snooze_max || snooze_min == 0 || snooze_max == 0)
                                isSnoozeRun = false;
                            else
                                isSnoozeRun = true;
                        }
                    }
                    AlarmUtil.l_log("AlarmActivity1::alarm_read_info() isSnoozeRun=" + isSnoozeRun);
                    alarm_type = c_data.getInt("type");
                    String c_icon = null;
                    if (c_data.has("icon"))
                        c_icon = c_data.getString("icon");
                    int start_time_value = 0;
                    int end_time_value = 0;
                    if(c_data.has("start_time_value"))
                        start_time_value = c_data.getInt("start_time_value");
                    if(c_data.has("end_time_value"))
                        end_time_value = c_data.getInt("end_time_value");
                    String lang_nat = c_data.getString("lang_nat");
                    String voice_code = c_data.getString("voice_code");
                    String c_sound = null;
                    JSONArray a_sound = null;
                    // Both folders start as "lang_nat/voice_code/". m_folder may later switch to a
                    // random voice or the ment's own language and is used for the ment file, while
                    // sound_folder stays fixed for the time words and plain mp3 entries.
                    String m_folder = lang_nat + "/" + voice_code + "/";
                    String sound_folder = lang_nat + "/" + voice_code + "/";
                    if(c_data.has("ment_data")){
                        // The ment entry is looked up by "lang_nat_voice_code"; if that key is
                        // missing, the first key the iterator returns is used instead.
                        String m_key = lang_nat + "_" + voice_code ;
                        JSONObject ment_data = (JSONObject) c_data.get("ment_data");
                        JSONObject m_data = null;
                        if(ment_data.has(m_key))
                            m_data = (JSONObject) ment_data.get(m_key);
                        else {
                            // fall back to the first available language entry
                            Iterator<String> iter = ment_data.keys();
                            if(iter.hasNext()) {
                                String key = iter.next();
                                m_data = ment_data.getJSONObject(key);
                            }
                        }
                        if(m_data != null) {
                            int random_voice_flag = -1;
                            if(c_data.has("random_voice_flag"))
                                random_voice_flag = c_data.getInt("random_voice_flag");

                            JSONArray random_voice_list = null;
                            if(c_data.has("random_voice_list"))
                                random_voice_list = (JSONArray) c_data.get("random_voice_list");

                            AlarmUtil.l_log("AlarmActivity1::onCreate()) random_voice_flag=" + random_voice_flag);
                            AlarmUtil.l_log("AlarmActivity1::onCreate()) random_voice_list=" + random_voice_list);
                            // A random voice is used only when random_voice_flag is 0 or above and
                            // the list is non-empty.
                            if( random_voice_flag > -1 && random_voice_list != null){
                                int list_len = random_voice_list.length();
                                if( list_len > 0 ){
                                    // up to five attempts to pick a complete random voice entry
                                    Random random = new Random();
                                    // Each try picks an index with replacement, so the same entry
                                    // can come up again; an entry missing lang_nat, voice_code or
                                    // sound is skipped, and after five failures c_sound stays null
                                    // and the ment data below is used.
                                    for( int i = 0 ; i < 5 ; i++){
                                            int index = random.nextInt(list_len);
                                            JSONObject voice_data = (JSONObject)random_voice_list.get(index);
                                            AlarmUtil.l_log("AlarmActivity1::alarm_read_info()) voice_data=" + voice_data);
                                            String voice_lang_nat = null;
                                            String voice_voice_code = null;
                                            String voice_sound = null;
                                            if( voice_data.has("lang_nat"))
                                                voice_lang_nat = voice_data.getString("lang_nat");
                                            if( voice_data.has("voice_code"))
                                                voice_voice_code = voice_data.getString("voice_code");
                                            if( voice_data.has("sound"))
                                                voice_sound = voice_data.getString("sound");

                                            AlarmUtil.l_log("AlarmActivity1::alarm_read_info()) voice_lang_nat=" + voice_lang_nat);
                                            AlarmUtil.l_log("AlarmActivity1::alarm_read_info()) voice_voice_code=" + voice_voice_code);
                                            AlarmUtil.l_log("AlarmActivity1::alarm_read_info()) voice_sound=" + voice_sound);
                                            if( voice_lang_nat != null && voice_voice_code != null && voice_sound != null) {
                                                m_folder = voice_lang_nat + "/" + voice_voice_code + "/";
                                                c_sound = voice_sound;
                                                break;
                                            }
                                    }
                                }
                            }
                            AlarmUtil.l_log("AlarmActivity1::alarm_read_info()) isRandomVoice=" + (c_sound != null));
                            // Without a random voice, the ment entry supplies its own language and
                            // voice folder and its "sound", which may be a single file name or an
                            // array of names.
                            if( c_sound == null){
                                if(m_data.has("lang_nat"))
                                    lang_nat = m_data.getString("lang_nat");
                                if(m_data.has("voice_code"))
                                    voice_code = m_data.getString("voice_code");

                                if (lang_nat != null && voice_code != null)
                                    m_folder = lang_nat + "/" + voice_code + "/";

                                Object temp = m_data.get("sound");
                                // A string sets c_sound and an array sets a_sound; array_sound is
                                // only built for the log line.
                                if (temp instanceof String) {
                                    AlarmUtil.l_log("AlarmActivity1::alarm_read_info() c_sound is string");
                                    c_sound = m_data.getString("sound");
                                    AlarmUtil.file_log(_content, "AlarmActivity1::alarm_read_info() string c_sound=" + c_sound);
                                } else if (temp instanceof JSONArray) {
                                    AlarmUtil.l_log("AlarmActivity1::alarm_read_info() c_sound is JSONArray");
                                    a_sound = (JSONArray) m_data.get("sound");
                                    JSONArray a_sound_array = (JSONArray) temp;
                                    String array_sound = "";
                                    for (int i = 0; i < a_sound_array.length(); i++)
                                        array_sound += "," + a_sound_array.getString(i);

                                    AlarmUtil.file_log(_content, "AlarmActivity1::alarm_read_info() array a_sound=" + array_sound);
                                }
                            }
                            AlarmUtil.l_log("AlarmActivity1::alarm_read_info()) c_sound=" + c_sound);
                            AlarmUtil.l_log("AlarmActivity1::alarm_read_info()) m_folder=" + m_folder);
                            String c_note = m_data.getString("alarm_note");
                            AlarmUtil.file_log(_content, "AlarmActivity1::alarm_read_info() c_note=" + c_note);
                            // Turns the stored <br> markers into line breaks for the title text.
                            c_note = c_note.replace("<br>", "\r\n");
                            // Boolean.valueOf gives true only for the text "true" in any case, so
                            // a missing setting leaves the title unset; the size rules below still
                            // apply.
                            Boolean bTitle = Boolean.valueOf(AlarmUtil.readSetting(_content, "g_natived_view_ad"));
                            if (bTitle == true) {
                                c_title_view.setText(c_note);
                            }
                            AlarmUtil.l_log("AlarmActivity1::alarm_read_info()) c_note.length()=" + c_note.length());
                            // The size follows note length: 30 characters give 18dip, 20 give
                            // 23dip and 10 give 26dip.
                            if (c_note.length() > 24)
                                c_title_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            else if (c_note.length() > 18)
                                c_title_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
                            else
                                c_title_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
                        }
                    }

                    String c_time_in = null;
                    // "volume" is required; if it is missing, getString throws and the catch
                    // finishes the activity.
                    String volume_str = c_data.getString("volume");
                    volume = Float.parseFloat(volume_str);
                    if (c_data.has("volume_flag"))
                        volume_flag = c_data.getInt("volume_flag");
                    if (c_data.has("vibrate"))
                        vibarte = c_data.getInt("vibrate");
                    else if(c_data.has("vibate"))
                        vibarte = c_data.getInt("vibate");

                    AlarmUtil.file_log(_content,"AlarmActivity1::alarm_read_info()) volume=" + volume + ",vibarte=" + vibarte);
                    if (vibarte == 1) {
                        vibarte_value = true;
                    } else {
                        vibarte_value = false;
                    }
                    AlarmUtil.l_log("AlarmActivity1::alarm_read_info()) vibarte_value=" + vibarte_value);

                    InputStream icon_bitmap_stream = null;
                    AlarmUtil.l_log("AlarmActivity1::alarm_read_info()) c_icon=" + c_icon);
                    if (c_icon != null) {
                        // The icon comes from the blue icon folder in the app assets; a missing
                        // file throws and finishes the activity through the catch.
                        icon_bitmap_stream = am.open("www/img/icon/blue/" + c_icon, AssetManager.ACCESS_STREAMING);
                        AlarmUtil.l_log("AlarmActivity1::alarm_read_info() bg_bitmap load ok");
                        Bitmap bg_bitmap_idle = BitmapFactory.decodeStream(icon_bitmap_stream);
                        c_icon_view.setImageBitmap(bg_bitmap_idle);
                        icon_bitmap_stream.close();
                        c_icon_view.setVisibility(View.VISIBLE);
                        c_ani_view.setVisibility(View.VISIBLE);
                    }
                    // The current hour and minute drive the list of other ringing alarms and,
                    // unless this is a snooze, the spoken time and the displayed time.
                    Date t_now = new Date();
                    int hour = t_now.getHours();
                    int min = t_now.getMinutes();
                    view_doing_work(hour,min);
                    alarm_sound_list.clear();
                    AlarmUtil.l_log("AlarmActivity1::alarm_read_info min=" + min);

                    // A snooze announces the alarm's stored time through the str_900_014 template;
                    // the literal fallback template is split on "@" into the tokens "[apm]",
                    // "[time]" and a file path.
                    if(isSnooze == 1){
                        JSONObject time_ment = c_data.getJSONObject("time");
                        hour = time_ment.getInt("hour");
                        min = time_ment.getInt("minute");
                        String[] tempList = AlarmUtil.getVoiceList( _content, "str_900_014");
                        if( tempList == null)
                            tempList = "[apm]@[time]@str/str_900_014.mp3".split("@");
                        if( tempList != null){
                            for( int i = 0 ; i < tempList.length ; i++) {
                                String _sting = tempList[i];
                                AlarmUtil.l_log("NotiService::play_sound_list_before() start str=" + _sting);
                                if( _sting.equals("[time]")) {
                                    // The hour file is chosen by 12-hour clock: hour 14 with
                                    // minute 5 adds time/pm_2_h.mp3 and time/5m.mp3, and hour 12
                                    // adds time/pm_0_h.mp3; minute 0 adds no minute file.
                                    if (hour > 11) {
                                        int tmp_hour = hour % 12;
                                        alarm_sound_list.add("mp3@" + sound_folder + "time/pm_" + tmp_hour + "_h.mp3");
                                    } else
                                        alarm_sound_list.add("mp3@" + sound_folder + "time/am_" + hour + "_h.mp3");
                                    if (min > 0)
                                        alarm_sound_list.add("mp3@" + sound_folder + "time/" + min + "m.mp3");
                                }
                                else if( _sting.equals("[apm]")) {
                                    // "[apm]" adds am.mp3 below hour 12 and pm.mp3 from 12 on.
                                    if (hour >= 12)
                                        alarm_sound_list.add("mp3@" + sound_folder + "time/pm.mp3");
                                    else
                                        alarm_sound_list.add("mp3@" + sound_folder + "time/am.mp3");
                                }
                                else{
                                    // Any other template token is taken as a file path under
                                    // sound_folder.
                                    alarm_sound_list.add("mp3@" + sound_folder + _sting);
                                }
                            }
                        }
                        else{
                            if (hour > 11) {
                                int tmp_hour = hour % 12;
                                alarm_sound_list.add("mp3@" + sound_folder + "time/pm_" + tmp_hour + "_h.mp3");
                            } else
                                alarm_sound_list.add("mp3@" + sound_folder + "time/am_" + hour + "_h.mp3");
                            if (min > 0)
                                alarm_sound_list.add("mp3@" + sound_folder + "time/" + min + "m.mp3");

                            alarm_sound_list.add("mp3@" + m_folder + c_sound);
                        }
                    }
                    else {
                        // Outside a snooze the queue is built only when a sound exists, from the
                        // str_200_0010 template when AlarmUtil returns one.
                        if( c_sound != null || a_sound != null) {
                            String str_id = "str_200_0010";
                            String[] tempList = AlarmUtil.getVoiceList( _content, str_id);
                            if( tempList != null){
                                for( int i = 0 ; i < tempList.length ; i++) {
                                    String _sting = tempList[i];
                                    AlarmUtil.l_log("NotiService::play_sound_list_before() start str=" + _sting);
                                    if( _sting.equals("[time]")) {
                                        if (hour > 11) {
                                            int tmp_hour = hour % 12;
                                            alarm_sound_list.add("mp3@" + sound_folder + "time/pm_" + tmp_hour + "_h.mp3");
                                        } else
                                            alarm_sound_list.add("mp3@" + sound_folder + "time/am_" + hour + "_h.mp3");
                                        if (min > 0)
                                            alarm_sound_list.add("mp3@" + sound_folder + "time/" + min + "m.mp3");
                                    }
                                    else if( _sting.equals("[apm]")) {
                                        if (hour >= 12)
                                            alarm_sound_list.add("mp3@" + sound_folder + "time/pm.mp3");
                                        else
                                            alarm_sound_list.add("mp3@" + sound_folder + "time/am.mp3");
                                    }
                                    else if( _sting.equals("[ment]")){
                                        if( a_sound != null ){
                                            JSONArray s_a_sound_array = a_sound;
                                            for (int k = 0; k < s_a_sound_array.length(); k++) {
                                                String sound_filename = s_a_sound_array.getString(k);
                                                if( sound_filename.contains("CUS_"))
                                                    alarm_sound_list.add("CUS@" +  m_folder + sound_filename);
                                                else
                                                    alarm_sound_list.add("mp3@" + sound_folder + sound_filename);
                                            }
                                        }
                                        else {
                                            if( c_sound.contains("CUS_"))
                                                alarm_sound_list.add("CUS@" +  m_folder + c_sound);
                                            else
                                                alarm_sound_list.add("mp3@" + sound_folder + c_sound);
                                        }
                                    }
                                    else{
                                        alarm_sound_list.add("mp3@" + sound_folder + _sting);
                                    }
                                }
                            }
                            else{
                                // Without a template the order is fixed: hour file, minute file
                                // when the minute is above 0, then the ment sound or sounds.
                                if (hour > 11) {
                                    int tmp_hour = hour % 12;
                                    alarm_sound_list.add("mp3@" + sound_folder + "time/pm_" + tmp_hour + "_h.mp3");
                                } else
                                    alarm_sound_list.add("mp3@" + sound_folder + "time/am_" + hour + "_h.mp3");
                                if (min > 0)
                                    alarm_sound_list.add("mp3@" + sound_folder + "time/" + min + "m.mp3");

                                if( a_sound != null ){
                                    JSONArray s_a_sound_array = a_sound;
                                    for( int k = 0 ; k < s_a_sound_array.length();k++){
                                        String sound_filename = s_a_sound_array.getString(k);
                                        if( sound_filename.contains("CUS_"))
                                            alarm_sound_list.add("CUS@" + m_folder + "/" + sound_filename);
                                        else
                                            alarm_sound_list.add("mp3@" + sound_folder  + sound_filename);
                                    }
                                }
                                else {
                                    if( c_sound.contains("CUS_"))
                                        alarm_sound_list.add("CUS@" + m_folder + c_sound);
                                    else
                                        alarm_sound_list.add("mp3@" + sound_folder + c_sound);
                                }
                            }

                        }
                    }


                    // The display uses a localized prefix and a 12-hour value: 13:07 gives the
                    // wrd_4_0014 prefix with 01:07, and hour 0 is shown as 12.
                    String ampm = "";
                    if (hour > 11) {
                        ampm = AlarmUtil.getWorldValue(_content,"wrd_4_0014");
                        hour = hour % 12;
                    } else {
                        ampm = AlarmUtil.getWorldValue(_content,"wrd_4_0013");
                    }
                    if (hour == 0) {
                        hour = 12;
                    }
                    // A preview shows a plain "HH:MM" with no prefix and no ticking clock.
                    if( preview == 1){
                        c_time_in = String.format("%02d:%02d", hour, min);

                        c_time_view.setText(c_time_in);
                    }
                    else{
                        // For any category but go_wake_up the entry's snooze time flag is updated
                        // through AlarmUtil.
                        if( category.equals("go_wake_up") == false)
                             AlarmUtil.changeAlarmSnoozeTimeFlag(this,t_id);

                        c_time_in = String.format("%s %02d:%02d",ampm, hour, min);
                        c_time_view.setText(c_time_in);
                        // refreshes the clock text every second on the UI thread
                        final Handler handler = new Handler(){
                            public void handleMessage(Message msg){
                                Date t_now = new Date();
                                int hour = t_now.getHours();
                                int min = t_now.getMinutes();
                                String ampan = "";
                                if( hour >= 12){
                                    ampan = AlarmUtil.getWorldValue(_content,"wrd_4_0014");
                                    hour=hour%12;
                                }
                                else {
                                    ampan = AlarmUtil.getWorldValue(_content,"wrd_4_0013");
                                }
                                if(hour == 0) {
                                    hour = 12;
                                }
                                String time_in = String.format("%s %02d:%02d",ampan, hour, min);
                                c_time_view.setText(time_in);
                            }
                        };
                        tt = new TimerTask() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                handler.sendMessage(msg);
                            }
                        };
                        time_timer = new Timer();
                        time_timer.schedule(tt,0,1000);
                    }
                    // For a real type 3 alarm, old-format data starts the GPS tracker and
                    // new-format data stops the radio.
                    if(preview == 0 && alarm_type == 3 ){
                        if (isOldData == true)
                            AlarmUtil.createGPSTracker(this);
                        else
                            AlarmUtil.stop_radio();
                    }
                    return true;

                }
                else{
                    AlarmUtil.file_log(_content, "AlarmActivity1::alarm_read_info time_data is null");
                    // Without time data there is nothing to ring, so the screen closes.
                    finish();
                }
            }
        } catch (JSONException e) {
            // Any parse or asset failure is logged and closes the screen; the method then returns
            // false and start_alarm does nothing.
            AlarmUtil.log_stack_trace(_content,"AlarmActivity1::alarm_read_info()",e.getStackTrace());
            finish();

        } catch (Exception e) {
            AlarmUtil.log_stack_trace(_content,"AlarmActivity1::alarm_read_info()",e.getStackTrace());
            finish();
        }

        return false;
    }
    /**
     * Schedules the five-minute timeout (300 * 1000 = 300000 ms) and starts the sound. The timeout
     * task runs on the Timer thread, reports code 0, sets isFinish and ends the alarm.
     */
    void alarm_run_start(){
        AlarmUtil.file_log(_content,"AlarmActivity1::_alarm_run_start() start delay_time=" + 300*1000 + ",volume_flag=" + volume_flag);
        // the alarm times out by itself after five minutes
        myRunnable = new TimerTask() {
            @Override
            public void run() {
                AlarmUtil.file_log(_content, "AlarmActivity1::alarm time out");
                AlarmUtil.sendGPS(_content, t_id, 0, null);
                isFinish = true;
                stop_alarm();
                finish();
            }
        };

        type_0_handler = new Timer();
        type_0_handler.schedule(myRunnable,300*1000);

        // With sound on, time_mango.mp3 plays first and the queue and vibration start from
        // completeBGM, unless the alarm was closed meanwhile; with sound off, only
        // _alarm_run_start runs, so only vibration can start.
        if( volume_flag == 1 ){
            AlarmUtilCallback call_back = new AlarmUtilCallback() {
                @Override
                public void startBGM() {}
                @Override
                public void completePlayList() {
                }
                @Override
                public void completeBGM() {
                    AlarmUtil.l_log("AlarmActivity1::alarm_run_start() call_back completeBGM()");
                    if( isFinish == false)
                         _alarm_run_start();
                }
                @Override
                public void error() {
                }
            };
            // alarm_speaker 1 selects the alarm-stream variant of the intro playback.
            if( alarm_speaker == 1 )
                AlarmUtil.play_alarm_sound_with_alarm_sound(_content, "time_mango.mp3",call_back);
            else
                AlarmUtil.play_alarm_sound(_content, "time_mango.mp3",call_back);
        }
        else{
            _alarm_run_start();
        }
    }
    /**
     * Restarts the queue at index 0 when sound is on and the queue is non-empty, then starts
     * vibration if enabled.
     */
    void _alarm_run_start(){
        if( volume_flag == 1 ){
                sound_index = 0;
            if(alarm_sound_list.size() > 0)
                play_sound_list();
        }

        AlarmUtil.l_log("AlarmActivity1::alarm_run_start()) vibarte_value=" + vibarte_value);
        if (vibarte_value == true)
            AlarmUtil.vibrate_play(_content);

        AlarmUtil.l_log("AlarmActivity1::alarm_run_start() end");

    }
    /**
     * Plays the queue entry at sound_index. Each completion releases the player and calls this
     * method again for the next index, so the queue plays strictly in order with one player at a
     * time.
     */
    public void play_sound_list(){


        AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() start sound_index=" + sound_index);
        int len = 0;
        if (alarm_sound_list != null)
            len = alarm_sound_list.size();
        if (len == 0)
            return;
        String filename = null;
        // Callers keep sound_index below the length: they reset it to 0 or check len > sound_index
        // first.
        String _str = alarm_sound_list.get(sound_index);
        AlarmUtil.l_log("AlarmActivity1::play_sound_list() _str=" + _str );
        String type = null;
        if( _str != null ) {
            // entries are "<type>@<relative path>"
            String[] _sa = _str.split("@");
            type = _sa[0];
            filename = _sa[1];
            AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() type=" + type + ",filename="+filename);
            // The previous player is released before a new one is built, so each entry gets a
            // fresh MediaPlayer.
            if (list_Player != null) {
                list_Player.release();
                list_Player = null;
            }
            list_Player = new MediaPlayer();
            // The stream type is set before the data source and prepareAsync, as MediaPlayer
            // requires it before preparation.
            if( alarm_speaker == 1 )
                list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
            else
                list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // CUS files are read from the app's external Alarms/TimeMango folder; if that fails,
            // the bundled www/sound/loading.mp3 asset plays instead, and if that fails too the
            // method returns without preparing.
            if( type.equals("CUS")) {
                try {
                    String base_path = getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString();
                    String path = base_path + "/" + filename;

                    list_Player.setDataSource(path);
                    list_Player.setLooping(false);
                } catch (IOException e) {
                    AlarmUtil.log_stack_trace(_content,"AlarmActivity1::play_sound_list()",e.getStackTrace());
                    AssetManager am = _content.getResources().getAssets();
                    try {
                        AssetFileDescriptor descriptor = am.openFd("www/sound/loading.mp3");
                        list_Player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        list_Player.setLooping(false);
                    } catch (Exception ex) {
                        AlarmUtil.log_stack_trace(_content, "AlarmActivity1::play_sound_list() read mp3 error ", ex.getStackTrace());
                        return;
                    }
                }
            }
            else if( type.equals("mp3")) {
                try {
                    String base_path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString();
                    String path = base_path + "/" + filename;
                    list_Player.setDataSource(path);

                    list_Player.setLooping(false);
                } catch (Exception e) {
                    AlarmUtil.log_stack_trace(_content,"AlarmActivity1::play_sound_list()",e.getStackTrace());
                    AssetManager am = _content.getResources().getAssets();
                    try {
                        AssetFileDescriptor descriptor = am.openFd("www/sound/loading.mp3");
                        list_Player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        list_Player.setLooping(false);
                    } catch (Exception ex) {
                        AlarmUtil.log_stack_trace(_content, "AlarmActivity1::play_sound_list() read mp3 error ", ex.getStackTrace());
                        return;
                    }
                }
            }
        }
        AlarmUtil.l_log("AlarmActivity1::play_sound_list() step 1");
        // Playback starts only once preparation completes and only while the alarm is not
        // finished.
        list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp) {
                AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onPrepared()");
                if( isFinish == false ) {
                    if( list_Player != null){
                        list_Player.start();
                    }
                    else{
                        AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onPrepared() mp is null");
                    }

                }
                AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onPrepared() end");
            }
        });
        // When an entry ends, the next one plays. After the last entry one pass is counted off:
        // with 3 entries and sound_list_count 2 it plays 0, 1, 2, waits 3 seconds, plays 0, 1, 2
        // again, then restores the volume and stops vibration.
        list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onCompletion() start");
                list_Player.release();
                list_Player = null;

                int len = alarm_sound_list.size();
                sound_index++;
                AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onCompletion() size<index[" + len + "<" + sound_index + "]");
                if (len > sound_index)
                    play_sound_list();
                else{
                    AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onCompletion() end");
                    sound_list_count = sound_list_count - 1;
                    if( sound_list_count > 0 ) {
                        // replay the whole list after a short pause
                        play_list_handler = new Handler();
                        playListRunnable = new Runnable() {
                            @Override
                            public void run() {
                                sound_index = 0;
                                if (alarm_sound_list.size() > 0)
                                    play_sound_list();
                            }
                        };
                        play_list_handler.postDelayed(playListRunnable, 3000);
                    }
                    else{
                        AlarmUtil.sound_volume_restore_by_type(_content, alarm_speaker);
                        if (vibarte_value == true)
                            AlarmUtil.vibrate_stop(_content);
                    }
                }
                AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onCompletion() logic end");
            }
        });
        // Preparation is asynchronous so file loading does not block the UI thread; start happens
        // in the onPrepared listener above.
        list_Player.prepareAsync();
    }

    @Override
    public void onResume() {
        // Each resume tries to start the alarm; because alarm_read_info returns false for an
        // unchanged t_id, resuming the same alarm does not restart it.
        AlarmUtil.file_log(_content, "AlarmActivity1::onResume()");
        super.onResume();
        start_alarm();
    }
    /**
     * Starts a newly loaded alarm. With sound on it first mutes the radio and raises the chosen
     * stream to volume, reports code 9, calls stopOtherApp and starts playback. The close
     * listeners are attached only after a successful load.
     */
    void start_alarm(){
        if( alarm_read_info() == true ) {
            AlarmUtil.l_log("AlarmActivity1::onResume() volume_flag=" + volume_flag);
            if (volume_flag == 1) {
                AlarmUtil.radioVolnum(_content,0.0f);
                AlarmUtil.sound_volume_up_by_type(_content, alarm_speaker,volume);
            }
            // The same reporting call is made with 1 when the user closes, 0 on timeout and 2 in
            // onDestroy.
            AlarmUtil.sendGPS(_content, t_id, 9, null);
            AlarmUtil.stopOtherApp(_content);
            alarm_run_start();
            AlarmUtil.file_log(_content, "AlarmActivity1::setBtn");
            // The alarm list, close button and whole screen area all close the alarm on release,
            // each reporting code 1 unless in preview.
            doning_alarm_list.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent m) {

                    if (m.getAction() == 1) {
                        if( preview == 0)
                            AlarmUtil.sendGPS(_content, t_id, 1, null);
                        click_close();
                    }
                    return true;
                }
            });
            close_btn.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent m) {

                    if (m.getAction() == 1) {
                        if( preview == 0)
                            AlarmUtil.sendGPS(_content, t_id, 1, null);
                        click_close();
                    }
                    return true;
                }
            });
            c_screen_view.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent m) {

                    if (m.getAction() == 1) {
                        if( preview == 0)
                            AlarmUtil.sendGPS(_content, t_id, 1, null);
                        click_close();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Fills doning_alarm_list with icons and titles of other alarm groups ringing at the given
     * time; icons are 50dp converted to pixels, so a density of 2.0 gives 100 px.
     */
    void view_doing_work(int hour, int min ){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int percentWidth = dm.widthPixels;
        int percentHeight = dm.heightPixels;
        int percentLL = (int) (dm.density * 50);
        // Clearing first keeps a reload from stacking a second copy of the list.
        doning_alarm_list.removeAllViews();
        try {
            JSONArray time_list = AlarmUtil.getTimeTable(_content, hour,min);
            if (time_list != null) {
                int len = time_list.length();
                for (int i = 0; i < len; i++) {

                    JSONObject templist = (JSONObject) time_list.get(i);
                    int c_p_id = templist.getInt("p_id");
                    String the_type = templist.getString("type");

                    // show other alarms ringing at the same time
                    if( p_id != c_p_id && (the_type.equalsIgnoreCase("alarm") || the_type.equalsIgnoreCase("alarm_snooze")) ){
                        boolean is_alarm = AlarmUtil.check_ring(_content, c_p_id);
                        if( is_alarm) {
                            int c_t_id = templist.getInt("t_id");
                            JSONObject time_data = AlarmUtil.getTimeItemData(_content, c_t_id);
                            String icon = time_data.getString("icon");
                            String lang_nat = time_data.getString("lang_nat");
                            String voice_code = time_data.getString("voice_code");
                            String m_key = lang_nat + "_" + voice_code;
                            JSONObject ment_data = (JSONObject) time_data.get("ment_data");
                            // The ment entry is looked up by exact language key with no fallback;
                            // a missing key throws, and the catch below then skips all remaining
                            // entries.
                            JSONObject m_data = (JSONObject) ment_data.get(m_key);
                            String title = m_data.getString("title");
                            create_work(percentLL, percentLL, percentLL, percentLL, icon, title);
                        }
                    }
                }
            }
        }
        catch (JSONException e){
            AlarmUtil.log_stack_trace(_content,"view_doing_work()",e.getStackTrace());
        }

    }

    /**
     * Builds one list item: a vertical layout holding the icon from the red asset folder, scaled
     * to width by height, over the centered title. Weight 1.0 shares the list's space equally
     * among items.
     */
    void create_work(int mLL,int mT,int width,int height,String icon,String title ){
        try {
            LinearLayout ll = new LinearLayout(_content);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
            ll.setLayoutParams(layoutParams);
            ll.setOrientation(LinearLayout.VERTICAL);
            AssetManager am = this.getResources().getAssets();
            InputStream icon_bitmap_stream = am.open("www/img/icon/red/" + icon, AssetManager.ACCESS_STREAMING);
            Bitmap bg_bitmap = BitmapFactory.decodeStream(icon_bitmap_stream);
            icon_bitmap_stream.close();
            bg_bitmap =  Bitmap.createScaledBitmap(bg_bitmap,width,height,true);
            ImageView temp_image = new ImageView(_content);
            temp_image.setImageBitmap(bg_bitmap);
            ll.addView(temp_image);

            TextView mTv = new TextView(_content);
            mTv.setText(title);
            mTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);


            ll.addView(mTv);

            doning_alarm_list.addView(ll);
        }
        catch (Exception e){
            AlarmUtil.file_log(_content, "AlarmActivity1::create_belongin() bg_bitmap load fail");
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        AlarmUtil.l_log("AlarmActivity1::onStart()");
    }
    @Override
    public void onConfigurationChanged(Configuration info) {

        super.onConfigurationChanged(info);
    }
    @Override
    protected void onStop() {
        super.onStop();
        AlarmUtil.file_log(_content, "AlarmActivity1::onStop()");
    }
    /**
     * After onRestart, onResume follows and also calls start_alarm; with an unchanged t_id both
     * calls find nothing new and return without effect.
     */
    @Override
    public void onRestart() {
        AlarmUtil.l_log("AlarmActivity1::onRestart()");
        super.onRestart( );
        start_alarm();
    }
    /**
     * Reports code 2. If the activity is destroyed without a close, timeout or delay having set
     * isFinish, stop_alarm runs so the sound, vibration and timers stop and the volume is
     * restored. The ad is then removed.
     */
    @Override
    public void onDestroy(){
        AlarmUtil.file_log(_content, "AlarmActivity1::onDestroy()");
        AlarmUtil.sendGPS(_content, t_id, 2, null);
        if (isFinish == false)
            stop_alarm();
        notice_ad.remove_ad();
        super.onDestroy();
    }
    // back key is ignored while the alarm is showing
    @Override
    public void onBackPressed(){
    }

}

/*
 * Full-screen alarm screen that wakes the device, reads the alarm named by the launching intent,
 * plays its sound and offers dismiss or snooze buttons. onCreate binds views looked up by name and
 * wires the buttons and ad callbacks. onResume calls alarm_read_info, which loads the stored alarm
 * and group JSON into fields, then raises the volume and calls alarm_run_start to play background
 * music, radio, a spoken voice list or a default sound. A one-second timer refreshes the clock
 * text and a one-shot timer ends the alarm after a timeout. The buttons, the timeout and onDestroy
 * all end through stop_alarm, which cancels the timers, stops sound through stop_sound, restores
 * volume and finishes the screen.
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
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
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
import android.widget.Toast;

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

/**
 * Shared state lives in fields: alarm_read_info fills the volume, sound and snooze fields, and
 * alarm_run_start, setSoundList and the button handlers read them later.
 */
public class NormalAlarm extends Activity {

    /**
     * Set to this activity in onCreate and used as the Context for every AlarmUtil call, including
     * calls made from timer threads and media listeners.
     */
    private Context _content;
    /**
     * Package whose resources supply every layout, view id and drawable that onCreate looks up
     * with getIdentifier.
     */
    private String package_name = "com.evsatix.timemango2";
    private MusicIntentReceiver myReceiver;

    public String ad_id;
    ImageView c_icon_view;
    ImageView c_ani_view;
    TextView c_id_text;
    TextView c_title_view;
    TextView c_time_view;
    Button close_btn;

    ImageView loading_ani;
    RelativeLayout loading_box;

    RelativeLayout snooze_btns;
    RelativeLayout normal_btns;

    Button snooze_close_btn;
    TextView snooze_close_btn_txt;

    Button snooze_left_btn;
    TextView snooze_btn_text;
    TextView snooze_count_text;
    TextView snooze_time_text;

    /**
     * Snooze settings copied from the alarm's snooze_data. Each is overwritten only when its key
     * is present, so an absent key leaves the value from an earlier alarm shown by this activity.
     */
    int snooze_min = 0;
    int snooze_max = 0;
    int snooze_count = 0;
    /**
     * Chooses which button group viewBtns shows. It is set from the snooze rules in
     * alarm_read_info.
     */
    boolean bSnooze_btn = false;

    RelativeLayout c_screen_view;
    RelativeLayout ad_main_view;
    /**
     * Alarm group id taken from the intent. It selects the group JSON and is passed with t_id to
     * the snooze calls.
     */
    int p_id = 0;
    /**
     * Id of the alarm now showing. onCreate sets it to 0, and alarm_read_info reloads only when
     * the intent carries a different id, so 0 also means nothing has been loaded yet.
     */
    int t_id = 0;
    /**
     * Volume read from the alarm data. A value of 0 or less switches alarm_speaker to 0.
     */
    float volume = 0;
    /**
     * The default of 1 means this activity plays sound and manages the system volume. Any other
     * value leaves only vibration and the buttons.
     */
    int volume_flag = 1;
    int vibrate = 0;
    boolean vibrate_value=false;
    int alarm_type=0;
    /**
     * Default timeout in minutes. alarm_run_start turns 30 into 1,800,000 ms unless the base
     * category replaces it.
     */
    int time_value=30;
    TimerTask myRunnableBase;
    TimerTask myRunnable;
    /**
     * The button handlers set this so a second touch does nothing. The media listeners check it so
     * they stop chaining clips once the alarm is closing.
     */
    boolean isFinish = false;
    boolean bLastAlarm = false;

    int type_1_count = 2;
    JSONObject bgm_data;
    /**
     * m_folder holds the alarm's own voice clip and g_folder holds the time-of-day clips. Each is
     * built as language/voice code/ with a trailing slash.
     */
    String m_folder;
    String g_folder;
    boolean isRead = false;

    private AnimationDrawable frameAnimation;
    private AnimationDrawable loading_frameAnimation;

    //alarm data

    String c_bgm;
    String c_bgm_id;
    String c_bgm_type;
    String c_sound;
    String c_alarm_note;
    String mAlarmNote;
    String category;
    JSONObject _l_time;

    /**
     * Queue of sounds to speak. Each entry is a type and a relative path joined by @, either mp3
     * for shared clips or CUS for the alarm's own clip.
     */
    ArrayList<String> alarm_sound_list = new ArrayList<String>();

    /**
     * Player for the current list entry, and that entry's index. Only one list player is held at a
     * time: it is released before each new entry and in stop_sound.
     */
    MediaPlayer list_Player = null;
    int sound_index = 0;

    /**
     * Handler and task for the delayed replay of the list. stop_alarm removes the pending task.
     */
    public Handler play_list_handler = null;
    public Runnable playListRunnable = null;

    /**
     * A value of 1 plays through the alarm stream and any other value through the music stream. It
     * is also passed to the volume and default-sound helpers.
     */
    int alarm_speaker = 1;

    /**
     * Repeating timer that refreshes the clock text every second. alarm_read_info schedules it and
     * stop_alarm cancels it.
     */
    Timer time_timer;
    TimerTask tt;
    TextView n_time_view;

    /**
     * Native ad shown inside ad_main_view. Its callback, set in onCreate, swaps it with the alarm
     * icon.
     */
    TMAlarmNativeAd notice_ad = new TMAlarmNativeAd();

    /*header*/

    RelativeLayout remind_icon_back;
    ImageView l_icon_view;
    TextView l_time_view;

    TextView n_title_view;
    ImageView n_icon_view;

    RelativeLayout next_icon_back;

    /**
     * type_0_handler is the one-shot timer that ends the alarm after the timeout set in
     * alarm_run_start.
     */
    Timer type_base_handler;
    Timer type_0_handler;

    /**
     * A value of 1 means a random station is picked at play time. A value of 0 means the url and
     * channel stored with the alarm are used.
     */
    int radio_random=0;

    /**
     * Plays the background music, ringtone or default sound for this screen. stop_sound stops it.
     */
    CBGMPlayer mBgmPlayer = new CBGMPlayer();


    /**
     * Stops vibration, background music and the voice list player. The volume is restored only
     * when volume_flag is 1, the only case in which onResume raised it, so the raise and the
     * restore stay paired. Running it twice releases nothing twice, because list_Player is nulled
     * after release. It is also called when a new alarm arrives and when the ad is clicked.
     */
    public void stop_sound(){

        AlarmUtil.file_log(_content,"NormalAlarm::stop_sound() start");

        AlarmUtil.vibrate_stop(_content);
        mBgmPlayer.stop_bgm();

        if( list_Player != null){
            list_Player.release();
            list_Player = null;
        }

        if(volume_flag == 1){
            AlarmUtil.sound_volume_restore_by_type(_content, alarm_speaker);
        }

        AlarmUtil.file_log(_content,"NormalAlarm::stop_sound() end");

    }

    /**
     * Shows a toast with the snooze length, then stops the alarm. With snooze_min 5, the [n]
     * placeholder in the localized text becomes 5. Unlike the close buttons, it does not call
     * clear_snooze, so the snooze data kept by AlarmUtil is left in place.
     */
    public void start_snooze(){

        String tmp_str =  AlarmUtil.getStringValue(_content, "str_600_0002");
        // An empty lookup result falls back to built-in text that carries the same [n]
        // placeholder.
        if(tmp_str.length() == 0){
            tmp_str = "[n]분 후에 다시 울림";
        }

        tmp_str = tmp_str.replace("[n]",Integer.toString(snooze_min));

        Toast.makeText(_content, tmp_str, Toast.LENGTH_LONG).show();
        stop_alarm();

    }

    /**
     * Resets the stored snooze data for this group and alarm, and cancels the snooze registered
     * under the normal_snooze name. Dismissal and the timeout both call it before stop_alarm.
     */
    public void clear_snooze(){

        AlarmUtil.changeSnoozeTimeDataWithCount(_content,p_id,t_id, -1, -1);
        AlarmUtil.cancelSnooze(_content, p_id, t_id, "normal_snooze");

    }

    /**
     * Shuts the alarm down in a fixed order. First come the timers and the pending list replay, so
     * none of them can restart sound. Then stop_sound runs, followed by the radio level and the
     * other-app pause that onResume and alarm_run_start set up. If the main screen is not running,
     * it is started before this activity finishes. Callers are the buttons, the timeout on the
     * Timer thread, and onDestroy.
     */
    public void stop_alarm(){

        AlarmUtil.file_log(_content,"NormalAlarm::stop_alarm()");

        if(type_base_handler != null){
            type_base_handler.cancel();
            type_base_handler = null;
        }

        if(myRunnableBase != null){
            myRunnableBase.cancel();
            myRunnableBase = null;
        }

        if(time_timer != null){
            time_timer.cancel();
            time_timer = null;
        }

        if(type_0_handler != null){
            type_0_handler.cancel();
            type_0_handler = null;
        }

        // This pair is only set once the voice list has played to its end. Removing the callback
        // keeps the 1500 ms replay from starting after close.
        if(play_list_handler != null && playListRunnable != null)
        {
            play_list_handler.removeCallbacks(playListRunnable);
        }
        stop_sound();

        // Sets the radio level back to 1, undoing the 0 set in onResume.
        AlarmUtil.radioVolnum(_content, (float) 1);

        AlarmUtil.l_log("stop_alarm() step");

        // Counterpart of the stopOtherApp call at the top of alarm_run_start.
        AlarmUtil.abandonOtherApp(_content);

        if( AlarmUtil.checkMainActivity(_content, "com.evsatix.timemango2.MainActivity") == false ) {
            AlarmUtil.file_log(_content,"NormalAlarm::stop_alarm() call MainActivity");
            Intent intnet = new Intent(_content, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK starts the main screen in its own task, apart from this
            // finishing activity.
            intnet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _content.startActivity(intnet);
        }else{
            AlarmUtil.l_log("com.evsatix.timemango2 is running");
        }

        // finish leads to onDestroy. stop_sound has already nulled list_Player by then, so
        // onDestroy does not run stop_alarm a second time.
        finish();

        AlarmUtil.l_log("stop_alarm() end");
    }


    /**
     * Frame animations run only while the window has focus, because an AnimationDrawable cannot be
     * started before the window is attached. They stop whenever focus is lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (frameAnimation != null) {
                frameAnimation.start();
            }

            if (loading_frameAnimation != null) {
                loading_frameAnimation.start();
            }

        } else {
            if (frameAnimation != null) {
                frameAnimation.stop();
            }

            if (loading_frameAnimation != null) {
                loading_frameAnimation.stop();
            }
        }
    }

    /**
     * Builds the screen but loads no alarm data. That happens in onResume, so an intent delivered
     * later through onNewIntent is read the same way. The icon, animation and both button groups
     * start hidden and appear once alarm_read_info and viewBtns run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        isFinish = false;
        _content = this;

        AlarmUtil.file_log(this,"NormalAlarm::onCreate()  start");

        // requestWindowFeature must run before setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED// if u want to show window even the screen is locked
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // if u want to turn on screen
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD//show window even with keyguard (nice)
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        // Records in a static AlarmUtil field whether a headset is connected.
        AlarmUtil.isHeadSet = AlarmUtil.headsetCheck(this);

        // Every resource id is resolved by name inside package_name. getIdentifier returns 0 for a
        // name it cannot find.
        int vid  = getResources().getIdentifier("activity_alarm", "layout", this.package_name);
        int r_ani_id  = getResources().getIdentifier("alarm_ani_list", "layout", this.package_name);

        int icon_image = getResources().getIdentifier("icon_image", "id", this.package_name);
        int icon_txt = getResources().getIdentifier("icon_txt", "id", this.package_name);
        int cur_time = getResources().getIdentifier("cur_time", "id", this.package_name);
        int ani_imageView = getResources().getIdentifier("ani_imageView", "id", this.package_name);
        int close_btn = getResources().getIdentifier("close_btn", "id", this.package_name);
        getResources().getIdentifier("adView", "id", this.package_name);
        getResources().getIdentifier("adView_test", "id", this.package_name);
        int RelativeLayout01  = getResources().getIdentifier("RelativeLayout01", "id", this.package_name);
        int delay_time_btn  = getResources().getIdentifier("delay_time_btn", "id", this.package_name);
        int ad_time_btn_txt  = getResources().getIdentifier("ad_time_btn_txt", "id", this.package_name);
        int id_text  = getResources().getIdentifier("id_text", "id", this.package_name);
        int ad_main_view  = getResources().getIdentifier("ad_main_view", "id", this.package_name);
        int nomal_btns  = getResources().getIdentifier("normal_btns", "id", this.package_name);
        int snooze_btns  = getResources().getIdentifier("snooze_btns", "id", this.package_name);

        int snooze_close_btn  = getResources().getIdentifier("snooze_close_btn", "id", this.package_name);
        int snooze_close_btn_txt  = getResources().getIdentifier("snooze_close_btn_txt", "id", this.package_name);
        int snooze_left_btn  = getResources().getIdentifier("snooze_left_btn", "id", this.package_name);
        int snooze_btn_text  = getResources().getIdentifier("snooze_btn_text", "id", this.package_name);
        int snooze_count_text  = getResources().getIdentifier("snooze_count_text", "id", this.package_name);
        int snooze_time_text  = getResources().getIdentifier("snooze_time_text", "id", this.package_name);

        int id_loading_image  = getResources().getIdentifier("id_loading_image", "id", this.package_name);
        int loading_box  = getResources().getIdentifier("loading_box", "id", this.package_name);

        AlarmUtil.l_log("onCreate view_id=" + vid);

        setContentView(vid);

        AlarmUtil.l_log("onCreate step 1");

        this.c_title_view = (TextView) this.findViewById(icon_txt);
        this.c_time_view = (TextView) this.findViewById(cur_time);
        this.c_icon_view = (ImageView) this.findViewById(icon_image);
        this.c_ani_view = (ImageView) this.findViewById(ani_imageView);
        this.close_btn = (Button) this.findViewById(close_btn);
        this.c_screen_view = (RelativeLayout)this.findViewById(RelativeLayout01);
        this.ad_main_view= (RelativeLayout)this.findViewById(ad_main_view);

        this.snooze_btns= (RelativeLayout)this.findViewById(snooze_btns);
        this.normal_btns= (RelativeLayout)this.findViewById(nomal_btns);

        this.snooze_close_btn   = (Button)this.findViewById(snooze_close_btn);
        this.snooze_close_btn_txt = (TextView)this.findViewById(snooze_close_btn_txt);
        this.snooze_left_btn    = (Button)this.findViewById(snooze_left_btn);
        this.snooze_btn_text    = (TextView)this.findViewById(snooze_btn_text);
        this.snooze_count_text  = (TextView)this.findViewById(snooze_count_text);
        this.snooze_time_text   = (TextView)this.findViewById(snooze_time_text);

        this.loading_ani   = (ImageView) this.findViewById(id_loading_image);
        this.loading_box = (RelativeLayout)this.findViewById(loading_box);

        // The animation list becomes the view's background so it can be read back as an
        // AnimationDrawable. onWindowFocusChanged starts it.
        this.c_ani_view.setBackgroundResource(r_ani_id);
        this.frameAnimation = (AnimationDrawable) this.c_ani_view.getBackground();

        int ani_loading = getResources().getIdentifier("loading_ani",  "drawable", this.package_name);
        this.loading_ani.setBackgroundResource(ani_loading);
        this.loading_frameAnimation = (AnimationDrawable) this.loading_ani.getBackground();

        this.c_id_text = (TextView) this.findViewById(id_text);
        Button btn = (Button) this.findViewById(delay_time_btn);
        TextView btn_txt = (TextView) this.findViewById(ad_time_btn_txt);
        // The delay button and its label are hidden for good on this screen.
        btn.setVisibility(View.GONE);
        btn_txt.setVisibility(View.GONE);

        // Hidden until the radio path in alarm_run_start shows it while a station connects.
        this.loading_box.setVisibility(View.GONE);

        // Ad events: a click silences the sound but keeps the screen and the timeout running. A
        // loaded ad takes the place of the icon and animation, and an ad error brings them back.
        notice_ad.callback = new AdClickCallback() {

            @Override
            public void onClick() {
                stop_sound();
            }


            @Override
            public void onLoaded() {
                NormalAlarm.this.c_icon_view.setVisibility(View.GONE);
                NormalAlarm.this.c_ani_view.setVisibility(View.GONE);
            }


            @Override
            public void onError() {
                NormalAlarm.this.c_icon_view.setVisibility(View.VISIBLE);
                NormalAlarm.this.c_ani_view.setVisibility(View.VISIBLE);
            }
        };

        boolean adTest = AlarmUtil.getAdTestValue(this);
        int ad_id  = getResources().getIdentifier("ad_layout_big", "layout", this.package_name);
        // The big ad layout is inflated into ad_main_view. The test flag comes from the app's
        // settings through AlarmUtil.
        notice_ad.init(adTest, AlarmUtil.LOG_TAG,  this, getResources(), ad_id, this.ad_main_view, false);

        AlarmUtil.l_log("onCreate step 2");
        // Resetting t_id makes the first alarm_read_info treat any nonzero intent id as a new
        // alarm.
        t_id = 0;

        // Dismiss button. It acts on ACTION_UP only and returns true to consume every event.
        // isFinish lets only the first release through, so repeated touches cannot stop twice.
        // Snooze is cleared before the alarm stops.
        this.close_btn.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int id = event.getAction();

                if(id == MotionEvent.ACTION_UP){

                    if(isFinish == false){

                        isFinish = true;
                        AlarmUtil.file_log(_content,"NormalAlarm::alarm out by touch");
                        AlarmUtil.sendGPS(_content, t_id,1, null);
                        clear_snooze();
                        stop_alarm();
                    }
                }

                return true;
            }
        });

        // Dismiss button inside the snooze group. It takes the same steps as close_btn.
        this.snooze_close_btn.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int id = event.getAction();

                if(id == MotionEvent.ACTION_UP){

                    if(isFinish == false){

                        isFinish = true;
                        AlarmUtil.file_log(_content,"NormalAlarm::alarm out by touch");
                        AlarmUtil.sendGPS(_content, t_id,1, null);

                        clear_snooze();
                        stop_alarm();
                    }
                }

                return true;
            }
        });

        // Snooze button. It uses the same isFinish guard as the close buttons but calls
        // start_snooze, which leaves the snooze data in place.
        this.snooze_left_btn.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int id = event.getAction();

                if(id == MotionEvent.ACTION_UP){

                    if(isFinish == false){
                        isFinish = true;
                        AlarmUtil.file_log(_content,"NormalAlarm::alarm out by touch");
                        AlarmUtil.sendGPS(_content, t_id,1, null);
                        start_snooze();
                    }
                }

                return true;
            }
        });

        // Both groups stay hidden until alarm_run_start calls viewBtns, so no button can be
        // pressed before sound setup.
        this.snooze_btns.setVisibility(View.GONE);
        this.normal_btns.setVisibility(View.GONE);

        // Empty lookups fall back to built-in labels for the snooze and dismiss buttons.
        String tmp = AlarmUtil.getWorldValue(_content, "wrd_13_0114");
        if(tmp.length() == 0){
            tmp = "알람 연장";
        }
        this.snooze_btn_text.setText(tmp);

        tmp = AlarmUtil.getWorldValue(_content, "wrd_13_0115");
        if(tmp.length() == 0){
            tmp = "알람 해제";
        }
        this.snooze_close_btn_txt.setText(tmp);

        // These stay hidden until alarm_read_info loads the alarm icon.
        this.c_icon_view.setVisibility(View.GONE);
        this.c_ani_view.setVisibility(View.GONE);

        AlarmUtil.l_log("onCreate end");
    }

    /**
     * Replaces the stored intent so the next onResume reads the new extras. alarm_read_info
     * reloads only if the new t_id differs.
     */
    @Override
    protected void onNewIntent(Intent intent){

        super.onNewIntent(intent);
        setIntent(intent);
        AlarmUtil.l_log("onNewIntent");

    }

    /**
     * Loads the alarm for the intent's p_id and t_id into fields. It returns true only when a new
     * alarm was loaded and the clock timer started. It returns false and changes nothing when t_id
     * matches the alarm already shown, for example on resume after the screen was covered. It
     * finishes the activity when the time data is null or any exception is thrown. Only the first
     * element of the time data array is used.
     */
    boolean alarm_read_info(){

        Bundle bundle = getIntent().getExtras();
        AssetManager assetMgr = this.getResources().getAssets();

        try{

            // Stays 0 when the extra is missing. That matches the initial t_id, so nothing is
            // loaded.
            int _t_id=0;

            if(bundle != null ){
                if(bundle.get("p_id") != null){
                    // Extras are converted with toString so both numeric and text values parse. A
                    // non-numeric value throws, and the generic catch closes the screen.
                    p_id = Integer.parseInt(bundle.get("p_id").toString());
                }

                if(bundle.get("t_id") != null){
                    _t_id = Integer.parseInt(bundle.get("t_id").toString());
                }
            }

            AlarmUtil.file_log(_content,"NormalAlarm::alarm_read_info() _t_id=" + _t_id + ",t_id=" + t_id + ", p_id=" + p_id);

            if(_t_id != t_id){

                // The speaker choice is read before the volume, which may later force it to 0.
                alarm_speaker = AlarmUtil.getAlarmSound( _content);

                // Silences any alarm already playing before the fields switch to the new one.
                stop_sound();
                t_id = _t_id;
                AlarmUtil.file_log(_content,"NormalAlarm::alarm_read_info() t_id=" + t_id);

                JSONObject alarm_data = AlarmUtil.getAlarmGroupData(this, p_id);
                JSONArray time_data = AlarmUtil.getAlarmData(this, t_id);

                if(time_data != null){

                    int len = time_data.length();
                    AlarmUtil.file_log(_content,"NormalAlarm::alarm_read_info() len=" + len);

                    // Only index 0 is used; len is only logged.
                    JSONObject c_data = (JSONObject) time_data.get(0);

                    JSONObject time_snooze_data = null;

                    if(c_data.has("snooze_data")) {
                        time_snooze_data = c_data.getJSONObject("snooze_data");
                    }

                    bSnooze_btn = false;

                    if(time_snooze_data != null){

                        if(time_snooze_data.has("sz_minute")) {
                            snooze_min = time_snooze_data.getInt("sz_minute");
                        }

                        if(time_snooze_data.has("max")) {
                            snooze_max = time_snooze_data.getInt("max");
                        }

                        if(time_snooze_data.has("count")) {
                            snooze_count= time_snooze_data.getInt("count");
                        }

                        String tmp = AlarmUtil.getWorldValue(_content, "wrd_4_0017");
                        if( tmp.length() == 0){
                            tmp = "[m]분";
                        }
                        tmp = tmp.replace("[m]", Integer.toString(snooze_min));
                        this.snooze_time_text.setText(tmp);

                        // Shows the count as snooze_count minus one against the max. With count 2
                        // and max 3 the text is 1/3.
                        this.snooze_count_text.setText(String.format("%d/%d", snooze_count - 1, snooze_max ));



                        AlarmUtil.l_log("NormalAlarm::alarm_read_info() time_snooze_data snooze_min=" + snooze_min +",snooze_max="+snooze_max+",snooze_count="+snooze_count );


                        // Snooze is offered only when the count is set (not -1), is no more than
                        // max, and both minutes and max are nonzero. With sz_minute 5 and max 3, a
                        // count of 3 shows the snooze group, while a count of 4 or a max of 0
                        // shows the dismiss group.
                        if( snooze_count != -1 && snooze_count <= snooze_max && snooze_min != 0 && snooze_max != 0) {
                            bSnooze_btn = true;
                        } else {
                            bSnooze_btn = false;
                        }

                    }

                    category = alarm_data.getString("category");

                    AlarmUtil.file_log(_content,"NormalAlarm::onCreate() category=" + category);

                    // Reset so a base alarm without bgm_data leaves c_bgm null, and
                    // alarm_run_start then plays no music for it.
                    c_bgm = null;
                    c_bgm_type = null;

                    AlarmUtil.l_log("NormalAlarm::alarm_read_info() c_data=" + c_data);

                    // Base alarms use background music or radio. Every other category speaks a
                    // voice clip chosen from ment_data.
                    if(category.equalsIgnoreCase("base") ) {

                        if(c_data.has("bgm_data")) {
                            bgm_data = (JSONObject) c_data.get("bgm_data");

                            if(bgm_data != null){

                                // The type defaults to mango when bgm_data gives none. That falls
                                // into the final else branch, which reads the sound key.
                                c_bgm_type = "mango";

                                if(bgm_data.has("type")) {
                                    c_bgm_type = bgm_data.getString("type");
                                }

                                AlarmUtil.l_log("NormalAlarm::alarm_read_info() c_bgm_type="+c_bgm_type);

                                if(c_bgm_type.equals("radio")){

                                    if(bgm_data.has("random")) {
                                        radio_random = bgm_data.getInt("random");
                                    }

                                    AlarmUtil.l_log("NormalAlarm::alarm_read_info() radio_random="+radio_random);


                                    // For a random station the url and channel are left unset.
                                    // alarm_run_start picks the station.
                                    if(radio_random == 0){
                                        c_bgm = bgm_data.getString("url");
                                        c_bgm_id = bgm_data.getString("channel_id");
                                    }

                                    AlarmUtil.save_radio_data(_content, bgm_data.toString());

                                }else if(c_bgm_type.equals("device") || c_bgm_type.equals("ringtone")){

                                    c_bgm_id = bgm_data.getString("id");
                                    c_bgm = bgm_data.getString("url");


                                }else{
                                    c_bgm = bgm_data.getString("sound");
                                }

                                AlarmUtil.l_log("NormalAlarm::alarm_read_info() c_bgm="+c_bgm);
                            }
                        }

                        String alarm_note = alarm_data.getString("title");

                        // Boolean.valueOf is true only for the text true in any letter case, so a
                        // missing setting leaves the title unset.
                        boolean natived_view_ad = Boolean.valueOf(AlarmUtil.readSetting(_content,  "g_natived_view_ad"));
                        if(natived_view_ad == true) {
                            c_title_view.setText(alarm_note);
                        }

                    }else {
                        String lang_nat = c_data.getString("lang_nat");
                        String voice_code = c_data.getString("voice_code");
                        String _lang_nat = lang_nat + "_" + voice_code;

                        // Default clip folder: lang_nat en with voice_code v1 gives en/v1/. A
                        // random or voice-specific entry below may replace it.
                        m_folder = lang_nat+"/" + voice_code + "/";

                        AlarmUtil.l_log("NormalAlarm::alarm_read_info() _lang_nat=" + _lang_nat);

                        // The folder for the time clips comes from the app's language and voice
                        // settings, not from the alarm.
                        g_folder = AlarmUtil.readSetting(_content,  "language") + "/" + AlarmUtil.readSetting(_content, "voice_code")+"/";

                        JSONObject ment_data = (JSONObject) c_data.get("ment_data");

                        AlarmUtil.l_log("NormalAlarm::alarm_read_info() ment_data=" + ment_data.toString());

                        JSONObject voice_data = null;

                        // Prefers the entry keyed by language_voicecode, otherwise the first key.
                        // An empty ment_data leaves voice_data null, c_sound becomes null, and the
                        // default sound plays later.
                        if(ment_data.has(_lang_nat)) {

                            voice_data = (JSONObject) ment_data.get(_lang_nat);

                        }else{

                            Iterator<String> keys = ment_data.keys();

                            if(keys.hasNext()) {
                                String key = keys.next(); // First key in your json object
                                voice_data = ment_data.getJSONObject(key);
                            }
                        }

                        if(voice_data != null) {

                            int random_voice_flag = -1;
                            JSONArray randomVoiceList = null;

                            if(c_data.has("random_voice_flag")) {
                                random_voice_flag = c_data.getInt("random_voice_flag");
                            }

                            if(c_data.has("random_voice_list")) {
                                randomVoiceList = (JSONArray) c_data.get("random_voice_list");
                            }

                            AlarmUtil.l_log("NormalAlarm::onCreate()) random_voice_flag=" + random_voice_flag);
                            AlarmUtil.l_log("NormalAlarm::onCreate()) random_voice_list=" + randomVoiceList);

                            boolean isRandomVoice = false;

                            // A random voice is tried when the flag is 0 or more and the list is
                            // not empty. Up to 5 random draws are made, repeats allowed, and the
                            // first entry with lang_nat, voice_code and sound wins. If none of the
                            // 5 draws qualifies, the fixed voice below is used.
                            if (random_voice_flag > -1 && randomVoiceList != null) {

                                int randomVoiceCount = randomVoiceList.length();

                                if (randomVoiceCount > 0) {

                                    int retry_count = 5;
                                    Random random = new Random();

                                    for (int kk = 0; kk < retry_count; kk++) {
                                        int random_index = random.nextInt(randomVoiceCount);
                                        JSONObject voice_data_r = (JSONObject) randomVoiceList.get(random_index);

                                        AlarmUtil.l_log("NormalAlarm::onCreate()) voice_data=" + voice_data_r);

                                        String voice_lang_nat = null;
                                        String voice_voice_code = null;
                                        String voice_sound = null;

                                        if (voice_data_r.has("lang_nat")) {
                                            voice_lang_nat = voice_data_r.getString("lang_nat");
                                        }

                                        if (voice_data_r.has("voice_code")) {
                                            voice_voice_code = voice_data_r.getString("voice_code");
                                        }

                                        if (voice_data_r.has("sound")) {
                                            voice_sound = voice_data_r.getString("sound");
                                        }

                                        AlarmUtil.l_log("NormalAlarm::onCreate()) voice_lang_nat=" + voice_lang_nat);
                                        AlarmUtil.l_log("NormalAlarm::onCreate()) voice_voice_code=" + voice_voice_code);
                                        AlarmUtil.l_log("NormalAlarm::onCreate()) voice_sound=" + voice_sound);

                                        if (voice_lang_nat != null && voice_voice_code != null && voice_sound != null) {

                                            c_sound = voice_sound;
                                            m_folder = voice_lang_nat+"/" + voice_voice_code + "/";
                                            isRandomVoice = true;
                                            break;
                                        }

                                    }

                                }
                            }

                            AlarmUtil.l_log("NormalAlarm::onCreate()) isRandomVoice=" + isRandomVoice);

                            // Fixed voice: sound is required, while the folder is replaced only
                            // when both lang_nat and voice_code are present.
                            if (!isRandomVoice) {

                                String _lang_nat2 = null;
                                String _voice_code = null;

                                if(voice_data.has("lang_nat")) {
                                    _lang_nat2 = voice_data.getString("lang_nat");
                                }

                                if(voice_data.has("voice_code")) {
                                    _voice_code = voice_data.getString("voice_code");
                                }

                                c_sound = voice_data.getString("sound");

                                if (_voice_code != null && _lang_nat2 != null) {
                                    m_folder = _lang_nat2 + "/" + _voice_code + "/";
                                }
                            }

                            AlarmUtil.l_log("NormalAlarm::onCreate()) c_sound=" + c_sound);
                            AlarmUtil.l_log("NormalAlarm::onCreate()) m_folder=" + m_folder);

                            // alarm_note is required: getString throws when it is missing, and the
                            // catch closes the screen.
                            c_alarm_note = voice_data.getString("alarm_note");

                            boolean natived_view_ad = Boolean.valueOf(AlarmUtil.readSetting(_content, "g_natived_view_ad"));
                            if (natived_view_ad) {
                                c_title_view.setText(c_alarm_note);
                            }

                        } else {
                            c_sound = null;
                        }

                    }

                    // The volume is stored as text and parsed here. A non-numeric value throws,
                    // and the screen closes.
                    String f_tmp = c_data.getString("volume");
                    volume = Float.parseFloat(f_tmp);
                    // A volume of zero or less moves list playback to the music stream, because
                    // alarm_speaker becomes 0.
                    if(volume <= 0){
                        alarm_speaker = 0;
                    }

                    if(c_data.has("volume_flag")) {
                        volume_flag = c_data.getInt("volume_flag");
                    }

                    if(c_data.has("vibrate")) {
                        vibrate = c_data.getInt("vibrate");
                    }
                    else if(c_data.has("vibate")) { // alternative key spelling "vibate"
                        vibrate = c_data.getInt("vibate");
                    }

                    // Any positive vibrate value turns vibration on; zero or a missing key turns
                    // it off.
                    if(vibrate > 0){
                        vibrate_value = true;
                    }else{
                        vibrate_value = false;
                    }

                    AlarmUtil.file_log(_content,"NormalAlarm::onCreate()) f_tmp=" + f_tmp + ",volume="+volume+",vibrate="+vibrate+",vibrate_value="+vibrate_value);

                    // The icon is loaded from bundled assets. A missing file throws and ends the
                    // screen through the catch.
                    InputStream ims = assetMgr.open("www/img/icon/blue/" + c_data.getString("icon"), AssetManager.ACCESS_BUFFER);
                    AlarmUtil.l_log("onCreate bg_bitmap load ok");
                    Bitmap bitmap_bg = BitmapFactory.decodeStream(ims);

                    this.c_icon_view.setImageBitmap(bitmap_bg);
                    ims.close();

                    c_icon_view.setVisibility(View.VISIBLE);
                    c_ani_view.setVisibility(View.VISIBLE);

                    Date dNow = new Date( );
                    int hour = dNow.getHours();
                    int minute = dNow.getMinutes();
                    String apm_text;

                    // 12-hour clock. 13:05 shows the PM word and 01:05, 00:10 shows the AM word
                    // and 12:10, and 12:30 shows the PM word and 12:30.
                    if(hour > 11){
                        apm_text = AlarmUtil.getWorldValue(_content, "wrd_4_0014");
                        hour = hour % 12;
                    } else {
                        apm_text = AlarmUtil.getWorldValue(_content, "wrd_4_0013");
                    }

                    if(hour == 0) hour = 12;

                    this.c_time_view.setText(String.format("%s %02d:%02d", apm_text, hour, minute));

                    // Created here on the main thread, since onResume calls this method. Messages
                    // sent from the timer thread therefore update c_time_view on the thread that
                    // owns it.
                    Handler handler = new Handler(){

                        @Override
                        public void handleMessage(Message msg) {

                            Date dNow = new Date( );
                            int hour = dNow.getHours();
                            int minute = dNow.getMinutes();
                            String apm_text;

                            if(hour >= 12){
                                apm_text= AlarmUtil.getWorldValue(_content, "wrd_4_0014");
                                hour = hour % 12;
                            }else{
                                apm_text= AlarmUtil.getWorldValue(_content, "wrd_4_0013");
                            }

                            if(hour == 0) hour = 12;

                            NormalAlarm.this.c_time_view.setText(String.format("%s %02d:%02d", apm_text, hour , minute));

                        }
                    };

                    // The timer runs this every 1000 ms, starting at once. It only posts a
                    // message, leaving the view update to the handler.
                    this.tt = new TimerTask(){

                        @Override
                        public void run() {
                            final Message msg = handler.obtainMessage();
                            handler.sendMessage(msg);
                        }
                    };

                    // Cancels an earlier clock timer so a reloaded alarm does not leave two
                    // running.
                    if(this.time_timer != null) this.time_timer.cancel();
                    this.time_timer = new Timer();
                    this.time_timer.schedule( this.tt, 0, 1000);

                    return true;

                }else{
                    AlarmUtil.file_log(_content,"NormalAlarm::onCreate time_data is null");
                    finish();
                }

            }

        } catch (JSONException je) {
            AlarmUtil.log_stack_trace(_content,"NormalAlarm::onCreate()" , je.getStackTrace());
            finish();

        } catch (Exception ex) {
            AlarmUtil.log_stack_trace(_content,"NormalAlarm::onCreate()" , ex.getStackTrace());
            finish();

        }

        return false;
    }

    /**
     * Starts output for the loaded alarm and arms the timeout, reading the fields that
     * alarm_read_info filled. With volume_flag 1, a base alarm plays radio or background music,
     * and any other category plays the voice list or the default sound. With any other flag only
     * vibration runs. The buttons appear through viewBtns: at once, or for radio once playback
     * starts, fails or finds no network.
     */
    void alarm_run_start(){

        // Default timeout: 30 * 60 * 1000 = 1,800,000 ms.
        int time_out = time_value * 60 * 1000;

        // stop_alarm undoes this through abandonOtherApp.
        AlarmUtil.stopOtherApp(_content);

        if(volume_flag == 1){

            AlarmUtil.l_log("NormalAlarm::_alarm_run_start() category="+category);

            if(category.equalsIgnoreCase("base") ){

                AlarmUtil.l_log("NormalAlarm::_alarm_run_start() c_bgm_type="+c_bgm_type);

                if("radio".equals(c_bgm_type)){

                    // Radio needs a network. Without one, the default sound plays and the buttons
                    // show at once.
                    if(AlarmUtil.getConnectivityStatus(_content) != AlarmUtil.TYPE_NOT_CONNECTED){

                        AlarmUtil.l_log("NormalAlarm::_alarm_run_start() radio_random="+radio_random);

                        // The loading box stays up until the radio callback reports a start or an
                        // error.
                        loading_box.setVisibility(View.VISIBLE);

                        // A random station is chosen by CRadioBox, so c_bgm stays unused on this
                        // branch.
                        if(radio_random == 1) {

                            final AlarmUtilCallback callback1 = new AlarmUtilCallback() {
                                @Override
                                public void startBGM() {

                                    loading_box.setVisibility(View.GONE);
                                    viewBtns();

                                }

                                @Override
                                public void completeBGM() {

                                }

                                @Override
                                public void completePlayList() {

                                }

                                @Override
                                public void error() {

                                    AlarmUtil.file_log(_content,"NormalAlarm::_alarm_run_start() radio play error");

                                    // On a radio error the default sound takes over, the loading
                                    // box hides and the buttons appear.
                                    mBgmPlayer.default_play_sound(_content, alarm_speaker);

                                    loading_box.setVisibility(View.GONE);
                                    viewBtns();

                                }
                            };

                            CRadioBox.getRandomRadio(_content, callback1);

                            AlarmUtil.clear_restore_volume();

                        }else{

                            final AlarmUtilCallback callback1 = new AlarmUtilCallback() {
                                @Override
                                public void startBGM() {

                                    loading_box.setVisibility(View.GONE);
                                    viewBtns();
                                }

                                @Override
                                public void completeBGM() {

                                }

                                @Override
                                public void completePlayList() {

                                }

                                @Override
                                public void error() {

                                    AlarmUtil.file_log(_content,"NormalAlarm::_alarm_run_start() radio play error");

                                    mBgmPlayer.default_play_sound(_content, alarm_speaker);

                                    loading_box.setVisibility(View.GONE);
                                    viewBtns();

                                }
                            };

                            AlarmUtil.play_radio(_content, c_bgm, c_bgm_id, null, callback1);
                            // The stored alarm's radio data is saved through AlarmUtil along with
                            // the play request.
                            AlarmUtil.save_running_adio_data(_content, bgm_data.toString());
                            AlarmUtil.clear_restore_volume();

                        }

                    }else{

                        AlarmUtil.file_log(_content,"NormalAlarm::_alarm_run_start() radio network error");
                        mBgmPlayer.default_play_sound(_content, alarm_speaker);

                        viewBtns();
                    }

                }else {

                    if(c_bgm != null){
                        final AlarmUtilCallback callback1 = new AlarmUtilCallback() {
                            @Override
                            public void startBGM() {

                                AlarmUtil.l_log("NormalAlarm::_alarm_run_start() startBGM start");



                                AlarmUtil.l_log("NormalAlarm::_alarm_run_start() startBGM end");
                            }

                            @Override
                            public void error() {

                                AlarmUtil.file_log(_content,"NormalAlarm::_alarm_run_start() ringtone play error");

                                mBgmPlayer.default_play_sound(_content, alarm_speaker);

                            }

                            @Override
                            public void completeBGM() {

                                AlarmUtil.l_log("NormalAlarm::_alarm_run_start() call_back completeBGM()");

                            }

                            @Override
                            public void completePlayList() {

                            }
                        };

                        // Plays c_bgm as the given type. A playback error falls back to the
                        // default sound.
                        mBgmPlayer.play_bgm(_content, c_bgm_type, c_bgm, alarm_speaker, callback1);
                    }

                    // For non-radio sounds the buttons are shown right away, without waiting for
                    // playback to start, and also when there is no sound.
                    viewBtns();

                }

                if (vibrate_value) {
                    AlarmUtil.vibrate_play(_content);
                }

                // Base alarms with volume_flag 1 time out after 10 minutes, 10 * 60 * 1000 =
                // 600,000 ms, instead of the 30-minute default.
                time_out = 10 * 60 * 1000;

            } else {

                // c_sound is null when no voice entry was found. It holds the text null when the
                // JSON value was null, because getString turns a JSON null into that text. Both
                // cases play the default sound.
                if (c_sound == null || c_sound.equals("null")) {

                    mBgmPlayer.default_play_sound(_content, alarm_speaker);

                }else {
                    // The list must be built before play_sound_list, which plays the entry at
                    // sound_index, now reset to 0.
                    setSoundList();
                    play_sound_list();
                }

                if (vibrate_value) {
                    AlarmUtil.vibrate_play(_content);
                }

                viewBtns();
            }

        }else{

            if (vibrate_value) {
                AlarmUtil.vibrate_play(_content);
            }

            viewBtns();

        }

        AlarmUtil.l_log("alarm_run_start() step vibrate_value="+vibrate_value);

        // The timeout task runs on the Timer thread. It passes 0 to sendGPS where the buttons pass
        // 1, then clears snooze and closes the alarm.
        this.myRunnable = new TimerTask() {
            @Override
            public void run() {

                AlarmUtil.file_log(_content,"alarm time out");
                AlarmUtil.sendGPS(_content, t_id, 0, null);

                clear_snooze();
                stop_alarm();

            }
        };

        // Cancels an earlier timeout so only the newest one can fire.
        if(this.type_0_handler != null) this.type_0_handler.cancel();
        this.type_0_handler = new Timer();
        this.type_0_handler.schedule(this.myRunnable, time_out);

        AlarmUtil.l_log("alarm_run_start() end");

    }

    /**
     * Shows exactly one button group: the snooze group when bSnooze_btn is set, otherwise the
     * dismiss-only group.
     */
    void viewBtns(){

        if(bSnooze_btn){

            normal_btns.setVisibility(View.GONE);
            snooze_btns.setVisibility(View.VISIBLE);

        }else{

            normal_btns.setVisibility(View.VISIBLE);
            snooze_btns.setVisibility(View.GONE);

        }
    }

    /**
     * Rebuilds the voice queue from the current time and resets the index. The order comes from
     * the str_200_0010 voice list. [time] adds an hour clip, plus a minute clip when the minutes
     * are above 0. [apm] adds am or pm, and [ment] adds the alarm's own clip. Any other item is a
     * clip path under g_folder. With no list, the order is hour, minute, then the alarm clip.
     */
    void setSoundList(){

        sound_index = 0;
        alarm_sound_list.clear();

        Date dNow = new Date( );
        int hour = dNow.getHours();
        int min = dNow.getMinutes();
        boolean ispm = false;

        // At 14:30 this gives hour 2 and pm, so [time] adds mp3@ plus g_folder plus
        // time/pm_2_h.mp3, then the same prefix with time/30m.mp3. At 00:00 the hour becomes 12
        // with am, and no minute clip is added.
        if(hour >= 12) {

            hour = hour % 12;

            ispm = true;
        }

        if(hour == 0) hour = 12;

        String[] list = AlarmUtil.getVoiceList(_content, "str_200_0010");

        if(list != null) {
            for (int k = 0; k < list.length; k++) {

                String _str = list[k];

                AlarmUtil.l_log("NormalAlarm::play_sound_list_before() start str=" + _str);

                if (_str.equals("[time]")) {

                    if (ispm == true) {
                        alarm_sound_list.add("mp3@" + g_folder + "time/pm_" + hour + "_h.mp3");
                    } else {
                        alarm_sound_list.add("mp3@" + g_folder + "time/am_" + hour + "_h.mp3");
                    }

                    if (min > 0) {
                        alarm_sound_list.add("mp3@" + g_folder + "time/" + min + "m.mp3");
                    }

                } else if (_str.equals("[apm]")) {

                    if (ispm == true) {
                        alarm_sound_list.add("mp3@" + g_folder + "time/pm.mp3");
                    } else {
                        alarm_sound_list.add("mp3@" + g_folder + "time/am.mp3");
                    }

                } else if (_str.equals("[ment]")) {
                    // The alarm clip uses m_folder, which may point to a different voice. It is
                    // marked CUS so play_sound_list looks for it in the alarms folder.
                    alarm_sound_list.add("CUS@" + m_folder + c_sound);

                } else {
                    alarm_sound_list.add("mp3@" + g_folder + _str);
                }

            }
        }else{

            if (ispm == true) {
                alarm_sound_list.add("mp3@" + g_folder + "time/pm_" + hour + "_h.mp3");
            } else {
                alarm_sound_list.add("mp3@" + g_folder + "time/am_" + hour + "_h.mp3");
            }

            if (min > 0) {
                alarm_sound_list.add("mp3@" + g_folder + "time/" + min + "m.mp3");
            }

            alarm_sound_list.add("CUS@" + m_folder + c_sound);

        }

    }

    /**
     * Runs on every resume, but alarm_read_info returns true only for a new t_id. Sending 9,
     * raising the volume and starting playback therefore happen once per alarm.
     */
    @Override
    public void onResume() {
        AlarmUtil.file_log(_content,"NormalAlarm::onResume()");

        super.onResume();

        // Setup runs only when alarm_read_info returned true. Every failure path, including a JSON
        // error or a missing icon asset, closes the screen there.
        if(alarm_read_info() == true){

            AlarmUtil.sendGPS(_content, t_id, 9, null);

            if(volume_flag == 1){
                // The radio level is set to 0 before the alarm volume is raised; stop_alarm sets
                // it back to 1.
                AlarmUtil.radioVolnum(_content, (float) 0);
                AlarmUtil.file_log(_content,"NormalAlarm::onResume() volume=" + volume +",alarm_speaker="+alarm_speaker);
                // Raised only with volume_flag 1, matching the restore in stop_sound.
                AlarmUtil.sound_volume_up_by_type(_content, alarm_speaker, volume);
            }

            alarm_run_start();
        }

    }

    /**
     * Plays the entry at sound_index. Each entry is split on @ into a type and a path. A new
     * MediaPlayer is prepared asynchronously, starts in onPrepared, and moves to the next entry on
     * completion. After the last entry the list is rebuilt and replayed 1500 ms later, so the
     * spoken time stays current. An empty list, an index out of range or a null entry does
     * nothing.
     */
    public void play_sound_list(){

        AlarmUtil.l_log("NormalAlarm::play_sound_list() start sound_index="+ sound_index);

        int count = alarm_sound_list.size();

        if(count > 0 && sound_index < count && sound_index > -1){

            String _str = alarm_sound_list.get(sound_index);

            AlarmUtil.l_log("NormalAlarm::play_sound_list() _str="+ _str);

            if(_str != null) {

                try {

                    String ch = "@";
                    String[] result = _str.split(ch);
                    String type = result[0];
                    String filename = result[1];

                    AlarmUtil.file_log(_content,"NormalAlarm::play_sound_list() type=" + type + ",filename=" + filename);


                    // The previous player is released before a new one is made, so only one is
                    // held.
                    if(list_Player != null){
                        list_Player.release();
                        list_Player = null;
                    }

                    list_Player = new MediaPlayer();


                    // Stream choice follows alarm_speaker, which alarm_read_info sets to 0 for a
                    // zero volume.
                    if(alarm_speaker == 1){
                        list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
                    }else{
                        list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }

                    if (type.equals("CUS")) {

                        int check_result = 0;

                        try {

                            // CUS clips are read from an app-specific folder under the external
                            // Alarms directory.
                            String rootPath = this.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString()+"/";

                            list_Player.setDataSource(rootPath+filename);
                            list_Player.setLooping(false);

                            rootPath = null;


                            check_result = 1;

                        } catch (IOException ex) {

                            AlarmUtil.log_stack_trace(_content, "NormalAlarm::play_sound_list()", ex.getStackTrace());
                        }

                        // If the file path fails, a bundled asset takes its place so the chain
                        // goes on. If that also fails, the method returns and the list stops.
                        if (check_result == 0)  {

                            AssetManager assetMgr = _content.getResources().getAssets();

                            try {
                                AssetFileDescriptor descriptor = assetMgr.openFd("www/sound/loading.mp3");
                                list_Player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                                descriptor.close();
                                list_Player.setLooping(false);
                            } catch (Exception ex) {
                                AlarmUtil.log_stack_trace(_content, "NormalAlarm::play_sound_list() read mp3 error ", ex.getStackTrace());
                                return;
                            }
                        }

                    }else if (type.equals("mp3")) {

                        int check_result = 0;

                        try {
                            // mp3 clips are read from a voice folder under the app's external
                            // Documents directory. Any failure falls back to the same bundled
                            // asset.
                            String rootPath = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS+"/voice").toString()+"/";
                            list_Player.setDataSource(rootPath+filename);
                            list_Player.setLooping(false);
                            rootPath = null;

                            check_result = 1;

                        } catch (Exception ex) {

                            AlarmUtil.log_stack_trace(_content,"NormalAlarm::play_sound_list()" , ex.getStackTrace());
                        }

                        if (check_result == 0)  {

                            AssetManager assetMgr = _content.getResources().getAssets();

                            try {
                                AssetFileDescriptor descriptor = assetMgr.openFd("www/sound/loading.mp3");
                                list_Player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                                descriptor.close();
                                list_Player.setLooping(false);
                            } catch (Exception ex) {
                                AlarmUtil.log_stack_trace(_content, "NormalAlarm::play_sound_list() read mp3 error ", ex.getStackTrace());
                                return;
                            }

                        }

                    }


                    AlarmUtil.l_log("NormalAlarm::play_sound_list() step 1");

                    list_Player.setOnPreparedListener( new OnPreparedListener(){

                        public void onPrepared(MediaPlayer mp){

                            AlarmUtil.file_log(_content,"NormalAlarm::play_sound_list() onPrepared()");

                            // Skips the start once isFinish is set, so a clip that finishes
                            // preparing after a button press stays silent.
                            if(isFinish == false) {

                                if (list_Player != null) {

                                    list_Player.start();

                                } else {
                                    AlarmUtil.file_log(_content,"NormalAlarm::play_sound_list() onPrepared() mp is null");

                                }

                            }

                            AlarmUtil.file_log(_content,"NormalAlarm::play_sound_list() onPrepared() end");
                        }

                    });

                    list_Player.setOnCompletionListener( new OnCompletionListener(){
                        public void onCompletion(MediaPlayer mp){

                            AlarmUtil.file_log(_content,"NormalAlarm::play_sound_list() onCompletion() start");

                            // Released at once, so list_Player is null between clips. onDestroy
                            // checks this value.
                            list_Player.release();
                            list_Player = null;

                            if(isFinish == false) {

                                int size = alarm_sound_list.size();

                                sound_index = sound_index + 1;
                                AlarmUtil.file_log(_content,"NormalAlarm::play_sound_list() onCompletion() size<index[" + size + "<" + sound_index + "]");

                                // With 3 entries, finishing index 2 raises sound_index to 3, which
                                // equals the size, so the replay is scheduled instead.
                                if (size > sound_index) {
                                    play_sound_list();
                                } else {

                                    AlarmUtil.file_log(_content,"NormalAlarm::play_sound_list() onCompletion() end");

                                    // replay the whole list after a short pause
                                    play_list_handler = new Handler();
                                    playListRunnable = new Runnable() {
                                        @Override
                                        public void run() {

                                            // setSoundList also resets sound_index. Rebuilding
                                            // picks up the new current time.
                                            sound_index = 0;
                                            setSoundList();
                                            play_sound_list();

                                        }
                                    };

                                    // A 1500 ms pause separates the end of the list from its
                                    // replay.
                                    play_list_handler.postDelayed(playListRunnable, 1500);

                                }

                                AlarmUtil.file_log(_content,"NormalAlarm::play_sound_list() onCompletion() logic end");
                            }
                        }
                    });

                    // Prepares without blocking the main thread; onPrepared starts playback.
                    list_Player.prepareAsync();

                }catch (java.lang.IllegalStateException RE2){
                    // Calls made on a player in the wrong state are caught and only logged, which
                    // leaves the list stopped.
                    AlarmUtil.file_log(_content,"NormalAlarm::play_sound_list() IllegalStateException() error="+RE2);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AlarmUtil.l_log("NormalAlarm::onStart()");

    }

    @Override
    protected void onStop(){
        super.onStop();

        AlarmUtil.l_log("NormalAlarm::onStop()");
    }

    @Override
    public void onRestart(){
        AlarmUtil.l_log("NormalAlarm::onRestart()");
        super.onRestart();
    }


    @Override
    public void onConfigurationChanged(Configuration _newConfig) {
        super.onConfigurationChanged(_newConfig);
    }

    /**
     * Left empty so Back does not close the alarm. It can only be left through the buttons or the
     * timeout.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Removes the ad. If a voice clip player is still held, the alarm is dismissed as if closed by
     * a button. stop_alarm always nulls the player, so this branch does not run after a normal
     * close. sendGPS receives 2 on every destroy.
     */
    @Override
    public void onDestroy() {
        AlarmUtil.file_log(_content,"NormalAlarm::onDestroy()");

        notice_ad.remove_ad();

        if(list_Player != null){
            clear_snooze();
            stop_alarm();
        }

        AlarmUtil.sendGPS(_content, t_id, 2, null);

        super.onDestroy();

    }


}

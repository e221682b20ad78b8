/*
 * Shows a full-screen alarm over the lock screen, plays its sounds and, after the first close, can
 * speak the time, weather, air data and the next alarm. onCreate binds views by resource name.
 * Each onResume calls alarm_read_info, which loads intent extras and stored alarm JSON into
 * fields. Only when that reports a new alarm does onResume start a one-second clock timer and
 * alarm_run_start, which plays a start sound before _alarm_run_start begins music, radio or
 * vibration, shows buttons and schedules a timeout. Spoken parts run as a chain in which each
 * playlist's completePlayList starts the next, all sharing alarm_sound_list, sound_index and
 * list_Player0.
 */
package com.evrerex.timemango.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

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

public class AlarmActivity0 extends Activity {
    private MusicIntentReceiver myReceiver;
    ImageView loading_ani;
    RelativeLayout loading_box;
    private Context _content;
    ImageView c_ani_view,sound_ani;
    ImageView c_icon_view,l_icon_view,n_icon_view;
    TextView c_text_view,c_time_view,l_time_view,n_time_view,n_title_view,c_title_view,c_bgm_txt,snooze_time_text,snooze_count_text;
    public Button close_btn,close1_btn;
    Button snooze_close_btn,snooze_left_btn;
    /**
     * Sound, alarm and loading frame animations, started and stopped together in
     * onWindowFocusChanged.
     */
    private AnimationDrawable frameAnimation,frameAnimation1,loading_frameAnimation;

    public String category;
    Timer time_timer;
    TimerTask tt,myRunnable;
    String mAlarmNote;
    /**
     * Every resource id in onCreate, set_weather's layout and alarm_read_info is looked up by name
     * under this package, not through generated R constants.
     */
    private String package_name = "com.evsatix.timemango2";
    JSONObject _l_time;
    RelativeLayout remind_icon_back,next_icon_back;
    int radio_on = 1;
    /**
     * p_id selects the alarm group (category), and t_id is the alarm last loaded. alarm_read_info
     * compares the intent's t_id with this value to decide whether a resume is a new alarm, so it
     * must hold the previous id between resumes.
     */
    int p_id = 0;
    int t_id = 0;

    /**
     * Snooze interval in minutes, maximum and current count, read from the alarm's snooze_data.
     * They are used for the snooze labels and to decide bSnooze_btn.
     */
    int snooze_min = 0;
    int snooze_max = 0;
    int snooze_count = 0;

    float volume = 0.0f;
    int vibrate = 0;
    /**
     * When 1, the alarm plays sounds and raises the volume. Any other value skips all sound, shows
     * the buttons at once, and uses a five-minute timeout.
     */
    int volume_flag = 1; //default = on
    boolean vibrate_value = false;
    float bgm_volume = 0f;
    int alarm_type = 0;
    /**
     * For type 0 alarms, the number of minutes before the timeout. _alarm_run_start caps it at 10.
     */
    int time_value = 0;

    /**
     * Prefix "lang/voice/" for the spoken time clips, built from the current alarm's lang_nat and
     * voice_code. voice_folder can be overridden separately for the message clip.
     */
    String sound_folder = "";
    String idAlarm = "";

    /**
     * type_0_handler holds the timeout timer from _alarm_run_start. _stop_sound cancels it, along
     * with type_base_handler, whenever the sound is stopped.
     */
    Timer type_base_handler, sound_fade_in_timer,type_0_handler;
    TimerTask myRunnableBase, sound_fade_in_tt;
    /**
     * Set once the alarm has been stopped or snoozed. The snooze button checks it so a second tap
     * does nothing, and onDestroy checks it so it does not stop sound a second time.
     */
    boolean isFinish = false;
    boolean bLastAlarm = false;
    boolean noWork = false;
    int snooze_type = 0;
    /**
     * Close counter. It is reset to 2 for each new alarm, and click_close acts only while it is
     * above 1, so only the first close per alarm does anything.
     */
    public int type_1_count = 2;

    /**
     * Playlist entries in the form "type@relative path", where type is "mp3" (voice documents
     * folder) or "CUS" (custom alarms folder). play_sound_list walks the list by sound_index.
     */
    public ArrayList <String> alarm_sound_list = new ArrayList<String>();
    public MediaPlayer list_Player0 = null;
    public int sound_index = 0;

    boolean isRead = false;
    int preview = 0;

    /**
     * Clock time saved when the time is announced. next_alarm_sound later passes it to nextAlarm
     * to measure how long remains until the following alarm.
     */
    int next_hour = 0;
    int next_min = 0;
    /**
     * 1 routes list playback to the alarm stream and picks the alarm-sound variants of the
     * AlarmUtil calls. Any other value uses the music stream.
     */
    int alarm_speaker = 1;
    /**
     * Chooses which button group viewBtns shows. It is true only when snooze data exists and
     * passes the checks in alarm_read_info.
     */
    boolean bSnooze_btn = false;
    String voice_folder;
    RelativeLayout WeatherItemList,WeatherItemListBox;
    RelativeLayout ad_main_view;
    TMAlarmNativeAd notice_ad = new TMAlarmNativeAd();
    RelativeLayout normal_btns,snooze_btns;
    TextView snooze_close_btn_txt,snooze_btn_text;

    /**
     * stop_alarm removes playListRunnable from this handler when both are set.
     */
    public Handler play_list_handler = null;
    public Runnable playListRunnable = null;
    /**
     * Second entry of the stored time data, when present. nextAlarm reads its time, id and voice
     * to announce the following alarm.
     */
    JSONObject next_time_data;

    JSONObject bgm_data = null;
    /**
     * 1 means the radio channel is chosen at play time by CRadioBox.getRandomRadio, so url and
     * channel_id are not read from bgm_data.
     */
    int radio_random = 0;
    /**
     * Flags from the alarm data. Either being 1 makes the first close start announcements instead
     * of finishing.
     */
    int info_weather = 0;
    int info_time = 0;
    public String c_bgm;
    public String c_bgm_type;
    public String c_sound;
    public String c_bgm_id;
    CBGMPlayer mBgmPlayer = new CBGMPlayer();
    ImageView c_bgm_image_view;

    /**
     * Stops every running sound source and timer without touching the volume: the clock timer, the
     * base timer, vibration, background music, voice, the list player, and the timeout timer.
     * stop_sound adds the volume restore on top of this.
     */
    public void _stop_sound(){
        if ( time_timer != null) {
            time_timer.cancel();
            time_timer = null;
        }

        if ( tt != null) {
            tt.cancel();
            tt = null;
        }

        if ( type_base_handler != null) {
            type_base_handler.cancel();
            type_base_handler = null;
        }

        if ( myRunnableBase != null) {
            myRunnableBase.cancel();
            myRunnableBase = null;
        }

        AlarmUtil.vibrate_stop(_content);
        mBgmPlayer.stop_bgm();

        AlarmUtil.stop_voice();

        if ( list_Player0 != null ) {
            list_Player0.release();
            list_Player0 = null;
        }

        if (type_0_handler != null) type_0_handler.cancel();
    }


    /**
     * The localized text's "[n]" is replaced by the snooze interval. For example, with snooze_min
     * 5 the token becomes "5". A built-in text is used when the lookup returns an empty string.
     */
    public void start_snooze(){
        String sz_time  = AlarmUtil.getStringValue(_content, "str_600_0002");
        if ( sz_time.length() == 0) sz_time  = "[n]분 후에 다시 울림";
        String sz_time1 = sz_time.replace("[n]", Integer.toString(snooze_min));

        Toast.makeText(_content,sz_time1, Toast.LENGTH_LONG ).show();

        close_btn.setVisibility(close_btn.GONE);
        normal_btns.setVisibility(normal_btns.VISIBLE);
        snooze_btns.setVisibility(snooze_btns.GONE);

        // isFinish is set before stopping, so onDestroy, which runs after finish, does not stop
        // the sound again. stop_sound(false) restores the volume. Unlike click_close, this path
        // does not call clear_snooze.
        isFinish = true;
        Weather.stop_sound_list();
        stop_sound(false);
        callMainActivity();
        finish();
    }

    /**
     * Called from the first click_close. It passes -1 for both values to
     * changeSnoozeTimeDataWithCount and cancels the "mornning_snooze" entry for this p_id and
     * t_id.
     */
    public void clear_snooze(){
        AlarmUtil.changeSnoozeTimeDataWithCount(_content, p_id, t_id, -1, -1);
        AlarmUtil.cancelSnooze(_content, p_id, t_id, "mornning_snooze");
    }

    /**
     * bRadio true skips the volume restore. stop_alarm uses that and then sets the radio volume
     * back to 1 itself, while start_snooze and alarm_read_info pass false to get the restore that
     * matches alarm_speaker.
     */
    public void stop_sound(boolean bRadio ){
        _stop_sound( );

        AlarmUtil.l_log("AlarmActivity0::stop_sound() bRadio="+bRadio+",alarm_speaker="+alarm_speaker);
        if (alarm_speaker == 1)     {
            if (!bRadio) AlarmUtil.sound_volume_restore_without_radio_with_alarm_sound(_content);
        }else {
            if (!bRadio) AlarmUtil.sound_volume_restore_without_radio(_content);
        }
    }

    /**
     * Ends the alarm but does not close the screen; every caller follows it with finish(). The
     * pending playlist runnable is removed first so no queued playback starts after the stop.
     */
    public void stop_alarm( ){
        isFinish = true;
        if ( play_list_handler != null && playListRunnable != null) {
            play_list_handler.removeCallbacks(playListRunnable);
        }

        stop_sound(true);
        AlarmUtil.radioVolnum(_content, 1.f);

        AlarmUtil.abandonOtherApp(_content);
        callMainActivity();
    }

    /**
     * Starts MainActivity in a new task only when checkMainActivity does not find it, so an
     * existing main screen is not stacked a second time after the alarm closes.
     */
    void callMainActivity(){
        boolean findResult = AlarmUtil.checkMainActivity(_content, "com.evsatix.timemango2.MainActivity");
        if ( !findResult ) {
            Intent intent = new Intent(_content, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _content.startActivity(intent);
        }
    }

    /**
     * AnimationDrawable.start has no effect before the view is attached to a window. The
     * animations therefore start here when focus arrives, not in onCreate, and stop whenever focus
     * is lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus ){
            if (frameAnimation != null) { frameAnimation.start(); }
            if (frameAnimation1 != null) { frameAnimation1.start(); }
            if (loading_frameAnimation != null) { loading_frameAnimation.start(); }
        }else {
            if (frameAnimation != null) { frameAnimation.stop(); }
            if (frameAnimation1 != null) { frameAnimation1.stop(); }
            if (loading_frameAnimation != null) { loading_frameAnimation.stop(); }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFinish = false;
        // The title feature must be requested before setContentView. The window flags make the
        // screen show over the keyguard, turn the display on and keep it on while the alarm is
        // visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(

                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(

                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON  |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        );

        // _content must be set before headsetCheck and all later AlarmUtil calls, which receive it
        // as their context.
        _content = this;

        AlarmUtil.file_log(this,"AlarmActivity0::onCreate()  start");
        AlarmUtil.isHeadSet = AlarmUtil.headsetCheck(_content);
        AlarmUtil.file_log(_content,"AlarmActivity0::onCreate()  AlarmUtil.isHeadSet="+AlarmUtil.isHeadSet);

        // getIdentifier returns 0 for a name that is not found, and findViewById(0) then yields
        // null. A layout without one of these ids would fail at the first use of that view.
        int view_id = getResources().getIdentifier("activity_alarm", "layout", package_name);
        int ani_list_id = getResources().getIdentifier("alarm_ani_list", "layout", package_name);
        int id_icon_image = getResources().getIdentifier("icon_image", "id", package_name);
        int id_icon_txt = getResources().getIdentifier("icon_txt", "id", package_name);
        int id_cur_time = getResources().getIdentifier("cur_time", "id", package_name);
        int id_close_btn = getResources().getIdentifier("close_btn", "id", package_name);
        int id_close1_btn = getResources().getIdentifier("close1_btn", "id", package_name);
        getResources().getIdentifier("adView", "id", package_name);
        int id_ani_imageView = getResources().getIdentifier("ani_imageView", "id", package_name);
        int id_sound_image = getResources().getIdentifier("id_sound_image", "id", package_name);
        int id_ad_main_view = getResources().getIdentifier("ad_main_view", "id", package_name);
        int normal_btns_id = getResources().getIdentifier("normal_btns", "id", package_name);
        int snooze_btns_id = getResources().getIdentifier("snooze_btns", "id", package_name);
        int id_snooze_close_btn = getResources().getIdentifier("snooze_close_btn", "id", package_name);
        int id_snooze_close_btn_txt = getResources().getIdentifier("snooze_close_btn_txt", "id", package_name);
        int id_snooze_left_btn = getResources().getIdentifier("snooze_left_btn", "id", package_name);
        int id_snooze_btn_text = getResources().getIdentifier("snooze_btn_text", "id", package_name);
        int id_snooze_count_text = getResources().getIdentifier("snooze_count_text", "id", package_name);
        int id_snooze_time_text = getResources().getIdentifier("snooze_time_text", "id", package_name);
        int id_loading_image = getResources().getIdentifier("id_loading_image", "id", package_name);
        int loading_box_id = getResources().getIdentifier("loading_box", "id", package_name);

        int weather_list_box_id = getResources().getIdentifier("WeatherItemListBox", "id", package_name);
        int weather_list_id = getResources().getIdentifier("WeatherItemList", "id", package_name);

        AlarmUtil.l_log("onCreate view_id="+view_id);

        setContentView(view_id);
        AlarmUtil.l_log("AlarmActivity0::onCreate step 1");

        c_title_view    = (TextView)findViewById(id_icon_txt);
        c_time_view     = (TextView)findViewById(id_cur_time);
        c_icon_view     = (ImageView)findViewById(id_icon_image);

        c_ani_view      = (ImageView)findViewById(id_ani_imageView);
        close_btn       =(Button)findViewById(id_close_btn);
        close1_btn      =(Button)findViewById(id_close1_btn);
        sound_ani       =(ImageView)findViewById(id_sound_image);
        ad_main_view    = (RelativeLayout)findViewById(id_ad_main_view);
        snooze_btns     = (RelativeLayout)findViewById(snooze_btns_id);
        normal_btns     = (RelativeLayout)findViewById(normal_btns_id);
        snooze_close_btn= (Button)findViewById(id_snooze_close_btn);
        snooze_close_btn_txt= (TextView)findViewById(id_snooze_close_btn_txt);
        snooze_left_btn     = (Button)findViewById(id_snooze_left_btn);
        snooze_btn_text = (TextView)findViewById(id_snooze_btn_text );
        snooze_count_text = (TextView)findViewById(id_snooze_count_text);
        snooze_time_text = (TextView)findViewById(id_snooze_time_text);

        loading_ani = (ImageView) findViewById(id_loading_image);
        loading_box = (RelativeLayout) findViewById(loading_box_id);

        WeatherItemListBox = (RelativeLayout)findViewById(weather_list_box_id);
        WeatherItemList = (RelativeLayout)findViewById(weather_list_id);

        int loading_ani_id = getResources().getIdentifier("loading_ani", "drawable", package_name);
        loading_ani.setBackgroundResource(loading_ani_id);
        // The cast requires the loading_ani drawable to be an animation list. The box stays hidden
        // until a radio stream starts loading.
        loading_frameAnimation = (AnimationDrawable) loading_ani.getBackground();
        loading_box.setVisibility(loading_box.GONE);
        WeatherItemListBox.setVisibility(WeatherItemListBox.GONE);

        AlarmUtil.l_log("AlarmActivity0::onCreate step 2");

        boolean adTest = AlarmUtil.getAdTestValue(this);
        // A click on the ad stops the sound but keeps the current volume, because it passes bRadio
        // true. When an ad loads, the alarm icon and animation are hidden to make room, and they
        // come back if loading fails.
        notice_ad.callback =  new AdClickCallback() {
            @Override
            public void onClick( )             {
                stop_sound(true);
            }

            @Override
            public void onLoaded(){
                c_icon_view.setVisibility(c_icon_view.GONE);
                c_ani_view.setVisibility(c_ani_view.GONE);
            }
            @Override
            public void onError(){
                c_icon_view.setVisibility(c_icon_view.VISIBLE);
                c_ani_view.setVisibility(c_ani_view.VISIBLE);
            }

        };
        notice_ad.init(adTest, AlarmUtil.LOG_TAG, this,this.getResources(),
                getResources().getIdentifier("ad_layout_big", "layout", package_name),
                ad_main_view,false);

        c_ani_view.setBackgroundResource(ani_list_id);
        frameAnimation1 = (AnimationDrawable) c_ani_view.getBackground();

        AlarmUtil.l_log("AlarmActivity0::onCreate step 3");

        int sound_ani_id = getResources().getIdentifier("ment_sound_ani", "layout", package_name);
        AlarmUtil.l_log("AlarmActivity0::onCreate sound_ani_id="+sound_ani_id);
        sound_ani.setBackgroundResource(sound_ani_id);
        frameAnimation = (AnimationDrawable) sound_ani.getBackground();

        sound_ani.setVisibility(sound_ani.GONE);
        close1_btn.setVisibility(close1_btn.GONE);

        AlarmUtil.l_log("AlarmActivity0::onCreate step 4");
        // Resetting t_id to 0 means the first alarm_read_info treats any nonzero t_id in the
        // intent as new. An intent whose t_id is 0 or missing starts nothing.
        t_id = 0;
        AlarmUtil.l_log("AlarmActivity0::onCreate step 5");
        // Both button groups stay hidden until viewBtns runs, which happens only once sound has
        // started, failed, or been skipped in _alarm_run_start.
        snooze_btns.setVisibility(snooze_btns.GONE);
        normal_btns.setVisibility(normal_btns.GONE);

        AlarmUtil.l_log("AlarmActivity0::onCreate step 6");

        // Labels for the snooze and release buttons. Each falls back to a built-in text when the
        // word lookup returns an empty string.
        String sz_time = AlarmUtil.getWorldValue(_content, "wrd_13_0114");
        if ( sz_time.length() == 0) sz_time = "알람 연장";
        snooze_btn_text.setText(sz_time);

        sz_time = AlarmUtil.getWorldValue(_content, "wrd_13_0115");
        if ( sz_time.length() == 0) sz_time = "알람 해제";
        snooze_close_btn_txt.setText(sz_time);

        if ( time_timer != null) {  time_timer.cancel(); }
        if ( tt != null) {  tt.cancel(); }
        AlarmUtil.file_log(_content,"AlarmActivity0::onCreate end");
    }

    /**
     * Action 1 is MotionEvent.ACTION_UP, so each button acts on release. Returning true consumes
     * every event for the button. Each call replaces the earlier listeners rather than adding
     * more.
     */
    void init_close_btn( ){
        AlarmUtil.l_log("AlarmActivity0::init_close_btn start");
        close_btn.setOnTouchListener (new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == 1){
                    click_close(1);
                }
                return true;
            }
        });

        snooze_close_btn.setOnTouchListener (new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == 1){
                    // The normal buttons are shown again before click_close, because the snooze
                    // group is hidden from this point on.
                    normal_btns.setVisibility(normal_btns.VISIBLE);
                    snooze_btns.setVisibility(snooze_btns.GONE);
                    click_close(1);
                }
                return true;
            }
        });

        snooze_left_btn.setOnTouchListener (new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == 1){
                    // The isFinish check lets only one snooze start, even if several ACTION_UP
                    // events arrive. sendGPS gets code 1, the same value click_close passes for a
                    // touch.
                    if ( !isFinish ) {
                        isFinish = true;
                        AlarmUtil.file_log(_content,"NormalAlarm::alarm out by touch");
                        AlarmUtil.sendGPS( _content, t_id, 1, null );
                        start_snooze( );
                    }
                }
                return true;
            }
        });
        AlarmUtil.l_log("AlarmActivity0::init_close_btn end");
    }

    /**
     * setIntent stores the new extras so that the onResume that follows reads them in
     * alarm_read_info. Without it, getIntent would still return the intent that created the
     * activity.
     */
    @Override
    protected void onNewIntent( Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        AlarmUtil.l_log("AlarmActivity0::onNewIntent");
    }

    /**
     * With type_1_count at 2, the first call lowers it to 1 and runs. Later calls only log.
     * Vibration, music and voice stop here, but the timeout timer from _alarm_run_start keeps
     * running, so it can still end the screen during the announcements.
     */
    public void click_close( int iValue ) {
        AlarmUtil.l_log("close_btn click type_1_count="+type_1_count);

        if (type_1_count > 1) {
            type_1_count--;

            if ( iValue == 2)
                AlarmUtil.file_log(_content,"AlarmActivity0::click_close() time out" );
            else
                AlarmUtil.file_log(_content,"AlarmActivity0::click_close() out by touch bgm" );

            AlarmUtil.vibrate_stop(_content);
            mBgmPlayer.stop_bgm();
            AlarmUtil.stop_voice();

            close_btn.setVisibility(close_btn.GONE);
            clear_snooze( );
            AlarmUtil.l_log("close_btn click info_time="+info_time+",info_weather="+info_weather);
            // With time or weather info on, the screen stays open with a close1 button that ends
            // everything, and the radio volume is set to 0. The time is spoken first when
            // info_time is 1, and the weather otherwise.
            if ( info_time == 1 || info_weather == 1) {
                sound_ani.setVisibility(sound_ani.VISIBLE);
                close1_btn.setVisibility(close1_btn.VISIBLE);

                close1_btn.setOnTouchListener (new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == 1){
                            Weather.stop_sound_list();
                            stop_alarm();
                            finish();
                        }
                        return true;
                    }
                });

                AlarmUtil.radioVolnum(_content, 0.f);

                if ( info_time == 1 )
                    alarm_run_type_0_start();
                else
                    weather_sound();

                AlarmUtil.sendGPS( _content, t_id, iValue, null );
            }else {
                Weather.stop_sound_list();
                stop_alarm();
                finish();
            }
        }
        AlarmUtil.l_log("close_btn click end");
    }

    /**
     * Returns true only when the intent carries a t_id different from the one already handled and
     * all of its data was read. Resuming with the same t_id, a null time_data, or any exception
     * returns false, and onResume then starts nothing; the last two also close the screen.
     */
    boolean alarm_read_info() {
        boolean bError = false;
        Bundle extras = this.getIntent().getExtras();
        int _t_id = 0;

        AssetManager am = getResources().getAssets();

        try {
            if (extras != null) {
                // Extras are converted with toString and parseInt, so both int and string extras
                // are accepted. A non-numeric value throws and reaches the generic catch, which
                // closes the screen.
                if (extras.get("t_id") != null) _t_id = Integer.parseInt(extras.get("t_id").toString());
                if (extras.get("p_id") != null) p_id = Integer.parseInt(extras.get("p_id").toString());
                if (extras.get("preview") != null)
                    preview = Integer.parseInt(extras.get("preview").toString());
            }

            AlarmUtil.file_log(_content,"AlarmActivity0::alarm_read_info() _t_id=" + _t_id + ",t_id=" + t_id + ", p_id="+p_id);
            if (_t_id != t_id) {
                alarm_speaker = AlarmUtil.getAlarmSound(_content);
                AlarmUtil.l_log("AlarmActivity0::alarm_read_info() alarm_speaker=" + alarm_speaker);

                // The previous alarm's sound is stopped with a volume restore before any field is
                // overwritten with the new alarm's data.
                stop_sound(false);

                type_1_count = 2;
                bLastAlarm = false;
                t_id = _t_id;
                JSONObject pData = AlarmUtil.getAlarmGroupData(this, p_id);
                category = pData.getString("category");

                bSnooze_btn = false;

                AlarmUtil.l_log("AlarmActivity0::alarm_read_info() category=" + category);

                // Index 0 holds the alarm now ringing and index 1, if present, the following one.
                // A null result closes the screen.
                JSONArray  time_data = AlarmUtil.getAlarmData(this, t_id);
                if ( time_data != null) {
                    int len = time_data.length();
                    JSONObject  cData = (JSONObject)time_data.get(0);
                    AlarmUtil.l_log("AlarmActivity0::alarm_read_info() time_data len=" + len);
                    if ( len > 1) next_time_data  = (JSONObject)time_data.get(1);

                    idAlarm = cData.getString("idAlarm");
                    // Snooze applies only to these categories, and for sleep_s_e_b_f only with
                    // idAlarm GF100. In every other case bSnooze_btn stays false from the reset
                    // above.
                    if (( category.equals("sleep_s_e_b_f") && idAlarm.equals("GF100")) || category.equals("mornning") || category.equals("quick") )
                    {
                        JSONObject time_snooze_data = null;
                        if ( cData.has("snooze_data"))   time_snooze_data = cData.getJSONObject("snooze_data");
                        if ( time_snooze_data != null ) {
                            snooze_type = 1;
                            if ( time_snooze_data.has("sz_minute")) snooze_min = time_snooze_data.getInt("sz_minute");
                            if ( time_snooze_data.has("max")) snooze_max = time_snooze_data.getInt("max");
                            if ( time_snooze_data.has("count")) snooze_count = time_snooze_data.getInt("count");

                            AlarmUtil.l_log("AlarmActivity0::alarm_read_info() time_snooze_data snooze_min=" + snooze_min+",snooze_max="+snooze_max+",snooze_count="+snooze_count);
                            String sz_time = AlarmUtil.getWorldValue(_content, "wrd_4_0017");
                            if ( sz_time.length() == 0) sz_time = "[m]분";
                            String sz_time1 = sz_time.replace("[m]", Integer.toString(snooze_min));
                            snooze_time_text.setText(sz_time1);

                            // The label shows count minus one over the maximum. For example, count
                            // 2 and max 3 display "1/3".
                            snooze_count_text.setText(String.format("%d/%d",snooze_count-1,snooze_max) );

                            // The snooze button is offered only when the count is not -1, the
                            // count does not exceed the maximum, and both minute and maximum are
                            // nonzero. For example, min 5, max 3 and count 3 enable it, while
                            // count 4 disables it.
                            if ( snooze_count == -1 || snooze_count > snooze_max || snooze_min == 0 || snooze_max == 0 ){
                                bSnooze_btn = false;
                            }else{
                                bSnooze_btn = true;
                            }
                        }
                    }

                    alarm_type = cData.getInt("type");
                    AlarmUtil.file_log(_content,"AlarmActivity0::alarm_read_info() alarm_type="+alarm_type);

                    String c_nat = cData.getString("lang_nat");
                    String voice_code = cData.getString("voice_code");
                    // Key for the message data and the default folders. For example, lang_nat "aa"
                    // and voice_code "bb" give the key "aa_bb" and the folder "aa/bb/".
                    String lang_code = c_nat+"_"+voice_code;

                    JSONObject ment_data = (JSONObject)cData.get("ment_data");
                    sound_folder = c_nat+"/"+voice_code+"/";
                    voice_folder = c_nat+"/"+voice_code+"/";
                    AlarmUtil.file_log(_content,"AlarmActivity0::alarm_read_info() c_nat="+c_nat);

                    String c_note = "";

                    // bReadAir is cleared before the location send, so weather_sound plays air
                    // data only if this alarm's request sets it again. Both callback outcomes
                    // request air data when lang_nat contains KR, and request the weather in every
                    // case.
                    Weather.bReadAir = false;
                    GPSSendCallback callback = new GPSSendCallback() {
                        @Override
                        public void completeSend( ) {
                            if ( c_nat.contains("KR") || c_nat.contains("kr") )
                                AlarmUtil.getAirRequest(_content);

                            Weather.weather_callback = null;
                            AlarmUtil.getWeatherRequest(_content);
                        }

                        @Override
                        public void completeError( ) {
                            if ( c_nat.contains("KR") || c_nat.contains("kr") )
                                AlarmUtil.getAirRequest(_content);

                            Weather.weather_callback = null;
                            AlarmUtil.getWeatherRequest(_content);
                        }

                    };

                    AlarmUtil.sendGPS( _content, t_id, 9, callback );

                    if (ment_data != null) {
                        JSONObject m_data = null;
                        // Uses the message for the exact language key, or else the first key in
                        // ment_data. An empty ment_data leaves m_data null, and c_note then stays
                        // empty.
                        if (ment_data.has(lang_code)) {
                            m_data = (JSONObject) ment_data.get(lang_code);
                        } else {
                            Iterator<String> keys = ment_data.keys();
                            if( keys.hasNext() ){
                                m_data = ment_data.getJSONObject( keys.next() );
                            }
                        }

                        if (m_data != null) {
                            boolean isRandomVoice = false;
                            int random_voice_flag = -1;
                            JSONArray random_voice_list = null;
                            if ( cData.has("random_voice_flag"))  random_voice_flag = cData.getInt("random_voice_flag");
                            if ( cData.has("random_voice_list"))  random_voice_list = (JSONArray)cData.get("random_voice_list");


                            AlarmUtil.l_log("AlarmActivity0::alarm_read_info()) random_voice_flag=" + random_voice_flag);
                            AlarmUtil.l_log("AlarmActivity0::alarm_read_info()) random_voice_list=" + random_voice_list);
                            // Up to five random picks until one entry has a complete voice setting
                            if ( random_voice_flag > -1 && random_voice_list != null){
                                int voice_len = random_voice_list.length();
                                if ( voice_len > 0){
                                    Random random = new Random();
                                    for ( int i = 0; i < 5; i++ ) {
                                        // Picks are made with replacement, so the same entry can
                                        // be drawn more than once. If none of the five draws has
                                        // all three fields, the message data's own sound and
                                        // folder are used below.
                                        JSONObject voice_data = (JSONObject)random_voice_list.get(random.nextInt(voice_len));
                                        AlarmUtil.l_log("AlarmActivity0::alarm_read_info()) voice_data=" + voice_data);
                                        String voice_lang_nat  = null;
                                        String voice_voice_code = null;
                                        String voice_sound  = null;
                                        if ( voice_data.has("lang_nat")) voice_lang_nat = voice_data.getString("lang_nat");
                                        if ( voice_data.has("voice_code")) voice_voice_code = voice_data.getString("voice_code");
                                        if ( voice_data.has("sound")) voice_sound = voice_data.getString("sound");

                                        AlarmUtil.l_log("AlarmActivity0::alarm_read_info()) voice_lang_nat=" + voice_lang_nat);
                                        AlarmUtil.l_log("AlarmActivity0::alarm_read_info()) voice_voice_code=" + voice_voice_code);
                                        AlarmUtil.l_log("AlarmActivity0::alarm_read_info()) voice_sound=" + voice_sound);

                                        if ( voice_lang_nat != null && voice_voice_code != null && voice_sound != null){
                                            c_sound = voice_sound;
                                            voice_folder = voice_lang_nat+"/"+voice_voice_code+"/";
                                            isRandomVoice = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            AlarmUtil.l_log("AlarmActivity0::alarm_read_info()) isRandomVoice=" + isRandomVoice);
                            if ( !isRandomVoice ) {
                                String m_lang_nat = null;
                                String m_voice_code = null;
                                if (m_data.has("lang_nat")) m_lang_nat = m_data.getString("lang_nat");
                                if (m_data.has("voice_code")) m_voice_code = m_data.getString("voice_code");
                                if (m_data.has("sound"))
                                    c_sound = m_data.getString("sound");

                                if (m_voice_code != null && m_lang_nat != null)
                                    voice_folder = m_lang_nat + "/" + m_voice_code + "/";
                            }

                            // alarm_note is read with getString, so a message without it throws
                            // JSONException and closes the screen.
                            c_note = m_data.getString("alarm_note");

                            AlarmUtil.l_log("AlarmActivity0::alarm_read_info()) c_sound=" + c_sound);
                            AlarmUtil.l_log("AlarmActivity0::alarm_read_info()) voice_folder=" + voice_folder);
                        }
                    }
                    time_value = cData.getInt("time_value");
                    AlarmUtil.file_log(_content,"AlarmActivity0::alarm_read_info() time_value="+time_value);

                    String c_icon = cData.getString("icon");
                    String c_bgm_image = null;
                    AlarmUtil.file_log(_content,"AlarmActivity0::alarm_read_info() c_icon="+c_icon);
                    AlarmUtil.file_log(_content,"AlarmActivity0::alarm_read_info() c_note="+c_note);

                    // Background music fields are cleared for each new alarm. When bgm_data has no
                    // type, "mango" is used, which reads an id and either a fixed sound or a
                    // random pick from its list.
                    bgm_data = null; c_bgm = null; c_bgm_id = null; c_bgm_type = null; radio_random = 0;
                    if(cData.has("bgm_data")) {
                        bgm_data = (JSONObject) cData.get("bgm_data");
                        if (bgm_data != null) {
                            c_bgm_type = "mango";
                            if (bgm_data.has("type")) c_bgm_type = bgm_data.getString("type");
                            if (c_bgm_type.equals("radio")) {
                                if (bgm_data.has("random"))
                                    radio_random = bgm_data.getInt("random");
                                if ( radio_random == 0 ) {
                                    c_bgm = bgm_data.getString("url");
                                    String s_name = bgm_data.getString("name");
                                    c_bgm_id = bgm_data.getString("channel_id");
                                }
                            }else if (c_bgm_type.equals("device") || c_bgm_type.equals("ringtone") ) {
                                c_bgm_id = bgm_data.getString("id");
                                c_bgm = bgm_data.getString("url");
                                String s_name = bgm_data.getString("name");
                                String s_artist = bgm_data.getString("artist");
                            }else {
                                c_bgm_id = bgm_data.getString("id");
                                AlarmUtil.l_log("AlarmActivity0::alarm_read_info() c_bgm_id=" + c_bgm_id);
                                // The index is Math.random times the list size, truncated, which
                                // gives 0 to size-1. For example, size 4 and 0.6 give 2. An empty
                                // list makes get throw, which closes the screen.
                                if (c_bgm_id.equalsIgnoreCase("random")) {
                                    JSONArray mango = (JSONArray) bgm_data.get("list");
                                    int iValue = (int) (Math.random() * mango.length());
                                    AlarmUtil.l_log("AlarmActivity0::alarm_read_info() iValue=" + iValue);
                                    JSONObject r_data = (JSONObject) mango.get(iValue);
                                    c_bgm = r_data.getString("sound");
                                    String name = r_data.getString("name");
                                    String artist = r_data.getString("artist");
                                    if ( r_data.has("back_image"))  c_bgm_image = r_data.getString("back_image");
                                } else {
                                    c_bgm = bgm_data.getString("sound");
                                    String name = bgm_data.getString("name");
                                    String artist = bgm_data.getString("artist");
                                    if ( bgm_data.has("back_image"))  c_bgm_image = bgm_data.getString("back_image");
                                }

                            }
                        }
                    }
                    AlarmUtil.file_log(_content,"AlarmActivity0::alarm_read_info() c_bgm="+c_bgm+",c_bgm_image="+c_bgm_image);

                    // The volume is stored as a string and parsed to a float. The key "vibate" is
                    // accepted when "vibrate" is absent. Flags whose keys are missing keep their
                    // values from the previous alarm.
                    volume      = Float.parseFloat(cData.getString("volume"));
                    if (cData.has("radio_on")) radio_on = cData.getInt("radio_on");
                    if (cData.has("volume_flag")) volume_flag = cData.getInt("volume_flag");
                    if(cData.has("vibrate")) vibrate = cData.getInt("vibrate");
                    else if(cData.has("vibate")) vibrate     = cData.getInt("vibate");

                    if(cData.has("info_weather")) info_weather     = cData.getInt("info_weather");
                    if(cData.has("info_time")) info_time     = cData.getInt("info_time");

                    AlarmUtil.file_log(_content,"AlarmActivity0::alarm_read_info()) volume="+volume);

                    if ( vibrate == 1) vibrate_value = true;
                    else vibrate_value = false;

                    AlarmUtil.l_log("AlarmActivity0::alarm_read_info()) vibrate_value="+vibrate_value);

                    // The icon comes from the bundled assets. A missing file throws IOException,
                    // which the generic catch turns into closing the screen.
                    InputStream ims = am.open("www/img/icon/blue/" + c_icon, AssetManager.ACCESS_BUFFER);
                    AlarmUtil.l_log("AlarmActivity0::alarm_read_info bg_bitmap load ok");

                    Bitmap bg_bitmap = BitmapFactory.decodeStream(ims);
                    c_icon_view.setImageBitmap(bg_bitmap);
                    ims.close();

                    // The note text is shown only when the g_natived_view_ad setting parses as
                    // true. Its "<br>" marks become line breaks.
                    String bNatived = AlarmUtil.readSetting(_content, "g_natived_view_ad");
                    if ( Boolean.valueOf(bNatived) == true)
                        c_title_view.setText( c_note.replace("<br>", "\r\n"));

                    c_icon_view.setVisibility(c_icon_view.VISIBLE);
                    c_ani_view.setVisibility(c_ani_view.VISIBLE);
                    Date nowDate= new Date();

                    int hour = nowDate.getHours();
                    int min = nowDate.getMinutes();

                    String sz_time = AlarmUtil.getWorldValue(_content, "wrd_4_0014");
                    if ( hour < 12) sz_time = AlarmUtil.getWorldValue(_content, "wrd_4_0013");

                    // This is a 24-hour value, for example "14:05". The clock timer started in
                    // onResume fires at once and replaces it with the 12-hour form.
                    sz_time = String.format("%s %02d:%02d",sz_time, hour,min);
                    c_time_view.setText(sz_time);
                }else {
                    AlarmUtil.file_log(_content,"AlarmActivity0::alarm_read_info time_data is null" );
                    bError = true;
                    finish();
                }
            } else bError = true;
        } catch (JSONException e) {
            AlarmUtil.log_stack_trace(_content,"AlarmActivity0::alarm_read_info()", e.getStackTrace());
            finish();
            return false;
        }
        catch (Exception e) {
            AlarmUtil.log_stack_trace(_content,"AlarmActivity0::alarm_read_info()", e.getStackTrace());
            finish();
            return false;
        }
        return !bError;
    }

    /**
     * With sound on, a fixed start sound plays first, and only its completeBGM callback continues
     * to _alarm_run_start. startBGM and error do nothing, so the alarm proper begins only after
     * that sound completes.
     */
    void alarm_run_start(){
        AlarmUtil.l_log("AlarmActivity0::alarm_run_start() volume_flag=" + volume_flag);

        if ( volume_flag == 1){
            AlarmUtilCallback callback = new AlarmUtilCallback() {
                @Override
                public void startBGM( ) { }
                @Override
                public void error( ) { }
                @Override
                public void completeBGM( ) {
                    AlarmUtil.l_log("AlarmActivity0::alarm_run_start() call_back completeBGM()");
                    _alarm_run_start( );
                }

                @Override
                public void completePlayList( ) { }
            };

            if ( alarm_speaker == 1 )
                AlarmUtil.play_alarm_sound_with_alarm_sound( _content, "time_mango.mp3", callback );
            else
                AlarmUtil.play_alarm_sound(_content, "time_mango.mp3", callback );
        }else{
            _alarm_run_start( );
        }
    }

    /**
     * The base timeout is time_value minutes (at most 10) for type 0 alarms, and 3 minutes
     * otherwise. For example, time_value 15 becomes 10, which is 600000 ms. The sound branches
     * below replace it with 10 minutes for radio or music and 5 minutes with sound off, so the
     * base value applies only when there is no music.
     */
    void _alarm_run_start(){
        int delay_time = 0;
        if ( alarm_type == 0) {
            if ( time_value > 10 ) time_value = 10;
            delay_time = time_value * 60000;
        }
        else {
            delay_time = 180000;
        }

        AlarmUtil.file_log(_content,"AlarmActivity0::_alarm_run_start() start alarm_type="+alarm_type+",time_value="+time_value+",delay_time="+delay_time+",c_bgm="+c_bgm+",volume_flag="+volume_flag );

        if ( volume_flag == 1) {
            AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() c_bgm_type=" + c_bgm_type);
            // Radio needs a connection. Without one, the default sound plays and the buttons
            // appear at once. With one, the loading box stays until the stream reports start or
            // error, and an error also falls back to the default sound.
            if ( "radio".equals(c_bgm_type) ){
                int status = AlarmUtil.getConnectivityStatus(_content);
                if ( status != AlarmUtil.TYPE_NOT_CONNECTED ){
                    AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() radio_random=" + radio_random);
                    loading_box.setVisibility(View.VISIBLE);

                    if ( radio_random == 1 ) {
                        AlarmUtilCallback callback = new AlarmUtilCallback() {
                            @Override
                            public void startBGM( ) {
                                loading_box.setVisibility(View.GONE);
                                viewBtns( );
                            }
                            @Override
                            public void error( ) {
                                AlarmUtil.file_log(_content,"AlarmActivity0::_alarm_run_start() radio play error" );

                                mBgmPlayer.default_play_sound(_content,alarm_speaker );
                                loading_box.setVisibility(View.GONE);
                                viewBtns( );
                            }

                            @Override
                            public void completeBGM( ) { }

                            @Override
                            public void completePlayList( ) { }
                        };
                        // getRandomRadio picks the channel itself. The fixed-channel path instead
                        // plays c_bgm and c_bgm_id and saves bgm_data, which is non-null here
                        // because c_bgm_type is "radio" only when it was read from bgm_data.
                        CRadioBox.getRandomRadio(_content,callback);
                        AlarmUtil.clear_restore_volume( );
                    }else {
                        AlarmUtilCallback callback = new AlarmUtilCallback() {
                            @Override
                            public void startBGM( ) {
                                loading_box.setVisibility(View.GONE);
                                viewBtns( );
                            }
                            @Override
                            public void error( ) {
                                AlarmUtil.file_log(_content, "AlarmActivity0::_alarm_run_start() radio play error");

                                mBgmPlayer.default_play_sound(_content, alarm_speaker);
                                loading_box.setVisibility(View.GONE);
                                viewBtns( );
                            }

                            @Override
                            public void completeBGM( ) { }

                            @Override
                            public void completePlayList( ) { }
                        };
                        AlarmUtil.play_radio( _content, c_bgm, c_bgm_id, null, callback );
                        AlarmUtil.save_running_adio_data(_content, bgm_data.toString());
                        AlarmUtil.clear_restore_volume( );
                    }
                }else{
                    AlarmUtil.file_log(_content,"AlarmActivity0::_alarm_run_start() radio network error" );

                    mBgmPlayer.default_play_sound(_content,alarm_speaker );
                    viewBtns( );
                }

                AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() 1");
                // In the radio branch the close handlers are attached at once, before the stream
                // starts, and vibration runs once through one_vibrate instead of the repeating
                // vibrate_play.
                init_close_btn( );
                if ( vibrate_value ) {
                    AlarmUtil.one_vibrate( _content );
                }
                delay_time = 10 * 60000;
            }else {
                // With a sound, buttons and close handlers are set only from startBGM or error, so
                // they appear once playback has started or failed. Without one they appear at once.
                if (c_bgm != null) {
                    AlarmUtilCallback callback = new AlarmUtilCallback() {
                        @Override
                        public void startBGM( ) {
                            AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() startBGM start");
                            viewBtns( );
                            init_close_btn( );
                            AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() startBGM end");
                        }
                        @Override
                        public void error( ) {
                            AlarmUtil.file_log(_content,"AlarmActivity0::_alarm_run_start() ringtone play error" );

                            mBgmPlayer.default_play_sound(_content,alarm_speaker );
                            viewBtns( );
                            init_close_btn( );
                        }

                        @Override
                        public void completeBGM( ) {
                            AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() call_back completeBGM()");
                        }

                        @Override
                        public void completePlayList( ) { }
                    };
                    mBgmPlayer.play_bgm( _content, c_bgm_type, c_bgm, alarm_speaker, callback );
                    if ( vibrate_value ) {
                        AlarmUtil.vibrate_play( _content );
                    }

                    delay_time = 10 * 60000;
                } else {
                    viewBtns( );
                    init_close_btn( );
                }
            }
        }else{

            AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() 7");
            init_close_btn( );
            viewBtns( );
            AlarmUtil.l_log("AlarmActivity0::alarm_run_start() vibrate_value="+vibrate_value);
            if ( vibrate_value ) {
                AlarmUtil.vibrate_play( _content );

            }
            delay_time = 5 * 60000;
        }

        // The task runs on the Timer's own thread once the delay has passed. It stops the alarm as
        // stop_alarm does and closes the screen, unless _stop_sound cancelled the timer first.
        myRunnable = new TimerTask() {
            @Override
            public void run() {
                AlarmUtil.file_log(_content,"AlarmActivity0::alarm time out");
                stop_alarm( );
                finish();
            }
        };
        type_0_handler = new Timer();
        type_0_handler.schedule(myRunnable, delay_time);

AlarmUtil.l_log("AlarmActivity0::alarm_run_start() end delay_time="+delay_time);
    }

    /**
     * A base timer left from earlier is cancelled before a new announcement. With sound off,
     * announcing is skipped and the alarm ends at once.
     */
    public void alarm_run_type_0_start() {
        if ( type_base_handler != null ) {
            type_base_handler.cancel();
            type_base_handler = null;
        }

        if ( myRunnableBase != null ) {
            myRunnableBase.cancel();
            myRunnableBase = null;
        }

        if (volume_flag == 1) {
            AlarmUtil.file_log(_content,"AlarmActivity0::alarm_run_type_0_start c_sound="+c_sound);

            AlarmUtil.l_log("AlarmActivity0::alarm_run_type_0_start p_id=" + p_id);

            Date nowDate= new Date();
            int hour = nowDate.getHours();
            int min = nowDate.getMinutes();
            // The time saved here becomes the starting point for nextAlarm when the announcement
            // chain reaches it.
            next_hour = hour;
            next_min = min;
            AlarmUtil.file_log(_content,"AlarmActivity0::alarm_run_type_0_start hour=" + hour + ",min=" + min);

            alarm_sound_list.clear();

            if (c_sound != null && !c_sound.equals("silent") ) {

                // Each template token adds clips. "[time]" adds the hour clip plus a minute clip,
                // "[apm]" adds am or pm, "[ment]" adds the alarm's message, and anything else is
                // taken as a file under sound_folder. For example, 14:05 gives pm_2_h.mp3 and
                // 5m.mp3, while 12:00 gives pm_0_h.mp3 and no minute clip.
                String[] p = AlarmUtil.getVoiceList(_content,"str_200_0010");
                if ( p != null) {
                    for( int i = 0; i < p.length; i++ ){
                        String _str = p[i];
                        AlarmUtil.l_log("AlarmActivity0::alarm_run_type_0_start() start str="+_str);

                        if ( _str.equals("[time]")  ){
                            if ( hour >= 12) {
                                int _hour = hour % 12;
                                alarm_sound_list.add("mp3@"+sound_folder+"time/pm_" + _hour + "_h.mp3");
                            } else {
                                alarm_sound_list.add("mp3@"+sound_folder+"time/am_" + hour + "_h.mp3");
                            }

                            if (min > 0 ) alarm_sound_list.add("mp3@"+sound_folder+"time/" + min + "m.mp3");
                        }else if( _str.equals("[apm]")){
                            if ( hour >= 12) {
                                alarm_sound_list.add("mp3@"+sound_folder+"time/pm.mp3");
                            } else {
                                alarm_sound_list.add("mp3@"+sound_folder+"time/am.mp3");
                            }
                        } else if( _str.equals("[ment]")) {
                            if (c_sound != null && !c_sound.equals("silent") && c_sound.length() > 0 ) {
                                // Message names containing "CUS_" are played from the custom
                                // alarms folder. All others are played from the voice documents
                                // folder under voice_folder.
                                if (c_sound.contains("CUS_")) alarm_sound_list.add("CUS@" + voice_folder + c_sound);
                                else
                                    alarm_sound_list.add("mp3@" + voice_folder + c_sound);
                            }
                        }else{
                            alarm_sound_list.add("mp3@"+sound_folder+_str);
                        }
                    }
                }else {
                    // Without a template, the order is hour clip, minute clip (skipped at minute
                    // 0), then the message. For example, 0:30 gives am_0_h.mp3 and 30m.mp3.
                    if (hour >= 12) {
                        int _hour = hour % 12;
                        alarm_sound_list.add("mp3@" + sound_folder + "time/pm_" + _hour + "_h.mp3");
                    } else {
                        alarm_sound_list.add("mp3@" + sound_folder + "time/am_" + hour + "_h.mp3");
                    }

                    if (min > 0) alarm_sound_list.add("mp3@" + sound_folder + "time/" + min + "m.mp3");

                    if (c_sound != null && c_sound.length() > 0) {
                        if (c_sound.contains("CUS_")) alarm_sound_list.add("CUS@" + voice_folder + c_sound);
                        else
                            alarm_sound_list.add("mp3@" + voice_folder + c_sound);
                    }
                }
            } else { //silent 일때 시간만 출력해준다
                if (hour >= 12) {
                    int _hour = hour % 12;
                    alarm_sound_list.add("mp3@" + sound_folder + "time/pm_" + _hour + "_h.mp3");
                } else {
                    alarm_sound_list.add("mp3@" + sound_folder + "time/am_" + hour + "_h.mp3");
                }

                if (min > 0) alarm_sound_list.add("mp3@" + sound_folder + "time/" + min + "m.mp3");
            }

            AlarmUtilCallback callback = new AlarmUtilCallback() {
                @Override
                public void startBGM( ) { }
                @Override
                public void error( ) { }
                @Override
                public void completeBGM( ) { }

                @Override
                public void completePlayList( ) {
                    if ( info_weather == 1){
                        weather_sound();
                    }else {
                        AlarmUtil.radioVolnum(_content, 1.f);
                    }

                    AlarmUtil.l_log("AlarmActivity0::alarm_run_type_0_start() call_back completeBGM()");
                }
            };

            start_pay_sound_list(callback);
        }else{
            stop_alarm( );
            finish();
        }
    }

    /**
     * With the location permission, weather cells are drawn if weather data was read, replacing
     * the note title, and the weather list plays. Without it, a single clip plays instead. In
     * either case the air report or the next alarm follows.
     */
    void weather_sound( ){
        AlarmUtilCallback callback = new AlarmUtilCallback() {
            @Override
            public void startBGM( ) { }
            @Override
            public void error( ) { }
            @Override
            public void completeBGM( ) { }

            @Override
            public void completePlayList( ) {
                AlarmUtil.l_log("AlarmActivity0::weather_sound() completePlayList() Weather.bReadAir="+Weather.bReadAir);
                if ( Weather.bReadAir ) {
                    play_air_sound();
                }else {
                    next_alarm_sound();
                }
                AlarmUtil.l_log("AlarmActivity0::weather_sound() call_back completeBGM()");
            }
        };

        int perm_value = ContextCompat.checkSelfPermission(_content, Manifest.permission.ACCESS_FINE_LOCATION);
        if (perm_value == PackageManager.PERMISSION_GRANTED )
        {
            if ( Weather.bReadWeather ) {
                set_weather();
                WeatherItemListBox.setVisibility(WeatherItemListBox.VISIBLE);
                c_title_view.setVisibility(View.GONE);
            }
            AlarmUtil.playWeatherSoundList(_content, alarm_speaker, callback );
        }else{
            alarm_sound_list.clear();
            alarm_sound_list.add("mp3@"+sound_folder+"str/str_20_0272.mp3");
            start_pay_sound_list( callback );
        }

    }

    /**
     * nextAlarm returns 1 only after filling alarm_sound_list. That list plays, and its completion
     * ends the alarm. With 0, the alarm ends right away.
     */
    void next_alarm_sound( ){
        int ret_value = nextAlarm(next_hour, next_min);
        if (ret_value == 1) {
            AlarmUtilCallback callback = new AlarmUtilCallback() {
                @Override
                public void startBGM( ) { }
                @Override
                public void error( ) { }
                @Override
                public void completeBGM( ) { }

                @Override
                public void completePlayList( ) {
                    sound_ani.setVisibility(sound_ani.GONE);
                    stop_alarm( );
                    finish();

                    AlarmUtil.l_log("AlarmActivity0::next_alarm_sound() call_back completeBGM()");
                }
            };

            start_pay_sound_list(callback);
        }
        else{
            sound_ani.setVisibility(sound_ani.GONE);
            stop_alarm( );
            finish();
        }
    }
    void play_air_sound( ){
        AlarmUtilCallback callback = new AlarmUtilCallback() {
            @Override
            public void startBGM( ) { }
            @Override
            public void error( ) { }
            @Override
            public void completeBGM( ) { }

            @Override
            public void completePlayList( ) {
                next_alarm_sound( );
                AlarmUtil.l_log("AlarmActivity0::play_air_sound() call_back completeBGM()");
            }
        };
        // A false result from playAirSoundList is only logged here.
        if ( !AlarmUtil.playAirSoundList(_content,alarm_speaker, callback )){
            AlarmUtil.l_log("AlarmActivity0::playAirSoundList end");
        }
    }

    /**
     * Works in minutes since midnight and announces only when more than one minute remains. For
     * example, now 7:00 and next 8:30 give 420 and 510, so dd is 90, announced as 1h and 30m. A
     * next time earlier in the day gives a negative dd and returns 0.
     */
    public int nextAlarm( int cur_hour, int cur_min ) {
        try {
            if ( next_time_data != null ) {

                JSONObject _time = (JSONObject) next_time_data.get("time");
                // These locals shadow the next_hour and next_min fields, and sound_folder below
                // shadows the field. The clips use the next alarm's own language and voice.
                int next_hour = _time.getInt("hour");
                int next_min = _time.getInt("minute");
                int cur_time_value = cur_hour*60 + cur_min;
                int next_time_value = next_hour*60 + next_min;
                int dd = next_time_value - cur_time_value;

                AlarmUtil.l_log("AlarmActivity0::nextAlarm() next_time_value=" + next_time_value+",cur_time_value="+cur_time_value+",dd="+dd);

                if (dd > 1 ) {
                    String _idAlarm = next_time_data.getString("idAlarm");
                    String _lang_nat = next_time_data.getString("lang_nat");
                    String _voice_code = next_time_data.getString("voice_code");
                    String sound_folder = _lang_nat+"/"+_voice_code+"/";

                    alarm_sound_list.clear();

                    String[] p = AlarmUtil.getVoiceList(_content,"str_200_0002");
                    if ( p != null) {
                        for( int i = 0; i < p.length; i++ ){
                            String _str = p[i];
                            AlarmUtil.l_log("AlarmActivity0::nextAlarm() str="+_str);
                            // "[s]" adds the next alarm's name clip: custom ids use the custom
                            // folder, GF002 uses its "n" variant, and the id "quick" adds nothing.
                            // "[before_time]" splits dd into hours and minutes, and each is
                            // skipped when zero.
                            if ( _str.equals("[s]")  ) {
                                if (_idAlarm.contains("CUS_")) alarm_sound_list.add("CUS@" + sound_folder + "/" + _idAlarm + ".mp3");
                                else if (_idAlarm.equals("GF002"))
                                    alarm_sound_list.add("mp3@" + sound_folder + "enter/choose_act/" + _idAlarm + "n.mp3");
                                else if ( !_idAlarm.equals("quick")) alarm_sound_list.add("mp3@" + sound_folder + "enter/choose_act/" + _idAlarm + ".mp3");
                            }else if( _str.equals("[before_time]")) {
                                int iHour = dd / 60;
                                int iMin = dd % 60;

                                if ( iHour > 0 ) alarm_sound_list.add("mp3@" + sound_folder + "before_start/" + iHour + "h.mp3");
                                if ( iMin > 0 ) alarm_sound_list.add("mp3@" + sound_folder + "before_start/" + iMin + "m.mp3");
                            }else{
                                alarm_sound_list.add("mp3@"+sound_folder+_str);
                            }
                        }
                    }else {
                        // Without a template, the name clip comes first, then hours and minutes
                        // until the next alarm. For example, dd 45 gives only 45m.mp3.
                        if (_idAlarm.contains("CUS_")) alarm_sound_list.add("CUS@" + sound_folder + "/" + _idAlarm + ".mp3");
                        else if (_idAlarm.equals("GF002"))
                            alarm_sound_list.add("mp3@" + sound_folder + "enter/choose_act/" + _idAlarm + "n.mp3");
                        else
                            alarm_sound_list.add("mp3@" + sound_folder + "enter/choose_act/" + _idAlarm + ".mp3");

                        int iHour = dd / 60;
                        int iMin = dd % 60;

                        if ( iHour > 0 ) alarm_sound_list.add("mp3@" + sound_folder + "before_start/" + iHour + "h.mp3");
                        if ( iMin > 0 ) alarm_sound_list.add("mp3@" + sound_folder + "before_start/" + iMin + "m.mp3");
                    }
                    return 1;
                }
            }

        } catch (JSONException e) {
            AlarmUtil.log_stack_trace(_content,"AlarmActivity0::nextAlarm()", e.getStackTrace());
        }
        return 0;
    }

    /**
     * Exactly one of the two button groups is visible after this call.
     */
    void viewBtns( ){
        if ( bSnooze_btn == true) {
            normal_btns.setVisibility(normal_btns.GONE);
            snooze_btns.setVisibility(snooze_btns.VISIBLE);
        }else{
            normal_btns.setVisibility(normal_btns.VISIBLE);
            snooze_btns.setVisibility(snooze_btns.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlarmUtil.l_log("AlarmActivity0::onResume()");

        // Nothing starts unless alarm_read_info returns true. So a resume with the same t_id, for
        // example after the screen was covered, does not restart the sound.
        if ( alarm_read_info() ) {
            if ( time_timer != null ) { time_timer.cancel(); }
            if ( tt != null ) { tt.cancel(); }

            AlarmUtil.l_log("AlarmActivity0::onStart()  AlarmUtil.isHeadSet=" + AlarmUtil.isHeadSet);

            if (volume_flag == 1) {
                AlarmUtil.radioVolnum(_content, 0.f);
                AlarmUtil.sound_volume_up_by_type(_content,alarm_speaker,volume );
            }

            // The handler is created in onResume on the main thread, so messages sent from the
            // Timer thread update the clock on the UI thread. It shows 12-hour time with 0 shown
            // as 12. For example, 13:07 becomes "01:07" and 0:15 becomes "12:15".
            final android.os.Handler time_handler = new android.os.Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Date nowDate = new Date();
                    int hour = nowDate.getHours();
                    int min = nowDate.getMinutes();

                    String sz_time = AlarmUtil.getWorldValue(_content, "wrd_4_0014");
                    if( hour >= 12) {
                        hour = hour % 12;
                    }
                    else{
                        sz_time = AlarmUtil.getWorldValue(_content, "wrd_4_0013");
                    }
                    if (hour==0) hour = 12;
                    sz_time = String.format("%s %02d:%02d",sz_time, hour,min);
                    c_time_view.setText(sz_time);
                }
            };

            //timer 설정
            tt = new TimerTask() {
                @Override
                public void run() {
                    Message msg = time_handler.obtainMessage();
                    time_handler.sendMessage(msg);
                }
            };

            time_timer = new Timer();
            // The first tick runs immediately and then repeats every second until _stop_sound
            // cancels the timer.
            time_timer.schedule(tt, 0, 1000);

            AlarmUtil.l_log("AlarmActivity0::timer set");

            AlarmUtil.stopOtherApp(_content);
            alarm_run_start();
        }
    }

    /**
     * Only logs each focus change. It does not pause or resume any playback.
     */
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                AlarmUtil.l_log("AlarmActivity0::AUDIOFOCUS_GAIN()");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                AlarmUtil.l_log("AlarmActivity0::AUDIOFOCUS_LOSS()");
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                AlarmUtil.l_log("AlarmActivity0::AUDIOFOCUS_LOSS_TRANSIENT()");
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                AlarmUtil.l_log("AlarmActivity0::AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK()");
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AlarmUtil.l_log("AlarmActivity0::onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AlarmUtil.l_log("AlarmActivity0::onStop()");
    }

    @Override
    public void onRestart() {
        AlarmUtil.l_log("AlarmActivity0::onRestart()");
        super.onRestart();
    }

    /**
     * Left empty so the Back key does not dismiss the alarm. The screen closes only through its
     * buttons, snooze, or the timeout.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    public void onDestroy() {
        // Sound is stopped here only if no stop path ran before. bRadio true means the volume is
        // not restored. sendGPS gets code 2 for every destroy.
        AlarmUtil.file_log(_content,"AlarmActivity0::onDestroy()");

        if ( !isFinish ) stop_sound(true);

        notice_ad.remove_ad();
        AlarmUtil.sendGPS( _content, t_id, 2, null );
        super.onDestroy();
    }

    /**
     * Restarts from the first entry. An empty list calls completePlayList at once, so the
     * announcement chain still moves on to its next step.
     */
    public void start_pay_sound_list(AlarmUtilCallback callback) {
        if ( alarm_sound_list.size()  > 0 ){
            sound_index = 0;
            play_sound_list(callback);
        }else{
            if (callback != null)  callback.completePlayList();
        }
    }

    public void play_sound_list(AlarmUtilCallback callback) {
        AlarmUtil.l_log("AlarmActivity0::play_sound_list() start sound_index="+sound_index);
        String _str = alarm_sound_list.get(sound_index);
        AlarmUtil.l_log("AlarmActivity0::play_sound_list() _str="+_str);

        if ( _str != null) {
            // The entry is split on "@" into its type and relative path. Any earlier player is
            // released first, so only one list player exists at a time.
            String[]   items = _str.split("@");
            String _type = items[0];
            String _filename = items[1];

            AlarmUtil.file_log(_content,"AlarmActivity0::play_sound_list() type="+_type+",filename="+_filename);

            if (list_Player0 != null) {
                list_Player0.release();
                list_Player0 = null;
            }

            list_Player0 = new MediaPlayer();

            if ( alarm_speaker == 1)  {
                list_Player0.setAudioStreamType(AudioManager.STREAM_ALARM );
            }else {
                list_Player0.setAudioStreamType(AudioManager.STREAM_MUSIC );
            }

            // A file that cannot be opened is replaced by the bundled loading clip. If that also
            // fails, the method returns before prepareAsync, so no completion fires and the chain
            // stops at this entry.
            if (_type.equals("CUS")) {
                try {
                    String path = this.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString();
                    path += "/" + _filename;
                    list_Player0.setDataSource(path);
                    list_Player0.setLooping(false);
                } catch (IOException e) {
                    AlarmUtil.log_stack_trace(_content,"AlarmActivity0::play_sound_list()", e.getStackTrace());
                    AssetManager am = _content.getResources().getAssets();
                    try {

                        AssetFileDescriptor assetFileDescriptor = am.openFd("www/sound/loading.mp3");
                        list_Player0.setDataSource(assetFileDescriptor.getFileDescriptor(),
                                assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                        assetFileDescriptor.close();
                        list_Player0.setLooping(false);
                    } catch (Exception e1) {
                        AlarmUtil.log_stack_trace(_content,"AlarmActivity0::play_sound_list() read mp3 error ", e1.getStackTrace());
                        return;
                    }
                }
            } else  if (_type.equals("mp3")) {
                try {
                    String path = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString();
                    path += "/" + _filename;
                    list_Player0.setDataSource(path);
                    list_Player0.setLooping(false);
                } catch (Exception e) {
                    AlarmUtil.log_stack_trace(_content,"AlarmActivity0::play_sound_list()", e.getStackTrace());
                    AssetManager am = _content.getResources().getAssets();
                    try {

                        AssetFileDescriptor assetFileDescriptor = am.openFd("www/sound/loading.mp3");
                        list_Player0.setDataSource(assetFileDescriptor.getFileDescriptor(),
                                assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                        assetFileDescriptor.close();
                        list_Player0.setLooping(false);
                    } catch (Exception e1) {
                        AlarmUtil.log_stack_trace(_content,"AlarmActivity0::play_sound_list() read mp3 error ", e1.getStackTrace());
                        return;
                    }
                }
            }
        }
        AlarmUtil.l_log("AlarmActivity0::play_sound_list() step 1");

        // The field is checked again because a stop can release and clear the player between
        // prepareAsync and this callback.
        list_Player0.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                AlarmUtil.file_log(_content, "AlarmActivity0::play_sound_list() onPrepared()");
                if ( list_Player0 != null) list_Player0.start();
                else AlarmUtil.file_log(_content,"AlarmActivity0::play_sound_list() onPrepared() mp is null");
            }
        });

        // Each completion releases the player and advances the index. For example, with 3 entries,
        // after the third sound_index becomes 3, which is not below the size, so the callback's
        // completePlayList runs instead of another play.
        list_Player0.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { // define a listener
            @Override
            public void onCompletion(MediaPlayer mp) {
                AlarmUtil.file_log(_content, "AlarmActivity0::play_sound_list() onCompletion() start");
                list_Player0.release();
                list_Player0 = null;

                int s_cnt = alarm_sound_list.size();

                sound_index++;
                AlarmUtil.file_log(_content, "AlarmActivity0::play_sound_list() onCompletion() size<index["+s_cnt+"<"+sound_index+"]");
                if (s_cnt > sound_index) {
                    play_sound_list(callback);
                } else {
                    AlarmUtil.file_log(_content, "AlarmActivity0::play_sound_list() onCompletion() end");
                    if (callback != null) callback.completePlayList();
                }
            }
        });

        list_Player0.prepareAsync();
    }


    /**
     * Cells are 50dp wide and 90dp tall, placed every 60dp, with 20dp text rows and the icon
     * square at the box width. Temperature always comes first, followed by one cell per listed
     * item.
     */
    void set_weather( ) {
        AlarmUtil.l_log("AlarmActivity0::set_weather() start");
        int x = 0;
        int y = 0;

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screen_width = displaymetrics.widthPixels;

        int screen_height = displaymetrics.heightPixels;
        float scale = displaymetrics.density;
        int ibox_x = (int)(50 * scale);
        int ibox_y = (int)(90 * scale);

        float iWidth = 20;  //dp
        int iTxt_height = (int)(iWidth * scale);

        try {
            float cellWidth = 60; //dp
            int cell_width = (int)(cellWidth * scale);

            JSONArray  mData = AlarmUtil.getWeatherList(_content);
            if ( mData != null ) {
                AlarmUtil.l_log("AlarmActivity0::set_weather() item_list="+mData.toString());

                int totalCount = mData.length();
                totalCount++;
                AlarmUtil.l_log("AlarmActivity0::set_weather() item_max="+totalCount);

                x = 0;
                // The row is centered by its span. For example, at density 2 with 3 listed items:
                // box 100, cell 120, totalCount 4, span 3×120+100=460. On a 1080-pixel-wide screen
                // x starts at 310, and the cells are placed at 310, 430, 550 and 670.
                int max_svc = (totalCount - 1) * cell_width + ibox_x;
                if ( totalCount == 1) max_svc = (totalCount) * ibox_x ;
                x =(screen_width - max_svc)/2;

                AlarmUtil.l_log("AlarmActivity0::set_weather() scale="+scale);
                AlarmUtil.l_log("AlarmActivity0::set_weather() screen_width="+screen_width+",screen_height="+screen_height);

                create_weather(ibox_x, ibox_y,ibox_x,ibox_x,iTxt_height,x,0,1,"Temperature");

                x += cell_width;
                for( int i = 0; i < totalCount-1; i++ ){
                    String item_data = (String )mData.get(i);
                    AlarmUtil.l_log("AlarmActivity0::set_weather() "+i+":xy="+x+","+y+",code="+item_data);
                    create_weather(ibox_x, ibox_y,ibox_x,ibox_x,iTxt_height,x,0,i+2,item_data);
                    x += cell_width;
                }
            }
        }catch (JSONException e) {
            AlarmUtil.file_log(_content,"AlarmActivity0::getWeatherList() error="+e);
            AlarmUtil.log_stack_trace(_content,"AlarmActivity0::getWeatherList()", e.getStackTrace());
        }
    }

    /**
     * Maps the item name to its label, value and icon. An unknown name leaves the icon path empty,
     * so opening the asset fails, the catch logs it, and no cell is added.
     */
    void create_weather(int ibox_x, int ibox_y, int iWidth, int iHeight, int iTxt_height,int x, int y, int idx,String item_data){
        try {
            String text = "";
            String value = "";
            String icon = "";
            int iRotate = 0;
            String pm10GradeTextColor = "#000000";

            int id_type = -1;
            switch (item_data){
                case "Temperature":  id_type = 0; break;
                case "uv":  id_type = 1; break;
                case "RealFeelTemperature":  id_type = 2; break;
                case "Humidity":  id_type = 3; break;
                case "Rain":  id_type = 4; break;
                case "Wind":  id_type = 5; break;
                case "WindDir":  id_type = 6; break;
                case "Dust":  id_type = 7; break;
                case "uDust":  id_type = 8; break;
            }

            switch( id_type ){
                case 0: {
                    String temp = AlarmUtil.readSetting(_content, "temp_name");
                    int iValue = Weather.getWeatherIcon();
                    String unit = "c";
                    if (temp.equalsIgnoreCase("F")) unit = "f";
                    text = AlarmUtil.getWorldValue(_content, "wrd_10_0007");
                    value = Weather.getWeatherTemperature() + unit;
                    icon = "www/img/weather/yellow/" + iValue + "-s.png";
                    break;
                }
                case 1: {
                    text = AlarmUtil.getWorldValue(_content, "wrd_3_0321");
                    value = Weather.UVIndexText;
                    icon = "www/img/weather/yellow/1-s.png";
                    break;
                }
                case 2: {
                    String temp = AlarmUtil.readSetting(_content, "temp_name");
                    String unit = "c";
                    if (temp.equalsIgnoreCase("F")) unit = "f";
                    text = AlarmUtil.getWorldValue(_content, "wrd_3_0295");
                    value = Weather.getWeatherRealTemperature() + unit;
                    icon = "www/img/weather/dark/per_thermometer_icon.png";
                    break;
                }
                case 3: {
                    text = AlarmUtil.getWorldValue(_content, "wrd_3_0071");
                    value = Weather.RelativeHumidity;
                    icon = "www/img/weather/blue/humidity_icon.png";
                    break;
                }
                case 4: {
                    text = AlarmUtil.getWorldValue(_content, "wrd_3_0215");
                    value = Weather.rain_value;
                    icon = "www/img/weather/dark/rain_percent_icon.png";
                    break;
                }
                case 5: {
                    text = AlarmUtil.getWorldValue(_content, "wrd_3_0216");
                    value = Weather.Ween_speed;
                    icon = "www/img/weather/dark/wind_speed_icon.png";
                    break;
                }
                case 6: {
                    // The wind direction icon is rotated by the reported degrees.
                    iRotate = Weather.Wind_Direction_Degrees;
                    value = Weather.Wind_Direction_Localized;
                    text = AlarmUtil.getWorldValue(_content, "wrd_3_0217");
                    icon = "www/img/weather/dark/wind_direction_icon.png";
                    break;
                }
                case 7: {
                    text = AlarmUtil.getWorldValue(_content, "wrd_3_0074");
                    value = Integer.toString(Weather.pm10Value) + "㎍/㎥";
                    String p = "";
                    // Grades 1 to 4 choose both the icon folder and the text color. Any other
                    // grade leaves the folder empty and the text black. Non-dust items also keep
                    // black text.
                    switch (Weather.pm10Grade) {
                        case 1:
                            p = "blue";
                            pm10GradeTextColor = "#22a4ff";
                            break;
                        case 2:
                            p = "green";
                            pm10GradeTextColor = "#2db317";
                            break;
                        case 3:
                            p = "orange";
                            pm10GradeTextColor = "#ff9600";
                            break;
                        case 4:
                            p = "red";
                            pm10GradeTextColor = "#ff0000";
                            break;
                    }
                    icon = "www/img/weather/dust/" + p + "/fine_dust_icon.png";
                    break;
                }

                case 8: {
                    text = AlarmUtil.getWorldValue(_content, "wrd_3_0219");
                    value = Integer.toString(Weather.pm25Value) + "㎍/㎥";
                    String p = "";
                    switch (Weather.pm25Grade) {
                        case 1:
                            p = "blue";
                            pm10GradeTextColor = "#22a4ff";
                            break;
                        case 2:
                            p = "green";
                            pm10GradeTextColor = "#2db317";
                            break;
                        case 3:
                            p = "orange";
                            pm10GradeTextColor = "#ff9600";
                            break;
                        case 4:
                            p = "red";
                            pm10GradeTextColor = "#ff0000";
                            break;
                    }
                    icon = "www/img/weather/dust/" + p + "/ultrafine_dust_icon.png";
                    break;
                }
            }

            AlarmUtil.l_log("AlarmActivity0::set_weather() text="+text+",value="+value+",icon="+icon+",pm10GradeTextColor="+pm10GradeTextColor);
            Context _context = this;
            RelativeLayout.LayoutParams txtParams = null;
            RelativeLayout.LayoutParams imageParams = null;
            RelativeLayout.LayoutParams rellayoutParames = new RelativeLayout.LayoutParams(ibox_x, ibox_y);
            rellayoutParames .setMargins( x, y, 0, 0 );

            RelativeLayout cView = new RelativeLayout(_context);
            cView.setLayoutParams(rellayoutParames);
            // Ids within a cell are idx, idx+100, idx+200 and idx+300, which lets the BELOW rules
            // find the right sibling. For example, cell 3 uses 3, 103, 203 and 303.
            cView.setId(idx);

            InputStream is = this.getResources().getAssets().open(icon, AssetManager.ACCESS_BUFFER);
            Bitmap b = BitmapFactory.decodeStream(is);
            b = Bitmap.createScaledBitmap(b, iWidth , iHeight, true);

            ImageView img = new ImageView(_context);
            img.setImageBitmap(b);
            img.setRotation(iRotate);

            imageParams = new RelativeLayout.LayoutParams(iWidth, iHeight);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            img.setLayoutParams(imageParams);
            img.setId(idx+100);
            cView.addView(img);

            TextView textView = new TextView(_context);
            textView.setId(idx+200);
            txtParams = new RelativeLayout.LayoutParams(ibox_x, iTxt_height);
            txtParams.addRule(RelativeLayout.BELOW, img.getId());
            txtParams.addRule(RelativeLayout.BELOW, img.getId());
            textView.setLayoutParams(txtParams);
            textView.setText(text);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            int color = Color.parseColor(pm10GradeTextColor);
            textView.setTextColor(color);
            cView.addView(textView);

            TextView textView1 = new TextView(_context);
            textView1.setId(idx+300);
            RelativeLayout.LayoutParams txtParams1 = new RelativeLayout.LayoutParams(ibox_x, iTxt_height);
            txtParams1.addRule(RelativeLayout.BELOW, textView.getId());
            textView1.setLayoutParams(txtParams1);
            textView1.setText(value);
            textView1.setGravity(Gravity.CENTER);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            textView1.setTextColor(color);
            cView.addView(textView1);

            // Cells are added to WeatherItemList, so each call of set_weather appends another set
            // of cells to the list.
            WeatherItemList.addView(cView);
        } catch (Exception e) {
            AlarmUtil.file_log(_content,"AlarmActivity0::set_weather() bg_bitmap load fail");
        }
    }
}

/*
 * Shows a full-screen alarm over the lock screen and plays it as a chain of sounds. Each time the
 * screen resumes with a new alarm id in its intent, it reads that alarm's stored settings, draws
 * the icon and clock, and starts the chain. The chain has three stages: an optional chime
 * (alarm_run_start), a spoken time built from voice-file paths and played by play_sound_list, and
 * then a radio stream (_alarm_run_start). Each stage starts the next from a completion callback.
 * The shared timer fields drive a per-second clock and a three-minute timeout. _stop_sound tears
 * all of these down, and closing runs through click_close, stop_alarm and finish.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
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
 * Lifecycle order matters here. onCreate only builds views and the ad, and all alarm work starts
 * in onResume. Every return to the foreground re-reads the intent, and the t_id check in
 * alarm_read_info stops a resume for the same alarm from restarting its sounds.
 */
public class AlarmActivityRadio extends Activity {
    private Context _content;
    TextView c_title_view;
    TextView l_time_view, c_time_view, n_time_view;
    ImageView l_icon_view, c_icon_view, n_icon_view;
    RelativeLayout remind_icon_back, next_icon_back;
    TextView n_title_view;
    ImageView sound_ani;
    ImageView c_ani_view;
    ImageView loading_ani;
    RelativeLayout loading_box;
    private AnimationDrawable frameAnimation;
    private AnimationDrawable frameAnimation1;
    private AnimationDrawable loading_frameAnimation;
    public Button close_btn, close1_btn;
    RelativeLayout ad_main_view;
    ImageView c_bgm_image_view;
    TextView c_bgm_txt;

    private String package_name = "com.evsatix.timemango2";

    /**
     * t_id holds the id of the alarm now showing, and 0 means none yet. p_id is the group id
     * passed on to AlarmUtil.getAlarmGroupData.
     */
    int p_id=0, t_id = 0;
    int snooze_min = 0, snooze_max = 0, snooze_count = 0;
    public String c_bgm, c_bgm_id, category;
    TextView c_text_view;
    float volume = 0;
    /**
     * Sound switch: 1 lets the chime, voice list and radio play. With any other value, each stage
     * skips its sound and only the close button, vibration and timeout remain. It stays 1 when the
     * alarm data has no volume_flag key.
     */
    int volume_flag = 1;
    /**
     * Raw setting copied from the alarm data. Only the value 1 turns vibrate_value on, which leads
     * to a single AlarmUtil.one_vibrate call in _alarm_run_start.
     */
    int vibrate = 0;
    boolean vibrate_value = false;
    float bgm_volume = 0;

    int alarm_type = 0, time_value = 0;
    String mAlarmNote;

    String sound_folder = "";
    String idAlarm = "";

    /**
     * Set by stop_alarm so that onDestroy knows the sound teardown has already run after an
     * explicit close.
     */
    boolean isFinish = false;

    boolean bLastAlarm = false;
    boolean noWork = false;

    CBGMPlayer mBgmPlayer = new CBGMPlayer();

    TimerTask myRunnableBase;
    Timer type_base_handler;

    /**
     * Timeout timer created anew in each _alarm_run_start. _stop_sound cancels it but keeps the
     * reference.
     */
    Timer type_0_handler ;
    TimerTask myRunnable;

    Timer sound_fade_in_timer;
    TimerTask sound_fade_in_tt;

    int snooze_type = 0;
    public int type_1_count = 2;

    /**
     * Entries have the form "type@path". play_sound_list splits them on '@' and handles the types
     * "CUS" and "mp3". alarm_run_type_0_start only ever builds "mp3" entries.
     */
    public ArrayList<String> alarm_sound_list = new ArrayList();

    public MediaPlayer list_Player0 = null;
    /**
     * Index into alarm_sound_list of the entry now playing. It is reset to 0 before each list is
     * built and advanced in the completion listener.
     */
    public int sound_index = 0;

    boolean isRead = false;
    int preview = 0;
    int next_hour = 0, next_min = 0;
    JSONObject next_time_data, _l_time;

    int radio_on = 1;

    /**
     * 1 routes playback through the alarm stream (STREAM_ALARM and the *_with_alarm_sound
     * helpers), and any other value uses the music stream. It is refreshed from
     * AlarmUtil.getAlarmSound for each new alarm.
     */
    int alarm_speaker = 1;

    boolean bSnooze_btn = false;

    TMAlarmNativeAd notice_ad = new TMAlarmNativeAd();

    /**
     * Clock refresh pair created in onResume. tt posts a message every second to a main-thread
     * Handler that rewrites c_time_view.
     */
    Timer time_timer;
    TimerTask tt;

    /**
     * Tears down everything that could still make sound or fire later: the clock timer, the base
     * timer, vibration, the background player, the voice, the list player and the timeout timer.
     * Every step is null-checked, so the method can run more than once, for example from
     * alarm_read_info before a new alarm and again when the screen closes.
     */
    public void _stop_sound() {
        if (time_timer != null) {
            time_timer.cancel();
            time_timer = null;
        }

        if (tt != null) {
            tt.cancel();
            tt = null;
        }

        if (type_base_handler != null) {
            type_base_handler.cancel();
            type_base_handler = null;
        }

        if (myRunnableBase != null) {
            myRunnableBase.cancel();
            myRunnableBase = null;
        }

        AlarmUtil.vibrate_stop(_content);
        mBgmPlayer.stop_bgm();

        AlarmUtil.stop_voice();

        // Nulling the field matters because the onPrepared listener in play_sound_list starts
        // list_Player0 only while it is non-null.
        if (list_Player0 != null) {
            list_Player0.release();
            list_Player0 = null;
        }

        // Cancelled but not nulled. A cancelled Timer cannot schedule again, which is why
        // _alarm_run_start always creates a new Timer before scheduling.
        if(type_0_handler != null) {
            type_0_handler.cancel();
        }
    }

    /**
     * bRadio appears only in the log line, so every caller gets the same teardown.
     */
    public void stop_sound(boolean bRadio) {
        _stop_sound();

        AlarmUtil.l_log("AlarmActivityRadio::stop_sound() bRadio=" + bRadio + ",alarm_speaker=" +alarm_speaker );

    }

    /**
     * Final shutdown: marks the screen as finished, drops a pending playListRunnable when both it
     * and play_list_handler are set, stops all sound, then hands off to callMainActivity.
     */
    public void stop_alarm() {
        isFinish = true;

        if(this.play_list_handler != null) {
            if(playListRunnable != null) {
                play_list_handler.removeCallbacks(playListRunnable);
            }
        }

        stop_sound(true);
        callMainActivity();
    }

    /**
     * Called only from stop_alarm, after sound has stopped. The class-name string must match
     * MainActivity's fully qualified name for AlarmUtil.checkMainActivity to report it correctly.
     */
    void callMainActivity() {
        String main_class_name = "com.evsatix.timemango2.MainActivity";
        boolean bNoMainRun = AlarmUtil.checkMainActivity(this._content, main_class_name);
        if(bNoMainRun == false) {
        // 메인 프로그램이 종료가 된 경우 다시 메인프로그램을 실행함.
            Intent pi =  new Intent(this._content, MainActivity.class);
            pi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this._content.startActivity(pi);
        }
    }

    private MusicIntentReceiver myReceiver;

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (frameAnimation != null) {
                frameAnimation.start();
            }
            if (frameAnimation1 != null) {
                frameAnimation1.start();
            }

            if (loading_frameAnimation != null) {
                loading_frameAnimation.start();
            }
        }
        else {
            if (frameAnimation != null) {
                frameAnimation.stop();
            }
            if (frameAnimation1 != null) {
                frameAnimation1.stop();
            }

            if (loading_frameAnimation != null) {
                loading_frameAnimation.stop();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFinish = false;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags let the alarm show over the lock screen, dismiss the keyguard, wake the
        // display and keep it on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams
                        .FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _content = this;

        AudienceNetworkAds.initialize(this);
        AppLovinSdk.initializeSdk(_content);

        AlarmUtil.file_log(_content, "AlarmActivityRadio::onCreate()  start");
        AlarmUtil.isHeadSet = AlarmUtil.headsetCheck(this);

        // Every resource is looked up by name in the host package. getIdentifier returns 0 for a
        // missing name, so a renamed resource shows up as a failing setContentView or a null view
        // further down.
        int view_id = getResources().getIdentifier("activity_alarm","layout", package_name);
        int sound_ani_id = getResources().getIdentifier("alarm_ani_list","layout", package_name);

        int icon_image_id = getResources().getIdentifier("icon_image","id", package_name);
        int icon_txt_id = getResources().getIdentifier("icon_txt","id", package_name);
        int cur_time_id = getResources().getIdentifier("cur_time","id", package_name);
        int close_btn_id = getResources().getIdentifier("close_btn", "id", package_name);
        int close1_btn_id = getResources().getIdentifier("close1_btn", "id", package_name);
        int adView_id = getResources().getIdentifier("adView", "id", package_name);
        int ani_imageView_id = getResources().getIdentifier("ani_imageView","id", package_name);
        int id_sound_image_id = getResources().getIdentifier("id_sound_image","id", package_name);
        int id_loading_image_id = getResources().getIdentifier("id_loading_image","id", package_name);
        int loading_box_id = getResources().getIdentifier("loading_box","id", package_name);
        int ad_main_view_id = getResources().getIdentifier("ad_main_view","id", package_name);

        AlarmUtil.l_log("onCreate view_id="+view_id);

        setContentView(view_id);

        AlarmUtil.l_log("AlarmActivityRadio::onCreate step 1");

        c_title_view = (TextView) findViewById(icon_txt_id);


        c_time_view = (TextView) findViewById(cur_time_id);

        c_icon_view = (ImageView) findViewById(icon_image_id);
        c_ani_view = (ImageView) findViewById(ani_imageView_id);

        close_btn = (Button) findViewById(close_btn_id);
        close1_btn = (Button) findViewById(close1_btn_id);

        sound_ani = (ImageView) findViewById(id_sound_image_id);
        loading_ani = (ImageView) findViewById(id_loading_image_id);

        loading_box = (RelativeLayout) findViewById(loading_box_id);

        ad_main_view = (RelativeLayout) findViewById(ad_main_view_id);

        int snooze_btns_id = getResources().getIdentifier("snooze_btns", "id", package_name);
        RelativeLayout snooze_btns = (RelativeLayout)findViewById(snooze_btns_id);

        // The snooze controls are hidden for the whole life of this screen, since nothing here
        // shows them again.
        snooze_btns.setVisibility(View.GONE);

        AlarmUtil.l_log("AlarmActivityRadio::onCreate step 2");

        // Ties the ad to the alarm. A tap on the ad stops all sound, a loaded ad hides the alarm
        // icon and its animation, and an ad error brings them back.
        notice_ad.callback = new AdClickCallback() {
            @Override
            public void onClick(){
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
        boolean adTest = AlarmUtil.getAdTestValue(this);
        String log_tag = AlarmUtil.LOG_TAG;

        int big_ad_layout_id = getResources().getIdentifier("ad_layout_big", "layout", package_name);
        notice_ad.init(adTest, log_tag, this, getResources(), big_ad_layout_id, ad_main_view, false);

        // The cast below requires this background resource to be an animation-list drawable. Any
        // other drawable type throws ClassCastException inside onCreate.
        c_ani_view.setBackgroundResource(sound_ani_id);
        frameAnimation1 = (AnimationDrawable) c_ani_view.getBackground();

        AlarmUtil.l_log("AlarmActivityRadio::onCreate step 3");

        int sound_ani_id1 = getResources().getIdentifier("ment_sound_ani","layout", package_name);
        int loading_ani_id = getResources().getIdentifier("loading_ani","drawable", package_name);

        AlarmUtil.l_log("AlarmActivityRadio::onCreate sound_ani_id=" + sound_ani_id1);

        sound_ani.setBackgroundResource(sound_ani_id1);
        frameAnimation = (AnimationDrawable) sound_ani.getBackground();

        loading_ani.setBackgroundResource(loading_ani_id);
        loading_frameAnimation = (AnimationDrawable) loading_ani.getBackground();

        // All three start hidden. sound_ani and close1_btn are never shown again on this screen,
        // and loading_box appears only while a radio stream is connecting.
        sound_ani.setVisibility(View.GONE);
        loading_box.setVisibility(View.GONE);
        close1_btn.setVisibility(View.GONE);

        AlarmUtil.l_log("AlarmActivityRadio::onCreate step 4");

        // Starting from 0 makes alarm_read_info treat the intent's id as new on the first resume,
        // unless the intent carries 0 or no t_id at all.
        t_id = 0;

        AlarmUtil.l_log("AlarmActivityRadio::onCreate step 5");

        if( time_timer != null ){
            time_timer.cancel();
        }
        if( tt != null ) {
            tt.cancel();
        }

        AlarmUtil.file_log(_content, "AlarmActivityRadio::onCreate end");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        AlarmUtil.l_log("AlarmActivityRadio::onNewIntent");
    }

    /**
     * Single exit path, used by the close button with 1 and by the three-minute timeout with 2.
     * The type only changes the log text and the value passed to AlarmUtil.sendGPS. The timeout
     * calls this from the Timer's own thread, not the main thread.
     */
    public void click_close(int debug_type) {
        AlarmUtil.l_log("close_btn click type_1_count=" + type_1_count);

        if( debug_type == 2 ) {
            AlarmUtil.file_log(_content, "AlarmActivityRadio::click_close() time out");
        }
        else {
            AlarmUtil.file_log(_content, "AlarmActivityRadio::click_close() out by touch bgm");
        }
        AlarmUtil.vibrate_stop(_content);

        AlarmUtil.stop_bgm();
        AlarmUtil.stop_voice();

        AlarmUtil.sendGPS( _content, t_id, debug_type, null);

        stop_alarm();
        finish();

        AlarmUtil.l_log("close_btn click end");
    }

    /**
     * Returns true only when the intent names an alarm other than the one showing and its data
     * loads. Before returning true it fills the alarm fields, draws the icon and clock, and raises
     * the volume. Example: with t_id already 7 and an intent t_id of 7, it returns false and
     * nothing restarts. Missing data or any exception finishes the activity and returns false.
     */
    boolean alarm_read_info() {
        Intent notiIntent = getIntent();
        Bundle b = notiIntent.getExtras();
        JSONObject time_data;
        int e_id = 0;
        AssetManager assetManager = getResources().getAssets();

        try {
            if( b != null ) {
                // Extras go through toString and parseInt, so an int or a numeric String both
                // work. A non-numeric value throws NumberFormatException, which the generic catch
                // turns into finish().
                if(b.get("t_id") != null) {
                    e_id = Integer.parseInt(b.get("t_id").toString());
                }

                if( b.get("p_id") != null ) {
                    p_id = Integer.parseInt(b.get("p_id").toString());
                }

                if( b.get("preview") != null ) {
                    preview = Integer.parseInt(b.get("preview").toString());
                }
            }

            AlarmUtil.file_log(_content, "AlarmActivityRadio::alarm_read_info() _t_id="+e_id+",t_id="+t_id+", p_id="+p_id);

            // the same alarm is already showing
            if(e_id == t_id) {
                return false;
            }

            alarm_speaker = AlarmUtil.getAlarmSound(_content);
            AlarmUtil.l_log("AlarmActivityRadio::alarm_read_info() alarm_speaker="+alarm_speaker);

            // Runs before t_id changes, so timers and players left from a previous alarm are gone
            // before the new one starts.
            stop_sound(false);

            bLastAlarm = false;

            t_id = e_id;

            AlarmUtil.getAlarmGroupData(this, p_id);

            // Element 0 is the alarm to ring now, and element 1, if present, is kept as
            // next_time_data. An empty array makes get(0) throw JSONException, which also ends in
            // finish().
            JSONArray time_data_list = AlarmUtil.getAlarmData(this, e_id);

            if (time_data_list != null) {
                int arr_len = time_data_list.length();
                time_data = (JSONObject) time_data_list.get(0);

                AlarmUtil.l_log("AlarmActivityRadio::alarm_read_info() time_data len="+arr_len);

                if (arr_len > 1) {
                    next_time_data = (JSONObject) time_data_list.get(1);
                }

                idAlarm = time_data.getString("idAlarm");
                alarm_type = time_data.getInt("type");
                AlarmUtil.file_log(_content, "AlarmActivityRadio::alarm_read_info() alarm_type="+alarm_type);

                // Voice paths are relative to this folder. For example, lang_nat "en" and
                // voice_code "a1" give "en/a1/", and alarm_run_type_0_start appends time/... file
                // names to it.
                sound_folder = time_data.getString("lang_nat") + "/" + time_data.getString("voice_code") + "/";

                time_value = time_data.getInt("time_value");
                AlarmUtil.file_log(_content, "AlarmActivityRadio::alarm_read_info() time_value="+time_value);

                String c_icon = time_data.getString("icon");
                AlarmUtil.file_log(_content, "AlarmActivityRadio::alarm_read_info() c_icon="+c_icon);

                String c_note = "";
                // radio_random keeps its previous value (0 at start) when the key is absent. When
                // it is 1, the station fields are not read, because _alarm_run_start asks
                // CRadioBox for a random station instead.
                if (time_data.has("radio_data")) {
                    bgm_data = (JSONObject) time_data.get("radio_data");
                    if (bgm_data != null) {
                        if (bgm_data.has("random")) {
                            radio_random = bgm_data.getInt("random");
                        }
                        if( radio_random == 0 ) {
                            c_bgm = bgm_data.getString("url");
                            c_note = bgm_data.getString("name");
                            c_bgm_id = bgm_data.getString("channel_id");
                        }
                    }
                }

                AlarmUtil.file_log(_content, "AlarmActivityRadio::alarm_read_info() c_bgm="+c_bgm);
                // volume is stored as a string, so a malformed value throws NumberFormatException
                // and is handled by the generic catch.
                volume = Float.parseFloat(time_data.getString("volume"));

                if (time_data.has("volume_flag")) {
                    volume_flag = time_data.getInt("volume_flag");
                }

                // older data stores the key misspelled as "vibate"
                if (time_data.has("vibrate")) {
                    vibrate = time_data.getInt("vibrate");
                }
                else if (time_data.has("vibate")) {
                    vibrate = time_data.getInt("vibate");
                }

                AlarmUtil.file_log(_content, "AlarmActivityRadio::alarm_read_info()) volume="+volume);

                if (vibrate == 1) {
                    vibrate_value = true;
                }
                else {
                    vibrate_value = false;
                }

                AlarmUtil.l_log("AlarmActivityRadio::alarm_read_info()) vibrate_value="+vibrate_value);

                // The icon file is resolved under www/img/icon/blue/ in the APK assets. A missing
                // file throws IOException, and the screen finishes through the generic catch.
                InputStream ims = assetManager.open("www/img/icon/blue/" + c_icon, AssetManager.ACCESS_BUFFER);
                AlarmUtil.l_log("AlarmActivityRadio::alarm_read_info bg_bitmap load ok");
                Bitmap bg_bitmap = BitmapFactory.decodeStream(ims);
                c_icon_view.setImageBitmap(bg_bitmap);
                ims.close();
                c_icon_view.setVisibility(View.VISIBLE);
                c_ani_view.setVisibility(View.VISIBLE);

                AlarmUtil.file_log(_content, "AlarmActivityRadio::alarm_read_info() c_note="+c_note);

                // Boolean.valueOf gives false for null or any text other than "true" (any case),
                // so the station name is shown only when that setting reads true.
                if(Boolean.valueOf(AlarmUtil.readSetting(_content, "g_natived_view_ad")) == true) {
                    c_title_view.setText(c_note);
                }

                // getHours and getMinutes read the time in the device's default time zone.
                Date obj = new Date();

                int hour = obj.getHours();
                int min = obj.getMinutes();

                String am_pm = "";

                if( hour >= 12 ) {
                    am_pm = AlarmUtil.getWorldValue(_content, "wrd_4_0014");
                }
                else {
                    am_pm = AlarmUtil.getWorldValue(_content, "wrd_4_0013");
                }

                // This first draw keeps the 24-hour value, so 15:05 reads as 15:05 beside the hour
                // >= 12 label. The clock timer, which fires with no delay, then redraws it as
                // 03:05.
                c_time_view.setText(String.format("%s %02d:%02d", am_pm, hour, min));

                // Raises the volume on the alarm stream when alarm_speaker is 1, matching the
                // stream the chime and the voice list play on.
                if( alarm_speaker == 1 ) {
                    AlarmUtil.sound_volume_up_with_alarm_sound(_content, volume);
                }
                else {
                    AlarmUtil.sound_volume_up(_content, volume);
                }

                return true;
            }
            else {
                AlarmUtil.file_log(_content, "AlarmActivityRadio::alarm_read_info time_data is null");
                finish();
            }
        }
        catch(JSONException e){
            AlarmUtil.log_stack_trace(_content, "AlarmActivityRadio::alarm_read_info()", e.getStackTrace());
            finish();
        }
        catch(Exception e) {
            AlarmUtil.log_stack_trace(_content, "AlarmActivityRadio::alarm_read_info()", e.getStackTrace());
            finish();
        }
        return false;
    }

    /**
     * 1 picks a random station through CRadioBox, and 0 plays the station stored in radio_data
     * (url, name, channel_id).
     */
    int radio_random = 0;
    JSONObject bgm_data = null;

    /**
     * First stage of the chain. With sound on, it plays time_mango.mp3 through AlarmUtil, and the
     * chain moves on to alarm_run_type_0_start only from completeBGM. With sound off, it goes
     * straight to the next stage.
     */
    void alarm_run_start() {
        if( volume_flag == 1 ) {
            AlarmUtilCallback call_back = new AlarmUtilCallback() {
                @Override
                public void startBGM() {
                }
                @Override
                public void completeBGM() {
                    AlarmUtil.l_log("AlarmActivityRadio::alarm_run_start() call_back completeBGM()");
                    alarm_run_type_0_start();
                }
                @Override
                public void completePlayList() {
                }
                @Override
                public void error() {
                }
            };

            if( alarm_speaker == 1 ) {
                AlarmUtil.play_alarm_sound_with_alarm_sound(_content, "time_mango.mp3", call_back);
            }
            else  {
                AlarmUtil.play_alarm_sound(_content, "time_mango.mp3", call_back);
            }
        }
        else {
            alarm_run_type_0_start();
        }
    }

    /**
     * Last stage. With sound on and a network present, it plays the radio, either the stored
     * station or a random one. It falls back to mBgmPlayer.default_play_sound when there is no
     * network or the stream reports an error. It then vibrates once if vibration is set and arms
     * the timeout.
     */
    void _alarm_run_start() {
        if( volume_flag == 1 ) {
            AlarmUtil.file_log(_content, "AlarmActivityRadio::_alarm_run_start() start c_bgm="+c_bgm+",c_bgm_id="+c_bgm_id);

            if( AlarmUtil.getConnectivityStatus(_content) != AlarmUtil.TYPE_NOT_CONNECTED ) {
                // The loading box covers the wait for the stream. Both the startBGM and error
                // callbacks hide it and reveal the close button.
                loading_box.setVisibility(View.VISIBLE);

                if( radio_random == 1 ) {
                    AlarmUtilCallback call_back = new AlarmUtilCallback() {
                        @Override
                        public void startBGM() {
                            loading_box.setVisibility(View.GONE);
                            close_btn.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void completeBGM() {
                        }

                        @Override
                        public void completePlayList() {
                        }

                        @Override
                        public void error() {
                            loading_box.setVisibility(View.GONE);
                            close_btn.setVisibility(View.VISIBLE);

                            AlarmUtil.file_log(_content, "AlarmActivityRadio::_alarm_run_start() radio play error");
                            mBgmPlayer.default_play_sound(_content, alarm_speaker);
                        }
                    };

                    // Radio volume goes from the 0.0 set in onResume up to 1.0 just before each
                    // play request, and clear_restore_volume follows the request.
                    AlarmUtil.radioVolnum(_content, 1.0f);
                    CRadioBox.getRandomRadio(_content, call_back);
                    AlarmUtil.clear_restore_volume();
                }
                else {
                    AlarmUtilCallback call_back = new AlarmUtilCallback() {
                        @Override
                        public void startBGM() {
                            loading_box.setVisibility(View.GONE);
                            close_btn.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void completeBGM() {
                        }

                        @Override
                        public void completePlayList() {
                        }

                        @Override
                        public void error() {
                            loading_box.setVisibility(View.GONE);
                            close_btn.setVisibility(View.VISIBLE);

                            AlarmUtil.file_log(_content, "AlarmActivityRadio::_alarm_run_start() radio play error");
                            mBgmPlayer.default_play_sound(_content, alarm_speaker);
                        }
                    };

                    AlarmUtil.radioVolnum(_content, 1.0f);

                    if (c_bgm != null) {
                        AlarmUtil.play_radio(_content, c_bgm, c_bgm_id, null, call_back);
                        AlarmUtil.save_running_adio_data(_content, bgm_data.toString());
                        AlarmUtil.clear_restore_volume();
                    }
                }
            }
            else {
                AlarmUtil.file_log(_content, "AlarmActivityRadio::_alarm_run_start() radio network error");
                mBgmPlayer.default_play_sound(_content, alarm_speaker);
                close_btn.setVisibility(View.VISIBLE);
            }
        }
        else {
            AlarmUtil.file_log(_content, "AlarmActivityRadio::_alarm_run_start() start c_bgm=null");
            close_btn.setVisibility(View.VISIBLE);
        }

        if( vibrate_value ) {
            AlarmUtil.one_vibrate(_content);
        }

        myRunnable = new TimerTask() {
            @Override
            public void run() {
                AlarmUtil.file_log(_content, "AlarmActivityRadio::alarm time out");

                click_close(2);
            }
        };

        type_0_handler = new Timer();

        // the alarm closes itself after three minutes
        int delay_time = 180000;

        // schedule with a single delay fires once. 180000 ms is 3 × 60 × 1000, so click_close(2)
        // runs three minutes after this stage begins.
        this.type_0_handler.schedule(myRunnable, delay_time);

        AlarmUtil.l_log("alarm_run_start() end delay_time="+delay_time);
    }

    /**
     * Middle stage. It builds the spoken announcement from the tag template that
     * AlarmUtil.getVoiceList returns for "str_200_0010", plays it through play_sound_list, and
     * moves to _alarm_run_start when the list completes. An empty list or sound switched off goes
     * straight to the radio stage.
     */
    public void alarm_run_type_0_start(){
        AlarmUtil.l_log("AlarmActivityRadio::alarm_run_type_0_start p_id=" + p_id);

        Date obj = new Date();
        int hour = obj.getHours();
        int min = obj.getMinutes();
        AlarmUtil.file_log(_content, "AlarmActivityRadio::alarm_run_type_0_start hour=" + hour + ",min=" + min);

        alarm_sound_list.clear();
        sound_index = 0;

        String[] voice_sound = AlarmUtil.getVoiceList(_content, "str_200_0010");
	    if( voice_sound != null ) {
		    String[] voice_tags = voice_sound;

		    // Each tag maps to files under sound_folder. [time] adds an hour file, plus a minute
		    // file when the minute is not 0. [apm] adds am or pm, [ment] adds nothing, and any
		    // other string is used as a relative path unchanged.
		    for(int i=0; i<voice_tags.length; i++) {
	    	    String str = voice_tags[i];

                AlarmUtil.l_log("NotiService::play_sound_list_before() start str=" + str);

		        if(str.equals("[time]") == true) {
			        if(hour >= 12) {
                        // Example: 15:05 gives time/pm_3_h.mp3 and then time/5m.mp3. 12:00 gives
                        // time/pm_0_h.mp3 and no minute file, because hour12 is 0 and the minute
                        // is 0.
                        int hour12 = hour % 12;
				        alarm_sound_list.add("mp3@" + sound_folder+"time/pm_"+hour12+"_h.mp3");
			        }
			        else {
			            // Morning hours are used as they are, so 00:30 adds time/am_0_h.mp3 and
			            // then time/30m.mp3.
			            alarm_sound_list.add("mp3@" + sound_folder+"time/am_"+hour+"_h.mp3");
			        }

			        if( min > 0 ) {
	    	            alarm_sound_list.add("mp3@" + sound_folder + "time/"+min+"m.mp3");
	    	        }
                }
		        else if(str.equals("[apm]") == true) {
			        if(hour >= 12) {
                        alarm_sound_list.add("mp3@" + sound_folder + "time/pm.mp3");
                    }
                    else {
                        alarm_sound_list.add("mp3@" + sound_folder + "time/am.mp3");
                    }
                }
		        else if(str.equals("[ment]") == true) {
		            // the comment tag plays nothing here
		        }
		        else {
    	            alarm_sound_list.add("mp3@" + sound_folder + str);
		        }
            }
	    }

        if( volume_flag == 1 ) {
            if( alarm_sound_list.size() > 0 ) {
                AlarmUtilCallback _call_back = new AlarmUtilCallback() {
                    @Override
                    public void completePlayList() {
                        _alarm_run_start();
                        AlarmUtil.l_log("AlarmActivityRadio::play_sound_list() call_back completeBGM()");
                    }

                    @Override
                    public void completeBGM() {
                    }

                    @Override
                    public void error() {
                    }

                    @Override
                    public void startBGM() {
                    }
                };

                play_sound_list(_call_back);
            }
            else {
                _alarm_run_start();
            }
        }
        else {
            _alarm_run_start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean result = false;

        AlarmUtil.l_log("AlarmActivityRadio::onResume()");

        result = alarm_read_info();

        if( result == true ) {
            // Any earlier clock timer and task are cancelled before the fields are replaced
            // further down.
            if (this.time_timer != null) {
                this.time_timer.cancel();
            }

            if (this.tt != null) {
                this.tt.cancel();
            }

            AlarmUtil.sendGPS(_content, t_id, 9, null);

            // Only ACTION_UP closes the alarm. Returning true for every event consumes the whole
            // gesture, so the button's own click handling never runs.
            close_btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        close_btn.setVisibility(View.GONE);

                        click_close(1);
                    }

                    return true;
                }
            });

            // Hidden until _alarm_run_start shows it, once the radio starts, fails, or when sound
            // is switched off.
            close_btn.setVisibility(View.GONE);
            AlarmUtil.l_log("AlarmActivityRadio::onStart()  AlarmUtil.isHeadSet=" + AlarmUtil.isHeadSet);

            // Radio volume starts at 0.0 here and is raised to 1.0 in _alarm_run_start just before
            // playback.
            AlarmUtil.radioVolnum(_content, 0.0f);

            // The Handler is created in onResume on the main thread, so handleMessage updates the
            // TextView on the UI thread while tt runs on the Timer thread.
            final Handler time_handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String am_pm = "";
                    Date obj = new Date();
                    int hour = obj.getHours();
                    int min = obj.getMinutes();

                    int c_hour = hour;

                    // 12-hour display: 13:07 shows as 01:07 beside the hour >= 12 label. Both 0
                    // and 12 show as 12, so 00:15 becomes 12:15 and 12:40 stays 12:40.
                    if (hour >= 12) {
                        am_pm = AlarmUtil.getWorldValue(_content, "wrd_4_0014");
                        c_hour = hour % 12;
                    } else {
                        am_pm = AlarmUtil.getWorldValue(_content, "wrd_4_0013");
                    }
                    if (c_hour == 0) {
                        c_hour = 12;
                    }
                    c_time_view.setText(String.format("%s %02d:%02d", am_pm, c_hour, min));
                }
            };

            tt = new TimerTask() {
                @Override
                public void run() {
                    Message msg = time_handler.obtainMessage();
                    time_handler.sendMessage(msg);
                }
            };

            time_timer = new Timer();
            // A delay of 0 draws the clock at once, then again every 1000 ms.
            time_timer.schedule(tt, 0, 1000);

            AlarmUtil.l_log("AlarmActivityRadio::timer set");

            AlarmUtil.stopOtherApp(_content);

            alarm_run_start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AlarmUtil.l_log("AlarmActivityRadio::onConfigurationChanged()");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AlarmUtil.l_log("AlarmActivityRadio::onStop()");
    }

    @Override
    public void onRestart() {
        AlarmUtil.l_log("AlarmActivityRadio::onRestart()");

        super.onRestart();
    }

    @Override
    public void onDestroy() {
        AlarmUtil.file_log(_content, "AlarmActivityRadio::onDestroy()");

        if(isFinish == false) {
            stop_sound(true);
        }

        notice_ad.remove_ad();

        AlarmUtil.sendGPS(_content, t_id, 2, null);
        super.onDestroy();
    }

    public Handler play_list_handler = null;
    public Runnable playListRunnable = null;

    /**
     * Plays alarm_sound_list from sound_index on, with one MediaPlayer per entry. Each entry is
     * prepared asynchronously and started in onPrepared. On completion the player is released,
     * sound_index advances, and the method calls itself until the list ends, then calls
     * callback.completePlayList. sound_index must point at an existing entry, because get throws
     * otherwise.
     */
    public void play_sound_list(final AlarmUtilCallback callback){
        AlarmUtil.l_log("AlarmActivityRadio::play_sound_list() start sound_index=" + sound_index);

        final String _str = alarm_sound_list.get(sound_index);
        AlarmUtil.l_log("AlarmActivityRadio::play_sound_list() _str=" + _str);

        if( _str != null ) {
            // Splitting on '@' gives the type and the relative path. For example,
            // "mp3@en/a1/time/5m.mp3" gives type mp3 and path en/a1/time/5m.mp3.
            String[] attr = _str.split("@");
            String type = attr[0];
            String filename = attr[1];
            AlarmUtil.file_log(_content, "AlarmActivityRadio::play_sound_list() type="+type+",filename="+filename);

            if(list_Player0 != null) {
                list_Player0.release();
                list_Player0 = null;
            }

            list_Player0 = new MediaPlayer();

            // The stream type is set before setDataSource and prepareAsync because MediaPlayer
            // applies it only if it is set before preparing.
            if( alarm_speaker == 1 ) {
                list_Player0.setAudioStreamType(AudioManager.STREAM_ALARM);
            }
            else {
                list_Player0.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            boolean error = false;

            if(type.equals("CUS") == true) {
                try {
                    // Custom sounds are read from the DIRECTORY_ALARMS/TimeMango folder under the
                    // app's external files directory, joined with the entry path.
                    String filter = Environment.DIRECTORY_ALARMS + "/TimeMango";
                    String alarmSoundPath = _content.getExternalFilesDir(filter).toString() + "/"+filename;

                    list_Player0.setDataSource(alarmSoundPath);
                    list_Player0.setLooping(false);
                }
                catch (IOException e) {
                    AlarmUtil.log_stack_trace(_content, "AlarmActivityRadio::play_sound_list()", e.getStackTrace());

                    // fall back to the bundled sound
                    AssetManager assetManager = _content.getResources().getAssets();
                    try {
                        AssetFileDescriptor descriptor = assetManager.openFd("www/sound/loading.mp3");
                        list_Player0.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        list_Player0.setLooping(false);
                    }
                    catch (Exception e1) {
                        AlarmUtil.log_stack_trace(_content, "AlarmActivityRadio::play_sound_list() read mp3 error ", e1.getStackTrace());
                        error = true;
                    }
                }
            }
            else if(type.equals("mp3") == true) {
                try {
                    // Voice files are read from the DIRECTORY_DOCUMENTS/voice folder under the
                    // app's external files directory, joined with the entry path.
                    String filter = Environment.DIRECTORY_DOCUMENTS + "/voice";
                    String alarmSoundPath = _content.getExternalFilesDir(filter).toString() + "/"+filename;

                    list_Player0.setDataSource(alarmSoundPath);
                    list_Player0.setLooping(false);
                }
                catch (Exception e) {
                    AlarmUtil.log_stack_trace(_content, "AlarmActivityRadio::play_sound_list()", e.getStackTrace());

                    // fall back to the bundled sound
                    AssetManager assetManager = _content.getResources().getAssets();
                    try {
                        AssetFileDescriptor descriptor = assetManager.openFd("www/sound/loading.mp3");
                        list_Player0.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        list_Player0.setLooping(false);
                    }
                    catch (Exception e1) {
                        AlarmUtil.log_stack_trace(_content, "AlarmActivityRadio::play_sound_list() read mp3 error ",  e1.getStackTrace());
                        error = true;
                    }
                }
            }

            // When both the file and the bundled fallback fail, the method returns before
            // listeners are attached or preparation starts. Neither later entries nor
            // completePlayList run from this call.
            if(error == true) {
                return;
            }
        }

        AlarmUtil.l_log("AlarmActivityRadio::play_sound_list() step 1");

        // The listener reads the field rather than mp, so a player that _stop_sound has released
        // and nulled in the meantime is not started.
        list_Player0.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                AlarmUtil.file_log(_content, "AlarmActivityRadio::play_sound_list() onPrepared()");

                if(list_Player0 != null) {
                    list_Player0.start();
                }
                else {
                    AlarmUtil.file_log(_content, "AlarmActivityRadio::play_sound_list() onPrepared() mp is null");
                }
            }
        });

        list_Player0.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AlarmUtil.file_log(_content, "AlarmActivityRadio::play_sound_list() onCompletion() start");

                // The finished player is released and the field nulled before the next call, so at
                // most one list player exists at a time.
                list_Player0.release();
                list_Player0 = null;

                int size = alarm_sound_list.size();
                sound_index++;

                AlarmUtil.file_log(_content, "AlarmActivityRadio::play_sound_list() onCompletion() size<index[" + size + "<" + sound_index + "]");

                // Example with three entries: completions move sound_index from 0 to 1 to 2, and
                // each step plays again. After the third, an index of 3 is not below a size of 3,
                // so completePlayList fires.
                if(size > sound_index) {
                    play_sound_list(callback);
                }
                else {
                    AlarmUtil.file_log(_content, "AlarmActivityRadio::play_sound_list() onCompletion() end");

                    if( callback != null ) {
                        callback.completePlayList();
                    }
                }
            }
        });

        list_Player0.prepareAsync();
    }

    /**
     * Besides ignoring the back key, this leaves the close button and the three-minute timeout as
     * the ways a user can leave a running alarm.
     */
    @Override
    public void onBackPressed() {
        // the back key is ignored while the alarm is showing
    }
}

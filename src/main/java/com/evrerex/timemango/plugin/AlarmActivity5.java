/*
 * Runs a full-screen alarm that wakes the screen over the lock screen, loads the alarm chosen by
 * the intent extras, and plays it as a chain of asynchronous steps. onResume calls
 * alarm_read_info; alarm_run_start then plays an intro clip whose completion starts
 * alarm_run_type_0_start. That method builds a spoken list of hour, minute and message files and
 * hands it to play_sound_list. When the list ends, _alarm_run_start starts background music or
 * radio plus a timeout that fades the volume and closes through click_close and stop_alarm. The
 * t_id field keeps a resume from restarting the same alarm, and isFinish keeps onDestroy from
 * stopping and reporting twice.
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

public class AlarmActivity5 extends Activity {
    /**
     * Set to this activity in onCreate, so it is null before then. The anonymous callbacks and
     * timer tasks use it to reach AlarmUtil and the resources.
     */
    private Context _content;

    JSONObject _l_time;
    RelativeLayout ad_main_view;

    ImageView l_icon_view;
    ImageView c_icon_view;
    ImageView c_ani_view;
    ImageView n_icon_view;

    TextView c_title_view;
    TextView n_title_view;
    TextView c_text_view;
    TextView l_time_view;
    TextView c_time_view;
    TextView n_time_view;
    RelativeLayout next_icon_back;
    RelativeLayout remind_icon_back;
    JSONObject next_time_data;
    /**
     * Message clip file name taken from the ment_data entry for the current language and voice.
     * The value "silent" drops the message and the voice template, leaving only the hour and
     * minute clips in the spoken list.
     */
    String c_sound;
    /**
     * Background sound chosen in alarm_read_info: a URL for radio, device or ringtone entries, or
     * a sound name for other types. It is null when the alarm has no bgm_data, and stays null for
     * random radio, where CRadioBox picks the station at play time.
     */
    public String c_bgm;
    public String c_bgm_id;
    /**
     * One of "radio", "device", "ringtone" or anything else (defaulting to "mango"). It is only
     * set when bgm_data exists, so a "radio" value here implies bgm_data is non-null.
     */
    public String c_bgm_type;
    public String category;

    public Button close_btn;
    public Button close1_btn;
    private AnimationDrawable frameAnimation;
    private AnimationDrawable frameAnimation1;
    /**
     * Package whose resources are searched by name with getIdentifier, so every layout and view id
     * in onCreate resolves against it; an unknown name yields id 0 and findViewById then returns
     * null.
     */
    private String package_name = "com.evsatix.timemango2";
    private MusicIntentReceiver myReceiver;
    int radio_on = 1;

    /**
     * Alarm group id read from the "p_id" extra and passed to AlarmUtil.getAlarmGroupData; it
     * keeps its old value when the extra is missing.
     */
    int p_id = 0;
    /**
     * Id of the alarm currently playing. onCreate sets it to 0, and alarm_read_info only loads a
     * new alarm when the extra differs from it, so a resume with the same id leaves sound and
     * screen as they are.
     */
    int t_id = 0;
    int snooze_min = 0;
    int snooze_max = 0;
    int snooze_count = 0;
    String mAlarmNote;
    float volume = 0;
    int vibrate = 0;
    /**
     * 1 enables the intro, the spoken list, background sound and the volume raise in onResume; any
     * other value skips straight to the timeout. A missing "volume_flag" key keeps the previous
     * value, which starts as 1.
     */
    int volume_flag = 1;
    boolean vibrate_value = false;
    /**
     * Fade-out level owned by bgm_fade_out_with_close: it starts at 1.0 and drops by 0.1 on each
     * timer tick until it reaches zero or below.
     */
    float bgm_volume = 0;
    int alarm_type = 0;
    /**
     * Relative folder "lang_nat/voice_code/" prepended to every spoken-list file, so the hour,
     * minute and message clips all come from the same voice.
     */
    String sound_folder = "";
    /**
     * Becomes true in stop_alarm and false in onCreate; onDestroy reads it to skip the second stop
     * and close report.
     */
    boolean isFinish = false;
    boolean bLastAlarm = false;
    boolean noWork = false;
    public int type_1_count = 2;

    /**
     * Spoken playlist entries in the form "type@relative path". The type is "mp3" for files under
     * the voice documents folder or "CUS" for files under the alarms folder; play_sound_list
     * splits on the "@".
     */
    public ArrayList<String> alarm_sound_list = new ArrayList<String>();
    /**
     * The single MediaPlayer for the spoken list. It is released before each new entry, on
     * completion, and in _stop_sound, so at most one exists at a time.
     */
    public MediaPlayer list_Player0 = null;
    /**
     * Position in alarm_sound_list of the entry now playing. alarm_run_type_0_start resets it to 0
     * and each completion advances it by one.
     */
    public int sound_index = 0;

    /**
     * Clock refresh timer created in onResume with a one-second period, and cancelled in
     * _stop_sound.
     */
    Timer time_timer;
    TimerTask tt;

    Timer sound_fade_in_timer;
    TimerTask sound_fade_in_tt;
    Timer sound_fade_out_timer;
    TimerTask sound_fade_out_tt;
    boolean isRead = false;

    TimerTask myRunnable;
    TimerTask myRunnableBase;
    /**
     * Holds the timeout started in _alarm_run_start (myRunnable); _stop_sound cancels it so a
     * closed alarm does not fade out and close again later.
     */
    Timer type_0_handler;
    Timer type_base_handler;

    int preview = 0;

    int next_hour = 0;
    int next_min = 0;

    ImageView sound_ani;

    /**
     * Value from AlarmUtil.getAlarmSound. A value of 1 routes the spoken list to the alarm stream
     * and selects the "with_alarm_sound" volume and intro variants; any other value uses the music
     * stream and the plain variants.
     */
    int alarm_speaker = 1;

    /**
     * Localized AM and PM labels read in alarm_read_info; both the first time text and the
     * per-second clock use them.
     */
    String am_string = "";
    String pm_string = "";

    TMAlarmNativeAd notice_ad = new TMAlarmNativeAd();
    public Handler play_list_handler = null;
    public Runnable playListRunnable = null;

    JSONObject bgm_data=null;
    /**
     * 1 when the radio entry asks for a random station; CRadioBox.getRandomRadio then chooses it
     * instead of the saved url and channel_id.
     */
    int  radio_random=0;

    CBGMPlayer mBgmPlayer=new CBGMPlayer();


    /**
     * Stops every sound source and timer without touching volumes. It cancels the clock and
     * timeout timers, stops vibration, background music, voice and radio, and releases the list
     * player. Callers restore volume afterwards through stop_sound.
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
            type_base_handler=null;
        }
        if (myRunnableBase != null) {
            myRunnableBase.cancel();
            myRunnableBase=null;
        }

        AlarmUtil.vibrate_stop(_content);
        mBgmPlayer.stop_bgm();

        AlarmUtil.stop_voice();
        AlarmUtil.stop_radio();

        if(list_Player0 !=null) {
            list_Player0.release();
            list_Player0=null;
        }

        // A cancelled Timer cannot be scheduled again; _alarm_run_start always creates a fresh
        // one, so leaving the cancelled instance here is harmless.
        if(type_0_handler !=null) {
            type_0_handler.cancel();
        }

    }

    /**
     * Stops sound, then restores volume with one of four AlarmUtil variants chosen by
     * alarm_speaker and bBGM. alarm_read_info passes false when a new alarm replaces the current
     * one, while closing paths pass true.
     */
    public void stop_sound(boolean bBGM) {

        _stop_sound();

        if(alarm_speaker == 1) {
            if (bBGM) {
                AlarmUtil.sound_volume_restore_width_alarm_sound(_content);
            } else {
                AlarmUtil.sound_volume_restore_without_radio_with_alarm_sound(_content);
            }
        } else {
            if (bBGM) {
                AlarmUtil.sound_volume_restore(_content);
            } else {
                AlarmUtil.sound_volume_restore_without_radio(_content);
            }

        }
    }


    /**
     * Final shutdown of the alarm. isFinish is set first so onDestroy does not repeat the stop or
     * send its own close report. Radio volume goes back to 1.0, undoing the 0.0 set in onResume,
     * and abandonOtherApp pairs with stopOtherApp there. The main activity is started in a new
     * task when checkMainActivity reports it absent.
     */
    public void stop_alarm()
    {
        isFinish=true;

        if (play_list_handler != null) {
            if (playListRunnable != null) {
                play_list_handler.removeCallbacks(playListRunnable);
            }
        }

        stop_sound(true);
        AlarmUtil.radioVolnum(_content,1.0f);

        AlarmUtil.abandonOtherApp(_content);

            // Main Application Check
            if (!AlarmUtil.checkMainActivity(_content, "com.evsatix.timemango2.MainActivity")) {
                Intent mIntent = new Intent(_content, MainActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _content.startActivity(mIntent);
            }
    }



    /**
     * The frame animations run only while the window has focus. AnimationDrawable.start has no
     * effect before the drawable is attached to a shown window, so starting them here rather than
     * in onCreate makes them actually play, and stopping them on focus loss halts them while
     * hidden.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (frameAnimation != null) {
                frameAnimation.start();
            }
            if (frameAnimation1 != null) {
                frameAnimation1.start();
            }

        } else {
            if (frameAnimation != null) {
                frameAnimation.stop();
            }
            if (frameAnimation1 != null) {
                frameAnimation1.stop();
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFinish=false;
        // The title bar must be removed before setContentView, which runs further below. The
        // window flags let the alarm show and keep the screen on above a locked keyguard.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        _content = this;

        AlarmUtil.file_log(this,"AlarmActivity5::onCreate()  start");

        // The headset state is cached in a static AlarmUtil field at creation and only logged
        // later in onResume from this class.
        AlarmUtil.isHeadSet=AlarmUtil.headsetCheck(this);

        int view_id=getResources().getIdentifier("activity_alarm", "layout", package_name);
        int ani_list_id=getResources().getIdentifier("alarm_ani_list", "layout", package_name);


        int l_icon_id=getResources().getIdentifier("icon_image", "id", package_name);

        int c_icon_id=getResources().getIdentifier("icon_txt", "id", package_name);

        int time_id=getResources().getIdentifier("cur_time", "id", package_name);
        int close_btn_id=getResources().getIdentifier("close_btn", "id", package_name);
        int close1_btn_id=getResources().getIdentifier("close1_btn", "id", package_name);

        getResources().getIdentifier("adView", "id", package_name);

        int ani_imageView_id=getResources().getIdentifier("ani_imageView", "id", package_name);

        int sound_imageView_id=getResources().getIdentifier("id_sound_image", "id", package_name);
        int ment_ad_layout_id = getResources().getIdentifier("ad_main_view", "id", package_name);
        int snooze_btns_id=getResources().getIdentifier("snooze_btns", "id", package_name);


        AlarmUtil.l_log("onCreate view_id=" + view_id);
        setContentView(view_id);

        AlarmUtil.l_log("AlarmActivity5::onCreate step 1");
        c_title_view=(TextView)findViewById(c_icon_id);

        c_time_view=(TextView)findViewById(time_id);

        c_icon_view=(ImageView)findViewById(l_icon_id);
        c_ani_view=(ImageView)findViewById(ani_imageView_id);

        close_btn =(Button)findViewById(close_btn_id);
        close1_btn =(Button)findViewById(close1_btn_id);

        sound_ani=(ImageView)findViewById(sound_imageView_id);
        ad_main_view=(RelativeLayout)findViewById(ment_ad_layout_id);

        RelativeLayout snooze_btns_id_view=(RelativeLayout)findViewById(snooze_btns_id);
        // The snooze button block is always hidden in this alarm screen.
        snooze_btns_id_view.setVisibility(View.GONE);

        AlarmUtil.l_log("AlarmActivity5::onCreate step 2");
        // The background resource must be an animation-list, or the cast to AnimationDrawable on
        // the next line throws ClassCastException. The animation only starts once the window gains
        // focus.
        c_ani_view.setBackgroundResource(ani_list_id);
        frameAnimation1 = (AnimationDrawable) c_ani_view.getBackground();
        AlarmUtil.l_log("AlarmActivity5::onCreate step 3");


        int sound_ani_id=getResources().getIdentifier("ment_sound_ani", "layout", package_name);
        AlarmUtil.l_log("AlarmActivity5::onCreate sound_ani_id="+sound_ani_id);

        this.sound_ani.setBackgroundResource(sound_ani_id);
        frameAnimation = (AnimationDrawable) sound_ani.getBackground();
        // The sound animation and the second close button stay hidden until the spoken list runs:
        // alarm_run_type_0_start shows the animation, and the list's completion shows the button.
        sound_ani.setVisibility(View.GONE);
        close1_btn.setVisibility(View.GONE);

        AlarmUtil.l_log("AlarmActivity5::onCreate step 4");
        // Resetting t_id to 0 means the first alarm_read_info accepts any nonzero t_id extra. An
        // intent with no t_id, or with t_id 0, compares equal and nothing is loaded or played.
        t_id=0;
        close_btn.setVisibility(View.GONE);

        // When the ad is clicked, the sound stops but the screen stays open. When the ad loads,
        // the alarm icon and animation are hidden to make room; on an ad error they are shown
        // again.
        notice_ad.callback = new AdClickCallback() {
            public void onClick() {
                stop_sound(true);
            }

            public void onLoaded() {
                c_icon_view.setVisibility(View.GONE);
                c_ani_view.setVisibility(View.GONE);
            }

            public void onError() {
                c_icon_view.setVisibility(View.VISIBLE);
                c_ani_view.setVisibility(View.VISIBLE);
            }
        };

        boolean adTest = AlarmUtil.getAdTestValue(this);
        notice_ad.init(adTest, AlarmUtil.LOG_TAG, this, getResources(),
                getResources().getIdentifier("ad_layout_big", "layout", package_name), ad_main_view, false);



        if (time_timer != null) time_timer.cancel();
        if (tt != null) tt.cancel();

        AlarmUtil.file_log(_content,"AlarmActivity5::onCreate end");
    }

    /**
     * Replacing the stored intent lets the onResume that follows read the new extras. A different
     * t_id then starts the new alarm, while the same t_id is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
        AlarmUtil.l_log("AlarmActivity5::onNewIntent");
    }



    /**
     * Reports the close type through sendGPS and then shuts the alarm down. Type 2 is logged as a
     * timeout and comes from bgm_fade_out_with_close; any other type is logged as a touch close.
     */
    public void click_close(int close_type)
    {

        AlarmUtil.l_log("close_btn click type_1_count="+type_1_count);
            if(close_type==2) {
                AlarmUtil.file_log(_content,"AlarmActivity5::click_close() time out");
            }
            else
            {
                AlarmUtil.file_log(_content,"AlarmActivity5::click_close() out by touch bgm");
            }

        AlarmUtil.sendGPS(_content,t_id,close_type,null);
        stop_alarm();
        AlarmUtil.l_log("close_btn click end");
    }


    /**
     * Returns true only when a new alarm id was loaded and the icon, title and time were shown. It
     * returns false when the id matches the one playing, and it returns false and finishes the
     * activity when the data is missing or any read or parse step throws.
     */
    boolean alarm_read_info() {

        JSONObject time_data;
        Bundle extras;

        extras = getIntent().getExtras();
        AssetManager mgr = this.getResources().getAssets();

        try {

            int _t_id = 0;

            if (extras != null) {
                if (extras.get("t_id")  != null) {
                    // Extras are turned into text and then parsed, so integer and string extras
                    // both work. A non-numeric string throws NumberFormatException, which the
                    // generic catch below turns into finish().
                    _t_id = Integer.parseInt(extras.get("t_id").toString());
                }
                if (extras.get("p_id")  != null) {
                    p_id = Integer.parseInt(extras.get("p_id").toString());
                }
                if (extras.get("preview")  != null) {
                    preview = Integer.parseInt(extras.get("preview").toString());
                }
            }

            String c_bgm_image=null;

            AlarmUtil.file_log(_content,"AlarmActivity5::alarm_read_info() _t_id="+_t_id+",t_id="+t_id+", p_id="+p_id);

            // For example, after the screen turns off and on, onResume runs again with t_id 7
            // still in the intent; 7 equals the stored 7, so nothing restarts.
            if (_t_id == t_id) return false;

            alarm_speaker = AlarmUtil.getAlarmSound(_content);
            AlarmUtil.l_log("AlarmActivity5::alarm_read_info() alarm_speaker="+alarm_speaker);

            // The previous alarm's sound is stopped before any field is overwritten, because the
            // old players and timers are still referenced by these fields.
            stop_sound(false);

            type_1_count = 2;
            bLastAlarm = false;

            t_id = _t_id;

            AlarmUtil.getAlarmGroupData(this,p_id);

            JSONArray type_data = AlarmUtil.getAlarmData(this,t_id);

            if(type_data==null) {
                AlarmUtil.file_log(_content,"AlarmActivity5::alarm_read_info time_data is null");
                finish();
                return false;
            }
            // Only the first element of the returned array is used; len is just logged.
            int len = type_data.length();
            time_data= (JSONObject)type_data.get(0);
            AlarmUtil.l_log("AlarmActivity5::alarm_read_info() time_data len="+len);

            alarm_type = time_data.getInt("type");
            AlarmUtil.file_log(_content,"AlarmActivity5::alarm_read_info() alarm_type=" + alarm_type);

            String lang_nat = time_data.getString("lang_nat");
            String voice_code = time_data.getString("voice_code");

            // For example, lang_nat "en" and voice_code "a" give the key "en_a" into ment_data and
            // the folder "en/a/" for the spoken clips.
            String code = lang_nat + "_" + voice_code;

            // JSONObject.get and getString throw JSONException when a key is absent, so a missing
            // ment_data, language entry or sound name ends in the JSONException catch and finishes
            // the activity.
            JSONObject type_alarm_data = (JSONObject) time_data.get("ment_data");
            String string = "";

            if(type_alarm_data!=null) {
                JSONObject alarm_data = (JSONObject) type_alarm_data.get(code);
                string = alarm_data.getString("alarm_note");
                c_sound = alarm_data.getString("sound");
            }
            sound_folder = lang_nat + "/" + voice_code + "/";

            String c_icon = time_data.getString("icon");
            AlarmUtil.file_log(_content, "AlarmActivity5::alarm_read_info() c_icon=" + c_icon);

            // The background sound fields are cleared so that an alarm without bgm_data does not
            // inherit the previous alarm's music or radio.
            bgm_data = null; c_bgm = null; c_bgm_id = null; c_bgm_type = null; radio_random = 0;
            if(time_data.has("bgm_data") ) {
                bgm_data = (JSONObject) time_data.get("bgm_data");

                if (bgm_data != null) {
                    AlarmUtil.file_log(_content, "AlarmActivity5::alarm_read_info() bgm_data=" + bgm_data.toString());
                    c_bgm_type = "mango";
                    if(bgm_data.has("type")) c_bgm_type = bgm_data.getString("type");

                    AlarmUtil.file_log(_content, "AlarmActivity5::alarm_read_info() c_bgm_type=" + c_bgm_type);
                    if (c_bgm_type.equals("radio")) {

                        // With random set to 1, url, name and channel_id are not read, so c_bgm
                        // stays null and the station is chosen later in _alarm_run_start.
                        if (bgm_data.has("random") == true) radio_random = bgm_data.getInt("random");

                        if (radio_random==0) {
                            c_bgm = bgm_data.getString("url");
                            String name = bgm_data.getString("name");
                            c_bgm_id = bgm_data.getString("channel_id");
                        }

                        c_bgm_image = null;

                        // The full radio entry is stored through AlarmUtil whether it is random or
                        // fixed.
                        AlarmUtil.save_radio_data(_content, bgm_data.toString());

                    } else if (c_bgm_type.equals("device") || c_bgm_type.equals("ringtone")) {
                        c_bgm_id = bgm_data.getString("id");
                        c_bgm = bgm_data.getString("url");
                        String name = bgm_data.getString("name");
                        String artist = bgm_data.getString("artist");
                    } else {
                        // Bundled sound type. An id of "random" (any case) picks one entry from
                        // "list"; any other id reads the sound directly from bgm_data. back_image
                        // is optional in both forms.
                        c_bgm_id = bgm_data.getString("id");
                        AlarmUtil.l_log("AlarmActivity5::alarm_read_info() c_bgm_id="+c_bgm_id);
                        if (c_bgm_id.equalsIgnoreCase("random")) {
                            JSONArray jBGMData = (JSONArray) bgm_data.get("list");
                            int len1 = jBGMData.length();
                            double dValue = Math.random();
                            // The index is in 0..len1-1 because Math.random is below 1; for
                            // example, len1 4 and a random value of 0.73 give (int)2.92 = 2. An
                            // empty list gives index 0, whose get throws, and the alarm finishes.
                            int iValue = (int) (len1 * dValue);
                            AlarmUtil.l_log("AlarmActivity5::alarm_read_info() iValue="+iValue);
                            JSONObject jR = (JSONObject) jBGMData.get(iValue);
                            c_bgm = jR.getString("sound");
                            String name = jR.getString("name");
                            String artist = jR.getString("artist");
                            if (jR.has("back_image")) c_bgm_image = jR.getString("back_image");
                        } else {
                            c_bgm = bgm_data.getString("sound");
                            String name = bgm_data.getString("name");
                            String artist = bgm_data.getString("artist");
                            if (bgm_data.has("back_image")) c_bgm_image = bgm_data.getString("back_image");
                        }
                    }
                }
            }


            AlarmUtil.file_log(_content,"AlarmActivity5::alarm_read_info() c_bgm=" + c_bgm + ",c_bgm_image=" + c_bgm_image );
            // Volume is stored as text and parsed to a float here; it is later passed to
            // sound_volume_up_by_type in onResume.
            volume=Float.parseFloat(time_data.getString("volume"));

            if(time_data.has("volume_flag")) {
                volume_flag=time_data.getInt("volume_flag");
            }


            // Both the "vibrate" key and the "vibate" key are accepted, and "vibrate" wins when
            // both exist. With neither present, the previous vibrate value is kept.
            if(time_data.has("vibrate")) {
                vibrate = time_data.getInt("vibrate");
            }
            else if(time_data.has("vibate")) {
                vibrate = time_data.getInt("vibate");
            }

            AlarmUtil.file_log(_content,"AlarmActivity5::alarm_read_info()) volume="+volume);

            if(vibrate==1) vibrate_value=true;
            else  vibrate_value=false;

            AlarmUtil.l_log("AlarmActivity5::alarm_read_info()) vibrate_value="+vibrate_value);

            // The icon is read from the app assets. A missing file throws IOException, which the
            // generic catch handles by finishing the activity.
            InputStream ims = mgr.open("www/img/icon/blue/" + c_icon, AssetManager.ACCESS_BUFFER);

            AlarmUtil.l_log("AlarmActivity5::alarm_read_info bg_bitmap load ok");

            Bitmap bg_bitmap = BitmapFactory.decodeStream(ims);
            this.c_icon_view.setImageBitmap(bg_bitmap);
            ims.close();

            this.c_icon_view.setVisibility(View.VISIBLE);
            this.c_ani_view.setVisibility(View.VISIBLE);

            String user_str = AlarmUtil.readSetting(this, "g_natived_view_ad");
            // Boolean.valueOf gives true only for "true" in any case, and false for null or any
            // other text, so the alarm note is shown as the title only when that setting is
            // explicitly true.
            Boolean bUseView = Boolean.valueOf(user_str);

            if(bUseView) {
                this.c_title_view.setText(string.replace("<br>", "\r\n"));
            }

            am_string = AlarmUtil.getWorldValue(_content,"wrd_4_0013");
            pm_string = AlarmUtil.getWorldValue(_content,"wrd_4_0014");

            Date currentTime = new Date();

            // getHours and getMinutes use the device's local time zone. This first text shows the
            // raw 24-hour value (14:05 gives PM 14:05); the clock task started in onResume
            // replaces it with the 12-hour form on its first run.
            int hour = currentTime.getHours();
            int minute = currentTime.getMinutes();

            String ampm =pm_string;

            if( hour < 12 ) {
                ampm =am_string;
            }

            c_time_view.setText(String.format("%s %02d:%02d", ampm, hour, minute));

        } catch (JSONException ignored) {
            AlarmUtil.file_log(_content,"AlarmActivity5::alarm_read_info() error="+ignored);
            AlarmUtil.log_stack_trace(_content,"AlarmActivity5::alarm_read_info()",ignored.getStackTrace());
            finish();
            return false;

        }
        catch (Exception ignored)
        {
            AlarmUtil.file_log(_content,"AlarmActivity5::alarm_read_info() error="+ignored);
            AlarmUtil.log_stack_trace(_content,"AlarmActivity5::alarm_read_info()",ignored.getStackTrace());
            finish();
            return false;
        }
        return true;

    }


    /**
     * Entry point of the sound chain. When sound is enabled, the intro "time_mango.mp3" plays
     * through the alarm-sound or plain variant, chosen by alarm_speaker, and only the completeBGM
     * callback moves on to the spoken list. With sound disabled, the spoken-list step is called
     * directly.
     */
    void alarm_run_start()
    {

            if (volume_flag == 1) {
                AlarmUtilCallback call_back = new AlarmUtilCallback() {

                    public void completeBGM() {
                        AlarmUtil.l_log("AlarmActivity5::alarm_run_start() call_back completeBGM()");
                        alarm_run_type_0_start();
                    }

                    public void completePlayList() {
                    }

                    public void startBGM() {
                    }

                    @Override
                    public void error() {

                    }
                };

                    if(alarm_speaker==1) {
                        AlarmUtil.play_alarm_sound_with_alarm_sound(_content, "time_mango.mp3", call_back);
                    }
                    else
                    {
                        AlarmUtil.play_alarm_sound(_content, "time_mango.mp3", call_back);
                    }
            }
            else
            {
                alarm_run_type_0_start();
            }
    }

    /**
     * Fades the background volume in steps and then closes the alarm. Each 500 ms tick lowers the
     * level by 0.1 from 1.0, so it takes about ten ticks, roughly five seconds. The tick that
     * finds the level at zero or below cancels the timer, reports close type 2 and finishes. These
     * steps run on the Timer's own thread.
     */
    void bgm_fade_out_with_close()
    {
        AlarmUtil.l_log("AlarmActivity5::bgm_fade_out_with_close() bgm_volume="+bgm_volume);
        sound_fade_out_tt = new TimerTask() {
            public void run() {
                AlarmUtil.l_log("AlarmActivity5::bgm_fade_out_with_close() bgm_volume="+bgm_volume);

                if(bgm_volume > 0.0f) {
                    bgm_volume=bgm_volume-0.1f;
                    AlarmUtil.set_bgm_volume(bgm_volume);
                }
                else
                {
                    bgm_volume=0;
                    AlarmUtil.set_bgm_volume(bgm_volume);
                    if(sound_fade_out_timer !=null) sound_fade_out_timer.cancel();
                    click_close(2);
                    finish();
                }


            }
        };

        // The level is reset to full before scheduling, because the first tick runs immediately
        // with a delay of 0.
        bgm_volume = 1.0f;
        sound_fade_out_timer = new Timer();
        sound_fade_out_timer.schedule(sound_fade_out_tt, 0, 500);
        AlarmUtil.l_log("AlarmActivity5::bgm_fade_out_with_close() end");
    }



    /**
     * Starts the background sound and arms the automatic timeout. Radio needs a network connection
     * and falls back to the default sound without one or on a play error. Any other non-null c_bgm
     * plays through CBGMPlayer, with the same fallback on error. The timeout is 30 minutes
     * (1,800,000 ms), cut to 10 minutes (600,000 ms) only on the non-radio music path.
     */
    void _alarm_run_start()
    {

        int delay_time = 1 * 30 * 60 * 1000; // 30 min
        AlarmUtil.file_log(_content, "AlarmActivity5::_alarm_run_start() start alarm_type=" + alarm_type + ",delay_time="+delay_time+",c_bgm="+c_bgm);

        {
            if (volume_flag == 1) {
                if("radio".equals(c_bgm_type)) {
                    int gpsSetting = AlarmUtil.getConnectivityStatus(_content);
                    // With no connection, radio is skipped and CBGMPlayer's default sound plays
                    // instead, so the alarm still makes noise.
                    if (gpsSetting == AlarmUtil.TYPE_NOT_CONNECTED) {
                        AlarmUtil.file_log(_content, "AlarmActivity0::_alarm_run_start() radio network error");
                        mBgmPlayer.default_play_sound(_content, this.alarm_speaker);
                    } else {
                        AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() radio_random="+radio_random);
                        if(radio_random==1) {
                            AlarmUtilCallback callBack = new AlarmUtilCallback() {
                                public void completePlayList() {
                                }

                                @Override
                                public void error() {
                                    AlarmUtil.file_log(_content, "AlarmActivity0::_alarm_run_start() radio play error");
                                    mBgmPlayer.default_play_sound(_content, alarm_speaker);
                                }

                                public void completeBGM() {
                                }

                                public void startBGM() {
                                }
                            };
                            CRadioBox.getRandomRadio(_content, callBack);
                            AlarmUtil.clear_restore_volume();
                        }
                        else {
                            AlarmUtilCallback callBack = new AlarmUtilCallback() {
                                public void completePlayList() {
                                }

                                @Override
                                public void error() {
                                    AlarmUtil.file_log(_content, "AlarmActivity0::_alarm_run_start() radio play error");
                                    mBgmPlayer.default_play_sound(_content, alarm_speaker);
                                }

                                public void completeBGM() {
                                }

                                public void startBGM() {
                                }
                            };
                            AlarmUtil.play_radio(_content, c_bgm, c_bgm_id, null, callBack);
                            // bgm_data is non-null here, because c_bgm_type can only be "radio"
                            // when bgm_data was present in alarm_read_info.
                            AlarmUtil.save_running_adio_data(_content, bgm_data.toString());
                            AlarmUtil.clear_restore_volume();
                        }

                    }
                }
                else if (c_bgm != null) {

                    AlarmUtilCallback call_back = new AlarmUtilCallback() {

                        public void completeBGM() {
                            AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() call_back completeBGM()");
                        }

                        public void completePlayList() {
                        }

                        public void startBGM() {
                            AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() startBGM start");
                            AlarmUtil.l_log("AlarmActivity0::_alarm_run_start() startBGM end");
                        }

                        @Override
                        public void error() {
                            AlarmUtil.file_log(_content, "AlarmActivity0::_alarm_run_start() ringtone play error");
                            mBgmPlayer.default_play_sound(_content, alarm_speaker);
                        }
                    };

                    mBgmPlayer.play_bgm(_content, c_bgm_type, c_bgm, alarm_speaker, call_back);

                    if (vibrate_value == true) AlarmUtil.vibrate_play(_content);
                    // Only this path shortens the timeout. Radio, disabled sound or no background
                    // sound all keep the 30-minute value.
                    delay_time = 1000 * 60 * 10;  //10 min
                }
            }

            if (vibrate_value == true) AlarmUtil.vibrate_play(_content);
            // The TimerTask cannot capture the local delay_time because that variable is
            // reassigned, so a final copy is taken for the schedule call.
            final int final_delay_time = delay_time;
            // At timeout, vibration stops and the fade-out begins; the fade then closes the alarm
            // with type 2. This runs on the timer thread, not the main thread.
            myRunnable = new TimerTask() {
                public void run() {
                    AlarmUtil.file_log(_content, "AlarmActivity5::alarm time out");

                    if (vibrate_value == true) AlarmUtil.vibrate_stop(_content);
                        bgm_fade_out_with_close();

                }
            };

            type_0_handler = new Timer();
            type_0_handler.schedule(myRunnable, final_delay_time);
        }


        AlarmUtil.l_log("alarm_run_start() end");

    }

    /**
     * Builds the spoken announcement for the current time and plays it, then continues to the
     * background sound. Template tokens from getVoiceList are expanded: [time] gives the hour clip
     * plus a minute clip, [apm] gives am or pm, [ment] gives the message, and any other token is
     * used as a file name. Without a template, it falls back to hour, minute and message.
     */
    public void alarm_run_type_0_start()
    {
        if (type_base_handler != null) {
            type_base_handler.cancel();
            type_base_handler=null;
        }
        if (myRunnableBase != null) {
            myRunnableBase.cancel();
            myRunnableBase=null;
        }

        AlarmUtil.l_log("AlarmActivity5::alarm_run_type_0_start p_id=" +p_id);
        AlarmUtil.file_log(_content,"AlarmActivity5::alarm_run_type_0_start c_sound="+c_sound);

        Date currentTime = new Date();

        int hour = currentTime.getHours();
        int minute = currentTime.getMinutes();

        alarm_sound_list.clear();
        sound_index = 0;
        AlarmUtil.file_log(_content,"AlarmActivity5::alarm_run_type_0_start hour="+hour+",min="+minute);
        // The template is used only when a message exists, it is not "silent" and sound is on.
        // Otherwise the list holds just the hour and minute clips, and with sound off the list is
        // built but never played.
        if(c_sound!=null &&  c_sound.equals("silent")==false && volume_flag == 1) {
            String[] str = AlarmUtil.getVoiceList(_content, "str_200_0010");
            if (str != null) {
                for (int m = 0; m < str.length; m++) {
                    String _str = str[m];

                    AlarmUtil.l_log("NotiService::play_sound_list_before() start str=" + _str);

                    if (_str.equals("[time]")) {

                        if (hour >= 12) {
                            // For example, 14:05 gives pm_2_h.mp3 and 5m.mp3. At 12:00, 12 % 12
                            // gives pm_0_h.mp3 and no minute clip because the minute is 0. At
                            // 00:30 the result is am_0_h.mp3 and 30m.mp3.
                            int pm_hour = hour % 12;
                            alarm_sound_list.add("mp3" + "@" + sound_folder + "time/pm_" + pm_hour + "_h.mp3");
                        } else {
                            alarm_sound_list.add("mp3" + "@" + sound_folder + "time/am_" + hour + "_h.mp3");
                        }

                        if (minute > 0) {
                            alarm_sound_list.add("mp3" + "@" + sound_folder + "time/" + minute + "m.mp3");
                        }

                    } else if (_str.equals("[apm]")) {
                        if (hour >= 12) {
                            alarm_sound_list.add("mp3" + "@" + sound_folder + "time/pm.mp3");
                        } else {
                            alarm_sound_list.add("mp3" + "@" + sound_folder + "time/am.mp3");
                        }
                    } else if (_str.equals("[ment]")) {
                        if (c_sound != null && c_sound.length() > 0) {
                            // A message name containing "CUS_" is tagged "CUS" so play_sound_list
                            // reads it from the app's alarms folder instead of the voice documents
                            // folder.
                            if (c_sound.contains("CUS_")) {
                                alarm_sound_list.add("CUS" + "@" + sound_folder + c_sound);
                            } else {
                                alarm_sound_list.add("mp3" + "@" + sound_folder + c_sound);
                            }
                        }
                    } else {
                        alarm_sound_list.add("mp3" + "@" + sound_folder + _str);
                    }
                }
            } else {
                if (hour >= 12) {
                    int pm_hour = hour % 12;
                    alarm_sound_list.add("mp3" + "@" + sound_folder + "time/pm_" + pm_hour + "_h.mp3");
                } else {
                    alarm_sound_list.add("mp3" + "@" + sound_folder + "time/am_" + hour + "_h.mp3");
                }
                if (minute > 0) {
                    alarm_sound_list.add("mp3" + "@" + sound_folder + "time/" + minute + "m.mp3");
                }

                if (c_sound != null && c_sound.length() > 0) {
                    if (c_sound.contains("CUS_")) {
                        alarm_sound_list.add("CUS" + "@" + sound_folder + c_sound);
                    } else {
                        alarm_sound_list.add("mp3" + "@" + sound_folder + c_sound);
                    }
                }
            }
        }
        else {
            if (hour >= 12) {
                int pm_hour = hour % 12;
                alarm_sound_list.add("mp3" + "@" + sound_folder + "time/pm_" + pm_hour + "_h.mp3");
            } else {
                alarm_sound_list.add("mp3" + "@" + sound_folder + "time/am_" + hour + "_h.mp3");
            }

            if (minute > 0) {
                alarm_sound_list.add("mp3" + "@" + sound_folder + "time/" + minute + "m.mp3");
            }


        }

        // With sound on, the animation shows and the list plays. Its completePlayList callback
        // reveals the second close button and then calls _alarm_run_start, so background sound
        // waits for the announcement to finish.
        if(volume_flag == 1) {
            sound_ani.setVisibility(View.VISIBLE);

            AlarmUtilCallback call_back = new AlarmUtilCallback() {

                public void completeBGM() {
                }

                public void completePlayList() {
                    close1_btn.setVisibility(View.VISIBLE);
                    // The listener acts on ACTION_UP and returns true, consuming every touch event
                    // on the button. This close path calls stop_alarm directly, so no sendGPS
                    // close report is sent, and isFinish also suppresses the one in onDestroy.
                    close1_btn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                AlarmUtil.file_log(_content, "AlarmActivity5::click_close() close1_btn click out by touch bgm");
                                stop_alarm();
                                finish();
                            }
                            return true;
                        }

                    });

                    _alarm_run_start();

                    AlarmUtil.l_log("AlarmActivity5::play_sound_list() call_back completeBGM()");
                }

                public void startBGM() {

                }

                @Override
                public void error() {

                }
            };
            play_sound_list(call_back);

            if (vibrate_value == true) AlarmUtil.vibrate_play(_content);
        }
        else
        {
            _alarm_run_start();
        }
    }

    /**
     * Runs on every resume, but does real work only when alarm_read_info loads a new alarm. It
     * then reports type 9 through sendGPS and requests weather whether that report succeeds or
     * fails. With sound on, it mutes the radio and raises the alarm volume, starts the per-second
     * clock, stops other apps' audio and begins the sound chain.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AlarmUtil.l_log("AlarmActivity5::onResume()");

        if( alarm_read_info() == true) {

            if (time_timer != null) time_timer.cancel();
            if (tt != null) tt.cancel();

            GPSSendCallback gpsCallBack = new GPSSendCallback() {
                public void completeSend() {
                    Weather.weather_callback = null;
                    AlarmUtil.getWeatherRequest(_content);
                }

                public void completeError() {
                    Weather.weather_callback = null;
                    AlarmUtil.getWeatherRequest(_content);
                }
            };

            AlarmUtil.sendGPS(_content, t_id, 9, gpsCallBack);

            AlarmUtil.l_log("AlarmActivity5::onStart()  AlarmUtil.isHeadSet="+AlarmUtil.isHeadSet);

            if(volume_flag==1) {
                AlarmUtil.radioVolnum(_content,0.0f);
                AlarmUtil.sound_volume_up_by_type(_content,alarm_speaker, volume);
            }

            // Refreshes the clock text on the main thread
            Handler Myhandler = new Handler() {
                public void handleMessage(Message msg) {

                    Date currentTime = new Date();
                    int hour = currentTime.getHours();
                    int minute = currentTime.getMinutes();

                    AlarmUtil.l_log("AlarmActivity5::timer()");

                    String ampm = pm_string;
                    if(hour < 12) {
                        ampm = am_string;
                    } else {
                        // 12-hour conversion: 13 gives PM 1 and 12 gives 0, which becomes PM 12.
                        // Midnight (hour 0) skips this branch and also becomes AM 12 below.
                        hour = hour % 12;
                    }
                    if(hour==0) hour=12;
                    String c_time = String.format("%s %02d:%02d", ampm, hour, minute);

                    c_time_view.setText(c_time);
                }
            };

            tt = new TimerTask() {
                @Override
                public void run() {
                    Message msg = Myhandler.obtainMessage();
                    Myhandler.sendMessage(msg);
                }

            };

            time_timer = new Timer();
            // A delay of 0 refreshes the clock at once, replacing the 24-hour text set by
            // alarm_read_info.
            time_timer.schedule(tt, 0, 1000);

            AlarmUtil.stopOtherApp(_content);

            alarm_run_start();
        }
    }


    public void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AlarmUtil.l_log("AlarmActivity5::onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AlarmUtil.l_log("AlarmActivity5::onStop()");
    }

    public void onRestart() {
        AlarmUtil.l_log("AlarmActivity5::onRestart()");
        super.onRestart();

    }

    public void onDestroy() {
        AlarmUtil.file_log(_content, "AlarmActivity5::onDestroy()");

        // If stop_alarm() already ran, isFinish skips a second stop and report, since click_close
        // has sent its own type. Otherwise sound stops, volumes are restored and type 2 is sent.
        if(!isFinish) stop_sound(true);

        // The ad is removed whether or not the alarm was already stopped.
        notice_ad.remove_ad();
        if(!isFinish) AlarmUtil.sendGPS(_content,t_id,2,null);

        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Back key is ignored while the alarm is showing
    }

    /**
     * Plays the entry at sound_index and chains to the next one from onCompletion until the list
     * ends, then calls completePlayList. An unreadable file is replaced by the bundled loading.mp3
     * asset. If that asset also fails, the method returns without preparing, so the chain stops
     * and the callback never fires.
     */
    public void play_sound_list(final AlarmUtilCallback callback)
    {
        AlarmUtil.l_log("AlarmActivity5::play_sound_list() start sound_index="+sound_index);

        // The list must hold an entry at sound_index; get throws IndexOutOfBoundsException
        // otherwise.
        String _str =alarm_sound_list.get(sound_index);
        AlarmUtil.l_log("AlarmActivity5::play_sound_list() _str="+_str);
        {
            if (_str != null) {
                String _str_r[] = _str.split("@");
                String type = _str_r[0];
                String filename = _str_r[1];
                AlarmUtil.file_log(_content,"AlarmActivity5::play_sound_list() type="+type+",filename="+filename);

                if (list_Player0 != null) {
                    list_Player0.release();
                    list_Player0 = null;
                }

                list_Player0 = new MediaPlayer();

                // The stream type has to be set before the player is prepared to take effect, so
                // it is chosen here before any data source.
                if(alarm_speaker==1) {
                    list_Player0.setAudioStreamType(AudioManager.STREAM_ALARM);
                }
                else  list_Player0.setAudioStreamType(AudioManager.STREAM_MUSIC);

                if (type.equals("CUS")) {

                    try {
                        // For example, entry "CUS@en/a/CUS_x.mp3" reads app external storage
                        // Alarms/TimeMango/en/a/CUS_x.mp3.
                        String music_path = getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString() + "/" + filename;

                        list_Player0.setDataSource(music_path);
                        list_Player0.setLooping(false);

                    } catch (IOException e) {
                        AlarmUtil.file_log(_content, "AlarmActivity5::play_sound_list() error=" + e);
                        AlarmUtil.log_stack_trace(_content, "AlarmActivity5::play_sound_list()", e.getStackTrace());

                        AssetManager mgr = _content.getResources().getAssets();
                        try {
                            AssetFileDescriptor afd = mgr.openFd("www/sound/loading.mp3");
                            list_Player0.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            list_Player0.setLooping(false);

                        } catch (Exception _e) {
                            AlarmUtil.file_log(_content, "AlarmActivity5::play_sound_list() error=" + _e);

                            AlarmUtil.log_stack_trace(_content, "AlarmActivity5::play_sound_list() read mp3 error ", _e.getStackTrace());

                            return;
                        }
                    }
                } else if (type.equals("mp3")) {
                    try {

		                // "mp3" entries resolve under the app's external Documents/voice folder
		                // plus the relative path built in alarm_run_type_0_start.
		                String music_path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString() + "/" + filename;
                        list_Player0.setDataSource(music_path);
                        list_Player0.setLooping(false);

                    } catch (Exception e) {
                        AlarmUtil.file_log(_content, "AlarmActivity5::play_sound_list() error=" + e);
                        AlarmUtil.log_stack_trace(_content, "AlarmActivity5::play_sound_list()", e.getStackTrace());

                        AssetManager mgr = _content.getResources().getAssets();
                        try {
                            AssetFileDescriptor afd = mgr.openFd("www/sound/loading.mp3");
                            list_Player0.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            list_Player0.setLooping(false);

                        } catch (Exception _e) {
                            AlarmUtil.file_log(_content, "AlarmActivity5::play_sound_list() error=" + _e);

                            AlarmUtil.log_stack_trace(_content, "AlarmActivity5::play_sound_list() read mp3 error ", _e.getStackTrace());

                            return;
                        }
                    }
                }
            }
        }
        AlarmUtil.l_log("AlarmActivity5::play_sound_list() step 1");

        	// Playback starts only after asynchronous preparation completes. The null check covers
        	// the field having been cleared by _stop_sound in the meantime.
        	list_Player0.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        		@Override
        		public void onPrepared(MediaPlayer mp) {

        			AlarmUtil.file_log(_content,"AlarmActivity5::play_sound_list() onPrepared()");

        			if (list_Player0 != null) {
                        list_Player0.start();

                    } else {
                        AlarmUtil.file_log(_content, "AlarmActivity5::play_sound_list() onPrepared() mp is null");
        			}
        		}
        	});

        // Sound Play End
                    	list_Player0.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        		@Override
        		public void onCompletion(MediaPlayer mp) {
                    AlarmUtil.file_log(_content,"AlarmActivity5::play_sound_list() onCompletion() start");

                    // The finished player is released before the next entry is handled, and then
                    // the index advances. For example, with 3 entries, finishing the third makes
                    // sound_index 3; 3 > 3 is false, so completePlayList runs instead of
                    // recursing.
                    list_Player0.release();
                    list_Player0 = null;

                    int size = alarm_sound_list.size();

                    sound_index++;

                    AlarmUtil.file_log(_content,"AlarmActivity5::play_sound_list() onCompletion() size<index["+size+"<"+sound_index+"]");
                    if(size>sound_index)
                    {
                        play_sound_list(callback);
                    }
                    else
                    {
                        AlarmUtil.file_log(_content,"AlarmActivity5::play_sound_list() onCompletion() end");
                        if(callback!=null) callback.completePlayList();
                    }
        		}
        	});
                        // prepareAsync returns at once and does not block the main thread.
                        // onPrepared starts playback, and onCompletion drives the next entry.
                        list_Player0.prepareAsync();
    }

}

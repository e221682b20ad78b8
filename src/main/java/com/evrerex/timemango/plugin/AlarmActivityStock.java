/*
 * Shows a full-screen alarm over the lock screen, announces the current time from recorded voice
 * files, then hands off to reading stock news. onCreate binds views by looking up resource names
 * in the package and sets up a native ad. Each onResume calls alarm_read_info, which loads the
 * alarm record only when the intent carries a new t_id; on success alarm_run_start arms a
 * 60-second timeout, plays an opening sound whose completion leads to _alarm_run_start, then to
 * play_sound_list (one file after another), and finally play_news. The volatile isFinish flag is
 * shared by the clock thread, the player callbacks, the news polling and next_stock, and stops
 * each of them. Closing by the button, the timeout or destruction goes through stop_alarm, which
 * calls stop_sound to cancel timers, playback and vibration.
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
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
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

public class AlarmActivityStock extends Activity {
    private Context _content;

    RelativeLayout ad_main_view;

    TextView c_title_view;
    ImageView c_icon_view;
    TextView c_text_view;
    TextView c_time_view;

    TextView cur_time;
    TextView l_time_view;
    ImageView l_icon_view;
    TextView n_title_view;
    TextView n_time_view;

    ImageView n_icon_view;
    Button close_btn;
    RelativeLayout c_screen_view;
    ImageView c_ani_view;

    RelativeLayout remind_icon_back;
    RelativeLayout next_icon_back;
    Animation animation;

    /**
     * Every layout and view id in onCreate is resolved by name against this package with
     * getIdentifier, so those resources must exist under this package.
     */
    private String package_name = "com.evsatix.timemango2";

    /**
     * p_id is the alarm's group id and t_id the id of the item now ringing; alarm_read_info loads
     * a record only when the intent's t_id differs from t_id, so an intent whose t_id is 0 or
     * missing loads nothing.
     */
    int p_id =0;
    int t_id =0;
    /**
     * volume comes from the record's "volume" string; volume_flag 1 enables all sound, and
     * alarm_read_info forces it to 0 when volume is 0 or less.
     */
    float volume = 0;
    int volume_flag = 1;
    int vibrate = 0;

    Timer time_timer;
    TimerTask tt;
    boolean vibrate_value = false;
    boolean isOldData = false;
    int alarm_type = 0;
    int time_value = 0;
    /**
     * Volatile because the clock thread reads it off the main thread; once true, the clock loop,
     * prepared listener, news polling and next_stock all stop acting.
     */
    volatile boolean isFinish = false;
    Thread clock_thread = null;

    boolean bLastAlarm = false;

    private MusicIntentReceiver myReceiver;
    private AnimationDrawable frameAnimation;

    JSONObject _l_time;

    int type_1_count = 2;
    boolean isRead = false;
    /**
     * Entries have the form "type@file", where type is "mp3" or "CUS"; sound_index is the position
     * of the entry now playing.
     */
    ArrayList<String> alarm_sound_list = new ArrayList<>();
    MediaPlayer list_Player = null;
    int sound_index = 0;
    int sound_list_count = 2;

    public Handler play_list_handler = null;
    public Runnable playListRunnable = null;
    int preview = 0;
    int alarm_speaker = 1; // 0-media speaker, 1-alarm speaker
    boolean isSnoozeRun = false; // snooze run
    int sz_minute = 0;
    int sz_count = 0;
    int isSnooze= 0;
    boolean isNewsPlay = false;
    LinearLayout doning_alarm_list;
    RelativeLayout doning_alarm_list_box;


    Timer type_0_handler;
    TimerTask myRunnable;


    TMAlarmNativeAd notice_ad = new TMAlarmNativeAd();
    int news_index = 0;

    Timer news_play_time_timer;
    TimerTask news_play_tt;

    String mAlarmNote;
    String result_str = "";
    /**
     * Registered as CStockRead.newsCallBack in alarm_read_info; when news is read aloud,
     * onReadNews keeps the index and shows the title, colored by that item's stock state.
     */
    NewsCallback news_call_back = new NewsCallback() {
        @Override
        public void onStartNews() {
            AlarmUtil.stop_radio();
        }

        @Override
        public void onReadNews(int index,String title) {
            news_index = index;
            // State 1 selects one title color and every other state the second one, matching
            // start_news_with_index when sound is off.
            int state = CStockRead.getStockState(index);
            AlarmUtil.l_log("AlarmActivityStock::onReadNews() state="+state);

            if (c_title_view != null){
                if(state == 1)
                {
                    c_title_view.setTextColor(Color.parseColor("#FF4200"));
                }
                else{
                    c_title_view.setTextColor(Color.parseColor("#22A4FF"));
                }
                c_title_view.setText(title);
            }

        }

        @Override
        public void onEndNews() {

        }

        @Override
        public void onLoaded(int cnt) {
            AlarmUtil.l_log("AlarmActivityStock::onLoaded() end");
        }

        @Override
        public void onDownComplete(int cnt, int total) {
            AlarmUtil.l_log("AlarmActivityStock::onDownComplete() index="+cnt +"/"+total);
        }

        @Override
        public void onError() {

        }
    };

    /**
     * Cancels the timeout timer and both other timers with their tasks, drops any pending playlist
     * runnable, releases the list player and empties alarm_sound_list so a later play_sound_list
     * call returns at once; the clock thread and news polling are not touched here and end through
     * isFinish instead.
     */
    public void stop_sound(boolean arg)
    {
        AlarmUtil.file_log(_content,"AlarmActivityStock::stop_sound() start");
        if(time_timer != null)
            time_timer.cancel();

        if(tt != null)
            tt.cancel();
        if(type_0_handler != null)
            type_0_handler.cancel();

        if(news_play_time_timer != null)
            news_play_time_timer.cancel();
        if(news_play_tt != null)
            news_play_tt.cancel();

        if(play_list_handler != null) {
            if (playListRunnable != null)
                play_list_handler.removeCallbacks(playListRunnable);
        }

        // stop alarm sound list
        if(list_Player != null) {
            list_Player.release();
            list_Player = null;
        }
        alarm_sound_list.clear();

        AlarmUtil.vibrate_stop(_content);

        AlarmUtil.file_log(_content,"AlarmActivityStock::stop_sound() end");
    }

    /**
     * Stops every sound, then starts MainActivity in a new task when AlarmUtil.checkMainActivity
     * returns false, so closing the alarm leads back into the app.
     */
    public void stop_alarm()
    {
        AlarmUtil.file_log(_content,"AlarmActivityStock::stop_alarm() isOldData="+isOldData+",alarm_type="+alarm_type);

        stop_sound(true);


        if(!AlarmUtil.checkMainActivity(_content,"com.evsatix.timemango2.MainActivity"))
        {
            AlarmUtil.file_log(_content,"AlarmActivityStock::stop_alarm() call MainActivity");

            Intent intent;

            intent = new Intent(_content,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this._content.startActivity(intent);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
            if(frameAnimation != null)
                frameAnimation.start();
        }
        else{
            if(frameAnimation != null)
                frameAnimation.stop();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset so the loops and callbacks started from this instance are allowed to run.
        isFinish = false;

        _content = this;
        AlarmUtil.file_log(_content,"AlarmActivityStock::onCreate()  start");

        // The title feature has to be requested before setContentView, so this stays ahead of the
        // layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags let the alarm turn the screen on, keep it on, and show above the keyguard.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        AudienceNetworkAds.initialize(this);

        AlarmUtil.isHeadSet = AlarmUtil.headsetCheck(_content);

        int view_id = getResources().getIdentifier("activity_alarm_stock", "layout", package_name);
        int list_id = getResources().getIdentifier("alarm_ani_list", "layout", package_name);
        int icon_id = getResources().getIdentifier("icon_image", "id", package_name);
        int icon_txt = getResources().getIdentifier("icon_txt", "id", package_name);
        int ani_id = getResources().getIdentifier("ani_imageView","id",package_name);
        int close_id = getResources().getIdentifier("close_btn","id",package_name);
        int delay_btn_id = getResources().getIdentifier("delay_time_btn","id",package_name);
        int adView_id = getResources().getIdentifier("adView","id",package_name);
        int adTestView_id = getResources().getIdentifier("adView_test","id",package_name);
        int main_view_id = getResources().getIdentifier("RelativeLayout01","id",package_name);
        int doing_list_id = getResources().getIdentifier("doning_alarm_list","id",package_name);
        int doing_list_back_id = getResources().getIdentifier("doning_alarm_list_box","id",package_name);
        int new_ad_main_view_id = getResources().getIdentifier("ad_main_view","id",package_name);
        // This local int has the same name as the cur_time field, which is why the field is later
        // assigned through this.cur_time.
        int cur_time = getResources().getIdentifier("cur_time","id",package_name);


        AlarmUtil.l_log("AlarmActivityStock::onCreate view_id=" + view_id);
        setContentView(view_id);
        AlarmUtil.l_log("AlarmActivityStock::onCreate step 1");

        AlarmUtil.l_log("AlarmActivityStock::onCreate step 2");
        doning_alarm_list = (LinearLayout) findViewById(doing_list_id);
        doning_alarm_list_box = (RelativeLayout) findViewById(doing_list_back_id);


        c_title_view = (TextView) findViewById(icon_txt);
        c_icon_view = (ImageView) findViewById(icon_id);
        c_ani_view = (ImageView) findViewById(ani_id);
        close_btn = (Button) findViewById(close_id);
        c_screen_view = (RelativeLayout) findViewById(main_view_id);
        this.cur_time = (TextView) findViewById(cur_time);



        ad_main_view =(RelativeLayout) findViewById(new_ad_main_view_id);

        // The background is given the animation-list resource and then cast to AnimationDrawable;
        // the cast assumes that resource inflates as an AnimationDrawable.
        c_ani_view.setBackgroundResource(list_id);

        // Get the background, which has been compiled to an AnimationDrawable object.
        frameAnimation = (AnimationDrawable) c_ani_view.getBackground();

        AlarmUtil.l_log("AlarmActivityStock::onCreate step 2");
        // Starting at 0 makes the first alarm_read_info treat any nonzero t_id in the intent as a
        // new alarm.
        t_id = 0;
        // The icon and animation stay hidden until the alarm record supplies an icon or the ad
        // fails to load.
        c_icon_view.setVisibility(View.GONE);
        c_ani_view.setVisibility(View.GONE);

        // make ad call back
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
        boolean ad_flag = AlarmUtil.getAdTestValue(this);
        notice_ad.init(ad_flag,AlarmUtil.LOG_TAG, this, getResources(),
                getResources().getIdentifier("ad_layout_big", "layout", this.package_name),
                ad_main_view,false);


        // Clears stock news before a new read is started by CStockRead.getStock in
        // alarm_read_info.
        CStockRead.clearNews(_content);

        AlarmUtil.l_log("AlarmActivityStock::onCreate end");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        AlarmUtil.file_log(_content,"AlarmActivityStock::onNewIntent");
    }

    /**
     * Ends this screen without stop_alarm, so MainActivity is not launched; instead DelayAlarm is
     * started with "id" set to t_id and "p_id" set to p_id.
     */
    void call_delay_alarm()
    {
        isFinish = true;
        AlarmUtil.file_log(_content,"AlarmActivityStock::call_delay_alarm() alarm out by touch");
        stop_sound(false);
        Intent next_activity = new Intent(_content, DelayAlarm.class);
        next_activity.putExtra("id", t_id);
        next_activity.putExtra("p_id", this.p_id);
        next_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _content.startActivity(next_activity);

        finish();
    }

    /**
     * The isFinish guard makes a close run at most once, even after the timeout or a second tap.
     */
    void click_close()
    {
        if(!isFinish) {
            // isSnoozeRun is cleared only when a snooze count is set.
            if(sz_count > 0)
                isSnoozeRun = false;
            isFinish = true;
            AlarmUtil.file_log(_content,"AlarmActivityStock::alarm out by touch");
            stop_alarm();
            finish();
        }
    }

    /**
     * Returns true only when a new t_id was found and its record loaded; it returns false when
     * t_id is unchanged, and calls finish() and returns false when the record is missing or any
     * step throws.
     */
    boolean alarm_read_info()
    {
        Bundle bundle;
        int _t_id = 0;
        bundle = this.getIntent().getExtras();
        AssetManager am = getResources().getAssets();
        String bg_img = null;

        try {

            // Extras are read with toString and parsed, so int and string extras are both
            // accepted; text that is not a number throws NumberFormatException, which the generic
            // catch turns into finish().
            if (bundle != null) {

                if(bundle.get("t_id") != null) {
                    _t_id = Integer.parseInt(bundle.get("t_id").toString());
                }

                if(bundle.get("p_id") != null) {
                    this.p_id = Integer.parseInt(bundle.get("p_id").toString());
                }

                if(bundle.get("preview") != null) {
                    this.preview = Integer.parseInt(bundle.get("preview").toString());
                }
                if(bundle.get("snooze") != null) {
                    this.isSnooze = Integer.parseInt(bundle.get("snooze").toString());
                }
            }

            AlarmUtil.file_log(_content,"AlarmActivityStock::alarm_read_info() _t_id="+_t_id+",t_id="+t_id +", p_id="+p_id);

            // Keeps the alarm from restarting on every resume: for example, if alarm 5 is ringing
            // and the screen resumes with t_id 5 again, nothing is reloaded and false is returned.
            if(_t_id != t_id) {
                // play alarm speaker
                alarm_speaker = AlarmUtil.getAlarmSound(_content);
                AlarmUtil.l_log("AlarmActivityStock::alarm_read_info() alarm_speaker="+alarm_speaker);

                // Sound from an earlier alarm is stopped before the new record replaces the
                // fields.
                stop_sound(false);

                type_1_count = 2;
                bLastAlarm = false;
                t_id = _t_id;
                AlarmUtil.file_log(_content, "AlarmActivityStock::alarm_read_info() _t_id=" + _t_id + " t_id=" + t_id);

                AlarmUtil.getAlarmGroupData(this, p_id);
                JSONArray time_data = AlarmUtil.getAlarmData(this, t_id);
                if (time_data != null) {
                    int len = time_data.length();
                    AlarmUtil.file_log(_content, "AlarmActivityStock::alarm_read_info() len=" + len);
                    // Only the first entry of the returned array is used as the alarm's settings.
                    JSONObject c_data = (JSONObject) time_data.get(0);
                    AlarmUtil.file_log(_content, "AlarmActivityStock::alarm_read_info() c_data=" + c_data.toString());
                    CStockRead.getStock(_content);
                    CStockRead.newsCallBack = news_call_back;

                    // get alarm state info
                    alarm_type = c_data.getInt("type");
                    time_value = c_data.getInt("time_value");

                    if (c_data.has("icon")) {
                        bg_img = c_data.getString("icon");
                    }

                    // Prefix for every voice file of this alarm; for instance lang_nat "en" and
                    // voice_code "a" give "en/a/".
                    String extend = c_data.getString("lang_nat") + "/" + c_data.getString("voice_code") + "/";

                    // A missing "volume" key throws JSONException, which ends the activity through
                    // the catch below.
                    volume = Float.parseFloat(c_data.getString("volume"));

                    if (c_data.has("volume_flag")) {
                        volume_flag = c_data.getInt("volume_flag");
                    }

                    if (volume <= (float) 0)
                        volume_flag = 0;

                    // The "vibate" key is read only when "vibrate" is absent.
                    if (c_data.has("vibrate")) {
                        vibrate = c_data.getInt("vibrate");
                    } else if (c_data.has("vibate")) {
                        vibrate = c_data.getInt("vibate");
                    }

                    AlarmUtil.file_log(_content, "AlarmActivityStock::alarm_read_info()) volume=" + volume + ",vibrate=" + vibrate);
                    if (vibrate == 1) {
                        vibrate_value = true;
                    } else {
                        vibrate_value = false;
                    }
                    AlarmUtil.l_log("AlarmActivityStock::alarm_read_info()) vibrate_value=" + vibrate_value);

                    AlarmUtil.l_log("AlarmActivityStock::alarm_read_info()) c_icon="+bg_img);
                    // The icon is loaded from the blue asset folder, and the icon and animation
                    // are shown only when the record names an icon.
                    if(bg_img != null) {
                        InputStream bg_stream = am.open("www/img/icon/blue/" + bg_img, AssetManager.ACCESS_BUFFER);
                        AlarmUtil.l_log("AlarmActivityStock::alarm_read_info() bg_bitmap load ok");
                        Bitmap bg_bitmap = BitmapFactory.decodeStream(bg_stream);
                        c_icon_view.setImageBitmap(bg_bitmap);
                        bg_stream.close();
                        c_icon_view.setVisibility(View.VISIBLE);
                        c_ani_view.setVisibility(View.VISIBLE);
                    }

                    c_title_view.setText("");

                    Date currentTime = new Date();
                    int hour = currentTime.getHours();
                    int mins = currentTime.getMinutes();


                    // Fills the strip of other alarms whose time table matches this same hour and
                    // minute.
                    view_doing_work(hour,mins);

                    // alarm make ment list
                    alarm_sound_list.clear();

                    AlarmUtil.l_log("AlarmActivityStock::alarm_read_info min=" + mins);

                    // The template mixes tokens and file paths: "[time]" adds hour and minute
                    // files, "[apm]" adds am.mp3 or pm.mp3, "[ment]" is skipped, and any other
                    // entry is added as a path under the language prefix.
                    String[] c_str_ary = AlarmUtil.getVoiceList(_content,"str_200_0010");
                    if(c_str_ary != null)
                    {
                        for(int i=0;i < c_str_ary.length ; i++){
                            String _str = c_str_ary[i];
                            AlarmUtil.l_log("NotiService::play_sound_list_before() start str="+_str);
                            if(_str.equals("[time]"))
                            {
                                // At 14:05 this adds "time/pm_2_h.mp3" and then "time/5m.mp3"; at
                                // 12:00 it adds only "time/pm_0_h.mp3", because hour 12 becomes 0
                                // and a zero minute adds no file.
                                if(hour > 11)
                                {
                                    int time_hour = hour % 12;
                                    alarm_sound_list.add("mp3"+"@"+extend + "time/pm_"+time_hour+"_h.mp3");
                                }
                                else{
                                    alarm_sound_list.add("mp3"+"@"+extend + "time/am_"+hour+"_h.mp3");
                                }

                                if(mins > 0)
                                    alarm_sound_list.add("mp3"+"@"+extend + "time/"+mins+"m.mp3");
                            }
                            else if(_str.equals("[apm]")){
                                if(hour >= 12)
                                {
                                    alarm_sound_list.add("mp3"+"@"+extend + "time/pm.mp3");
                                }
                                else{
                                    alarm_sound_list.add("mp3"+"@"+extend + "time/am.mp3");
                                }
                            }
                            else if(!_str.equals("[ment]")){
                                alarm_sound_list.add("mp3" + "@"+extend + _str);
                            }
                        }
                    }
                    // The screen clock uses 12-hour form with 0 shown as 12: 00:07 shows the
                    // morning word with "12:07", and 13:30 shows the afternoon word with "01:30".
                    String str;
                    if(hour > 11)
                    {
                        hour = hour % 12;
                        str = AlarmUtil.getWorldValue(_content,"wrd_4_0014");
                    }
                    else{
                        str = AlarmUtil.getWorldValue(_content,"wrd_4_0013");
                    }

                    if(hour == 0)
                        hour = 12;

                    this.cur_time.setText(String.format("%s %02d:%02d",str,hour,mins));

                    // Interrupting the old thread makes its sleep throw InterruptedException,
                    // which ends its loop, so only one clock updates the text.
                    if(clock_thread != null)
                        clock_thread.interrupt();
                    clock_thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Rebuilds the time text once a second until isFinish is set, so
                                // the clock stops within about a second of closing.
                                while(!isFinish) {
                                    Date currentTime = new Date();
                                    int hour = currentTime.getHours();
                                    int mins = currentTime.getMinutes();
                                    String str;
                                    if(hour >= 12)
                                    {
                                        str = AlarmUtil.getWorldValue(_content,"wrd_4_0014");
                                        hour = hour % 12;
                                    }
                                    else{
                                        str = AlarmUtil.getWorldValue(_content,"wrd_4_0013");
                                    }

                                    if(hour == 0)
                                        hour = 12;
                                    // views may be changed only on the main thread
                                    final String time_text = String.format("%s %02d:%02d",str,hour,mins);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            cur_time.setText(time_text);
                                        }
                                    });
                                    AlarmUtil.l_log("AlarmActivityTime::timer()");
                                    Thread.sleep(1000L);
                                }
                            } catch (InterruptedException e) {
                                AlarmUtil.file_log(_content,"AlarmActivityTime::error="+e);
                            }
                        }
                    });
                    clock_thread.start();


                    // AlarmUtil.radioVolnum is called with 0 before the alarm volume is raised on
                    // the stream selected by alarm_speaker.
                    if(volume_flag == 1) {
                        AlarmUtil.radioVolnum(_content, 0.0F);
                        AlarmUtil.sound_volume_up_by_type(_content,alarm_speaker,volume);
                    }
                    return true;
                } else {
                    AlarmUtil.file_log(_content, "AlarmActivityStock::alarm_read_info time_data is null");
                    finish();
                }
            }
        }
        catch(JSONException e) {
            AlarmUtil.log_stack_trace(_content, "AlarmActivityStock::alarm_read_info()", e.getStackTrace());
            finish();
        } catch (Exception e) {
            AlarmUtil.log_stack_trace(_content, "AlarmActivityStock::alarm_read_info()", e.getStackTrace());
            finish();
        }
        return false;
    }

    /**
     * The Timer fires once after 60,000 ms; if the alarm is still open then, it ends the same way
     * as a close.
     */
    void alarm_run_start()
    {
        int delay_time = 1000* 60;
        AlarmUtil.file_log(_content,"AlarmActivityStock::_alarm_run_start() start alarm_type="+alarm_type+",delay_time="+delay_time);

        // delay 60 sec later
        myRunnable = new TimerTask() {

            @Override
            public void run() {
                // Timer tasks run on the Timer's own thread, so finish and the view work are
                // posted to the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlarmUtil.file_log(_content, "AlarmActivityStock::alarm time out");
                        AlarmUtil.sendGPS(_content,t_id,0,null);
                        // Set before stop_alarm so a later tap or onDestroy does not run
                        // stop_alarm a second time.
                        isFinish = true;
                        stop_alarm();
                        finish();
                    }
                });
            }
        };
        type_0_handler = new Timer();
        type_0_handler.schedule(myRunnable,delay_time);

        if(volume_flag == 1) {

            // Only completeBGM has work: when the opening sound ends it starts the announcement,
            // so the voice list never overlaps the opening sound.
            AlarmUtilCallback audio_call_back = new AlarmUtilCallback() {
                @Override
                public void startBGM() {

                }

                @Override
                public void completeBGM() {
                    AlarmUtil.l_log("AlarmActivityStock::alarm_run_start() call_back completeBGM()");
                    _alarm_run_start();
                }

                @Override
                public void completePlayList() {

                }

                @Override
                public void error() {

                }
            };

            // The speaker setting picks which AlarmUtil playback call plays the opening sound.
            if(alarm_speaker == 1) {
                AlarmUtil.play_alarm_sound_with_alarm_sound(_content, "time_mango.mp3",audio_call_back);
            }
            else {
                AlarmUtil.play_alarm_sound(_content, "time_mango.mp3",audio_call_back);
            }
        }
        else
        {
            _alarm_run_start();
        }

    }



    /**
     * Resets sound_index so the list is read from its first entry, then plays the list or, when it
     * is empty or sound is off, goes straight to the news.
     */
    void _alarm_run_start()
    {
        // play tts

        if(volume_flag == 1) {
            sound_index = 0;

            if(alarm_sound_list.size() > 0)
                play_sound_list();
            else
                play_news();
        }
        else{
            play_news();
        }

        if(vibrate_value)
            AlarmUtil.one_vibrate(_content);

        AlarmUtil.l_log("AlarmActivityStock::alarm_run_start() end");

    }

    /**
     * Plays the entry at sound_index; its completion listener releases the player, advances the
     * index and calls this again, so a list of three entries plays indexes 0, 1 and 2 and then
     * calls play_news.
     */
    public void play_sound_list()
    {
        AlarmUtil.file_log(_content,"AlarmActivityStock::play_sound_list() start sound_index="+sound_index);
        int len = alarm_sound_list != null ? alarm_sound_list.size() : 0;

        // After stop_sound clears the list this returns at once, which ends the chain of
        // completion callbacks.
        if(len == 0)
            return;

        String _str = alarm_sound_list.get(sound_index);
        AlarmUtil.l_log("AlarmActivityStock::play_sound_list() _str="+_str);
        if(_str != null) {
            // entries have the form "type@file"
            String[] c_cmd_list = _str.split("@");
            String type = c_cmd_list[0];
            String fileName = c_cmd_list[1];
            AlarmUtil.file_log(_content, "AlarmActivityStock::play_sound_list() type=" + type + ",filename=" + fileName);
            // Each entry gets a fresh MediaPlayer, and the previous one is released first.
            if (list_Player != null) {
                list_Player.release();
                list_Player = null;
            }
            list_Player = new MediaPlayer();

            if (alarm_speaker == 1) {
                list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
            } else {
                list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            // Custom files come from the app's external alarms folder under TimeMango; if that
            // fails, the bundled loading.mp3 asset plays in its place, and if that also fails the
            // method returns without preparing, so no completion follows and the chain stops.
            if (type.equals("CUS")) {

                try {
                    String fullname = getExternalFilesDir(Environment.DIRECTORY_ALARMS  + "/TimeMango").toString() + "/" + fileName;
                    list_Player.setDataSource(fullname);
                    list_Player.setLooping(false);
                } catch (IOException ex) {
                    AlarmUtil.log_stack_trace(_content, "AlarmActivityStock::play_sound_list()", ex.getStackTrace());
                    AssetManager am = _content.getResources().getAssets();
                    try {

                        AssetFileDescriptor afd = am.openFd("www/sound/loading.mp3");
                        list_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        list_Player.setLooping(false);
                    }
                    catch(Exception e2){
                        AlarmUtil.log_stack_trace(_content, "AlarmActivityStock::play_sound_list() read mp3 error ", e2.getStackTrace());
                        return;
                    }
                }
            } else if (type.equals("mp3")) {
                try {
                    String fullname = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS  + "/voice").toString() + "/" + fileName;
                    list_Player.setDataSource(fullname);
                    list_Player.setLooping(false);
                } catch (Exception ex) {
                    AlarmUtil.log_stack_trace(_content, "AlarmActivityStock::play_sound_list()", ex.getStackTrace());
                    AssetManager am = _content.getResources().getAssets();
                    try {

                        AssetFileDescriptor afd = am.openFd("www/sound/loading.mp3");
                        list_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        list_Player.setLooping(false);
                    }
                    catch(Exception e2){
                        AlarmUtil.log_stack_trace(_content, "AlarmActivityStock::play_sound_list() read mp3 error ", e2.getStackTrace());
                        return;
                    }
                }
            }
        }

        AlarmUtil.l_log("AlarmActivityStock::play_sound_list() step 1");
        // Playback starts only when preparation finishes and only if the alarm is still open, so a
        // player that becomes ready after closing stays silent.
        list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                AlarmUtil.file_log(_content,"AlarmActivityStock::play_sound_list() onPrepared()");
                if (!isFinish){
                    if(list_Player != null)
                        list_Player.start();
                    else{
                        AlarmUtil.file_log(_content,"AlarmActivityStock::play_sound_list() onPrepared() mp is null");
                    }
                }
                AlarmUtil.file_log(_content,"AlarmActivityStock::play_sound_list() onPrepared() end");
            }
        });

        list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AlarmUtil.file_log(_content,"AlarmActivityStock::play_sound_list() onCompletion() start");

                // Freed before the next entry is set up, so only one player holds resources at a
                // time.
                list_Player.release();
                list_Player = null;

                int size = alarm_sound_list.size();

                sound_index++;
                AlarmUtil.file_log(_content,"AlarmActivityStock::play_sound_list() onCompletion() size<index["+size+"<"+sound_index+"]");
                if(size > sound_index) {
                    play_sound_list();
                }
                else{
                    AlarmUtil.file_log(_content,"AlarmActivityStock::play_sound_list() onCompletion() end");
                    // Set when the whole list has played, just before the news begins.
                    isNewsPlay = true;
                    play_news();
                }

                AlarmUtil.file_log(_content,"AlarmActivityStock::play_sound_list() onCompletion() logic end");
            }
        });


        // Preparation is asynchronous, so the main thread is not blocked; playback begins in
        // onPrepared.
        list_Player.prepareAsync();
    }

    /**
     * Once CStockRead.bStockRead is true, it lets CStockRead read the news aloud (reporting titles
     * through news_call_back) when sound is on, or shows titles one by one through
     * start_news_with_index when sound is off.
     */
    public void play_news()
    {
        AlarmUtil.l_log("AlarmActivityStock::play_news() start");

        // The first check is posted with no delay, and each later check reposts the same runnable
        // until the data is ready or isFinish is set.
        final Handler hadler = new Handler(Looper.getMainLooper());
        hadler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // wait until the stock data has been read, looking again every 500 ms without
                // holding the main thread
                AlarmUtil.l_log("AlarmActivityStock::play_news() play news start CStockRead.bStockRead=" + CStockRead.bStockRead);
                if (isFinish)
                    return;
                if (CStockRead.bStockRead){
                    if (volume_flag == 1) {
                        CStockRead.start_play_sound(_content,alarm_speaker,null);
                    } else {
                        start_news_with_index(0);
                    }

                    AlarmUtil.l_log("AlarmActivityStock::play_news() play news end");
                    return;
                }
                hadler.postDelayed(this, 500);
            }
        },0);

    }

    @Override
    public void onResume() {
        AlarmUtil.file_log(_content,"AlarmActivityStock::onResume()");
        super.onResume();
        if(alarm_read_info()) {
            AlarmUtil.l_log("AlarmActivityStock::onResume() AlarmUtil.isHeadSet=" + AlarmUtil.isHeadSet);
            if (volume_flag == 1) {
                AlarmUtil.sound_volume_up_by_type(_content,alarm_speaker,volume);
            }
            AlarmUtil.sendGPS(_content,t_id,9,null);
            AlarmUtil.stopOtherApp(_content);

            alarm_run_start();

            close_btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int eventAction = event.getAction();
                    // Only ACTION_UP closes the alarm; the sendGPS call with code 1 is skipped
                    // while preview is nonzero, and returning true consumes every touch event on
                    // the button.
                    switch (eventAction) {
                        case MotionEvent.ACTION_UP:
                            if(preview == 0)
                                AlarmUtil.sendGPS(_content,t_id,1,null);
                            click_close();
                    }
                    return true;
                }
            });
            close_btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With sound on, CStockRead plays the item at this index; without sound, the title is shown
     * and the next index is scheduled, and the chain ends when getNewsTitle returns null.
     */
    void start_news_with_index(int index)
    {
        if(volume_flag == 1){
            CStockRead.playWithIndex(this,index);
        }
        else{
            int state = CStockRead.getStockState(index);
            String s_txt = CStockRead.getNewsTitle(index);
            if(s_txt != null) {
                news_index = index;

                AlarmUtil.l_log("AlarmActivityStock::start_news_with_index() state=" + state);
                if (c_title_view != null) {
                    if(state == 1)
                    {
                        c_title_view.setTextColor(Color.parseColor("#FF4200"));
                    }
                    else{
                        c_title_view.setTextColor(Color.parseColor("#22A4FF"));
                    }
                    c_title_view.setText(s_txt);
                    // Scheduled only when the title view exists, so each shown title leads to
                    // exactly one follow-up.
                    next_stock(index);
                }
            }
        }
    }

    /**
     * Moves to the next news item after 5000 ms, unless the alarm has been closed in the meantime.
     */
    void next_stock(int cur)
    {
        Handler hadler = new Handler(Looper.getMainLooper());
        hadler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isFinish)
                    start_news_with_index(cur+1);
            }
        },5000);
    }
    /**
     * Builds one icon-and-title entry for each other alarm group that rings at this hour and
     * minute.
     */
    void view_doing_work(int hour,int mins)
    {
        int screenW;
        int screenH;
        int W;
        int H;
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        screenW = metrics.widthPixels;
        screenH = metrics.heightPixels;
        // Icons are 50 dp square in pixels; on a display with density 2.0 that makes them 100 px
        // wide and high.
        W = (int)(metrics.density * 50);
        H = (int)(metrics.density * 50);

        // Old entries are cleared first, so loading a new alarm never doubles the strip.
        doning_alarm_list.removeAllViews();
        try {
            JSONArray arData = AlarmUtil.getTimeTable(_content, hour, mins);
            if (arData != null) {
                int len = arData.length();

                for (int i = 0; i < len; i++) {

                    JSONObject c_data = (JSONObject) arData.get(i);
                    int _p_id  = c_data.getInt("p_id");

                    String c_type = c_data.getString("type");
                    // Entries of this alarm's own group are skipped, as are types other than
                    // "alarm" and "alarm_snooze" and groups for which check_ring returns false.
                    if(p_id != _p_id) {
                        if (c_type.equalsIgnoreCase("alarm") || c_type.equalsIgnoreCase("alarm_snooze")) {
                            if (AlarmUtil.check_ring(_content, _p_id)) {
                                int _t_id = c_data.getInt("t_id");
                                // The title is taken from ment_data under the key
                                // "<lang_nat>_<voice_code>", for instance "en_a"; a missing key
                                // throws and, since the try wraps the whole loop, stops any
                                // remaining entries.
                                JSONObject alarm_data = AlarmUtil.getTimeItemData(_content, _t_id);
                                String icon_nm = alarm_data.getString("icon");
                                JSONObject ment_data = (JSONObject) alarm_data.get("ment_data");
                                String _lang = alarm_data.getString("lang_nat") + "_" + alarm_data.getString("voice_code");
                                JSONObject _laang_data = (JSONObject) ment_data.get(_lang);
                                String str = _laang_data.getString("title");

                                create_work(W, H, W, H, icon_nm, str);
                            }
                        }
                    }
                }
            }
        }catch (JSONException ex){
            AlarmUtil.log_stack_trace(_content, "view_doing_work()", ex.getStackTrace());
        }
    }

    /**
     * Each entry is a vertical layout with weight 1, holding the red-folder icon scaled to w by h
     * with the title centered under it; an icon that cannot be loaded skips only that entry.
     */
    void create_work(int screenW,int screenH,int w,int h,String icon_nm,String title)
    {
        try {
            LinearLayout main_view = new LinearLayout(_content);
            LinearLayout.LayoutParams linearLayoutParam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);

            main_view.setLayoutParams(linearLayoutParam2);
            main_view.setOrientation(LinearLayout.VERTICAL);
            AssetManager am = getResources().getAssets();
            InputStream bg_stream;
            bg_stream = am.open("www/img/icon/red/" + icon_nm, AssetManager.ACCESS_BUFFER);
            Bitmap bg_bitmap = BitmapFactory.decodeStream(bg_stream);
            bg_stream.close();

            Bitmap resizebitmap = Bitmap.createScaledBitmap(bg_bitmap, w, h, true);

            ImageView icon_view = new ImageView(_content);
            icon_view.setImageBitmap(resizebitmap);

            main_view.addView(icon_view);

            TextView main_txt = new TextView(_content);
            main_txt.setText(title);
            main_txt.setGravity(Gravity.CENTER);
            main_view.addView(main_txt);

            doning_alarm_list.addView(main_view);
        }
        catch(Exception e){
            AlarmUtil.file_log(_content, "AlarmActivity4::create_belongin() bg_bitmap load fail");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AlarmUtil.l_log("AlarmActivityStock::onStart()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AlarmUtil.file_log(_content, "AlarmActivityStock::onStop()");
    }

    @Override
    public void onRestart() {
        AlarmUtil.l_log("AlarmActivityStock::onRestart()");
        super.onRestart();
    }

    /**
     * Left empty so the back key cannot dismiss the alarm; it ends only through the close button,
     * the timeout or the delay path.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * sendGPS with code 2 is sent on every destroy; stop_alarm runs only when no earlier close,
     * timeout or delay has set isFinish, and then the ad is removed.
     */
    @Override
    public void onDestroy() {
        AlarmUtil.file_log(_content, "AlarmActivityStock::onDestroy()");
        AlarmUtil.sendGPS(_content,t_id,2,null);
        if(!isFinish){
            stop_alarm();
        }
        // Setting this last stops the clock thread, the news polling and next_stock even when the
        // activity is destroyed without a close.
        isFinish = true;

        notice_ad.remove_ad();
        super.onDestroy();
    }
}

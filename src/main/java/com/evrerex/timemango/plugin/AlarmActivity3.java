/*
 * Shows a full-screen alarm over the lock screen and plays its audio. onCreate reads a JSON "data"
 * extra, shows the icon and note, and builds AlarmUtil.alarm_sound_list from the spoken hour, the
 * minute and the chosen sound. One second later a runnable starts playback for non-zero types and
 * schedules an auto-close. Type 0 alarms need two close taps: the first replays the list once, and
 * the second closes. Every path that calls finish first runs stop_alarm, which releases sound,
 * vibration and volume and cancels the pending timeout.
 */
package com.evrerex.timemango.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity3 extends Activity {

    private Context _content;
    private AnimationDrawable frameAnimation;
    /**
     * Resources are looked up by name in this package through getIdentifier to get the layout,
     * animation and view ids.
     */
    private String package_name = "com.evsatix.timemango2";
    int p_id = 0;

    TextView c_time_view;
    TextView c_title_view;
    TextView n_title_view;
    TextView n_time_view;

    TextView l_time_view;

    ImageView c_icon_view;
    ImageView n_icon_view;
    ImageView l_icon_view;

    ImageView c_ani_view;
    Button cancel_btn;
    RelativeLayout r_btn;


    Button r1_btn;
    Button r2_btn;
    Button r3_btn;

    Button close_btn;


    RelativeLayout remind_icon_back;
    RelativeLayout next_icon_back;


    /**
     * Read from the "type" key. 0 selects the two-tap flow with a 60 s timeout, 10 selects the
     * top-level icon folder, and any other value starts playback at once with a 30 s timeout.
     */
    int alarm_type = 0;
    String mAlarmNote;



    /**
     * Set just before a tap closes the screen, so the one-second delayed runnable and further taps
     * on non-zero types do nothing more.
     */
    boolean isFinish = false;
    boolean bLastAlarm = false;

    TimerTask tt;

    /**
     * Handler and runnable of the auto-close timeout, kept in fields so stop_sound can remove it.
     */
    Handler type_0_handler = null;
    Runnable myRunnable = null;


    /**
     * Close taps left for type 0. It is reset to 2 in onCreate, so the first tap replays the list
     * and the second tap closes.
     */
    int type_1_count = 2;

    JSONObject c_data;

    /**
     * Alarm hour and minute from the "time" object, kept so alarm_run_type_0_start can rebuild the
     * spoken list later.
     */
    int hour = 0;
    int min = 0;
    JSONObject time_data;
    /**
     * Parsed from the string "volume" key and passed to sound_volume_up; it stays 0 if parsing
     * stops before this key.
     */
    float volume = 0;


    int vibate = 0;

    String c_sound;
    String c_bgm;
    String c_note;
    String c_icon;
    String c_title;

    JSONObject _l_time;
    /**
     * True only when the "vibate" key equals 1; passed to every play_sound_list_start call here.
     */
    boolean vibate_value = false;

    /**
     * Teardown run before each finish: it stops vibration, background music, voice and the sound
     * list, restores the volume raised in onCreate, and removes the pending auto-close so it
     * cannot fire after the screen is gone.
     */
    public void stop_sound(){
        AlarmUtil.l_log("stop_sound()");
        if(tt!=null){
            tt.cancel();
        }

        AlarmUtil.vibrate_stop(_content);
        AlarmUtil.stop_bgm();

        // 吋量恢復
        AlarmUtil.sound_volume_restore(_content);


        AlarmUtil.stop_voice();
        AlarmUtil.stop_sound_list();

        if(type_0_handler!=null){
            if(myRunnable!=null) {
                type_0_handler.removeCallbacks(myRunnable);
            }
        }
    }

    /**
     * Logs to file, then runs the same teardown as stop_sound.
     */
    public void stop_alarm(){
        AlarmUtil.file_log(_content,"AlarmActivity3::stop_alarm()");
        stop_sound();
    }


    private boolean checkMainActivity() {
        ActivityManager activityManager = (ActivityManager) _content.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> procInfos = activityManager.getRunningTasks(20);

        for (ActivityManager.RunningTaskInfo s : procInfos) {
            AlarmUtil.l_log("activity is running" + s.topActivity.getClassName());
        }

        return false;
    }



    /**
     * The frame animation runs only while the window has focus. Starting it here rather than in
     * onCreate waits until the window is shown, and losing focus pauses it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            frameAnimation.start();
        }else{
            frameAnimation.stop();
        }




    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //////////////////////////////////////////////////
        isFinish=false;
        //////////////////////////////////////////////////
        AlarmUtil.file_log(_content,"AlarmActivity3::onCreate()  start");
        //
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together these flags show the alarm full screen, wake the display, keep it on and place
        // the screen above the lock screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        _content = AlarmActivity3.this;

        type_1_count = 2;

        bLastAlarm = false;


        ////////////////////////////////////////////////////////////////////////////////////////////
        int view_id = getResources().getIdentifier("activity_alarm", "layout", package_name);
        int ani_view_id = getResources().getIdentifier("alarm_ani_list", "layout", package_name);

        int icon_id = getResources().getIdentifier("icon_image", "id", package_name);
        int icon_title_id = getResources().getIdentifier("icon_txt", "id", package_name);
        int cur_time_id = getResources().getIdentifier("cur_time", "id", package_name);

        int ani_view_back_id = getResources().getIdentifier("ani_imageView", "id", package_name);
        int close_id = getResources().getIdentifier("close_btn", "id", package_name);
        int adView_id = getResources().getIdentifier("adView", "id", package_name);

        int delay_close_id = getResources().getIdentifier("delay_close_btn", "id", package_name);

        // button1 is looked up as a RelativeLayout and button2, button3 and button5 as Buttons;
        // all four are hidden further down.
        int re_0_id = getResources().getIdentifier("button1", "id", package_name);
        int re_1_id = getResources().getIdentifier("button2", "id", package_name);
        int re_2_id = getResources().getIdentifier("button3", "id", package_name);
        int re_3_id = getResources().getIdentifier("button5", "id", package_name);


        //////////////////////////////////////////////////////////////

        AlarmUtil.l_log("onCreate view_id="+view_id);
        setContentView(view_id);

        AlarmUtil.l_log("onCreate step 2");


        // UI初始化
        c_title_view = (TextView)this.findViewById(icon_title_id);
        c_time_view = (TextView)this.findViewById(cur_time_id);

        c_icon_view=(ImageView)this.findViewById(icon_id);
        c_ani_view=(ImageView)this.findViewById(ani_view_back_id);

        close_btn = (Button)this.findViewById(close_id);
        r_btn = (RelativeLayout) this.findViewById(re_0_id);

        cancel_btn = (Button)this.findViewById(delay_close_id);

        r1_btn = (Button)this.findViewById(re_1_id);
        r2_btn = (Button)this.findViewById(re_2_id);
        r3_btn = (Button)this.findViewById(re_3_id);




        // The background must be an AnimationDrawable, or the cast on the next line throws
        // ClassCastException.
        c_ani_view.setBackgroundResource(ani_view_id);
        frameAnimation = (AnimationDrawable) c_ani_view.getBackground();

        AlarmUtil.l_log("onCreate step 2");


        // Acts only on ACTION_UP and returns true for every event, so the touch is consumed and no
        // click handling runs after it.
        close_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    AlarmUtil.l_log("close_btn click alarm_type="+alarm_type);

                    // Type 0 needs two taps. The count starts at 2, so the first tap leaves 1 and
                    // replays the spoken list once; the second tap leaves 0 and closes the screen.
                    if(alarm_type==0) {

                        type_1_count--;

                        AlarmUtil.l_log("close_btn click type_1_count="+type_1_count);

                        if(type_1_count<1){

                            /////////////////////////////////////////////////////////////////
                            isFinish=true;
                            /////////////////////////////////////////////////////////////////

                            AlarmUtil.file_log(_content,"AlarmActivity3::alarm out by touch");

                            // stop alarm
                            stop_alarm();
                            finish();
                        }else{
                            // Only vibration and music stop here. The auto-close timeout stays
                            // scheduled, so the screen still closes at its deadline if the second
                            // tap never comes.
                            AlarmUtil.vibrate_stop(_content);
                            AlarmUtil.stop_bgm();
                            alarm_run_type_0_start();
                        }


                    }else{
                        // The isFinish guard keeps a second ACTION_UP from stopping and finishing
                        // a second time.
                        if(!isFinish) {

                            /////////////////////////////////////////////////////////////////
                            isFinish=true;
                            /////////////////////////////////////////////////////////////////

                            AlarmUtil.file_log(_content,"AlarmActivity3::alarm out by touch");

                            // stop alarm
                            stop_alarm();
                            finish();
                        }
                    }


                }

                return true;
            }
        });


        // Only the close button is shown; the cancel and repeat controls stay hidden on this
        // screen.
        close_btn.setVisibility(View.VISIBLE);
        cancel_btn.setVisibility(View.GONE);

        r_btn.setVisibility(View.GONE);

        r1_btn.setVisibility(View.GONE);
        r2_btn.setVisibility(View.GONE);
        r3_btn.setVisibility(View.GONE);



        AssetManager assetManager = getResources().getAssets();


        // Without a "data" extra nothing is parsed: the icon, note and time keep their layout
        // contents and volume stays 0.
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {

            // Any JSON or asset error stops parsing at that point. Fields not yet read keep their
            // defaults, and both catches only log the stack trace.
            try {
                if (extras.get("data") != null) {

                    String _set_data = extras.get("data").toString();
                    c_data = new JSONObject(_set_data);


                    alarm_type = c_data.getInt("type");

                    c_icon = c_data.getString("icon");
                    c_note = c_data.getString("alarm_note");
                    c_title = c_data.getString("title");
                    c_bgm = c_data.getString("bgm");
                    c_sound = c_data.getString("sound");
                    // The volume is stored as a JSON string. A non-numeric value throws
                    // NumberFormatException, which the generic catch handles.
                    volume = Float.parseFloat(c_data.getString("volume"));
                    vibate = c_data.getInt("vibate");

                    if(vibate==1){
                        vibate_value = true;
                    }else{
                        vibate_value = false;
                    }


                    time_data = (JSONObject) c_data.get("time");

                    AlarmUtil.file_log(_content,"AlarmActivity3::onCreate() alarm_type="+alarm_type
                            +",c_title="+c_title
                            +",c_sound="+c_sound
                            +",c_icon="+c_icon
                            +",c_note="+c_note);

                    AlarmUtil.l_log("onCreate bg_bitmap load c_icon="+c_icon);
                    InputStream rd_bg;

                    // Type 10 icons come from the top-level icon folder; every other type uses the
                    // blue/ subfolder.
                    if(alarm_type==10){
                        rd_bg = assetManager.open("www/img/icon/" + c_icon,3);
                    }else{
                        rd_bg = assetManager.open("www/img/icon/blue/" + c_icon,3);
                    }
                    AlarmUtil.l_log("onCreate bg_bitmap load ok");
                    Bitmap bg_bitmap = BitmapFactory.decodeStream(rd_bg);
                    c_icon_view.setImageBitmap(bg_bitmap);

                    c_title_view.setText(c_note);

                    rd_bg.close();



                    // The Integer casts throw ClassCastException unless hour and minute are JSON
                    // integers.
                    hour = (Integer) time_data.get("hour");
                    min =  (Integer)time_data.get("minute");

                    // 時間
                    AlarmUtil.alarm_sound_list.clear();

                    AlarmUtil.l_log("onCreate min="+min);

                    // The list is the hour clip, an optional minute clip, then the alarm sound.
                    // Example: hour 15, min 5, sound "voice" gives pm_3_h.mp3, 5m.mp3 and "voice@"
                    // plus the note, and the display shows 03 : 05 : 00. Hour 0 plays am_0_h.mp3
                    // and shows 12.
                    int _hour = hour;

                    // With sound null or "silent" the list stays empty and the hour is not
                    // converted, so the display shows the raw hour value.
                    if(c_sound!=null && !c_sound.equals("silent")) {

                        if (_hour > 12) {
                            _hour = _hour % 12;
                            AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_content, "time/pm_" + _hour + "_h.mp3"));
                        } else {
                            AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_content, "time/am_" + _hour + "_h.mp3"));
                        }
                        if (_hour == 0) {
                            _hour = 12;
                        }

                        // 時間
                        if (min > 0) {
                            // A minute of 0 adds no clip, so only the hour is spoken.
                            AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_content, "time/" + min + "m.mp3"));
                        }

                        if (c_sound.equals("voice")) {
                            AlarmUtil.alarm_sound_list.add("voice@" + c_note);
                        } else {

                            // Sound names containing CUS_ get a CUS@ prefix and are not resolved
                            // through getSoundFullPath; other names become mp3@ entries with a
                            // full path.
                            if (c_sound.contains("CUS_")) {
                                AlarmUtil.alarm_sound_list.add("CUS@" + c_sound);
                            } else {
                                AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_content, c_sound));
                            }
                        }
                    }


                    c_time_view.setText(String.format("%02d : %02d : %02d", _hour, min, 0));

                }
            } catch (JSONException e) {
                AlarmUtil.log_stack_trace(_content, "AlarmActivity3::alarm_run_type_0_start()", e.getStackTrace());
            } catch (Exception e) {
                AlarmUtil.log_stack_trace(_content, "AlarmActivity3::alarm_run_type_0_start()", e.getStackTrace());
            }
        }


        // 音量漸強
        AlarmUtil.sound_volume_up(_content, volume);


        // Starts one second after onCreate, unless the screen was closed by then. Type 0 plays
        // nothing here; its list plays only after the first close tap. Other types start playing
        // now.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isFinish) return;


                // The auto-close delay is counted from this runnable: 60 s for type 0 and 30 s for
                // other types, so about 61 s or 31 s after onCreate.
                int close_delay_time = 60000;



                if(alarm_type!=0) {
                    close_delay_time = 30000;
                    alarm_run_start();
                }


                // Stored in fields so stop_sound can remove this timeout when the screen closes
                // some other way.
                type_0_handler = new Handler();
                myRunnable = new Runnable() {
                    public void run() {
                        /////////////////////////////////////////////////////////////////
                        AlarmUtil.file_log(_content,"AlarmActivity3::alarm time out");
                        stop_alarm();
                        finish();
                    }
                };

                type_0_handler.postDelayed(myRunnable,close_delay_time);

            }
        }, 1000);




        /////////////////////////////////////////////////////////////////////////////////////////////////////////


        AlarmUtil.l_log("onCreate end");
    }

    /**
     * Plays the list built in onCreate. No callback is passed, so this class closes the screen on
     * a tap or the timeout, not when playback ends.
     */
    void alarm_run_start(){

        AlarmUtil.play_sound_list_start(_content, 2, vibate_value, null);


    }


    /**
     * Rebuilds the spoken list from the stored hour, minute and sound in the same order as
     * onCreate. It then plays the list with a callback that stops and closes the screen when the
     * whole list finishes. Nothing plays when the sound is null or "silent".
     */
    void alarm_run_type_0_start(){
        int _hour = hour;

        AlarmUtil.alarm_sound_list.clear();

        if(c_sound!=null && !c_sound.equals("silent")) {
            if (_hour > 12) {
                _hour = _hour % 12;
                AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_content, "time/pm_" + _hour + "_h.mp3"));
            } else {
                AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_content, "time/am_" + _hour + "_h.mp3"));
            }
            if (_hour == 0) {
                _hour = 12;
            }

            AlarmUtil.l_log("alarm_run_type_0_start _hour="+_hour);
            AlarmUtil.l_log("alarm_run_type_0_start min="+min);


            // 時間
            if(min>0) {
                AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_content, "time/" + min + "m.mp3"));
            }

            // Unlike onCreate, an empty sound name adds no final entry, leaving only the time
            // clips.
            if(c_sound!=null && c_sound.length()>0) {
                if (c_sound.equals("voice")) {
                    AlarmUtil.alarm_sound_list.add("voice@" + c_note);
                } else {

                    if (c_sound.contains("CUS_")) {
                        AlarmUtil.alarm_sound_list.add("CUS@" + c_sound);
                    } else {
                        AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_content, c_sound));
                    }
                }
            }


            /////////////////////////////////////////////////////////////////////////////////////////
            AlarmUtilCallback _cb = new AlarmUtilCallback() {
                @Override
                public void startBGM() {

                }

                @Override
                public void completeBGM() {

                }
                // Finishing the list closes the screen before a second tap or the timeout;
                // stop_alarm also removes the pending timeout.
                @Override
                public void completePlayList() {
                    AlarmUtil.l_log("alarm_run_type_0_start() call_back completePlayList()");
                    stop_alarm();
                    finish();

                }

                @Override
                public void error() {
                }
            };
            AlarmUtil.play_sound_list_start(_content, 1, vibate_value, _cb);
        }

    }


    // activity 恢復
    public void onResume(){
        AlarmUtil.l_log("AlarmActivity1::onResume()");
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
        AlarmUtil.l_log("AlarmActivity1::onStop()");
    }


    public void onRestart(){
        AlarmUtil.l_log("AlarmActivity1::onRestart()");
        super.onRestart();


    }


    @Override
    public void onDestroy(){
        AlarmUtil.file_log(_content,"AlarmActivity3::onDestroy()");
        super.onDestroy();



    }



    /**
     * Left empty, so the back key does not dismiss the alarm.
     */
    @Override
    public void onBackPressed() {


    }
}

/*
 * Full-screen snooze picker that opens over the lock screen when an alarm fires. On resume it
 * reads the alarm and group ids from the launching intent and loads the alarm's stored records. It
 * then builds up to ten rotated tiles on a dial, each holding a snooze length in minutes. Dragging
 * spins every tile by the finger's angle change, and releasing snaps the tile nearest 45 degrees
 * into place and previews the new time. Tapping the touch target reschedules the snooze entries,
 * fills the shared sound list and closes; a one-second countdown calls the same close path when it
 * reaches zero.
 */
package com.evrerex.timemango.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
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

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelayAlarm extends Activity {
    /**
     * This activity as a Context, set first in onCreate and used by the listeners, callbacks and
     * AlarmUtil calls.
     */
    private Context _content = null;
    /**
     * Every layout, id and drawable is looked up by name in this package through getIdentifier
     * instead of through generated constants.
     */
    private String package_name = "com.evsatix.timemango2";
    /**
     * Alarm id from the intent extra "id". alarm_read_info reloads only when the extra differs
     * from this value, so an id of 0 is never loaded.
     */
    int t_id = 0;
    int p_id = 0;
    boolean isRead = false;

    int time_value = 0;
    Button[] mInItems;
    RelativeLayout[] mItems;        //圖卡
    float center_x = 0;
    float center_y = 0;
    /**
     * Angle of the previous touch point, in getDeg's 0 to 360 frame; touchMove rotates by the
     * difference and then stores the new angle.
     */
    float mOldDeg = 0;
    float rorate_value = 0;
    int max_item_count = 0;     //已建立的項目數
    int selected_index = 0;     //目前被選中的index
    int last_item_index = 0;    //最後一個圖卡的index
    /**
     * Clock time of record 0 as hour*60+minute; the base that the previewed snooze time is added
     * to.
     */
    int c_time_value = 0;
    /**
     * Current rotation of each tile. Every shift adds the same delta to all tiles, so the 20
     * degree spacing set at build time is kept.
     */
    float[] itemDeg;
    String c_category;
    String m_title_value;

    /**
     * Tiles whose rotation lies strictly between these bounds are VISIBLE, all others GONE.
     */
    int visible_start_deg = -80;
    int visible_end_deg = 170;

    TimerTask myRunnable;
    Timer type_0_handler;

    TextView c_title_view;
    TextView time_mag_value;
    TextView time_2_mag_value;
    TextView apm_2_mag_value;
    TextView ok_btn_time;
    /**
     * Countdown seconds shown on the button label; it is set to 30 only when alarm_read_info
     * builds tiles.
     */
    int limit_time = 15;
    ImageView touch_ani;
    RelativeLayout close_btn;
    RelativeLayout RelativeLayout02;
    ImageView bgm_image;
    /**
     * Snooze minutes for each tile, indexed the same way as mItems and itemDeg.
     */
    int[] time_cap;
    /**
     * Its length (20) sizes the per-tile arrays in onCreate.
     */
    int[] wake_up_delay = {1,2,3,4,5,6,7,8,9,10,15,20,25,30,35,40,45,50,55,60,};
    /**
     * Last nearest-tile index seen while dragging; starting at -1 makes the first move vibrate.
     */
    int old_index = -1;
    private MusicIntentReceiver myReceiver;
    /**
     * Set by timeSnooze so that click_close plays the queued sound list before finishing.
     */
    boolean bSound = false;
    /**
     * True while the closing sound list plays; both tap handlers ignore taps until
     * completePlayList clears it.
     */
    boolean bFinish = false;

    float volume = 0.0f;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Builds the window and the listeners only; alarm data and tiles are loaded later, in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _content = this;
        AlarmUtil.file_log(this, "DelayAlarm::onCreate()  start");
        // Window features must be requested before setContentView, which is why this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the screen appear over the keyguard, wake the display and stay on while the picker
        // is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        // The headset receiver registered here is unregistered in onDestroy; keep the two paired.
        myReceiver = new MusicIntentReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        this.registerReceiver(myReceiver, filter);
        // getIdentifier returns 0 for a name it cannot find, so each name must match a resource in
        // package_name.
        int view_id = getResources().getIdentifier("delay_alarm", "layout", package_name);
        int close_btn_id = getResources().getIdentifier("close_btn", "id", package_name);
        int mobile_item_id = getResources().getIdentifier("RelativeLayout02", "id", package_name);

        int c_title_id = getResources().getIdentifier("time_mag", "id", package_name);
        int bgm_image_id = getResources().getIdentifier("bgm_image", "id", package_name);
        int time_mag_value_id = getResources().getIdentifier("time_mag_value", "id", package_name);
        int time_2_mag_value_id = getResources().getIdentifier("time_2_mag_value", "id", package_name);
        int apm_2_mag_value_id = getResources().getIdentifier("apm_2_mag_value", "id", package_name);
        int ok_btn_time_id = getResources().getIdentifier("ok_btn_time", "id", package_name);
        int touch_ani_id = getResources().getIdentifier("touch_ani", "id", package_name);

        AlarmUtil.l_log("onCreate view_id="+view_id);
        setContentView(view_id);
        AlarmUtil.l_log("onCreate step 2");
        c_title_view = (TextView) findViewById(c_title_id);
        close_btn = (RelativeLayout) findViewById(close_btn_id);
        RelativeLayout02 = (RelativeLayout) findViewById(mobile_item_id);
        bgm_image = (ImageView)findViewById(bgm_image_id);

        time_mag_value = (TextView)findViewById(time_mag_value_id);
        time_2_mag_value = (TextView)findViewById(time_2_mag_value_id);
        apm_2_mag_value = (TextView)findViewById(apm_2_mag_value_id);
        ok_btn_time = (TextView)findViewById(ok_btn_time_id);
        touch_ani = (ImageView)findViewById(touch_ani_id);

        // All four arrays share one length; alarm_read_info fills at most ten entries.
        mItems = new RelativeLayout[wake_up_delay.length];
        mInItems = new Button[wake_up_delay.length];
        itemDeg = new float[wake_up_delay.length];
        time_cap = new int[wake_up_delay.length];
        AlarmUtil.l_log("onCreate step 2");

        c_title_view.setText("");
        time_mag_value.setText("");
        time_2_mag_value.setText("");
        apm_2_mag_value.setText("");

        // The label template replaces "[s]" with the remaining seconds; the countdown in onResume
        // reuses the same template.
        limit_time = 15;
        String wrd_4_0018 = AlarmUtil.getWorldValue(_content, "wrd_4_0018");
        String title_btn_value = wrd_4_0018.replace("[s]",String.valueOf(limit_time));
        ok_btn_time.setText(title_btn_value);
        // Acts only on ACTION_UP. Returning true consumes the gesture so the UP event is delivered
        // to this listener.
        close_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP){

                    if(!bFinish) {
                        click_close();
                    }

                }
                return true;
            }
        });
        touch_ani.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(!bFinish) {
                        AlarmUtil.l_log("ok_btn touch");
                        timeSnooze();

                    }

                }
                return true;
            }
        });
        // Routes the dial gesture to touchStart, touchMove and touchEnd; returning true is needed
        // to keep getting MOVE and UP after DOWN.
        RelativeLayout02.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float x = event.getX();
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStart(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        touchEnd(x,y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchMove(x, y);
                        break;

                }
                return true;
            }

        });
        AlarmUtil.l_log("onCreate end");
    }
    /**
     * setIntent makes the new extras visible to getIntent in alarm_read_info, which runs again in
     * the following onResume and rebuilds the dial if the id changed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        AlarmUtil.l_log("onNewIntent");
    }
    void touchStart(float x, float y) {
        mOldDeg = getDeg(x, y);
        AlarmUtil.l_log("touchStart() mOldDeg="+mOldDeg);
    }
    /**
     * Rotates the dial by the angle change since the last event. A jump of 180 degrees or more is
     * taken as crossing 0/360: old 350, new 10 gives dd -340, which becomes 20.
     */
    void touchMove(float x, float y){
        float mDeg = getDeg(x,y);
        float dd = mDeg - mOldDeg;
        if(Math.abs(dd) >= 180){
            if(dd < 0 ){
                dd = 360+dd;
            }else{
                dd = dd - 360;
            }
        }
        AlarmUtil.l_log("touchMove() deg="+mDeg+", dd="+dd);

        // Called before this move's delta is applied, so the nearest tile is judged on the
        // previous positions; the phone vibrates only when that tile changes.
        int rIndex = rotateTimeValue();
        if(rIndex != old_index){
            old_index = rIndex;
            AlarmUtil.simple_vibrate(_content);
        }
        //更新各項目的角度與顯示
        for(int i=0;i<=(last_item_index);i++){
            itemDeg[i] += dd;
            mItems[i].setRotation(itemDeg[i]);
            mInItems[i].setRotation(-1*itemDeg[i]);
            // The nearest tile gets the circle3 background and every other tile gets circle2.
            if(i==rIndex){
                int c3_id = getResources().getIdentifier("circle3", "drawable", package_name);
                mInItems[i].setBackground(getResources().getDrawable(c3_id));
            }else{
                int c2_id = getResources().getIdentifier("circle2", "drawable", package_name);
                mInItems[i].setBackground(getResources().getDrawable(c2_id));
            }
            AlarmUtil.l_log("DelayAlarm::touchMove() "+i+" deg="+visible_start_deg+"<"+itemDeg[i]+"<"+visible_end_deg);
            if(itemDeg[i] > visible_start_deg && itemDeg[i] < visible_end_deg){
                mItems[i].setVisibility(View.VISIBLE);
            }else{
                mItems[i].setVisibility(View.GONE);
            }
        }
        // Keeps the next delta incremental rather than measured from the touch-down point.
        mOldDeg = mDeg;
    }
    /**
     * Returns the tile whose rotation is closest to 45 degrees and previews its time; tiles at 0,
     * 20, 40 and 60 are 45, 25, 5 and 15 away, so index 2 wins.
     */
    int rotateTimeValue(){
        int _index = -1;
        float min = 999999;
        for(int i=0;i<=(last_item_index);i++){
            float tmp = 45-itemDeg[i];
            float tmp_min = Math.abs(tmp);
            AlarmUtil.l_log("rotateTimeValue() itemDeg["+i+"]="+itemDeg[i]+",tmp="+tmp);
            if(tmp_min < min){
                min = tmp_min;
                _index = i;
            }
        }
        if(_index > -1){
            int hh = c_time_value/60;
            int mm = c_time_value%60;
            hh = hh >= 12 ? hh%12:hh;
            // Hours are shown on a 12-hour face with 0 shown as 12: 470 (07:50) plus 15 gives 485,
            // shown as "08:05"; 725 gives hour 12, which becomes 0 and then 12.
            int new_c_time_value = c_time_value + time_cap[_index];
            int hh_2 = new_c_time_value/60;
            int mm_2 = new_c_time_value%60;
            hh_2 = hh_2 >= 12 ? hh_2%12:hh_2;
            hh_2 = hh_2 == 0 ? 12:hh_2;
            String wrd_5_0022 = AlarmUtil.getWorldValue(_content, "wrd_5_0022");
            // "[s]" takes the alarm title and "[n]" takes the selected tile's minutes.
            wrd_5_0022 = wrd_5_0022.replace("[s]",m_title_value);
            wrd_5_0022 = wrd_5_0022.replace("[n]",String.valueOf(time_cap[_index]));
            c_title_view.setText(wrd_5_0022);
            time_2_mag_value.setText(String.format("%02d:%02d", hh_2,mm_2));
        }
        return _index;
    }
    /**
     * Repeats the nearest-to-45 search from rotateTimeValue on the final positions and hands the
     * winner to setSelect to snap.
     */
    void touchEnd(float x, float y){
        float mDeg = getDeg(x,y);
        int _index = -1;
        float min = 999999;
        for(int i=0;i<=(last_item_index);i++){
            float tmp = 45-itemDeg[i];
            float tmp_min = Math.abs(tmp);
            AlarmUtil.l_log("touchEnd() itemDeg["+i+"]="+itemDeg[i]+",tmp="+tmp);
            if(tmp_min < min){
                min = tmp_min;
                _index = i;
            }
        }

        AlarmUtil.l_log("touchEnd() _index="+_index+",min="+min);
        if(_index > -1){
            setSelect(_index);
        }
        AlarmUtil.l_log("touchEnd() end");
    }
    /**
     * Snaps the dial by adding 45 - itemDeg[index] to every tile, so the chosen one sits at
     * exactly 45; a tile at 52 gives diff -7 for all. It resets every background to circle2,
     * highlights the chosen one and refreshes the preview.
     */
    void setSelect(int index){
        selected_index = index;
        float diff = 45-itemDeg[selected_index];
        AlarmUtil.l_log("setSelect() selected_index="+selected_index);
        if(selected_index > -1){
            for(int i=0;i<=(last_item_index);i++){
                itemDeg[i] += diff;
                mItems[i].setRotation(itemDeg[i]);
                mInItems[i].setRotation(-1*itemDeg[i]);
                int c2_id = getResources().getIdentifier("circle2", "drawable", package_name);
                mInItems[i].setBackground(getResources().getDrawable(c2_id));
                if(itemDeg[i] > visible_start_deg && itemDeg[i] < visible_end_deg){
                    mItems[i].setVisibility(View.VISIBLE);
                }else{
                    mItems[i].setVisibility(View.GONE);
                }
            }
        }
        if(selected_index > -1) {
            int c3_id = getResources().getIdentifier("circle3", "drawable", package_name);
            mInItems[selected_index].setBackground(getResources().getDrawable(c3_id));

            int hh = c_time_value/60;
            int mm = c_time_value%60;
            hh = hh >= 12 ? hh%12:hh;
            int new_c_time_value = c_time_value + time_cap[selected_index];
            int hh_2 = new_c_time_value/60;
            int mm_2 = new_c_time_value%60;
            hh_2 = hh_2 >= 12 ? hh_2%12:hh_2;
            hh_2 = hh_2 == 0 ? 12:hh_2;
            String wrd_5_0022 = AlarmUtil.getWorldValue(_content, "wrd_5_0022");
            wrd_5_0022 = wrd_5_0022.replace("[s]",m_title_value);
            wrd_5_0022 = wrd_5_0022.replace("[n]",String.valueOf(time_cap[selected_index]));
            c_title_view.setText(wrd_5_0022);
            time_2_mag_value.setText(String.format("%02d:%02d", hh_2,mm_2));
        }
        AlarmUtil.l_log("setSelect() end");
    }
    /**
     * Angle of the touch point around the fixed center, measured clockwise from straight up, with
     * the screen y axis flipped. Up-right (10, 10) gives 45, down-right (10, -10) gives -45 + 180
     * = 135, down-left gives 225 and up-left gives -45 + 360 = 315. On the horizontal line yy is
     * 0, so the division yields infinity and the result is 90 or -90.
     */
    float getDeg(float x, float y){
        double xx = (x-center_x);
        double yy = (center_y-y);
        AlarmUtil.l_log("getDeg() touch["+x+","+y+"]"+" center=["+center_x+","+center_y+"]"+" xxyy=["+xx+","+yy+"]");
        double deg = (float)Math.atan(xx/yy);       //0~90,0~-90度
        deg = deg*180/Math.PI;

        if(xx > 0 && yy < 0) deg = deg+90+90;//第2象限 90~180
        if(xx < 0 && yy < 0) deg = deg+180;     //第3象限180~270
        if(xx < 0 && yy > 0) deg = deg+90+270;//第4象限270~360
        return (float)deg ;
    }
    /**
     * Two exits. After a snooze, bSound is set: taps are blocked, the sound list plays, the
     * countdown stops and the close button is hidden, and end_process runs only when the list
     * completes. Otherwise the volume is restored and the screen ends at once.
     */
    void click_close(){
        AlarmUtil.file_log(_content, "DelayAlarm::alarm out by touch");
        if(bSound){
            bFinish = true;
            AlarmUtil.play_sound_list_start(this,1,false,new AlarmUtilCallback(){
                @Override
                public void startBGM() {
                }
                @Override
                public void completePlayList() {
                    AlarmUtil.l_log("DelayAlarm::click_close() 1 call_back completePlayList()");
                    AlarmUtil.stop_sound_list();
                    AlarmUtil.sound_volume_restore(_content);
                    bFinish = false;
                    end_process();
                }
                @Override
                public void completeBGM() {
                }
                @Override
                public void error() {
                }
            });
            if(type_0_handler != null){
                type_0_handler.cancel();
                type_0_handler = null;
                ok_btn_time.setText("");
                close_btn.setVisibility(View.GONE);
            }

        }else {
            AlarmUtil.l_log("DelayAlarm::click_close() 2 call_back completePlayList()");
            AlarmUtil.sound_volume_restore(_content);
            end_process();
        }

    }
    /**
     * stop_alarm runs before finish, so MainActivity is started while this screen closes; the
     * countdown is cancelled so no further tick reaches click_close.
     */
    void end_process( ){

        stop_alarm();

        if(type_0_handler != null){
            type_0_handler.cancel();
        }
        finish();
    }
    /**
     * Applies the selected minutes. It adds them to record 0's start_time_value and to record 2's
     * end_time_value, removes both records' time-table entries at their stored times, then adds
     * and schedules a new snooze entry plus a one-minute-earlier entry. It also fills the sound
     * list and closes the screen through click_close.
     */
    void timeSnooze(){
        final Context _cx = this;
        try{
            if(selected_index > -1){
                int snooze = time_cap[selected_index];
                JSONArray alarm_list = AlarmUtil.getAlarmData(_cx, t_id);//0 原鬧鐘,1 延鐘,2 before延鐘
                JSONObject before_snooze_jo = (JSONObject)alarm_list.get(0);
                JSONObject _before_snooze_jo = (JSONObject)alarm_list.get(2);
                int _before_snooze_id = _before_snooze_jo.getInt("id");


                int snooze_tv = before_snooze_jo.getInt("start_time_value");
                int snooze_s_tv = before_snooze_jo.getInt("end_time_value");

                int before_snooze_tv = _before_snooze_jo.getInt("start_time_value");
                int before_snooze_s_tv = _before_snooze_jo.getInt("end_time_value");
                // snooze_tv becomes the total offset (the old start value plus this snooze), not
                // just the new minutes.
                snooze_tv += snooze;

                // 修改 snooze alarm_time_value
                AlarmUtil.changeAlarmSnoozeTime(_cx, t_id, snooze_tv, snooze_s_tv);
                int before_snooze_id = _before_snooze_id;
                AlarmUtil.changeAlarmSnoozeTime(_cx, before_snooze_id, before_snooze_tv, before_snooze_s_tv + snooze);

                // 刪除真正的alarm_snooze和alarm_before_snooze
                JSONObject snooze_t_jo = before_snooze_jo.getJSONObject("time");
                int snooze_hh = snooze_t_jo.getInt("hour");
                int snooze_mm = snooze_t_jo.getInt("minute");

                AlarmUtil.delete_time_table(_cx,snooze_hh,snooze_mm,"alarm_before_snooze",p_id,t_id);
                AlarmUtil.delete_time_table(_cx,snooze_hh,snooze_mm,"alarm_snooze",p_id,t_id);

                JSONObject before_snooze_t_jo = (JSONObject)_before_snooze_jo.get("time");
                int before_snooze_hh = before_snooze_t_jo.getInt("hour");
                int before_snooze_mm = before_snooze_t_jo.getInt("minute");
                AlarmUtil.delete_time_table(_cx, before_snooze_hh, before_snooze_mm, "alarm_before_snooze", p_id,_before_snooze_id);
                AlarmUtil.delete_time_table(_cx, before_snooze_hh, before_snooze_mm, "alarm_snooze", p_id,_before_snooze_id);
                // 計算真正的snooze時間
                int snooze_remain_min = (snooze_hh*60+snooze_mm+snooze_tv) % 1440;
                int s_hh = snooze_remain_min/60;
                int s_mm = snooze_remain_min%60;
                JSONObject snooze_T_JSON = new JSONObject();
                JSONObject snooze_time = new JSONObject();
                snooze_T_JSON.put("hour",s_hh);
                snooze_T_JSON.put("minute", s_mm);
                snooze_time.put("type", "alarm_snooze");
                snooze_time.put("time", snooze_T_JSON);
                snooze_time.put("op", "enter");
                snooze_time.put("p_id", p_id);
                snooze_time.put("t_id", t_id);
                AlarmUtil.addTimeTableData(_cx, s_hh, s_mm, snooze_time);

                Calendar snooze_cal_day = AlarmUtil.getAlarmDateByTime(s_hh,s_mm);
                // Request ids are the minute of day plus 3000 (07:10 gives 3430), so entries at
                // the same minute share one id; checkAlarmEnter decides whether one is scheduled
                // again.
                int snooze_intent_id = s_hh*60+s_mm+3000;
                boolean b_alarm = AlarmUtil.checkAlarmEnter(_cx,snooze_intent_id);
                if(!b_alarm) {
                    Intent snooze_intent = new Intent(_cx, WakeupReceiver.class);
                    snooze_intent.putExtra("id", snooze_intent_id);
                    snooze_intent.putExtra("hour", s_hh);
                    snooze_intent.putExtra("minute", s_mm);
                    AlarmUtil.startAlarm(this, snooze_cal_day, snooze_intent, snooze_intent_id);
                }
                String lang_nat = before_snooze_jo.getString("lang_nat");
                String voice_code = before_snooze_jo.getString("voice_code");
                String key = lang_nat+"_"+voice_code;
                // The title entry is keyed "lang_nat_voice_code" and may carry its own lang_nat
                // and voice_code, which then pick the folder for a custom sound.
                JSONObject title_jo = (JSONObject) before_snooze_jo.get("ment_data");
                JSONObject idx_jo = (JSONObject) title_jo.get(key);
                if(idx_jo.has("lang_nat")){
                    lang_nat = idx_jo.getString("lang_nat");
                }
                if(idx_jo.has("voice_code")){
                    voice_code = idx_jo.getString("voice_code");
                }
                String title = idx_jo.getString("title");
                String wrd_5_0024 = AlarmUtil.getWorldValue(_cx, "wrd_5_0022");
                wrd_5_0024 = wrd_5_0024.replace("[s]", title);
                wrd_5_0024 = wrd_5_0024.replace("[n]", String.valueOf(snooze));
                // The one-minute-earlier entry is added only for snoozes longer than a minute; at
                // 00:00 it wraps to 1439, which is 23:59.
                if(snooze > 1) {
                    // 延鐘前一分鐘
                    int before_snooze_remain_min = snooze_remain_min - 1;
                    if (before_snooze_remain_min < 0) {
                        before_snooze_remain_min += 1440;
                    }
                    JSONObject before_snooze_T_JSON = new JSONObject();
                    JSONObject before_snooze_time = new JSONObject();
                    int before_s_hh = before_snooze_remain_min / 60;
                    int before_s_mm = before_snooze_remain_min % 60;
                    before_snooze_T_JSON.put("hour", before_s_hh);
                    before_snooze_T_JSON.put("minute", before_s_mm);
                    before_snooze_time.put("type", "alarm_before_snooze");
                    before_snooze_time.put("time", before_snooze_T_JSON);
                    before_snooze_time.put("op", "enter");
                    before_snooze_time.put("p_id", p_id);
                    before_snooze_time.put("t_id", t_id);
                    AlarmUtil.addTimeTableData(_cx, before_s_hh, before_s_mm, before_snooze_time);
                    int before_snooze_intent_id = before_s_hh * 60 + before_s_mm + 3000;//alarm_before_snooze
                    b_alarm = AlarmUtil.checkAlarmEnter(_cx, before_snooze_intent_id);
                    if (!b_alarm) {
                        Calendar before_cal_day = AlarmUtil.getAlarmDateByTime(before_s_hh, before_s_mm);
                        Intent before_snooze_intent = new Intent(_cx, WakeupReceiver.class);
                        before_snooze_intent.putExtra("id", before_snooze_intent_id);
                        before_snooze_intent.putExtra("hour", before_s_hh);
                        before_snooze_intent.putExtra("minute", before_s_mm);
                        AlarmUtil.startAlarm(_cx, before_cal_day, before_snooze_intent, before_snooze_intent_id);
                    }
                }
                String imageName = before_snooze_jo.getString("idAlarm");
                // The sound list is shared and static, so it is cleared first. With a template,
                // "[s]" becomes the alarm sound, "[time]" becomes time/<n>m.mp3 and any other
                // token is used as a path. Without one, a fixed order of alarm sound, minutes and
                // time_after is used.
                AlarmUtil.alarm_sound_list.clear();
                String[] soundList = AlarmUtil.getVoiceList(_cx,"str_200_0008");
                if(soundList != null) {
                        for (int k = 0; k < soundList.length; k++) {
                            String _str = soundList[k];
                            AlarmUtil.l_log("playWeatherSoundList() str=" + _str);
                            if (_str.equals("[s]")) {
                                // An idAlarm containing "CUS_" is queued with the CUS@ prefix and
                                // a language and voice folder; all others resolve under
                                // enter/choose_act.
                                if(imageName.contains("CUS_")){
                                    AlarmUtil.alarm_sound_list.add("CUS@" + lang_nat+"/"+voice_code+"/" + imageName + ".mp3");
                                }else {
                                    AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_cx, "enter/choose_act/" + imageName + ".mp3"));
                                }
                            } else if (_str.equals("[time]")) {
                                AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_cx, "time/"+snooze+"m.mp3"));
                            } else {

                                AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_cx, _str));
                            }
                        }
                }else{
                    if(imageName.contains("CUS_")){
                        AlarmUtil.alarm_sound_list.add("CUS@" + lang_nat+"/"+voice_code+"/" + imageName + ".mp3");
                    }else {
                        AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_cx, "enter/choose_act/" + imageName + ".mp3"));
                    }
                    AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_cx, "time/"+snooze+"m.mp3"));
                    AlarmUtil.alarm_sound_list.add("mp3@" + AlarmUtil.getSoundFullPath(_cx, "normal/time_after.mp3"));
                }

                // click_close reads this flag, so the list built above plays before the screen
                // ends.
                bSound = true;
                Toast.makeText(_cx, wrd_5_0024, Toast.LENGTH_LONG).show();

                // Re-reads the records after the update and posts records 0 and 2 as a "time_edit"
                // on a separate thread. A JSON failure here is logged and does not stop the close
                // that follows.
                try {
                    JSONArray alarm_list_2 = AlarmUtil.getAlarmData(_cx, t_id);//0 原鬧鐘,1 延鐘,2 before延鐘
                    JSONObject before_snooze_jo_2 = (JSONObject) alarm_list_2.get(0);
                    JSONObject _before_snooze_jo_2 = (JSONObject) alarm_list_2.get(2);

                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(before_snooze_jo_2);
                    jsonArray.put(_before_snooze_jo_2);
                    final JSONObject log_data = new JSONObject();
                    log_data.put("edit", "time_edit");
                    log_data.put("times", jsonArray);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Weather.editAlarmData(_content, log_data);
                        }
                    }).start();
                } catch (JSONException ee) {
                    AlarmUtil.log_stack_trace(_content, "ConfirmPopup::click()", ee.getStackTrace());
                }
                click_close();
            }
        }catch(JSONException e){
            AlarmUtil.log_stack_trace(_content, "DelayAlarm::timeSnooze()",e.getStackTrace());
        }

    }
    /**
     * Brings MainActivity forward; NEW_TASK is set because the start goes through the stored
     * Context.
     */
    void stop_alarm(){
    	AlarmUtil.file_log(_content,"DelayAlarm::stop_alarm()");
        Intent pi = new Intent(_content, MainActivity.class);
        pi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _content.startActivity(pi);
        AlarmUtil.l_log("stop_alarm() end");
    }
    /**
     * Returns true only when the intent's id differs from the last one loaded and the record list
     * has more than one entry; any failure returns false, and onResume then starts no countdown.
     * t_id is updated before the load, so a failed load is not retried for the same id.
     */
    boolean alarm_read_info(){
        int _t_id = 0;
        try{
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                _t_id = extras.getInt("id");
                p_id = extras.getInt("p_id");
            }
            AlarmUtil.file_log(_content,"DelayAlarm::alarm_read_info() _t_id="+_t_id+",t_id="+t_id+",p_id="+p_id);
            if(_t_id != t_id){
                t_id = _t_id;
                AlarmUtil.file_log(_content,"DelayAlarm::alarm_read_info() t_id="+t_id);
                JSONArray time_data = AlarmUtil.getAlarmData(this, t_id);
                JSONObject pg_jo = AlarmUtil.getAlarmGroupData(this, p_id);
                c_category = pg_jo.getString("category");
                if(time_data != null) {
                    int len = time_data.length();
                    AlarmUtil.file_log(_content,"DelayAlarm::alarm_read_info() len="+len);
                    if(len > 1) {
                        JSONObject before_snooze_jo = (JSONObject) time_data.get(0);
                        JSONObject snooze_t_jo = before_snooze_jo.getJSONObject("time");
                        int hh = snooze_t_jo.getInt("hour");
                        int mm = snooze_t_jo.getInt("minute");
                        c_time_value = hh * 60 + mm;

                        time_value = before_snooze_jo.getInt("time_value");
                        String lang_nat = before_snooze_jo.getString("lang_nat");
                        String voice_code = before_snooze_jo.getString("voice_code");
                        String key = lang_nat+"_"+voice_code;
                        JSONObject title_jo = (JSONObject) before_snooze_jo.get("ment_data");
                        JSONObject idx_jo = (JSONObject) title_jo.get(key);
                        m_title_value = idx_jo.getString("title");

                        String wrd_5_0023 = AlarmUtil.getWorldValue(_content, "wrd_5_0023");
                        String title_value = wrd_5_0023.replace("[s]", m_title_value);
                        c_title_view.setText(title_value);
                        volume = Float.parseFloat(before_snooze_jo.getString("volume"));

                        // Sizes are in dp scaled by density; the center is fixed at half of 360dp
                        // on both axes, not measured from the view.
                        float density = getResources().getDisplayMetrics().density;
                        int s_w = (int) (210 * density);    //item size
                        int x_w = (int) (18 * density);    //inside item size
                        center_x = 360 * density / 2;    //圓心座標
                        center_y = 360 * density / 2;

                        int next_time_value = before_snooze_jo.getInt("time_value");
                        int start_time_value = before_snooze_jo.has("start_time_value") ? before_snooze_jo.getInt("start_time_value") : 0;
                        int end_time_value = before_snooze_jo.has("end_time_value") ? before_snooze_jo.getInt("end_time_value") : 0;
                        // Minutes the tiles can cover: time_value 30 with both offsets at 0 gives
                        // 30.
                        int remain_time = next_time_value - start_time_value + end_time_value;
                        AlarmUtil.file_log(_content,"DelayAlarm::alarm_read_info() next_time_value="+next_time_value+",start_time_value="+start_time_value+",end_time_value="+end_time_value+",remain_time="+remain_time);
                        // Removes the tiles of a previous load before rebuilding, so
                        // max_item_count starts again at 0.
                        for (int i = 0; i < max_item_count; i++) {
                            RelativeLayout02.removeView(mItems[i]);
                            mItems[i] = null;
                        }
                        max_item_count = 0;
                        // The step is remain_time / 10, at least 1; tiles run 1, 1+step and on
                        // while value + step < remain_time, placed 20 degrees apart. For 30 the
                        // step is 3 and the tiles are 1 to 25 (nine tiles, 0 to 160 degrees); for
                        // 5 the tiles are 1, 2 and 3. With 2 or less no tile is built.
                        if(remain_time > 2) {
                            int item_time = remain_time / 10;
                            item_time = item_time < 1 ? 1 : item_time;
                            float deg = 0;
                            limit_time = 30;
                            int _mm = 1;
                            last_item_index = 0;
                            for (int i = 0; i < 10; i++) {
                                // Once the test fails, _mm stops growing, so tiles are contiguous
                                // from index 0 and time_cap[i] lines up with the index
                                // create_time_item uses.
                                if ((_mm + item_time) < remain_time) {
                                    time_cap[i] = _mm;
                                    create_time_item(s_w, s_w, x_w, x_w, deg, _mm + "분");
                                    deg += 20;
                                    last_item_index = i;
                                    _mm += item_time;
                                }
                            }
                        }
                        return true;
                    }
                }else{
                    AlarmUtil.file_log(_content,"DelayAlarm::alarm_read_info time_data is null");
                }
            }
        }catch(JSONException e){
            AlarmUtil.log_stack_trace(_content, "DelayAlarm::onCreate()",e.getStackTrace());
        } catch (Exception e) {
            AlarmUtil.log_stack_trace(_content, "DelayAlarm::onCreate()",e.getStackTrace());
        }

        return false;
    }
    /**
     * Adds one tile: a square container centered in the dial and rotated by d_deg, holding a small
     * button at its start edge that is rotated back so its text stays upright. The tile is stored
     * at max_item_count, so callers must keep the count below the array length of 20.
     */
    void create_time_item(int s_w,int s_h,int x_w,int x_h,float d_deg,String img_name){
        RelativeLayout item_origin = new RelativeLayout(_content);
        RelativeLayout.LayoutParams lp_item = new RelativeLayout.LayoutParams(s_w,s_h);
        lp_item.addRule(RelativeLayout.CENTER_IN_PARENT);
        item_origin.setLayoutParams(lp_item);
        item_origin.setRotation(d_deg);

        Button x_origin = new Button(_content);
        RelativeLayout.LayoutParams lp_x = new RelativeLayout.LayoutParams(x_w,x_h);
		lp_x.addRule(RelativeLayout.ALIGN_PARENT_START);
        x_origin.setLayoutParams(lp_x);
        x_origin.setRotation(-1*d_deg);
        x_origin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        x_origin.setText(img_name);
        int c2_id = getResources().getIdentifier("circle2", "drawable", package_name);
        x_origin.setBackground(getResources().getDrawable(c2_id));
        item_origin.addView(x_origin);
        RelativeLayout02.addView(item_origin);
        mItems[max_item_count] = item_origin;
        mInItems[max_item_count] = x_origin;
        itemDeg[max_item_count] = d_deg;
        if(d_deg > visible_start_deg && d_deg < visible_end_deg){
            mItems[max_item_count].setVisibility(View.VISIBLE);
        }else{
            mItems[max_item_count].setVisibility(View.GONE);
        }
        max_item_count++;
    }
    /**
     * Loads the alarm, snaps to the last tile (the longest snooze) and starts the countdown. The
     * Timer thread only posts messages; the Handler created here runs on the main thread and
     * updates the label there. The first tick fires at once, so 30 shows as 29; at 0 it calls
     * click_close. An older Timer is cancelled before the new one starts.
     */
    @Override
    public void onResume(){
        AlarmUtil.file_log(_content,"DelayAlarm::onResume()");
        super.onResume();
        if(alarm_read_info()) {
            if (max_item_count > 0) {
                setSelect(last_item_index);
            }
            final Handler timerHandler = new Handler() {
                @Override
                public void handleMessage(Message m) {
                    if (limit_time > 0) {
                        limit_time--;
                        String wrd_4_0018 = AlarmUtil.getWorldValue(_content, "wrd_4_0018");
                        String title_btn_value = wrd_4_0018.replace("[s]", String.valueOf(limit_time));
                        ok_btn_time.setText(title_btn_value);
                    }else{
                        click_close();
                    }
                }
            };

            myRunnable = new TimerTask() {
                @Override
                public void run() {
                    Message message = timerHandler.obtainMessage();
                    timerHandler.sendMessage(message);
                }
            };
            if (type_0_handler != null) {
                type_0_handler.cancel();
            }
            type_0_handler = new Timer();
            type_0_handler.schedule(myRunnable, 0, (long) (1 * 1000));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AlarmUtil.l_log("DelayAlarm::onStart()");
    }
    @Override
    protected void onStop() {
        super.onStop();
        AlarmUtil.l_log("DelayAlarm::onStop()");
    }
    @Override
    public void onRestart(){
        AlarmUtil.l_log("DelayAlarm::onRestart()");
        super.onRestart();
    }
    /**
     * Unregisters the receiver registered in onCreate and stops the countdown so no tick reaches a
     * destroyed screen.
     */
    @Override
    public void onDestroy(){
        AlarmUtil.file_log(_content,"DelayAlarm::onDestroy()");
        super.onDestroy();
        unregisterReceiver(myReceiver);
        if (type_0_handler != null) {
            type_0_handler.cancel();
            type_0_handler = null;
        }
    }
    /**
     * The back key is swallowed, so this screen leaves through click_close.
     */
    @Override
    public void onBackPressed() {

    }
}

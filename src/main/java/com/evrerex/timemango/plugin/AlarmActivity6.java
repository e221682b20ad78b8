/*
 * Runs a full-screen alarm screen that wakes the device, shows over the lock screen, plays an
 * intro sound followed by a chain of voice clips, and closes when the close button is released or
 * after one minute. onResume calls alarm_read_info, which reloads only when the "t_id" extra
 * differs from the stored t_id; on a new alarm it then calls alarm_run_start, which plays the
 * intro sound and then runs run_sound, play_sound_list_before_alarm and the play_sound_list chain.
 * Shared fields carry the flow: alarm_sound_list and sound_index drive playback, list_Player holds
 * the one active clip, and isFinish makes shutdown happen once. stop_sound cancels every timer and
 * player that these steps create.
 */
package com.evrerex.timemango.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class AlarmActivity6  extends Activity {
	
	JSONObject _l_time ;
	
	ImageView c_ani_view;
	ImageView c_icon_view;
	TextView c_title_view;
	TextView c_time_view;
	Button close_btn;
	TextView close_btn_txt;
	TextView ad_time_btn_txt;
	Button c_delay_time_btn;
	
	RelativeLayout c_screen_view;
	
	TimerTask 	myRunnable;
	
	/**
	 * Layouts and view ids are resolved by name against this package through getIdentifier rather
	 * than through R constants; a name that is not found there resolves to 0.
	 */
	private String package_name = "com.evsatix.timemango2";
	
	public int ad_count=0;
	 
	// values
	String c_sound = null;
	/**
	 * p_id and t_o_id keep their previous values when an intent lacks those extras.
	 */
	int p_id = 0;
	
	/**
	 * Id of the alarm currently loaded; alarm_read_info reloads only when the incoming "t_id"
	 * extra differs, so a missing extra (read as 0) loads nothing while t_id is still 0.
	 */
	int t_id = 0;
	int t_o_id = 0;
	/**
	 * A volume at or below 0 makes play_sound_list_before_alarm switch alarm_speaker to 0, so
	 * clips play on the music stream.
	 */
	float volume = 0.0f;
	/**
	 * 1 plays the intro sound and voice list; any other value skips audio and only vibrates if
	 * vibration is enabled.
	 */
	int volume_flag =1;
	/**
	 * Read from the alarm record as 1 or another number; vibrate_value mirrors it as a boolean for
	 * the silent path.
	 */
	int vibrate = 0;
	boolean vibrate_value = false;
	
	boolean isOldData = false;
	 
	private Context _content ;

	/**
	 * Set by click_close and by the one-minute timeout so onDestroy does not run stop_alarm a
	 * second time.
	 */
	boolean isFinish = false;
	boolean bLastAlarm = false;
	boolean isRead = false;

	
	/**
	 * Taken from c_ani_view's background in onCreate and started or stopped as the window gains or
	 * loses focus.
	 */
	private AnimationDrawable frameAnimation;
	
	/**
	 * One-shot Timer that ends the alarm after one minute; cancelled by stop_sound.
	 */
	Timer type_0_handler;

	
	/**
	 * The one MediaPlayer used for the clip list; it is released before each new clip and on
	 * completion, and is null when nothing is playing.
	 */
	MediaPlayer list_Player;
	
	/**
	 * Cancels the clock timer and its task, the auto-close timer and any posted play-list
	 * runnable, then releases the player, clears the list and stops vibration. With bcade false,
	 * as on switching to a new alarm, the raised volumes are left in place; with true, they are
	 * restored through the alarm-sound path when alarm_speaker is 1, or otherwise through the
	 * plain path when no headset was detected.
	 */
	public void stop_sound(boolean bcade){
		AlarmUtil.file_log(_content,"AlarmActivity6::stop_sound() start" ); 
		
		if(time_timer != null){
			time_timer.cancel();
		}
		
		if(tt != null){
			tt.cancel();
		}
		
		if(type_0_handler != null){
			type_0_handler.cancel();
		}
		
		
		if(play_list_handler != null){
			if(playListRunnable != null) play_list_handler.removeCallbacks(playListRunnable);
		}

		
		if(list_Player != null){
			list_Player.release();
			list_Player = null;
		}
		
		// Emptying the list makes any later play_sound_list call find size 0 and do nothing.
		alarm_sound_list.clear();
		
		
		
		AlarmUtil.vibrate_stop(_content); 
		
		if(bcade){
			AlarmUtil.l_log("AlarmActivity6::stop_sound() alarm_speaker="+alarm_speaker); 
			if(alarm_speaker == 1){
				AlarmUtil.sound_volume_restore_without_radio_with_alarm_sound(_content);
			}else if(!AlarmUtil.isHeadSet){
				AlarmUtil.sound_volume_restore_without_radio(_content);
			}
		}
		
		AlarmUtil.file_log(_content,"AlarmActivity6::stop_sound() end" ); 
	}
	
	/**
	 * Full shutdown: stops sound with volume restore, puts radio volume back to 1.0, releases
	 * other apps through AlarmUtil, and opens MainActivity in a new task if AlarmUtil reports it
	 * is not running.
	 */
	public void stop_alarm(){
		stop_sound(true);
		AlarmUtil.radioVolnum(_content,1.0f);
		AlarmUtil.abandonOtherApp(_content);
		if(!AlarmUtil.checkMainActivity(_content, "com.evsatix.timemango2.MainActivity") ){
			AlarmUtil.file_log(_content,"AlarmActivity6::stop_alarm() call MainActivity" ); 
			Intent i=new Intent(_content, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_content.startActivity(i);
		}
	
	}
	
	
	/**
	 * The frame animation is started here rather than in onCreate because an AnimationDrawable
	 * only runs once its view is attached to a window; it is stopped again when focus is lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    
	    if(hasFocus) {
	        if( this.frameAnimation !=null) {
	              this.frameAnimation.start();
	        }
	    } else {
	        if( this.frameAnimation !=null) {
	              this.frameAnimation.stop();
	        }
	    }
	}
	
	
	RelativeLayout ad_main_view ;

    private MusicIntentReceiver myReceiver;
    
	/**
	 * requestWindowFeature must run before setContentView or Android throws, so the window setup
	 * comes first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isFinish = false;
		_content = this;

		AlarmUtil.file_log(this,"AlarmActivity6::onCreate()  start" ); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			    WindowManager.LayoutParams.FLAG_FULLSCREEN,
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// These flags let the alarm appear over the lock screen, turn the screen on, dismiss the
		// keyguard and keep the screen on while it is showing.
		getWindow().addFlags(
			    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
			    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			    );
		

	    // Cached in a static field that stop_sound reads later to choose how volumes are restored.
	    AlarmUtil.isHeadSet = AlarmUtil.headsetCheck(this);
	    
	    
		int view_id = getResources().getIdentifier("activity_alarm", "layout", package_name);
		int ani_layout_id = getResources().getIdentifier("alarm_ani_list", "layout", package_name);
		int icon_image_id = getResources().getIdentifier("icon_image", "id", package_name);
		int icon_txt_id = getResources().getIdentifier("icon_txt", "id", package_name);
		int cur_time_id = getResources().getIdentifier("cur_time", "id", package_name);
		int ani_imageView_id = getResources().getIdentifier("ani_imageView", "id", package_name);
		int close_btn_id = getResources().getIdentifier("close_btn", "id", package_name);
		int delay_time_btn_id = getResources().getIdentifier("delay_time_btn", "id", package_name);
		
		getResources().getIdentifier("adView", "id", package_name);
		getResources().getIdentifier("adView_test", "id", package_name);
		
		
		int RelativeLayout01_id = getResources().getIdentifier("RelativeLayout01", "id", package_name);
		
		int ad_time_btn_txt_id = getResources().getIdentifier("ad_time_btn_txt", "id", package_name);
		int close_btn_txt_id = getResources().getIdentifier("close_btn_txt", "id", package_name);
		
		int doning_alarm_list_id = getResources().getIdentifier("doning_alarm_list", "id", package_name);
		int doning_alarm_list_box_id = getResources().getIdentifier("doning_alarm_list_box", "id", package_name);
		
		int ad_main_view_id = getResources().getIdentifier("ad_main_view", "id", package_name);
		int snooze_btns_id = getResources().getIdentifier("snooze_btns", "id", package_name);
		
		
		AlarmUtil.l_log("AlarmActivity6::onCreate view_id="+view_id);
		
        setContentView(view_id);
        
        AlarmUtil.l_log("AlarmActivity6::onCreate step 1");

        AlarmUtil.l_log("AlarmActivity6::onCreate step 2");
        
        doning_alarm_list = (LinearLayout) findViewById(doning_alarm_list_id);
        doning_alarm_list_box = (RelativeLayout) findViewById(doning_alarm_list_box_id);
        
		c_title_view = (TextView) findViewById(icon_txt_id);
		c_time_view = (TextView) findViewById(cur_time_id);
		
		
		
		c_icon_view = (ImageView) findViewById(icon_image_id);
		c_ani_view = (ImageView) findViewById(ani_imageView_id);
		
		close_btn = (Button) findViewById(close_btn_id);
		c_delay_time_btn = (Button) findViewById(delay_time_btn_id);
		
		c_screen_view = (RelativeLayout) findViewById(RelativeLayout01_id);

		ad_time_btn_txt = (TextView) findViewById(ad_time_btn_txt_id);
		close_btn_txt = (TextView) findViewById(close_btn_txt_id);
		
		ad_main_view = (RelativeLayout) findViewById(ad_main_view_id);
		
		RelativeLayout snooze_btns =(RelativeLayout) findViewById(snooze_btns_id);

		// Snooze and delay buttons stay hidden, so the close button is the only control.
		snooze_btns.setVisibility(View.GONE);

		
		// The resource must be an animation-list, because the background is cast to
		// AnimationDrawable on the next line.
		c_ani_view.setBackgroundResource(ani_layout_id);
		frameAnimation = (AnimationDrawable) c_ani_view.getBackground();
		
		
		AlarmUtil.l_log("AlarmActivity6::onCreate step 2");
 		
		// Reset so the first onResume compares the incoming "t_id" against 0.
		t_id =0;
		c_delay_time_btn.setVisibility(View.GONE);

		// Icon and animation stay hidden until alarm_read_info loads an icon or the ad reports an
		// error.
		c_icon_view.setVisibility(View.GONE);
		c_ani_view.setVisibility(View.GONE);
		
		
		////////////
		// mango native ad
		///////////
		
		notice_ad.callback = new AdClickCallback(){
			// Clicking the ad stops all sound with volume restore; a loaded ad hides the icon and
			// animation so it takes their place, and a failed ad shows them again.
			@Override
			public void onClick(){
				stop_sound(true);
			};
		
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
		
		boolean isTestMode = AlarmUtil.getAdTestValue(this);
		
		// The ad is built from the "ad_layout_big" layout, also resolved by name, and placed
		// inside ad_main_view.
		notice_ad.init(isTestMode,AlarmUtil.LOG_TAG,this,getResources(),getResources().getIdentifier("ad_layout_big", "layout", package_name),ad_main_view,false);
		
		AlarmUtil.l_log("AlarmActivity6::onCreate end");

	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
	    // The new intent is stored so that the following onResume reads its extras; a different
	    // t_id there stops the current alarm and loads the new one.
	    setIntent(intent);
		AlarmUtil.file_log(_content,"AlarmActivity6::onNewIntent");
	}
	
	
	 
	
	/**************************************************************************
	 * click_close
	 * 
	 * Stops the alarm once and closes the screen.
	 * 
	 ***************************************************************************/
	void click_close(){
		// Repeated touches close the screen only once.
		if (!isFinish) {
			isFinish = true;
			
			
			AlarmUtil.file_log(_content,"AlarmActivity6::alarm out by touch");
			stop_alarm();
			finish();
		}
	}
	
	Animation animation;

	RelativeLayout next_icon_back;
	RelativeLayout remind_icon_back;
	ImageView n_icon_view;
	TextView n_title_view;
	TextView n_time_view;
	
	
	ImageView l_icon_view;
	TextView l_time_view;
	
	/**
	 * Minutes before the event, taken from the "time_value" extra; used for the before_start clip
	 * name and the [n] slot in the title.
	 */
	int before_time_value ;

	
	LinearLayout doning_alarm_list;
	RelativeLayout doning_alarm_list_box;
	
	//////////////////////
	// Reads the alarm extras and data; returns true when a new alarm was loaded
	boolean alarm_read_info(){
		
		// Extras are parsed through toString, so both string and integer values work. Returns true
		// only when a new t_id was loaded; for example the first resume with t_id 5 loads (5 !=
		// 0), and a later resume with the same intent returns false so alarm_run_start is not
		// repeated. Any exception logs and finishes the screen.
		Bundle extras = getIntent().getExtras(); 
		int _t_id;
		
		AssetManager as_manager = this.getResources().getAssets();
		
		try {
			if (extras != null) {
				
				if (extras.get("t_id") != null) _t_id = Integer.parseInt((extras.get("t_id")).toString());
				else _t_id = 0;

				if (extras.get("t_o_id") != null) t_o_id = Integer.parseInt((extras.get("t_o_id")).toString());

				if (extras.get("p_id") != null) p_id = Integer.parseInt((extras.get("p_id")).toString());

				// before time
				if (extras.get("time_value") != null) before_time_value = Integer.parseInt((extras.get("time_value")).toString());

			} else {
				_t_id = 0;
			}
			
			AlarmUtil.file_log(_content,"AlarmActivity6::alarm_read_info() " + "_t_id=" + _t_id + ",t_id="+t_id+", p_id=" +p_id );
			
			// An unchanged id skips everything below and returns false.
			if(_t_id != t_id)
			{
				AlarmUtil.l_log("AlarmActivity6::alarm_read_info() alarm_speaker="+alarm_speaker); 
				
	        	// Stops the previous alarm's clips and timers without restoring volume, since a
	        	// new alarm is about to play.
	        	stop_sound(false);
	        	
	        	type_1_count = 2;
	        	bLastAlarm = false;
	        	
		        t_id = _t_id;
				
				AlarmUtil.file_log(_content,"AlarmActivity6::alarm_read_info() " + "_t_id=" + _t_id + " t_id=" + t_id);
		
				AlarmUtil.getAlarmGroupData(this,p_id).getString("category");
				
				
				// The t_id record supplies sound settings and the note text; the t_o_id record
				// supplies the icon, and run_sound later reads it again for the clip list.
				JSONArray data_Arry = AlarmUtil.getAlarmData(this,t_id);
				JSONArray data_Arry_o = AlarmUtil.getAlarmData(this,t_o_id);
				
				String c_note ;
				alarm_sound_list.clear();
					
					if(data_Arry != null){
						// Only the first element is used; a missing "volume" key makes getString
						// throw, which finishes the screen, while "volume_flag" and "vibrate" keep
						// their earlier values when absent.
						JSONObject c_data = (JSONObject)data_Arry.get(0);  
	
						AlarmUtil.file_log(_content,"AlarmActivity6::alarm_read_info() " + "c_data=" + c_data.toString());
						
						// soundsetting data load
						volume = Float.parseFloat(c_data.getString("volume"));

						// volume_flag
						if(c_data.has("volume_flag") == true)
							volume_flag = c_data.getInt("volume_flag");
						
						
						
						// vibrate
						if(c_data.has("vibrate") == true)
							vibrate = c_data.getInt("vibrate");
						else if(c_data.has("vibate") == true)
							vibrate = c_data.getInt("vibate");
						// The alternate key "vibate" is accepted when "vibrate" is missing.
						if(vibrate == 1) vibrate_value = true;
						else vibrate_value = false;


						String lang_nat = c_data.getString("lang_nat");
						String voice_code = c_data.getString("voice_code");
						// Key into "ment_data"; for example lang_nat "en" and voice_code "v1" give
						// "en_v1".
						String nat_code = lang_nat +"_"+voice_code;
						// ment load
						JSONObject ment_obj = (JSONObject)c_data.get("ment_data");
						// Without a matching entry, c_sound and the note keep their previous
						// values.
						if(ment_obj.has(nat_code) == true)
						{
							JSONObject c_o = (JSONObject)ment_obj.get(nat_code);
							String _lang_nat;
							String _voice_code;
							if(c_o.has("lang_nat") != true)
								_lang_nat = lang_nat;
							else
								_lang_nat = c_o.getString("lang_nat");
							
							if(c_o.has("voice_code") != true)
								_voice_code = voice_code;
							else
								_voice_code = c_o.getString("voice_code");

							String p = c_o.getString("alarm_note");
							c_note = p;
							
							
							// Relative path such as "en/v1/x.mp3"; play_sound_list_before_alarm
							// appends it as a "CUS@" entry resolved under the external
							// Alarms/TimeMango folder.
							c_sound = _lang_nat+"/"+_voice_code+"/"+c_o.getString("sound");

							// "<br>" markers become line breaks for the TextView.
							c_note = c_note.replace("<br>", "\r\n");
							
							AlarmUtil.file_log(_content,"AlarmActivity6::alarm_read_info() string "  + "c_sound=" + c_sound );
							AlarmUtil.file_log(_content,"AlarmActivity6::alarm_read_info() " + "c_note=" + c_note );
							
							// The note is shown only when the "g_natived_view_ad" setting parses
							// as true; Boolean.valueOf gives false for null or any other text. The
							// font is sized either way: a 30-character note gets 20dip, 20
							// characters 23dip, and 18 or fewer 26dip.
							if(Boolean.valueOf(AlarmUtil.readSetting(_content, "g_natived_view_ad")))
								c_title_view.setText(c_note);

							// longer notes get a smaller font
							if(c_note.length() > 24)
								c_title_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
							else if(c_note.length() > 18)
								c_title_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
							else
								c_title_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);


						}
					}
					
					// When this record exists, its "icon" value names a file in the blue icon
					// asset folder; a missing file throws and finishes the screen.
					if(data_Arry_o != null){
						JSONObject o_data = (JSONObject)data_Arry_o.get(0);  
						
						AlarmUtil.file_log(_content,"AlarmActivity6::alarm_read_info() " + "c_data=" + o_data.toString());

						// The icon is loaded from the blue icon folder in assets using the "icon"
						// field of the t_o_id data.
						InputStream is = as_manager.open("www/img/icon/blue/"+o_data.getString("icon"), AssetManager.ACCESS_BUFFER);

						AlarmUtil.l_log("AlarmActivity6::alarm_read_info() " + "bg_bitmap load ok");
						
						// decodeStream returns null for undecodable data, which leaves the icon
						// empty.
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						c_icon_view.setImageBitmap(bitmap);
						
						is.close();
						
						c_icon_view.setVisibility(View.VISIBLE);
						c_ani_view.setVisibility(View.VISIBLE);
						

					}
					
					String alram_time_string;
					Date now = new Date();
					int hour_c = now.getHours();
					int min_c = now.getMinutes();

					// Converts to 12-hour form with a word looked up by key: 13:05 becomes 1:05
					// with wrd_4_0014, and 0:30 becomes 12:30 with wrd_4_0013.
					if(hour_c > 11){
						hour_c = hour_c % 12;
						alram_time_string  = AlarmUtil.getWorldValue(_content, "wrd_4_0014"); 
					}else{
						alram_time_string  = AlarmUtil.getWorldValue(_content, "wrd_4_0013"); 
					}
					
					// Both midnight and noon reduce to 0 here and are shown as 12.
					if(hour_c == 0) hour_c = 12;
					
					c_time_view.setText(String.format("%s %02d:%02d",alram_time_string,hour_c,min_c));
					
					////////
					// clock refresh every second
					final Handler mHandler = new Handler(){
						public void handleMessage(Message msg){
							Date now = new Date();
							int hour_c = now.getHours();
							int min_c = now.getMinutes();
							
							AlarmUtil.l_log("AlarmActivity6::timer()" ); 
							String alram_time_string;
							
							if(hour_c >= 12){
								alram_time_string  = AlarmUtil.getWorldValue(_content, "wrd_4_0014");
								hour_c = hour_c % 12;
							}else{
								alram_time_string  = AlarmUtil.getWorldValue(_content, "wrd_4_0013");
							}
							if(hour_c == 0) hour_c = 12;
							
							
							c_time_view.setText(String.format("%s %02d:%02d",alram_time_string,hour_c,min_c));
						}
					};
					
					// The Timer thread cannot update views, so each tick only posts a message; the
					// Handler was created on the UI thread, so handleMessage redraws the clock
					// there.
					tt = new TimerTask(){
						public void run(){
							Message m = mHandler.obtainMessage();
							mHandler.sendMessage(m);
						}
					};
					
					// Ticks start immediately and repeat every 1000 ms; the old timer was already
					// cancelled by stop_sound(false) above.
					time_timer = new Timer();
					time_timer.schedule(tt, 0, 1000);
						
				return true;
			}
		} catch (JSONException e) {
				// Finishing with isFinish still false makes onDestroy run stop_alarm.
				AlarmUtil.log_stack_trace(_content,"AlarmActivity6::alarm_read_info()" , e.getStackTrace() );
				finish();
		} catch (Exception e) {
				AlarmUtil.log_stack_trace(_content,"AlarmActivity6::alarm_read_info()" , e.getStackTrace() );
				finish();
		}	
		return false;
	}
	
	
	TimerTask tt;
	Timer time_timer;

	ArrayList<String> alarm_sound_list = new ArrayList<String>();
	
	// type_0 delay setup
	void alarm_run_start(){
		
		// 1 * 60 * 1000 = 60,000 ms before the screen closes itself.
		int delay_time = 1 * 60 * 1000;
		
		AlarmUtil.file_log(_content,"AlarmActivity6::alarm_run_start() " +"start" + " delay_time=" + delay_time); 

		
		// On timeout, reports code 0 through sendGPS; the close button reports 1, onDestroy 2 and
		// onResume 9.
		myRunnable = new TimerTask(){
			@Override
			public void run() {
				AlarmUtil.file_log(_content,"AlarmActivity6::alarm time out"); 
				
				// gps time
				AlarmUtil.sendGPS(_content, t_id, 0, null);
				// Marked finished first so onDestroy does not stop the alarm again.
				isFinish = true;
				stop_alarm();
				finish();
			}
		};
		
		type_0_handler = new Timer();
		type_0_handler.schedule(myRunnable, delay_time);
        
		//////
		// objective: soundplay
		if(volume_flag == 1)
		{
			// With volume_flag 1, the intro "time_mango.mp3" plays first and its completeBGM
			// callback chains into run_sound; the other callbacks do nothing.
			AlarmUtilCallback as = new AlarmUtilCallback() {
				@Override
				public void startBGM()
				{
					
				};
				
				@Override
				public void completeBGM(){

					AlarmUtil.l_log("AlarmActivity6::alarm_run_start() call_back " +"completeBGM()"); 
					run_sound();
				};
				
				@Override
				public void completePlayList()
				{
					
				};
				
				@Override
				public void error()
				{
					
				};
			
			};
			// AlarmUtil decides whether the intro plays on the alarm route (1) or the normal
			// route.
			alarm_speaker = AlarmUtil.getAlarmSound(_content);
			if(alarm_speaker == 1) AlarmUtil.play_alarm_sound_with_alarm_sound(_content,"time_mango.mp3",as);
			else AlarmUtil.play_alarm_sound(_content,"time_mango.mp3",as);

		} else run_sound();
	
	}

	int type_1_count = 2;
	
	/**
	 * Position in alarm_sound_list; advanced after each clip finishes or fails to load.
	 */
	int sound_index = 0;
	int sound_list_count = 2;

	
	public Handler play_list_handler=null;
	public Runnable playListRunnable=null;

	
	/**
	 * 0 makes a close touch report code 1; nothing in this class changes it.
	 */
	int preview = 0;
	
	/**
	 * 1 plays clips on STREAM_ALARM and any other value on STREAM_MUSIC; stop_sound also uses it
	 * to pick the volume restore path.
	 */
	int alarm_speaker = 1;
	
    TMAlarmNativeAd notice_ad= new TMAlarmNativeAd();

    
	/**
	 * Builds alarm_sound_list as "type@path" entries and sets the title. The "str_200_0002" voice
	 * template is walked item by item: "[s]" becomes the alarm sound, "[before_time]" the minutes
	 * clip, and anything else a literal file under path. With no template, idAlarm "normal_1",
	 * before_time 10, lang "en", voice "v1" and c_sound set, the list is
	 * "mp3@en/v1/enter/choose_act/alarm.mp3", "mp3@en/v1/before_start/10m.mp3", "CUS@"+c_sound.
	 */
	public void play_sound_list_before_alarm(Context context ,JSONObject time_data, int before_time, String c_sound){
		
		AlarmUtil.l_log("AlarmActivity6::play_sound_list_before_alarm() time_data=" + time_data); 
		try {
			
			time_data.getInt("type");
			
			String lang_nat = time_data.getString("lang_nat");
			String voice_code = time_data.getString("voice_code");
			// path is built before the ment_data override, so "mp3" entries keep the record's own
			// language and voice while "CUS" entries use the overridden ones.
			String path = lang_nat+"/"+voice_code+"/";

			// nat_code
			String nat_code = lang_nat +"_"+voice_code;
			AlarmUtil.l_log("AlarmActivity6::play_sound_list_before_alarm() nat_code=" + nat_code); 
			JSONObject ment_obj = null;

			
			if(time_data.has("ment_data") == true){
				JSONObject ment_obj_a =(JSONObject) time_data.get("ment_data");
				if(ment_obj_a.has(nat_code) == true)
				{
					ment_obj = (JSONObject)ment_obj_a.get(nat_code);
				}
				
			}
			
			
			// nat_code
			if(ment_obj != null ){
				if(ment_obj.has("lang_nat") == true)
				{
					lang_nat = ment_obj.getString("lang_nat");
				}
				if(ment_obj.has("voice_code") == true)
				{
					voice_code = ment_obj.getString("voice_code");
				}
			}

			
			
			// Required key; a missing "idAlarm" throws and ends this method without playing.
			String alarm_Sound = time_data.getString("idAlarm");
			
			
			alarm_sound_list.clear();
			
			String _node;
			

			String [] alarm_node = AlarmUtil.getVoiceList(context,"str_200_0002");
			if(alarm_node != null){
				
				for(int i=0;i<alarm_node.length;i++){
					String _str = alarm_node[i];
					AlarmUtil.l_log("AlarmActivity6::play_sound_list_before() " + "str=" + _str); 
					if(_str.equals("[s]") ){
						// Ids containing "CUS_" name custom recordings; ids containing "normal" or
						// "base" map to the generic alarm.mp3, and the rest to a clip named after
						// the id.
						if(alarm_Sound.contains("CUS_")){ 
							alarm_sound_list.add("CUS@"+lang_nat+"/"+voice_code+"/"+alarm_Sound+".mp3");
						} else {
							if(alarm_Sound.contains("normal") || alarm_Sound.contains("base") )
							{
								alarm_sound_list.add("mp3@"+path+"enter/choose_act"+"/"+"alarm.mp3");
							}
							else
							{
								alarm_sound_list.add("mp3@"+path+"enter/choose_act"+"/"+alarm_Sound+".mp3");
							}
						}
					} else if(_str.equals("[before_time]")){
						alarm_sound_list.add("mp3@"+path+"before_start"+"/"+before_time+"m.mp3");
					} 
					
					else {
							alarm_sound_list.add("mp3@"+path+_str);
					}
				}
			}
			else
			{
				

				if(alarm_Sound.contains("CUS_")){ 
					alarm_sound_list.add("CUS@"+lang_nat+"/"+voice_code+"/"+alarm_Sound+".mp3");
				} else {
					if(alarm_Sound.contains("normal") || alarm_Sound.contains("base") )
					{
						alarm_sound_list.add("mp3@"+path+"enter/choose_act"+"/"+"alarm.mp3");
					}
					else
					{
						alarm_sound_list.add("mp3@"+path+"enter/choose_act"+"/"+alarm_Sound+".mp3");
					}
				}
				
					alarm_sound_list.add("mp3@"+path+"before_start"+"/"+before_time+"m.mp3");
			}
			
			// The note sound from alarm_read_info always plays last when set.
			if(c_sound != null)
			{
				alarm_sound_list.add("CUS@"+c_sound);
			}
			
			String msg = "" ;

			
			if(ment_obj != null)
			{
				msg = ment_obj.getString("title");	
			}

			// The template's "[s]" is replaced by the entry title (empty when no entry exists) and
			// "[n]" by the minutes; for example "[s] in [n] min" with title "Meeting" and 10 gives
			// "Meeting in 10 min".
			_node = AlarmUtil.getStringValue(context,"str_200_0002");
			AlarmUtil.l_log("AlarmActivity6::play_sound_list_before() " + "title=" + msg + ",_node=" + _node); 
			
			msg = _node.replace("[s]", msg);
			msg = msg.replace("[n]", Integer.toString(before_time));
			
			c_title_view.setText(msg);
			
			
			AlarmUtil.l_log("AlarmActivity6::play_sound_list_before() " + "AlarmUtil.isHeadSet=" + AlarmUtil.isHeadSet); 
			
			// Zero volume routes playback to the music stream.
			if(volume <= 0.0f) alarm_speaker = 0;
			
			// Volume is raised for the chosen stream before the chain starts at index 0;
			// play_sound_list's completion path restores it.
			if(volume_flag == 1)
			{
				AlarmUtil.sound_volume_up_by_type(context,alarm_speaker, volume);
				
				sound_index = 0;
				play_sound_list();
				
			}
			else{
				if(vibrate_value == true)
					AlarmUtil.vibrate_play(context);
			} 
			

		} catch (JSONException e) {
			AlarmUtil.log_stack_trace(context,"AlarmActivity6::play_sound_list_before()" , e.getStackTrace() );
		}
	
	
	}

	
	// play_list_sound_data
	public void play_sound_list(){
		
		// Plays the entry at sound_index only. Its completion listener, or a load failure,
		// releases the player, advances the index and calls this method again until the list ends,
		// then resets the background music volume and restores the stream volume. An empty list or
		// an out-of-range index does nothing.
		AlarmUtil.l_log("AlarmActivity6::play_sound_list() start sound_index=" + sound_index); 

		
		String _str;
		int size = alarm_sound_list.size();
	
		if( size > 0 && (sound_index < size) && (sound_index > -1))
		{
			_str = alarm_sound_list.get(sound_index);
			
			AlarmUtil.l_log("AlarmActivity6::play_sound_list() "+ "_str=" + _str); 
	
			if(_str != null){
				
				// Only the text before and after the first "@" is used, so file paths must not
				// contain "@".
				String [] str_arry = _str.split("@");
				String str_type = str_arry[0];
				String filename = str_arry[1];
				
				AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() " + "type=" + str_type+",filename="+filename); 
	
				// Releasing any earlier player keeps only one MediaPlayer alive.
				if(list_Player != null)
				{
					list_Player.release();
					list_Player = null;
				}
				
				list_Player = new MediaPlayer();
				// The stream type is set before the data source and preparation, which MediaPlayer
				// requires.
				if(alarm_speaker == 1) list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
				else list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
				if(str_type.equals("CUS")) {
		
					
					try {
		
						// Custom files are read from the app's external Alarms/TimeMango folder,
						// and "mp3" entries from Documents/voice.
						String c_filename = this.getExternalFilesDir(Environment.DIRECTORY_ALARMS+"/TimeMango").toString()+"/"+filename ;
						
						list_Player.setDataSource(c_filename);
						
						list_Player.setLooping(false);
					} catch (IOException e) {
						AlarmUtil.log_stack_trace(_content,"AlarmActivity6::play_sound_list()" , e.getStackTrace() );
						
						list_Player.release();
						list_Player = null;
	
						
						// A missing file is skipped the same way a finished clip is: for example,
						// with size 3 a failure at index 2 moves to 3, ends the chain and restores
						// volumes.
						int c = alarm_sound_list.size();
						sound_index ++;
						
						AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() " + "onCompletion() size<index["+c+"<"+sound_index+"]" ); 
						
						if( c > sound_index )
						{
							play_sound_list();
						}
						else{
							
							AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() " + "onCompletion() end" ); 
							
							AlarmUtil.bgmVolnum(_content,1.0f);
							AlarmUtil.sound_volume_restore_by_type(_content,alarm_speaker);
						}
	
						return;
					}
					
				}
				else if(str_type.equals("mp3")) {
					
					String f1;
					
						try {
							f1 = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS+"/voice").toString()+"/"+filename ;
							
							list_Player.setDataSource(f1);
							
							list_Player.setLooping(false);
						} catch (Exception e) {
							AlarmUtil.log_stack_trace(_content,"AlarmActivity6::play_sound_list() file read errir:" , e.getStackTrace() );
	
							list_Player.release();
							list_Player = null;
	
							
							int c = alarm_sound_list.size();
							sound_index ++;
							
							AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() " + "onCompletion() size<index["+c+"<"+sound_index+"]" ); 
							
							if( c > sound_index )
							{
								play_sound_list();
							}
							else{
								AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() " + "onCompletion() end" ); 
								
								AlarmUtil.bgmVolnum(_content,1.0f);
								AlarmUtil.sound_volume_restore_by_type(_content,alarm_speaker);
							}
							return;
							
						}
					
				}
				
			}
			
            AlarmUtil.l_log("AlarmActivity6::play_sound_list() step 1");
			
			// prepareAsync returns at once; playback starts in onPrepared.
			list_Player.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer arg0) {
					AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() onPrepared()");
					// The field is checked because stop_sound and the completion path set it to
					// null.
					if(list_Player != null)
					{
						list_Player.start();
					}
					else
					{
						AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() onPrepared() mp is null");
					}
					// One short vibration accompanies each clip when vibration is on.
					if(vibrate == 1) AlarmUtil.one_vibrate(_content);

					AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() onPrepared() end");
				
				}
				});
            AlarmUtil.l_log("AlarmActivity6::play_sound_list() step 2");
			
            list_Player.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
	
						AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() " + "onCompletion() start"); 
						list_Player.release();
						list_Player = null;
	
						int c = alarm_sound_list.size();
						sound_index ++;
						AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() " + "onCompletion() size<index["+c+"<"+sound_index+"]" ); 
						// For example, size 2 with index 0 finishing moves to 1 and plays the
						// second clip; when index 1 finishes, 2 > 2 fails and the chain ends.
						if( c > sound_index )
						{
							play_sound_list();
						}
						else
						{
							AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() " + "onCompletion() end" ); 
							
							AlarmUtil.bgmVolnum(_content,1.0f);
							
							// Restored only when volume_flag is 1, matching where
							// play_sound_list_before_alarm raised it.
							if(volume_flag == 1) AlarmUtil.sound_volume_restore_by_type(_content,alarm_speaker);
						}
	
						AlarmUtil.file_log(_content,"AlarmActivity6::play_sound_list() " + "onCompletion() logic end" ); 
						
					}
	
				});

            list_Player.prepareAsync();
		}
		AlarmUtil.l_log("AlarmActivity6::play_sound_list() "+ "end");
	}
	  
	

	
	///////////////////
	///////
	public void run_sound(){
		
		// Loads the first t_o_id record and hands it, with before_time_value and c_sound, to
		// play_sound_list_before_alarm; a null record does nothing. It is called from the intro's
		// completeBGM or directly when audio is off.
		try
		{
			JSONObject c_data; // LIST_DATA
			
			JSONArray time_data_Arry = AlarmUtil.getAlarmData(this,t_o_id);
			
			if(time_data_Arry != null){
				
				c_data = (JSONObject)time_data_Arry.get(0);
				// sound_play
				
				AlarmUtil.l_log("AlarmActivity6::run_sound() before_time_value=" + before_time_value+",c_sound=" + c_sound);

				play_sound_list_before_alarm(_content,c_data, before_time_value, c_sound);
				
			}
		}catch(JSONException e) {
			AlarmUtil.log_stack_trace(_content,"AlarmActivity6::run_sound()" , e.getStackTrace() );
		}
	}
	

	public void onStart()
	{
		AlarmUtil.file_log(_content,"AlarmActivity6::onStart()");
		super.onStart();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		AlarmUtil.l_log("AlarmActivity6::onResume()" );
		
		// Everything below runs only for a newly loaded alarm: radio volume goes to 0, code 9 is
		// reported, other apps are stopped and playback starts.
		if(alarm_read_info() == true)
		{
			AlarmUtil.l_log("AlarmActivity6::onStart() " + "AlarmUtil.isHeadSet=" + AlarmUtil.isHeadSet); 

			AlarmUtil.radioVolnum(_content,0.0f);
			// gps time
			AlarmUtil.sendGPS(_content, t_id, 9, null);
			
			AlarmUtil.stopOtherApp(_content);
			alarm_run_start();
			
			// Returning true consumes every touch, so the button's own click handling never runs;
			// closing happens on ACTION_UP only.
			close_btn.setOnTouchListener(new View.OnTouchListener() {
									
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP){
							if(preview == 0) AlarmUtil.sendGPS(_content, t_id, 1, null);
							click_close();
						}
						return true;
					}
			});
			
			close_btn.setVisibility(View.VISIBLE);

		} // end of alarm_valid
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	protected void onStop(){
		super.onStop();
		AlarmUtil.file_log(_content,"AlarmActivity6::onStop()");
	}
	


	public void onRestart()
	{
		AlarmUtil.l_log("AlarmActivity6::onRestart()");
		super.onRestart();
	}
	

	@Override
	public void onDestroy() {
		AlarmUtil.file_log(_content,"AlarmActivity6::onDestroy()" );
		// Code 2 is reported on every destroy with the current t_id.
		AlarmUtil.sendGPS(_content, t_id, 2, null);
		
		// stop_alarm runs here only when the screen ends some other way than the close button or
		// the timeout, such as an error finish or the system destroying it.
		if(!isFinish)
		{
			stop_alarm();
		}
		notice_ad.remove_ad();
		super.onDestroy();
	}

	/**
	 * super is not called, so Back cannot dismiss the alarm; it ends only through the close
	 * button, the timeout or an error.
	 */
	@Override
	public void onBackPressed() { 
	    // back key is ignored while the alarm is showing
	}
	
}

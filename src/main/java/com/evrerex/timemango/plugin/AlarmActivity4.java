/*
 * Runs a full-screen alarm that walks the user through a checklist of belongings, passed in as a
 * JSON array extra, showing each item's icon and speaking its voice. onCreate builds one tappable
 * box per item. alarm_run_start and the MediaPlayer completion listeners then form a chain driven
 * by item_index: the jingle at -2, the title voice at -1, then items 0 to item_max-1, with the
 * whole pass repeated once after a 500 ms delayed post. Tapping a box or the large icon marks the
 * item in item_list, clears bRun so the automatic chain stops, and plays that item; once every
 * item is marked the close button appears. The close button, picking the last item through the
 * large icon, and the 60-second timeout each set isFinish and call stop_alarm; onDestroy calls it
 * only if none of them has. stop_alarm silences the alarm, plays the weather and air sound lists,
 * and ends in finish_code, which restores audio and closes the screen.
 */
package com.evrerex.timemango.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evsatix.timemango2.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity4 extends Activity {
	/**
	 * Set to this activity in onCreate and used as the Context by every helper call and listener.
	 */
	private Context _content = null;
	/**
	 * Package whose resources are looked up by name with getIdentifier in onCreate and in the item
	 * helpers.
	 */
	private String package_name="com.evsatix.timemango2";
	
	RelativeLayout c_weather_box;
	RelativeLayout c_icon_box;
	RelativeLayout c_image_box;
	RelativeLayout c_item_list;
	RelativeLayout c_item_list_box;
	
	ImageView weath_icon_image_left,weath_icon_image_right,c_icon_view,c_ani_view,sound_ani;
	TextView weath_icon_text_left,weath_icon_text_right,c_title_view,c_subject_view;
	Button close_btn;
	
	/**
	 * p_id and t_id are read from the intent extras; t_id selects the alarm record and is sent
	 * with every sendGPS report.
	 */
	int p_id = 0;
	int t_id = 0;
	
	TimerTask tt;
	
	
	MediaPlayer mediaPlayer=null;

	
	int alarm_type = 0;
	/**
	 * Guards the stop sequence: the close button, the timeout and the last large-icon pick set it
	 * before calling stop_alarm; it also blocks further large-icon picks and makes onDestroy skip
	 * its own stop.
	 */
	boolean isFinish = false;
	boolean bLastAlarm = false;
	
	/**
	 * Handler and Runnable for the 60-second timeout posted in onCreate; stop_sound removes the
	 * runnable so it cannot fire after a manual stop.
	 */
	Handler type_0_handler = null;
    Runnable myRunnable = null;
    
	
	private MusicIntentReceiver myReceiver;
	/**
	 * Number of times the title-plus-items pass may still be restarted after it runs out; it
	 * starts at 1, so the list is spoken twice in total.
	 */
	int type_1_count=1;
	
	/**
	 * Name, icon file and resolved voice path of the item currently shown, set by
	 * _setBelongingsItem; c_title_sound is the optional title voice taken from the alarm's ment
	 * data.
	 */
	String  c_icon,c_title,c_sound,c_title_sound;
	/**
	 * Parsed belongings_list extra; every per-item list below is indexed in the same order as this
	 * array.
	 */
	JSONArray c_data;
	JSONObject item_data, _l_time;
	
	/**
	 * Per-item pick flags: 0 until the item is tapped or chosen through the large icon, then 1,
	 * which makes later taps on it do nothing.
	 */
	ArrayList<Integer> item_list = new ArrayList<Integer>();
	/**
	 * Icon views, round backgrounds and hidden animated backgrounds of the item boxes, filled by
	 * create_belongin in item order so one index selects all three.
	 */
	ArrayList<ImageView> item_image_list = new ArrayList<ImageView>();
	ArrayList<ImageView> item_back_list = new ArrayList<ImageView>();
	ArrayList<ImageView> item_back_ani_list = new ArrayList<ImageView>();
	/**
	 * Item boxes in creation order, read by re_position_item to move them after a configuration
	 * change.
	 */
	ArrayList<RelativeLayout> item_box_list = new ArrayList<RelativeLayout>();
	
	/**
	 * Drives the spoken sequence: -2 plays the jingle, -1 the title voice, and 0 to item_max-1 the
	 * items; the completion listeners advance it by one.
	 */
	int item_index = 0;
	/**
	 * Set to -2 in onCreate when there is at least one item, and copied into item_index only when
	 * volume_flag is 1.
	 */
	int start_item_index = 0;
	int item_max = 0;
	
	String m_folder;
	
	/**
	 * Counts picks; reaching item_max reveals the close button and hides the item list.
	 */
	int click_count = 0;
	private AnimationDrawable frameAnimation;
	
	/**
	 * Intent extras: volume is passed to sound_volume_up_by_type; volume_flag 1 selects the spoken
	 * sequence and any other value the vibrate-led path in alarm_run_start; vibrate 1 turns
	 * vibrate_value on.
	 */
	float volume = 0;
	int vibrate = 0;
	int volume_flag = 1;
	boolean vibrate_value = false;
	/**
	 * Stays true while the automatic sequence may advance; a pick sets it false so the completion
	 * listeners stop moving to the next item.
	 */
	boolean bRun = true;
	/**
	 * stop_alarm runs its body only while this is false.
	 */
	boolean bCloseClick = false;
	
	/**
	 * Value 1 routes playback to the alarm stream and any other value to the music stream; read
	 * from AlarmUtil.getAlarmSound in onCreate.
	 */
	int alarm_speaker = 1;
	
	/**
	 * Handler and Runnable of the pending 500 ms restart of the sequence; stop_alarm removes it so
	 * the list cannot resume after stopping.
	 */
	Handler play_list_handler = null;
    Runnable playListRunnable = null;
    
    
    /**
     * Silences everything the alarm may be doing: cancels tt if set, drops the pending timeout,
     * releases the current player and stops vibration. It does not touch the restart runnable,
     * which stop_alarm removes itself.
     */
    public void stop_sound() {
		AlarmUtil.l_log("stop_sound()");
		
		if(tt != null) {
			tt.cancel();
		}
		
		
		if(type_0_handler != null && myRunnable != null) {
			type_0_handler.removeCallbacks(myRunnable);
		}
		
		
		// Nulling after release lets play_sound and the listeners see that no player is live.
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
				
		
		AlarmUtil.vibrate_stop(_content);
	}
    
    /**
     * Last step of the stop paths, reached from the completion callbacks. It calls the
     * counterparts of onCreate's audio calls: it restores the volume for alarm_speaker, sets
     * radioVolnum back to 1.0 after onCreate's 0.0, and calls abandonOtherApp after stopOtherApp.
     * It then starts MainActivity in a new task when checkMainActivity returns false, and finishes
     * this screen.
     */
    public void finish_code()
    {
    	 AlarmUtil.sound_volume_restore_by_type(_content,alarm_speaker);
		 AlarmUtil.radioVolnum(_content, 1.0f);
		 AlarmUtil.abandonOtherApp(_content);
		 if(!AlarmUtil.checkMainActivity(_content, "com.evsatix.timemango2.MainActivity"))
		 {
		 	 Intent intent = new Intent(_content, MainActivity.class);
      		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     		 _content.startActivity(intent);
		 }		 		 
		 finish();
    }
    
    /**
     * Ends the ringing phase and starts the closing voice phase; callers check isFinish first. It
     * hides the close button and the item list, removes the pending restart, stops sound and shows
     * the speaking animation. It then plays either the weather list or, without fine location
     * permission, a single voice file from m_folder. Both routes end in
     * call_back.completePlayList, which plays the air list when Weather.bReadAir is set and
     * otherwise calls finish_code.
     */
    public void stop_alarm()
	{
		if(bCloseClick == false)
		{
			close_btn.setVisibility(View.GONE);
			bCloseClick = false;
			
			AlarmUtil.file_log(_content,"AlarmActivity4::stop_alarm()");
			
			// Removing the 500 ms restart here keeps alarm_run_start from restarting the item
			// voices after the stop.
			if(play_list_handler != null && playListRunnable != null)
			{
				play_list_handler.removeCallbacks(playListRunnable);
			}
			
			// stop_sound also removes the 60-second timeout, so a touch stop is not followed by a
			// second stop from the timer, whose runnable does not check isFinish.
			stop_sound();
			
			sound_ani.setVisibility(View.VISIBLE);
			c_item_list_box.setVisibility(View.GONE);
			
			AlarmUtilCallback call_back = new AlarmUtilCallback() {
				public void completePlayList() {
					AlarmUtil.l_log("AlarmActivity4::stop_alarm() call_back completeBGM()");
					
					if(Weather.bReadAir) {
						play_air_sound();
					}
					else {
						finish_code();
					}
				}
				
				public void completeBGM() {
				}
				public void error() {
				}
				public void startBGM() {
				}
			};
			
			// The weather box is filled only when fine location permission is granted; otherwise
			// it stays hidden as set in onCreate.
			if (ContextCompat.checkSelfPermission(_content, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				setWeatherInfo();
				// A false return means no weather list was started, so the callback is called
				// directly to continue with the air list or finish.
				if(!AlarmUtil.playWeatherSoundList(_content, this.alarm_speaker, call_back))
				{
					AlarmUtil.l_log("AlarmActivity4::setWeatherInfo end");
		    		call_back.completePlayList();
				}
				
			} else {
				
				//날씨 없음 설정 안보이기, 음성으로 날리기
				AlarmUtil.l_log("AlarmActivity4::stop_alarm() str_20_0272 play");
				play_sound(_content, m_folder+"str/str_20_0272.mp3", call_back);
				
				
			}
			
			

		}
	}
    
    /**
     * Reached from stop_alarm's callback only when Weather.bReadAir is set; its own callback ends
     * the screen through finish_code.
     */
    void play_air_sound()
	{
    	AlarmUtilCallback call_back = new AlarmUtilCallback() {
			public void completePlayList() {
				AlarmUtil.l_log("AlarmActivity0::play_air_sound() call_back completeBGM()");
				finish_code();
			}
			
			public void completeBGM() {
			}
			public void error() {
			}
			public void startBGM() {
			}
		};
		
		
		// The screen is closed only from the callback, after the air list finishes or when none
		// can be played.
		if(!AlarmUtil.playAirSoundList(_content, this.alarm_speaker, call_back))
		{
			AlarmUtil.l_log("AlarmActivity0::playAirSoundList end");
			call_back.completePlayList();

		}
	}
    
    
  
	/**
	 * Runs the speaking animation only while the window has focus. An AnimationDrawable cannot be
	 * started in onCreate before the window is attached, so frameAnimation actually begins here,
	 * even though its view stays hidden until stop_alarm.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            if(frameAnimation != null) {
                frameAnimation.start();
            }
        }else{
            if(frameAnimation != null) {
                frameAnimation.stop();
            }
        }
    }	
	
	/**
	 * Sets up the lock-screen window and binds views by resource name. It then parses the intent
	 * extras into item boxes and the voice folder, raises the volume and schedules the 60-second
	 * timeout before alarm_run_start begins playback.
	 */
	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		
		isFinish = false;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		// These flags let the alarm appear over the lock screen, dismiss the keyguard, turn the
		// screen on and keep it on while ringing.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		_content = this;
		
		int view_id = 0,circle_id = 0;
		
		AlarmUtil.file_log(this,"AlarmActivity4::onCreate()  start");
		
		type_1_count = 1;
		bLastAlarm = false;
		
		// Layout, view ids and animations are looked up by name in package_name; a missing name
		// yields 0, which setContentView and findViewById cannot use.
		view_id = getResources().getIdentifier("activity_alarm4", "layout", this.package_name);
		int c_icon_view_id = getResources().getIdentifier("belonging_icon_image", "id", this.package_name);
		int c_title_view_id = getResources().getIdentifier("belonging_icon_txt", "id", this.package_name);
		int c_subject_view_id = getResources().getIdentifier("belongings_title", "id", this.package_name);
		int c_ani_view_id = getResources().getIdentifier("be_ani_imageView", "id", this.package_name);
		int c_icon_box_id = getResources().getIdentifier("c_icon_box", "id", this.package_name);
		int c_image_box_id = getResources().getIdentifier("RelativeLayoutIcon", "id", this.package_name);
		
		int c_item_list_id = getResources().getIdentifier("RelativeLayoutItemList", "id", this.package_name);
		int c_item_list_box_id = getResources().getIdentifier("RelativeLayoutItemListBox", "id", this.package_name);
		int close_btn_id = getResources().getIdentifier("be_close_btn", "id", this.package_name);
		getResources().getIdentifier("adView", "id", this.package_name);
		int c_sound_ani_id= getResources().getIdentifier("id_sound_ani", "id", this.package_name);
		
		
		
		circle_id = getResources().getIdentifier("circle3", "drawable", this.package_name);
		
		int weath_icon_image_left_id = getResources().getIdentifier("weath_icon_image_left", "id", this.package_name);
		int weath_icon_text_left_id = getResources().getIdentifier("weath_icon_text_left", "id", this.package_name);
		int weath_icon_image_right_id = getResources().getIdentifier("weath_icon_image_right", "id", this.package_name);
		int weath_icon_text_right_id = getResources().getIdentifier("weath_icon_text_right", "id", this.package_name);
		int weath_box_id = getResources().getIdentifier("RelativeLayoutWeather", "id", this.package_name);
		
		
		AlarmUtil.l_log("AlarmActivity4::onCreate view_id="+view_id);
		AlarmUtil.l_log("AlarmActivity4::onCreate()  circle_id="+circle_id);
		
		
		setContentView(view_id);
		
		// Headset state is cached in AlarmUtil.isHeadSet before any sound is played.
		AlarmUtil.isHeadSet = AlarmUtil.headsetCheck(this);
		
		AlarmUtil.l_log("onCreate step 2");
		c_subject_view = (TextView) findViewById(c_subject_view_id);
		c_title_view = (TextView) findViewById(c_title_view_id);
		c_icon_view = (ImageView) findViewById(c_icon_view_id);
		c_ani_view = (ImageView) findViewById(c_ani_view_id);
		
		close_btn = (Button) findViewById(close_btn_id);
		c_item_list = (RelativeLayout) findViewById(c_item_list_id);
		c_item_list_box = (RelativeLayout) findViewById(c_item_list_box_id);
		
		c_icon_box = (RelativeLayout) findViewById(c_icon_box_id);
		weath_icon_image_left = (ImageView)findViewById(weath_icon_image_left_id);
		weath_icon_text_left = (TextView)findViewById(weath_icon_text_left_id);
		weath_icon_image_right = (ImageView)findViewById(weath_icon_image_right_id);
		weath_icon_text_right = (TextView)findViewById(weath_icon_text_right_id);
		
		c_weather_box = (RelativeLayout) findViewById(weath_box_id);
		c_image_box = (RelativeLayout) findViewById(c_image_box_id);
		
		ImageView bgView = (ImageView) findViewById(circle_id);
		
		sound_ani = (ImageView) findViewById(c_sound_ani_id);
		
		
		int back_id = getResources().getIdentifier("back_move", "layout", this.package_name);
		Animation anim_front = AnimationUtils.loadAnimation(getApplicationContext(), back_id);
		c_ani_view.setAnimation(anim_front);
		
	
		// The sound animation drawable is attached now, but it is started in onWindowFocusChanged
		// and shown only by stop_alarm.
		int ment_sound_ani_id = getResources().getIdentifier("ment_sound_ani", "layout", this.package_name);
		sound_ani.setBackgroundResource(ment_sound_ani_id);
		frameAnimation = (AnimationDrawable) sound_ani.getBackground();
		
		
		sound_ani.setVisibility(View.GONE);
		
		
		// The weather box stays hidden unless setWeatherInfo finds weather data at stop time.
		c_weather_box.setVisibility(View.GONE);

		
		alarm_speaker = AlarmUtil.getAlarmSound(_content);
		
		AlarmUtil.l_log("AlarmActivity4::onCreate step 2");
		
		// Reacts on ACTION_UP only and consumes every touch; isFinish makes repeated taps run the
		// stop once. sendGPS is called with code 1 here, 0 from the timeout and 2 from onDestroy.
		close_btn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_UP) {
					AlarmUtil.l_log("AlarmActivity4:: close_btn click alarm_type="+alarm_type);
					
					if(isFinish == false)
					{
						isFinish = true;
						
						AlarmUtil.file_log(_content,"AlarmActivity4:: alarm out by touch");			
						AlarmUtil.sendGPS(_content, t_id, 1, null);										//alarm stop 
					
						stop_alarm();
					}
					
				}
				return true;
			}
		});		
		
		
		// Hidden until every item is picked, or shown at once when the list is empty.
		close_btn.setVisibility(View.GONE);	
		
		// Tapping the large icon picks the next unpicked item in list order; taps are ignored once
		// the stop sequence has begun.
		c_icon_box.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent me) {
		        if (me.getAction() == MotionEvent.ACTION_UP) {
		            if(isFinish == false)
					{
		            	next_belongings();
					}
		            
		            return true;
		        }
		        return true;
		    }
		});
		


		AssetManager assetManager = this.getResources().getAssets();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    try {
		    	
		        // Each extra is read through toString, so string and numeric values are both
		        // accepted. Missing extras leave the field defaults: volume 0, volume_flag 1,
		        // vibration off.
		        if(extras.get("volume") != null) {
		        	volume = Float.valueOf(extras.get("volume").toString());
		        }
		        
		        if(extras.get("volume_flag") != null) {
		        	volume_flag = Integer.valueOf(extras.get("volume_flag").toString());
		        }
		        
		        vibrate_value = false;
		        if(extras.get("vibrate") != null) {
		        	vibrate = Integer.valueOf(extras.get("vibrate").toString());
		        	if(vibrate == 1) vibrate_value = true;
		        }
		        
		        // Everything below, including t_id, p_id, m_folder and c_title_sound, is read only
		        // when belongings_list is present; otherwise those keep 0 and null.
		        if(extras.get("belongings_list") != null) {
		        	String jsonData = extras.get("belongings_list").toString();
		        	
		        	c_data = new JSONArray(jsonData);
		        	
		        	item_max = c_data.length();
		        	
		        	AlarmUtil.file_log(_content,"AlarmActivity4:: item_max="+item_max+",c_data="+c_data.toString());
		        	
		    		// A start index of -2 makes the spoken sequence begin with the jingle.
		    		if(item_max > 0) {
		    			start_item_index = -2;
		    			
			    		int x = 0, y = 0, item_w=50, item_h=50;

			    		DisplayMetrics metrics = getResources().getDisplayMetrics();
			    		
			    		
			    		
			    		int screen_width = metrics.widthPixels;
			    		int screen_height = metrics.heightPixels;
			    		
			    		
			            // Sizes are in dp scaled by density: 50 dp icons on a 60 dp pitch, with a
			            // 5 dp default left edge.
			            float scale = metrics.density;
			            x = (int)(5*scale);
			            item_w = (int)(50*scale);
			            item_h = (int)(50*scale);
			            
			            int margin = (int)(60*scale);
			            
			            // The start x centres the first row. One item is centred alone; 2 to 4
			            // items centre the whole row; 5 to 10 centre a five-item row; more than 10
			            // keep the 5 dp edge. E.g. density 2, width 1080 and 3 items: icon 100,
			            // margin 120, x = (1080 - (2*120 + 100)) / 2 = 370, giving boxes at 370,
			            // 490 and 610.
			            if(item_max == 1) {
			            	x = (screen_width - item_w) / 2;
			            }
			            else if(item_max < 5) {
			            	x = (screen_width - ((item_max-1)*margin+item_w)) / 2;
			            }
			            else if(item_max > 4 && item_max < 11) {
			            	x = (screen_width - ((4*margin)+item_w)) / 2;
			            }
			            
			            // x where each new row starts
			            int start_x = x;
			            
		                AlarmUtil.l_log("AlarmActivity4:: scale="+scale);
		                AlarmUtil.l_log("AlarmActivity4:: screen_width="+screen_width+",screen_height="+screen_height);
		                
		                JSONObject jsonobject;
    		    		String _icon;
			    		// Up to 10 items fill rows of five from left to right, wrapping to start_x
			    		// 60 dp lower. Above 10, they fill columns of two from top to bottom,
			    		// moving 60 dp right every second item. E.g. 7 items at density 2 and
			    		// width 1080: x starts at (1080 - 580) / 2 = 250, and item 5 wraps to
			    		// (250, 120).
			    		for (int i = 0; i < item_max; i++) {
			    			
			    			if(item_max > 10) {
			    				if(i>0 && (i%2)==0 ) {
			    					x += (int)(60*scale);
			    					y = 0;
			    				}
			    			}
			    			else {
			    				if(i>0 && (i%5)==0 ) {
			    					y += (int)(60*scale);
			    					x = start_x;
			    				}
			    			}

				    		// An item's icon file comes from image when present, else from icon;
				    		// the same choice is repeated wherever an item's icon is loaded.
				    		jsonobject = (JSONObject) c_data.get(i);
				    		if(jsonobject.has("image")) {
				    			_icon = jsonobject.getString("image");
				    		}
				    		else {
				    			_icon = jsonobject.getString("icon");
				    		}	  
				    		
				    		
				    		AlarmUtil.l_log("AlarmActivity4:: "+i+":xy="+x+","+y+",_icon="+_icon);	
						    
				    		// Box ids are i+1, which the click handler turns back into the list
				    		// index.
				    		create_belongin(item_w, item_h, item_w, item_h, x, y, i+1, _icon);
						    // One pick flag per item, all starting at 0.
						    item_list.add(Integer.valueOf(0));
						    
						    
						    if(item_max > 10) {
						    	y += (int)(60*scale);
						    }
						    else {
						    	x += (int)(60*scale);
						    }
						   
			    		}
			    		
			    	}
		    		else {
    					// With no items the list is hidden and the close button is shown at once.
    					c_item_list_box.setVisibility(View.GONE);
    					close_btn.setVisibility(View.VISIBLE);
    				}
		    		
	        		
	        		if(extras.get("t_id") != null) {
	        			t_id = Integer.parseInt(extras.get("t_id").toString());
	        		}
		        
		        
			        if(extras.get("p_id") != null) {
	        			p_id = Integer.parseInt(extras.get("p_id").toString());
	        		}
			        
			        
			        // The local c_data here is the alarm record from getAlarmData, shadowing the
			        // field array. m_folder becomes lang_nat/voice_code/ and prefixes the voice
			        // paths played later.
			        JSONArray time_item = AlarmUtil.getAlarmData(this, t_id);
					
					JSONObject c_data = (JSONObject) time_item.get(0);

					String lang_nat = c_data.getString("lang_nat");
					String voice_code = c_data.getString("voice_code");
					m_folder = lang_nat+"/"+voice_code+"/";
					
					
					// Air data is requested only when lang_nat contains KR or kr; otherwise
					// Weather.bReadAir is cleared so stop_alarm's callback goes straight to
					// finish_code.
					if(lang_nat.contains("KR") || lang_nat.contains("kr")) {
						AlarmUtil.getAirRequest(_content);
					}
					else {
						Weather.bReadAir = false;
					}
					
					
					AlarmUtil.l_log("AlarmActivity4:: m_folder="+m_folder);
					
					String nobel_id = lang_nat + "_"+ voice_code;
					JSONObject _l_tmp = (JSONObject) c_data.get("ment_data");
					JSONObject _ment = (JSONObject) _l_tmp.get(nobel_id);
					
					// The alarm note's <br> tags become line breaks, and the text is shown only
					// when the g_natived_view_ad setting reads true.
					String alarm_note = _ment.getString("alarm_note");
					alarm_note = alarm_note.replace("<br>","\r\n");
					if(Boolean.valueOf(AlarmUtil.readSetting(_content,"g_natived_view_ad")) == true)
					{
						c_subject_view.setText(alarm_note);
					}
					
					
					// Without a sound entry c_title_sound is null, and the title step plays the
					// default ment file instead.
					if(_ment.has("sound")) {
						c_title_sound = _ment.getString("sound");
					}
					else {
						c_title_sound = null;
					}
		        }
		        
	        } catch(JSONException e) {
		        // Any parse or lookup failure is logged and the rest of the extras block is
		        // skipped, leaving later fields at their defaults.
		        AlarmUtil.log_stack_trace(_content,"AlarmActivity4::onCreate()",e.getStackTrace());
			} catch(Exception e) {
				AlarmUtil.log_stack_trace(_content,"AlarmActivity4::onCreate()",e.getStackTrace());
		    }
		}
		

		AlarmUtil.l_log("AlarmActivity4::onCreate item_max="+item_max+",volume="+volume);
		
		// Set to 0.0 for the duration of the alarm; finish_code sets it back to 1.0.
		AlarmUtil.radioVolnum(_content, 0.0f);
		
		if(item_max > 0) {
			// The first item is shown without sound so the large icon is filled before any voice
			// plays.
			_setBelongingsItem(item_index, false);
			
			if(volume_flag == 1) {
				AlarmUtil.sound_volume_up_by_type(_content,this.alarm_speaker,volume);
				// playback starts with the jingle (-2), then the title voice (-1)
				item_index = start_item_index;
			}
		}
		
		type_0_handler  = new Handler();
        
        myRunnable = new Runnable() {
        	public void run() {
        		AlarmUtil.file_log(_content,"AlarmActivity4::alarm time out");
        		AlarmUtil.sendGPS(_content, t_id, 0, null);										//alarm stop 	
        		isFinish = true;
        		stop_alarm();
        	}
        };

        // After 60 seconds without a stop the alarm stops itself; the runnable relies on
        // stop_sound having removed it when another path stopped first.
        type_0_handler.postDelayed(myRunnable , 60*1000);
		
		// The weather request is issued at start, well before stop_alarm reads Weather in
		// setWeatherInfo.
		AlarmUtil.getWeatherRequest(_content);
		
		AlarmUtil.sendGPS(_content, t_id, 9, null);
		
		AlarmUtil.stopOtherApp(_content);
		
		// Starts playback for the current item_index, which is -2 when volume_flag is 1 and there
		// are items.
		alarm_run_start();
		
		AlarmUtil.file_log(_content,"AlarmActivity4::onCreate end");
	}
	
	/**
	 * Moves the existing item boxes to positions recomputed from the current display metrics,
	 * using the same centring and row or column rules as onCreate. Only the margins change; boxes
	 * and sizes are reused, and item_box_list must hold item_max boxes.
	 */
	void re_position_item()
	{
		AlarmUtil.l_log("AlarmActivity4::re_position_item() start");
		int x = 0, y = 0, item_w=50;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		
		
		int screen_width = metrics.widthPixels;
		int screen_height = metrics.heightPixels;
		
		
        float scale = metrics.density;
        x = (int)(5*scale);
        item_w = (int)(50*scale);
        
        int margin = (int)(60*scale);
        
        if(item_max == 1) {
        	x = (screen_width - item_w) / 2;
        }
        else if(item_max < 5) {
        	x = (screen_width - ((item_max-1)*margin+item_w)) / 2;
        }
        else if(item_max > 4 && item_max < 11) {
        	x = (screen_width - ((4*margin)+item_w)) / 2;
        }
        
        // x where each new row starts
        int start_x = x;
        
        AlarmUtil.l_log("AlarmActivity4::re_position_item() item_max="+item_max);
        AlarmUtil.l_log("AlarmActivity4::re_position_item() scale="+scale);
        AlarmUtil.l_log("AlarmActivity4::re_position_item() screen_width="+screen_width+",screen_height="+screen_height);
        
		for (int i = 0; i < item_max; i++) {
			if(item_max > 10) {
				if(i>0 && (i%2)==0 ) {
					x += (int)(60*scale);
					y = 0;
				}
			}
			else {
				if(i>0 && (i%5)==0 ) {
					y += (int)(60*scale);
					x = start_x;
				}
			}

			AlarmUtil.l_log("AlarmActivity4::re_position_item() get item id="+(i+1));
			
			RelativeLayout rb = item_box_list.get(i);	
			AlarmUtil.l_log("AlarmActivity4::re_position_item() get item xy="+x+","+y);
			
			// Edits the box's existing params and reassigns them so a new layout pass is
			// requested.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rb.getLayoutParams();
	        params.setMargins(x, y, 0, 0);
	        
	        rb.setLayoutParams(params);
	        
	        AlarmUtil.l_log("AlarmActivity4::re_position_item() set item pos");
	        
			
		    if(item_max > 10) {
		    	y += (int)(60*scale);
		    }
		    else {
		    	x += (int)(60*scale);
		    }
		   
		}
		
		AlarmUtil.l_log("AlarmActivity4::re_position_item() end");
	}
	
	/**
	 * Fills the weather box with the current icon and temperatures from Weather and shows it in
	 * place of the item image box; an icon number below 0 means no data and leaves the box hidden.
	 * The unit suffix is f when the temp_name setting equals F in any case, otherwise c, so 21
	 * shows as 21c. An asset or setting failure is logged, and because visibility is set last, the
	 * box stays hidden.
	 */
	void setWeatherInfo()
	{
		try {
					
			
			int icon_num = Weather.getWeatherIcon();
			int _temp = Weather.getWeatherTemperature();
			int _r_temp = Weather.getWeatherRealTemperature();
			String temp_flag = "c";
			if(AlarmUtil.readSetting(_content,"temp_name").equalsIgnoreCase("F")) {
				temp_flag = "f";
			}
			
			AlarmUtil.l_log("AlarmActivity4::setWeatherInfo icon_num="+icon_num);
			AlarmUtil.l_log("AlarmActivity4::setWeatherInfo temperature="+_temp);
			AlarmUtil.l_log("AlarmActivity4::setWeatherInfo r_temperature="+_r_temp);
			
			
			
			AssetManager assetManager = this.getResources().getAssets();
	
			
			Bitmap bg_bitmap;
			InputStream bg_ims = null;
			
			if(icon_num > -1) {
				
				bg_ims = assetManager.open("www/img/weather/yellow/"+icon_num+"-s.png", AssetManager.ACCESS_BUFFER);
				bg_bitmap = BitmapFactory.decodeStream(bg_ims);
				bg_ims.close();
				weath_icon_image_left.setImageBitmap(bg_bitmap);
				weath_icon_text_left.setText(Integer.toString(_temp)+temp_flag);
				
				bg_ims = assetManager.open("www/img/weather/blue/per_thermometer_icon.png", AssetManager.ACCESS_BUFFER);
				bg_bitmap = BitmapFactory.decodeStream(bg_ims); 
				bg_ims.close();
				weath_icon_image_right.setImageBitmap(bg_bitmap);
				weath_icon_text_right.setText(Integer.toString(_r_temp)+temp_flag);
				
				c_weather_box.setVisibility(View.VISIBLE);
				c_image_box.setVisibility(View.GONE);
				
				
				AlarmUtil.l_log("AlarmActivity4::setWeatherInfo end");
			}
			else {
				AlarmUtil.file_log(_content,"AlarmActivity4::setWeatherInfo() no weather data");
			}

		} catch(Exception e) {
			AlarmUtil.file_log(_content,"AlarmActivity4::setWeatherInfo() bg_bitmap load fail");
		}	
	}
	
	/**
	 * Builds one item box at (x, y), stacking a scaled grey round background, a hidden animated
	 * background and the grey icon, all centred, and adds it to c_item_list. Its click handler
	 * turns the box yellow, starts the animation, stops the automatic sequence and plays the
	 * item's voice; the item_list flag makes each item count once. An asset failure is logged and
	 * the box is not added to the screen.
	 */
	void create_belongin(int width, int height, int icon_w, int icon_h, int x, int y, int id, String _icon)
	{
		
		try {
			RelativeLayout rl = new RelativeLayout(_content);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.setMargins(x, y, 0, 0);
            rl.setLayoutParams(params);
			
			rl.setId(id);
			
			
			Bitmap bg_bitmap;
			
			InputStream bg_ims = null;
			
			AssetManager assetManager = this.getResources().getAssets();
			
			bg_ims = assetManager.open("www/img/belongings/gray_round_icon.png", AssetManager.ACCESS_BUFFER);
			InputStream g_icon_ims = assetManager.open("www/img/icon/gray/"+_icon, AssetManager.ACCESS_BUFFER);
			
			bg_bitmap = BitmapFactory.decodeStream(bg_ims);
			
				
			bg_bitmap = Bitmap.createScaledBitmap(bg_bitmap, icon_w, icon_h, true);
			bg_ims.close();
			ImageView bg_image = new ImageView(_content);
			bg_image.setImageBitmap(bg_bitmap);
			RelativeLayout.LayoutParams bg_params = new RelativeLayout.LayoutParams(icon_w, icon_h);
			bg_params.addRule(RelativeLayout.CENTER_IN_PARENT);
            bg_image.setLayoutParams(bg_params);
			
			rl.addView(bg_image);
			
			// animated background, shown once the item is picked
			int belongins_ani_id = getResources().getIdentifier("belogings_ani", "layout", this.package_name);
			ImageView bg_ani_image = new ImageView(_content);
			RelativeLayout.LayoutParams bg_ani_params = new RelativeLayout.LayoutParams(icon_w, icon_h);
			bg_ani_params.addRule(RelativeLayout.CENTER_IN_PARENT);
			bg_ani_image.setLayoutParams(bg_ani_params);
			bg_ani_image.setBackgroundResource(belongins_ani_id);
			bg_ani_image.setVisibility(View.GONE);
			rl.addView(bg_ani_image);
			
			Bitmap g_icon_bitmap = BitmapFactory.decodeStream(g_icon_ims);
			g_icon_ims.close();
			g_icon_bitmap = Bitmap.createScaledBitmap(g_icon_bitmap, icon_w, icon_h, true);
			ImageView g_icon_image = new ImageView(_content);
			g_icon_image.setImageBitmap(g_icon_bitmap);
			
			item_back_list.add(bg_image);
			item_image_list.add(g_icon_image);
			item_back_ani_list.add(bg_ani_image);
			
			RelativeLayout.LayoutParams g_params = new RelativeLayout.LayoutParams(icon_w, icon_h);
			g_params.addRule(RelativeLayout.CENTER_IN_PARENT);
			g_icon_image.setLayoutParams(g_params);
			
			rl.addView(g_icon_image);
			
			rl.setOnClickListener(new View.OnClickListener(){
		         public void onClick(View view)
		         {
		        	 // Subtracting 1 from the id recovers the list index, e.g. the fourth box has
		        	 // id 4 and index 3.
		        	 int item_id = ((RelativeLayout)view).getId();
		        	 item_id -= 1;
		        	 int tmp = item_list.get(item_id);
		        	 
		        	 AlarmUtil.l_log("AlarmActivity4::create_belongin() click belongins _id="+item_id+",tmp="+tmp);
		        	 
		        	 
		        	 // Only unpicked items react; a second tap on the same box changes nothing.
		        	 if(tmp == 0) {
		        		 AssetManager assetManager = getResources().getAssets();
	
				    		 Bitmap bg_bitmap = null;;
				    		 JSONObject jsonobject;
				    		 String icon;
				    		 InputStream bg_ims = null;
				    		 try {
				    			 jsonobject = (JSONObject) c_data.get(item_id);
				    			 
				    			 if(jsonobject.has("image")) {
					    			 icon = jsonobject.getString("image");
								 }
					    		 else {
					    			 icon = jsonobject.getString("icon");
					    		 }							    		 
							     
							     AlarmUtil.l_log("AlarmActivity4::create_belongin() click belongins _icon="+icon);
							     bg_ims = assetManager.open("www/img/icon/yellow/"+icon, AssetManager.ACCESS_BUFFER);
					    		 
					    		 bg_bitmap = BitmapFactory.decodeStream(bg_ims);
					    		 bg_ims.close();
					    		 bg_bitmap = Bitmap.createScaledBitmap(bg_bitmap, icon_w, icon_h, true);
								 item_image_list.get(item_id).setImageBitmap(bg_bitmap);
								 
								 
								 bg_ims = assetManager.open("www/img/belongings/yellow_round_icon.png", AssetManager.ACCESS_BUFFER);
								 bg_bitmap = BitmapFactory.decodeStream(bg_ims);
								 bg_ims.close();
								 bg_bitmap = Bitmap.createScaledBitmap(bg_bitmap, icon_w, icon_h, true);
								 item_back_list.get(item_id).setImageBitmap(bg_bitmap);
								 
								 ImageView ani_image = item_back_ani_list.get(item_id); 
								 ani_image.setVisibility(View.VISIBLE);
								 AnimationDrawable frameAnimation = (AnimationDrawable) ani_image.getBackground();
								 frameAnimation.start();
								 
								 // Clearing bRun stops the completion listeners from advancing, so
								 // this item's voice is the last automatic step.
								 bRun = false;
				    			 _setBelongingsItem(item_id,true);
							} catch(JSONException e) {
								AlarmUtil.log_stack_trace(_content,"AlarmActivity4::create_belongin()",e.getStackTrace());
							} catch(Exception e) {
								AlarmUtil.log_stack_trace(_content,"AlarmActivity4::create_belongin()",e.getStackTrace());
							}
							
				    		// Counted and flagged even when the loading above failed, so the close
				    		// button still appears after every box has been tapped. Unlike
				    		// click_belongings, this path does not start the stop sequence.
				    		click_count++;
				    		
							if(click_count >= item_max) {
								close_btn.setVisibility(View.VISIBLE);
								c_item_list_box.setVisibility(View.GONE);
							}
							
							item_list.set(item_id, 1);
		        	 }
		         }
		    });
			
			item_box_list.add(rl);
			
			c_item_list.addView(rl);

		} catch(Exception e) {
			AlarmUtil.file_log(_content,"AlarmActivity4::create_belongin() bg_bitmap load fail");
		}
	}
	
	/**
	 * Performs the same pick as a box tap, triggered from the large icon through next_belongings:
	 * it highlights item_id, plays its voice and marks it. When this pick completes the list, it
	 * also starts the stop sequence with code 1.
	 */
	void click_belongings(int item_id)
	{
    	 DisplayMetrics outMetrics = getResources().getDisplayMetrics();
    		
    	 int screen_width = outMetrics.widthPixels;
    	 int screen_height = outMetrics.heightPixels;
    	 
    	 float density = outMetrics.density;
    	 // The icon size is recomputed as 50 dp because create_belongin does not keep its sizes.
    	 int icon_w = (int)(50*density);
    	 
    	 
		AssetManager assetManager = getResources().getAssets();

		 
		 Bitmap bg_bitmap = null;
		 JSONObject jsonobject;
		 String icon;
		 InputStream bg_ims = null;
		 try {
			 jsonobject = (JSONObject) c_data.get(item_id);
			 
			 if(jsonobject.has("image")) {
				 icon = jsonobject.getString("image");
			 }
			 else {
				 icon = jsonobject.getString("icon");
			 }	
		     bg_ims = assetManager.open("www/img/icon/yellow/"+icon, AssetManager.ACCESS_BUFFER);
		     	    		 
    		 bg_bitmap = BitmapFactory.decodeStream(bg_ims);
    		 bg_ims.close();
    		 bg_bitmap = Bitmap.createScaledBitmap(bg_bitmap, icon_w, icon_w, true);
			 item_image_list.get(item_id).setImageBitmap(bg_bitmap);
			 
			 bg_ims = assetManager.open("www/img/belongings/yellow_round_icon.png", AssetManager.ACCESS_BUFFER);
			 bg_bitmap = BitmapFactory.decodeStream(bg_ims);
			 bg_ims.close();
			 bg_bitmap = Bitmap.createScaledBitmap(bg_bitmap, icon_w, icon_w, true);
			 item_back_list.get(item_id).setImageBitmap(bg_bitmap);
			 
			 ImageView ani_image = item_back_ani_list.get(item_id); 
			 ani_image.setVisibility(View.VISIBLE);
			 AnimationDrawable frameAnimation = (AnimationDrawable) ani_image.getBackground();
			 frameAnimation.start();
			 
			 bRun = false;
			 _setBelongingsItem(item_id,true);
		} catch(JSONException e) {
			AlarmUtil.log_stack_trace(_content,"AlarmActivity4::create_belongin()",e.getStackTrace());
		} catch(Exception e) {
			AlarmUtil.log_stack_trace(_content,"AlarmActivity4::create_belongin()",e.getStackTrace());
		}
		 
		click_count++;
		item_list.set(item_id, 1);
    	
		if(click_count >= item_max) {
			
			close_btn.setVisibility(View.VISIBLE);
			c_item_list_box.setVisibility(View.GONE);	
			
			if(isFinish == false)
			{
				isFinish = true;
				
				AlarmUtil.file_log(_content,"AlarmActivity4:: alarm out by touch");			
				AlarmUtil.sendGPS(_content, t_id, 1, null);										//alarm stop 
			
				stop_alarm();
			}
		}
	}
	
	/**
	 * Picks the first item whose flag is still 0, scanning in list order; when every item is
	 * picked it does nothing.
	 */
	void next_belongings()
	{		
		for(int i=0; i < item_max;i++) {
			int tmp = item_list.get(i);
			
			if(tmp == 0) {
				click_belongings(i);
				break;
			}
		}	
	}
	
	/**
	 * Plays the step selected by item_index. With volume_flag 1: -2 plays the bundled jingle, -1
	 * the title voice or the default ment file, and 0 or more the item at that index when there
	 * are items. The completion listeners then call back here or into setBelongingsItem. Otherwise
	 * it starts vibration when enabled and plays the current item; with no item to play it
	 * schedules a retry after 500 ms while type_1_count allows, then stops vibration.
	 */
	void alarm_run_start()
	{
		if(volume_flag == 1) {
			AlarmUtil.l_log("AlarmActivity4::alarm_run_start start item_index="+item_index);
			
			if(this.item_index == -2) {
				play_soundWWW(_content, "time_mango.mp3");
			}
			else if(this.item_index == -1) {
				if (c_title_sound != null) {
					AlarmUtil.l_log("AlarmActivity4::alarm_run_start() c_title_sound="+c_title_sound);
					
					play_sound(_content, m_folder+c_title_sound, null);
				}
				else {
					play_sound(_content, m_folder+"ment/GF003_0.mp3", null);
				}
			}
			else {
				if(item_max > 0) {
	        		setBelongingsItem();
				}
			}
		}
		else {
			if(vibrate_value) {
				AlarmUtil.vibrate_play(_content);
			}
			
			// Negative indexes are clamped because this path has no jingle or title step.
			if(item_index < 0) {
				item_index = 0;
			}
			if(!setBelongingsItem()) {
				if(type_1_count > 0) {
					type_1_count--;
					item_index = -1;
					play_list_handler  = new Handler();
			        
			        playListRunnable = new Runnable() {
			        	public void run() {
			        		alarm_run_start();
			        	}
			        };

			        // The 500 ms delay separates the passes; the handler is kept in fields so
			        // stop_alarm can cancel it.
			        play_list_handler.postDelayed(playListRunnable , 500);
				}
				else {
					if(vibrate_value) {
						AlarmUtil.vibrate_stop(_content);
					}
				}
			}
		}
	}
	
	/**
	 * Shows and plays the item at item_index and returns true, or returns false once item_index
	 * has reached item_max, which signals the callers that the pass is over.
	 */
	boolean setBelongingsItem()
	{
		AlarmUtil.l_log("setBelongingsItem() item_index="+item_index+",item_max="+item_max);
		if( item_index < item_max) {
			 _setBelongingsItem(item_index,true);
			 return true;
		}
		
		return false;
	}
	
	/**
	 * Loads item index from c_data into the large icon view and the title. It resolves the voice
	 * path and, when is_play is true, plays it without a callback so the completion listener
	 * advances the sequence. Names containing CUS_ use the item's own lang_nat/voice_code folder,
	 * or m_folder when either key is missing; other names play from m_folder plus belongings/. A
	 * failed load is logged, and the previous item's c_title and c_sound stay in place.
	 */
	void _setBelongingsItem(int index, boolean is_play) {
		
		
		AlarmUtil.l_log("_setBelongingsItem() index="+index);
		
		
		AssetManager assetManager = this.getResources().getAssets();
		
		try {
	    	item_data = (JSONObject) c_data.get(index);
    		
    		if(item_data.has("image")) {
    			c_icon = item_data.getString("image");
    		}
    		else {
    			c_icon = item_data.getString("icon");
    		}	  
	    	
	    	c_title = item_data.getString("name");
	    	
	    
	    	
	    	c_sound = item_data.getString("sound");
	    	
    		// E.g. sound CUS_a.mp3 on an item with lang_nat KR and voice_code 01 becomes
    		// KR/01/CUS_a.mp3.
    		if(c_sound.contains("CUS_")) {
    			if(item_data.has("lang_nat") && item_data.has("voice_code")) {
    				c_sound = item_data.getString("lang_nat") +"/"+item_data.getString("voice_code") +"/"+c_sound;
    			}
    			else {
    				c_sound = m_folder+c_sound;
    			}	  
    			
    			
    		}
	    	
		
    		
    		AlarmUtil.file_log(_content,"AlarmActivity4::_setBelongingsItem() c_title="+c_title+",c_sound="+c_sound+",c_icon="+c_icon);
			
	    	
			InputStream bg_ims = assetManager.open("www/img/icon/blue/"+c_icon, AssetManager.ACCESS_BUFFER);
										
			Bitmap bg_bitmap = BitmapFactory.decodeStream(bg_ims);
			
			c_icon_view.setImageBitmap(bg_bitmap);
			// Make sure we close the input stream
			bg_ims.close();
		
		
		} catch(JSONException e) {
			AlarmUtil.log_stack_trace(_content,"AlarmActivity4::_setBelongingsItem()",e.getStackTrace());
		} catch(Exception e) {
			AlarmUtil.log_stack_trace(_content,"AlarmActivity4::_setBelongingsItem()",e.getStackTrace());
		}
	
		
    	AlarmUtil.l_log("_setBelongingsItem bg_bitmap load ok");
    	AlarmUtil.l_log("_setBelongingsItem sound="+c_sound);
    	
		int anim_id = getResources().getIdentifier("anim_scale", "layout", this.package_name);
		Animation anim_scale = AnimationUtils.loadAnimation(getApplicationContext(), anim_id);
		c_icon_view.setAnimation(anim_scale);
		
		c_title_view.setText(c_title);
		
		if(is_play == true) {
			if(c_sound.contains("CUS_")) {
				play_sound(_content,c_sound,null);
			}
			else {
				play_sound(_content,m_folder+"belongings/"+c_sound,null);
			}
		}
	}
	
	/**
	 * Replaces any current player with a new one on the alarm or music stream and prepares it
	 * asynchronously; onPrepared starts playback and vibration. Paths containing CUS_ are read
	 * from the external Alarms/TimeMango folder, others from external Documents/voice. If setting
	 * the source throws, the bundled www/sound/loading.mp3 is used instead; the CUS_ branch falls
	 * back only on IOException. If the fallback also fails the method returns without preparing,
	 * and a null _sound skips creating a new player.
	 */
	void play_sound( Context context,String _sound, AlarmUtilCallback call_back)
	{
		
		if(_sound != null) {
			if(mediaPlayer != null)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
			
			mediaPlayer=new MediaPlayer();
			
			if(this.alarm_speaker == 1) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
	        }
			else {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
	        String en_sound = _sound;
	        
	        
	        if(_sound.contains("CUS_")) {
		        String tmp_str;
				try {
					
					tmp_str = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString();
					
					tmp_str += "/"+en_sound;
					

					AlarmUtil.l_log("onCreate play_sound() sound_url="+tmp_str);
					mediaPlayer.setDataSource(tmp_str);
					mediaPlayer.setLooping(false);
				} catch (IOException e) {
					AlarmUtil.l_log("onCreate play_sound() error");
					
					AssetManager assetManager = context.getResources().getAssets();
					
					
					try {
						AssetFileDescriptor descriptor;

						descriptor = assetManager.openFd("www/sound/loading.mp3");
		
					    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
					    descriptor.close();
					    mediaPlayer.setLooping(false);
					} catch(Exception e1) {
						AlarmUtil.log_stack_trace(context,"AlarmActivity4::play_sound_list() read mp3 error ",e1.getStackTrace());
						return;
					}
				}
				
				
	        }
	        else
	        {
	        	try {
	        		String directoryName = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString();              // 경로 설정
	        		
	        		String fileName = directoryName + "/" + en_sound;       
					
			        mediaPlayer.setDataSource(fileName);
			        mediaPlayer.setLooping(false);   // loop ..
				} catch(Exception e) {
					AssetManager assetManager = context.getResources().getAssets();
					
					
					try {
						AssetFileDescriptor descriptor;

						descriptor = assetManager.openFd("www/sound/loading.mp3");
		
					    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
					    descriptor.close();
					    mediaPlayer.setLooping(false);
					} catch(Exception e1) {
						AlarmUtil.log_stack_trace(context,"AlarmActivity4::play_sound_list() read mp3 error ",e1.getStackTrace());
						return;
					}
				}
	        }
	        
        }
		
		if(mediaPlayer != null) {
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					AlarmUtil.l_log("onPrepared()");
					mediaPlayer.start();
					
					if(vibrate_value) {
						AlarmUtil.vibrate_play(_content);
					}
					
				}
			});
			
			// With a call_back, completion continues the closing phase. Otherwise, while bRun
			// holds, item_index moves on. E.g. with 3 items: jingle -2, title -1, items 0, 1, 2;
			// index 3 fails setBelongingsItem, type_1_count drops from 1 to 0, and after 500 ms
			// the title and items play again until index 3 ends the chain.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					AlarmUtil.l_log("onCompletion()");
					mediaPlayer.release();
					mediaPlayer = null;
					
					if(call_back != null) {
						call_back.completePlayList();
					}
					else if(bRun) {
						
						if(vibrate_value) {
							AlarmUtil.vibrate_stop(_content);
						}
						item_index += 1;
						if(item_index == -1) {
							alarm_run_start();
						}
						else if(!setBelongingsItem()) {
							if(type_1_count > 0) {
								type_1_count--;
								item_index = -1;;
								play_list_handler  = new Handler();
						        
								playListRunnable = new Runnable() {
						        	public void run() {
						        		alarm_run_start();
						        	}
						        };

						        play_list_handler.postDelayed(playListRunnable , 500);
							}
						}
					}
				}
			});
			
			// prepareAsync returns at once; nothing plays until onPrepared fires.
			mediaPlayer.prepareAsync();
			
		}
	}
	
	/**
	 * Plays a file bundled under www/sound/ with the same player handling as play_sound but
	 * without a callback; it is used for the jingle at item_index -2. If the asset cannot be
	 * opened it returns before any listener is set, so nothing plays and the sequence does not
	 * advance.
	 */
	void play_soundWWW( Context context,String _sound)
	{
		
		if(_sound != null) {
			if(mediaPlayer != null)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
			
			mediaPlayer=new MediaPlayer();
			
			if(this.alarm_speaker == 1) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
	        }
			else {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}

		        	try {
						AssetFileDescriptor descriptor;
						
						AssetManager assetManager = context.getResources().getAssets();
				
						descriptor = assetManager.openFd("www/sound/"+_sound);
		
					    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
					    descriptor.close();
					    mediaPlayer.setLooping(false);
					} catch(Exception e1) {
						return;
					}
	        }
	        

		
		if(mediaPlayer != null) {
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					AlarmUtil.l_log("onPrepared()");
					mediaPlayer.start();
					
					if(vibrate_value) {
						AlarmUtil.vibrate_play(_content);
					}
					
				}
			});
			
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					AlarmUtil.l_log("onCompletion()");
					mediaPlayer.release();
					mediaPlayer = null;
					
				
					// Completion advances the sequence as in play_sound; from the jingle,
					// item_index moves from -2 to -1 and the title plays.
					if(bRun) {
						
						if(vibrate_value) {
							AlarmUtil.vibrate_stop(_content);
						}
						item_index += 1;
						if(item_index == -1) {
							alarm_run_start();
						}
						else if(!setBelongingsItem()) {
							if(type_1_count > 0) {
								type_1_count--;
								item_index = -1;;
								play_list_handler  = new Handler();
						        
								playListRunnable = new Runnable() {
						        	public void run() {
						        		alarm_run_start();
						        	}
						        };

						        play_list_handler.postDelayed(playListRunnable , 500);
							}
						}
					}
				}
			});
			
			mediaPlayer.prepareAsync();
			
		}
	}
	
	@Override
	public void onResume()
	{
		AlarmUtil.l_log("AlarmActivity4::onResume()");
		super.onResume();
	}
	
	/**
	 * Repositions the item boxes for the new screen width after the framework applies the change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    re_position_item();
	    
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		AlarmUtil.l_log("AlarmActivity4::onStop()");
	}
	
	@Override
    public void onRestart()
    {
		AlarmUtil.l_log("AlarmActivity4::onRestart()");
		super.onRestart();
    }
	
	
	// back key is ignored while the alarm screen is shown
	@Override
	public void onBackPressed()
	{	
	}
	
	
	
	/**
	 * If the screen is destroyed before any stop path has set isFinish, it reports code 2 and runs
	 * stop_alarm so sound, vibration and the pending runnables are stopped.
	 */
	@Override
	public void onDestroy()
	{
		AlarmUtil.file_log(_content,"AlarmActivity4::onDestroy()");

		if(isFinish == false)
		{
			AlarmUtil.sendGPS(_content, t_id, 2, null);										//alarm stop 
			stop_alarm();
			

		}
		//close alarm
		super.onDestroy();
	}

}

/*
 * Shows a full-screen alarm over the lock screen that reads the current time aloud, then shows and
 * announces the weather and, when enabled, air quality. onCreate binds views and registers a
 * weather callback. onResume reads the alarm from the intent extras, builds the spoken time list
 * and starts a one-second clock timer. When weather data arrives, the audio runs in stages counted
 * by item_index: an intro asset, the time clips, then alternating weather and air announcements
 * spaced three seconds apart. The close button, the time limit or onDestroy end everything through
 * stop_alarm, whose flags bRun and bCloseClick keep pending callbacks from starting new playback.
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
import android.graphics.Color;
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

import androidx.core.content.ContextCompat;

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
 * Widget and layout ids are looked up by name against package_name at runtime, so the layout
 * resources must exist under those exact names in that package.
 */
public class AlarmActivityWeather extends Activity {
	private Context _content;
	/**
	 * Package used for every getIdentifier lookup and for the MainActivity check in stop_alarm.
	 */
	private String package_name = "com.evsatix.timemango2";

	/**
	 * Group id read from the intent extras and passed to AlarmUtil.getAlarmGroupData.
	 */
	int p_id = 0;
	/**
	 * Id of the alarm last loaded; it starts at 0 and is compared with the intent's t_id to decide
	 * whether alarm_read_info loads anything.
	 */
	int t_id = 0;

	// 알람 소리
	MediaPlayer mediaPlayer = null;
	// 알람 리스트
	ArrayList<String> alarm_sound_list = new ArrayList<String>();
	/**
	 * Player for the clips in alarm_sound_list, kept separate from mediaPlayer so that both can be
	 * released on their own.
	 */
	MediaPlayer list_Player = null;
	/**
	 * Position in alarm_sound_list of the clip now playing; time_alarm_start resets it to 0.
	 */
	int sound_index = 0;

	JSONObject _l_time;
	JSONArray c_data;
	String c_icon;
	String c_title;
	String c_sound, c_title_sound;
	/**
	 * Type field of the loaded alarm, read in alarm_read_info; only logged here.
	 */
	int alarm_type = 0;
	/**
	 * Set once the alarm is dismissed by touch or timeout; it stops list clips from starting in
	 * onPrepared and keeps onDestroy from calling stop_alarm again.
	 */
	boolean isFinish = false;
	JSONObject item_data;

	// 애니메이션 띄우는 부분
	ImageView c_ani_view;
	private AnimationDrawable frameAnimation;
	// 날씨 정보를 최상단 부분에 보여주는 부분
	RelativeLayout c_weather_box;
	// 초미세먼지 , 미세먼지 아래 박스
	RelativeLayout c_air_box;
	/**
	 * Clock text, in the form "<am/pm word> hh:mm".
	 */
	TextView c_time_view;

	/**
	 * Voice folder prefix "lang_nat/voice_code/" joined to every spoken clip path.
	 */
	String m_folder;

	// 알람 실행 아이템 인덱스
	int item_index = 0;
	/**
	 * Playback stage: 0 plays the intro asset, 1 plays the time clips, and 2 or more follows a
	 * weather or air announcement; the three-second follow-ups are scheduled only when it equals
	 * 2.
	 */
	int start_item_index = 0;
	int item_max = 0;
	int click_count = 0;
	/**
	 * Target alarm volume parsed from the alarm's "volume" string and handed to
	 * AlarmUtil.sound_volume_up_by_type.
	 */
	float volume = 0;
	/**
	 * 1 means sound is on; it stays 1 when the alarm data has no "volume_flag" key, and any other
	 * value runs the screens silently.
	 */
	int volume_flag = 1;
	/**
	 * Raw vibration setting; only 1 turns vibrate_value on.
	 */
	int vibrate = 0;
	boolean vibrate_value = false;
	/**
	 * Cleared by stop_alarm so that completion listeners no longer advance item_index.
	 */
	boolean bRun = true;
	/**
	 * Set when the alarm is closed; completeWeather and the delayed runnables check it so they do
	 * not restart playback after dismissal.
	 */
	boolean bCloseClick = false;

	// 알람 설정 스피커
	int alarm_speaker = 1;

	// 날씨
	ImageView weath_icon_image_left;
	TextView weath_icon_text_left;
	ImageView weath_icon_image_right;
	TextView weath_icon_text_right;

	// 대기질
	ImageView air_icon_image_up;
	TextView air_icon_text_left;
	TextView air_icon_text_value_left;
	ImageView air_icon_image_down;
	TextView air_icon_text_right;
	TextView air_icon_text_value_right;

	// 재시도
	Button retry_btn;

	/**
	 * Holds only the most recently scheduled delayed step, which is the one stop_alarm cancels.
	 */
	public Handler play_list_handler = null;
	public Runnable playListRunnable = null;

	/**
	 * Releases both local players and asks Weather to stop its own list, so this halts every sound
	 * source the screen started.
	 */
	public void stop_sound(){
		AlarmUtil.l_log("AlarmActivityWeather::stop_sound()");
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		if (list_Player != null) {
			list_Player.release();
			list_Player = null;
		}
		Weather.stop_sound_list();
	}

	//알람 종료 처리
	public void stop_alarm() {
		// The order matters: the flags are set and the pending runnable is removed before sound
		// stops, so no completion or timer callback can start a new stage while the alarm shuts
		// down.
		close_btn.setVisibility(View.GONE);
		bCloseClick = true;
		AlarmUtil.file_log(_content, "AlarmActivityWeather::stop_alarm()");
		if (play_list_handler != null && playListRunnable != null) {
			play_list_handler.removeCallbacks(playListRunnable);
		}
		bRun = false;
		stop_sound();
		if (time_timer != null) time_timer.cancel();
		if (tt != null) tt.cancel();
		AlarmUtil.sound_volume_restore_by_type(_content, alarm_speaker);
		AlarmUtil.radioVolnum(_content, 1.0f);
		AlarmUtil.abandonOtherApp(_content);
		// Opens MainActivity in a new task only when AlarmUtil reports that it is not already
		// running, so the user lands in the app after dismissing.
		if (!AlarmUtil.checkMainActivity(_content, "com.evsatix.timemango2.MainActivity")) {
			Intent intent = new Intent(_content, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_content.startActivity(intent);
		}

		finish();
	}

	Button close_btn;
	// 화면 ui 관련
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The frame animation runs only while the window has focus, and stops when focus is lost.
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			if(frameAnimation != null) frameAnimation.start();
		} else {
			if(frameAnimation != null) frameAnimation.stop();
		}
	}

	private MusicIntentReceiver myReceiver;
	/**
	 * Seconds counted by the clock timer; the alarm closes itself when this reaches limit_time.
	 */
	int time_count = 0;
	/**
	 * Ad banner placed in c_ad_main; clicking it stops the sound but leaves the alarm open.
	 */
	TMAlarmNativeAd notice_ad = new TMAlarmNativeAd();
	Timer time_timer;
	TimerTask tt;
	/**
	 * Kept in a field so that onDestroy can tell whether the static Weather.weather_callback still
	 * points at this instance's callback.
	 */
	private WeatherCallback weather_callback;
	/**
	 * Sets up a full-screen window that shows over the keyguard and turns the screen on, binds
	 * views by name, hides both info boxes until data arrives, and asks for weather; alarm data
	 * itself is read later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFinish = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		_content = this;
		AlarmUtil.file_log(this, "AlarmActivityWeather::onCreate()  start");
		int view_id = getResources().getIdentifier("activity_alarm_weather", "layout", package_name);
		int ani_id = getResources().getIdentifier("ani_imageView", "id", package_name);
		int close_id = getResources().getIdentifier("be_close_btn", "id", package_name);

		int weath_icon_image_left_id = getResources().getIdentifier("weath_icon_image_up", "id", package_name);
		int weath_icon_text_left_id = getResources().getIdentifier("weath_icon_text_left", "id", package_name);
		int weath_icon_image_right_id = getResources().getIdentifier("weath_icon_image_down", "id", package_name);
		int weath_icon_text_right_id = getResources().getIdentifier("weath_icon_text_right", "id", package_name);

		int RelativeLayoutWeather_id = getResources().getIdentifier("RelativeLayoutWeather", "id", package_name);
		int RelativeLayoutAir_id = getResources().getIdentifier("RelativeLayoutAir", "id", package_name);

		int air_icon_image_up_id = getResources().getIdentifier("air_icon_image_up", "id", package_name);
		int air_icon_text_left_id = getResources().getIdentifier("air_icon_text_left", "id", package_name);
		int air_icon_text_value_left_id = getResources().getIdentifier("air_icon_text_value_left", "id", package_name);
		int air_icon_image_down_id = getResources().getIdentifier("air_icon_image_down", "id", package_name);
		int air_icon_text_right_id = getResources().getIdentifier("air_icon_text_right", "id", package_name);
		int air_icon_text_value_right_id = getResources().getIdentifier("air_icon_text_value_right", "id", package_name);

		int cur_time_id = getResources().getIdentifier("cur_time", "id", package_name);
		int retry_btn_id = getResources().getIdentifier("retry_btn", "id", package_name);
		int ad_main_view_id = getResources().getIdentifier("ad_main_view", "id", package_name);

		AlarmUtil.l_log("AlarmActivityWeather::onCreate view_id=" + view_id);
		//화면에 알람 레이아웃을 보이게 함.
		setContentView(view_id);
		// The headset state is stored in a static field on AlarmUtil, so it reflects this screen's
		// start time.
		AlarmUtil.isHeadSet = AlarmUtil.headsetCheck(this);
		AlarmUtil.l_log("onCreate step 2");
		//Bind view widget
		this.c_ani_view = (ImageView) findViewById(ani_id);
		close_btn = (Button) findViewById(close_id);
		this.weath_icon_image_left = (ImageView) findViewById(weath_icon_image_left_id);
		this.weath_icon_text_left = (TextView) findViewById(weath_icon_text_left_id);
		this.weath_icon_image_right = (ImageView) findViewById(weath_icon_image_right_id);
		this.weath_icon_text_right = (TextView) findViewById(weath_icon_text_right_id);

		this.c_weather_box = (RelativeLayout) findViewById(RelativeLayoutWeather_id);
		this.c_ad_main = (RelativeLayout) findViewById(ad_main_view_id);
		this.c_air_box = (RelativeLayout) findViewById(RelativeLayoutAir_id);
		this.air_icon_image_up = (ImageView) findViewById(air_icon_image_up_id);
		this.air_icon_text_left = (TextView) findViewById(air_icon_text_left_id);
		this.air_icon_text_value_left = (TextView) findViewById(air_icon_text_value_left_id);
		this.air_icon_image_down = (ImageView) findViewById(air_icon_image_down_id);
		this.air_icon_text_right = (TextView) findViewById(air_icon_text_right_id);
		this.air_icon_text_value_right = (TextView) findViewById(air_icon_text_value_right_id);

		this.c_time_view = (TextView) findViewById(cur_time_id);
		this.retry_btn = (Button) findViewById(retry_btn_id);

		int bg_frame_id = getResources().getIdentifier("alarm_ani_list", "layout", package_name);
		this.c_ani_view.setBackgroundResource(bg_frame_id);
		// The background set from alarm_ani_list must be an animation-list, because getBackground
		// is cast to AnimationDrawable.
		this.frameAnimation = (AnimationDrawable) c_ani_view.getBackground();

		// Both boxes start hidden; setWeatherInfo reveals the weather box and play_air_sound
		// reveals the air box.
		this.c_weather_box.setVisibility(View.GONE);
		this.c_air_box.setVisibility(View.GONE);

		alarm_speaker = AlarmUtil.getAlarmSound(_content);
		AlarmUtil.l_log("AlarmActivityWeather::onCreate step 2");
		close_btn.setVisibility(View.VISIBLE);
		// Playback does not start in onCreate: completeWeather calls alarm_run_start, so the alarm
		// stays silent until the weather request answers.
		Weather.weather_callback = weather_callback = new WeatherCallback() {
			@Override
			public void completeWeather() {
				// After the close button has been pressed, a late weather result starts nothing.
				if (bCloseClick) return;
				alarm_run_start();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// View updates are posted to the UI thread, while alarm_run_start above
						// runs on whichever thread delivered the callback.
						setWeatherInfo();
					}
				});
			}
			@Override
			public void completeAir() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setAirInfo();
					}
				});
			}
		};
		// Starts the weather request; its result arrives through the callback registered just
		// above.
		AlarmUtil.getWeatherRequest(_content);
		item_index = 0;
		notice_ad.callback = new AdClickCallback() {
			@Override
			public void onClick() {
				stop_sound();
			}
			@Override
			public void onLoaded(){AlarmUtil.l_log("AlarmActivityWeather::onLoaded");}
			@Override
			public void onError(){AlarmUtil.l_log("AlarmActivityWeather::onError");}
		};
		boolean ad_test = AlarmUtil.getAdTestValue(this);
		notice_ad.init(ad_test, AlarmUtil.LOG_TAG, this, getResources(), getResources().getIdentifier("tm_ad_main", "layout", package_name), c_ad_main, true);

		notice_ad.isBenner = true;
		AlarmUtil.file_log(_content, "AlarmActivityWeather::onCreate end");
	}
	/**
	 * Decodes an asset image and closes the stream even when decoding throws; the result may be
	 * null if the bytes are not an image.
	 */
	private Bitmap decodeAsset(AssetManager asset_manager, String path) throws IOException {
		InputStream is = asset_manager.open(path, AssetManager.ACCESS_BUFFER);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}
	/**
	 * Fills the weather box from the values held by Weather and reveals it only when icon_num is 0
	 * or more; any failure, such as a missing icon asset, is logged and leaves the box hidden.
	 */
	void setWeatherInfo(){
		//날씨 정보 표시
		try{
			int icon_num = Weather.getWeatherIcon();
			int temperature = Weather.getWeatherTemperature();
			int r_temperature = Weather.getWeatherRealTemperature();
			String temp_unit = AlarmUtil.readSetting(_content, "temp_name");
			String fo = "c";
			// Suffix choice: a setting of "F" or "f" gives "f", and anything else gives "c", so 21
			// degrees shows as "21c".
			if(temp_unit.equalsIgnoreCase("F")) fo = "f";
			AlarmUtil.l_log("AlarmActivityWeather::setWeatherInfo icon_num=" + icon_num);
			AlarmUtil.l_log("AlarmActivityWeather::setWeatherInfo temperature=" + temperature);
			AlarmUtil.l_log("AlarmActivityWeather::setWeatherInfo r_temperature=" + r_temperature);
			AssetManager asset_manager = getResources().getAssets();
			Bitmap bg_bitmap = null;
			if(icon_num > -1) {
				// Icon number 3, for example, loads www/img/weather/yellow/3-s.png; the right-hand
				// side always uses the same thermometer icon with the felt temperature.
				bg_bitmap = decodeAsset(asset_manager, "www/img/weather/yellow/" + icon_num + "-s.png");
				this.weath_icon_image_left.setImageBitmap(bg_bitmap);
				this.weath_icon_text_left.setText(Integer.toString(temperature) + fo);
				bg_bitmap = decodeAsset(asset_manager, "www/img/weather/blue/per_thermometer_icon.png");
				this.weath_icon_image_right.setImageBitmap(bg_bitmap);
				this.weath_icon_text_right.setText(Integer.toString(r_temperature) + fo);
				this.c_weather_box.setVisibility(View.VISIBLE);
				AlarmUtil.file_log(_content, "AlarmActivityWeather::setWeatherInfo() complete");
			} else {
				AlarmUtil.file_log(_content, "AlarmActivityWeather::setWeatherInfo() no weather data");
			}
		}catch(Exception e){
			AlarmUtil.file_log(_content, "AlarmActivityWeather::setWeatherInfo() bg_bitmap load fail");
		}
	}
	/**
	 * Fills the air box with PM10 (the top icon and left text) and PM2.5 (the bottom icon and
	 * right text). It does not change the box's visibility; play_air_sound does that.
	 */
	void setAirInfo(){
		//에어 정보 표시
		try {
			int mse10Grade = Weather.pm10Grade;
			int mse25Grade = Weather.pm25Grade;
			int mse10Value = Weather.pm10Value;
			int mse25Value = Weather.pm25Value;
			String msePM10Value = "", msePM25Value = "";

			String mse10GradeFonder = "";
			String mse25GradeFonder = "";

			AlarmUtil.l_log("AlarmActivityWeather::setAirInfo pm10Grade=" + mse10Grade);
			AlarmUtil.l_log("AlarmActivityWeather::setAirInfo pm25Grade=" + mse25Grade);
			AlarmUtil.l_log("AlarmActivityWeather::setAirInfo pm10Value=" + mse10Value);
			AlarmUtil.l_log("AlarmActivityWeather::setAirInfo pm25Value=" + mse25Value);
			// Grades 1 to 4 choose both the icon folder and the text colour: blue, green, orange
			// or red.
			if (mse10Grade == 1) {
				mse10GradeFonder = "blue";
				msePM10Value = "#22a4ff";
			} else if (mse10Grade == 2) {
				mse10GradeFonder = "green";
				msePM10Value = "#2db317";
			} else if (mse10Grade == 3) {
				mse10GradeFonder = "orange";
				msePM10Value = "#ff9600";
			} else if (mse10Grade == 4) {
				mse10GradeFonder = "red";
				msePM10Value = "#ff0000";
			}

			if (mse25Grade == 1) {
				mse25GradeFonder = "blue";
				msePM25Value = "#22a4ff";
			} else if (mse25Grade == 2) {
				mse25GradeFonder = "green";
				msePM25Value = "#2db317";
			} else if (mse25Grade == 3) {
				mse25GradeFonder = "orange";
				msePM25Value = "#ff9600";
			} else if (mse25Grade == 4) {
				mse25GradeFonder = "red";
				msePM25Value = "#ff0000";
			}
			AlarmUtil.l_log("AlarmActivityWeather::setAirInfo pm10GradeFonder=" + mse10GradeFonder);
			AlarmUtil.l_log("AlarmActivityWeather::setAirInfo pm25GradeFonder=" + mse25GradeFonder);
			AssetManager asset_manager = getResources().getAssets();
			Bitmap bg_bitmap = null;
			// Only the PM10 grade gates drawing; a grade outside 1 to 4 leaves folder and colour
			// unset, and the resulting exception is caught and logged below.
			if(mse10Grade > -1) {
				bg_bitmap = decodeAsset(asset_manager, "www/img/weather/dust/" + mse10GradeFonder + "/fine_dust_icon.png");
				this.air_icon_image_up.setImageBitmap(bg_bitmap);
				this.air_icon_text_left.setText("미세");
				this.air_icon_text_left.setTextColor(Color.parseColor(msePM10Value));
				this.air_icon_text_value_left.setText(Integer.toString(mse10Value) + "µg/m3");
				this.air_icon_text_value_left.setTextColor(Color.parseColor(msePM10Value));
				bg_bitmap = decodeAsset(asset_manager, "www/img/weather/dust/" + mse25GradeFonder + "/ultrafine_dust_icon.png");
				this.air_icon_image_down.setImageBitmap(bg_bitmap);
				this.air_icon_text_right.setText("초미세");
				this.air_icon_text_right.setTextColor(Color.parseColor(msePM25Value));
				this.air_icon_text_value_right.setText(Integer.toString(mse25Value) + "µg/m3");
				this.air_icon_text_value_right.setTextColor(Color.parseColor(msePM25Value));
				AlarmUtil.file_log(_content, "AlarmActivityWeather::setAirInfo() complete");
			} else {
				AlarmUtil.file_log(_content, "AlarmActivityWeather::setAirInfo() no weather data");
			}
		}catch(Exception e){
			AlarmUtil.file_log(_content, "AlarmActivityWeather::setAirInfo() bg_bitmap load fail");
		}
	}
	RelativeLayout c_ad_main;
	//알람을 읽고 설정하는 부분
	boolean alarm_read_info() {

		// Returns true only when the intent carries a t_id that differs from the last one loaded
		// and that alarm's data loads. A repeated onResume for the same alarm, or an intent with
		// no t_id while t_id is still 0, returns false with no side effects.
		Bundle bundle = getIntent().getExtras();
		getResources().getAssets();
		int _t_id=0;
		try {
			if(bundle != null){
				if(bundle.get("t_id") != null)
					_t_id = Integer.parseInt(bundle.get("t_id").toString());
				if(bundle.get("p_id") != null)
					p_id = Integer.parseInt(bundle.get("p_id").toString());
			}
			AlarmUtil.file_log(_content, "AlarmActivityWeather::alarm_read_info() _t_id=" + _t_id + ",t_id=" + t_id + ", p_id=" + p_id);
			// A new t_id stops any current sound before the new alarm's settings replace the old
			// ones.
			if (_t_id != t_id) {
				AlarmUtil.l_log("AlarmActivityWeather::alarm_read_info() alarm_speaker=" + alarm_speaker);

				stop_sound();
				t_id = _t_id;
				AlarmUtil.sendGPS(_content, _t_id, 9, null);
				AlarmUtil.file_log(_content, "AlarmActivityWeather::alarm_read_info() _t_id=" + _t_id +" t_id=" + t_id);
				AlarmUtil.getAlarmGroupData(this, p_id);
				JSONArray alarm_data = AlarmUtil.getAlarmData(this, t_id);
				if (alarm_data != null) {
					alarm_data.length();
					// Only the first record of the alarm data is used.
					JSONObject time_data = (JSONObject) alarm_data.get(0);
					AlarmUtil.file_log(_content, "AlarmActivityWeather::alarm_read_info() c_data=" + time_data.toString());

					this.alarm_type = time_data.getInt("type");
					String lang_nat = time_data.getString("lang_nat");
					String voice_code = time_data.getString("voice_code");
					m_folder = lang_nat + "/" + voice_code + "/";
					// Air quality is requested only for a language code containing "KR". Otherwise
					// Weather.bReadAir is cleared, so the weather step never moves on to the air
					// screen.
					if(lang_nat.contains("KR") || lang_nat.contains("kr")) {
						AlarmUtil.getAirRequest(_content);
					} else {
						Weather.bReadAir = false;
					}
					String volume_str = time_data.getString("volume");
					volume = Float.parseFloat(volume_str);
					if(time_data.has("volume_flag")){
						volume_flag = time_data.getInt("volume_flag");
					}
					// Reads "vibrate", or the alternate key "vibate" when the first is missing,
					// and leaves 0 when neither key is present.
					if(time_data.has("vibrate")){
						this.vibrate = time_data.getInt("vibrate");
					} else if(time_data.has("vibate")){
						this.vibrate = time_data.getInt("vibate");
					}
					AlarmUtil.file_log(_content, "AlarmActivityWeather::alarm_read_info()) volume=" + volume + ",vibrate=" + vibrate);
					if(vibrate == 1){
						this.vibrate_value = true;
					} else {
						this.vibrate_value = false;
					}
					// With sound on, AlarmUtil.radioVolnum is set to 0 and the alarm stream is
					// raised to volume; stop_alarm reverses both steps.
					if(volume_flag == 1) {
						AlarmUtil.radioVolnum(_content, 0.0f);
						AlarmUtil.sound_volume_up_by_type(_content, alarm_speaker, volume);
					}
					AlarmUtil.l_log("AlarmActivityWeather::alarm_read_info()) vibrate_value=" + vibrate_value);
					AlarmUtil.l_log("AlarmActivityWeather::alarm_read_info()) c_icon=" + c_icon);
					Date date = new Date();
					int current_hour = date.getHours();
					int current_min = date.getMinutes();
					this.alarm_sound_list.clear();

					AlarmUtil.l_log("AlarmActivityWeather::alarm_read_info min=" + current_min);

					// Tokens come from the voice list for key str_900_018. If that lookup returns
					// null, m_folder is switched to a fixed ko_KR voice folder and the ko_KR list
					// is used instead.
					String[] text= AlarmUtil.getVoiceList(_content, "str_900_018");
					if(text == null){
						m_folder = "ko_KR/" + "Seoyeon" + "/";
						text = AlarmUtil._getVoiceList(_content, "ko_KR", "str_900_018");
					}
					if(text != null) {
						for(int loop = 0; loop < text.length; loop++){
							String _str = text[loop];
							AlarmUtil.l_log("AlarmActivityWeather::play_sound_list_before() start str=" + _str);
							if(_str.equals("[time]")){
								//time
								if (current_hour > 11) {
									// "[time]" expands to an hour clip and, if minutes are above
									// 0, a minute clip. At 13:05 this gives time/pm_1_h.mp3 and
									// time/5m.mp3; at 12:30 it gives time/pm_0_h.mp3 and
									// time/30m.mp3; at 09:00 it gives only time/am_9_h.mp3.
									int hh = current_hour % 12;
									alarm_sound_list.add("mp3@" + m_folder + "time/pm_" + hh + "_h.mp3");
								} else {
									alarm_sound_list.add("mp3@" + m_folder + "time/am_" + current_hour + "_h.mp3");
								}
								if(current_min > 0){
									alarm_sound_list.add("mp3@" + m_folder + "time/" + current_min + "m.mp3");
								}
							} else if(_str.equals("[apm]")){
								if(current_hour >= 12){
									alarm_sound_list.add("mp3@" + m_folder + "time/pm.mp3");
								} else {
									alarm_sound_list.add("mp3@" + m_folder + "time/am.mp3");
								}
							} else {
								// Any other token is used as a file path under m_folder. Every
								// entry is stored as "mp3@path" for play_sound_list to split.
								alarm_sound_list.add("mp3@" + m_folder + _str);
							}
						}
					}
					// 오전, 오후 설정 부분
					String apm = "";
					if (current_hour > 11) {
						apm = AlarmUtil.getWorldValue(_content, "wrd_4_0014");
						// The display uses a 12-hour clock: 13 becomes 1 with the pm word, and
						// hour 0 or 12 shows as 12, so 00:07 shows as the am word with "12:07".
						current_hour = current_hour % 12;
					} else {
						apm = AlarmUtil.getWorldValue(_content, "wrd_4_0013");
					}
					if (current_hour == 0) {
						current_hour = 12;
					}
					this.c_time_view.setText(String.format("%s %02d:%02d", apm, current_hour, current_min));

					// 1초마다 시간 표시를 갱신하고 제한 시간을 체크하는 부분
					final Handler handler = new Handler() {
						// Runs on the thread that created the handler, the main thread in
						// onResume, so it can update c_time_view. Each tick redraws the clock and
						// adds one to time_count.
						@Override
						public void handleMessage(Message msg) {
							// 오전, 오후 설정 부분
							Date date = new Date();
							int c_hour = date.getHours();
							int c_min = date.getMinutes();
							String c_apm = "";
							if (c_hour >= 12) {
								c_apm = AlarmUtil.getWorldValue(_content, "wrd_4_0014");
								c_hour = c_hour % 12;
							} else {
								c_apm = AlarmUtil.getWorldValue(_content, "wrd_4_0013");
							}
							if (c_hour == 0) {
								c_hour = 12;
							}
							c_time_view.setText(String.format("%s %02d:%02d", c_apm, c_hour, c_min));
							time_count++;
							AlarmUtil.l_log("AlarmActivityWeather::timer time_count=" + time_count);

							// Auto-dismiss: the first tick fires at once and makes the count 1, so
							// with the default limit_time of 120 the alarm closes about 119
							// seconds after loading. isFinish makes sure this happens only once.
							if (time_count >= limit_time && isFinish == false) {
								isFinish = true;
								AlarmUtil.file_log(_content, "AlarmActivityWeather:: alarm out by touch");
								AlarmUtil.sendGPS(_content, t_id, 1, null);
								stop_alarm();
							}
						}
					};
					// A previous timer is cancelled before a new one is made, so a second alarm
					// loaded by onNewIntent does not leave two clocks counting.
					if (time_timer != null) time_timer.cancel();
					tt = new TimerTask() {
						@Override
						public void run() {
							// The TimerTask runs on the Timer's own thread, so it only sends a
							// message and the handler does the UI work.
							Message msg = handler.obtainMessage();
							handler.sendMessage(msg);
						}
					};
					this.time_timer = new Timer();
					time_timer.schedule(tt, 0, 1000); // 즉시 시작, 1초마다 실행
				} else {
					AlarmUtil.file_log(_content, "AlarmActivityWeather::alarm_read_info time_data is null");
					finish();
					return false;
				}
			} else {
				// The same alarm as before: nothing is reloaded, and onResume skips registering
				// the touch listeners again.
				return false;
			}
		}
		catch (JSONException e) {
			AlarmUtil.file_log(_content, "AlarmActivityWeather::alarm_read_info error=" + e + "");
			AlarmUtil.log_stack_trace(_content, "AlarmActivityWeather::alarm_read_info()", e.getStackTrace());
			finish();
			return false;
		}
		catch (Exception e) {
			AlarmUtil.file_log(_content, "AlarmActivityWeather::alarm_read_info error=" + e + "");
			AlarmUtil.log_stack_trace(_content, "AlarmActivityWeather::alarm_read_info()", e.getStackTrace());
			finish();
			return false;
		}
		return true;
	}

	//실제 알람을 실행시키는 부분.
	void alarm_run_start() {
		// Runs each time a stage advances. With sound on, stage 0 plays the intro asset
		// time_mango.mp3, whose completion sets stage 1 and calls back here to play the time
		// clips. With sound off, the method goes straight to stage 1.
		AlarmUtil.stopOtherApp(_content);
		AlarmUtil.l_log("AlarmActivityWeather::alarm_run_start start volume_flag=" + volume_flag);
		if(volume_flag == 1) {
			// 알람 실행
			if (item_index == 0) {
				play_soundWWW(_content, "time_mango.mp3");
			} else if (item_index == 1) {
				time_alarm_start();
			}
		} else {
			// With sound off, time_alarm_start plays nothing, so the time clips never finish and
			// the weather screen is not started from there.
			item_index = 1;
			time_alarm_start();
		}

		// This vibration is in addition to the one in time_alarm_start, so a sound-on alarm can
		// vibrate once per stage that passes through here.
		if (vibrate_value == true) {
			AlarmUtil.one_vibrate(_content);
		}
	}
	/**
	 * Shows the weather box over the air box and, with sound on, announces the weather. With sound
	 * off it shows the air screen after 3 seconds; play_air_sound then returns here after another
	 * 3 seconds, so the two screens alternate until stop_alarm removes the pending runnable.
	 */
	public void start_weather(){
		this.c_weather_box.setVisibility(View.VISIBLE);
		this.c_air_box.setVisibility(View.GONE);
		if(volume_flag == 1) {
			play_weather_sound(new AlarmUtilCallback(){
				@Override
				public void completeBGM(){}
				@Override
				public void startBGM(){}
				@Override
				public void completePlayList(){
					AlarmUtil.l_log("AlarmActivityWeather::stop_alarm() call_back completeBGM() Weather.bReadAir=" + Weather.bReadAir);
					// When air data is available, the air announcement follows the weather at
					// once. Otherwise the stage counter rises, and only the first time it reaches
					// 2 is the weather repeated 3 seconds later.
					if(Weather.bReadAir == true){
						play_air_sound();
					} else {
						item_index++;
						AlarmUtil.l_log("AlarmActivityWeather::stop_alarm() call_back completeBGM() item_index=" + item_index);
						if (item_index == 2) {
							play_list_handler = new Handler();
							playListRunnable = new Runnable() {
								@Override
								public void run() {
									if (bCloseClick == false) {
										play_weather_sound2();
									}
								}
							};
							play_list_handler.postDelayed(playListRunnable, 3000);
						}
					}
				}
				@Override
				public void error(){}
			});
		} else {
			// 소리 없이 3초 후 대기질 화면으로 전환
			play_list_handler = new Handler();
			playListRunnable = new Runnable() {
				@Override
				public void run() {
					play_air_sound();
				}
			};
			play_list_handler.postDelayed(playListRunnable, 3000);
		}
	}
	/**
	 * Shows the air box and, with sound on, announces air quality. When it finishes, the stage
	 * counter rises; if it is now 2, the weather screen is restarted after 3 seconds. In the usual
	 * path from the time clips (1, then weather, then air gives 2, then weather again, then air
	 * gives 3), this gives a single repeat.
	 */
	void play_air_sound(){
		c_weather_box.setVisibility(View.GONE);
		c_air_box.setVisibility(View.VISIBLE);

		if(volume_flag == 1) {
			AlarmUtilCallback callback = new AlarmUtilCallback() {
				@Override
				public void completeBGM() {
				}

				@Override
				public void startBGM() {
				}

				@Override
				public void completePlayList() {
					item_index++;
					AlarmUtil.l_log("AlarmActivityWeather::stop_alarm() call_back completeBGM() item_index=" + item_index);
					if (item_index == 2) {
						play_list_handler = new Handler();
						playListRunnable = new Runnable() {
							@Override
							public void run() {
								if (bCloseClick == false) start_weather();
							}
						};
						play_list_handler.postDelayed(playListRunnable, 3000);
					}
				}

				@Override
				public void error() {
				}
			};
			// A false result only logs, and no further step is scheduled, so the sequence ends
			// there.
			boolean bPlay = AlarmUtil.playAirSoundList(_content, alarm_speaker, callback);
			if (bPlay == false) {
				AlarmUtil.l_log("AlarmActivityWeather::setWeatherInfo end");
			}
		} else {
			play_list_handler = new Handler();
			playListRunnable = new Runnable() {
				@Override
				public void run() {
					start_weather();
				}
			};
			play_list_handler.postDelayed(playListRunnable, 3000);
		}
	}
	// 날씨 알람을 플레이 시키기 위한 부분
	void play_weather_sound(AlarmUtilCallback call_back){
		// Weather speech plays only when fine location permission is granted. Otherwise a fixed
		// clip, str/str_20_0272.mp3, plays through play_sound, whose completion calls the same
		// callback, so the sequence still advances.
		int accessPermission = ContextCompat.checkSelfPermission(_content, android.Manifest.permission.ACCESS_FINE_LOCATION);
		if (accessPermission == PackageManager.PERMISSION_GRANTED) {
			AlarmUtil.l_log("AlarmActivityWeather::setWeatherInfo start");
			boolean bPlay = AlarmUtil.playWeatherSoundList(_content, alarm_speaker, call_back);
			if (bPlay == false) {
				AlarmUtil.l_log("AlarmActivityWeather::setWeatherInfo end");
			}
		} else {
			AlarmUtil.l_log("AlarmActivityWeather::stop_alarm() str_20_0272 play");
			play_sound(_content, m_folder + "str/str_20_0272.mp3", call_back);
		}
	}
	/**
	 * Plays the weather announcement again as the final step; its callback only logs, so nothing
	 * follows it.
	 */
	public void play_weather_sound2(){
		play_weather_sound(new AlarmUtilCallback(){
			@Override
			public void completeBGM(){}
			@Override
			public void startBGM(){}
			@Override
			public void completePlayList(){
				AlarmUtil.l_log("AlarmActivityWeather::stop_alarm() call_back completeBGM()");
			}
			@Override
			public void error(){}
		});
	}

	//시간 관련 재생
	void time_alarm_start(){
		// Restarts the clip list from the first entry; an empty list plays nothing and
		// start_weather is not reached from here.
		if (volume_flag == 1) {
			this.sound_index = 0;
			if (this.alarm_sound_list.size() > 0) {
				play_sound_list();
			}
		}
		if (vibrate_value == true) {
			AlarmUtil.one_vibrate(_content);
		}
		AlarmUtil.l_log("AlarmActivityTime::alarm_run_start() end");
	}

	/**
	 * Plays one entry of alarm_sound_list at sound_index and chains to the next in onCompletion,
	 * then calls start_weather after the last one. With three clips, indices 0, 1 and 2 play, and
	 * the third completion makes sound_index 3, which is not below the size of 3.
	 */
	public void play_sound_list(){
		AlarmUtil.file_log(_content, "AlarmActivityWeather::play_sound_list() start sound_index=" + this.sound_index);
		int count = this.alarm_sound_list != null ? this.alarm_sound_list.size() : 0;
		if(count == 0) return;

		String _str = this.alarm_sound_list.get(this.sound_index);
		AlarmUtil.l_log("AlarmActivityWeather::play_sound_list() _str=" + _str);
		if (_str != null) {
			// Entries are "type@path". Here "CUS" reads from the app's alarms/TimeMango folder and
			// "mp3" from its documents/voice folder; the entries built in alarm_read_info all use
			// "mp3".
			String[] _strs = _str.split("@");
			String type = _strs[0];
			String file_name = _strs[1];
			AlarmUtil.file_log(_content, "AlarmActivityWeather::play_sound_list() type=" + type + ",filename=" + file_name);
			if (this.list_Player != null) {
				this.list_Player.release();
				this.list_Player = null;
			}
			this.list_Player = new MediaPlayer();
			if (alarm_speaker == 1) {
				this.list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
			} else {
				this.list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			if (type.equals("CUS")) {
				// 사용자 녹음 음성
				try {
					String sound_url = getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString() + "/" + file_name;
					this.list_Player.setDataSource(sound_url);
					this.list_Player.setLooping(false);
				} catch (IOException e) {
					// If the file cannot be set as the source, the bundled loading.mp3 asset plays
					// instead. If that also fails, the method returns without preparing, so the
					// chain stops at this clip.
					AlarmUtil.log_stack_trace(_content, "AlarmActivityWeather::play_sound_list()", e.getStackTrace());
					AssetManager asset_manager = _content.getResources().getAssets();
					try {
						AssetFileDescriptor afd = asset_manager.openFd("www/sound/loading.mp3");
						this.list_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						this.list_Player.setLooping(false);
					} catch (Exception error) {
						AlarmUtil.log_stack_trace(_content, "AlarmActivityWeather::play_sound_list() read mp3 error ", error.getStackTrace());
						return;
					}
				}
			} else if (type.equals("mp3")) {
				try {
					String sound_url = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString() + "/" + file_name;
					this.list_Player.setDataSource(sound_url);
					this.list_Player.setLooping(false);
				} catch (Exception e) {
					AlarmUtil.log_stack_trace(_content, "AlarmActivityWeather::play_sound_list()", e.getStackTrace());
					AssetManager asset_manager = _content.getResources().getAssets();
					try {
						AssetFileDescriptor afd = asset_manager.openFd("www/sound/loading.mp3");
						this.list_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						this.list_Player.setLooping(false);
					} catch (Exception error) {
						AlarmUtil.log_stack_trace(_content, "AlarmActivityWeather::play_sound_list() read mp3 error ", error.getStackTrace());
						return;
					}
				}
			}
		}
		AlarmUtil.l_log("AlarmActivityWeather::play_sound_list() step 1");
		this.list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				AlarmUtil.file_log(_content, "AlarmActivityWeather::play_sound_list() onPrepared()");
				// A clip that finishes preparing after the alarm was dismissed is not started.
				if(isFinish == false) {
					if (list_Player != null) {
						list_Player.start();
					} else {
						AlarmUtil.file_log(_content, "AlarmActivityWeather::play_sound_list() onPrepared() mp is null");
					}
				}
				AlarmUtil.file_log(_content, "AlarmActivityWeather::play_sound_list() onPrepared() end");
			}
		});
		this.list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				AlarmUtil.file_log(_content, "AlarmActivityWeather::play_sound_list() onCompletion() start");
				// Each clip's player is released before the next is made, so only one list player
				// exists at a time.
				list_Player.release();
				list_Player = null;
				int count = alarm_sound_list.size();
				sound_index++;
				AlarmUtil.file_log(_content, "AlarmActivityWeather::play_sound_list() onCompletion() size<index[" + count + "<" + sound_index + "]");
				if (count > sound_index) {
					play_sound_list();
				} else {
					AlarmUtil.file_log(_content, "AlarmActivityWeather::play_sound_list() onCompletion() end");
					start_weather();
				}
				AlarmUtil.file_log(_content, "AlarmActivityWeather::play_sound_list() onCompletion() logic end");
			}
		});
		this.list_Player.prepareAsync();
	}

	/**
	 * Plays a single voice file on mediaPlayer, falling back to the loading.mp3 asset when the
	 * file cannot be opened. On completion, a non-null call_back receives completePlayList.
	 * Without one, and while bRun is set, the stage counter advances and alarm_run_start runs when
	 * it reaches 1.
	 */
	void play_sound(Context context, String path, AlarmUtilCallback call_back){
		String sound_url = null;
		if (path != null) {
			if (this.mediaPlayer != null) {
				this.mediaPlayer.release();
				this.mediaPlayer = null;
			}
			this.mediaPlayer = new MediaPlayer();
			if (alarm_speaker == 1) {
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			} else {
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			// A path containing "CUS_" is a recorded file in the alarms/TimeMango folder; any
			// other path is a voice file under documents/voice.
			if (path.contains("CUS_")) {
				// 사용자 녹음 음성
				try {
					// 녹음 음원 _파일명
					sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString() + "/" + path;

					AlarmUtil.l_log("onCreate play_sound() sound_url=" + sound_url);
					this.mediaPlayer.setDataSource(sound_url);
					this.mediaPlayer.setLooping(false);
				} catch (IOException e) {
					AlarmUtil.l_log("onCreate play_sound() error");
					AssetManager asset_manager = context.getResources().getAssets();
					try {
						AssetFileDescriptor afd = asset_manager.openFd("www/sound/loading.mp3");
						this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						this.mediaPlayer.setLooping(false);
					} catch (Exception error) {
						AlarmUtil.log_stack_trace(context, "AlarmActivity1::play_sound_list() read mp3 error ", error.getStackTrace());
						return;
					}
				}
			} else {
				try {
					sound_url = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString() + "/" + path;
					this.mediaPlayer.setDataSource(sound_url);
					this.mediaPlayer.setLooping(false);
				} catch (Exception e) {
					AssetManager asset_manager = context.getResources().getAssets();
					try {
						AssetFileDescriptor afd = asset_manager.openFd("www/sound/loading.mp3");
						this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						this.mediaPlayer.setLooping(false);
					} catch (Exception error) {
						AlarmUtil.log_stack_trace(context, "AlarmActivity1::play_sound_list() read mp3 error ", error.getStackTrace());
						return;
					}
				}
			}
		}
		if (this.mediaPlayer != null){
			this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					AlarmUtil.l_log("onPrepared()");
					mediaPlayer.start();
				}
			});
			this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					AlarmUtil.l_log("onCompletion()");
					mediaPlayer.release();
					mediaPlayer = null;
					if(call_back != null) {
						call_back.completePlayList();
					} else if(bRun == true){
						item_index++;
						// 소리가 다 끝나면 다음 단계를 실행하기 위한 부분
						if (item_index == 1) {
							alarm_run_start();
						}
					}
				}
			});
			this.mediaPlayer.prepareAsync();
		}
	}

	/**
	 * Plays a bundled asset from www/sound/ as the intro stage. Its completion, or an
	 * IllegalStateException while setting up, raises item_index from 0 to 1 and calls
	 * alarm_run_start to begin the time clips, unless bRun has been cleared.
	 */
	void play_soundWWW(Context context, String path) {
		if (path != null) {
			if(this.mediaPlayer != null) {
				this.mediaPlayer.release();
				this.mediaPlayer = null;
			}
			try {
				this.mediaPlayer = new MediaPlayer();
				if (alarm_speaker == 1) {
					this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				} else {
					this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				AssetManager asset_manager = context.getResources().getAssets();
				try {
					AssetFileDescriptor afd = asset_manager.openFd("www/sound/" + path);
					this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					this.mediaPlayer.setLooping(false);
				} catch (Exception error) {
					return;
				}
				if (this.mediaPlayer != null) {
					this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							AlarmUtil.l_log("onPrepared()");
							mediaPlayer.start();
						}
					});
					this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							AlarmUtil.l_log("onCompletion()");
							mediaPlayer.release();
							mediaPlayer = null;
							if(bRun == true) {
								item_index++;
								// 소리가 다 끝나면 다음 단계를 실행하기 위한 부분
								if (item_index == 1) {
									alarm_run_start();
								}
							}
						}
					});
					this.mediaPlayer.prepareAsync();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if(bRun == true) {
					item_index++;
					// 재생 실패 시에도 다음 단계를 실행하기 위한 부분
					if (item_index == 1) {
						alarm_run_start();
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		AlarmUtil.l_log("AlarmActivityWeather::onStart()");
		super.onStart();
	}
	/**
	 * Back is ignored, so the alarm closes only through the close button, the time limit or
	 * destruction.
	 */
	@Override
	public void onBackPressed() {
		// 뒤로 가기 버튼 무시
	}
	/**
	 * Only replaces the stored intent; the following onResume calls alarm_read_info, which loads
	 * the new alarm if its t_id differs.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		AlarmUtil.file_log(_content, "AlarmActivityWeather::onNewIntent");
	}
	/**
	 * Touch listeners are attached only after alarm data loads. Close sends code 1 through
	 * AlarmUtil.sendGPS and stops the alarm. Retry stops the sound, restarts the weather
	 * announcement and resets the clock count, with a 60-second limit from then on.
	 */
	@Override
	public void onResume() {
		AlarmUtil.l_log("AlarmActivityWeather::onResume()");
		super.onResume();

		// 알람 정보를 읽은 경우 버튼 터치 처리 등록
		Boolean read_info = alarm_read_info();
		if(read_info) {
			close_btn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						AlarmUtil.l_log("AlarmActivityWeather:: close_btn click alarm_type=" + alarm_type);
						isFinish = true;
						AlarmUtil.file_log(_content, "AlarmActivityWeather:: alarm out by touch");
						AlarmUtil.sendGPS(_content, t_id, 1, null);
						stop_alarm();
					}
					return true;
				}
			});
			retry_btn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						AlarmUtil.l_log("AlarmActivityWeather:: retry_btn click");
						stop_sound();
						start_weather();
						time_count = 0;
						limit_time = 60;
					}
					return true;
				}
			});
		}
	}
	/**
	 * Seconds before the clock timer closes the alarm on its own; it starts at 120 and the retry
	 * button sets it to 60.
	 */
	int limit_time = 120;

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop(){
		super.onStop();
		AlarmUtil.l_log("AlarmActivityWeather::onStop()");
	}
	@Override
	public void onRestart() {
		AlarmUtil.l_log("AlarmActivityWeather::onRestart()");
		super.onRestart();
	}

	/**
	 * Sends code 2 through AlarmUtil.sendGPS, runs stop_alarm if the alarm was not already closed,
	 * and clears the static weather callback only if it is still this instance's. A callback
	 * installed later by another instance is left in place.
	 */
	@Override
	public void onDestroy() {
		AlarmUtil.file_log(_content, "AlarmActivityWeather::onDestroy()");

		notice_ad.remove_ad();

		AlarmUtil.sendGPS(_content, t_id, 2, null);

		if(isFinish == false) {
			stop_alarm();
		}
		if (Weather.weather_callback == weather_callback) Weather.weather_callback = null;
		super.onDestroy();
	}
}

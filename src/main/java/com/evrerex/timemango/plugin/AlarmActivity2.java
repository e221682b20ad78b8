/*
 * Shows a full-screen alarm over the lock screen, plays a short signature clip followed by a
 * spoken sequence of the current hour, the current minute and the alarm's own sound, and shows a
 * native ad under the alarm message. onCreate reads t_id and p_id from the launching intent, loads
 * the alarm record through AlarmUtil, fills alarm_sound_list with "type@path" entries and starts
 * ad loading. onResume starts playback once, guarded by sound_index being -1. Playback is chained
 * through MediaPlayer completion callbacks: play_signiture hands off to play_sound_list, which
 * advances sound_index until the list ends and then restores the volume. A touch dismisses the
 * alarm through openAlter, and stop_sound uses isFinish so that teardown runs only once.
 */
package com.evrerex.timemango.plugin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.evsatix.timemango2.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmActivity2 extends Activity {
  String mAlarmNote, mSound;
  private Context _content;
  /**
   * Both default to 0 and are replaced by intent extras in onCreate. p_id selects the alarm group
   * (its category and the time-delay check), and t_id selects the alarm record and is passed on to
   * the snooze reset, the GPS calls and ConfirmPopup.
   */
  int     p_id = 0, t_id = 0;
  /**
   * Parsed in onCreate from the alarm record's "volume" string, so a non-numeric value throws
   * inside the try block and ends setup there.
   */
  float   volume = 0;
  Handler type_0_handler = null;
  Runnable myRunnable = null;
  private String   package_name = "com.evsatix.timemango2";
  /**
   * Taken from the backgrounds of flower_icon_image and final_ani_imageView in onCreate. They are
   * started and stopped only in onWindowFocusChanged.
   */
  AnimationDrawable final_water_frameAnimation, final_ani_frameAnimation;
  ImageView final_ani_imageView;
  ImageView final_icon_image;
  ImageView flower_icon_image;
  RelativeLayout final_main;
  ImageView      final_msg_back;
  TextView       final_msg;
  private AdLoader   adLoader;
  private UnifiedNativeAd nativeAd;
  // TEST용
  private static final String admob_native_id_test = "ca-app-pub-3940256099942544/2247696110"; // Default Id
  // Real용  타임 망고
  private static final String admob_native_id = "YOUR_ADMOB_NATIVE_AD_UNIT_ID";
  RelativeLayout ad_main_view;
  RelativeLayout r_layout;
  String        m_category;
  /**
   * Filled in onCreate in play order: the hour clip, the minute clip when the minute is above 0,
   * and then the alarm sound. The "mp3" type resolves under the voice documents folder and the
   * "CUS" type under the alarms folder. The list stays empty when the sound is "silent" or when
   * setup fails.
   */
  ArrayList<String> alarm_sound_list = new ArrayList<String>(); // "type@path" 형식 string list
  MediaPlayer list_Player = null;
  /**
   * -1 means playback has not started yet. onResume sets it to 0 only on the first resume, so
   * coming back to the screen does not replay the sequence. Each completion in play_sound_list
   * adds 1.
   */
  int sound_index = -1;
  /**
   * Set by stop_sound. It lets teardown run once and stops the signature's completion callback
   * from starting the spoken list after a dismissal.
   */
  boolean isFinish = false;
  /**
   * Overwritten in onCreate from AlarmUtil.getAlarmSound. Any value other than 1 plays on the
   * music stream.
   */
  int alarm_speaker = 1; // 0 media 1 alarm
  private MusicIntentReceiver myReceiver;

    /**
     * Unguarded teardown: stops vibration, background music and voice, and frees the current
     * player. It can run any number of times, while stop_sound wraps it so that it runs once per
     * alarm.
     */
    public void _stop_sound() {
        AlarmUtil.l_log("AlarmActivity2::_stop_sound()");

        AlarmUtil.vibrate_stop(_content);
        AlarmUtil.stop_bgm();

        if(list_Player != null) {
            // Nulling the field matters because the onPrepared callbacks check list_Player before
            // they call start.
            list_Player.release();
            list_Player = null;
        }
        AlarmUtil.stop_voice();
    }

    public void stop_sound() {

      // Both a touch dismissal and onDestroy reach this method, so the flag keeps the second call
      // from restoring the radio volume again.
      if( isFinish == true ) {
        return;
      }
      isFinish = true;

      AlarmUtil.l_log("AlarmActivity2::stop_sound()");
      _stop_sound();
      // Puts back the radio volume that onResume set to 0 when the alarm started playing.
      AlarmUtil.radioVolnum(_content, AlarmUtil.radio_volume);

    }

    /**
     * The dismissal path for both touch listeners. When AlarmUtil.checkTimeDelay is true for this
     * group, it opens ConfirmPopup with both ids and closes. Otherwise it resets this alarm's
     * snooze with zeros and leaves through stop_alarm.
     */
    public void openAlter() {
      if(AlarmUtil.checkTimeDelay(_content,this.p_id) == true) {
        Intent intent = new Intent(_content, ConfirmPopup.class);
        intent.putExtra("p_id", p_id);
        intent.putExtra("t_id", t_id);
        AlarmUtil.l_log("NotiService::callActivty()) step 1");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );

        _content.startActivity(intent);

        // Sound is stopped before finish so that the player and the vibration do not outlive the
        // screen.
        stop_sound();
        finish();
      } else {

        // Both snooze arguments are 0, which clears the snooze for t_id before the alarm closes.
        AlarmUtil.changeAlarmSnoozeTime(_content, t_id, 0,0);

        stop_alarm();

      }
    }

    /**
     * Stops all sound, then starts MainActivity in a new task only when
     * AlarmUtil.checkMainActivity reports it is not running, and then finishes this screen.
     */
    public void stop_alarm() {

      AlarmUtil.file_log(_content, "AlarmActivity2::stop_alarm()");

      stop_sound();

      if( AlarmUtil.checkMainActivity(_content,MainActivity.class.getName())  == false ) {
        Intent intent = new Intent(_content, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        _content.startActivity(intent);
      }

      AlarmUtil.l_log("AlarmActivity2::stop_alarm() end");

      finish();
    }


    /**
     * An AnimationDrawable cannot run before its window is attached, so the frame animations are
     * started here on gaining focus rather than in onCreate. They are stopped again whenever focus
     * is lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if( final_water_frameAnimation != null )final_water_frameAnimation.start();
            if( final_ani_frameAnimation != null ) final_ani_frameAnimation.start();
        } else {
            if( final_water_frameAnimation != null )final_water_frameAnimation.stop();
            if( final_ani_frameAnimation != null ) final_ani_frameAnimation.stop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      // requestWindowFeature must come before setContentView, or the platform throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // These flags let the alarm show over the keyguard, dismiss it, turn the display on and keep
      // it on while the alarm is shown.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                           |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                           | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                           | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                          );

      // _content is the activity itself. The listeners, the player callbacks and the inner network
      // task use it as their Context.
      _content = this;
      AlarmUtil.file_log(this, "AlarmActivity2::onCreate()  start");

        // 헤드폰 잭 뽑음 이벤트 리시버 설정
      myReceiver = new MusicIntentReceiver();
      IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
      // Registered here and unregistered in onDestroy, so each onCreate is paired with exactly one
      // unregister.
      registerReceiver(myReceiver, receiverFilter);

      // Layouts and ids are looked up by name in package_name rather than through generated
      // constants. getIdentifier returns 0 for a name it cannot find, and setContentView then
      // fails on that 0.
      int view_id = getResources().getIdentifier("activity2_alarm", "layout", package_name);
      getResources().getIdentifier("final_ani_list", "layout", package_name);
      int final_icon_image_id = getResources().getIdentifier("final_icon_image", "id", package_name);
      int final_ani_imageView_id = getResources().getIdentifier("final_ani_imageView", "id", package_name);
      int flower_icon_image_id = getResources().getIdentifier("flower_icon_image", "id", package_name);
      int final_msg_back_id = getResources().getIdentifier("final_msg_back", "id", package_name);
      int final_msg_id = getResources().getIdentifier("final_msg", "id", package_name);
      int final_main_id = getResources().getIdentifier("final_main", "id", package_name);
      int ad_main_view_id = getResources().getIdentifier("ad_main_view", "id", package_name);
      int str_mango_face_ani_id = getResources().getIdentifier("mango_face_ani", "layout", package_name);
      int str_finish_round_ani_id = getResources().getIdentifier("finish_round_ani", "layout", package_name);

      AlarmUtil.l_log("AlarmActivity2::onCreate view_id="+view_id);
      setContentView(view_id);

      AlarmUtil.l_log("onCreate step 2");

      // Initialization runs asynchronously, and its callback only logs each adapter's state.
      // load_native_ad does not wait for it.
      MobileAds.initialize(this, new OnInitializationCompleteListener(){
        @Override
        public void onInitializationComplete(InitializationStatus initializationStatus) {
          AlarmUtil.l_log("onInitializationComplete()");
          Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
          for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
            String adapterClass = entry.getKey();
            AdapterStatus status = entry.getValue();

            AlarmUtil.l_log(String.format(
                    "키 : %s, 값 : %s",
                    adapterClass, status.getInitializationState()));
          }
        }
      });

      final_msg = this.findViewById(final_msg_id);
      final_main = this.findViewById(final_main_id);
      final_icon_image = this.findViewById(final_icon_image_id);
      final_ani_imageView = this.findViewById(final_ani_imageView_id);
      flower_icon_image = this.findViewById(flower_icon_image_id);
      ad_main_view = this.findViewById(ad_main_view_id);
      final_msg_back = this.findViewById(final_msg_back_id);

      flower_icon_image.setBackgroundResource(str_mango_face_ani_id);
      // The cast requires the resource to inflate to an AnimationDrawable. This code sits outside
      // the try block, so a mismatch ends onCreate with an exception.
      final_water_frameAnimation = (AnimationDrawable) flower_icon_image.getBackground();

      final_ani_imageView.setBackgroundResource(str_finish_round_ani_id);
      final_ani_frameAnimation = (AnimationDrawable) final_ani_imageView.getBackground();

      // Both touch listeners return true to consume every event, and only ACTION_UP calls
      // openAlter, so one tap dismisses the alarm once, on release.
      final_main.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

          final int action = event.getAction();
          if (action == MotionEvent.ACTION_UP) {
            AlarmUtil.file_log(_content, "AlarmActivity2::alarm out by touch");
            openAlter();
          }
          return true;
        }
      });
      final_msg_back.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

          final int action = event.getAction();
          if (action == MotionEvent.ACTION_UP) {
            AlarmUtil.file_log(_content, "AlarmActivity2::alarm out by touch");
            openAlter();
          }
          return true;
        }
      });

      // main icon 초기화
      final_icon_image.setVisibility(View.GONE);
      // Both icons stay hidden until the alarm data loads. If the try block below fails, they
      // remain hidden.
      flower_icon_image.setVisibility(View.GONE);

      // alarm_speaker
      alarm_speaker =AlarmUtil.getAlarmSound(_content);


      getResources().getAssets();


      // 음악 실행
      Bundle extras = getIntent().getExtras();

      // Any failure in here is caught and only logged: absent extras, a missing JSON key, an empty
      // alarm array or a bad number. In that case alarm_sound_list stays empty and no ad is
      // loaded, but onResume still plays the signature clip.
      try{

        final_msg.setText("");
        if( extras.get("t_id") != null )
          t_id = Integer.parseInt(extras.get("t_id").toString());

        if( extras.get("p_id") != null )
          p_id = Integer.parseInt(extras.get("p_id").toString());

        JSONObject ja = AlarmUtil.getAlarmGroupData(this,p_id);
        m_category = ja.getString("category");

        // Only the first element is read, and an empty array throws a JSONException that the catch
        // below absorbs.
        JSONArray jsonArray = AlarmUtil.getAlarmData(this, t_id);
        JSONObject obj = (JSONObject) jsonArray.get(0);

        String lang_nat = obj.getString("lang_nat");
        String voice = obj.getString("voice_code");
        // For example, lang_nat "en" and voice_code "v2" give the key "en_v2" for ment_data and
        // the voice_path "en/v2/" for every clip below.
        String lang_key = lang_nat+"_"+voice;

        JSONObject menta_data = (JSONObject) obj.get("ment_data");
        JSONObject lang_data = (JSONObject) menta_data.get(lang_key);


        mAlarmNote = lang_data.getString("alarm_note");
        mSound = lang_data.getString("sound");
        String voice_path = lang_nat+"/"+voice+"/";

        String temp = obj.getString("volume");
        volume = Float.parseFloat(temp);

        if( extras.get("preview") != null ) {
          Integer.parseInt(extras.get("preview").toString());
        }

        // 음악 파일이 있으면 플레이 리스트를 추가 한다.
        if( mSound != null && mSound.equals("silent") == false) {

          // 현재 시간을 얻음
          java.util.Date date = new java.util.Date();
          // Date.getHours and Date.getMinutes use the default time zone and return 0-23 and 0-59.
          int c_hour = date.getHours();
          int c_minute = date.getMinutes();

          alarm_sound_list.clear();

          // Example: at 15:07 the list gets "time/pm_3_h.mp3" and then "time/7m.mp3". Hours 0
          // through 12 take the am branch with the raw hour, so noon becomes "am_12_h.mp3".
          if( c_hour > 12) {
            int tmp_hour = c_hour % 12;
            alarm_sound_list.add("mp3@"+voice_path+"time/pm_"+tmp_hour+"_h.mp3");
          } else {
            alarm_sound_list.add("mp3@" + voice_path + "time/am_" + c_hour + "_h.mp3");
          }

          // On the hour no minute clip is added, so the list holds two entries instead of three.
          if( c_minute > 0 ) {
            alarm_sound_list.add("mp3@"+voice_path+"time/"+c_minute+"m.mp3");
          }

          // A sound name containing "CUS_" anywhere is tagged CUS. It keeps the voice_path prefix,
          // but play_sound_list resolves it under the alarms folder instead of the voice folder.
          if( mSound.contains("CUS_")) {
            alarm_sound_list.add("CUS@"+voice_path+mSound);
          } else {
            alarm_sound_list.add("mp3@"+voice_path+mSound);
          }
        }


        AlarmUtil.stop_radio();
        this.final_msg_back.setVisibility(View.GONE);
        this.final_msg.setTextColor(Color.parseColor("#82be19"));
        this.final_msg.setText(this.mAlarmNote);
        this.flower_icon_image.setVisibility(View.VISIBLE);
        this.final_icon_image.setVisibility(View.GONE);

        AlarmUtil.stopGPSTracker(this);
        AlarmUtil.sendGPS(this,t_id,0, null );
        // Reached only if every step above succeeded. FreeWaterNetworkTask also calls
        // load_native_ad.
        load_native_ad();

      } catch ( Exception e) {
        AlarmUtil.file_log(_content, "AlarmActivity2::onCreate bg_bitmap load fail");
      }


      AlarmUtil.file_log(_content, "AlarmActivity2::onCreate end");

    }


    /**
     * Plays the entry at sound_index, which must lie between 0 and the list size minus 1. It is
     * first called from play_signiture's completion with index 0, and then from its own completion
     * callback for each following entry.
     */
    public void play_sound_list() {

        AlarmUtil.l_log("AlarmActivity1::play_sound_list() start sound_index="+sound_index);

        String _str = alarm_sound_list.get(sound_index);
        AlarmUtil.l_log("AlarmActivity1::play_sound_list() _str="+_str);



        // Any earlier player is freed first, so at most one MediaPlayer is held in list_Player at
        // a time.
        if( list_Player != null ) {
            list_Player.release();
            list_Player = null;
        }

        if( _str != null ) {
            String[] temp = _str.split("@");
            String type = temp[0];
            String filename = temp[1];

            AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() type="+type+",filename="+filename);


            list_Player = new MediaPlayer();

            // The stream type is set before setDataSource and prepareAsync, because MediaPlayer
            // only honours it before preparation.
            if (alarm_speaker == 1)
                list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
            else
                list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);


          if( type.equals("CUS") ) {
                try {
                    // CUS files come from the app's external alarms directory with a TimeMango
                    // subfolder. If setDataSource throws an IOException, the bundled loading.mp3
                    // asset is played in its place so the chain can continue.
                    String doc_dir = getExternalFilesDir(Environment.DIRECTORY_ALARMS+"/TimeMango").toString();
                    String sound_url = doc_dir + "/" + filename;

                  AlarmUtil.l_log("AlarmActivity1::play_sound_list() sound_url=" + sound_url);

                    list_Player.setDataSource(sound_url);
                    list_Player.setLooping(false);

                } catch (IOException e) {
                  AlarmUtil.log_stack_trace(_content, "AlarmActivity1::play_sound_list()", e.getStackTrace());

                  AssetManager mManager = _content.getResources().getAssets();
                    try {
                      AssetFileDescriptor afd = mManager.openFd("www/sound/loading.mp3");
                      list_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                      afd.close();
                      list_Player.setLooping(false);
                    } catch (Exception e2) {
                      AlarmUtil.log_stack_trace(_content, "AlarmActivity2::play_sound_list() read mp3 error ", e2.getStackTrace());
                        // If even the asset cannot be opened, the method returns without
                        // preparing. No completion callback then fires, so the rest of the list is
                        // skipped and the volume restore is never reached.
                        return;
                    }

                }
            } else if (type.equals("mp3")) {
                try {
                    // Voice clips come from the documents directory under "voice", for example
                    // ".../voice/en/v2/time/pm_3_h.mp3". Any exception falls back to the bundled
                    // asset, as in the CUS branch.
                    String doc_dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString();
                    String sound_url = doc_dir + "/"+filename;

                    list_Player.setDataSource(sound_url);
                    list_Player.setLooping(false);

                } catch (Exception e) {
                  AlarmUtil.log_stack_trace(_content, "AlarmActivity1::play_sound_list()", e.getStackTrace());

                  AssetManager mManager = _content.getResources().getAssets();
                    try {
                      AssetFileDescriptor afd = mManager.openFd("www/sound/loading.mp3");
                      list_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                      afd.close();
                      list_Player.setLooping(false);
                    } catch (Exception e2) {
                      AlarmUtil.log_stack_trace(_content, "AlarmActivity1::play_sound_list() read mp3 error ", e2.getStackTrace());
                        return;
                    }

                }
            }

          AlarmUtil.l_log("AlarmActivity1::play_sound_list() step 1");

            // Preparation is asynchronous, so playback starts here once the media is ready, and
            // only if the field has not been cleared by a stop in the meantime.
            list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                  AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onPrepared()");

                    if( list_Player != null ) {
                        list_Player.start();
                    } else {
                      AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onPrepared() mp is null");
                    }

                  AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onPrepared() end");
                }
            });

            // Each completion frees the player, moves to the next index and recurses. Example:
            // with three entries, indexes 0, 1 and 2 play, and after the third the index is 3,
            // which equals the size, so the volume is restored for the alarm_speaker stream.
            list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                  AlarmUtil.file_log(_content, "AlarmActivity2::play_sound_list() onCompletion() start");

                    list_Player.release();
                    list_Player = null;

                    int size = alarm_sound_list.size();
                    sound_index++;

                    AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onCompletion() size<index[" + size + "<" + sound_index + "]");

                    // 추가할 내용이 있으면
                    if(size > sound_index) {
                        play_sound_list();
                    }  else {

                      AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onCompletion() end");
                      // 사운드 복구
                      AlarmUtil.sound_volume_restore_by_type(_content  ,alarm_speaker );
                    }

                  AlarmUtil.file_log(_content, "AlarmActivity1::play_sound_list() onCompletion() logic end");
                }
            });

          // prepareAsync keeps the UI thread free while the file is prepared, and the listeners
          // above do the rest.
          list_Player.prepareAsync();
        }

    }


    @Override
    public void onResume() {
      AlarmUtil.l_log("AlarmActivity2::onResume()");
      super.onResume();

      // The -1 check makes this block run once per activity instance. Later resumes, for example
      // after the screen turns off and on again, do not restart the sound.
      if( sound_index == -1) {
        sound_index = 0;
        AlarmUtil.sendGPS(_content, t_id,9,null);
        // The radio is muted while the alarm speaks. stop_sound sets it back to
        // AlarmUtil.radio_volume.
        AlarmUtil.radioVolnum(_content,0);

        play_signiture();

      }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onStop() {

        super.onStop();
      AlarmUtil.l_log("AlarmActivity2::onStop()");


    }

    public void onRestart() {
      AlarmUtil.l_log("AlarmActivity2::onRestart()");
        super.onRestart();
    }

    /**
     * Frees the loaded ad and stops the sound. The stop does nothing more if a dismissal already
     * ran it, because of isFinish. The headset receiver registered in onCreate is then released.
     */
    @Override
    public void onDestroy() {
      AlarmUtil.file_log(_content, "AlarmActivity2::onDestroy()");
      if (nativeAd != null) {
            nativeAd.destroy();
        }

        stop_sound();

        super.onDestroy();
        unregisterReceiver(myReceiver);
    }


    /**
     * Builds an AdLoader for the unit id from AlarmUtil.getAdID and starts one request. A failure
     * is only logged and leaves the ad area empty. A successful load hides both icons and hands
     * the ad to view_native. Each call replaces adLoader with a new loader.
     */
    private void load_native_ad() {
      AlarmUtil.l_log("load_native_ad() start");

      String str_id = AlarmUtil.getAdID(this);
        AdLoader.Builder builder = new AdLoader.Builder(this, str_id);
        adLoader = builder.forUnifiedNativeAd(
          new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
              AlarmUtil.l_log("load_native_ad() onUnifiedNativeAdLoaded()");
              // Kept in a field so that onDestroy can destroy it. A later load replaces the
              // reference.
              nativeAd = unifiedNativeAd;
              final_icon_image.setVisibility(View.GONE);
              flower_icon_image.setVisibility(View.GONE);

              view_native();
            }
          }).withAdListener(
          new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
              AlarmUtil.l_log("load_native_ad() onAdFailedToLoad()");
            }

            @Override
            public void onAdClicked( ) {
              // 광고 클릭시(클릭횟수 측정)
              AlarmUtil.l_log("load_native_ad() onAdClicked()");
            }
          }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        adLoader.loadAd(new AdRequest.Builder().build());

      AlarmUtil.l_log("load_native_ad() end");

    }

    /**
     * Runs on the UI thread because the load callback may arrive elsewhere. It inflates the
     * ad_layout resource as a UnifiedNativeAdView, fills it, and adds it to ad_main_view inside a
     * new full-width RelativeLayout, centred and sized to its content.
     */
    private void view_native() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AlarmUtil.l_log("view_native() start");

                if (nativeAd != null) {
                  AlarmUtil.l_log("view_native() step 1");
                  int ad_layout_id= getResources().getIdentifier("ad_layout", "layout", package_name);
                    AlarmUtil.l_log("view_native() step 2");
                    final UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                            .inflate(ad_layout_id, null);
                  AlarmUtil.l_log("view_native() step 3");

                    populateUnifiedNativeAdView(nativeAd, adView);
                  AlarmUtil.l_log("view_native() step 4");

                  float dpi = getResources().getDisplayMetrics().density;
                    RelativeLayout.LayoutParams lp
                            = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                    r_layout = new RelativeLayout(_content);
                    r_layout.addView(adView,lp);

                    ad_main_view.addView(r_layout);

                  AlarmUtil.l_log("view_native() step 6");
                }

              AlarmUtil.l_log("view_native() end");


            }
        });
    }

    /**
     * Binds the layout's views, found by id name, to the ad's headline, icon, store and
     * advertiser. Each missing asset makes its view INVISIBLE rather than GONE, so the layout
     * keeps its spacing.
     */
    private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
      AlarmUtil.l_log("populateUnifiedNativeAdView() start" );

      int ad_media_view_id = getResources().getIdentifier("ad_media_view", "id", package_name);
      int ad_primary_id = getResources().getIdentifier("ad_primary", "id", package_name);
      int ad_icon_id = getResources().getIdentifier("ad_icon", "id", package_name);
      int ad_secondary_id= getResources().getIdentifier("ad_secondary", "id", package_name);
      int ad_notification_view_id= getResources().getIdentifier("ad_notification_view", "id", package_name);


      // Set the media view.
        adView.setMediaView((MediaView) adView.findViewById(ad_media_view_id));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(ad_primary_id));
        adView.setIconView(adView.findViewById(ad_icon_id));
        adView.setStoreView(adView.findViewById(ad_secondary_id));
        adView.setAdvertiserView(adView.findViewById(ad_notification_view_id));

        // The casts below assume the headline, store and advertiser views are TextViews and the
        // icon view is an ImageView in ad_layout.
        if( nativeAd.getHeadline() == null) {
            adView.getHeadlineView().setVisibility(View.INVISIBLE);
        } else {
          AlarmUtil.l_log("populateUnifiedNativeAdView() nativeAd.getHeadline=" + nativeAd.getHeadline());
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            adView.getHeadlineView().setVisibility(View.VISIBLE);
        }

        if( nativeAd.getIcon() == null) {
          AlarmUtil.l_log("populateUnifiedNativeAdView() nativeAd.getIcon no icon");
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);

        }


        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);

          AlarmUtil.l_log("populateUnifiedNativeAdView() nativeAd.getStore no view" );
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());

          AlarmUtil.l_log("populateUnifiedNativeAdView() nativeAd.getStore=" + nativeAd.getStore());

        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);

          AlarmUtil.l_log("populateUnifiedNativeAdView() nativeAd.getAdvertiser no view" );
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
          AlarmUtil.l_log("populateUnifiedNativeAdView() nativeAd.getAdvertiser=" + nativeAd.getAdvertiser());
        }

      AlarmUtil.l_log("populateUnifiedNativeAdView() step 3" );

      // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);

      AlarmUtil.l_log("populateUnifiedNativeAdView() step 4" );
      // Get the video controller for the ad. One will always be provided, even if the ad doesn't
        // have a video asset.
        VideoController vc = nativeAd.getVideoController();

        // Logs whether or not this ad has a video asset.
        if (vc.hasVideoContent()) {
            // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
            // VideoController will call methods on this object when events occur in the video
            // lifecycle.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                  AlarmUtil.l_log("Video status: Video playback has ended.");
                  super.onVideoEnd();
                }
            });
        } else {
          AlarmUtil.l_log("Video status: Ad does not contain a video asset.");
        }

      AlarmUtil.l_log("populateUnifiedNativeAdView() end");

    }

    /**
     * Does nothing when AlarmUtil.getConnectivityStatus reports 0. Otherwise it posts the player
     * id and the server version to the CTodayWater/run path on the configured server, and
     * FreeWaterNetworkTask handles the reply on the UI thread.
     */
    public void today_water(Context _context ) {

        // 네트웍 체크 해서 사용량 확인
        if( AlarmUtil.getConnectivityStatus(_context) == 0 ) return;
        String _url = AlarmUtil.getServerAddress(_context) + "/CTodayWater/run";
        ContentValues values = new ContentValues();
        int idPlayerData = AlarmUtil.getPlayerData(_context);
        values.put("idPlayerData", idPlayerData);
        values.put("server_ver", AlarmUtil.getServerVersion(_context));

        AlarmUtil.l_log("today_water url:" + _url);
        AlarmUtil.l_log("today_water idPlayerData:" + idPlayerData);

        FreeWaterNetworkTask t = new FreeWaterNetworkTask(_url, values);
        t.execute();

    }

    /**
     * Plays the bundled loading.mp3 once as the alarm's opening clip. Its completion starts
     * play_sound_list at the index 0 that onResume set, but only while the alarm is still active
     * and the list has entries.
     */
    public void play_signiture() {

        if( list_Player != null ) {
            list_Player.release();
            list_Player = null;
        }

        list_Player = new MediaPlayer();

        if (alarm_speaker == 1)
            list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
        else
            list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

          AssetManager mManager = _content.getResources().getAssets();
        try {
            AssetFileDescriptor afd = mManager.openFd("www/sound/loading.mp3");
            list_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            list_Player.setLooping(false);
        } catch (Exception e2) {
          AlarmUtil.log_stack_trace(_content, "AlarmActivity2::play_signiture() read mp3 error ", e2.getStackTrace());
            // If the asset fails, no preparation happens, so neither the signature nor the spoken
            // list plays.
            return;
        }

      AlarmUtil.l_log("AlarmActivity2::play_sound_list() step 1");

        list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
              AlarmUtil.file_log(_content, "AlarmActivity2::play_signiture() onPrepared()");

                if( list_Player != null ) {
                    list_Player.start();
                } else {
                  AlarmUtil.file_log(_content, "AlarmActivity2::play_signiture() onPrepared() mp is null");
                }
            }
        });

        list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
              AlarmUtil.file_log(_content, "AlarmActivity2::play_signiture() onCompletion() start");

                // The finished player is freed before the list starts, because play_sound_list
                // creates its own player in the same field.
                list_Player.release();
                list_Player = null;
                // the spoken time and alarm sound follow the signature
                if( isFinish == false && alarm_sound_list.size() > 0 )
                    play_sound_list();
            }
        });

        list_Player.prepareAsync();
    }

    /**
     * Because super.onBackPressed is not called, the activity stays open, and a touch is the only
     * way to dismiss it.
     */
    @Override
    public void onBackPressed() {
        // back key is ignored while the alarm is showing
    }

  /**
   * A non-static inner class, so onPostExecute can change the activity's views directly.
   * doInBackground runs the request off the main thread, and onPostExecute runs back on it.
   */
  public class FreeWaterNetworkTask extends AsyncTask<Void, Void, String> {

    private String url;
    private ContentValues values;

    public FreeWaterNetworkTask(String url, ContentValues values) {

      this.url = url;
      this.values = values;
    }

    @Override
    protected String doInBackground(Void... params) {
      String result; // 요청 결과를 저장할 변수.
      RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
      // The reply string goes unchanged to onPostExecute, which does all parsing and validation.
      result = requestHttpURLConnection.request(url, values); // 해당 URL로 부터 결과물을 얻어온다.

      return result;
    }

    @Override
    protected void onPostExecute(String s) {
      super.onPostExecute(s);

      // The response must be a plain integer. Null or any other text is treated as zero.
      int wateamount = 0;
      try {
        wateamount = Integer.parseInt(s);
      } catch (NumberFormatException e) {
        AlarmUtil.l_log("FreeWaterNetworkTask invalid value:" + s);
      }
      AlarmUtil.l_log("FreeWaterNetworkTask value:" + wateamount);

      // A positive amount, such as 30, shows the gift icon and inserts the number into the gift
      // message in black. Zero or less puts back the same screen onCreate builds: the alarm note
      // in green with the flower icon.
      if( wateamount > 0 ) {
        final_icon_image.setVisibility(View.VISIBLE);
        flower_icon_image.setVisibility(View.GONE);
        final_msg_back.setVisibility(View.GONE);
        final_msg.setTextColor(Color.parseColor("#000000"));
        final_msg.setText("망고잎 "+wateamount+"ml를 선물 받으세요");
      } else  {
        final_msg_back.setVisibility(View.GONE);
        final_msg.setTextColor(Color.parseColor("#82be19"));
        final_msg.setText(mAlarmNote);
        flower_icon_image.setVisibility(View.VISIBLE);
        final_icon_image.setVisibility(View.GONE);
      }
      // Runs after either branch and requests another ad, which view_native adds to ad_main_view
      // next to any ad already shown.
      load_native_ad();

    }
  }
}

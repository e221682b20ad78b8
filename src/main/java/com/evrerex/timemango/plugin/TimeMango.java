/*
 * Connects a Cordova web page to native Android features. execute turns each action string into
 * alarm scheduling, sound, voice, radio, news reading, downloads, settings or screen launches,
 * mostly by calling static AlarmUtil, TMZip and NewsRead helpers, and answers on the caller's
 * CallbackContext. Alarm batches from snooze and wakeup run on a worker thread through setAlarms,
 * which maps each hour and minute to a numeric alarm id and retries each entry until its change is
 * confirmed. State is shared through static callback fields, the registered date-change receiver
 * and SoundPool ids, which the init actions must load before the matching play actions run.
 */
package com.evrerex.timemango.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.Voice;
import com.facebook.FacebookSdk;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold per-plugin sound, receiver and download state. The public static
 * CallbackContext fields are shared, so permission results and later code paths can answer a
 * JavaScript call made earlier.
 */
public class TimeMango extends CordovaPlugin  {

	/**
	 * Prefixes the error text sent back to JavaScript, for example "TimeMango error: invalid
	 * json". AlarmUtil.LOG_TAG is a separate field that _init sets from the page's argument.
	 */
	private static String                    LOG_TAG              = "TimeMango";

	//cordova
	public  static CallbackContext 			connectionCallbackContext;

	AmazonPollyPresigningClient					client;
	DescribeVoicesRequest						describeVoicesRequest;
	List<Voice>									voices;

	/**
	 * Non-null only while this instance has registered the receiver. _init checks it to avoid a
	 * second registration, and onDestroy unregisters it and clears it.
	 */
	DateChangeReceiver							mDateChangeReceiver;

	private final String             setting_filename    = "time_mango";
	/**
	 * Package searched by getIdentifier when raw sound resources are resolved by name in
	 * init_effect_sound and jog_sound_init. If the resources are not found in this package,
	 * getIdentifier returns 0 for them.
	 */
	private String                   package_name        = "com.evsatix.timemango2";

	private MediaPlayer              mediaPlayer          = null;
	private Vibrator                 vibrator             = null;
	private int                      nCurrentVolumn       = -1;
	private AudioManager             audioManager         = null;
	int                              max_play_voice_count = 3;
	int                              play_voice_count     = 0;

	public  			TimeMango()        {  }

	@Override
	public void initialize(CordovaInterface my_cordova, CordovaWebView my_webView) {
		super.initialize(my_cordova, my_webView);

		AlarmUtil.my_cordova = my_cordova;
		AlarmUtil.my_webView = my_webView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// After the base class has handled the change, runs a JavaScript call to a function named
		// onConfigurationChanged through AlarmUtil, so the page needs to define that function.
		AlarmUtil.sendJavascript("onConfigurationChanged();");
	}

	@Override
	public void onDestroy() {
		// The receiver is registered on the application context in _init, so it is unregistered on
		// the same context. Clearing the field makes a second onDestroy do nothing.
		if (mDateChangeReceiver != null) {
			cordova.getActivity().getApplicationContext().unregisterReceiver(mDateChangeReceiver);
			mDateChangeReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onReset() {
		AlarmUtil.l_log("Wakeup Plugin onReset");

		super.onReset();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		try {
			if (action.equals("mediation_test")) {
				AlarmUtil.l_log("TimeMango::mediation_test start");
				// Opens the ads mediation test suite over the current activity and then
				// acknowledges. No result about the suite itself comes back.
				MediationTestSuite.launch(cordova.getActivity());

				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

				AlarmUtil.l_log("TimeMango::mediation_test end");
			} else if (action.equals("init")) {
				// Expects two strings: a log tag, and a debug flag that Boolean.valueOf turns into
				// true only for "true" in any casing. So "1" or "yes" leave debug off.
				_init(args.getString(0), Boolean.valueOf(args.getString(1)));

				AlarmUtil.createPushChannel(cordova.getActivity().getApplicationContext());

				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				// The "init" callback becomes the shared channel used later by setAlarms.
				// A later "snooze" or "wakeup" call replaces it.
				connectionCallbackContext = callbackContext;

				return true;
			} else if (action.equals("test_confirm")) {
				// Test screen launch with fixed ids. Here p_id and t_id go in as int extras, while
				// the call_alarm_view branches below pass them as strings.
				Intent _mIntent = new Intent(cordova.getActivity().getApplicationContext(), ConfirmPopup.class);
				_mIntent.putExtra("p_id", 1);
				_mIntent.putExtra("t_id", 1);
				AlarmUtil.l_log("NotiService::callActivty()) step 1");
				_mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				cordova.getActivity().getApplicationContext().startActivity(_mIntent);

				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

			} else if (action.equals("sound_type")) {
				AudioManager _Amanager = (AudioManager) cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				// Reports the ringer mode as 0 for silent, 1 for vibrate and 2 for normal. nRtn
				// starts at 0, so any other mode value is reported the same as silent.
				int nRtn = 0;
				if (_Amanager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				    nRtn = 0;
				} else  if (_Amanager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
					nRtn = 1;
				} else  if (_Amanager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					nRtn = 2;
				}
    			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, nRtn));
			} else if (action.equals("test_log")) {
				// Sends a test log entry named "CRadio" that holds the current static radio id and
				// type 1.
				JSONObject data = new JSONObject();
				data.put("id", AlarmUtil.radio_id);
				data.put("type", 1);
				Weather.sendLog(cordova.getActivity().getApplicationContext(), "CRadio", data);

				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

				return true;
			} else if (action.equals("test_weather")) {
				AlarmUtilCallback _VoiceUtilCallback = new AlarmUtilCallback() {
					public void completePlayList() {
						AlarmUtil.l_log("test_weather call_back completeBGM()");
					}
					public void completeBGM() {

					}

					@Override
					public void error() {

					}

					@Override
					public void startBGM() {

					}
				};

				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("test_delay_alarm")) {
				// Both ids must be JSON numbers. t_id is stored under the extra name "id", not
				// "t_id".
				int p_id = args.getInt(0);
				int t_id = args.getInt(1);
	
				Intent _mIntent = new Intent(cordova.getActivity().getApplicationContext(), DelayAlarm.class);
				_mIntent.putExtra("id", t_id);
				_mIntent.putExtra("p_id", p_id);
				_mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cordova.getActivity().getApplicationContext().startActivity(_mIntent);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	
				return true;
			} else if (action.equals("sound_effect_init")) {
				// Must run before any "sound_effect" call, because play_sound_effect looks names
				// up in the map this fills.
				init_effect_sound(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	
				return true;
			} else if (action.equals("sound_effect")) {
				String sound_name = args.getString(0);
				play_sound_effect(sound_name);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	
				return true;
			} else if (action.equals("getNation")) {
				String nation = AlarmUtil.getLanguageCountryCode(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, nation));
	
				return true;
			} else if (action.equals("checkBaseVoice")) {
				// Creates the "/voice" folder when checkFolderForDic reports it missing, then
				// unzips the base voice pack for the given code. OK is sent once base_unzip
				// returns.
				String voice_code = args.getString(0);
				String voice_folder = "/voice";	

				Boolean _check = TMZip.checkFolderForDic(cordova.getActivity().getApplicationContext(), voice_folder);
				if (_check == false) {
					TMZip.createFolderForDoc(cordova.getActivity().getApplicationContext(), voice_folder);
				}
				TMZip.base_unzip(cordova.getActivity().getApplicationContext(), voice_code);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;

			} else if (action.equals("checkFolder")) {
				String voice_code = args.getString(0);
				// Answers true or false for the folder "/voice/" plus the code, so code "en"
				// checks "/voice/en".
				Boolean _check = TMZip.checkFolderForDic(cordova.getActivity().getApplicationContext(), "/voice/" + voice_code);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, _check));
				return true;
			} else if (action.equals("jog_sound_init")) {
				String cus_file_path = args.getString(0);
				// The second argument is how many copies of the jog sound to load into the pool,
				// and it sets the play cycle length.
				int jog_sounds_max = args.getInt(1);
				jog_sound_init(cordova.getActivity().getApplicationContext(), jog_sounds_max);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	
				return true;
			} else if (action.equals("jog_sound_play")) {
				jog_sound_play();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	
				return true;
			} else if (action.equals("isBeforeMinute")) {
    			// Reads the static AlarmUtil.isBeforeMinute flag at the moment of the call.
    			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, AlarmUtil.isBeforeMinute));
	
				return true;
			} else if (action.equals("runOtherApp")) {
				String _package = args.getString(0);
				// Launches the other app only when getInstallPackage reports it installed;
				// otherwise it answers ERROR without trying.
				if (AlarmUtil.getInstallPackage(cordova.getActivity().getApplicationContext(), _package) == true) {
					AlarmUtil.runOtherApp(cordova.getActivity().getApplicationContext(), _package);
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				} else {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
				}
	
				return true;
			} else if (action.equals("openPermission")) {
				AlarmUtil.openPermission(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("initMangoTime")) {
				// Cancels every per-minute alarm that checkAlarmEnter reports as set; see
				// initMangoTime.
				initMangoTime(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	
				return true;
			} else if (action.equals("init_voice")) {
				String voice_code = args.getString(0);
				AlarmUtil.check_init_voice(cordova.getActivity().getApplicationContext(), voice_code);

				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("restart_app")) {
				// restartApplication schedules the relaunch and finishes the activity task before
				// the OK below is sent.
				restartApp();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("open_web")) {
				String url_link = args.getString(0);

				open_web(url_link);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("shareViaEmail")) {
				String message = args.getString(0);

				// share_log sends its own OK after starting the share screen, so this branch sends
				// nothing itself.
				share_log(cordova.getActivity().getApplicationContext(), message, callbackContext);

				return true;
			} else if (action.equals("mail_to")) {
				String _subject = args.getString(0);
				String _message = args.getString(1);

				mail_to(_subject, _message, callbackContext);

				return true;
			} else if (action.equals("click_sound")) {
				AlarmUtil.play_click_sound(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("set_volume")) {
				String nVolume = args.getString(0);

				// The volume comes as a string and is parsed as a float. A value such as "abc"
				// throws NumberFormatException, which the generic catch turns into ERROR with the
				// exception message.
				AlarmUtil.sound_volume_up(cordova.getActivity().getApplicationContext(), Float.parseFloat(nVolume));
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	
				return true;
			} else if (action.equals("get_volume")) {
				int nVolume = AlarmUtil.get_sound_volume(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, nVolume));
	
				return true;
			} else if (action.equals("get_volume_max")) {
				int nVolume = AlarmUtil.get_sound_volume_max(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, nVolume));
	
				return true;
			} else if (action.equals("checkOverlayPermission")) {
				Boolean ans = AlarmUtil.checkOverlayPermission(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ans));
	
				return true;
			} else if (action.equals("overlayPermissionIntent")) {
				AlarmUtil.overlayPermissionIntent(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	
				return true;
			} else if (action.equals("checkBatteryOptimizations")) {
				int ans = AlarmUtil.checkBatteryOptimizations(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ans));
	
				return true;
			} else if (action.equals("openBatteryOptimizations")) {
				AlarmUtil.openBatteryOptimizations(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	
				return true;
			} else if (action.equals("translate")) {
				String language = args.getString(0);
				String country = args.getString(1);
				String data = args.getString(2);
	
				TranslateString(language, country, data, callbackContext);
				return true;
			} else if (action.equals("play_bgm")) {
				String file_name = args.getString(0);
				int sound_id = args.getInt(1);
				int volume = args.getInt(2);

				// No OK is sent here. The call is answered only from completeBGM, because error
				// and startBGM send nothing. The sound_id argument is read but not passed on.
				AlarmUtilCallback _VoiceUtilCallback = new AlarmUtilCallback() {
					public void completePlayList() {	}
					public void completeBGM() {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
					}

					@Override
					public void error() {

					}

					@Override
					public void startBGM() {

					}
				};
				AlarmUtil.play_bgm(cordova.getActivity().getApplicationContext(), file_name, false, volume, _VoiceUtilCallback);
				return true;
			} else if (action.equals("play_bgm_m")) {
				String file_name = args.getString(0);
				int sound_id = args.getInt(1);
				int volume = args.getInt(2);

				AlarmUtilCallback _VoiceUtilCallback = new AlarmUtilCallback() {
					public void completePlayList() {
					}

					public void completeBGM() {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
					}

					@Override
					public void error() {

					}

					@Override
					public void startBGM() {

					}
				};
				// Same contract as "play_bgm", but it plays through AlarmUtil.play_bgm_m.
				AlarmUtil.play_bgm_m(cordova.getActivity().getApplicationContext(), file_name, false, volume, _VoiceUtilCallback);
				return true;
			} else if (action.equals("pause_bgm")) {
				AlarmUtil.pause_bgm();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("resume_bgm")) {
				AlarmUtil.resume_bgm();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("bgm_state")) {
				// Answers with the string "playing" or "stopped", not a boolean.
				if (AlarmUtil.bgm_state()) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "playing"));
				} else {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "stopped"));
				}
				return true;
			} else if (action.equals("stop_bgm")) {
				AlarmUtil.stop_bgm();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("stop_vibate")) {
				AlarmUtil.vibrate_stop(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("play_voice")) {
				String mess = args.getString(0);
				int sound_id = args.getInt(1);

				play_voice(mess, sound_id, callbackContext);
				return true;
			} else if (action.equals("play_voice_url")) {
				String url = args.getString(0);
				int sound_id = args.getInt(1);

				play_voice_url(url, sound_id, callbackContext);
				return true;
			} else if (action.equals("play_ringtone")) {
				String url = args.getString(0);
				int sound_id = args.getInt(1);

				play_ringtone(url, sound_id, callbackContext);
				return true;
			} else if (action.equals("voice")) {
				String _message = args.getString(0);
				String _voice_name = args.getString(1);

				just_play_voice(_message, _voice_name, callbackContext);
				return true;
			} else if (action.equals("stopVoiceForwww")) {
				AlarmUtil.sound_stop_www();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("voiceForwww")) {
				String _message = args.getString(0);
				// AlarmUtil.sound_play_www receives the callback and sends the result itself.
				AlarmUtil.sound_play_www(cordova.getActivity().getApplicationContext(), _message, callbackContext);
				return true;
			} else if (action.equals("save_voice_init")) {
				// Has no return of its own and ends at the shared return true.
				AlarmUtil.init_voice_file_url();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			} else if (action.equals("save_voice")) {
				String file_name = args.getString(0);
				String mess_json = args.getString(1);

				save_voice(file_name, mess_json, callbackContext);
				return true;
			} else if (action.equals("save_voice_temp_file")) {
				String file_name = args.getString(0);
				String mess_json = args.getString(1);

				// Runs on a new thread, so execute returns at once. The worker passes the callback
				// to save_voice_temp_file, which answers later.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run () {
						AlarmUtil.save_voice_temp_file(cordova.getActivity().getApplicationContext(), file_name, mess_json, callbackContext);
					}
				});

				thread.start();				
				return true;
			} else if (action.equals("file_download")) {
				// Name, url and callback are also kept in fields, because requestWrite and
				// permission request code 2 reuse them. The worker thread itself uses the local
				// copies with downloadFile2.
				download_file_name = args.getString(0);
				download_file_url = args.getString(1);
				downloadCallbackContext = callbackContext;
				final String _file_name = download_file_name;
				final String _file_url = download_file_url;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run () {
						TMZip.downloadFile2(cordova.getActivity().getApplicationContext(), _file_name, _file_url, callbackContext);
					}
				});

				thread.start();				
				return true;
			} else if (action.equals("unzip_file")) {
				String zip_file = args.getString(0);
				String dest_folder = args.getString(1);

				// TMZip.voice_unzip answers the call itself, so this branch sends no result.
				TMZip.voice_unzip(cordova.getActivity().getApplicationContext(), zip_file, dest_folder, callbackContext);
				return true;
			} else if (action.equals("stop_voice")) {
				AlarmUtil.stop_voice();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("init_radio")) {
				String mess_json = args.getString(0);
				String id = args.getString(1);
				AlarmUtil.l_log("TimeMango::init_radio() start url=" + mess_json + ",_id=" + id);

				// Only logs the arguments and answers true; no radio state is prepared here.
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));

				return true;
			} else if (action.equals("play_radio")) {
				String url = args.getString(0);
				String _id = args.getString(1);

				AlarmUtil.l_log("TimeMango::play_radio() start url=" + url);

				// play_radio receives the callback and answers itself; the last argument is passed
				// as null.
				AlarmUtil.play_radio(cordova.getActivity().getApplicationContext(), url, _id, callbackContext, null);
				return true;
			} else if (action.equals("stop_radio")) {
				AlarmUtil.stop_radio();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("last_radio")) {
				readLastRadio(callbackContext);
				return true;
			} else if (action.equals("isPlayRadio")) {
				// Answers a JSON string such as {"isPlay":false,"id":""}. The id is looked up only
				// while a radio is playing, and the page must parse the string.
				boolean ans = AlarmUtil.isPlayRadio();

				JSONObject data = new JSONObject();
				data.put("isPlay", ans);
				if (ans) {
					data.put("id", AlarmUtil.get_current_radio_channel(cordova.getActivity().getApplicationContext()));
				} else {
					data.put("id", "");
				}

				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data.toString()));

				return true;
			} else if (action.equals("radio_volume_down")) {
				String volume = args.getString(0);
				AlarmUtil.radioVolnum(cordova.getActivity().getApplicationContext(), Float.parseFloat(volume));
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

				return true;
			} else if (action.equals("radio_volume_up")) {
				// Sets the radio volume to the fixed value 1f. "radio_volume_down" and
				// "set_radio_volume" take the value from the first argument.
				AlarmUtil.radioVolnum(cordova.getActivity().getApplicationContext(), 1f);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

				return true;
			} else if (action.equals("set_radio_volume")) {
				String volume = args.getString(0);
				AlarmUtil.radioVolnum(cordova.getActivity().getApplicationContext(), Float.parseFloat(volume));
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

				return true;
			} else if (action.equals("simple_vibrate")) {
				simple_vibrate(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				return true;
			} else if (action.equals("getGPSFile")) {
				String gps = AlarmUtil.readGPSFile(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, gps));
				return true;
			} else if (action.equals("getSoundLength")) {
				String sound_name = args.getString(0);
				AlarmUtil.sound_length(cordova.getActivity().getApplicationContext(), sound_name, callbackContext);
				return true;
			} else if (action.equals("getInfo")) {
				String code = args.getString(0);
				// readSetting sends the result; the branch then reaches the shared return true.
				readSetting(code, callbackContext);
			} else if (action.equals("setInfo")) {
				String code = args.getString(0);
				String data = args.getString(1);
				writeSetting(code, data, callbackContext);
			} else if (action.equals("initTTS")) {
				AlarmUtil.initTTS(cordova.getActivity().getApplicationContext());
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);
			} else if (action.equals("endTTS")) {
				AlarmUtil.ttsDestory();
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);
			}  else if (action.equals("playTTS")) {
				String message = args.getString(0);
				// The call is answered when the speech ends, with OK from completePlay or ERROR
				// from completeError.
				AlarmUtil.ttsPlay(message, new AlarmVoiceCallback() {
					public void completePlay() {
						AlarmUtil.l_log("playTTS() call_back completePlayList()");
						PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
    					callbackContext.sendPluginResult(sendResult);
					}

					@Override
					public void completeError() {
						PluginResult sendResult = new PluginResult(PluginResult.Status.ERROR);
    					callbackContext.sendPluginResult(sendResult);
					}
				});
			} else if (action.equals("stopTTS")) {
				AlarmUtil.ttsStop();
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);
			} else if (action.equals("clear_down_load_file")) {
				long downloadID = args.getLong(0);
				AlarmUtil.clear_down_load_file(cordova.getActivity().getApplicationContext(), downloadID);
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);
			} else if (action.equals("file_log")) {
				String _log = args.getString(0);
				AlarmUtil.file_log(cordova.getActivity().getApplicationContext(), _log);
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);
			} else if (action.equals("file_log_with_name")) {
				String _file_name = args.getString(0);
				String _log = args.getString(1);
				AlarmUtil.file_log_with_name(cordova.getActivity().getApplicationContext(), _file_name, _log);
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);
			} else if (action.equals("log")) {
				String _str = args.getString(0);
				AlarmUtil.l_log(_str);
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);
			} else if (action.equalsIgnoreCase("sound")) {
				// The second argument is read only for "play", so other actions such as "stop"
				// need a single argument, and sound receives a null url.
				String soundAction = args.getString(0);
				String sound_url = null;
				if (soundAction.equalsIgnoreCase("play")) {
					sound_url = args.getString(1);
					sound(cordova.getActivity().getApplicationContext(), callbackContext, soundAction, sound_url);
				} else {
					sound(cordova.getActivity().getApplicationContext(), callbackContext, soundAction, sound_url);
				}
			} else if (action.equalsIgnoreCase("vibrate")) {
				String vibrateAction = args.getString(0);
				vibrate(cordova.getActivity().getApplicationContext(), callbackContext, vibrateAction);
			} else if (action.equalsIgnoreCase("call_alarm_view")) {
				// Starting an activity from the application context, not from an Activity, needs
				// FLAG_ACTIVITY_NEW_TASK. t_id and p_id go in as string extras and preview as int
				// 0, so the receiving screen must read them with those types.
				Intent intent = new Intent(cordova.getActivity().getApplicationContext(), AlarmActivity2.class);
	
				String _note = args.getString(0);
				String _t_id = args.getString(1);
				String _p_id = args.getString(2);
		
				AlarmUtil.l_log("call_alarm_view note=" + _note);
		
				intent.putExtra("note", _note);
				intent.putExtra("t_id", _t_id);
				intent.putExtra("p_id", _p_id);
				intent.putExtra("preview", 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
				AlarmUtil.l_log("call_alarm_view step 2");
	
				cordova.getActivity().getApplicationContext().startActivity(intent);
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);			
			} else if (action.equalsIgnoreCase("call_alarm_preview")) {
				// Same launch pattern as "call_alarm_view", but it carries the raw data string and
				// preview set to int 1.
				Intent intent = new Intent(cordova.getActivity().getApplicationContext(), AlarmActivity3.class);
	
				String _data = args.getString(0);
				String _t_id = args.getString(1);
				String _p_id = args.getString(2);
		
				AlarmUtil.l_log("call_alarm_preview data=" + _data);

				intent.putExtra("data", _data);
				intent.putExtra("t_id", _t_id);
				intent.putExtra("p_id", _p_id);
				intent.putExtra("preview", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
				AlarmUtil.l_log("call_alarm_preview step 2");
	
				cordova.getActivity().getApplicationContext().startActivity(intent);
	
				AlarmUtil.l_log("NotiService step 3");
	
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);
	
				AlarmUtil.l_log("NotiService step 4");
			} else if (action.equalsIgnoreCase("call_belongins_preview")) {
				// All five arguments, including volume and vibrate, are read and passed on as
				// strings. preview is int 0.
				Intent intent = new Intent(cordova.getActivity().getApplicationContext(), AlarmActivity4.class);

				String belongings_list = args.getString(0);
				String volume = args.getString(1);
				String vibrate = args.getString(2);

				String _t_id = args.getString(3);
				String _p_id = args.getString(4);
		
				AlarmUtil.l_log("call_belongins_preview data=" + belongings_list);

					
				intent.putExtra("belongings_list", belongings_list);
				intent.putExtra("volume", volume);
				intent.putExtra("vibrate", vibrate);
				intent.putExtra("t_id", _t_id);
				intent.putExtra("p_id", _p_id);
				intent.putExtra("preview", 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
				AlarmUtil.l_log("call_belongins_preview");
	
				cordova.getActivity().getApplicationContext().startActivity(intent);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			} else if (action.equalsIgnoreCase("call_alarm_view0")) {
				String _t_id = args.getString(0);
				String _p_id = args.getString(1);
	
				Intent intent = new Intent(cordova.getActivity().getApplicationContext(), AlarmActivity0.class);
				intent.putExtra("t_id", _t_id);
				intent.putExtra("p_id", _p_id);
				intent.putExtra("preview", 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
				AlarmUtil.l_log("NotiService step 2");
	
				cordova.getActivity().getApplicationContext().startActivity(intent);
	
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);			
			} else if (action.equalsIgnoreCase("call_alarm_view1")) {
				String _t_id = args.getString(0);
				String _p_id = args.getString(1);
				// Unlike call_alarm_view0, which always passes 0, the preview flag here comes from
				// the third argument as an int.
				int _preview = args.getInt(2);
	
				Intent intent = new Intent(cordova.getActivity().getApplicationContext(), AlarmActivity1.class);
				intent.putExtra("t_id", _t_id);
				intent.putExtra("p_id", _p_id);
				intent.putExtra("preview", _preview);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				AlarmUtil.l_log("NotiService step 2");
	
				cordova.getActivity().getApplicationContext().startActivity(intent);
	
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(sendResult);			
			} else if (action.equalsIgnoreCase("play_voice_list")) {
				// The sound list is a static shared list: it is cleared and refilled from the
				// argument array. A second call while playback runs replaces the list that
				// playback reads.
				JSONArray ar = args.getJSONArray(0);
				AlarmUtil.alarm_sound_list.clear();

				AlarmUtil.l_log("play_voice_list count=" + ar.length());
				for (int i=0;i < ar.length(); i++) {
					String sound = ar.getString(i);
					AlarmUtil.l_log("play_voice_list sound=" + sound);
					AlarmUtil.alarm_sound_list.add(sound);
				}
				
				// The call is answered only when the whole list finishes, through
				// completePlayList. The other callback methods do nothing.
				AlarmUtilCallback _VoiceUtilCallback = new AlarmUtilCallback() {
					public void completePlayList() {
						AlarmUtil.l_log("alarm_run_type_0_start() call_back completePlayList()");
						PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
    					callbackContext.sendPluginResult(sendResult);
					}

					public void completeBGM() {

					}

					@Override
					public void error() {

					}

					@Override
					public void startBGM() {

					}
				};
				AlarmUtil.play_sound_list_start(cordova.getActivity().getApplicationContext(), 1, false, _VoiceUtilCallback);
			} else if (action.equalsIgnoreCase("play_sound_list_no_delay")) {
				JSONArray ar = args.getJSONArray(0);
				AlarmUtil.alarm_sound_list.clear();

				AlarmUtil.l_log("play_voice_list count=" + ar.length());
				for (int i=0;i < ar.length(); i++) {
					String sound = ar.getString(i);
					AlarmUtil.l_log("play_voice_list sound=" + sound);
					AlarmUtil.alarm_sound_list.add(sound);
				}

				AlarmUtilCallback _VoiceUtilCallback = new AlarmUtilCallback() {
					public void completePlayList() {
						AlarmUtil.l_log("alarm_run_type_0_start() call_back completePlayList()");
						PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
    					callbackContext.sendPluginResult(sendResult);
					}

					public void completeBGM() {

					}

					@Override
					public void error() {

					}

					@Override
					public void startBGM() {

					}
				};
				AlarmUtil.play_sound_list_no_delay_start(cordova.getActivity().getApplicationContext(), 1, false, _VoiceUtilCallback);
			} else if (action.equalsIgnoreCase("stop_voice_list")) {
				AlarmUtil.stop_sound_list();
				PluginResult sendResult = new PluginResult(PluginResult.Status.OK);
    			callbackContext.sendPluginResult(sendResult);
			} else if (action.equalsIgnoreCase("get_time_zone")) {
				JSONArray data = AlarmUtil.setTimeZoneData();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data.toString()));
			} else if (action.equalsIgnoreCase("filePermission")) {
				if (AlarmUtil.filePermission(cordova.getActivity().getApplicationContext())) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				} else {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
				}		
			} else if (action.equalsIgnoreCase("getNetworkState")) {
				int ans = AlarmUtil.getConnectivityStatus(cordova.getActivity().getApplicationContext());
				AlarmUtil.l_log("getNetworkState state=" + ans);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ans));		
			} else if (action.equalsIgnoreCase("restoreVolume")) {
				AlarmUtil.sound_volume_restore(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			} else if (action.equalsIgnoreCase("getMusicList")) {
				// The callback is stored statically because the answer may come later from
				// onRequestPermissionResult. A second call before then replaces it.
				musicListCallbackContext = callbackContext;
				
				requestRead();
			} else if (action.equalsIgnoreCase("getRingToneList")) {
				// The ring tone list is sent as JSON text, not as an object.
				JSONObject _list =  AlarmUtil.getAllRingToneFromDevice(cordova.getActivity().getApplicationContext());

				AlarmUtil.l_log("getRingToneList _list=" + _list.toString());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, _list.toString()));		
			} else if (action.equalsIgnoreCase("downloadTemp")) {
				String url = args.getString(0);
				String path = args.getString(1);
				String fileName = args.getString(2);

				AlarmUtil.downloadTemp(cordova.getActivity().getApplicationContext(), url, fileName, path, callbackContext);		
			} else if (action.equalsIgnoreCase("delete_voice")) {
				String url = args.getString(0);
				String path = args.getString(1);
				String fileName = args.getString(2);

				AlarmUtil.deleteS3Voice(cordova.getActivity().getApplicationContext(), url, fileName, path, callbackContext);		
			} else if (action.equalsIgnoreCase("upload_s3")) {
				String url = args.getString(0);
				String path = args.getString(1);
				String fileName = args.getString(2);

				AlarmUtil.uploadS3(cordova.getActivity().getApplicationContext(), url, fileName, path, callbackContext);		
			} else if (action.equalsIgnoreCase("download_voice")) {
				String url = args.getString(0);
				String path = args.getString(1);
				String fileName = args.getString(2);

				AlarmUtil.downloadWithVoice(cordova.getActivity().getApplicationContext(), url, fileName, path, callbackContext);
			} else if (action.equalsIgnoreCase("download_voice_with_code")) {
				String url = args.getString(0);
				String path = args.getString(1);
				String fileName = args.getString(2);
				String code = args.getString(3);
				String voice = args.getString(4);

				// Argument order differs from the call: the voice (fifth argument) goes before
				// path, and fileName follows path.
				AlarmUtil.downloadWithVoiceWithCode(cordova.getActivity().getApplicationContext(), url, voice, path, fileName, code, callbackContext);
			} else if (action.equalsIgnoreCase("download")) {
				String url = args.getString(0);
				String path = args.getString(1);
				String fileName = args.getString(2);

				AlarmUtil.downloadWithTransferUtility(cordova.getActivity().getApplicationContext(), url, fileName, path, callbackContext);		
			} else if (action.equalsIgnoreCase("download1")) {
				String url = args.getString(0);
				String path = args.getString(1);
				String fileName = args.getString(2);
				String user_id = args.getString(3);

				// OK is sent as soon as the transfer is started, not when it completes, and no
				// callback is passed to the helper.
				AlarmUtil.downloadWithTransferUtility1(cordova.getActivity().getApplicationContext(), url, fileName, path, user_id);

				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));				
			} else if (action.equalsIgnoreCase("check_music_file")) {
				String name = args.getString(0);
				Boolean ans = AlarmUtil.checkMusicFile(cordova.getActivity().getApplicationContext(), name);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ans));
			} else if (action.equalsIgnoreCase("check_music_url")) {
				String name = args.getString(0);
				Boolean ans = AlarmUtil.checkMusicUrl(cordova.getActivity().getApplicationContext(), name);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ans));
			} else if (action.equalsIgnoreCase("check_back_image_file")) {
				String name = args.getString(0);
				Boolean ans = AlarmUtil.checkMusicBackImageFile(cordova.getActivity().getApplicationContext(), name);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ans));
			} else if (action.equalsIgnoreCase("check_voice_file")) {
				String name = args.getString(0);
				Boolean ans = AlarmUtil.checkVoiceFile(cordova.getActivity().getApplicationContext(), name);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ans));
			} else if (action.equalsIgnoreCase("move_from_to_voice")) {
				String origin_file_name = args.getString(0);				
				String dest_file_name = args.getString(1);

				AlarmUtil.move_temp_to_voice(cordova.getActivity().getApplicationContext(), origin_file_name, dest_file_name, callbackContext);
			} else if (action.equalsIgnoreCase("save_temp_file")) {
				String dest_file_name = args.getString(0);
				JSONObject params = (JSONObject) args.get(1);

				AlarmUtil.httpPostRequestGTTS(cordova.getActivity().getApplicationContext(), dest_file_name, params, callbackContext);
			} else if (action.equalsIgnoreCase("move_from_to_voice_with_path")) {
				String origin_file_name = args.getString(0);				
				String _code = args.getString(1);

				// Builds the destination inside the app's external files folder under
				// Alarms/TimeMango, so code "a.mp3" becomes that folder path plus "/a.mp3".
				String dest_path = cordova.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString();
				String dest_file_name = dest_path + "/" + _code;
				AlarmUtil._move_temp_to_voice(cordova.getActivity().getApplicationContext(), origin_file_name, dest_file_name, callbackContext);
			} else if (action.equalsIgnoreCase("play_temp_voice")) {
				String origin_file_name = args.getString(0);				
				AlarmUtil.play_temp(cordova.getActivity().getApplicationContext(), origin_file_name, callbackContext);
			} else if (action.equalsIgnoreCase("check_temp_file")) {
				String origin_file_name = args.getString(0);
				Boolean ans = AlarmUtil.checkTempFile(cordova.getActivity().getApplicationContext(), origin_file_name);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ans));
			} else if (action.equalsIgnoreCase("start_gps_tricker")) {
				AlarmUtil.createGPSTracker(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));				
			} else if (action.equalsIgnoreCase("stop_gps_tricker")) {
				AlarmUtil.stopGPSTracker(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));				
			} else if (action.equalsIgnoreCase("isRunningGPSTracker")) {
				Boolean ans = AlarmUtil.isRunningGPSTracker(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ans));				
			} else if (action.equalsIgnoreCase("getReadNewsState")) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NewsRead.bNewsRead));				
			} else if (action.equalsIgnoreCase("play_news")) {
				String topic = args.getString(0);
				int idx = args.getInt(1);				
				String list = args.getString(2);

				// Topic and starting index are stored as static NewsRead fields before the list is
				// loaded and playback starts. OK is sent as soon as both calls return.
				NewsRead.NewsTopic = topic;
				NewsRead.sound_index = idx;

				NewsRead.play_with_NewsList(cordova.getActivity().getApplicationContext(), list);
				NewsRead.start_play_sound_signed_url(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			} else if (action.equalsIgnoreCase("startReadNews")) {
				String list = args.getString(0);	
				
				// The listener is a static NewsRead field, so each call replaces the one before
				// it. onLoaded and onDownComplete can both send OK without keepCallback, and only
				// the first of these results completes the JavaScript call.
				NewsRead.newsCallBack = new NewsCallback() {
					@Override
					public void onError() {
						PluginResult sendResult = new PluginResult(PluginResult.Status.ERROR);
						callbackContext.sendPluginResult(sendResult);
					}

					@Override
					public void onLoaded(int count) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
						AlarmUtil.l_log("TimeMango::onLoaded() end");
					}

					@Override
					public void onEndNews() {

					}

					@Override
					public void onStartNews() {

					}

					@Override
					public void onDownComplete(int index, int count) {
						// Integer division: with count 5 the threshold is 2, so indexes 2, 3 and 4
						// qualify; with count 1 the threshold is 0, so index 0 qualifies.
						if (index >= count/2) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
						}
						AlarmUtil.l_log("TimeMango::onDownComplete() index=" + index + "/" + count);
					}
					@Override
					public void onReadNews(int index, String _url) {

					}
				};

				NewsRead.setNewsList(cordova.getActivity().getApplicationContext(), list);
			} else if (action.equals("isPlayNews")) {
				isPlayNews(callbackContext);
			} else if (action.equalsIgnoreCase("stopReadNews")) {
				NewsRead.stop_sound_list();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			} else if (action.equalsIgnoreCase("pauseReadNews")) {
				AlarmUtil.l_log("TimeMango::pauseReadNews()");
				NewsRead.pause_sound();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			} else if (action.equalsIgnoreCase("resumeReadNews")) {
				// Resuming runs on a new thread and OK is sent at once, so OK means started, not
				// finished.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run () {
						NewsRead.resume_sound(cordova.getActivity().getApplicationContext());
					}
				});

				thread.start();				
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			} else if (action.equalsIgnoreCase("indexReadNews")) {
				int idx = args.getInt(0);
				// idx is effectively final, so the Runnable can capture it. As with resume, OK is
				// sent before playWithIndex finishes.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run () {
						NewsRead.playWithIndex(cordova.getActivity().getApplicationContext(), idx);
					}
				});

				thread.start();				
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			} else if (action.equalsIgnoreCase("snooze")) {
				final JSONObject data = args.getJSONObject(0);
				// Also stored as the shared channel, and passed to setAlarms, which reports on it.
				// The OK sent below at once only acknowledges the request; the result of the batch
				// arrives later on the same callback, which is why keepCallback is set.
				connectionCallbackContext = callbackContext;
				
				final JSONArray alarms;
				// A request without "alarms" gives an empty array, and setAlarms then only sends
				// its final OK.
				if (data.has("alarms")) {
					alarms   = data.getJSONArray("alarms");
				} else {
					alarms   = new JSONArray();
				}

				// setAlarms sleeps 10 ms on each attempt and may loop many times, so it runs on
				// its own thread and keeps execute from blocking.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run () {
						try {
							setAlarms(cordova.getActivity().getApplicationContext(), alarms, callbackContext);
						} catch (JSONException e) {
							// Errors on the worker thread are sent as ERROR with keepCallback, so
							// the callback stays open like the other results of this flow.
							AlarmUtil.log_stack_trace(cordova.getActivity().getApplicationContext(), "TimeMango::Thread()", e.getStackTrace());

							PluginResult result = new PluginResult(PluginResult.Status.ERROR, LOG_TAG + " error: invalid json");
							result.setKeepCallback(true);
							callbackContext.sendPluginResult(result);
						} catch (Exception e) {
							AlarmUtil.log_stack_trace(cordova.getActivity().getApplicationContext(), "TimeMango::Thread()", e.getStackTrace());

							PluginResult result = new PluginResult(PluginResult.Status.ERROR, LOG_TAG + " error: " + e.getMessage());
							result.setKeepCallback(true);
							callbackContext.sendPluginResult(result);
						}
					}
				});				

				thread.start();
				PluginResult result = new PluginResult(PluginResult.Status.OK);
				result.setKeepCallback(true);
				callbackContext.sendPluginResult(result);
			} else if (action.equalsIgnoreCase("wakeup")) {
				final JSONObject data = args.getJSONObject(0);
				// Same flow as "snooze": the callback is stored and passed to setAlarms, and the
				// immediate OK keeps it open.
				connectionCallbackContext = callbackContext;
				
				final JSONArray alarms;
				if (data.has("alarms")) {
					alarms   = data.getJSONArray("alarms");
				} else {
					alarms   = new JSONArray();
				}

				Thread thread = new Thread(new Runnable() {
					@Override
					public void run () {
						try {
							setAlarms(cordova.getActivity().getApplicationContext(), alarms, callbackContext);
						} catch (JSONException e) {
							AlarmUtil.log_stack_trace(cordova.getActivity().getApplicationContext(), "TimeMango::Thread()", e.getStackTrace());

							PluginResult result = new PluginResult(PluginResult.Status.ERROR, LOG_TAG + " error: invalid json");
							result.setKeepCallback(true);
							callbackContext.sendPluginResult(result);
						} catch (Exception e) {
							AlarmUtil.log_stack_trace(cordova.getActivity().getApplicationContext(), "TimeMango::Thread()", e.getStackTrace());

							PluginResult result = new PluginResult(PluginResult.Status.ERROR, LOG_TAG + " error: " + e.getMessage());
							result.setKeepCallback(true);
							callbackContext.sendPluginResult(result);
						}
					}
				});				

				thread.start();
				PluginResult result = new PluginResult(PluginResult.Status.OK);
				result.setKeepCallback(true);
				callbackContext.sendPluginResult(result);
			} else {
				// Unknown actions keep the callback open and return false, which Cordova treats as
				// an action it could not find.
				String errorMessage = LOG_TAG + " error: invalid action (" + action + ")";
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, errorMessage);
				result.setKeepCallback(true);
				callbackContext.sendPluginResult(result);
				return false;
			}
			return true;
		} catch (JSONException e) {
			AlarmUtil.log_stack_trace(cordova.getActivity().getApplicationContext(), "TimeMango::Thread()", e.getStackTrace());
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, LOG_TAG + " error: invalid json");
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		} catch (Exception e) {
			AlarmUtil.log_stack_trace(cordova.getActivity().getApplicationContext(), "TimeMango::Thread()", e.getStackTrace());
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, LOG_TAG + " error: " + e.getMessage());
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		}

		// Reached only after one of the catch blocks has sent ERROR.
		return false;
	}

	/**
	 * Opens the URL in whatever app handles ACTION_VIEW. If none does, startActivity throws
	 * ActivityNotFoundException, and execute's generic catch answers ERROR.
	 */
	private void open_web(String url) {
		AlarmUtil.l_log("open_web() start url=" + url);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	cordova.getActivity().getApplicationContext().startActivity(intent);

		AlarmUtil.l_log("open_web() end");
	}

	/**
	 * Writes the current alarm groups and two settings into the file log, then shares the last
	 * seven days of log files as email attachments through FileProvider URIs and answers OK.
	 */
	private void share_log(Context context, String message, CallbackContext callbackContext) {

		AlarmUtil.l_log("share_log() start");

		try {
			//로컬 저장소에 저장된 DB 데이를 읽어 파일에 기록해 준다.
			JSONArray foo = AlarmUtil.getAlarmGroup(context);
			// Each alarm group is written to the file log as its JSON text before the files are
			// collected. A parse failure stops this loop but not the sharing.
			for (int i = 0, size = foo.length(); i < size; i++) {
				JSONObject objectInArray = (JSONObject) foo.get(i);
				String log_data = objectInArray.toString();
				AlarmUtil.file_log(context, log_data);
			}
		} catch (JSONException e) {
			AlarmUtil.log_stack_trace(context, "AlarmUtil::getAlarmData()", e.getStackTrace());
		}

		// The time table setting and the "cs_data" setting are also written through file_log
		// before the files are collected.
		String time_table = AlarmUtil.readSetting(context, AlarmUtil.time_table_id);
		AlarmUtil.file_log(context, time_table);

		String cs_data = AlarmUtil.readSetting(context, "cs_data");
		AlarmUtil.file_log(context, cs_data);

		//log0 - 오늘 날짜
		//log1, log2, log3, log4, log5, log6 - -1, -2, -3, -4, -5, -6 day
		android.net.Uri path;
		File filelocation;

		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		// Log files are named tm_log_ plus the yyyy-MM-dd date and ".txt", inside Documents/log
		// under the app's external files folder.
		String _log_file_name = "tm_log_" + sdf1.format(new Date()) + ".txt";
		String destPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/log").toString();
		filelocation = new File(destPath, _log_file_name);
		AlarmUtil.l_log("share_log() filelocation1=" + filelocation.getAbsolutePath() + ",exists=" + filelocation.exists());

		// The authority string must match the FileProvider declared in the manifest, and
		// getUriForFile throws IllegalArgumentException for files outside its configured paths.
		path = FileProvider.getUriForFile(context, "com.evsatix.timemango2.fileprovider", filelocation);
		AlarmUtil.l_log("share_log() path=" + path);

		final ArrayList<android.net.Uri> uris = new ArrayList<android.net.Uri>(); //최대 7개
		
		// 달력 객체 생성
		TimeZone tz = TimeZone.getDefault();
		GregorianCalendar sToDay = new GregorianCalendar(tz);
		sToDay.setTime(new Date());

		// Today's file is attached without an exists check, while earlier days are attached only
		// if their files exist.
		uris.add(path);

		// i runs from 1 to 6, so together with today there are at most seven attachments.
		for (int i=1;i < 7;i++) {
			GregorianCalendar mCurrentDate = new GregorianCalendar(tz);
			mCurrentDate.setTime(new Date());

			// GregorianCalendar is lenient, so a negative day rolls back a month. On the 3rd, i =
			// 5 sets DATE to -2, which becomes two days before the last day of the previous month,
			// such as the 29th after a 31-day month.
			mCurrentDate.set(Calendar.DATE, mCurrentDate.get(Calendar.DATE) - i);
			_log_file_name = "tm_log_" + sdf1.format(mCurrentDate.getTime()) + ".txt";

			destPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/log").toString();
			filelocation = new File(destPath, _log_file_name);
			if (filelocation.exists() == true) {
				android.net.Uri logPath = FileProvider.getUriForFile(context, "com.evsatix.timemango2.fileprovider", filelocation);
				uris.add(logPath);

				AlarmUtil.l_log("share_log() _log_file_name=" + _log_file_name + ",_path=" + logPath);
			}
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		emailIntent.setType("text/plain");
		
		// setFlags replaces all flags, so it comes before the addFlags(NEW_TASK) below; the other
		// way round, the new-task flag would be lost.
		emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");

		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"logs@app.example"});
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Grants read access to every activity that can take the intent, but only for today's URI;
		// the other attachments rely on the intent's read flag.
		List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
		        String packageName = resolveInfo.activityInfo.packageName;
		        cordova.getActivity().getApplicationContext().grantUriPermission(packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		AlarmUtil.l_log("share_log() end");

        cordova.getActivity().getApplicationContext().startActivity(emailIntent);

		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	/**
	 * ACTION_SENDTO with a mailto URI restricts the chooser to mail apps. Subject and body come
	 * from the page, and the result is OK once the mail screen is started.
	 */
	private void mail_to(String _subject, String _message, CallbackContext callbackContext) {

		AlarmUtil.l_log("mail_to() Subject=" + _subject);

		// 메일 보내기를 수행한다. 
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO); 
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, _message);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, _subject);
		emailIntent.setData(Uri.parse("mailto:contact@app.example"));

		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        cordova.getActivity().getApplicationContext().startActivity(emailIntent);
		AlarmUtil.l_log("share_log() end");

		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	/**
	 * For "play", the AlarmUtil helper receives the callback and answers. Any other action stops
	 * playback through stop_bgm0 and answers OK with keepCallback.
	 */
	private void sound(Context context, CallbackContext callbackContext, String action, String sound_url) {
		if (action.equalsIgnoreCase("play")) {
			// A url that contains "CUS_" anywhere is played as an alarm sound; any other url is
			// played as background music.
			if (sound_url.contains("CUS_")) {
				AlarmUtil.l_log("sound CUS ");
				AlarmUtil.just_play_alarm_bgm(context, sound_url, callbackContext);
			} else {
				AlarmUtil.l_log("sound bgm");
				AlarmUtil.just_play_bgm(context, sound_url, callbackContext);
			}
		} else {
			AlarmUtil.stop_bgm0();

			PluginResult result = new PluginResult(PluginResult.Status.OK);
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		}
	}

	/**
	 * Only "play", in any casing, starts vibration; every other value stops it. The OK keeps the
	 * callback open.
	 */
	private void vibrate(Context context, CallbackContext callbackContext, String vibrateAction) {
		if (vibrateAction.equalsIgnoreCase("play")) {
			AlarmUtil.vibrate_play(context);
		} else {
			AlarmUtil.vibrate_stop(context);
		}

		PluginResult result = new PluginResult(PluginResult.Status.OK);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	private void simple_vibrate(Context context) {
		AlarmUtil.simple_vibrate(context);
	}

	/**
	 * Applies a batch of alarm changes in order and retries each until AlarmUtil confirms it. The
	 * final OK, sent with keepCallback, goes to the given callback. A JSONException from a
	 * malformed entry propagates to the worker thread's catch.
	 */
	protected static void setAlarms(Context context,  JSONArray alarms, CallbackContext callbackContext) throws JSONException {
		int loop = 0;
		try {
			// an entry is advanced only once its change is confirmed, otherwise it is retried
			int i = 0;
			while (i < alarms.length()) {
				JSONObject alarm    = alarms.getJSONObject(i);
				// Missing fields default to "" for type and 0 for numbers, so an entry without
				// hour and minute gets id 3000, and an entry without type is skipped.
				String type = "";
				if (alarm.has("type")) {
					type = alarm.getString("type");
				}

				int h = 0;
				if (alarm.has("hour")) {
					h = alarm.getInt("hour");
				}

				int m = 0;
				if (alarm.has("minute")) {
					m = alarm.getInt("minute");
				}

				int p_id;

				int id = 0;
				if (alarm.has("id")) {
					id = alarm.getInt("id");
				}

				if (type.equals("act1_snooze_delete")) {
					Intent intent = new Intent(context, WakeupReceiver.class);
					// When t_id is missing, the entry's own id is used instead; p_id defaults to
					// 0.
					int t_id = id;
					if (alarm.has("t_id")) {
						t_id = alarm.getInt("t_id");
					}

					if (alarm.has("p_id")) {
						p_id = alarm.getInt("p_id");
					} else {
						p_id = 0;
					}
					// The alarm id is 20000 plus t_id, so t_id 5 gives 20005. For any t_id of 0 or
					// more this stays clear of the 3000 to 4439 per-minute ids.
					id = 20000 + t_id; 

					intent.putExtra("p_id", p_id);
					intent.putExtra("t_id", t_id);
					intent.putExtra("type", "active1_snooze");

			 		// cancel previous alarm with same id
					if (AlarmUtil.checkAlarmEnter(context, id)) {
                		cancelWithID(context, intent, id);

						// Waits 10 ms before checking again. If the alarm is still reported, i
						// stays put, so the same entry is cancelled again on the next pass.
						Thread.sleep(10);

						boolean result = AlarmUtil.checkAlarmEnter(context, id);
						AlarmUtil.file_log(context, "setAlarms() snooze_delete _id=" + id + ",p_id=" + p_id + ",t_id=" + t_id + ", type=" + type + ",cancel result=" + result);
						if (result == false) {
							i++;
						}
					} else {
						i++;
					}

				} else if (type.equals("snooze_delete")) {
					// Unlike act1_snooze_delete, this cancels using the entry's "id" field as
					// given (0 when missing), and t_id only goes into the extras.
					int t_id = 0;
					if (alarm.has("t_id")) {
						t_id = alarm.getInt("t_id");
					}

					p_id = 0;
					if (alarm.has("p_id")) {
						p_id = alarm.getInt("p_id");
					}
					
					Intent intent = new Intent(context, WakeupReceiver.class);

					intent.putExtra("p_id", p_id);
					intent.putExtra("t_id", t_id);
					intent.putExtra("type", "mornning_snooze");
					
			 		// cancel previous alarm with same id
					if (AlarmUtil.checkAlarmEnter(context, id)) {
                		cancelWithID(context, intent, id);

						Thread.sleep(10);

						boolean result = AlarmUtil.checkAlarmEnter(context, id);
						AlarmUtil.file_log(context, "setAlarms() snooze_delete id=" + id + ",time[" + h + ":" + m + "] type=" + type + ",cancel result=" + result);
						if (result == false) {
							i++;
						}
					} else {
						i++;
					}
				} else {
					// need to set id
					id = h * 60 + m + 3000;

					Intent intent = new Intent(context, WakeupReceiver.class);
					intent.putExtra("hour", h);
					intent.putExtra("minute", m);
					intent.putExtra("id", id);

					AlarmUtil.l_log("setAlarms() type=" + type + ",id=" + id + ",time=" + h + ":" + m);

					if (type.equals("delete")) {
						// cancel previous alarm with same id
						if (AlarmUtil.checkAlarmEnter(context,id)) {
                        	cancelWithID(context, intent, id);

							Thread.sleep(10);

							boolean result = AlarmUtil.checkAlarmEnter(context, id);
							AlarmUtil.file_log(context, "setAlarms() delete id=" + id + ",time[" + h + ":" + m + "] type=" + type + ",cancel result=" + result);

							if (result == false) {
								i++;
							}
						} else {
							AlarmUtil.l_log("setAlarms() delete already " + h + ":" + m);
							i++;
						}
					} else if (type.equals("enter")) {
						// set alarm to the date specified by the alarm, if any
						Calendar targetCal = AlarmUtil.getAlarmDateByTime(h,m);

						// set notification with id
						if (AlarmUtil.checkAlarmEnter(context,id) == false) {
                       		setNotification(context, targetCal, intent, id);
							Thread.sleep(10);

							boolean result = AlarmUtil.checkAlarmEnter(context,id);
							AlarmUtil.file_log(context, "setAlarms() enter alarm id=" + id + ",time[" + h + ":" + m + "] type=" + type + ",enter result=" + result);
							if (result == true) {
								i++;
							}
						} else {
							AlarmUtil.l_log("setAlarms() enter already " + h + ":" + m);
							i++;
						}
					} else {
						// any other type is skipped so the entries after it are still applied
						i++;
					}
				}

				loop++;
				// Counts every pass, retries included, across the whole batch. After 10000 passes
				// the loop stops and the OK below is still sent.
				if (loop > 10000) {
					AlarmUtil.file_log(context, "setAlarms() timer over");
					break;
				}
			}
			
			// The final result goes to the callbackContext passed in, so a later request does not
			// take it over. keepCallback leaves it open for later results.
			PluginResult result = new PluginResult(PluginResult.Status.OK);
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);

		} catch (InterruptedException e) {
			AlarmUtil.l_log("TimeMangp::setAlarms()() error=" + e);
			AlarmUtil.log_stack_trace(context, "TimeMangp::setAlarms()", e.getStackTrace());
		}
	} 

	/**
	 * Walks all 1440 minutes, ids 3000 to 4439, and cancels each one that checkAlarmEnter reports
	 * as set. It rebuilds the same intent extras that setAlarms uses for these ids.
	 */
	protected static void initMangoTime(Context context) throws JSONException {
		int id;

		for (int h=0;h < 24;h++) {
			for (int m=0;m < 60;m ++) {
				// need to set id
				id = h * 60 + m + 3000;
				if (AlarmUtil.checkAlarmEnter(context,id)) {
					Intent intent = new Intent(context, WakeupReceiver.class);
					intent.putExtra("hour", h);
					intent.putExtra("minute",m);
					intent.putExtra("id",id);

                	cancelWithID(context, intent, id);
				}
			}
		}
	}

	/**
	 * A null date is skipped without logging or scheduling; otherwise AlarmUtil.startAlarm
	 * schedules the intent under the given id.
	 */
	protected static void setNotification(Context context, Calendar alarmDate, Intent intent, int notificationId) {

		if (alarmDate != null) {
			AlarmUtil.l_log("setting alarm at " +
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(alarmDate.getTime())
			+ "; id " + notificationId);

			AlarmUtil.startAlarm(context, alarmDate, intent, notificationId);
		}
	}

	/**
	 * Thin wrapper that logs the id and passes the intent and id to AlarmUtil.cancelAlarm.
	 */
	protected static void cancelWithID(Context context, Intent intent, int notificationId) {

		AlarmUtil.l_log("cancelWithID alarm id " + notificationId);

        AlarmUtil.cancelAlarm(context, intent, notificationId);
	}

	/**
	 * Stores the log tag and debug flag on AlarmUtil, prepares folders, and registers the
	 * date/time/timezone receiver only when no broadcast PendingIntent for DateChangeReceiver
	 * exists and this plugin has not registered it yet.
	 */
	private void _init(String log_tag, boolean debug) {
		AlarmUtil.LOG_TAG = log_tag;
		AlarmUtil.mDebug = debug;

		AlarmUtil.checkFolder(cordova.getActivity().getApplicationContext());

		Intent WakeupReceiverIntent = new Intent(cordova.getActivity().getApplicationContext(), DateChangeReceiver.class);
		// FLAG_NO_CREATE returns an existing broadcast PendingIntent for DateChangeReceiver with
		// request code 0, or null when none exists, without creating one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(cordova.getActivity().getApplicationContext(), 0, WakeupReceiverIntent, PendingIntent.FLAG_NO_CREATE);
		if (null == pendingIntent && mDateChangeReceiver == null) {
			IntentFilter mDateFilter = new IntentFilter();

			mDateFilter.addAction(Intent.ACTION_DATE_CHANGED);
			mDateFilter.addAction(Intent.ACTION_TIME_CHANGED);
			mDateFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

			mDateChangeReceiver = new DateChangeReceiver();
			// Registered at runtime on the application context for date, time and time zone
			// changes, and kept until onDestroy unregisters it.
			cordova.getActivity().getApplicationContext().registerReceiver(mDateChangeReceiver, mDateFilter);
			AlarmUtil.l_log("_init() registerReceiver DateChangeReceiver");
		} else {
			AlarmUtil.l_log("_init() DateChangeReceiver is there");
		}

		// The Facebook SDK debug mode follows the same flag as AlarmUtil.mDebug.
		FacebookSdk.setIsDebugEnabled(debug);
		AlarmUtil.l_log("_init() end");
	}

	private void TranslateString(String language, String country, String str, CallbackContext callbackContext) {
		AlarmUtil.l_log("TranslateString() start");

		// AlarmUtil.translate receives the callback and sends the translated result itself.
		AlarmUtil.translate(cordova.getActivity().getApplicationContext(), str, language, country, callbackContext);

		AlarmUtil.l_log("TranslateString() end");
	}

	private void isPlayNews(CallbackContext callbackContext) {
		AlarmUtil.l_log("settingInfo::isPlayNews start ");

		try {
			JSONObject data = new JSONObject();
			// Answers an object with the current static NewsRead play flag and topic.
			data.put("isPlay", NewsRead.isPlay);
			data.put("topic", NewsRead.NewsTopic);

			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
		} catch (JSONException e) {
			AlarmUtil.log_stack_trace(cordova.getActivity().getApplicationContext(), "TimeMango::isPlayNews()", e.getStackTrace());
		}

		AlarmUtil.l_log("settingInfo::isPlayNews end ");
	}

	private void readSetting(String id, CallbackContext callbackContext) {
	
		AlarmUtil.l_log("settingInfo::readSetting start ");

		try {
			// Wraps the stored string under the key "data", so the page receives an object such as
			// {"data": value}.
			String str = AlarmUtil.readSetting(cordova.getActivity().getApplicationContext(), id);
	
			JSONObject data = new JSONObject();
			data.put("data", str);
	
	    	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
			callbackContext.success(data);
		} catch (JSONException e) {
			AlarmUtil.log_stack_trace(cordova.getActivity().getApplicationContext(), "TimeMango::readSetting()", e.getStackTrace());
		}

		AlarmUtil.l_log("settingInfo::readSetting end ");
	}

	private void writeSetting(String code, String data, CallbackContext callbackContext) {

		AlarmUtil.l_log("settingInfo::writeSetting start ");

		// AlarmUtil.writeSetting takes the data before the code, the reverse of this method's
		// parameter order.
		AlarmUtil.writeSetting(cordova.getActivity().getApplicationContext(), data, code);

    	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		AlarmUtil.l_log("settingInfo::writeSetting ok ");
	}

	private void play_voice(String _mess, int _id, CallbackContext _callbackContext) {

		AlarmUtil.l_log("play_voice() start");

		AlarmUtil.l_log("play_voice() message=" + _mess);

		// The voice code comes from the stored "voice_code" setting, not from the page, and
		// AlarmUtil.play_voice answers the call.
		String country = AlarmUtil.readSetting(cordova.getActivity().getApplicationContext(), "voice_code");
		AlarmUtil.play_voice(country, _mess, _id, true, cordova.getActivity().getApplicationContext(), _callbackContext);
		
		AlarmUtil.l_log("play_voice() end");
	}

	private void play_ringtone(String url, int _id, CallbackContext _callbackContext) {

		AlarmUtil.l_log("play_voice_url() start");

		AlarmUtil.l_log("play_voice_url() url=" + url);

		AlarmUtilCallback _VoiceUtilCallback = new AlarmUtilCallback() {
			@Override
			public void completeBGM() {
				AlarmUtil.l_log("AlarmUtil::play_ringtone() call_back completeBGM()");
				_callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			}

			@Override
			public void completePlayList() {

			}

			@Override
			public void error() {

			}

			@Override
			public void startBGM() {

			}
		};

		// Only completeBGM answers the call. The url is passed on unchanged, and the sound id is
		// not used.
		AlarmUtil.play_ringtone_m_with_fade_in(cordova.getActivity().getApplicationContext(), url, false, 1, 0, false, _VoiceUtilCallback);
		AlarmUtil.l_log("play_voice_url() end");
	}

	private void play_voice_url(String url, int _id, CallbackContext _callbackContext) {

		AlarmUtil.l_log("play_voice_url() start");

		AlarmUtil.l_log("play_voice_url() url=" + url);

		// AlarmUtil.play_voice_url receives the callback and sends the result.
		AlarmUtil.play_voice_url(url, _id, false, cordova.getActivity().getApplicationContext(), _callbackContext);
		
		AlarmUtil.l_log("play_voice_url() end");
	}

	private void save_voice(String file_name, String url, CallbackContext _callbackContext) {

		AlarmUtil.l_log("save_voice() start");

		AlarmUtil.l_log("save_voice() file_name=" + file_name);
		AlarmUtil.l_log("save_voice() url=" + url);

		AlarmUtil.save_voice_file1(file_name, url, cordova.getActivity().getApplicationContext(), _callbackContext);
		
		AlarmUtil.l_log("save_voice() end");
	}

	private void just_play_voice(String _mess, String _voice_name, CallbackContext _callbackContext) {
		AlarmUtil.l_log("just_play_voice() start");

		AlarmUtil.l_log("just_play_voice() message=" + _mess);
		AlarmUtil.l_log("just_play_voice() voice_name=" + _voice_name);

		// Unlike play_voice, this uses the voice name from the page, a fixed id of 1 and a null
		// context.
		AlarmUtil.play_voice(_voice_name, _mess, 1, false, null, _callbackContext);

		AlarmUtil.l_log("just_play_voice() end");
	}

	private void sound_volume_up(Context _context, float _volume) {
		 AlarmUtil.sound_volume_up(_context, _volume);
	}

	private void sound_volume_restore(Context _context) {
		 AlarmUtil.sound_volume_restore(_context);
	}


	private void restartApp() {
		AlarmUtil.l_log("restartApp()");
		restartApplication(cordova.getActivity(), 1);
	}

	/**
	 * A time of 0 becomes 1 ms. The launch intent is scheduled once (FLAG_ONE_SHOT) on the RTC
	 * clock that many ms from now, and then the task's activities are finished, so the app starts
	 * again after exiting.
	 */
	public static void restartApplication(Activity activity, int time) {
		time = (time == 0) ? 1 : time;
		Intent startActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		startActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				activity,
				0,
				startActivity,
				PendingIntent.FLAG_ONE_SHOT
		);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + time, pendingIntent);
		finishAffinity(activity);
	}

	/**
	 * finishAffinity exists from API 16. From API 21 it is called directly, from 16 to 20 it is
	 * posted to the UI thread, and below 16 only the result code is set.
	 */
	private static void finishAffinity(Activity activity) {
		activity.setResult(0);
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			activity.finishAffinity();
		} else if(android.os.Build.VERSION.SDK_INT >= 16) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				activity.finishAffinity();
				}
			});
		}
	}

	// 마지막 라디오 데이 읽기
	private void readLastRadio(CallbackContext callbackContext) {
		AlarmUtil.l_log("settingInfo::readSetting start ");

		String data = AlarmUtil.get_last_radio_data(cordova.getActivity().getApplicationContext());

		try {
			JSONObject jsonObj = new JSONObject(data);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonObj));
		} catch (JSONException e) {
			AlarmUtil.log_stack_trace(cordova.getActivity().getApplicationContext(), "TimeMango::readLastRadio()", e.getStackTrace());
		}

		AlarmUtil.l_log("settingInfo::readSetting end ");
	}

	/**
	 * Created on first use by whichever of init_effect_sound or jog_sound_init runs first, then
	 * shared by effect sounds and jog sounds.
	 */
	private SoundPool soundPool;

	/**
	 * Maps the names the page uses, such as "Back_btn.mp3", to SoundPool sound ids returned by
	 * load.
	 */
	Map<String, Integer> soundPool_ids = new HashMap<String, Integer>();
	/**
	 * Raw list of the Integer sound ids from jog_sound_init; jog_sound_play casts each back to
	 * int.
	 */
	List jog_sounds = new ArrayList();
	int current_sound_effect = 0;
	int jog_sounds_index = 0;
	int jog_sounds_max = 0;

	/**
	 * Allows up to 5 sounds to play at once. From Lollipop on the pool is built with game-usage
	 * sonification attributes; older devices use the legacy constructor on the music stream.
	 */
	private void init_sound_pool(Context context) {
		AlarmUtil.l_log("init_sound_pool() start ");

		AudioManager _Amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
			SoundPool.Builder builder = new SoundPool.Builder();

			builder.setAudioAttributes(audioAttributes).setMaxStreams(5);
			soundPool = builder.build();
		}
		else {
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		}
		AlarmUtil.l_log("init_sound_pool() end");
	}

    private void init_effect_sound(Context context) {

		AlarmUtil.l_log("init_effect_sound() start");

		if (soundPool == null) {
			init_sound_pool(context);
		}

		int _effectId = context.getResources().getIdentifier("back_btn", "raw", package_name);
		int _basicEffectId = context.getResources().getIdentifier("basic_btn_1", "raw", package_name);
		int _basicEffectId1 = context.getResources().getIdentifier("basic_btn_2", "raw", package_name);
		int _centerPId = context.getResources().getIdentifier("center_p", "raw", package_name);
		int _centerClickId = context.getResources().getIdentifier("center_click", "raw", package_name);

		int _onairRadioEffectId = context.getResources().getIdentifier("onair_radio_btn", "raw", package_name);
		int _resetEffectId = context.getResources().getIdentifier("reset_btn", "raw", package_name);
		int _screenswitchEffectId = context.getResources().getIdentifier("screen_switch", "raw", package_name);
		int _centerTrachEffectId = context.getResources().getIdentifier("trach", "raw", package_name);

		// SoundPool.load works asynchronously, so a play right after sound_effect_init may find
		// the sound not yet ready. Calling init again loads each file once more and overwrites its
		// map entry.
		soundPool_ids.put("Back_btn.mp3", soundPool.load(context, _effectId, 1));
		soundPool_ids.put("Basic_btn_1.mp3", soundPool.load(context, _basicEffectId, 1));
		soundPool_ids.put("Basic_btn_2.mp3", soundPool.load(context, _basicEffectId1, 1));
		soundPool_ids.put("Center_+.mp3", soundPool.load(context, _centerPId, 1));
		soundPool_ids.put("Center_click.mp3", soundPool.load(context, _centerClickId, 1));

		soundPool_ids.put("Onair_Radio_btn.mp3", soundPool.load(context, _onairRadioEffectId, 1));
		soundPool_ids.put("reset_btn.mp3", soundPool.load(context, _resetEffectId, 1));
		soundPool_ids.put("Screen_switch.mp3", soundPool.load(context, _screenswitchEffectId, 1));
		soundPool_ids.put("Trach.mp3", soundPool.load(context, _centerTrachEffectId, 1));

		AlarmUtil.l_log("init_effect_sound() end");
	}

    void play_sound_effect(String file) {
		AlarmUtil.l_log("play_sound_effect() id=" + file);

		// file must be one of the keys stored by init_effect_sound. The stream id that play
		// returns is kept in current_sound_effect.
		int key_id = soundPool_ids.get(file);

		current_sound_effect = soundPool.play(key_id, 1, 1, 1, 0, 1);
	}

    void jog_sound_init(Context context, int count) {
		AlarmUtil.l_log("jog_sound_init() start");

		if (soundPool == null) {
			init_sound_pool(context);
		}

		// Each load of the same raw resource gives a separate sound id. Another call appends more
		// ids while jog_sounds_max takes the new count.
		jog_sounds_max = count;
		int _id = context.getResources().getIdentifier("jog_wheel_1", "raw", package_name);

		for (int i=0;i < count;i ++) {
			int _soundId = soundPool.load(context, _id, 1);
			jog_sounds.add(_soundId);
		}

		AlarmUtil.l_log("jog_sound_init() end");
	}

    void jog_sound_play() {
		// Plays the loaded copies in turn: with max 3 the index goes 0, 1, 2, then back to 0.
		// jog_sound_init must have loaded at least one id first.
		int _soundId = (int)jog_sounds.get(jog_sounds_index);

		jog_sounds_index ++;
		if (jog_sounds_index > jog_sounds_max-1) {
			jog_sounds_index = 0;
		}

		soundPool.play(_soundId, 1, 1, 1, 0, 1);
	}

	String download_file_name, download_file_url;
	/**
	 * Uses the file name, url and callback stored by "file_download". Without write permission it
	 * asks for it with request code 2, and onRequestPermissionResult then starts the same
	 * download.
	 */
	public void requestWrite() {	
		if (ContextCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {		
			AlarmUtil.l_log("requestRead() request");
			cordova.requestPermission(this, 2, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			AlarmUtil.l_log("requestRead() OK");

			TMZip.fileDownload(cordova.getActivity().getApplicationContext(), download_file_name, download_file_url, downloadCallbackContext);
		}
	}

	/**
	 * With read permission it sends the music list at once; otherwise it asks with request code 1
	 * and the answer comes from onRequestPermissionResult.
	 */
	public void requestRead() {
		AlarmUtil.l_log("requestRead() setart");
		if (ContextCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {		
			AlarmUtil.l_log("requestRead() request");
			cordova.requestPermission(this, 1, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		} else {
			AlarmUtil.l_log("requestRead() OK");

			read_music_list();
		}
	}

	/**
	 * Static so the music list can still be sent on the call stored by "getMusicList" after a
	 * permission dialog.
	 */
	public static CallbackContext musicListCallbackContext;
	public static CallbackContext downloadCallbackContext;
	/**
	 * A null list from AlarmUtil is answered with ERROR; otherwise the list is sent as JSON text.
	 */
	public void read_music_list() {
		JSONArray _list = AlarmUtil.getAllAudioFromDevice(cordova.getActivity().getApplicationContext());
		if (_list != null) {
			AlarmUtil.l_log("getMusicList _list=" + _list.toString());
			musicListCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, _list.toString()));		
			
		} else {
			musicListCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));		
		}
	}

	@Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        AlarmUtil.l_log("onRequestPermissionsResult() Permission check start requestCode=" + requestCode);

		if (requestCode == 2) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){ //권한이 필요할 때 상대방이 승인했을때
                AlarmUtil.l_log("onRequestPermissionsResult() Permission OK requestCode=" + requestCode);

				TMZip.fileDownload(cordova.getActivity().getApplicationContext(), download_file_name, download_file_url, downloadCallbackContext);
            } else{
                AlarmUtil.l_log("onRequestPermissionsResult() Permission Denied requestCode=" + requestCode);
            }
		} else if (requestCode == 1) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){ //권한이 필요할 때 상대방이 승인했을때
                AlarmUtil.l_log("onRequestPermissionsResult() Permission OK");
				read_music_list();
            } else{
                AlarmUtil.l_log("onRequestPermissionsResult() Permission Denied");
				musicListCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        }
    }
	
}

package com.evrerex.timemango.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static alarm helpers. The time table is stored under the setting key time_table_id as
 * {"time_table": {hour: {minute: [entries]}}}. Hour and minute keys are unpadded decimals, so 7:05
 * is stored under "7" and then "5". Each entry carries "type", "p_id" and "t_id".
 */
public class AlarmUtil {
	public static String time_table_id = "time_table";
	public static TextToSpeech tts = null;
	public static int tts_playState = 0;
	public static Bundle tts_params = null;
	public static AlarmVoiceCallback ttd_callback = null;
	/**
	 * TTS, wake lock and jog sound state are process-wide statics shared by all callers.
	 */
	private static PowerManager.WakeLock sCpuWakeLock = null;

	public static JSONObject getTimeTableData(Context context, int hh, int mm) {
		file_log(context, "AlarmUtil::getTimeTableData() time[" + hh + ":" + mm + "]");
		try {
			JSONArray time_table_list = getTimeTable(context, hh, mm);
			if (time_table_list != null) {
				int length = time_table_list.length();
				JSONArray alarmGroupArray = getAlarmGroup(context);
				JSONArray tmp = new JSONArray();
				// The entries are copied in reverse of their stored order, so in every pass below
				// the entry added last to this minute is checked first and wins a tie.
				for (int i = length - 1; i >= 0; i--) {
					JSONObject time_table_obj = (JSONObject) time_table_list.get(i);
					JSONObject alarmGroupData = getAlarmGroupDataByList(context, time_table_obj.getInt("p_id"), alarmGroupArray);
					if (alarmGroupData != null) {
						if (_check_ring(context, alarmGroupData)) {
							tmp.put(time_table_obj);
						}
					}
				}

				int tmp_len = tmp.length();
				if (tmp_len > 0) {
					// 스누즈 확인
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						JSONObject alarmData = getTimeItemData(context, time_table_obj.getInt("t_id"));

						if (alarmData != null) {
							int alarm_type = alarmData.getInt("type");
							l_log("AlarmUtil::getTimeTableData() 1 alarm_type=" + alarm_type);
							if (alarm_type > -1) {
								checkSnooze(context, alarmData);
							}
						}
					}

					// 개별 알람(시분이 있는 알람)1
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						JSONObject alarmData = getTimeItemData(context, time_table_obj.getInt("t_id"));
						if (alarmData != null) {
							int alarm_type = alarmData.getInt("type");
							l_log("AlarmUtil::getTimeTableData() 2 alarm_type=" + alarm_type);
							if (alarm_type > -1) {
								int start_time = 0;
								int end_time = 0;
								if (alarmData.has("start_time_value")) {
									start_time = alarmData.getInt("start_time_value");
								}
								if (alarmData.has("end_time_value")) {
									end_time = alarmData.getInt("end_time_value");
								}
								// Plain alarms count here only when both start and end time values
								// are 0. A missing key also counts as 0, so an item without these
								// keys qualifies.
								if (timetable_type.equals("alarm") && start_time == 0 && end_time == 0) {
									return time_table_obj;
								} else if (timetable_type.equals("alarm_snooze")) {
									return time_table_obj;
								}

							}
						}
					}

					// 개별 알람(시분이 있는 알람)2
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						JSONObject alarmData = getTimeItemData(context, time_table_obj.getInt("t_id"));
						if (alarmData != null) {
							int alarm_type = alarmData.getInt("type");
							if (alarm_type > -1) {
								int start_time = 0;
								int end_time = 0;
								if (alarmData.has("start_time_value")) {
									start_time = alarmData.getInt("start_time_value");
								}
								if (alarmData.has("end_time_value")) {
									end_time = alarmData.getInt("end_time_value");
								}
								if (timetable_type.equals("alarm_before") && start_time == 0 && end_time == 0) {
									return time_table_obj;
								} else if (timetable_type.equals("alarm_before_snooze")) {
									return time_table_obj;
								} else {
									if (timetable_type.equals("before_alarm")) {
										return time_table_obj;
									}
								}
							}
						}
					}

					// 개별 알람(시분이 있는 알람)3
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						if (timetable_type.equals("alarm_hour")) {
							return time_table_obj;
						}
					}

				}
			}
		} catch (JSONException ex) {
			log_stack_trace(context, "getTimeTableData()", ex.getStackTrace());
		}
		file_log(context, "getTimeTableData() no data");
		return null;
	}

	public static JSONObject getEndTimeTableData(Context context, int hh, int mm) {
		file_log(context, "AlarmUtil::getEndTimeTableData() time[" + hh + ":" + mm + "]");
		try {
			JSONArray time_table_list = getTimeTable(context, hh, mm);
			if (time_table_list != null) {
				int length = time_table_list.length();
				JSONArray alarmGroupArray = getAlarmGroup(context);
				JSONArray tmp = new JSONArray();
				for (int i = length - 1; i >= 0; i--) {
					JSONObject time_table_obj = (JSONObject) time_table_list.get(i);
					JSONObject alarmGroupData = getAlarmGroupDataByList(context, time_table_obj.getInt("p_id"), alarmGroupArray);
					if (alarmGroupData != null) {
						if (_check_ring(context, alarmGroupData)) {
							tmp.put(time_table_obj);
						}
					}
				}

				int tmp_len = tmp.length();
				if (tmp_len > 0) {
					// 종료 알람
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						JSONObject alarmData = getTimeItemData(context, time_table_obj.getInt("t_id"));
						if (alarmData != null) {
							// Only "alarm_end" entries whose time item still exists are returned.
							if (timetable_type.equals("alarm_end")) {
								return time_table_obj;
							}
						}
					}
				}
			}
		} catch (JSONException ex) {
			log_stack_trace(context, "getEndTimeTableData()", ex.getStackTrace());
		}
		file_log(context, "getEndTimeTableData() no data");
		return null;
	}

	public static JSONObject getTimeTableDataTomarrow(Context context, int hh, int mm) {
		file_log(context, "AlarmUtil::getTimeTableData() time[" + hh + ":" + mm + "]");
		try {
			JSONArray time_table_list = getTimeTable(context, hh, mm);
			if (time_table_list != null) {
				int length = time_table_list.length();
				JSONArray alarmGroupArray = getAlarmGroup(context);
				JSONArray tmp = new JSONArray();
				for (int i = length - 1; i >= 0; i--) {
					JSONObject time_table_obj = (JSONObject) time_table_list.get(i);
					JSONObject alarmGroupData = getAlarmGroupDataByList(context, time_table_obj.getInt("p_id"), alarmGroupArray);
					if (alarmGroupData != null) {
						// This is the inverse of the other lookups. It returns the first entry
						// whose group fails _check_ring, whatever its type.
						if (!_check_ring(context, alarmGroupData)) {
							// 주간반복체크 통과 못함인경우
							return time_table_obj;
						}
					}
				}
			}
		} catch (JSONException ex) {
			log_stack_trace(context, "getTimeTableData()", ex.getStackTrace());
		}
		file_log(context, "getTimeTableData() no data");
		return null;
	}

	public static JSONObject getTimeTableNQData(Context context, int hh, int mm) {
		file_log(context, "AlarmUtil::getTimeTableNQData() time[" + hh + ":" + mm + "]");
		try {
			JSONArray time_table_list = getTimeTable(context, hh, mm);
			if (time_table_list != null) {
				int length = time_table_list.length();
				JSONArray alarmGroupArray = getAlarmGroup(context);
				JSONArray tmp = new JSONArray();
				for (int i = length - 1; i >= 0; i--) {
					JSONObject time_table_obj = (JSONObject) time_table_list.get(i);
					JSONObject alarmGroupData = getAlarmGroupDataByList(context, time_table_obj.getInt("p_id"), alarmGroupArray);
					if (alarmGroupData != null) {
						if (_check_ring(context, alarmGroupData)) {
							l_log("AlarmUtil::getTimeTableNQData() add data=" + time_table_obj.toString());
							tmp.put(time_table_obj);
						}
					}
				}

				int tmp_len = tmp.length();
				if (tmp_len > 0) {
					// One pass with no priority among the six types: the first entry in reversed
					// order whose type is any of them is returned. The nested checks only decide
					// whether it matches.
					for (int i = 0; i < tmp_len; i++) {
						JSONObject time_table_obj = (JSONObject) tmp.get(i);
						String timetable_type = time_table_obj.getString("type");
						JSONObject alarmData = getTimeItemData(context, time_table_obj.getInt("t_id"));
						if (alarmData != null) {
							int alarm_type = alarmData.getInt("type");
							if (alarm_type > -1) {
								l_log("AlarmUtil::getTimeTableNQData() type=" + timetable_type);
								if (timetable_type.equals("normal_snooze")) {
									return time_table_obj;
								} else {
									if (timetable_type.equals("snooze")) {
										return time_table_obj;
									} else {
										if (timetable_type.equals("normal")) {
											return time_table_obj;
										}

										else {
											if (timetable_type.equals("base")) {
												return time_table_obj;
											} else {
												if (timetable_type.equals("mornning")) {
													return time_table_obj;
												} else {
													if (timetable_type.equals("sleep")) {
														return time_table_obj;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (JSONException ex) {
			log_stack_trace(context, "getTimeTableNQData()", ex.getStackTrace());
		}
		file_log(context, "getTimeTableNQData() no data");
		return null;
	}

	public static boolean delete_time_table(Context context, int hh, int mm, String type, int p_id, int t_id) {
		String content = readSetting(context, time_table_id);
		try {
			JSONObject _obj = new JSONObject(content);
			JSONObject hourObj = (JSONObject) _obj.get("time_table");
			String hh_str = Integer.toString(hh);
			String mm_str = Integer.toString(mm);
			l_log("AlarmUtil::delete_time_table() hourObj= " + hourObj.toString());
			if (hourObj.has(hh_str)) {
				JSONObject minuteObj = (JSONObject) hourObj.get(hh_str);
				l_log("AlarmUtil::delete_time_table() minuteObj= " + minuteObj.toString());
				if (minuteObj.has(mm_str)) {
					JSONArray time_list = (JSONArray) minuteObj.get(mm_str);
					l_log("AlarmUtil::delete_time_table() time_list= " + time_list.toString());
					int time_table_MAX = time_list.length();
					// Only the first entry matching type, p_id and t_id is removed. The method
					// returns right after, so shifting the list inside the loop is harmless, and
					// any duplicates stay. The file is rewritten only on a match.
					for (int k = 0; k < time_table_MAX; k++) {
						JSONObject tmpObj = (JSONObject) time_list.get(k);
						String _type = tmpObj.getString("type");
						int _p_id = tmpObj.getInt("p_id");
						int _t_id = tmpObj.getInt("t_id");
						if (_type.equals(type) && (_p_id == p_id) && (_t_id == t_id)) {
							time_list.remove(k);
							l_log("AlarmUtil::delete_time_table() _obj= " + _obj.toString());
							writeSetting(context, _obj.toString(), time_table_id);
							return true;
						}
					}
				}
			}
		} catch (JSONException ex) {
			log_stack_trace(context, "AlarmUtil::delete_time_table()", ex.getStackTrace());
		}
		file_log(context, "delete_time_table() no data");
		return false;
	}

	public static void addTimeTableData(Context context, int hh, int mm, JSONObject obj) {
		l_log("AlarmUtil::addTimeTableData() start");
		String content = readSetting(context, time_table_id);
		try {
			JSONObject _obj = new JSONObject(content);
			JSONObject hourObj = (JSONObject) _obj.get("time_table");
			String hh_str = Integer.toString(hh);
			String mm_str = Integer.toString(mm);
			boolean hour_edit = false;
			boolean min_edit = false;
			JSONObject minuteObj = null;
			JSONArray time_list = null;
			l_log("AlarmUtil::addTimeTableData() step 1");
			if (hourObj.has(hh_str)) {
				minuteObj = (JSONObject) hourObj.get(hh_str);
			} else {
				minuteObj = new JSONObject();
				hour_edit = true;
			}
			l_log("AlarmUtil::addTimeTableData() step 2");
			if (minuteObj.has(mm_str)) {
				time_list = (JSONArray) minuteObj.get(mm_str);
			} else {
				time_list = new JSONArray();
				min_edit = true;
			}
			l_log("AlarmUtil::addTimeTableData() step 3");
			// hourObj and minuteObj are live parts of _obj, so putting into an existing list
			// already changes _obj. Only newly created objects have to be attached below.
			// Duplicates are not checked.
			time_list.put(obj);
			if (min_edit) {
				minuteObj.put(mm_str, time_list);
			}
			if (hour_edit) {
				hourObj.put(hh_str, minuteObj);
			}
			l_log("AlarmUtil::addTimeTableData() _obj= " + _obj.toString());
			writeSetting(context, _obj.toString(), time_table_id);
		} catch (JSONException ex) {
			log_stack_trace(context, "AlarmUtil::addTimeTableData()", ex.getStackTrace());
		}
		file_log(context, "AlarmUtil::addTimeTableData() end");

	}

	public static void initTTS(Context context) {
		if (tts_params == null) {
			tts_params = new Bundle();
			// The utterance id is passed as the fourth argument of speak(), so the bundle entry is
			// left null.
			tts_params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, null);
		}

		if (tts == null) {
			tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						// The language can be set only after the engine reports SUCCESS.
						tts.setLanguage(Locale.KOREAN);
						l_log("TTS 객체 초기화 OK");

					} else {
						l_log("TTS 객체 초기화 중 문제가 발생했습니다.");
					}

				}
			});

			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

				@Override
				public void onStart(String utteranceId) {
					l_log("TTS Start");
				}

				@Override
				public void onDone(String utteranceId) {
					l_log("TTS End");
					// ttsStop resets tts_playState to 0 before the callback runs. The callback is
					// then cleared, so it fires once per utterance.
					ttsStop();
					if (ttd_callback != null) {
						ttd_callback.completePlay();
					}
					ttd_callback = null;
				}

				@Override
				public void onError(String utteranceId) {
					l_log("재생 중 에러가 발생했습니다.");
					// On error the callback is kept and tts_playState is left as it was.
					if (ttd_callback != null) {
						ttd_callback.completeError();
					}
				}

				@Override
				public void onRangeStart(String utteranceId, int start, int end, int frame) {
					l_log("재생 중 onRangeStart utteranceId=" + utteranceId + ",start=" + start + ",end=" + end + ",frame=" + frame);
				}
			});
		}
	}

	public static void ttsPlay(String strText, AlarmVoiceCallback _callback) {
		l_log("ttsPlay start");
		if (tts != null) {
			// A running utterance is stopped first, which brings tts_playState back to 0 so the
			// new text can be queued.
			if (tts_playState == 1) {
				ttsStop();
			}

			if ((tts_playState == 0) && (!tts.isSpeaking())) {
				l_log("ttsPlay play");
				tts.speak(strText, TextToSpeech.QUEUE_ADD, tts_params, "time_mango_tts");
			}
			// The callback and state are set even when nothing was spoken because the engine was
			// still busy.
			ttd_callback = _callback;
			tts_playState = 1;
		}
		l_log("ttsPlay end");
	}

	public static void ttsStop() {
		l_log("ttsStop start");
		if (tts != null) {
			l_log("ttsStop stop");
			tts.stop();
			tts_playState = 0;
		}
		l_log("ttsStop end");
	}

	public static void ttsDestory() {
		l_log("ttsDestory start");
		if (tts != null) {
			l_log("ttsDestory step");
			tts.stop();
			tts.shutdown();
			// tts and tts_params are both cleared, so the next initTTS builds them again.
			tts = null;
		}

		if (tts_params != null) {
			tts_params = null;
		}
		l_log("ttsDestory end");
	}

	public static void runOtherApp(Context context, String packageName) {

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

		// NEW_TASK is required when context is not an Activity. The package must have a launch
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);

	}

	public static boolean getInstallPackage(Context context, String targetPackage) {
		PackageManager pm = context.getPackageManager();

		PackageInfo packageInfo = null;

		try {
			// Returns true even for a disabled package. The enabled flag is only logged.
			packageInfo = pm.getPackageInfo(targetPackage.trim(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			l_log("패키지가 설치 되어 있지 않습니다.");
			return false;
		}

		l_log("Enabled value = " + packageInfo.applicationInfo.enabled);
		return true;
	}

	public static boolean checkMainActivity(Context context, String mainActivity) {
		boolean bRet = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Since API 21 getRunningTasks returns only the caller's own tasks, so this check can only
		// see this app's activities.
		List < ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo info: taskInfo) {
			/*
			info.baseActivity : 시작 액티비티 또는 핵심 액티비티
			info.topActivity : 현재 최상위에 있는 액티비티
			*/
			file_log(context, "activity is running baseActivity=" + info.baseActivity.getClassName());
			file_log(context, "activity is running topActivity=" + info.topActivity.getClassName());
			// mainActivity must be a fully qualified class name. It matches either the base or the
			// top activity of a task.
			if (info.baseActivity.getClassName().equals(mainActivity) ||
				info.topActivity.getClassName().equals(mainActivity)) {
				return true;
			}
		}

		return bRet;
	}

	public static int jod_sound_index = 0;
	public static int jod_sound_max = 10;

	public static ArrayList<MediaPlayer> jog_sound = new ArrayList<MediaPlayer>();

	public static void jog_sound_init(Context context, String file_name, int sound_max) {
		AlarmUtil.jod_sound_max = sound_max;
		jog_sound.clear();
		for (int i = 0; i < AlarmUtil.jod_sound_max; i++) {
			_jog_sound_init(context, file_name);
		}
	}

	public static void _jog_sound_init(Context context, String file_name) {
		AssetManager am = context.getResources().getAssets();
		final MediaPlayer mp = new MediaPlayer();
		AssetFileDescriptor afd;

		try {
			afd = am.openFd("www/sound/" + file_name);
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.setLooping(false);
			// A player joins the pool only once it is prepared. Preparation is asynchronous, so
			// pool order follows preparation order, and a file that fails to open leaves the pool
			// short.
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					l_log("_jog_sound_init() onPrepared OK");
					jog_sound.add(player);
				}
			});

		} catch (Exception e) {
			return;
		}
		mp.prepareAsync();
	}

	/**
	 * Players are used round-robin and the index wraps at jod_sound_max. With a max of 3 the order
	 * is 0, 1, 2, 0. The pool must already hold jod_sound_max prepared players, or get() throws
	 * IndexOutOfBoundsException.
	 */
	public static void play_jog_sound() {
		l_log("AlarmUtil::play_jog_sound() AlarmUtil.jod_sound_index=" + AlarmUtil.jod_sound_index);
		jog_sound.get(AlarmUtil.jod_sound_index).start();
		AlarmUtil.jod_sound_index++;
		if (AlarmUtil.jod_sound_index >= AlarmUtil.jod_sound_max) {
			AlarmUtil.jod_sound_index = 0;
		}
	}

	public static String getLanguageCountryCode(Context context) {
		String language = "";
		String country = "";
		Locale sysLocale = null;
		// From API 24 the first entry of the locale list is used, before that the single legacy
		// locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sysLocale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			sysLocale = context.getResources().getConfiguration().locale;
		}
		country = sysLocale.getCountry();
		language = sysLocale.getLanguage();
		// For example "ko" and "KR" give "ko_KR"; a locale without a country gives "ko_".
		String result = language + "_" + country;
		return result;
	}

	public static String getLanguage(Context context) {
		String language = "";
		Locale sysLocale = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sysLocale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			sysLocale = context.getResources().getConfiguration().locale;
		}
		language = sysLocale.getLanguage();
		return language;
	}

	public static String getCurNat(Context context) {
		String nat = "";
		Locale sysLocale = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sysLocale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			sysLocale = context.getResources().getConfiguration().locale;
		}
		nat = sysLocale.getCountry();
		return nat;
	}

	public static String getSoundFullPath(Context context, String sound_url) {
		String rerult = "";
		String language = readSetting(context, "language");
		String voice_code = readSetting(context, "voice_code");
		// For example language "ko", voice_code "v1" and sound_url "a.mp3" give "ko/v1/a.mp3".
		rerult = language + "/" + voice_code + "/" + sound_url;
		return rerult;
	}

	public static void devicePowerUP(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. ON_AFTER_RELEASE keeps it on
		// for a while after the immediate release below, so the lock itself is held only briefly.
		AlarmUtil.sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "hi");
		AlarmUtil.sCpuWakeLock.acquire();
		if (AlarmUtil.sCpuWakeLock != null) {
			AlarmUtil.sCpuWakeLock.release();
			AlarmUtil.sCpuWakeLock = null;
		}
	}

	public static void getWeatherRequest(Context context) {
		int net_state = getConnectivityStatus(context);
		file_log(context, "AlarmUtil::getWeatherRequest() net_state=" + net_state);
		// The flag is cleared before the request, so readers wait for fresh data.
		Weather.bReadWeather = false;
		Location mLocation = getLocation(context);
		if (mLocation != null) {
			final double latitude = mLocation.getLatitude();
			final double longitude = mLocation.getLongitude();
			file_log(context, "AlarmUtil::getWeatherRequest() latitude=" + latitude + ",longitude=" + longitude + ",state=" + net_state);
			if (net_state != 0) {
				// The request runs on its own thread, since Android forbids network calls on the
				// main thread.
				Thread th = new Thread(new Runnable() {
					public void run() {
						Weather.getWeatherRequest(context, latitude, longitude);
					}
				});
				th.start();
			}
		} else {
			file_log(context, "AlarmUtil::getWeatherRequest() location is null");
			try {
				// Falls back to the last saved location, a JSON object with latitude and
				// longitude. This path does not check net_state.
				String tmp = readSetting(context, "last_location");
				file_log(context, "AlarmUtil::getWeatherRequest() location is null tmp=" + tmp);
				if ((tmp != null) && (tmp.length() > 0)) {
					JSONObject loc_data = new JSONObject(tmp);
					final double latitude = loc_data.getDouble("latitude");
					final double longitude = loc_data.getDouble("longitude");
					Thread th = new Thread(new Runnable() {
						public void run() {
							Weather.getWeatherRequest(context, latitude, longitude);
						}
					});
					th.start();
				}
			} catch (JSONException ex) {
				file_log(context, "AlarmUtil::getWeatherRequest() error=" + ex);
				log_stack_trace(context, "AlarmUtil::getWeatherRequest()", ex.getStackTrace());
			}
		}
	}

	public static boolean playWeatherSoundList(Context context, int reAlarmTag, AlarmUtilCallback callBack) {
		String language = readSetting(context, "language");
		String voice_code = readSetting(context, "voice_code");
		// The stored language and voice code pick the sound set.
		boolean bRet = Weather.playWeatherSoundList(context, language, voice_code, reAlarmTag, callBack);
		return bRet;
	}

	public static void getAirRequest(Context context) {
		int net_state = getConnectivityStatus(context);
		l_log("getAirRequest() net_state=" + net_state);
		Weather.bReadAir = false;
		Location mLocation = getLocation(context);
		if (mLocation != null) {
			final double latitude = mLocation.getLatitude();
			final double longitude = mLocation.getLongitude();
			l_log("getAirRequest() latitude:" + latitude);
			l_log("getAirRequest() longitude:" + longitude);
			if (net_state != 0) {
				Thread th = new Thread(new Runnable() {
					public void run() {
						Weather.getAirRequest(context, latitude, longitude);
					}
				});
				th.start();
			}
		} else {
			file_log(context, "AlarmUtil::getWeatherRequest() location is null");
			try {
				String tmp = readSetting(context, "last_location");
				file_log(context, "AlarmUtil::getWeatherRequest() location is null tmp=" + tmp);
				if ((tmp != null) && (tmp.length() > 0)) {
					JSONObject loc_data = new JSONObject(tmp);
					final double latitude = loc_data.getDouble("latitude");
					final double longitude = loc_data.getDouble("longitude");
					Thread th = new Thread(new Runnable() {
						public void run() {
							Weather.getAirRequest(context, latitude, longitude);
						}
					});
					th.start();
				}
			} catch (JSONException ex) {
				file_log(context, "AlarmUtil::getWeatherRequest() error=" + ex);
				log_stack_trace(context, "AlarmUtil::getWeatherRequest()", ex.getStackTrace());
			}
		}
	}
}

package com.evrerex.timemango.plugin;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtil {
	///////////////////////////////////////////////////////////////////////////////////
	// log functions
	///////////////////////////////////////////////////////////////////////////////////
	public static void log_stack_trace(Context context,String title, StackTraceElement[] stackTrace) {
		// Writes one log line per stack frame, each prefixed with the title.
		for (int i = 0; i < stackTrace.length; i++)
			file_log(context ,title + " " + stackTrace[i]);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// 鳴動判定
	///////////////////////////////////////////////////////////////////////////////////
	// returns 1 when the alarm should ring on the given date, 0 otherwise
	public static int _check_ring_with_date(Context context, JSONObject alarm_data, Date date) {
		if(alarm_data != null) {
			try {
				if(alarm_data.getString("category").equalsIgnoreCase("quick"))
					return 0;

				// Date fields come from the deprecated java.util.Date getters: getMonth() is
				// 0-based, so _mm keys run "0" to "11" in every list below, while check_holiday is
				// passed month + 1. getDay() gives 0 for Sunday through 6 for Saturday and indexes
				// the seven-entry arrays.
				String _yy = Integer.toString(date.getYear() + 1900);
				String _mm = Integer.toString(date.getMonth());
				String _dd = Integer.toString(date.getDate());
				int week = date.getDay();
				int year = Integer.parseInt(_yy);
				Integer.toString(week);
				String _week_order = String.valueOf(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
				int week_order = Integer.parseInt(_week_order);
				l_log("_check_ring() week_order=" + _week_order); //#debug

				// getJSONObject throws if any of these keys is missing. The catch below then makes
				// the whole check return 0.
				JSONObject no_ring_list = alarm_data.getJSONObject("no_ring_list");
				JSONObject ring_list = alarm_data.getJSONObject("ring_list");
				JSONObject repeat_week_order = alarm_data.getJSONObject("repeat_week_order");
				JSONArray days = alarm_data.getJSONArray("days");
				int dd = days.getInt(week);
				int week_type = alarm_data.getInt("week_type");
				int week_rest = alarm_data.getInt("week_rest");

				// The steps below run in a fixed order, and each later step overrides dd: days,
				// month_week, repeat_week "every", repeat_week year/month, week_type,
				// repeat_week_order, weekend rules, holiday, then the per-date lists. Reordering
				// them changes which setting wins.
				JSONObject repeat_week = null;
				JSONObject month_week = null;
				if(alarm_data.has("month_week")) {
					month_week = alarm_data.getJSONObject("month_week");
					if(month_week != null && month_week.has(_mm)) {
						JSONArray mw = (JSONArray) month_week.get(_mm);
						l_log("_check_ring() mw=" + mw.toString()); //#debug
						int mw_value = (Integer) mw.get(week);
						l_log("_check_ring() mw_value=" + mw_value); //#debug
						// In these per-weekday arrays, 10 forces a ring, -10 forces silence, and
						// any other value leaves dd as it was. Entries must be Integer objects for
						// this cast.
						if(mw_value == 10)
							dd = 1;
						else if(mw_value == -10)
							dd = 0;
					}
				}

				// an "every" entry in repeat_week overrides the week_type rules below
				boolean has_every = false;
				if(alarm_data.has("repeat_week") && (repeat_week = alarm_data.getJSONObject("repeat_week")) != null) {
					if(repeat_week.has("every")) {
						has_every = true;
						JSONArray every = (JSONArray) repeat_week.get("every");
						l_log("_check_ring() every=" + every.toString()); //#debug
						int every_value = (Integer) every.get(week);
						l_log("_check_ring() emw_value=" + every_value); //#debug
						if(every_value == 10)
							dd = 1;
						else if(every_value == -10)
							dd = 0;
					}
					if(repeat_week.has(_yy)) {
						JSONObject year_data = (JSONObject) repeat_week.get(_yy);
						if(year_data.has(_mm)) {
							JSONArray mw = (JSONArray) year_data.get(_mm);
							l_log("_check_ring() mw=" + mw.toString()); //#debug
							int mw_value = (Integer) mw.get(week);
							l_log("_check_ring() mw_value=" + mw_value); //#debug
							if(mw_value == 10)
								dd = 1;
							else if(mw_value == -10)
								dd = 0;
						}
					}
				}

				// The week_type rules apply only when no "every" entry exists. Types 2 and 4 clear
				// the weekday choice. Type 5 rings in odd week numbers and type 6 in even ones.
				if(!has_every) {
					if(week_type == 2 || week_type == 4) {
						dd = 0;
					} else if(week_type == 5) {
						if(week_order % 2 != 1)
							dd = 0;
						else
							dd = 1;
					} else if(week_type == 6) {
						if(week_order % 2 != 0)
							dd = 0;
						else
							dd = 1;
					}
				}

				if(repeat_week_order != null && repeat_week_order.has(_yy)) {
					JSONObject yw = (JSONObject) repeat_week_order.get(_yy);
					l_log("_check_ring() yw=" + yw.toString()); //#debug
					if(yw.has(_week_order)) {
						int _week_order_value = (Integer) yw.get(_week_order);
						if(_week_order_value == 1)
							dd = 1;
						else
							dd = 0;
						l_log("_check_ring() _week_prder_value=" + _week_order_value + ",dd=" + dd); //#debug
					}
				}

				// This runs after repeat_week_order, so weekend rules override the week-number
				// overrides: type 2 always rings on Saturday and Sunday, and types 5 and 6 never
				// do.
				if(week_type == 2) {
					if(week == 0 || week == 6)
						dd = 1;
				} else if((week_type == 5 || week_type == 6) && (week == 0 || week == 6)) {
					dd = 0;
				}
				l_log("_check_ring() week_type=" + week_type + ",dd=" + dd); //#debug

				if(week_rest == 1 && check_holiday(context, year, date.getMonth() + 1, date.getDate()))
					dd = 0;

				file_log(context, "_check_ring()  week_rest=" + week_rest + ",days=" + days.toString() + ",yy=" + _yy + ",mm=" + _mm + ",dd=" + _dd + ",week=" + week + ",dd=" + dd); //#debug
				l_log("_check_ring() ring_list=" + ring_list.toString()); //#debug
				l_log("_check_ring() no_ring_list=" + no_ring_list.toString()); //#debug
				if(month_week != null)
					l_log("_check_ring() month_week=" + month_week.toString()); //#debug
				if(repeat_week != null)
					l_log("_check_ring() repeat_week=" + repeat_week.toString()); //#debug

				// When the day is off, only a ring_list entry of 1 for this exact year/month/day
				// turns it on. When the day is on, only a no_ring_list entry of 1 turns it off.
				if(dd == 0) {
					if(ring_list.has(_yy)) {
						JSONObject yy_data = ring_list.getJSONObject(_yy);
						l_log("_check_ring() yy=" + yy_data.toString()); //#debug
						if(yy_data.has(_mm)) {
							JSONObject mm_data = yy_data.getJSONObject(_mm);
							l_log("_check_ring() mm=" + mm_data.toString()); //#debug
							if(mm_data.has(_dd)) {
								l_log("_check_ring() in mm"); //#debug
								l_log("_check_ring() in mm=" + mm_data.get(_dd)); //#debug
								int dd_value = mm_data.getInt(_dd);
								l_log("_check_ring() dd_value=" + dd_value); //#debug
								if(dd_value == 1) {
									file_log(context, "_check_ring() 1 data"); //#debug
									return 1;
								}
							}
						}
					}
					file_log(context, "_check_ring() 1 no data"); //#debug
					return 0;
				}

				if(no_ring_list.has(_yy)) {
					JSONObject yy_data = no_ring_list.getJSONObject(_yy);
					if(yy_data.has(_mm)) {
						JSONObject mm_data = yy_data.getJSONObject(_mm);
						if(mm_data.has(_dd)) {
							int dd_value = mm_data.getInt(_dd);
							l_log("_check_ring() dd_value=" + dd_value); //#debug
							if(dd_value == 1) {
								file_log(context, "_check_ring() 2 no data"); //#debug
								return 0;
							}
						}
					}
				}
				file_log(context, "_check_ring() 2 data"); //#debug
				return 1;
			}
			catch(JSONException e) {
				log_stack_trace(context, "_check_ring()", e.getStackTrace()); //#debug
			}
		}
		file_log(context, "_check_ring() 3 no data"); //#debug
		return 0;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// radio 設定と状態保存
	///////////////////////////////////////////////////////////////////////////////////
	public static boolean isRadidPlay = false;
	public static MediaPlayer radio_Player = null;
	public static MediaPlayer bgmPlayer = null;
	public static JSONObject getAllRingToneFromDevice(Context context) {
		RingtoneManager ringtoneMgr = new RingtoneManager(context);
		ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);

		Cursor alarmsCursor = ringtoneMgr.getCursor();

		JSONObject ringtone = new JSONObject();
		try {
			while (alarmsCursor.moveToNext()) {
				String title = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				String uri = alarmsCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
				String id = alarmsCursor.getString(RingtoneManager.ID_COLUMN_INDEX);
				// Ringtones are keyed by title, so a later ringtone with the same title replaces
				// an earlier one. The value is the content URI joined to the row id.
				ringtone.put(title,uri+"/"+id);
			}
		} catch (JSONException e) {
            log_stack_trace(context,"getAllRingToneFromDevice()", e.getStackTrace()); //#debug

        }

		return ringtone;
	}

	public static JSONArray getAllAudioFromDevice(Context context) {

		final JSONArray tempAudioList = new JSONArray();
		try {
			Uri allsongsuri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			String[] projection = new String[] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.DURATION
			};

			Cursor cursor = context.getContentResolver().query(allsongsuri,projection, null, null, null);

			// A null cursor yields an empty list. A JSON error yields null instead.
			if (cursor != null) {

				while (cursor.moveToNext()) {
					String _id = cursor.getString(0);
					String artist = cursor.getString(1);
					String title = cursor.getString(2);
					String _data = cursor.getString(3);
					String name = cursor.getString(4);
					String _duration = cursor.getString(5);
					JSONObject data = new JSONObject();
					data.put("id", _id);
					data.put("artist", artist);
					data.put("name", title);
					// The url is built from the DATA column's file path, not from the content URI.
					data.put("url", "file://" + _data);
					data.put("length", _duration);
					data.put("type","device");
					l_log("_id :"+ _id +" artist :"+ artist+" title :"+ title+" path :"+ _data + " name:" + name + " duration=" + _duration);
					tempAudioList.put(data);
				}

				cursor.close();
			}

		} catch (JSONException e) {
			file_log(context,"getAllAudioFromDevice() error=" + e); //#debug
			log_stack_trace(context,"getAllAudioFromDevice()", e.getStackTrace());
			return null;
		}

		return tempAudioList;
	}

	public static void play_radio(final Context context, String url, String channel_id, final CallbackContext callbackContext, final AlarmUtilCallback callback) {
		l_log("play_radio() start url=[" + url + "],id=" + channel_id); //#debug
		// The channel is saved before playback is attempted, so it is kept even if the stream
		// fails.
		save_current_radio_channel(context, channel_id);

		// The previous stream is released before a new one is made, so only one radio player
		// exists at a time.
		if(radio_Player != null) {
			if(radio_Player.isPlaying())
				radio_Player.stop();
			radio_Player.release();
			radio_Player = null;
			isRadidPlay = false;
		}

		radio_Player = new MediaPlayer();
		radio_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		Uri myUri = Uri.parse(url);
		try {
			radio_Player.setDataSource(myUri.toString());
		} catch (IOException e) {
			l_log("Unable to set data source for the media player! " + e.getMessage()); //#debug
		}

		// isRadidPlay turns true only here, after playback starts. Volume changes and stop_radio
		// are ignored until then.
		radio_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				AlarmUtil.file_log(context, "play_radio() onPrepared()"); //#debug
				if(mp != null) {
					mp.start();
					AlarmUtil.isRadidPlay = true;
					if(callback != null)
						callback.startBGM();
				}
				AlarmUtil.radioVolnum(context, 1.0f);
				AlarmUtil.sendJavascript("radioPlay();");
				if(callbackContext != null)
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
			}
		});

		radio_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				AlarmUtil.file_log(context, "play_radio() onCompletion()"); //#debug
			}
		});

		radio_Player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AlarmUtil.file_log(context, "play_radio() onError() what=" + what + ",extra=" + extra); //#debug
				AlarmUtil.sendJavascript("radioStop(true);");
				if(callback != null)
					callback.error();
				try {
					AlarmUtil.radio_Player.stop();
					AlarmUtil.radio_Player.release();
					AlarmUtil.radio_Player = null;
					AlarmUtil.isRadidPlay = false;
				} catch (Exception e) {
					AlarmUtil.log_stack_trace(context, "AlarmUtil::play_radio()", e.getStackTrace()); //#debug
				}
				if(callbackContext != null)
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
				// Returning true marks the error as handled, so MediaPlayer does not follow it
				// with onCompletion.
				return true;
			}
		});

		radio_Player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				AlarmUtil.l_log("AlarmUtil::play_radio() OnBufferingUpdateListener radio percent=" + percent); //#debug
			}
		});

		radio_Player.prepareAsync();
	}

	public static void radioVolnum(Context context, float value) {
		file_log(context, "radioVolnum() value=" + value + ",isRadidPlay=" + isRadidPlay); //#debug
		if(radio_Player != null && isRadidPlay) {
			file_log(context, "radioVolnum() value=" + value + ",isRadidPlay=" + isRadidPlay + ",OK"); //#debug
			if(radio_Player.isPlaying())
				radio_Player.setVolume(value, value);
		}
	}

	public static void bgmVolnum(Context context, float value) {
		file_log(context, "bgmVolnum() value=" + value); //#debug
		if(bgmPlayer != null)
			bgmPlayer.setVolume(value, value);
	}

	public static boolean isPlayRadio() {
		return radio_Player != null && isRadidPlay && radio_Player.isPlaying();
	}

	public static void stop_radio() {
		// Does nothing while a stream is still preparing, because isRadidPlay is set only in
		// onPrepared.
		if(radio_Player != null && isRadidPlay) {
			if(radio_Player.isPlaying())
				radio_Player.stop();
			radio_Player.release();
			radio_Player = null;
			isRadidPlay = false;
			sendJavascript("radioStop();");
		}
	}

	public static String get_current_radio_channel(Context context) {
		String _data = readSetting(context,"current_radio_channel");

		AlarmUtil.l_log("AlarmUtil::get_current_radio_channel() _data=" + _data + ",_url.length=" + _data.length()); //#debug

		return _data;
	}
	public static void save_current_radio_channel(Context context,String _data) {
		writeSetting(context,_data,"current_radio_channel");
	}

	public static void save_running_adio_data(Context context,String _data) {
		writeSetting(context,_data,"running_radio_data");
	}
	public static void save_radio_data(Context context,String _data) {
		writeSetting(context,_data,"last_radio_data");
	}

	public static String get_last_radio_data(Context context) {
		String _data = readSetting(context,"last_radio_data");

		AlarmUtil.l_log("AlarmUtil::get_last_radio_data() _data=" + _data + ",_url.length=" + _data.length()); //#debug

		return _data;
	}

	public static String getRadioUrl(Context context,String _channel_id) {
		// Returns null when the saved data cannot be parsed or the channel has no entry.
		String _channel_data = readSetting(context,"radio_data.txt");

		String _url =  null;
		try { 

			JSONObject all_data = new JSONObject(_channel_data);				

			JSONObject value = (JSONObject)all_data.get(_channel_id);

			_url = value.getString("url");

		}
		catch(JSONException e) {
			log_stack_trace(context,"AlarmUtil::getRadioUrl()", e.getStackTrace()); //#debug
		}

		return _url;
	}
	///////////////////////////////////////////////////////////////////////////////////
	// time_table の設定を読み出して起床判定
	///////////////////////////////////////////////////////////////////////////////////
	
	public static String time_table_id = "time_table";

    /**
     * Stored layout is time_table -> p_id -> t_id -> array. Returns null when either id is absent
     * or the data cannot be parsed.
     */
    public static JSONArray getTimeTable(Context context,int p_id,int t_id) {
		String _time_table = readSetting(context,time_table_id);

		JSONArray array_data = null;
		try { 
			JSONObject all_data = new JSONObject(_time_table);				

			all_data = (JSONObject)all_data.get("time_table");

			String _p_id = Integer.toString(p_id);
			String _t_id = Integer.toString(t_id);

			if(all_data.has(_p_id)) {
				JSONObject value = (JSONObject)all_data.get(_p_id);

				if(value.has(_t_id)) {
					array_data = (JSONArray)value.get(_t_id);
				}
			}
		}
		catch(JSONException e) {
			log_stack_trace(context,"AlarmUtil::getTimeTable()", e.getStackTrace()); //#debug
		}
		return array_data;
	}

	public static boolean check_time_table(Context context,int p_id,int t_id) {

		try { 

			JSONArray array_data = getTimeTable(context,p_id,t_id);

			if(array_data != null) {
				// Entries are checked from last to first, and the first one that rings ends the
				// search.
				for(int i=array_data.length()-1;i>=0;i--) {
					JSONObject data = (JSONObject) array_data.get(i);

					int alarm_id = data.getInt("p_id");

					if(check_ring(context,alarm_id)) {
						return true;
					}
				}
			}
		}
		catch(JSONException e) {
			log_stack_trace(context,"check_time_table()", e.getStackTrace()); //#debug
		}
        file_log(context,"check_time_table() no data"); //#debug
		return false;
	}

	public static boolean exist_time_table(Context context,int p_id,int t_id) {
		JSONArray array_data = getTimeTable(context,p_id,t_id);
		// A present but empty array counts as no time table.
		if(array_data != null && array_data.length()>0)
			return true;

        file_log(context,"exist_time_table() no data"); //#debug
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// スヌーズ設定データの保存と読出し
	///////////////////////////////////////////////////////////////////////////////////

	public static void checkSnooze(Context context,JSONObject data) {
		JSONObject snooze_data = null;
		try {

		if(data.has("snooze_data"))
			snooze_data = data.getJSONObject("snooze_data");
		
		if(snooze_data != null ) {
			int snooze_min = 0;
			int snooze_max = 0;
			int snooze_count = 0;
			
			if(snooze_data.has("sz_minute"))
				snooze_min = snooze_data.getInt("sz_minute");
			
			if(snooze_data.has("max"))
				snooze_max = snooze_data.getInt("max");

			if(snooze_data.has("count"))
				snooze_count = snooze_data.getInt("count");

			// type, p_id, id and idAlarm are required. If any is missing, the JSONException is
			// caught and no snooze is scheduled.
			int alarm_type = data.getInt("type");
			
			l_log("AlarmUtil::checkSnooze() time_snooze_data alarm_type=" + alarm_type + ",snooze_min=" + snooze_min + ",snooze_max=" + snooze_max + ",snooze_count=" + snooze_count);  //#debug

			int p_id=data.getInt("p_id");
			int t_id=data.getInt("id");
			String idAlarm = data.getString("idAlarm");
			l_log("AlarmUtil::checkSnooze() idAlarm=" + idAlarm + ",p_id=" + p_id + ",t_id=" + t_id);  //#debug

			// A count of -1 with valid minutes and max starts a new snooze series at 0. Any other
			// negative count schedules nothing.
			if(snooze_count == -1 && snooze_min > 0 && snooze_max > 0)
				snooze_count = 0;
			
			// Scheduling continues while the count stays at or below max. With max=3 and a
			// starting count of 0, this schedules at counts 0, 1, 2 and 3 and stores 1 through 4.
			if( snooze_count >-1 && snooze_count <= snooze_max ) {
					if( snooze_min > 0 && snooze_max > 0) {

					    // Snooze length in ms, for example 5 min gives 300000.
					    long snoozeTime =  60000 * snooze_min;

                        Calendar nextCalendar = getNextSnooze(snoozeTime);

						// Next snooze as seconds since midnight, for example 07:05:30 gives 25200
						// + 300 + 30 = 25530.
						int _start_time = nextCalendar.get(Calendar.HOUR_OF_DAY)*3600 + nextCalendar.get(Calendar.MINUTE)*60 + nextCalendar.get(Calendar.SECOND);

						snooze_count++;
						changeSnoozeTimeDataWithCount(context,p_id,t_id,snooze_count,_start_time);

						Intent intent = new Intent(context, WakeupReceiver.class);
						// Each t_id gets its own request code in this range, for example t_id 5
						// gives 20005.
						int request_code = t_id + 20000;
						intent.putExtra("p_id",p_id);
						intent.putExtra("t_id",t_id);
						// Any other idAlarm leaves the intent without a "type" extra.
						if( idAlarm.equals("GF100") || idAlarm.equals("quick") ) {
							intent.putExtra("type","mornning_snooze");
						} else if(idAlarm.equals("normal")) {
							intent.putExtra("type","normal_snooze");
						}else if(idAlarm.equals("base") ) {
							intent.putExtra("type","active1_snooze");
						}
						startSnooze(context, snoozeTime, intent, request_code);

					}
				}
			}			
		}
		catch(JSONException e) {
			log_stack_trace(context,"AlarmUtil::checkSnooze()", e.getStackTrace()); //#debug
		}

	}
}

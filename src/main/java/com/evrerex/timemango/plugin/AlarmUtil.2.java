package com.evrerex.timemango.plugin;

import android.content.Context;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over two stored JSON documents. Each change reads the whole document, edits the
 * parsed tree, and writes the whole tree back. The alarm document holds alarm_datas, whose entries
 * carry an id and a times array of items with their own id and type.
 */
public class AlarmUtil {
	
	static public String user_data_save_id = "user_data";
	/**
	 * Every alarm method reads and writes through this key, so changing it leaves earlier saved
	 * alarms out of reach of these helpers.
	 */
	static public String alarm_save_id="alarm_data9";
		
	static public float getAlarmVolnume( Context context,int alarm_id)
	{
		float volume = 0;
		
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::getAlarmVolnume() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				
				if( id == alarm_id)
				{
					JSONArray times_array = item.getJSONArray("times");
					// Volume always comes from the first time entry of the alarm, stored as a
					// string. The result is 0 when the alarm is missing or the data fails to
					// parse.
					JSONObject cur_item = (JSONObject)times_array.get(0);
					volume = Float.parseFloat(cur_item.getString("volume"));
					break;
				}
			}
			
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::getAlarmVolnume() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::getAlarmVolnume()",e.getStackTrace());
		
		}
		
		return volume;
	}
	static public void nextRandomVoice( Context context,int alarm_id,int time_id)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::nextRandomVoice() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				
				if( alarm_id != id )
					continue;
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					if( time_id != cur_item.getInt("id"))
						continue;
					// A matching time without a voice list ends the call without writing anything.
					if(  cur_item.has("random_voice_list") ==false)
						return;
					
					JSONArray random_voice_list = (JSONArray)cur_item.get("random_voice_list");
					int max_items = random_voice_list.length();
					// random_voice_list must hold at least one entry, because nextInt needs a
					// positive bound. The stored index is always in 0..max_items-1.
					int new_index = new Random().nextInt(max_items);
					
					cur_item.put("random_voice_flag", new_index);
					
					writeSetting(context,root.toString(),alarm_save_id);
					
					AlarmUtil.l_log("AlarmUtil::nextRandomVoice() new_index="+new_index+",max="+max_items);
					return;
				}	
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::nextRandomVoice() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::nextRandomVoice()",e.getStackTrace());
		
		}
	}
	
	static public void changeSnoozeData( Context context,int alarm_id,int time_value,int hour,int minute)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::changeSnoozeData() len="+len);
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				if( alarm_id == id)
				{
					// The alarm must already have a snooze_data object. If it is missing, get
					// throws, nothing is written, and only the log records it.
					JSONObject sub_item = (JSONObject)item.get("snooze_data");
					sub_item.put("hour",hour);
					sub_item.put("minute",minute);
					sub_item.put("time_value",time_value);
					writeSetting(context,root.toString(),alarm_save_id);
					break;
				}
			}
			
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeSnoozeData() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeSnoozeData()",e.getStackTrace());
		}
	}
	static public void changeSnoozeDataWithCount( Context context,int alarm_id,int count)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::changeSnoozeData() len="+len);
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				if( alarm_id == id)
				{
					JSONObject sub_item = (JSONObject)item.get("snooze_data");
					sub_item.put("count",count);
					writeSetting(context,root.toString(),alarm_save_id);
					break;
				}
			}
			
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeSnoozeData() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeSnoozeData()",e.getStackTrace());
		}
	}
	static public void changeSnoozeTimeDataWithCount( Context context,int alarm_id,int time_id,int count,int time_value)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::changeSnoozeTimeDataWithCount() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				
				if( alarm_id != id )
					continue;
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					if( time_id != cur_item.getInt("id"))
						continue;
					// A matching time without snooze_data returns without writing, so count and
					// time_value are never created here.
					if( cur_item.has("snooze_data") )
					{
						JSONObject snooze_item= (JSONObject)cur_item.get("snooze_data");
						snooze_item.put("count",count);
						snooze_item.put("time_value", time_value);
						writeSetting(context,root.toString(),alarm_save_id);
						AlarmUtil.l_log("AlarmUtil::changeSnoozeTimeDataWithCount() count="+count);
					}
					return;
				}	
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeSnoozeTimeDataWithCount() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeSnoozeTimeDataWithCount()",e.getStackTrace());
		
		}
	}
	/**
	 * time_id is searched across every alarm, and only the first matching time is updated.
	 */
	static public void changeAlarmSnoozeTime( Context context,int time_id,int start_time_value,int end_time_value)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::changeAlarmSnoozeTime() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				// The id is read only so that it throws. Every alarm entry must carry an integer
				// id, or the search stops for all alarms.
				item.getInt("id");
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					if( time_id != cur_item.getInt("id"))
						continue;
					cur_item.put("start_time_value", start_time_value);
					cur_item.put("end_time_value", end_time_value);
					
					writeSetting(context,root.toString(),alarm_save_id);
					return;
				}	
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeAlarmSnoozeTime() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeAlarmSnoozeTime()",e.getStackTrace());
		}
		
	}
	static public void changeAlarmSnoozeTimeFlag( Context context,int time_id)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::changeAlarmSnoozeTimeFlag() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				item.getInt("id");
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					if( time_id != cur_item.getInt("id"))
						continue;
					// Only delay_time_value of the first time with this id is reset, in whichever
					// alarm holds it.
					cur_item.put("delay_time_value", 0);
					
					writeSetting(context,root.toString(),alarm_save_id);
					return;
				}	
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeAlarmSnoozeTimeFlag() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeAlarmSnoozeTimeFlag()",e.getStackTrace());
		}
		
	}
	static public void changeAlarmSnoozeTimeData( Context context,int time_id,int count)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				item.getInt("id");
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					if( time_id != cur_item.getInt("id"))
						continue;
					
					// Only the first time with this id in any alarm is touched, and only if it
					// already has snooze_data.
					if( cur_item.has("snooze_data"))
					{
						JSONObject snooze_data = cur_item.getJSONObject("snooze_data");
						
						snooze_data.put("count", count);
						AlarmUtil.l_log("AlarmUtil::changeAlarmSnoozeTimeData() count="+count);
						
						writeSetting(context,root.toString(),alarm_save_id);
					}
					return;
				}	
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::changeAlarmSnoozeTimeFlag() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::changeAlarmSnoozeTimeFlag()",e.getStackTrace());
		}
		
	}
	static public void clearAlarmSnoozeTime( Context context,int alarm_id)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::clearAlarmSnoozeTime() len="+len);
			
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
					
				if( id != alarm_id )
					continue;
					
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				// Every time of the alarm is zeroed, and the whole document is written once after
				// the loop.
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					cur_item.put("start_time_value", 0);
					cur_item.put("end_time_value", 0);
				}
				
				writeSetting(context,root.toString(),alarm_save_id);
				break;
			}
			
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::clearAlarmSnoozeTime() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::clearAlarmSnoozeTime()",e.getStackTrace());
		}
	}
	
	static public void setAlarmRunningState( Context context,int alarm_id,int state)
	{
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::setAlarmRunningState() len="+len);
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				if( id == alarm_id)
				{
					item.put("running_state", state);
					
					writeSetting(context,root.toString(),alarm_save_id);
					break;
				}
			}
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::setAlarmRunningState() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::setAlarmRunningState()",e.getStackTrace());
		}
	}
	static public int getAlarmRunningState( Context context,int alarm_id)
	{
		// 0 is returned both for a missing alarm and for a parse error, so callers cannot tell
		// these apart from a stored 0.
		int state = 0;
		String str = readSetting(context,alarm_save_id);
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			AlarmUtil.l_log("AlarmUtil::getAlarmRunningState() len="+len);
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				int id = item.getInt("id");
				if( id == alarm_id)
				{
					state = item.getInt("running_state");
					break;
				}
			}
		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::getAlarmRunningState() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::getAlarmRunningState()",e.getStackTrace());
		}
		return state;
	}
	static public int getPlayerData( Context context)
	{
		// Defaults to 0 when idPlayerData is absent or the data fails to parse.
		int player_data = 0;
		String str = readSetting(context,user_data_save_id);
		try {
			JSONObject data_obj = new JSONObject(str);
			if( data_obj.has("idPlayerData"))
				player_data = data_obj.getInt("idPlayerData");
			 
			l_log("getPlayerData() 2 idPlayerData="+player_data);
			
		} catch (JSONException e) {
			file_log(context,"AlarmUtil::getPlayerData() error="+e);
			log_stack_trace(context, "AlarmUtil::getPlayerData()",e.getStackTrace());
		}
		
		return  player_data;
	}
	/**
	 * Returns null when nothing is stored, the key is absent, or weather_items is not an array.
	 */
	static public JSONArray getWeatherList(Context context)
	{
		JSONArray arr = null;
		String str = readSetting(context,user_data_save_id);
		
		if( str == null )
			return arr;
		
		
		try {
			JSONObject data_obj = new JSONObject(str);
			if( data_obj.has("weather_items"))
				arr = (JSONArray) data_obj.get("weather_items");
			 
		} catch (JSONException e) {
			file_log(context,"AlarmUtil::getWeatherList() error="+e);
			log_stack_trace(context, "AlarmUtil::getWeatherList()",e.getStackTrace());
		}
		catch (ClassCastException e) {
			file_log(context,"AlarmUtil::getWeatherList() error="+e);
			log_stack_trace(context, "AlarmUtil::getWeatherList()",e.getStackTrace());
		}
		
		
		return  arr;
	}
	
	static public int getAlarmSound( Context context)
	{
		int alarm_speaker = 1;
		String str = readSetting(context,user_data_save_id);
		try {
			l_log("getAlarmSound()  str="+str);
		
			JSONObject data_obj = new JSONObject(str);
			
			if( data_obj.has("options"))
			{
				
				JSONObject data_options = data_obj.getJSONObject("options");
				
				// Only an explicit false turns the speaker off. A missing options object or key
				// keeps the default of 1.
				if( data_options.has("alarm_speaker") && data_options.getBoolean("alarm_speaker") == false)
					alarm_speaker = 0;
				
				l_log("getAlarmSound()  alarm_speaker="+alarm_speaker);
			}
			else
			{
				l_log("getAlarmSound()  alarm_speaker no data");
			}
			
			 
		} catch (JSONException e) {
			
			file_log(context,"AlarmUtil::getAlarmSound() error="+e);
			log_stack_trace(context, "AlarmUtil::getAlarmSound()",e.getStackTrace());
		}
		
		return alarm_speaker;
	}
	static public void setTimeDelayAni( Context context)
	{
		String str = readSetting(context,user_data_save_id);
		try {
		
			JSONObject data_obj = new JSONObject(str);
			
			// Other keys in the user document are kept. Only this flag is set to 1.
			data_obj.put("time_delay_ani", 1);
			
			writeSetting(context,data_obj.toString(),user_data_save_id);
			 
		} catch (JSONException e) {
			file_log(context,"AlarmUtil::setTimeDelayAni() error="+e);
			log_stack_trace(context, "AlarmUtil::setTimeDelayAni()",e.getStackTrace());
		}
	}
	
	/**
	 * Every time of every alarm is scanned, and the first one of type 1 gives true. Any parse
	 * error gives false.
	 */
	static public boolean chekcOldAlarmData( Context context,int alarm_id)
	{
		
		String str = readSetting(context,alarm_save_id);
		
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					int type = cur_item.getInt("type");
					if( type ==1)
						return true;
					
					
				}
			}

		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::chekcOldAlarmData() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::chekcOldAlarmData()",e.getStackTrace());
		
		}
		return false;
	}
	
	/**
	 * Returns null when time_id is not found in any alarm or the stored data fails to parse. The
	 * objects come from a freshly parsed tree, so editing them changes nothing stored.
	 */
	static public JSONArray getAlarmData( Context context,int time_id)
	{
		String str = readSetting(context,alarm_save_id);
		
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					
					if( cur_item.getInt("id") == time_id )
					{
						// the matching item, followed by its usable neighbours
						JSONArray new_arr = new JSONArray();
						new_arr.put(cur_item);
						
						// The previous neighbour is only looked at when the match sits at index 2
						// or later, so a match at index 1 never gets its predecessor. Result order
						// is matched item, then at most one earlier item, then at most one later
						// item.
						if( j>1 )
						{
							JSONObject pre_item = (JSONObject)times_array.get(j-1);
							int pre_type = pre_item.getInt("type");
							int  pre_time_value = 0;
							if( pre_item.has("time_value"))
								pre_time_value = pre_item.getInt("time_value");
							// A type 13 predecessor with a time_value above 0 is used as is;
							// otherwise the item two places back is used instead, unchecked for
							// type. Example: types [5, 7, 13 with time_value 0, match] gives
							// [match, item 1].
							if( pre_type == 13)
							{
								if( pre_time_value>0)
									new_arr.put( times_array.get(j-1));
								else if( j>1)
									new_arr.put( times_array.get(j-2));
							}
							else
							if( pre_type != 100
								&& pre_type >-1
							)
							{
								
								new_arr.put( times_array.get(j-1));
							}
							
						}
							
						
						// Only the very next item is considered, and types 100 and negatives are
						// never added. When just one neighbour is added, position 1 can hold
						// either the earlier or the later one, so callers must tell them apart by
						// content.
						if( j< (times_array_len-1) )
						{
							JSONObject next_item = (JSONObject)times_array.get(j+1);
							int next_type = next_item.getInt("type");
							
							if( next_type != 100
									 && next_type >-1
								)
							{
								new_arr.put(next_item);
							}
						}
						
						return new_arr;
						
					}
				}
			}

		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::getAlarmData() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::getAlarmData()",e.getStackTrace());
		
		}
		return null;
	}
	/**
	 * Returns the first time item with this id across all alarms, or null. Changes to it are not
	 * saved unless the tree is written back.
	 */
	static public JSONObject getTimeItemData( Context context,int time_id)
	{
		
				
		String str = readSetting(context,alarm_save_id);
		
		try {
			JSONObject root = new JSONObject(str);
			
			JSONArray alarm_list_array =  root.getJSONArray("alarm_datas");
			int len = alarm_list_array.length();
			for(int i=0;i<len;i++)
			{
				JSONObject item = (JSONObject)alarm_list_array.get(i);
				JSONArray times_array = item.getJSONArray("times");
				
				int times_array_len = times_array.length();
				for(int j=0;j<times_array_len;j++)
				{
					JSONObject cur_item = (JSONObject)times_array.get(j);
					
					if( cur_item.getInt("id") == time_id )
						return cur_item;
						
				}
			}

		} catch (JSONException e) {
			AlarmUtil.file_log( context,"AlarmUtil::getTimeItemData() error="+e);
			AlarmUtil.log_stack_trace(context, "AlarmUtil::getTimeItemData()",e.getStackTrace());
		
		}
		return null;
	}
	
	/**
	 * Returns null when hour is missing or negative. A missing minute counts as 0, and seconds and
	 * milliseconds are always cleared.
	 */
	static public Calendar getAlarmDate( JSONObject obj) throws JSONException
	{
		Calendar date = null;
		TimeZone tz = TimeZone.getDefault();
		Calendar calendar = new GregorianCalendar(tz);
		Calendar calendar_cur = new GregorianCalendar(tz);
		calendar_cur.setTime(new Date());
		calendar.setTime(new Date());
		int hour = -1;
		int minute = 0;
		
		if( obj.has("hour"))
			hour =obj.getInt("hour");
		
		if( obj.has("minute"))
			minute = obj.getInt("minute");
		
		if( hour >=0 )
		{
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE,minute);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);
			
			// a time already passed today moves to tomorrow
			int ifAddDateFlag = 0;
			// The test is strict, so a time equal to the current millisecond stays today.
			if( calendar_cur.getTimeInMillis() > calendar.getTimeInMillis())
				ifAddDateFlag = 1;
			
			// Setting DATE to day plus one relies on the lenient calendar rolling over. Example:
			// at 23:30 on the 31st, hour 7 gives DATE 32, which becomes 07:00 on the 1st of the
			// next month.
			calendar.set(Calendar.DATE,  calendar_cur.get(Calendar.DAY_OF_MONTH)+ifAddDateFlag);
			
			date = calendar;
		}
		
		return date;
		

	}
	
	/**
	 * Minute is not range checked. The lenient calendar carries overflow, so hour 7 with minute 75
	 * becomes 08:15.
	 */
	static public Calendar getAlarmDateByTime( int hour,int minute)
	{
		Calendar date = null;
		TimeZone tz = TimeZone.getDefault();
		Calendar calendar = new GregorianCalendar(tz);
		Calendar calendar_cur = new GregorianCalendar(tz);
		calendar_cur.setTime(new Date());
		calendar.setTime(new Date());
		
		if( hour >=0 )
		{
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE,minute);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);
			
			l_log("getAlarmDateByTime() hour="+calendar_cur.getTimeInMillis()+" > "
					+calendar.getTimeInMillis());

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String s1 = format.format(calendar_cur.getTime());
			String s2 = format.format(calendar.getTime());
			l_log("AlarmUtil::getAlarmDateByTime  now["+s1+"],calendar["+s2+"]");
			
			// a time already passed today moves to tomorrow
			int ifAddDateFlag = 0;
			if( calendar_cur.getTimeInMillis() > calendar.getTimeInMillis())
				ifAddDateFlag = 1;
			
			calendar.set(Calendar.DATE,  calendar_cur.get(Calendar.DAY_OF_MONTH)+ifAddDateFlag);
			s1 = format.format(calendar_cur.getTime());
			s2 = format.format(calendar.getTime());
			l_log("AlarmUtil::getAlarmDateByTime  now["+s1+"],calendar["+s2+"]");
			
			date = calendar;
		}
		
		return date;
		

	}
	
	
}

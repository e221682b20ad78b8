/*
 * Handles a fired alarm. startCall reads the hour, minute and id from the bundle, or a snooze
 * type, then picks the timetable rows for that minute and sends them through callNoralAlarm,
 * callNQAlarm and callActivty. Each row ends in an alarm screen, an info screen or a spoken voice
 * message. A spoken message is a list of "kind@path" strings in alarm_sound_list, which
 * play_sound_list plays one clip at a time; its MediaPlayer completion listener advances
 * sound_index and calls an AlarmUtilCallback once the last clip is done. The context field is set
 * only by startCall, so init, play_sound_list, sendPush and destroy rely on startCall having run
 * first. Once a timetable minute is handled, the same slot is scheduled again for the next day.
 */
package com.evrerex.timemango.plugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evsatix.timemango2.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of a single alarm trigger: the context stored by startCall, the
 * voice queue and its cursor, the current player and the chosen audio stream. The play methods
 * share alarm_sound_list and sound_index, so starting a second list clears and resets the queue
 * that an earlier list was still walking through.
 */
public class CallAlarmActive{
	
	/**
	 * Assigned only in startCall. init, play_sound_list, sendPush and destroy read this field, so
	 * calling them before startCall passes them a null Context.
	 */
	private Context context;
    /**
     * Queue of clips written as "kind@path". Kind CUS resolves under the app's external
     * Alarms/TimeMango folder and kind mp3 under external Documents/voice. Each play method clears
     * this list and fills it again before it starts playback.
     */
    public ArrayList<String> alarm_sound_list = new ArrayList<String>();

    /**
     * Player for the current clip. play_sound_list releases any earlier instance before it creates
     * a new one, and the completion listener releases it and sets it to null before moving on.
     */
    public MediaPlayer list_Player0 = null;
    /**
     * Position of the clip now playing in alarm_sound_list. Each caller sets it to 0 before the
     * first play_sound_list call, and it goes up by one after each clip finishes or fails to load.
     */
    public int sound_index = 0;

	/**
	 * Audio stream selector read by play_sound_list: 1 plays on STREAM_ALARM and any other value
	 * plays on STREAM_MUSIC. It is overwritten from AlarmUtil.getAlarmSound before several spoken
	 * lists. call_reserved_time and play_sound_list_before_alarm set it to 0 when the volume is
	 * off or zero.
	 */
	int alarm_speaker = 1;

	/**
	 * Receiver for headset plug broadcasts, registered by init and unregistered by destroy.
	 */
	private MusicIntentReceiver myReceiver;

	/**
	 * Registers the headset receiver on the context field, so it must run after startCall has
	 * stored a context. destroy undoes the registration.
	 */
	public void init(){
        myReceiver = new MusicIntentReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(myReceiver, filter);		
		
	}
    
	/**
	 * Looks up the time item by id and decides whether a snooze may ring. Items with type above -1
	 * carry their own snooze_data, while type -1 items use the snooze_data of the parent item
	 * named by t_o_id. A type below -1, a missing item or a JSON error returns false. When the
	 * item is eligible, AlarmUtil.checkSnooze is called with whichever item's snooze data matched,
	 * and the method returns true.
	 */
	public boolean checkSnooze(Context context, int time_id){
		try{

			JSONObject time_item_data = AlarmUtil.getTimeItemData(context, time_id);
			if(time_item_data!=null){
				int alarm_type = time_item_data.getInt("type");
				AlarmUtil.l_log( "CallAlarmActive::checkSnooze() 1 alarm_type="+alarm_type);				
                if(alarm_type>-1){
				
					boolean isSnooze = _checkSnooze(context, time_item_data);
					if(isSnooze){
						AlarmUtil.checkSnooze(context, time_item_data);	
						return true;
					}
				}
				//the snooze data belongs to the parent item (t_o_id)
				else if(alarm_type==-1){
					// getInt throws JSONException when t_o_id is absent; the catch below handles
					// it and the method returns false. A null parent is treated by _checkSnooze as
					// not eligible.
					JSONObject parent_time_item_data = AlarmUtil.getTimeItemData(context, time_item_data.getInt("t_o_id"));				
					boolean isSnooze = _checkSnooze(context, parent_time_item_data);
					if(isSnooze){
						AlarmUtil.checkSnooze(context, parent_time_item_data);	
						return true;
					}
				}
			}
		}catch(JSONException e){
		    AlarmUtil.log_stack_trace(context, "CallAlarmActive::checkSnooze()", e.getStackTrace()) ;	           
	    }			
		return false;
	}
	
	/**
	 * Reads snooze_data from the item. sz_minute, max and count each default to 0 when absent.
	 * Because sz_minute and max must both be positive, a snooze_data without them never qualifies,
	 * and neither does an item without snooze_data.
	 */
	public boolean _checkSnooze(Context context, JSONObject time_item_data){
					
		try{
			
			if(time_item_data!=null){
				JSONObject time_snooze_data = null;
				if(time_item_data.has("snooze_data")) {
					time_snooze_data = time_item_data.getJSONObject("snooze_data");
				}

				if(time_snooze_data!=null){

					int snooze_min = 0;
					int snooze_max = 0;
					int snooze_count = 0;
					if(time_snooze_data.has("sz_minute")) snooze_min = time_snooze_data.getInt("sz_minute");
					if(time_snooze_data.has("max")) 	  snooze_max = time_snooze_data.getInt("max");
					if(time_snooze_data.has("count")) 	  snooze_count = time_snooze_data.getInt("count");

					AlarmUtil.l_log( "CallAlarmActive::_checkSnooze() time_snooze_data snooze_min="+snooze_min+",snooze_max="+snooze_max+",snooze_count="+snooze_count);
					// The snooze is eligible only while count lies between 0 and max inclusive.
					// Example: with sz_minute 5 and max 3, counts 0 through 3 give true, and a
					// count of 4 gives false.
					if(snooze_count>-1 && (snooze_count<=snooze_max) && snooze_min>0 && snooze_max>0 ) return true;
				}
				return false;		
			}
							
		}catch(JSONException e){
		    AlarmUtil.log_stack_trace(context, "CallAlarmActive::checkSnooze()", e.getStackTrace()) ;	           
	    }
		
	    return false;
    }

	/**
	 * Entry point for a fired alarm. A bundle without a type is a timetable trigger that is
	 * checked against the current clock; a bundle with a type is one of three snooze kinds. Snooze
	 * bundles and a null bundle always return false. The timetable path returns the outcome of its
	 * end-entry checks or of callNoralAlarm.
	 */
	public boolean startCall(Context _context, Bundle bundle){
		context = _context;
		// Stores the headset state in the shared AlarmUtil flag, which the play methods read later
		// when they decide on volume and restore steps.
		AlarmUtil.isHeadSet = AlarmUtil.headsetCheck(context);
		boolean isSuccess = true;
		int battery = AlarmUtil.getBatteryRemain(context);
		AlarmUtil.file_log(context, "CallAlarmActive::startCall() start battery="+battery+"%");	
        if (bundle != null) {
            
            Date now = new Date();
            // Date.getHours and getMinutes read the device's local time. These values are compared
            // with the scheduled slot below.
            int _hour = now.getHours();
            int _minute = now.getMinutes();
			int hour = 0;
			int minute = 0;
			int id = 0;
			
			String extra = null;
			String type = null;
			int p_id = 0;
			int t_id = 0;

			if (bundle != null) {

				// Each value is converted through toString, so an extra may be stored as a string
				// or as a number. Integer.parseInt throws NumberFormatException on non-numeric
				// text, and nothing in this method catches it.
				if(bundle.get("extra")!=null) extra = bundle.get("extra").toString();
				if(bundle.get("type")!=null) type = bundle.get("type").toString();
				if(bundle.get("hour")!=null) hour = Integer.parseInt(bundle.get("hour").toString());
				if(bundle.get("minute")!=null) minute = Integer.parseInt(bundle.get("minute").toString());
				if(bundle.get("id")!=null) id = Integer.parseInt(bundle.get("id").toString());

			}
            
            AlarmUtil.file_log(context, "CallAlarmActive::startCall() hour="+hour+",minute="+minute);
			JSONObject timetable_NQ_data;
			JSONObject data;
			// A bundle with no type is a scheduled timetable minute rather than a snooze.
			if(type==null){

					int temp1_hour = -1;
					int temp1_minute = -1;

					// The trigger is accepted only when its hour equals the current hour and the
					// current minute is 0 to 2 minutes past the scheduled minute. Example: slot
					// 7:30 is accepted at 7:30, 7:31 or 7:32, and rejected at 7:29 or 7:33.
					if(hour==_hour) temp1_hour =  hour;
					int temp2_minute = _minute - minute;
					if(temp2_minute>-1 && temp2_minute<3) 
					temp1_minute = minute;

					if(temp1_minute>-1 && temp1_hour>-1){
                        try{
                            
                            // An end entry takes precedence over this slot's normal and NQ alarms.
                            // In that case they are not called here but from play_sound_list_end,
                            // after its voice list when one plays.
                            JSONObject end_data=AlarmUtil.getEndTimeTableData(context, hour, minute);
							if(end_data!=null){
			
								// The end entry must contain p_id and t_id. A missing key throws
								// JSONException, and the catch below marks the call as failed.
								p_id = end_data.getInt("p_id");
								t_id = end_data.getInt("t_id");

				
								JSONObject time_item_data = AlarmUtil.getTimeItemData(context, t_id);
								if(time_item_data!=null){
			
									// isOn and type are required keys of a time item. Only an
									// enabled item with type above -1 plays its end message.
									// Otherwise the call is marked failed, but the rescheduling
									// step below still runs.
									boolean isOn = time_item_data.getBoolean("isOn");
									int _type = time_item_data.getInt("type");
									
									if(_type>-1){
										AlarmUtil.file_log(context, "CallAlarmActive::startCall() type=alaem_end,isOn="+isOn);
										if(isOn){
											// The speaker choice, screen wake-up and stopping of
											// other apps' audio all happen before the end message
											// is queued. When checkMainActivity reports
											// AlarmActivity0, isPlaying is true, and
											// play_sound_list_end then lowers the background music
											// to 0.05 while it speaks.
											alarm_speaker = AlarmUtil.getAlarmSound(context);
											AlarmUtil.devicePowerUP(context);
											AlarmUtil.stopOtherApp(context);
											if(AlarmUtil.checkMainActivity(context, "com.evrerex.timemango.plugin.AlarmActivity0")){
												play_sound_list_end(context, p_id, time_item_data, true,  hour, minute);
											}else{
												play_sound_list_end(context, p_id, time_item_data, false,  hour, minute);
											}
										}else{
											isSuccess=false;
										}
									}else{
										isSuccess=false;
									}
								}else{
									isSuccess=false;
								}
                            }else{							
								// When there is no end entry, the normal timetable row and the NQ
								// row for the same minute are both dispatched here, normal first.
								data = AlarmUtil.getTimeTableData(context, hour, minute);
                        		timetable_NQ_data = AlarmUtil.getTimeTableNQData(context, hour, minute);
								isSuccess = callNoralAlarm(context, data, hour, minute);
								callNQAlarm(context, timetable_NQ_data, hour, minute);
							}

							AlarmUtil.l_log("CallAlarmActive::startCall() step 1");
							// Rescheduling runs whether or not dispatch succeeded, as long as the
							// timetable still has an entry for this hour and minute. The same id
							// is passed to startAlarm and later to checkAlarmEnter.
							if(AlarmUtil.exist_time_table(context, hour, minute)){
								AlarmUtil.l_log("CallAlarmActive::startCall() step 2");
								Intent in = new Intent(context, WakeupReceiver.class);
								in.putExtra("hour", hour);
								in.putExtra("minute", minute);
								in.putExtra("id", id);
								// The WakeupReceiver intent carries hour, minute and id, so the
								// next day's trigger holds the same slot data.
								Calendar tomorrow = AlarmUtil.getAlarmDateTomorrow(hour, minute);
								AlarmUtil.startAlarm(context, tomorrow, in, id);
								AlarmUtil.l_log("CallAlarmActive::startCall() step 3");

								//wait until the next alarm has been registered
								boolean waiting = true;
								// Polls every 10 ms until checkAlarmEnter reports the id as
								// registered. An interrupt is logged and polling continues, so
								// startCall does not return before the registration is seen.
								while(waiting){
									if(AlarmUtil.checkAlarmEnter(context, id)){
										waiting = false;
										continue;
									}
									try{
										Thread.sleep(10L);
									}catch(InterruptedException ie){
										ie.printStackTrace();
										AlarmUtil.log_stack_trace(context, "CallAlarmActive::startCall() checkAlarmEnter error:", ie.getStackTrace());
									}
								}
								AlarmUtil.l_log("CallAlarmActive::startCall() step 4");
							}
							AlarmUtil.file_log(context, "CallAlarmActive::startCall()) next time set");
						}catch(JSONException e){
							// A JSON error anywhere in dispatch marks the call as failed and skips
							// the remaining steps in the try block, including rescheduling.
							AlarmUtil.log_stack_trace(context, "CallAlarmActive::startCall() _check_ring()", e.getStackTrace()) ;							
							isSuccess = false;
						}
					}else{
						// Outside the time window nothing is dispatched and nothing is
						// rescheduled.
						AlarmUtil.file_log(context, "CallAlarmActive::startCall()) wrong time set");
						isSuccess = false;
					}	
					
			}else{

				AlarmUtil.file_log(context, "CallAlarmActive::startCall() type0["+type+"]");
				// The three snooze kinds follow the same steps: wake the device, read p_id and
				// t_id (both default to 0), check snooze eligibility for t_id again, then open the
				// screen. active1_snooze opens NormalAlarm with the extra snooze=1.
				if(type.equals("active1_snooze")){
					
					AlarmUtil.devicePowerUP(context);
					int _p_id = 0;
					int _t_id = 0;
					if(bundle.get("p_id")!=null) _p_id = Integer.parseInt(bundle.get("p_id").toString());
					if(bundle.get("t_id")!=null) _t_id = Integer.parseInt(bundle.get("t_id").toString());
					
					if(checkSnooze(context, _t_id)){
						Intent in = new Intent(context, NormalAlarm.class);
						in.putExtra("p_id", _p_id);
						in.putExtra("t_id", _t_id);
						in.putExtra("snooze", 1);
						AlarmUtil.l_log( "CallAlarmActive call active1 snooze p_id="+_p_id+",t_id="+_t_id);						
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);
						AlarmUtil.l_log( "CallAlarmActive call active1 snooze ok");
					}

					
				}						
				else if(type.equals("normal_snooze")){
					
					// normal_snooze also opens NormalAlarm, but it sends preview=0 instead of the
					// snooze flag.
					AlarmUtil.devicePowerUP(context);
					int _p_id = 0;
					int _t_id = 0;
					if(bundle.get("p_id")!=null) _p_id = Integer.parseInt(bundle.get("p_id").toString());
					if(bundle.get("t_id")!=null) _t_id = Integer.parseInt(bundle.get("t_id").toString());
					
					if(checkSnooze(context, _t_id)){
						Intent in = new Intent(context, NormalAlarm.class);
						in.putExtra("p_id", _p_id);
						in.putExtra("t_id", _t_id);
						in.putExtra("preview", 0);
						AlarmUtil.l_log( "CallAlarmActive call normal snooze p_id="+_p_id+",t_id="+_t_id);						
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);
						AlarmUtil.l_log( "CallAlarmActive call normal snooze ok");
					}

					
				}
				else if(type.equals("mornning_snooze")){
					
					// mornning_snooze opens AlarmActivity0 with preview=0. The spelling must match
					// the type string put into the bundle.
					AlarmUtil.devicePowerUP(context);
					int _p_id = 0;
					int _t_id = 0;
					if(bundle.get("p_id")!=null) _p_id = Integer.parseInt(bundle.get("p_id").toString());
					if(bundle.get("t_id")!=null) _t_id = Integer.parseInt(bundle.get("t_id").toString());
					
					if(checkSnooze(context, _t_id)){
						Intent in = new Intent(context, AlarmActivity0.class);
						in.putExtra("p_id", _p_id);
						in.putExtra("t_id", _t_id);
						in.putExtra("preview", 0);
						AlarmUtil.l_log( "CallAlarmActive call normal snooze p_id="+_p_id+",t_id="+_t_id);						
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);
						AlarmUtil.l_log( "CallAlarmActive call normal snooze ok");
					}

					
				}
				// Every typed bundle ends here with false. This includes one whose snooze screen
				// was opened and an unknown type that did nothing.
				isSuccess = false;
					
			}	
		}else{
			isSuccess = false;
		}
		AlarmUtil.file_log(context, "CallAlarmActive::startCall() end");		
		
		return isSuccess;								

	}
	/**
	 * Dispatches one normal timetable row according to its type string. before_alarm opens the
	 * AlarmActivity6 screen, and alarm_before and alarm_before_snooze speak a message through
	 * play_sound_list_before. Every other type goes to the reserved-group handling or to
	 * callActivty. Returns false at every exit.
	 */
	public boolean callNoralAlarm(Context context, JSONObject data, int hour, int minute){
		try{
			
			if(data!=null){

				String alarm_type = data.getString("type");
				int p_id = data.getInt("p_id");

				if(alarm_type.equals("before_alarm")){

					AlarmUtil.file_log(context, "CallAlarmActive::callNoralAlarm()) data="+data.toString());
					// A before_alarm row without t_o_id is only logged. When t_o_id is present,
					// t_id and time_value are required as well.
					if(data.has("t_o_id")){

						int t_o_id = data.getInt("t_o_id");
						int t_id = data.getInt("t_id");
						int time_value = data.getInt("time_value");
					
						Intent in = new Intent(context, AlarmActivity6.class);
						in.putExtra("p_id", p_id);
						in.putExtra("t_id", t_id);
						in.putExtra("t_o_id", t_o_id);
						in.putExtra("time_value", time_value);
						AlarmUtil.l_log( "CallAlarmActive::callNoralAlarm()) before_alarm");	
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);
					}
	
				}
				else{

					AlarmUtil.file_log(context, "CallAlarmActive::callNoralAlarm() time["+hour+":"+minute+"] ,type="+alarm_type+",state="+AlarmUtil.getAlarmRunningState(context, p_id));
					// Both before types need the item to be enabled. alarm_before also requires
					// start_time_value and end_time_value to be 0, where an absent value counts as
					// 0. alarm_before_snooze plays regardless of these values.
					if(alarm_type.equals("alarm_before") || alarm_type.equals("alarm_before_snooze")){

						int t_id = 0;				
						t_id = data.getInt("t_id");				
						
						JSONObject time_item_data = AlarmUtil.getTimeItemData(context, t_id);
                        // A missing item gives isOn false, so nothing plays, but a snooze row is
                        // still deleted below.
                        boolean isOn = time_item_data!=null && time_item_data.getBoolean("isOn");
						AlarmUtil.l_log( "CallAlarmActive::callNoralAlarm() type="+alarm_type+",isOn="+isOn);
						if(isOn){
							
							int start_time_value = 0;
							int end_time_value = 0;
							if(time_item_data.has("start_time_value")) start_time_value = time_item_data.getInt("start_time_value");
							if(time_item_data.has("end_time_value")) end_time_value = time_item_data.getInt("end_time_value");

							if((alarm_type.equals("alarm_before") && end_time_value==0 && start_time_value==0) ||  alarm_type.equals("alarm_before_snooze")){
								
								alarm_speaker = AlarmUtil.getAlarmSound(context);
								AlarmUtil.devicePowerUP(context);
			
								AlarmUtil.stopOtherApp(context);
			
								if(AlarmUtil.checkMainActivity(context, "com.evrerex.timemango.plugin.AlarmActivity0")){
									play_sound_list_before(context, p_id, time_item_data, true);
								}else{
									play_sound_list_before(context, p_id, time_item_data, false);
								}
							}
						}
						// alarm_before_snooze rows are used once: the row is removed from the
						// timetable after handling, even when the item was off.
						if(alarm_type.equals("alarm_before_snooze")) 
						AlarmUtil.delete_time_table(context, hour, minute, alarm_type, p_id, t_id);
						
					}else{
						int t_id = data.getInt("t_id");									
						AlarmUtil.file_log(context, "CallAlarmActive::callNoralAlarm()) type="+alarm_type+",p_id="+p_id+",t_id="+t_id);

							// Groups with category reserved skip callActivty. bgm_data "time"
							// speaks the current time, and any other value opens the matching info
							// screen through call_type_200.
							JSONObject alarm_data = AlarmUtil.getAlarmGroupData(context, p_id);
							String category = alarm_data.getString("category");
							if(category.equals("reserved")){

								JSONObject time_item_data = AlarmUtil.getTimeItemData(context, t_id);

								String bgm_data = time_item_data.getString("bgm_data");
								if(bgm_data.equals("time")){
									
									call_reserved_time(context, time_item_data);
								}								
								else{
									call_type_200(context, p_id, t_id, bgm_data);
								}
							}
							else{
	
								// For all other groups, the row's type string is passed as the
								// category that callActivty checks.
								callActivty(context, alarm_type, t_id, p_id, data);
							}

						AlarmUtil.l_log( "CallAlarmActive::callNoralAlarm() call service ok");	
						// alarm_snooze and normal_snooze rows are used once and deleted after
						// dispatch.
						if(alarm_type.equals("alarm_snooze") || alarm_type.equals("normal_snooze"))
						AlarmUtil.delete_time_table(context, hour, minute, alarm_type, p_id, t_id);
					}
				}
			}else{
				AlarmUtil.file_log(context, "CallAlarmActive::callNoralAlarm()) no data time["+hour+":"+minute+"]");	
			}		
		}catch(JSONException e){
		    AlarmUtil.log_stack_trace(context, "callNoralAlarm()", e.getStackTrace()) ;	           
	    }

		return false;
	}

	/**
	 * Dispatches the NQ timetable row for a minute. Each branch looks up the time item by t_id and
	 * opens the screen that the item's type selects, adding p_id, t_id and preview=0. A missing
	 * item is reported through sendError with errMsg. An unknown type string does nothing.
	 */
	public void callNQAlarm(Context context, JSONObject timetable_NQ_data, int hour, int minute) {
	
		try{

			if(timetable_NQ_data!=null){

				String alarm_type = timetable_NQ_data.getString("type");
				int p_id0 = timetable_NQ_data.getInt("p_id");
				int t_id0 = timetable_NQ_data.getInt("t_id");		
				int hour0 = hour;
				int minute0 = minute;
				
				String errMsg = "CallAlarmActive::callNQAlarm() no data time:["+hour0+":"+minute0+"] type="+alarm_type+",p_id="+p_id0+",t_id="+t_id0;
				AlarmUtil.file_log(context, "CallAlarmActive::callNQAlarm()) type="+alarm_type+",p_id="+p_id0+",t_id="+t_id0);

				// A snooze row opens AlarmActivity0 whenever the item's type is above -1. This
				// branch does not check isOn.
				if(alarm_type.equals("snooze")){
					
					JSONObject time_item_data = AlarmUtil.getTimeItemData(context, t_id0);
					if(time_item_data!=null){
				
						int type = time_item_data.getInt("type");
						if(type>-1){
		
							AlarmUtil.devicePowerUP(context);				
							Intent in = new Intent(context, AlarmActivity0.class);
							in.putExtra("p_id", p_id0);
							in.putExtra("t_id", t_id0);
							in.putExtra("preview", 0);
							in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(in);	
							AlarmUtil.l_log( "CallAlarmActive::callNQAlarm() call snooze ok");						
						}
	
					}else{
						AlarmUtil.sendError(context, errMsg);	
					}
									
				}   
				else if(alarm_type.equals("normal") || alarm_type.equals("base") || alarm_type.equals("normal_snooze")){

					// For normal, base and normal_snooze rows the screens are: item type 2 opens
					// AlarmActivity1, type 200 opens an info screen through call_type_200, type
					// 100 opens AlarmActivity6, and any other type above -1 opens NormalAlarm. A
					// disabled item, or a type of -1 or below, leaves in null, so no screen opens.
					Intent in = null;
					AlarmUtil.devicePowerUP(context);
					JSONObject time_item_data = AlarmUtil.getTimeItemData(context, t_id0);
					if(time_item_data!=null){
				
						int type = time_item_data.getInt("type");
						boolean isOn = time_item_data.getBoolean("isOn");
						if(isOn && type>-1){
							
							if(type==2){								
								
								in = new Intent(context, AlarmActivity1.class);
								
							}
							else if(type==200){

								String bgm_data = time_item_data.getString("bgm_data");	
								call_type_200(context, p_id0, t_id0, bgm_data);
								// The method returns straight after the info screen, so the shared
								// extras block below is not used for type 200.
								return;			
							}
							else if(type==100){
			
								// Type 100 needs t_o_id and time_value in the NQ row. If either is
								// missing, a JSONException ends the method before any screen
								// opens.
								int t_o_id = timetable_NQ_data.getInt("t_o_id");
								int time_value = timetable_NQ_data.getInt("time_value");
								in = new Intent(context, AlarmActivity6.class);
								in.putExtra("t_o_id", t_o_id);
								in.putExtra("time_value", time_value);
								AlarmUtil.l_log( "CallAlarmActive::callActivty()) before_alarm");	
							}
							else{
								in = new Intent(context, NormalAlarm.class);
							}
						}
					}else{
						AlarmUtil.sendError(context, errMsg);	
					}
					
					if(in!=null){
						in.putExtra("p_id", p_id0);
						in.putExtra("t_id", t_id0);
						in.putExtra("preview", 0);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);
					}
				}
				else if(alarm_type.equals("mornning") || alarm_type.equals("sleep")){
					
					// mornning and sleep rows add type 3 for AlarmActivity5 and fall back to
					// AlarmActivity0 instead of NormalAlarm. The rest of the type mapping matches
					// the branch above.
					Intent in = null;
					AlarmUtil.devicePowerUP(context);
					AlarmUtil.l_log( "CallAlarmActive::callActivty() type="+alarm_type);
					JSONObject time_item_data = AlarmUtil.getTimeItemData(context, t_id0);
					if(time_item_data!=null){
				
						int _type = time_item_data.getInt("type");
						boolean isOn =  time_item_data.getBoolean("isOn");
						if(isOn){

							if(_type>-1){
								
								AlarmUtil.l_log( "CallAlarmActive::callActivty() _type="+_type);
	
								if(_type==3){
									in = new Intent(context, AlarmActivity5.class);
								}
								else if(_type==2){								
									
									in = new Intent(context, AlarmActivity1.class);
									
								}
								else if(_type==200){

									String bgm_data = time_item_data.getString("bgm_data");	
									call_type_200(context, p_id0, t_id0, bgm_data);
									return;			
								}
								else if(_type==100){
		
									int t_o_id = timetable_NQ_data.getInt("t_o_id");
									int time_value = timetable_NQ_data.getInt("time_value");
									in = new Intent(context, AlarmActivity6.class);
									in.putExtra("t_o_id", t_o_id);
									in.putExtra("time_value", time_value);
									AlarmUtil.l_log( "CallAlarmActive::callActivty()) before_alarm");	
								}
								else{
									in = new Intent(context, AlarmActivity0.class);
								}
							}
						}
					}else{
						AlarmUtil.sendError(context, errMsg);	
					}
					
					if(in!=null){
						in.putExtra("p_id", p_id0);
						in.putExtra("t_id", t_id0);	
						in.putExtra("preview", 0);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);	
					}
					
				}				
				// normal_snooze rows open their screen as normal rows do and are then deleted.
				if(alarm_type.equals("normal_snooze"))
				AlarmUtil.delete_time_table(context, hour, minute, alarm_type, p_id0, t_id0);

			}else{
				AlarmUtil.file_log(context, "CallAlarmActive::callNQAlarm()) no data time["+hour+":"+minute+"]");	
			}

		}catch(JSONException e){
		    AlarmUtil.log_stack_trace(context, "callNQAlarm()", e.getStackTrace());	           
	    }
		
	}
	
	/**
	 * Opens the screen for a normal alarm row. category is the row's type string, and only "alarm"
	 * (with start_time_value and end_time_value both 0) and "alarm_snooze" proceed, for an enabled
	 * item with type above -1. The first matching branch wins, in this order: type 200, type 100,
	 * running state 1 with type 13, running state 1 with type 1, an object bgm_data, type 0,
	 * running state 1. Anything else returns without opening a screen.
	 */
	public void callActivty(Context context, String category, int t_id, int p_id, JSONObject t_data){

		AlarmUtil.l_log( "CallAlarmActive::callActivty() start");	
		try{
			
			JSONObject data = AlarmUtil.getTimeItemData(context, t_id);

			if(data==null){
				AlarmUtil.sendError(context, "CallAlarmActive::callActivty() no data type="+category+",p_id="+p_id+",t_id="+t_id);	
				AlarmUtil.file_log(context, "CallAlarmActive::callActivty() data missing t_id="+t_id);				
				return;
				
			}
	
			boolean isOn = data.getBoolean("isOn");		
			int _type = data.getInt("type");
	
			AlarmUtil.file_log(context, "CallAlarmActive::callActivty()) "+" type="+category+",isOn="+isOn);
			Intent in;
			if(isOn && _type>-1 ){
	
				AlarmUtil.l_log( "CallAlarmActive::callActivty() time_data="+data.toString());
				JSONObject bgm_data = null;
				
				// bgm_data counts as present only when it is a JSON object. A string value, such
				// as an info page name, leaves it null.
				if( data.has("bgm_data") && data.get("bgm_data") instanceof JSONObject) {
					bgm_data = data.getJSONObject("bgm_data");
				}
	
				// isAlarm is read once here. Later branches may change the stored running state
				// before opening a screen, but the checks keep using this earlier value.
				int isAlarm = AlarmUtil.getAlarmRunningState(context, p_id);
				boolean bChekcOldAlarmData = AlarmUtil.chekcOldAlarmData(context, p_id);
				int start_time_value = 0;
				int end_time_value = 0;
				if(data.has("start_time_value")) start_time_value = data.getInt("start_time_value");
				if(data.has("end_time_value")) end_time_value = data.getInt("end_time_value");
				
				AlarmUtil.file_log(context, "CallAlarmActive::callActivty()) type="+category+",start_time_value="+start_time_value+",end_time_value="+end_time_value);
				
				if( (category.equals("alarm") && end_time_value==0 && start_time_value==0) || (category.equals("alarm_snooze")) ){
	
					AlarmUtil.devicePowerUP(context);
					AlarmUtil.file_log(context, "CallAlarmActive::callActivty() call Intent _type="+_type+",id="+t_id);
	
					if(_type==200){
	
						String bgm_data0 = data.getString("bgm_data");	
						call_type_200(context, p_id, t_id, bgm_data0);
						return;			
					}
					else if(_type==100){
	
						// For type 100 the screen's t_id comes from the timetable row t_data, not
						// from the t_id argument. t_o_id and time_value must also be present in
						// that row.
						int t_o_id = t_data.getInt("t_o_id");
						int t_id0 = t_data.getInt("t_id");
						int time_value = t_data.getInt("time_value");
						in = new Intent(context, AlarmActivity6.class);
						in.putExtra("p_id", p_id);
						in.putExtra("t_id", t_id0);
						in.putExtra("t_o_id", t_o_id);
						in.putExtra("time_value", time_value);
						AlarmUtil.l_log( "CallAlarmActive::callActivty()) before_alarm");	
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);			
						return;
					}
	
					else if(isAlarm==1 && _type==13){
	
						// Belongings are read from the group data. An empty array opens nothing,
						// but the method still returns here.
						JSONObject alarm_data = AlarmUtil.getAlarmGroupData(context, p_id);
						JSONArray belongings = (JSONArray) alarm_data.get("belongings");
						int len = belongings.length();
						AlarmUtil.l_log( "CallAlarmActive::callActivty() len="+len);
						if(len>0){
							String volume = data.getString("volume");
	
							// Vibration defaults to 1 in this path. The vibrate key takes
							// precedence over vibate when both exist.
							int vibrate = 1;	
							if(data.has("vibrate")){
								vibrate = data.getInt("vibrate");
							}
							else if(data.has("vibate")){
								vibrate = data.getInt("vibate");
							}
			
							int volume_flag = 1;
							if(data.has("volume_flag")){
								volume_flag = data.getInt("volume_flag");
							}
	
							if(data.has("vibrate")){
								vibrate = data.getInt("vibrate");
							}
							else if(data.has("vibate")){
								vibrate = data.getInt("vibate");
							}
							AlarmUtil.l_log( "CallAlarmActive::callActivty()) volume="+volume);
							AlarmUtil.l_log( "CallAlarmActive::callActivty()) vibrate="+vibrate);
							AlarmUtil.l_log( "CallAlarmActive::callActivty()) volume_flag="+volume_flag);
							in = new Intent(context, AlarmActivity4.class);
							in.putExtra("belongings_list", belongings.toString());			
							in.putExtra("volume", volume);	
							in.putExtra("vibrate", vibrate);	
							in.putExtra("volume_flag", volume_flag);	
							in.putExtra("p_id", p_id);
							in.putExtra("t_id", t_id);			
							in.putExtra("preview", 0);
							AlarmUtil.l_log( "CallAlarmActive::callActivty()) type=13");
							in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(in);		
							
							AlarmUtil.file_log(context, "CallAlarmActive::callActivty()) call and type 13");	
							
						}	
	
						return;		
					}else if(isAlarm==1 && _type==1){	
	
						// Running state 1 with type 1 only resets the running state to 0; no
						// screen opens.
						AlarmUtil.setAlarmRunningState(context, p_id, 0);
						AlarmUtil.file_log(context, "CallAlarmActive::callActivty()) call and type 1");	
						return;		
					}			
					else if(bgm_data!=null){				
							
						// For group category sleep_s_e_b_f, the running state is set to 1 for item
						// GF105 and to 0 otherwise. Other groups set it to 1 for type 0 and to 0
						// for type 3, leaving other types unchanged. GF105 opens AlarmActivity5,
						// and any other item opens AlarmActivity0.
						String category0 = AlarmUtil.getAlarmGroupData(context, p_id).getString("category");
						String item_id = data.getString("idAlarm");						
						if(category0.equals("sleep_s_e_b_f")){							
							if(item_id.equals("GF105"))
								AlarmUtil.setAlarmRunningState(context, p_id, 1);		
							else	
								AlarmUtil.setAlarmRunningState(context, p_id, 0);
						}
						else{							
							if(_type==0) AlarmUtil.setAlarmRunningState(context, p_id, 1);
							if(_type==3) AlarmUtil.setAlarmRunningState(context, p_id, 0);		
						}
	
						if(item_id.equals("GF105"))
						in = new Intent(context, AlarmActivity5.class);
						else
						in = new Intent(context, AlarmActivity0.class);
						in.putExtra("p_id", p_id);
						in.putExtra("t_id", t_id);			
						in.putExtra("preview", 0);
						AlarmUtil.l_log( "CallAlarmActive::callActivty()) step 1");
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);	
						AlarmUtil.file_log(context, "CallAlarmActive::callActivty()) call and type 2");	
						
						return;
					}
					else if(_type==0){
						
						// Type 0 without an object bgm_data marks the group as running and opens
						// AlarmActivity1.
						AlarmUtil.setAlarmRunningState(context, p_id, 1);
						
						in = new Intent(context, AlarmActivity1.class);
						in.putExtra("p_id", p_id);
						in.putExtra("t_id", t_id);		
						in.putExtra("preview", 0);	
						AlarmUtil.l_log( "CallAlarmActive::callActivty()) step 1");
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);	
						AlarmUtil.file_log(context, "CallAlarmActive::callActivty()) call and type 0");	
						
						
						return;
					}			
	
					else if(isAlarm==1){		
							
						// In running state 1, a type 3 item clears the state when
						// chekcOldAlarmData is false. AlarmActivity1 then opens for whatever type
						// remains.
						if(!bChekcOldAlarmData && _type==3){
							AlarmUtil.setAlarmRunningState(context, p_id, 0);
						}
						
						in = new Intent(context, AlarmActivity1.class);
						in.putExtra("p_id", p_id);
						in.putExtra("t_id", t_id);		
						in.putExtra("preview", 0);	
						AlarmUtil.l_log( "CallAlarmActive::callActivty()) step 1");
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);	
						AlarmUtil.file_log(context, "CallAlarmActive::callActivty()) call and type 2");	
					}
					else{
						return;
					}
				}
				else{

					AlarmUtil.file_log(context, "CallAlarmActive::callActivty() not call Intent");                
					return;
				}
			}else{
				AlarmUtil.file_log(context, "CallAlarmActive::callActivty() set time data off");   			
				return;
			}		
		}catch(JSONException e){
		    // JSON errors and any other exception are logged and swallowed, so callers never see a
		    // failure from this method.
		    AlarmUtil.log_stack_trace(context, "CallAlarmActive::callActivty()", e.getStackTrace()) ;	           
	    }
		catch(Exception _e){
		    AlarmUtil.log_stack_trace(context, "CallAlarmActive::callActivty()", _e.getStackTrace()) ;	           
	    }	

		return;
	}
	
	/**
	 * Speaks the current time for a reserved group item, using the template from voice list
	 * str_900_018. Language and voice come from the app settings, not from the item. The list
	 * plays even when volume_flag is 0; in that case the volume is not raised and alarm_speaker is
	 * 0, which selects the music stream.
	 */
	public void call_reserved_time(Context context, JSONObject time_item_data){
		AlarmUtil.l_log( "CallAlarmActive::call_reserved_time()) start");		
		try{

			Date now = new Date();
			int hour = now.getHours();
			int minute = now.getMinutes();

			alarm_speaker = AlarmUtil.getAlarmSound(context);
			alarm_sound_list.clear();
	
			// volume is stored as a string and parsed as a float. A non-numeric value throws
			// NumberFormatException, which the JSON catch does not handle.
			float volume_num = Float.parseFloat(time_item_data.getString("volume"));
	
			int volume_flag = 1;
			if(time_item_data.has("volume_flag")){
				volume_flag = time_item_data.getInt("volume_flag");
			}
	
			// Vibration defaults to 0 here, and the vibrate key takes precedence over vibate.
			int vibrate = 0;	
			if(time_item_data.has("vibrate")){
				vibrate = time_item_data.getInt("vibrate");
			}
			else if(time_item_data.has("vibate")){
				vibrate = time_item_data.getInt("vibate");
			}
	
			if(volume_flag==0 || volume_num==0){
				alarm_speaker=0;
			}
	
			AlarmUtil.l_log( "CallAlarmActive::call_reserved_time()) time="+hour+":"+minute+",volume_flag="+volume_flag+",volume="+volume_num+",vibrate="+vibrate+",alarm_speaker="+alarm_speaker);
			String lang_nat = AlarmUtil.readSetting(context, "language");
			String voice_code = AlarmUtil.readSetting(context, "voice_code");
			String nat_code0 = lang_nat+"/"+voice_code+"/";
			// getVoiceList returns the template as tokens. When it returns null nothing is queued,
			// and play_sound_list returns without calling the callback.
			String[] nCtring_arr = AlarmUtil.getVoiceList(context, "str_900_018");
			if(nCtring_arr!=null){
				
				for (int i=0; i<nCtring_arr.length; i++) {
					
					String str = nCtring_arr[i];
					AlarmUtil.l_log( "CallAlarmActive::call_reserved_time() str="+str);
		
					// [time] expands to an hour clip, followed by a minute clip unless the minute
					// is 0. Example at 15:07: time/pm_3_h.mp3, then time/7m.mp3. At 9:00 only
					// time/am_9_h.mp3 is queued.
					if(str.equals("[time]")){
						
						if(hour>11 ){
		
							int _hour = hour%12;
							alarm_sound_list.add("mp3@"+nat_code0+"time/pm_"+_hour+"_h.mp3");
						}
						else{															
	
							alarm_sound_list.add("mp3@"+nat_code0+"time/am_"+hour+"_h.mp3");
						}
			
						if(minute>0) alarm_sound_list.add("mp3@"+nat_code0+"time/"+minute+"m.mp3");
					}
					else if(str.equals("[apm]")){
			
						// [apm] picks pm.mp3 from 12:00 onward and am.mp3 before that.
						if(hour>=12 ){
							
							alarm_sound_list.add("mp3@"+nat_code0+"time/pm.mp3");
						}
						else{
							alarm_sound_list.add("mp3@"+nat_code0+"time/am.mp3");
						}
					}
					else{				
						// Any other token is a clip path relative to the language and voice
						// folder.
						alarm_sound_list.add("mp3@"+nat_code0+str);
					}
				}
			}

			// radioVolnum 0 mutes the radio while the message is spoken, and the completion
			// callback sets it back to 1.
			if(volume_flag==1){
				
				AlarmUtil.radioVolnum(context, 0); //0 is mute
					AlarmUtil.l_log( "CallAlarmActive::call_reserved_time() alarm_speaker="+alarm_speaker+",AlarmUtil.isHeadSet="+AlarmUtil.isHeadSet);
					AlarmUtil.sound_volume_up_by_type(context, alarm_speaker, volume_num);
			}
			
			sound_index=0;
			play_sound_list(0, new AlarmUtilCallback() {
				@Override
				public void completePlayList() {
					// On completion, the vibration that vibrate_play started after playback began
					// is stopped.
					AlarmUtil.vibrate_stop(context);
					AlarmUtil.radioVolnum(context, 1);
						
				}
	
				@Override
				public void completeBGM() {
					
				}
	
				@Override
				public void error() {
					
				}
	
				@Override
				public void startBGM() {
					
				}
	
			
		});

			// Vibration starts once play_sound_list returns, which happens as soon as the first
			// clip is queued for asynchronous preparation.
			if(vibrate==1) AlarmUtil.vibrate_play(context);

		}catch(JSONException e){
		    AlarmUtil.log_stack_trace(context, "CallAlarmActive::call_reserved_time()", e.getStackTrace()) ;	           
	    }

		AlarmUtil.l_log( "CallAlarmActive::call_reserved_time()) end");			
	}

	/**
	 * Maps an info page name to its screen: time, stock, weather, air and radio each have their
	 * own screen, and seven news section names all open AlarmActivityNews. Names are
	 * case-sensitive, and an unknown name opens nothing.
	 */
	public void call_type_200(Context context, int p_id, int t_id, String bgm_data){

		AlarmUtil.l_log( "CallAlarmActive::call_type_200()) info page="+bgm_data);
		
		Intent in = null;
		if(bgm_data.equals("time"))
		in = new Intent(context, AlarmActivityTime.class);
		else if(bgm_data.equals("stock"))
		in = new Intent(context, AlarmActivityStock.class);
		else if(bgm_data.equals("weather"))
		in = new Intent(context, AlarmActivityWeather.class);
		else if(bgm_data.equals("air"))
		in = new Intent(context, AlarmActivityAir.class);
		else if(bgm_data.equals("radio"))
		in = new Intent(context, AlarmActivityRadio.class);		

		else if(bgm_data.equals("HEADLINE")||
				bgm_data.equals("SPORTS")||
				bgm_data.equals("BUSINESS")||
				bgm_data.equals("ENTERTAINMENT")||
				bgm_data.equals("ITNEWS")||
				bgm_data.equals("WORLD")||
				bgm_data.equals("LOCATION"))
		in = new Intent(context, AlarmActivityNews.class);		

		if(in!=null){
			in.putExtra("p_id", p_id);
			in.putExtra("t_id", t_id);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(in);	
			return;
		}

		return;
	}
	
	/**
	 * Speaks the current time followed by one randomly chosen work_rest clip. Example at 9:45:
	 * time/am_9_h.mp3, then time/45m.mp3, then work_rest_N.mp3 with N from 1 to 15. Paths pass
	 * through AlarmUtil.getSoundFullPath, and play_sound_list then joins them under the voice
	 * folder.
	 */
	public void play_sound_read_hour(Context context, int p_id, boolean isPlaying){
		
		AlarmUtil.l_log( "CallAlarmActive::play_sound_read_hour()) start");		
		Date now = new Date();
		int hour = now.getHours();
		int minute = now.getMinutes();
		float alarm_volume_num = AlarmUtil.getAlarmVolnume(context, p_id);
		AlarmUtil.l_log( "CallAlarmActive::play_sound_read_hour()) time="+hour+":"+minute+",volume="+alarm_volume_num);

		alarm_sound_list.clear();

		if(hour>12){
			int _hour = hour%12;
			alarm_sound_list.add("mp3@"+AlarmUtil.getSoundFullPath(context, "time/pm_"+_hour+"_h.mp3"));
		}else{															
			alarm_sound_list.add("mp3@"+AlarmUtil.getSoundFullPath(context, "time/am_"+hour+"_h.mp3"));
		}
			
		if(minute>0) alarm_sound_list.add("mp3@"+AlarmUtil.getSoundFullPath(context, "time/"+minute+"m.mp3"));
		Random rd = new Random();
		// nextInt(15) yields 0 to 14, so adding 1 gives 1 to 15.
		int iValue = 1 + rd.nextInt(15);
		AlarmUtil.l_log( "CallAlarmActive::play_sound_read_hour()) iValue="+iValue);
		alarm_sound_list.add("mp3@"+AlarmUtil.getSoundFullPath(context, "work_rest/work_rest_"+iValue+".mp3"));

		AlarmUtil.l_log( "CallAlarmActive::play_sound_read_hour() AlarmUtil.isHeadSet="+AlarmUtil.isHeadSet+",bBGM="+isPlaying);	
		// Background music is lowered to 0.05 only when isPlaying is true. play_sound_list raises
		// it back to 1 when the list ends.
		if(isPlaying) AlarmUtil.bgmVolnum(context, 0.05f);		
		AlarmUtil.radioVolnum(context, 0); //0 is mute	
			// The volume is raised only when no headset is connected.
			if(!AlarmUtil.isHeadSet) AlarmUtil.sound_volume_up(context, alarm_volume_num);
		sound_index=0;
		play_sound_list(0, new AlarmUtilCallback() {
			@Override
			public void completePlayList() {
				AlarmUtil.radioVolnum(context, 1);
			}

			@Override
			public void completeBGM() {
				
			}

			@Override
			public void error() {
				
			}

			@Override
			public void startBGM() {
				
			}
		});

		AlarmUtil.l_log( "CallAlarmActive::play_sound_read_hour()) end");	
		
	}

	/**
	 * Builds and plays the warning spoken before an item starts, and always posts a notification.
	 * The spoken list follows template str_200_0002. When the group's start time is 1 to 119
	 * minutes away, template str_200_0003 adds how much time remains. A ment_data entry under the
	 * key lang_nat_voice_code may replace the language, voice and title.
	 */
	public void play_sound_list_before(Context context, int p_id, JSONObject time_item_data, boolean isPlaying){
		AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before()) start");
		JSONObject alarm_data = AlarmUtil.getAlarmCategoryStartData(context, p_id);
		try{
			
			int type = time_item_data.getInt("type");
			String volume = time_item_data.getString("volume");
			String lang_nat = time_item_data.getString("lang_nat");
			String voice_code = time_item_data.getString("voice_code");
			String before_time_msg = "";
			String title = "";
			if(time_item_data.has("title")) title = time_item_data.getString("title");
	
			int volume_flag = 1;
			if(time_item_data.has("volume_flag")){
				volume_flag = time_item_data.getInt("volume_flag");
			}
	
			int vibrate = 0;	
			if(time_item_data.has("vibrate")){
				vibrate = time_item_data.getInt("vibrate");
			}
			else if(time_item_data.has("vibate")){
				vibrate = time_item_data.getInt("vibate");
			}
			// nat_code is the lang/voice/ folder prefix for mp3 clips, while nat_code0
			// (lang_voice) is the key looked up in ment_data.
			String nat_code = lang_nat+"/"+voice_code+"/";
	
			String nat_code0 = lang_nat+"_"+voice_code;
			
			if(time_item_data.has("ment_data")){
	
				// ment_data and its entry are cast to JSONObject. Once the entry exists, its title
				// key is required.
				JSONObject ment_data_object = (JSONObject) time_item_data.get("ment_data");
				if(ment_data_object.has(nat_code0)){
	
					JSONObject nat_data_object = (JSONObject) ment_data_object.get(nat_code0);
					if(nat_data_object.has("lang_nat")) lang_nat = nat_data_object.getString("lang_nat");
					if(nat_data_object.has("voice_code")) voice_code = nat_data_object.getString("voice_code");
					title = nat_data_object.getString("title");										
				}
			}						
	
			float volume_num = Float.parseFloat(volume);	
			
			
			String item_id = time_item_data.getString("idAlarm");
	
			alarm_sound_list.clear();		

			String[] nCtring_arr = AlarmUtil.getVoiceList(context, "str_200_0002");
	
			if(nCtring_arr!=null){
			
				for (int i=0; i<nCtring_arr.length; i++) {
					
					String str = nCtring_arr[i];
					AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() str="+str);
					// [s] is the item's own name clip: ids containing CUS_ are user recordings
					// under the Alarms folder, and other ids come from enter/choose_act. In this
					// template, [before_time] always says one minute.
					if(str.equals("[s]")){
						if (item_id.contains("CUS_")) {
							alarm_sound_list.add("CUS@"+lang_nat+"/"+voice_code+"/"+item_id+".mp3");
						} else {

							alarm_sound_list.add("mp3@"+nat_code+"enter/choose_act/"+item_id+".mp3");
						}
					}
					else if(str.equals("[before_time]")){
						alarm_sound_list.add("mp3@"+nat_code+"before_start/1m.mp3");
					}
					else{				
						alarm_sound_list.add("mp3@"+nat_code+str);
					}
				}
			}
			else{

				// Without a template, the item name clip and the one-minute clip are queued
				// directly.
				if (item_id.contains("CUS_")) {
					alarm_sound_list.add("CUS@"+lang_nat+"/"+voice_code+"/"+item_id+".mp3");
				} else {
					alarm_sound_list.add("mp3@"+nat_code+"enter/choose_act/"+item_id+".mp3");
				}
				
				alarm_sound_list.add("mp3@"+nat_code+"before_start/1m.mp3");
	
			}
	
			// Group start data may be null; in that case only the base message is queued.
			if(alarm_data!=null){
				String category = alarm_data.getString("category");
				int time_type = -1;
				
				AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() cs_data="+alarm_data.toString());

				if(alarm_data.has("time_type")) time_type = alarm_data.getInt("time_type");
				AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() time_type="+time_type);
				// The remaining-time part applies only to groups with time_type 0 whose category
				// is not normal, mornning or base. The group start time is stored as a JSON string
				// holding hour and minute.
				if(time_type==0 && !category.equals("normal") && !category.equals("mornning") && !category.equals("base")){
					
					String _time = alarm_data.getString("time");
					JSONObject time = new JSONObject(_time);
					AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() _time="+time.toString());
					int time_hour = time.getInt("hour");
					int time_minute = time.getInt("minute");	
					int time_value = time_hour*60+time_minute;
					AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() hour="+time_hour+",min="+time_minute+",time_value="+time_value);
					
					Date now = new Date();
					int c_hour = now.getHours();
					int c_minute = now.getMinutes();
					int c_time_value = c_hour*60+c_minute;
					AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() c_hour="+c_hour+",c_min="+c_minute+",c_time_value="+c_time_value);
					// Minutes from now until the group start, with both times counted as minutes
					// since midnight. Example: a 9:30 start is 570 and 8:15 now is 495, so dd_time
					// is 75. A start earlier in the day than now gives a negative value, which is
					// skipped.
					int dd_time = time_value-c_time_value;
		
					AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() time_value="+time_value+",c_time_value="+c_time_value+",dd_time="+dd_time);
					AlarmUtil.file_log(context,"CallAlarmActive::play_sound_list_before() alarm_before dd_time="+dd_time);
					
					if(dd_time<120 && dd_time>0){

						// before_time_msg is the str_200_0003 text with [n] replaced by the
						// minutes left. It goes only into the notification; the spoken part comes
						// from before_arr.
						before_time_msg = AlarmUtil.getStringValue(context, "str_200_0003").replace("[n]", Integer.toString(dd_time));
						String[] before_arr = AlarmUtil.getVoiceList(context, "str_200_0003");
						if(before_arr!=null){
							
							for (int i=0; i<before_arr.length; i++) {
								
								String str = before_arr[i];
								AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() start str="+str);
					
								if(str.equals("[before_time]")){

									// Exactly 60 minutes queues the single 1h_before clip. Above
									// 60, an hour clip is queued and then the remaining minutes.
									// Example: 75 queues before_start/1h.mp3, then
									// before_start/15m.mp3, while 30 queues only
									// before_start/30m.mp3.
									if(dd_time==60){
										alarm_sound_list.add("mp3@"+nat_code+"before_start/1h_before.mp3");
										dd_time = 0;
									}
									else if(dd_time>=60){
										alarm_sound_list.add("mp3@"+nat_code+"before_start/1h.mp3");
										dd_time = dd_time-60;
									}
			
									if(dd_time>0){
										alarm_sound_list.add("mp3@"+nat_code+"before_start/"+dd_time+"m.mp3");
									}
								}
								else{				
									alarm_sound_list.add("mp3@"+nat_code+str);
								}
							}
							
						}else{

							// Without the str_200_0003 template, a start clip is queued ahead of
							// the same hour and minute clips.
							alarm_sound_list.add("mp3@"+nat_code+"before_start/start.mp3");
							if(dd_time==60){
								dd_time = 0;
								alarm_sound_list.add("mp3@"+nat_code+"before_start/1h_before.mp3");
							}
							else if(dd_time>=60){
								alarm_sound_list.add("mp3@"+nat_code+"before_start/1h.mp3");
								dd_time = dd_time-60;
							}
	
							if(dd_time>0){
								alarm_sound_list.add("mp3@"+nat_code+"before_start/"+dd_time+"m.mp3");
							}
						}
					}		
				}
			}		
				
			// Notification text: [s] becomes the title and [n] becomes 1, followed by the
			// remaining-time text when it was computed.
			String nCtring = AlarmUtil.getStringValue(context, "str_200_0002").replace("[s]", title).replace("[n]", "1");	
	
			nCtring += before_time_msg;
			AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before()) msg="+nCtring);
			AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before()) volume_flag="+volume_flag);
			AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before()) volume="+volume_num);
			AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before()) vibrate="+vibrate);
					
				sendPush("TimeMango", nCtring);
				
				
				// isBeforeMinute stays true until play_sound_list finishes a list and clears it.
				AlarmUtil.isBeforeMinute = true;
			if(isPlaying) AlarmUtil.bgmVolnum(context, 0.05f);		
			AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() AlarmUtil.isHeadSet="+AlarmUtil.isHeadSet);
			
			// Sound plays only when volume_flag is 1. The notification and the vibration happen
			// either way.
			if(volume_flag==1){
				
				AlarmUtil.radioVolnum(context, 0);	//0 is mute
		
					AlarmUtil.sound_volume_up_by_type(context, alarm_speaker, volume_num);
			
	
				sound_index=0;
				play_sound_list(0, new AlarmUtilCallback() {
					@Override
					public void completePlayList() {
						// On completion the radio is unmuted and other apps get their audio back.
						// The volume is restored through the alarm-sound routine when
						// alarm_speaker is 1; otherwise it is restored only when no headset is
						// connected.
						AlarmUtil.radioVolnum(context, 1);
						AlarmUtil.abandonOtherApp(context);
						if(alarm_speaker==1){

							AlarmUtil.sound_volume_restore_without_radio_with_alarm_sound(context);
								
						}else if(!AlarmUtil.isHeadSet){
							
							AlarmUtil.sound_volume_restore_without_radio(context);
	
						}
							
					}
		
					@Override
					public void completeBGM() {
						
					}
		
					@Override
					public void error() {
						
					}
		
					@Override
					public void startBGM() {
						
					}
				});
					
			}
	
			// one_vibrate runs once, right after playback is queued.
			if(vibrate==1){ AlarmUtil.one_vibrate(context);}

		}catch(JSONException e){
		    AlarmUtil.log_stack_trace(context, "CallAlarmActive::play_sound_list_before()", e.getStackTrace()) ;	           
	    }

		AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before()) end");			
	}

	
	/**
	 * Reads the time of day out loud when an item ends, then dispatches this slot's normal and NQ
	 * alarms from the completion callback, or at once when volume_flag is off. ment_data and the
	 * entry for nat_code0 must exist. Otherwise get() throws JSONException, nothing plays, and the
	 * chained dispatch never runs.
	 */
	public void play_sound_list_end(Context context, int p_id, JSONObject time_item_data, boolean isPlaying, int hour, int minute){

		try{

			int type = time_item_data.getInt("type");
			String volume = time_item_data.getString("volume");
			String lang_nat = time_item_data.getString("lang_nat");
			String voice_code = time_item_data.getString("voice_code");			
	
			String nat_code = lang_nat+"/"+voice_code+"/";
	
			int volume_flag = 1;
			if(time_item_data.has("volume_flag")){
				volume_flag = time_item_data.getInt("volume_flag");
			}
	
			int vibrate = 0;	
			if(time_item_data.has("vibrate")){
				vibrate = time_item_data.getInt("vibrate");
			}
			else if(time_item_data.has("vibate")){
				vibrate = time_item_data.getInt("vibate");
			}
			
			String nat_code0 = lang_nat+"_"+voice_code;
			// The override updates lang_nat and voice_code, and the CUS@ paths below use those
			// values.
			JSONObject ment_data_object = (JSONObject) time_item_data.get("ment_data");
			JSONObject nat_data_object = (JSONObject) ment_data_object.get(nat_code0);
			if(nat_data_object.has("lang_nat")) lang_nat = nat_data_object.getString("lang_nat");
			if(nat_data_object.has("voice_code")) voice_code = nat_data_object.getString("voice_code");
	
			float volume_num = Float.parseFloat(volume);		
			
			String item_id = time_item_data.getString("idAlarm");
	
			alarm_sound_list.clear();		
			String[] nCtring_arr = AlarmUtil.getVoiceList(context, "str_900_013");
			// When str_900_013 has no voice list, a built-in template is used instead. It is split
			// on @ into am/pm, time, item name and a closing clip.
			if(nCtring_arr==null) nCtring_arr = "[apm]@[time]@[s]@str/str_900_013.mp3".split("@");
			if(nCtring_arr!=null){
				Date now = new Date();
				int t_hour = now.getHours();
				int t_minute = now.getMinutes();
				int apm = 0;
				// 24-hour to 12-hour conversion: 13:05 gives pm, pm_1_h, 5m. 12:00 gives pm_12_h.
				// 0:10 becomes am_12_h, 10m.
				if(t_hour>=12){
					t_hour = t_hour%12;
					apm = 1;
				}
				if(t_hour==0) t_hour = 12;
				for (int i=0; i<nCtring_arr.length; i++) {
					
					String str = nCtring_arr[i];
					AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() str="+str);
	
					// [s] picks the user recording for CUS_ ids and the built-in choose_act clip
					// otherwise, as in play_sound_list_before.
					if(str.equals("[s]")){
						if(item_id.contains("CUS_")){
							alarm_sound_list.add("CUS@"+lang_nat+"/"+voice_code+"/"+item_id+".mp3");
						}else{
	
							alarm_sound_list.add("mp3@"+nat_code+"enter/choose_act/"+item_id+".mp3");
						}
					}					
					else if(str.equals("[time]")){

						if(apm==1){
							alarm_sound_list.add("mp3@"+nat_code+"time/pm_"+t_hour+"_h.mp3");
						}
						else{			
							alarm_sound_list.add("mp3@"+nat_code+"time/am_"+t_hour+"_h.mp3");
						}
			
						// The minute clip is queued only for a nonzero minute, so 13:00 speaks
						// pm_1_h alone.
						if(t_minute>0) alarm_sound_list.add("mp3@"+nat_code+"time/"+t_minute+"m.mp3");
					}
					else if(str.equals("[apm]")){
			
						if(apm==1){							
							alarm_sound_list.add("mp3@"+nat_code+"time/pm.mp3");
						}
						else{
							alarm_sound_list.add("mp3@"+nat_code+"time/am.mp3");
						}
					}
					else{				
						alarm_sound_list.add("mp3@"+nat_code+str);
					}

				}
				
			}else{

				if(item_id.contains("CUS_")){
					alarm_sound_list.add("CUS@"+lang_nat+"/"+voice_code+"/"+item_id+".mp3");
				}else{

					alarm_sound_list.add("mp3@"+nat_code+"enter/choose_act/"+item_id+".mp3");
				}

				alarm_sound_list.add("mp3@"+nat_code+"before_start/1m.mp3");

			}

			// isBeforeMinute is set before playback and cleared by play_sound_list when the list
			// ends.
			AlarmUtil.isBeforeMinute = true;

			
			if(volume_flag==1){

				// Background music ducking depends on the isPlaying value passed from startCall,
				// and applies only when sound will play.
				if(isPlaying) AlarmUtil.bgmVolnum(context, 0.05f);		
				
				AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() AlarmUtil.isHeadSet="+AlarmUtil.isHeadSet);
			
				AlarmUtil.radioVolnum(context, 0);	//0 is mute
				AlarmUtil.sound_volume_up_by_type(context, alarm_speaker, volume_num);
	
				sound_index=0;
				play_sound_list(0, new AlarmUtilCallback() {
					@Override
					public void completePlayList() {
						AlarmUtil.radioVolnum(context, 1);
						AlarmUtil.abandonOtherApp(context);

						// The timetable for the same hour and minute is read again only after the
						// voice list finishes. That way the next alarm screen cannot talk over the
						// end message. With volume_flag off nothing plays, so the else below
						// dispatches at once.
						JSONObject data = AlarmUtil.getTimeTableData(context, hour, minute);
						JSONObject timetable_NQ_data = AlarmUtil.getTimeTableNQData(context, hour, minute);						
						callNoralAlarm(context, data, hour, minute);
						callNQAlarm(context, timetable_NQ_data, hour, minute);

						// After dispatching, the JavaScript function onEndMango is called through
						// AlarmUtil.sendJavascript.
						AlarmUtil.sendJavascript("onEndMango();");		
							
					}
		
					@Override
					public void completeBGM() {
						
					}
		
					@Override
					public void error() {
						
					}
		
					@Override
					public void startBGM() {
						
					}
				});
					
			}else{
				callNoralAlarm(context, AlarmUtil.getTimeTableData(context, hour, minute), hour, minute);
				callNQAlarm(context, AlarmUtil.getTimeTableNQData(context, hour, minute), hour, minute);
				AlarmUtil.sendJavascript("onEndMango();");
			}
	
			// Vibration fires once in both branches.
			if(vibrate==1){ AlarmUtil.one_vibrate(context);}

		}catch(JSONException e){
		    AlarmUtil.log_stack_trace(context, "CallAlarmActive::play_sound_list_before()", e.getStackTrace()) ;	           
	    }

	}

	/**
	 * Speaks a warning a given number of minutes before an item and posts a notification with that
	 * count. Unlike play_sound_list_before, vibate and title are required keys here. The item name
	 * uses a generic alarm clip for ids containing normal or base. The list plays whatever
	 * volume_flag the item has.
	 */
	public void play_sound_list_before_alarm(Context context, int p_id, JSONObject time_item_data, boolean isPlaying, int minutes){
		
		AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before_alarm() time_data="+time_item_data);
		try{
			
			int type = time_item_data.getInt("type");
			String volume = time_item_data.getString("volume");
			// vibate is read as a string and parsed, so a missing key throws JSONException and a
			// non-numeric value throws NumberFormatException.
			int vibrate = Integer.parseInt(time_item_data.getString("vibate"));
			String lang_nat = time_item_data.getString("lang_nat");
			String voice_code = time_item_data.getString("voice_code");	
			String nat_code = lang_nat+"/"+voice_code+"/";
			String title = time_item_data.getString("title");	
	
			String nat_code0 = lang_nat+"_"+voice_code;
			AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before_alarm() nat_code="+nat_code0);

			JSONObject nat_data_object = null;					
			if(time_item_data.has("ment_data")){
	
				JSONObject ment_data_object = (JSONObject) time_item_data.get("ment_data");
				if(ment_data_object.has(nat_code0)){

					nat_data_object = (JSONObject) ment_data_object.get(nat_code0);					
				}
			}

			if(nat_data_object!=null){
			
				if(nat_data_object.has("lang_nat")) lang_nat = nat_data_object.getString("lang_nat");
				if(nat_data_object.has("voice_code")) voice_code = nat_data_object.getString("voice_code");
				title = nat_data_object.getString("title");					
	
			}				
	

			float volume_num = Float.parseFloat(volume);		

	
			String item_id = time_item_data.getString("idAlarm");
	
			alarm_sound_list.clear();

			String[] nCtring_arr = AlarmUtil.getVoiceList(context, "str_200_0002");
	
			if(nCtring_arr!=null){
			
				for (int i=0; i<nCtring_arr.length; i++) {
					
					String str = nCtring_arr[i];
					AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() str="+str);
					if(str.equals("[s]")){
			
						if(item_id.contains("CUS_")){
							alarm_sound_list.add("CUS@"+lang_nat+"/"+voice_code+"/"+item_id+".mp3");
						}
						else if(item_id.contains("normal") || item_id.contains("base")){	
							
							alarm_sound_list.add("mp3@"+nat_code+"enter/choose_act/alarm.mp3");
						}
						else{
	
							alarm_sound_list.add("mp3@"+nat_code+"enter/choose_act/"+item_id+".mp3");
						}
					}
					else if(str.equals("[before_time]")){
						// [before_time] names the minutes argument directly. Example: minutes 10
						// queues before_start/10m.mp3.
						alarm_sound_list.add("mp3@"+nat_code+"before_start/"+minutes+"m.mp3");
					}

					else{				
						alarm_sound_list.add("mp3@"+nat_code+str);
					}
				}
			}
			else{

				if(item_id.contains("CUS_")){
					alarm_sound_list.add("CUS@"+lang_nat+"/"+voice_code+"/"+item_id+".mp3");
				}
				else if(item_id.contains("normal") || item_id.contains("base")){	
					
					alarm_sound_list.add("mp3@"+nat_code+"enter/choose_act/alarm.mp3");
				}
				else{

					alarm_sound_list.add("mp3@"+nat_code+"enter/choose_act/"+item_id+".mp3");
				}
				
				alarm_sound_list.add("mp3@"+nat_code+"before_start/"+minutes+"m.mp3");

			}
			// The notification text replaces [s] with the title and [n] with the minutes.
			sendPush("TimeMango", AlarmUtil.getStringValue(context, "str_200_0002").replace("[s]", title).replace("[n]", Integer.toString(minutes)));
				
				
				AlarmUtil.isBeforeMinute = true;
			if(isPlaying) AlarmUtil.bgmVolnum(context, 0.05f);		
			AlarmUtil.l_log( "CallAlarmActive::play_sound_list_before() AlarmUtil.isHeadSet="+AlarmUtil.isHeadSet);

			// A volume of 0 or below switches alarm_speaker to 0, which selects the music stream
			// in play_sound_list.
			if(volume_num<=0){								
				alarm_speaker=0;
			}
						
			AlarmUtil.radioVolnum(context, 0);	//0 is mute
	
				AlarmUtil.sound_volume_up_by_type(context, alarm_speaker, volume_num);
		
	
			sound_index=0;
			// vibrate is passed on to play_sound_list, so a value of 1 vibrates once as each clip
			// is prepared.
			play_sound_list(vibrate, new AlarmUtilCallback() {
				@Override
				public void completePlayList() {
					AlarmUtil.radioVolnum(context, 1);
					AlarmUtil.abandonOtherApp(context);
				}
	
				@Override
				public void completeBGM() {
					
				}
	
				@Override
				public void error() {
					
				}
	
				@Override
				public void startBGM() {
					
				}
			});

		}catch(JSONException e){
		    AlarmUtil.log_stack_trace(context, "CallAlarmActive::play_sound_list_before()", e.getStackTrace()) ;	           
	    }

	}		
	


	/**
	 * Plays alarm_sound_list from sound_index to the end, one MediaPlayer at a time. Each call
	 * prepares the current entry asynchronously. The completion listener advances sound_index and
	 * calls this method again; after the last clip it restores background music to 1, restores the
	 * volume for alarm_speaker, clears isBeforeMinute and calls completePlayList. An empty list or
	 * an out-of-range index does nothing and calls no callback.
	 */
	public void play_sound_list(int vibrate, AlarmUtilCallback _callback)  {			
	
		AlarmUtil.l_log( "CallAlarmActive::play_sound_list() start sound_index="+sound_index);					
	    // callback is final so that the listeners below can capture it.
	    final AlarmUtilCallback callback;
		if(_callback!=null)
			callback = _callback;		
		else	
			callback = null;
	
		int size;
		size = alarm_sound_list.size();					
	
		if((size>0) && size>sound_index && sound_index>-1){
	
			String _str = alarm_sound_list.get(sound_index);
			AlarmUtil.l_log( "CallAlarmActive::play_sound_list() _str="+_str);
	
			if(_str!=null){

				// Each entry splits at @ into kind and relative path. An entry without @ throws
				// ArrayIndexOutOfBoundsException.
				String[] _str_arr = _str.split("@");
				String voice_file_type = _str_arr[0];						
				String filename = _str_arr[1];	
				AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() type="+voice_file_type+",filename="+filename);
			
				// Releasing the previous player first keeps at most one MediaPlayer alive per
				// instance.
				if(list_Player0!=null){
					list_Player0.release();
					list_Player0 = null;	
				}

				list_Player0 = new MediaPlayer();	

				// The stream type is set before setDataSource and prepareAsync, which MediaPlayer
				// requires for it to take effect.
				if(alarm_speaker==1){
					list_Player0.setAudioStreamType(AudioManager.STREAM_ALARM);
				}else{
					list_Player0.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
			
				if(voice_file_type.equals("CUS")){		
					
					try{															
						// CUS entries are user recordings under the app's external
						// Alarms/TimeMango folder.
						String file_fullpath = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS+"/TimeMango").toString();																					
						String filePath = file_fullpath+"/"+filename;
						list_Player0.setDataSource(filePath);	
						list_Player0.setLooping(false);
					}catch(IOException e){														
						
						// A clip that cannot be opened is skipped. The same advance-or-finish
						// steps as onCompletion run here, but synchronously, so several unreadable
						// files in a row recurse on the current stack.
						AlarmUtil.log_stack_trace(context, "CallAlarmActive::play_sound_list()", e.getStackTrace());
						list_Player0.release();
						list_Player0 = null;
						
						int size2 = alarm_sound_list.size();
						sound_index++;									
						AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onCompletion() size<index["+size2+"<"+sound_index+"]");
						if(size2>sound_index){
							play_sound_list(vibrate, callback);
						}else{
							AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onCompletion() end");
							AlarmUtil.bgmVolnum(context, 1);
							AlarmUtil.sound_volume_restore_by_type(context, alarm_speaker);
							AlarmUtil.isBeforeMinute = false;
							if(callback!=null){							
								callback.completePlayList();
							}
						}	
						
						return;														
					}

				}

				else if(voice_file_type.equals("mp3")){

					try{	
																											
						// mp3 entries resolve under the app's external Documents/voice folder. Any
						// exception while setting the source skips the clip.
						String file_fullpath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS+"/voice").toString();																					
						String filePath = file_fullpath+"/"+filename;
						list_Player0.setDataSource(filePath);	
						list_Player0.setLooping(false);
					}catch(Exception e){														
						
						AlarmUtil.log_stack_trace(context, "CallAlarmActive::play_sound_list() file read errir:", e.getStackTrace());

						list_Player0.release();
						list_Player0 = null;
						int size2 = alarm_sound_list.size();
						sound_index++;									
						AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onCompletion() size<index["+size2+"<"+sound_index+"]");
						if(size2>sound_index){
							play_sound_list(vibrate, callback);
						}else{
							AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onCompletion() end");
							AlarmUtil.bgmVolnum(context, 1);
							AlarmUtil.sound_volume_restore_by_type(context, alarm_speaker);
							AlarmUtil.isBeforeMinute = false;
							if(callback!=null){							
								callback.completePlayList();
							}
						}	
						
						return;	
					}
					
				}
			}
					
				AlarmUtil.l_log( "CallAlarmActive::play_sound_list() step 1");					
				
				// Both listeners are attached before prepareAsync, so the prepared and completion
				// events cannot be missed.
				list_Player0.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
					
					@Override
					public void onPrepared(MediaPlayer mp) {	
						
						AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onPrepared()");					
						
						// The field, not mp, is started. The field is null only after a release,
						// and in that case nothing plays.
						if(list_Player0!=null){
							list_Player0.start();							
						}
						else{
							AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onPrepared() mp is null");					
						}
		
						// With vibrate set to 1, each clip vibrates once when it starts.
						if(vibrate==1) AlarmUtil.one_vibrate(context);
						AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onPrepared() end");	
					}
				});
				
			AlarmUtil.l_log( "CallAlarmActive::play_sound_list() step 2");					
	
				list_Player0.setOnCompletionListener(new MediaPlayer.OnCompletionListener()  {
				@Override
				public void onCompletion(MediaPlayer mp)  {	
	
					AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onCompletion() start");					
					
					// The finished player is released before the next entry is prepared, so the
					// next call finds no live player from this clip.
					list_Player0.release();
					list_Player0 = null;	
					
					int size2 = alarm_sound_list.size();
					sound_index++;									
					AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onCompletion() size<index["+size2+"<"+sound_index+"]");
					// The list size is read again here, so entries added to alarm_sound_list
					// during playback are still reached.
					if(size2>sound_index){
						play_sound_list(vibrate, callback);
					}else{
						AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onCompletion() end");
						AlarmUtil.bgmVolnum(context, 1);
						AlarmUtil.sound_volume_restore_by_type(context, alarm_speaker);
						AlarmUtil.isBeforeMinute = false;
						if(callback!=null){							
							callback.completePlayList();
						}						
					}	
					
					AlarmUtil.file_log(context, "CallAlarmActive::play_sound_list() onCompletion() logic end");	
				}
				
				});
			// prepareAsync returns at once and onPrepared starts playback later, so
			// play_sound_list returns before any sound is heard.
			list_Player0.prepareAsync();
			
		} 
		
		AlarmUtil.l_log( "CallAlarmActive::play_sound_list() end");
		return;
	
	}

	/**
	 * Posts a high-priority public notification that opens MainActivity in a fresh task when
	 * tapped. It always uses notification id 10, so each new message replaces the previous one. It
	 * relies on the context field set by startCall.
	 */
	public void sendPush(String title, String content) {	

		AlarmUtil.l_log( "CallAlarmActive::sendPush() title="+title);
		AlarmUtil.l_log( "CallAlarmActive::sendPush() text="+content);

		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0,
				intent, 0);

		// The small icon is looked up by the resource name ic_launcher in the mipmap folder of the
		// app's package.
		int icon = context.getResources().getIdentifier("ic_launcher",
						"mipmap", context.getPackageName());

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AlarmUtil.NOTIFICATION_CHANNEL_ID)
				.setContentTitle(title)
				.setContentText(content)
				.setSmallIcon(icon)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		NotificationManagerCompat notificationManager = NotificationManagerCompat
				.from(context);

		notificationManager.notify(10, notification);
		AlarmUtil.l_log( "CallAlarmActive::sendPush() end");
	}
	
	/**
	 * Unregisters the receiver added by init and clears the field. A second call, or a call
	 * without init, only logs.
	 */
	public void destroy() {

		AlarmUtil.file_log(context, "CallAlarmActive::onDestroy() start");		
		if(myReceiver!=null){
			context.unregisterReceiver(myReceiver);
			myReceiver = null;
		}
		AlarmUtil.file_log(context, "CallAlarmActive::onDestroy() end");
	}
}

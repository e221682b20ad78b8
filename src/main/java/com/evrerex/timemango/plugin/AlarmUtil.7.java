package com.evrerex.timemango.plugin;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtil {
    /**
     * list_Player plays the sound list and tmp_Player only measures durations. Keeping them apart
     * means sound_length never stops list playback.
     */
    public static MediaPlayer list_Player,tmp_Player;
    /**
     * A pass is one run through alarm_sound_list. Passes repeat until play_voice_count reaches
     * this value. With 3, the list plays three times, and play_sound_list waits 3 s between
     * passes.
     */
    public static int max_play_voice_count = 3;
    public static int play_voice_count;
    /**
     * isUseVibrate decides vibration for repeat passes. Every chained call passes
     * useVibrate=false, so the per-call flag only affects the first entry of the first pass.
     */
    public static boolean isUseVibrate = false;
    /**
     * Each entry is "type@filename". "CUS" reads from Alarms/TimeMango and "mp3" reads from
     * Documents/voice, both under the app's external files dir. An entry without "@" throws
     * ArrayIndexOutOfBoundsException on arr_str[1].
     */
    public static ArrayList<String> alarm_sound_list = new ArrayList<String>();


    public static Handler play_list_handler = null;
    public static Runnable playListRunnable = null;

    // 사운드 플레이 완료 후 한번에 보내는 callback
    public static void play_sound_list(final Context context, final int index, final boolean useVibrate, final AlarmUtilCallback callback) {
        l_log("play_sound_list() start index=" + index);

        // A null entry skips creating a player, so step 1 attaches listeners to whatever
        // list_Player already holds, or does nothing if it is null.
        String _str = AlarmUtil.alarm_sound_list.get(index);
        l_log("play_sound_list() _str=" + _str);
        if(_str != null) {
            String[] arr_str = _str.split("@");
            String type = arr_str[0];
            String filename = arr_str[1];

            // Each new entry releases the previous player first, because MediaPlayer holds native
            // resources until release. stop is called only while playing.
            if(AlarmUtil.list_Player != null) {
                file_log(context,"play_sound_list() stop list_player");
                if(AlarmUtil.list_Player.isPlaying()) {
                    AlarmUtil.list_Player.stop();
                }
                AlarmUtil.list_Player.release();
                AlarmUtil.list_Player = null;
            }

            AlarmUtil.list_Player = new MediaPlayer();
            // The stream type must be set before preparing. STREAM_MUSIC ties the volume to media
            // volume.
            AlarmUtil.list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            file_log(context, "play_sound_list() type=" + type + ",filename=" + filename);

            if(type.equals("CUS")) {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString()+"/"+filename;

                    AlarmUtil.list_Player.setDataSource(file_url);
                    AlarmUtil.list_Player.setLooping(false);
                } catch (IOException e) {
                    // Once list_Player is null, the step-1 block below is skipped. This catch
                    // therefore advances the list itself, with the same logic as onCompletion.
                    AlarmUtil.list_Player = null;
                    Integer size = AlarmUtil.alarm_sound_list.size();

                    file_log(context, "play_sound_list() error size<index[" + size  + "<" + index + "]");

                    // size > index + 1 means another entry follows. With size 4, index 2 moves on
                    // to 3, and index 3 ends the pass.
                    if(size > index + 1) {
                        AlarmUtil.play_sound_list(context,index + 1,false, callback);
                    } else {
                        file_log(context,"play_sound_list() onCompletion() end");
                        ++AlarmUtil.play_voice_count;
                        l_log("play_sound_list() error play_voice_count="+play_voice_count);
                        // The no-argument Handler binds to the current thread's Looper, and the
                        // list restarts after 3000 ms. Each repeat overwrites play_list_handler
                        // and playListRunnable, so only the latest is kept.
                        if(play_voice_count < max_play_voice_count) {
                            AlarmUtil.vibrate_stop(context);

                            AlarmUtil.play_list_handler = new Handler();
                            AlarmUtil.playListRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (isUseVibrate) {
                                        weak_vibrate_play(context);
                                    }

                                    AlarmUtil.play_sound_list(context,0,false, callback);
                                }
                            };

                            AlarmUtil.play_list_handler.postDelayed(playListRunnable,3000);
                        } else {
                            AlarmUtil.vibrate_stop(context);
                            if (callback != null) {
                                callback.completePlayList();}

                            // Only this read-error path also calls soundPlayListComplete() in the
                            // page. The normal end in onCompletion only calls the callback.
                            sendJavascript("soundPlayListComplete();");
                        }
                    }
                }
            }
            else if(type.equals("mp3")) {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString()+"/"+filename;

                    AlarmUtil.list_Player.setDataSource(file_url);
                    AlarmUtil.list_Player.setLooping(false);
                } catch (Exception e) {
                    // If the voice file cannot be read, the bundled asset www/sound/loading.mp3
                    // plays instead. If that also fails, the method returns before any listener is
                    // attached.
                    AssetManager assetManager = context.getResources().getAssets();

                    try {
                        AssetFileDescriptor descriptor = assetManager.openFd("www/sound/loading.mp3");
                        // The asset sits inside the APK, so it is read through a descriptor with
                        // offset and length. The descriptor may be closed once setDataSource
                        // returns.
                        AlarmUtil.list_Player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        AlarmUtil.list_Player.setLooping(false);
                    } catch (Exception ex) {
                        log_stack_trace(context, "play_sound_list() read mp3 error ", ex.getStackTrace());
                        return;
                    }
                }
            }
        }

        l_log("play_sound_list() step 1");
        if (AlarmUtil.list_Player != null) {
            AlarmUtil.list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    file_log(context, "play_sound_list() onPrepared() useV=" + useVibrate);

                    // This reads the static field rather than mp. It starts the player list_Player
                    // refers to when preparation finishes, and only logs if that field was cleared
                    // in between.
                    if(AlarmUtil.list_Player != null) {
                        AlarmUtil.list_Player.start();
                    } else {
                        file_log(context, "play_sound_list() onPrepared() mp is null");
                    }

                    if(useVibrate) {
                        weak_vibrate_play(context);
                    }

                    file_log(context, "play_sound_list() onPrepared() end");
                }
            });

            AlarmUtil.list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer arg0) {
                    file_log(context,"play_sound_list() onCompletion() start");

                    // The finished player is released before advancing, and the next call creates
                    // a fresh one.
                    AlarmUtil.list_Player.release();
                    AlarmUtil.list_Player = null;
                    file_log(context,"play_sound_list() onCompletion() list_Player release");

                    Integer size = AlarmUtil.alarm_sound_list.size();

                    file_log(context, "play_sound_list() onCompletion() size<index[" + size  + "<" + index + "]");

                    if(size > index + 1) {
                        AlarmUtil.play_sound_list(context,index + 1,false, callback);
                    } else {
                        file_log(context,"play_sound_list() onCompletion() end");
                        ++AlarmUtil.play_voice_count;
                        l_log("play_sound_list() onCompletion() play_voice_count="+play_voice_count);
                        if(play_voice_count < max_play_voice_count) {
                            AlarmUtil.vibrate_stop(context);

                            AlarmUtil.play_list_handler = new Handler();
                            AlarmUtil.playListRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (isUseVibrate) {
                                        weak_vibrate_play(context);
                                    }

                                    AlarmUtil.play_sound_list(context,0,false, callback);
                                }
                            };

                            AlarmUtil.play_list_handler.postDelayed(playListRunnable,3000);
                        } else {
                            AlarmUtil.vibrate_stop(context);
                            if (callback != null) {
                                callback.completePlayList();}
                        }
                    }

                    file_log(context,"play_sound_list() onCompletion() logic end");
                }
            });
            // prepareAsync throws IllegalStateException when no data source was set, for example
            // for a type other than "CUS" or "mp3". That is treated as the end of the list.
            try {
                AlarmUtil.list_Player.prepareAsync();
            } catch (IllegalStateException e) {
                file_log(context,"play_sound_list::error="+e);

                AlarmUtil.vibrate_stop(context);
                if(callback != null) {
                    callback.completePlayList();
                }
            }
        }
    }

    /**
     * Resets the pass count and vibration flag, then starts at entry 0. An empty list plays
     * nothing and never calls the callback. A p_max_play_voice_count of 0 or 1 gives a single
     * pass.
     */
    public static void play_sound_list_no_delay_start(final Context context, final int p_max_play_voice_count, final boolean useVibrate, final AlarmUtilCallback callback) {
        l_log("play_sound_list_no_delay_start() start");
        AlarmUtil.max_play_voice_count = p_max_play_voice_count;
        play_voice_count = 0;
        isUseVibrate = useVibrate;

        file_log(context,"play_sound_list_no_delay_start() max_play_voice AlarmUtil.alarm_sound_list.size()="+AlarmUtil.alarm_sound_list.size());

        if(AlarmUtil.alarm_sound_list.size() > 0) {
            AlarmUtil.play_sound_list_no_delay(context,0,useVibrate, callback);
        }

        l_log("play_sound_list_no_delay_start() end");
    }

    /**
     * Same chaining as play_sound_list, but passes restart at once with no 3 s pause and there is
     * no asset fallback. A read error is only logged, and the player still goes to prepareAsync.
     */
    public static void play_sound_list_no_delay(final Context context, final int index, final boolean useVibrate, final AlarmUtilCallback callback) {
        l_log("play_sound_list_no_delay() start index=" + index);

        String _str = AlarmUtil.alarm_sound_list.get(index);
        l_log("play_sound_list_no_delay() _str=" + _str);
        if(_str != null) {
            String[] arr_str = _str.split("@");
            String type = arr_str[0];
            String filename = arr_str[1];

            if(AlarmUtil.list_Player != null) {
                if(AlarmUtil.list_Player.isPlaying()) {
                    AlarmUtil.list_Player.stop();
                }
                AlarmUtil.list_Player.release();
                AlarmUtil.list_Player = null;
            }

            AlarmUtil.list_Player = new MediaPlayer();
            AlarmUtil.list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            file_log(context,"play_sound_list_no_delay() type=" + type + ",filename=" + filename);

            if(type.equals("CUS")) {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString()+"/"+filename;

                    AlarmUtil.list_Player.setDataSource(file_url);
                    AlarmUtil.list_Player.setLooping(false);
                } catch (IOException e) {
                    log_stack_trace(context,"play_sound_list_no_delay()", e.getStackTrace());
                }
            }
            else if(type.equals("mp3")) {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString()+"/"+filename;

                    AlarmUtil.list_Player.setDataSource(file_url);
                    AlarmUtil.list_Player.setLooping(false);
                } catch (Exception e) {
                    log_stack_trace(context,"play_sound_list_no_delay()", e.getStackTrace());
                }
            }
        }

        l_log("play_sound_list_no_delay() step 1");
        if (AlarmUtil.list_Player != null) {
            AlarmUtil.list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    file_log(context,"play_sound_list() onPrepared()");

                    if(AlarmUtil.list_Player != null) {
                        // seekTo(0) makes each play begin at the start of the file.
                        AlarmUtil.list_Player.seekTo(0);
                        AlarmUtil.list_Player.start();
                    } else {
                        file_log(context,"play_sound_list() onPrepared() mp is null");
                    }

                    if(useVibrate) {
                        weak_vibrate_play(context);
                    }
                }
            });

            AlarmUtil.list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer arg0) {
                    l_log("play_sound_list() onCompletion()");
                    AlarmUtil.list_Player.release();
                    AlarmUtil.list_Player = null;

                    Integer size = AlarmUtil.alarm_sound_list.size();

                    file_log(context,"play_sound_list() onCompletion() size<index[" + size  + "<" + index + "]");

                    if(size > index + 1) {
                        AlarmUtil.play_sound_list_no_delay(context,index+1,false, callback);
                    } else {
                        file_log(context,"play_sound_list_no_delay() onCompletion() end");
                        ++AlarmUtil.play_voice_count;
                        l_log("play_sound_list_no_delay() onCompletion() play_voice_count="+play_voice_count);
                        if(play_voice_count < max_play_voice_count) {
                            AlarmUtil.vibrate_stop(context);

                            if (isUseVibrate) {
                                weak_vibrate_play(context);
                            }
                            AlarmUtil.play_sound_list_no_delay(context,0,false, callback);
                        } else {
                            if(callback != null) {
                                callback.completePlayList();
                            }
                            AlarmUtil.vibrate_stop(context);
                        }
                    }
                }
            });
            // This is not wrapped, so an IllegalStateException here reaches the caller.
            AlarmUtil.list_Player.prepareAsync();
        }
    }

    /**
     * Sends the duration of file_name to callbackContext. Names containing "CUS_" are looked up
     * under Alarms/TimeMango, all others under Documents/voice.
     */
    public static void sound_length(final Context context, final String file_name, final CallbackContext callbackContext) {
        l_log("sound_length() file_name="+file_name);

        if(file_name != null) {
            if(AlarmUtil.tmp_Player != null) {
                AlarmUtil.tmp_Player.release();
                AlarmUtil.tmp_Player = null;
            }

            AlarmUtil.tmp_Player = new MediaPlayer();
            AlarmUtil.tmp_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if (file_name.contains("CUS_")) {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString()+"/"+file_name;

                    AlarmUtil.tmp_Player.setDataSource(file_url);
                    AlarmUtil.tmp_Player.setLooping(false);
                } catch (IOException e) {
                }
            } else {
                try {
                    String file_url = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString()+"/"+file_name;

                    AlarmUtil.tmp_Player.setDataSource(file_url);
                    AlarmUtil.tmp_Player.setLooping(false);
                } catch (Exception e) {
                    l_log("sound_length read mp3 file error! " + e.getMessage());
                }
            }
        }

        // Only onPrepared sends a result, so if preparation never succeeds callbackContext gets no
        // reply.
        if (AlarmUtil.tmp_Player != null) {
            AlarmUtil.tmp_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    file_log(context,"sound_length() onPrepared()");

                    // getDuration is in milliseconds and returns -1 when no duration is known.
                    // Examples: 5000 ms reports 5001, and an unknown duration reports 0.
                    int dur = (int) AlarmUtil.tmp_Player.getDuration() + 1;
                    AlarmUtil.tmp_Player.release();
                    AlarmUtil.tmp_Player = null;
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dur);

                    callbackContext.sendPluginResult(pluginResult);
                }
            });

            AlarmUtil.tmp_Player.prepareAsync();
        }
    }

    public static CordovaInterface my_cordova = null;
    public static CordovaWebView my_webView = null;

    /**
     * Posted to the UI thread because the WebView is driven from there. Does nothing while
     * my_cordova is null, and my_webView is checked when the runnable runs.
     */
    public static void sendJavascript(final String javascript) {
        if(my_cordova != null) {
            my_cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    l_log("sendJavascript() javascript="+javascript);
                    if(my_webView != null) {
                        my_webView.getEngine().evaluateJavascript(javascript, null);
                    }
                }
            });
        }
    }

	/**
	 * Builds one object per available time-zone ID. Many IDs share a display name, so time_zone is
	 * the unique field. Returns null on JSONException.
	 */
	public static JSONArray setTimeZoneData() {
		try{
			JSONArray array_cityList = new JSONArray();
			String [] availableIDs = TimeZone.getAvailableIDs();
			for(int i=0; i < availableIDs.length; i++) {
				String displayName = TimeZone.getTimeZone(availableIDs[i]).getDisplayName();
				JSONObject json = new JSONObject();
				json.put("city_name",displayName);
				json.put("time_zone",availableIDs[i]);
				array_cityList.put(json);
			}
			return array_cityList;
		} catch (JSONException e) {
			return null;
		}
	}

    // 오버레이 권한이 있는지 체크
    public static boolean checkOverlayPermission(Context context) {
        // Overlay permission is checked at runtime only from API 23 (M). Older versions grant it
        // at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static void overlayPermissionIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets the settings screen start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean checkMusicFile(Context context, String file_name) {
        String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString()+"/"+file_name;
        l_log("checkMusicFile() file_url="+file_url);
        if (new File(file_url).exists()) {
            return true;
        }
        return false;
    }

    public static boolean checkMusicUrl(Context context, String file_url) {
        String _file_url = file_url.replace("file://", "");
        l_log("checkMusicUrl() _file_url="+_file_url);
        if (new File(_file_url).exists()) {
            return true;
        }
        return false;
    }

    public static boolean checkMusicBackImageFile(Context context, String file_name) {
        String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_image").toString()+"/"+file_name;
        if (new File(file_url).exists()) {
            return true;
        }
        return false;
    }

    public static boolean checkVoiceFile(Context context, String file_name) {
        String file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString()+"/"+file_name;
        if (new File(file_url).exists()) {
            return true;
        }
        return false;
    }

    public static void checkFolder(Context context) {
        File dir_bgm = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm");
        // mkdirs returns false when the folder already exists, and the result is ignored.
        dir_bgm.mkdirs();

        File folder3 = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_icon");
        folder3.mkdirs();

        File folder4 = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_image");
        folder4.mkdirs();
    }

    /**
     * Uploads file_url under key file_name. OK is sent on COMPLETED, and ERROR on FAILED or
     * onError.
     */
    public static void uploadS3(final Context context,
                                final String file_name,
                                final String cognitoId,
                                final String file_url,
                                final CallbackContext callbackContext) {
        l_log("uploadS3() key: " + file_name);

        // Credentials come from the Cognito identity pool cognitoId in AP_NORTHEAST_2 (Seoul).
        CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                context,
                cognitoId,  // ID 풀 ID
                Regions.AP_NORTHEAST_2 // 리전
        );

        String bucket = "timemangovoice";

        // S3 client
        AmazonS3Client s3Client = new AmazonS3Client(cognitoProvider);

        // S3 Bucket 과 Cognito 연동
        TransferUtility transferUtility =
                TransferUtility.builder()
                        .context(context)
                        .defaultBucket(bucket)
                        .s3Client(s3Client)
                        .build();

        String key = file_name;
        File uploadFile = new File(file_url);

        //S3로 파일 업로드
        TransferObserver transferObserver = transferUtility.upload(key, uploadFile);

        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Float division does not throw on zero. If bytesTotal is 0, 0/0 is NaN and casts
                // to 0, and x/0 is Infinity and casts to Integer.MAX_VALUE. Example: 512 of 2048
                // bytes gives 25.
                float percentDonef = ((float) bytesCurrent / (float) bytesTotal) * 100;
                int percentDone = (int) percentDonef;
                l_log("onProgressChanged() upload ID:" + id + "   bytesCurrent: " + bytesCurrent + "   bytesTotal: " + bytesTotal + " " + percentDone + "%");
            }

            @Override
            public void onStateChanged(int id, TransferState state) {
                l_log("uploadS3() onStateChanged() id: " + id + ",state=" + state);
                if(TransferState.COMPLETED==state) {
                    if(callbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                } else if(TransferState.FAILED==state) {
                    if(callbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                l_log("onError() id: " + id + ",msg=" + ex.getLocalizedMessage());
                if(callbackContext != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                    callbackContext.sendPluginResult(pluginResult);
                }
            }
        });
    }

    public static void downloadWithTransferUtility(final Context context,
                                                   final String file_cate,
                                                   final String cognitoId,
                                                   final String file_name,
                                                   final CallbackContext callbackContext) {

        String return_file_url=null;
        // Only "music", "image" and "icon" match, ignoring case. Any other category does nothing
        // and sends no result.
        if(file_cate.equalsIgnoreCase("music")) {
            return_file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString()+"/"+file_name;
        } else if(file_cate.equalsIgnoreCase("image")) {
            return_file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_image").toString()+"/"+file_name;
        } else if(file_cate.equalsIgnoreCase("icon")) {
            return_file_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm_icon").toString()+"/"+file_name;
        }

        if(return_file_url != null) {
            CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                    context,
                    cognitoId,  // ID 풀 ID
                    Regions.AP_NORTHEAST_2 // 리전
            );

            String bucket = "timemango";

            AmazonS3Client s3Client = new AmazonS3Client(cognitoProvider);

            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .context(context)
                            .defaultBucket(bucket)
                            .s3Client(s3Client)
                            .build();

            // The key uses file_cate exactly as passed, but the folder choice above ignores case.
            // For example, "Music" with "a.mp3" saves into the bgm folder but requests key
            // "bgm/Music/a.mp3".
            String key = "bgm/"+file_cate+"/"+file_name;
            File downloadFile = new File(return_file_url);
            TransferObserver transferObserver = transferUtility.download(key,downloadFile);

            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED is reported here. A failure reaches the page only through
                    // onError.
                    if(TransferState.COMPLETED == state) {
                        if(callbackContext != null) {
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                            callbackContext.sendPluginResult(pluginResult);
                        }
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Same percentage rule as the upload: 512 of 2048 bytes gives 25, and a zero
                    // bytesTotal gives 0 or Integer.MAX_VALUE.
                    float percentDonef = ((float) bytesCurrent / (float) bytesTotal) * 100;
                    int percentDone = (int)percentDonef;

                    l_log("ID:" + id + "   bytesCurrent: " + bytesCurrent + "   bytesTotal: " + bytesTotal + " " + percentDone + "%");

                    // Every progress event also reaches the page as
                    // onDownLoadProgressChanged(percent).
                    String javascript = "onDownLoadProgressChanged("+percentDone+");";
                    sendJavascript(javascript);
                }

                @Override
                public void onError(int id, Exception ex) {
                    l_log("onError() id: " + id + ",msg=" + ex.getLocalizedMessage());
                    if(callbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                }
            });

            // These are read right after the download is queued, before any listener callback.
            l_log("Bytes Transferrred: " + transferObserver.getBytesTransferred());
            l_log("Bytes Total: " + transferObserver.getBytesTotal());
        }
    }
}

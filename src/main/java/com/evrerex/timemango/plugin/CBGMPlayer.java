/*
 * Drives a single MediaPlayer for background audio. play_bgm stops any previous player, picks the
 * alarm or music stream, and loads the source by type. It starts the player muted and prepares it
 * asynchronously; once prepared, playback starts along with a fade-in thread. stop_bgm sets
 * isFinish and releases the player. The fade thread also checks that main_player is still the
 * player it started with, so a stop or a new play ends an old fade. default_play_sound loops a
 * bundled asset with no fade and no callbacks.
 */
package com.evrerex.timemango.plugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import java.io.IOException;

public class CBGMPlayer {
    /**
     * volatile because the fade thread reads it to detect that its player was stopped or replaced.
     */
    volatile MediaPlayer main_player = null;
    Context _content;
    /**
     * Current fade level from 0 to 1. play_bgm resets it to 0 and the fade thread raises it.
     */
    float bgm_volume = 0;
    /**
     * Set by stop_bgm to end the fade loop; play_bgm clears it again after its own stop.
     */
    boolean isFinish = false;

    /**
     * Raises the volume by 0.1 every 500 ms on a new thread, so starting from 0 it reaches full
     * volume after ten steps, about five seconds. The loop ends at full volume, on stop_bgm, or
     * when main_player no longer refers to the captured player.
     */
    public void bgm_fade_in() {
        AlarmUtil.l_log("CBGMPlayer::bgm_fade_in()" + " bgm_volume=" + bgm_volume);

        final MediaPlayer player = main_player;
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (bgm_volume < 1.0f && !isFinish && main_player == player) {
                            AlarmUtil.file_log(_content, "CBGMPlayer::bgm_fade_in()" + " bgm_volume=" + bgm_volume);
                            bgm_volume += 0.1f;
                        // The clamp keeps float rounding from leaving the level slightly above
                        // 1.0.
                        if (bgm_volume >= 1.0f) {
                            bgm_volume = 1.0f;

                        }

                        if (player != null) {
                            try {
                                player.setVolume(bgm_volume, bgm_volume);
                            }catch(IllegalStateException ex){
                                AlarmUtil.file_log(_content, "CBGMPlayer::"+"error="+ex);
                                break;
                            }
                        }

                        Thread.sleep(500);

                    }

                    AlarmUtil.file_log(_content, "CBGMPlayer::bgm_fade_in() end");

                } catch (InterruptedException ex) {
                    AlarmUtil.file_log(_content, "CBGMPlayer::"+"error="+ex);

                }
            }
        }).start();


        AlarmUtil.l_log("CBGMPlayer::bgm_fade_in() end");
    }

    /**
     * isFinish is set before release so a running fade thread exits. Clearing main_player lets the
     * prepared listener see that playback was stopped.
     */
    public void stop_bgm(){
        isFinish = true;
        if(main_player!=null){
            AlarmUtil.file_log(_content, "CBGMPlayer::bgm_fade_in()"+" main_player.release()");
            main_player.release();
            main_player = null;
        }
    }


    public void play_bgm(final Context _content,String _type,String _sound_url, int stream,final AlarmUtilCallback call_back){

        final Context context = _content;

        this._content = _content;


        // 停音效
        stop_bgm();
        // Cleared after stop_bgm so the new fade can run. An older fade thread that is still
        // sleeping exits on its player check instead.
        isFinish = false;

        AlarmUtil.file_log(context, "CBGMPlayer::play_bgm()"+" type="+_type+", filename="+_sound_url);

        // 開始動作
        main_player = new MediaPlayer();

        // 鬧鐘或音樂串流
        if(stream==1){
            main_player.setAudioStreamType(AudioManager.STREAM_ALARM);
        }else{
            main_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }


        // 設定音樂檔
        if(_sound_url!=null){
            try {

                // "ringtone" takes a URI resolved through the context and "device" takes a direct
                // path. Any other type names a file in the app's external alarms/bgm folder.
                if(_type.equals("ringtone")){
                    Uri alarmUri = Uri.parse(_sound_url);
                    main_player.setDataSource(context, alarmUri);
                }else
                if(_type.equals("device")){

                    main_player.setDataSource(_sound_url);

                }else {

                    String path = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS+"/bgm" ).toString();
                    String _sound_url_1 = path + "/" + _sound_url;
                    AlarmUtil.l_log("CBGMPlayer::play_bgm() _sound_url=" + _sound_url_1);

                    main_player.setDataSource(_sound_url_1);

                }

            } catch (IllegalArgumentException e) {
                // Each data-source failure reports error and returns before any listener is set,
                // so startBGM never follows it.
                AlarmUtil.log_stack_trace(context, "CBGMPlayer::play_bgm()"+" error", e.getStackTrace());
                if(call_back!=null){
                    call_back.error();
                }
                return;
            } catch (SecurityException e) {
                AlarmUtil.log_stack_trace(context, "CBGMPlayer::play_bgm()"+" error", e.getStackTrace());
                if(call_back!=null){
                    call_back.error();
                }
                return;
            } catch (IllegalStateException e) {
                AlarmUtil.log_stack_trace(context, "CBGMPlayer::play_bgm()"+" error", e.getStackTrace());
                if(call_back!=null){
                    call_back.error();
                }
                return;
            } catch (IOException e) {
                AlarmUtil.log_stack_trace(context, "CBGMPlayer::play_bgm()"+" error", e.getStackTrace());
                if(call_back!=null){
                    call_back.error();
                }
                return;
            }
        }else{
            // Without a URL the method returns with the new player created but unprepared, and the
            // callback hears nothing.
            AlarmUtil.l_log("CBGMPlayer::play_bgm()"+" end");
            return;
        }



        //
        AlarmUtil.l_log("CBGMPlayer::play_bgm()"+" step 1");

        if(main_player!=null) {

            // 是否要循環播放
            main_player.setLooping(true);

            // 預設是0音量
            main_player.setVolume(0.0f, 0.0f);
            // Starting at volume 0 lets bgm_fade_in ramp up from silence.
            bgm_volume = 0.0f;

            AlarmUtil.l_log("CBGMPlayer::play_bgm()"+" step 2");

            // 準備好
            main_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    AlarmUtil.l_log("CBGMPlayer::play_bgm::onPrepared()");
                    // main_player is checked rather than mp, so a stop_bgm that runs before
                    // preparation finishes skips the start.
                    if (main_player != null) {
                        main_player.start();
                        AlarmUtil.file_log(context, "CBGMPlayer::play_bgm()"+" bgm play");
                        // 開始漸強音樂
                        bgm_fade_in();

                        if(call_back!=null){
                            call_back.startBGM();
                        }
                    } else {
                        AlarmUtil.l_log("CBGMPlayer::play_bgm()"+" mp is null");
                    }

                }
            });

            // 音樂播完後的動作
            main_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    AlarmUtil.l_log("CBGMPlayer::play_bgm::onCompletion()");

                    // The player is released and cleared before completeBGM, so the callback runs
                    // with no active player.
                    main_player.release();
                    main_player = null;
                    if(call_back!=null){
                        call_back.completeBGM();
                    }
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            main_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stop_bgm();
                    if(call_back!=null){
                        call_back.error();
                    }
                    return true;
                }
            });

            AlarmUtil.l_log("CBGMPlayer::play_bgm()"+" step 3");

            try {
                // Preparation is asynchronous; playback starts only in onPrepared.
                main_player.prepareAsync();
            } catch (IllegalStateException e) {
                AlarmUtil.log_stack_trace(context, "CBGMPlayer::play_bgm()"+" error", e.getStackTrace());
                if(call_back!=null){
                    call_back.error();
                }
            }

        }
        AlarmUtil.l_log("CBGMPlayer::play_bgm()"+" end");
    }

    /**
     * Loops the bundled asset www/sound/loading.mp3 at the player's default volume, with no
     * fade-in and no callbacks.
     */
    public void default_play_sound(Context context,int stream){
        AlarmUtil.l_log("CBGMPlayer::default_play_sound()"+" start");
        this._content = context;
        stop_bgm();

        // 開始動作
        main_player = new MediaPlayer();

        // 鬧鐘或音樂串流
        if(stream==1){
            main_player.setAudioStreamType(AudioManager.STREAM_ALARM);
        }else{
            main_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        AssetManager assetManager = context.getResources().getAssets();
        try {
            AssetFileDescriptor file =assetManager.openFd("www/sound/loading.mp3");
            // An asset descriptor points into the package file, so the start offset and length
            // select just this asset.
            main_player.setDataSource(file.getFileDescriptor(),file.getStartOffset(),file.getLength());
            file.close();

            main_player.setLooping(true);

        } catch (IOException e) {
            AlarmUtil.log_stack_trace(_content, "CBGMPlayer::default_play_sound()", e.getStackTrace());
        }

        AlarmUtil.l_log("CBGMPlayer::default_play_sound()"+" step 1");

        // 準備好
        main_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                AlarmUtil.file_log(_content, "CBGMPlayer::default_play_sound()"+" onPrepared()");

                if (main_player != null) {
                    main_player.start();

                } else {

                    AlarmUtil.file_log(_content, "CBGMPlayer::default_play_sound()"+" onPrepared() mp is null");

                }


                AlarmUtil.file_log(_content, "CBGMPlayer::default_play_sound()" + " onPrepared() end");

            }
        });

        // 音樂播完後的動作
        main_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only logs here; with looping set, playback repeats until stop_bgm releases the
                // player.
                AlarmUtil.file_log(_content, "CBGMPlayer::default_play_sound()"+" onCompletion() start");

                AlarmUtil.file_log(_content, "CBGMPlayer::default_play_sound()"+" onCompletion() logic end");

            }
        });






        main_player.prepareAsync();


    }
}

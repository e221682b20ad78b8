package com.evrerex.timemango.plugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * All state here is static, so every caller shares one player per role: bgmPlayer1 for background
 * music and ringtones, effect_Player for short sound effects, alarm_Player for alarm sounds and
 * list_Player for the sound list. Each play method releases the previous player of its role before
 * making a new one, so only one sound per role plays at a time.
 */
public class AlarmUtil {
    public static MediaPlayer bgmPlayer = null;
    public static MediaPlayer bgmPlayer1 = null;
    public static MediaPlayer effect_Player = null;
    public static MediaPlayer alarm_Player = null;

    /**
     * Set to true only in onPrepared, once a background player has really started. It is cleared
     * when a new load begins and in stop_bgm.
     */
    public static boolean isLoadingCompleteBGM = false;

    public static MediaPlayer list_Player = null;
    public static int max_play_voice_count = 3;
    public static int play_voice_count = 0;
    public static boolean isUseVibrate = false;
    /**
     * True from just before prepareAsync until onPrepared or stop_bgm. onPrepared starts playback
     * only while this is still true, so a stop during preparation means nothing plays.
     */
    public static boolean isLoadingBGM = false;
    /**
     * Read by play_sound_list_start. The list is never filled here, so it must be filled before
     * starting the list.
     */
    public static ArrayList<String> alarm_sound_list = new ArrayList<String>();
    public static Handler play_list_handler = null;
    public static Runnable playListRunnable = null;

    // stream_type 1 selects the alarm stream; start_muted starts at volume 0 so the caller can fade in
    public static void play_ringtone_m_with_fade_in(final Context context, String filename, boolean useV, int seek_pos, int stream_type, boolean start_muted, final AlarmUtilCallback callback) {
        file_log(context, "play_ringtone_m_with_fade_in() filename=" + filename);

        // Releasing the old player first also drops its listeners. A completion or error from the
        // earlier sound therefore cannot fire callbacks meant for this one.
        if (bgmPlayer1 != null) {
            file_log(context, "play_ringtone_m_with_fade_in() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        if (stream_type == 1) {
            bgmPlayer1.setAudioStreamType(AudioManager.STREAM_ALARM);
        } else {
            bgmPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // A null filename leaves a new, idle player in bgmPlayer1 and prepares nothing. Unlike
        // play_bgm, there is no fallback to the default alarm tone.
        if (filename != null) {
            Uri uri = Uri.parse(filename);
            try {
                bgmPlayer1.setDataSource(context, uri);
                // A seek_pos of -1 means "loop forever". Any other value plays once, starting at
                // that position in milliseconds.
                if (seek_pos == -1) {
                    bgmPlayer1.setLooping(true);
                } else {
                    bgmPlayer1.setLooping(false);
                }
                if (start_muted) {
                    // The volume stays at 0 until set_bgm_volume raises it, which lets the caller
                    // run the fade-in.
                    bgmPlayer1.setVolume(0, 0);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            l_log("play_ringtone_m_with_fade_in() step 1");

            if (bgmPlayer1 != null) {
                l_log("play_ringtone_m_with_fade_in() step 2");
                bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        l_log("play_ringtone_m_with_fade_in::onPrepared()");
                        l_log("play_ringtone_m_with_fade_in::onPrepared() isLoadingBGM=" + isLoadingBGM);
                        // If stop_bgm ran while preparing, the flag is false by now and the player
                        // is stopped instead of started.
                        if (isLoadingBGM) {
                            isLoadingBGM = false;
                            isLoadingCompleteBGM = true;
                            if (bgmPlayer1 != null) {
                                bgmPlayer1.seekTo(seek_pos);
                                bgmPlayer1.start();
                                file_log(context, "play_ringtone_m_with_fade_in() bgm play");

                                if (callback != null) {
                                    callback.startBGM();
                                }

                            } else {
                                l_log("onPrepared() mp is null");
                            }
                            // The vibration pattern repeats until vibrate_stop is called. stop_bgm
                            // does not cancel it.
                            if (useV) vibrate_play(context);
                        } else {
                            stop_bgm();
                        }
                    }
                });

                // MediaPlayer does not report completion for a looping player. So this fires only
                // in the seek_pos != -1 case.
                bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        l_log("play_ringtone_m_with_fade_in::onCompletion()");
                        bgmPlayer1.release();
                        bgmPlayer1 = null;
                        if (callback != null) {
                            callback.completeBGM();
                        }

                        sendJavascript("soundBGMComplete();");
                    }
                });

                // Returning true tells MediaPlayer the error was handled, so onCompletion is not
                // called as well. completeBGM and soundBGMComplete are therefore skipped on error.
                bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                        stop_bgm();
                        if (callback != null) {
                            callback.error();
                        }
                        return true;
                    }
                });

                // These flags must be set before prepareAsync, because onPrepared checks
                // isLoadingBGM.
                isLoadingCompleteBGM = false;
                isLoadingBGM = true;

                l_log("play_ringtone_m_with_fade_in() step 3");

                bgmPlayer1.prepareAsync();
            }
        }
        l_log("play_ringtone_m_with_fade_in() end");
    }

    /**
     * MediaPlayer volume is a gain from 0.0 to 1.0, and the same value is used for both channels.
     * This does nothing when no background player exists.
     */
    public static void set_bgm_volume(float value) {
        if (bgmPlayer1 != null) {
            l_log("set_bgm_volume() value=" + value);
            bgmPlayer1.setVolume(value, value);
        }
    }

    public static void sound_stop_www() {
        if (effect_Player != null) {
            effect_Player.release();
            effect_Player = null;
        }
    }

    /**
     * Plays a one-shot sound from the app's www/sound assets. callbackContext gets OK when
     * playback ends or ERROR on a playback error. If the asset cannot be opened, it gets nothing.
     */
    public static void sound_play_www(final Context context, String filename, final CallbackContext callbackContext) {
        file_log(context, "sound_play_www() filename=" + filename);

        if (filename != null) {
            if (effect_Player != null) {
                effect_Player.release();
                effect_Player = null;
            }
            effect_Player = new MediaPlayer();
            effect_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            AssetManager as = context.getResources().getAssets();

            try {
                // openFd works only on assets stored uncompressed in the APK. Any failure here
                // ends the call through the catch below.
                AssetFileDescriptor afd = as.openFd("www/sound/" + filename);
                effect_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed as soon as setDataSource returns, because
                // MediaPlayer keeps its own reference.
                afd.close();
                effect_Player.setLooping(false);
            } catch (final Exception e) {
                log_stack_trace(context, "sound_play_www() read mp3 error ", e.getStackTrace());
                return;
            }
            if (effect_Player != null) {
                effect_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        l_log("sound_play_www::onPrepared()");
                        if (effect_Player != null) {
                            effect_Player.start();
                            file_log(context, "sound_play_www::onPrepared() play");
                        } else {
                            l_log("sound_play_www::onPrepared() mp is null");
                        }
                    }
                });

                effect_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        effect_Player.release();
                        effect_Player = null;
                        file_log(context, "sound_play_www::onCompletion()");
                        if (callbackContext != null) {
                            callbackContext.sendPluginResult(new PluginResult(
                                    PluginResult.Status.OK));
                        }
                    }
                });

                effect_Player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer arg0, int what, int extra) {
                        file_log(context, "sound_play_www() error what=" + what + ",extra=" + extra);
                        if (callbackContext != null) {
                            callbackContext.sendPluginResult(new PluginResult(
                                    PluginResult.Status.ERROR));
                        }
                        return true;
                    }
                });

                l_log("sound_play_www() step 1");
                effect_Player.prepareAsync();
            }
        }

        l_log("sound_play_www() end");
    }

    /**
     * Plays an asset file once. When filename is null, it plays the system default alarm tone in a
     * loop.
     */
    public static void play_bgm(final Context context, String filename, boolean useV, int seek_pos, final AlarmUtilCallback callback) {
        file_log(context, "play_bgm() filename=" + filename);

        if (bgmPlayer1 != null) {
            file_log(context, "play_bgm() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        bgmPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (filename != null) {
            AssetManager as = context.getResources().getAssets();

            try {
                AssetFileDescriptor afd = as.openFd("www/sound/" + filename);
                bgmPlayer1.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                bgmPlayer1.setLooping(false);
            } catch (final Exception e) {
                file_log(context, "play_bgm() read mp3 error " + e.getMessage());
            }
        } else {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            try {
                bgmPlayer1.setDataSource(context, uri);
                bgmPlayer1.setLooping(true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        l_log("play_bgm() step 1");

        if (bgmPlayer1 != null) {
            bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    file_log(context, "play_bgm::onPrepared()");
                    if (isLoadingBGM) {
                        isLoadingBGM = false;
                        isLoadingCompleteBGM = true;
                        if (bgmPlayer1 != null) {
                            bgmPlayer1.seekTo(seek_pos);
                            bgmPlayer1.start();
                            file_log(context, "play_bgm::onPrepared() bgm play");
                        } else {
                            l_log("play_bgm::onPrepared() mp is null");
                        }
                        if (useV) vibrate_play(context);
                    } else {
                        stop_bgm();
                    }
                }
            });

            bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    file_log(context, "play_bgm::onCompletion()");
                    bgmPlayer1.release();
                    bgmPlayer1 = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }

                    sendJavascript("soundBGMComplete();");
                }
            });

            bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                    stop_bgm();
                    if (callback != null) {
                        callback.error();
                    }

                    return true;
                }
            });

            isLoadingCompleteBGM = false;
            isLoadingBGM = true;

            bgmPlayer1.prepareAsync();
        }
        l_log("play_bgm() end");
    }

    /**
     * Stops and releases bgmPlayer1 whatever state it is in. Clearing isLoadingBGM also cancels a
     * start that is still pending in onPrepared.
     */
    public static void stop_bgm() {
        l_log("stop_bgm() start");
        if (bgmPlayer1 != null) {
            l_log("stop_bgm() isLoadingBGM=" + isLoadingBGM);
            if (isLoadingBGM) {
                isLoadingBGM = false;
                bgmPlayer1.stop();
            } else {
                isLoadingCompleteBGM = false;
            }

            bgmPlayer1.release();
            bgmPlayer1 = null;
        } else {
            l_log("stop_bgm() bgmPlayer is Null or isLoadingCompleteBGM=" + isLoadingCompleteBGM);
        }
        l_log("stop_bgm() end");
    }

    /**
     * Acts on bgmPlayer, not bgmPlayer1. stop_bgm does not touch this player.
     */
    public static void stop_bgm0() {
        l_log("stop_bgm() start");
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
            isLoadingCompleteBGM = false;
        } else {
            l_log("stop_bgm() bgmPlayer is Null or isLoadingCompleteBGM=" + isLoadingCompleteBGM);
        }
    }

    /**
     * Plays on the music stream, so its volume follows the media volume.
     * play_alarm_sound_with_alarm_sound is the same except it uses the alarm stream. Both write
     * the same log text.
     */
    public static void play_alarm_sound(final Context context, String filename, final AlarmUtilCallback callback) {
        try {
            file_log(context, "play_alarm_sound() filename=" + filename);

            if (alarm_Player != null) {
                file_log(context, "play_alarm_sound() alarm_Player.release()");
                alarm_Player.release();
                alarm_Player = null;
            }

            alarm_Player = new MediaPlayer();
            alarm_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if (filename != null) {
                AssetManager as = context.getResources().getAssets();

                try {
                    AssetFileDescriptor afd = as.openFd("www/sound/" + filename);
                    alarm_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    alarm_Player.setLooping(false);
                } catch (final Exception e) {
                    file_log(context, "play_alarm_sound() read mp3 error " + e.getMessage());
                }
            } else {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                try {
                    alarm_Player.setDataSource(context, uri);
                    alarm_Player.setLooping(true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            l_log("play_alarm_sound() step 1");

            if (alarm_Player != null) {
                alarm_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        file_log(context, "play_alarm_sound::onPrepared()");
                        if (alarm_Player != null) {
                            alarm_Player.start();
                            file_log(context, "play_alarm_sound::onPrepared() bgm play");
                        } else {
                            file_log(context, "play_alarm_sound::onPrepared() mp3 is null");
                        }
                    }
                });

                // With a null filename the default alarm tone loops, so completeBGM is reached
                // only for asset files. The looping tone plays until alarm_Player is released
                // elsewhere.
                alarm_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        file_log(context, "play_alarm_sound::onCompletion()");
                        alarm_Player.release();
                        alarm_Player = null;
                        if (callback != null) {
                            callback.completeBGM();
                        }
                    }
                });

                alarm_Player.prepareAsync();
            }
        } catch (IllegalStateException e) {
            file_log(context, "AlarmUtil::play_alarm_sound() IllegalStateException() error=" + e);
        }
        l_log("play_alarm_sound() end");
    }

    public static void play_alarm_sound_with_alarm_sound(final Context context, String filename, final AlarmUtilCallback callback) {
        file_log(context, "play_alarm_sound() filename=" + filename);

        if (alarm_Player != null) {
            file_log(context, "play_alarm_sound() alarm_Player.release()");
            alarm_Player.release();
            alarm_Player = null;
        }

        alarm_Player = new MediaPlayer();

        // STREAM_ALARM makes the sound follow the alarm volume instead of the media volume.
        alarm_Player.setAudioStreamType(AudioManager.STREAM_ALARM);

        if (filename != null) {
            AssetManager as = context.getResources().getAssets();

            try {
                AssetFileDescriptor afd = as.openFd("www/sound/" + filename);
                alarm_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                alarm_Player.setLooping(false);
            } catch (final Exception e) {
                file_log(context, "play_alarm_sound() read mp3 error " + e.getMessage());
            }
        } else {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            try {
                alarm_Player.setDataSource(context, uri);
                alarm_Player.setLooping(true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        l_log("play_alarm_sound() step 1");

        if (alarm_Player != null) {
            alarm_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    file_log(context, "play_alarm_sound::onPrepared()");
                    if (alarm_Player != null) {
                        alarm_Player.start();
                        file_log(context, "play_alarm_sound::onPrepared() bgm play");
                    } else {
                        file_log(context, "play_alarm_sound::onPrepared() mp3 is null");
                    }
                }
            });

            alarm_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    file_log(context, "play_alarm_sound::onCompletion()");
                    alarm_Player.release();
                    alarm_Player = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }
                }
            });

            alarm_Player.prepareAsync();
        }
        l_log("play_alarm_sound() end");
    }

    public static void vibrate_play(Context context) {
        l_log("vibrate_play() start");

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        l_log("vibrate_play() step");

        if (vibrator != null) {
            // The pattern gives wait and vibrate times in milliseconds, one after the other. Each
            // cycle is 3400 ms, of which 3000 ms are vibration. Repeat index 0 loops it from the
            // start until vibrate_stop.
            long[] pattern = {100, 1000, 100, 500, 100, 500, 100, 1000};
            vibrator.vibrate(pattern, 0);
        }
        l_log("vibrate_play() end");
    }

    public static void weak_vibrate_play(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // The wait and vibrate times are swapped compared with vibrate_play. Each cycle is
            // 5200 ms with only 1200 ms of vibration, repeated until vibrate_stop.
            long[] pattern = {1000, 100, 1000, 500, 1000, 500, 1000, 100};
            vibrator.vibrate(pattern, 0);
        }
    }

    public static void vibrate_stop(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public static void simple_vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A 5 ms pulse, short enough to act as a tap feedback.
            vibrator.vibrate(5);
        }
    }

    public static void one_vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(500);
        }
    }

    /**
     * Stores the play count limit and the vibrate choice in static fields and resets the counter.
     * It then starts at index 0, but only if alarm_sound_list has entries. With an empty list,
     * nothing plays and callback is never called.
     */
    public static void play_sound_list_start(final Context context, int max_play_voice, boolean useV, final AlarmUtilCallback callback) {
        file_log(context, "play_sound_list_start() start");

        max_play_voice_count = max_play_voice;
        play_voice_count = 0;
        isUseVibrate = useV;

        file_log(context, "play_sound_list_start() max_play_voice AlarmUtil.alarm_sound_list.size()=" + alarm_sound_list.size());
        if (alarm_sound_list.size() > 0) {
            play_sound_list(context, 0, useV, callback);
        }
        l_log("play_sound_list_start() end");
    }

    public static void stop_sound_list() {
        if (list_Player != null) {
            // The pending playListRunnable is removed before the player is released.
            if (play_list_handler != null && playListRunnable != null) {
                play_list_handler.removeCallbacks(playListRunnable);
            }

            list_Player.release();
            list_Player = null;
        }
    }

}

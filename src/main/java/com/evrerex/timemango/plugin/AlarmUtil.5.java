package com.evrerex.timemango.plugin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import java.io.IOException;

/**
 * Holds at most one playing track through the static bgmPlayer1. Each play method releases any
 * previous player before building a new one, so starting a sound always replaces the current one.
 */
public class AlarmUtil {
    /**
     * Shared by all play methods and by their listeners. Listeners read this field, not the player
     * they were registered on.
     */
    public static MediaPlayer bgmPlayer1;

    /**
     * True once onPrepared has accepted a preparation and started it. Every new play call resets
     * it to false.
     */
    public static boolean isLoadingCompleteBGM = false;

    /**
     * True from just before prepareAsync until onPrepared consumes it.
     */
    public static boolean isLoadingBGM = false;

    /**
     * Plays a bgm file from the alarms/bgm folder on the alarm stream at the player's normal
     * volume. Falls back to the default alarm sound when the file cannot be read.
     */
    public static void play_bgm_m_with_alarm_sound(final Context context, String url, final boolean useV, final int seek, final AlarmUtilCallback callback) {
        file_log(context, "play_bgm_m_with_alarm_sound() filename=" + url);

        if (bgmPlayer1 != null) {
            file_log(context, "play_bgm_m_with_alarm_sound() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        // The stream type is set before any data source and before prepareAsync, as MediaPlayer
        // requires it to be set before preparing.
        bgmPlayer1.setAudioStreamType(AudioManager.STREAM_ALARM);
        if (url != null) {
            context.getResources().getAssets();
            try {
                // Only a bare file name is expected. For example, url "a.mp3" resolves to
                // <external files dir>/Alarms/bgm/a.mp3. getExternalFilesDir returns null when
                // external storage is unavailable; the resulting NullPointerException lands in the
                // catch below and switches to the default alarm sound.
                String sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString() + "/" + url;
                l_log("play_bgm_m_with_alarm_sound() sound_url=" + sound_url);
                bgmPlayer1.setDataSource(sound_url);

                // A seek of -1 means loop forever; any other value plays once from that position.
                // With looping on, MediaPlayer never calls onCompletion, so completeBGM and
                // soundBGMComplete() only fire for one-shot playback.
                if (seek == -1) {
                    bgmPlayer1.setLooping(true);
                } else {
                    bgmPlayer1.setLooping(false);
                }
            } catch (Exception e) {
                log_stack_trace(context, "play_bgm_m_with_alarm_sound() read mp3 error ", e.getStackTrace());
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                try {
                    bgmPlayer1.setDataSource(context, alert);
                    bgmPlayer1.setLooping(true);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        } else {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            try {
                bgmPlayer1.setDataSource(context, alert);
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

        l_log("play_bgm_m_with_alarm_sound() step 1");
        if (bgmPlayer1 != null) {
            l_log("play_bgm_m_with_alarm_sound() step 2");
            bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {
                    l_log("play_bgm_m_with_alarm_sound::onPrepared()");
                    l_log("play_bgm_m_with_alarm_sound::onPrepared() isLoadingBGM=" + isLoadingBGM);
                    // Only a preparation still flagged as loading may start. Otherwise the request
                    // counts as cancelled and stop_bgm runs in its place.
                    if (isLoadingBGM) {
                        isLoadingBGM = false;
                        isLoadingCompleteBGM = true;

                        // This checks the shared field, not mp, so playback starts on whatever
                        // player bgmPlayer1 holds when the callback arrives.
                        if (bgmPlayer1 != null) {
                            bgmPlayer1.seekTo(seek);
                            bgmPlayer1.start();
                            if (callback != null) {
                                callback.startBGM();
                            }
                            file_log(context, "play_bgm_m_with_alarm_sound::onPrepared() bgm play");
                        } else {
                            l_log("onPrepared() mp is null");
                        }
                        // Vibration runs even if bgmPlayer1 has become null and nothing started.
                        if (useV) {
                            vibrate_play(context);
                        }
                    } else {
                        stop_bgm();
                    }
                }
            });

            //--- Stop
            bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    l_log("play_bgm_m_with_alarm_sound::onCompletion()");
                    // The player is released and cleared here, so the next play call finds
                    // bgmPlayer1 null and skips its own release.
                    bgmPlayer1.release();
                    bgmPlayer1 = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }
                    // The page side is told playback ended only after the player is released and
                    // the callback has run.
                    sendJavascript("soundBGMComplete();");
                }
            });

            bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    stop_bgm();
                    if (callback != null) {
                        callback.error();
                    }
                    // Returning true marks the error as handled, which stops MediaPlayer from also
                    // calling onCompletion. The completion callback and the JavaScript notice are
                    // therefore skipped on errors.
                    return true;
                }
            });

            isLoadingCompleteBGM = false;
            // isLoadingBGM is set only after every listener is registered and just before
            // prepareAsync, so onPrepared cannot fire before the flag is true. Anything that
            // clears the flag while preparation is pending makes onPrepared call stop_bgm instead
            // of starting playback.
            isLoadingBGM = true;

            l_log("play_bgm_m_with_alarm_sound() step 3");

            bgmPlayer1.prepareAsync();
        }

        l_log("play_bgm_m_with_alarm_sound() end");
    }

    /*---------------------------------------------------------------------------------------------
     * Plays a bgm file from the alarms/bgm folder on the music stream, starting at zero volume.
     * Falls back to the default alarm sound when the file cannot be read.
     *---------------------------------------------------------------------------------------------*/
    public static void play_bgm_m_with_fade_in(final Context context, String url, final boolean useV, final int seek, final AlarmUtilCallback callback) {
        file_log(context, "play_bgm_m_with_fade_in() filename=" + url);

        if (bgmPlayer1 != null) {
            file_log(context,"play_bgm_m_with_fade_in() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        bgmPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (url != null) {
            context.getResources().getAssets();
            try {
                String sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString() + "/" + url;
                l_log("play_bgm_m_with_fade_in() sound_url=" + sound_url);
                bgmPlayer1.setDataSource(sound_url);

                if (seek == -1) {
                    bgmPlayer1.setLooping(true);
                } else {
                    bgmPlayer1.setLooping(false);
                }
                // The volume stays at 0 here; nothing in this method raises it.
                bgmPlayer1.setVolume(0, 0);
            } catch (Exception e) {
                log_stack_trace(context,"play_bgm_m_with_fade_in() read mp3 error ", e.getStackTrace());
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                try {
                    bgmPlayer1.setDataSource(context, alert);
                    bgmPlayer1.setLooping(true);
                    // The fallback tone also starts silent, so both paths behave the same for
                    // whatever raises the volume later.
                    bgmPlayer1.setVolume(0, 0);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            try {
                bgmPlayer1.setDataSource(context, alert);
                bgmPlayer1.setLooping(true);
                bgmPlayer1.setVolume(0, 0);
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

        l_log("play_bgm_m_with_fade_in() step 1");
        if (bgmPlayer1 != null) {
            l_log("play_bgm_m_with_fade_in() step 2");

            bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    l_log("play_bgm_m_with_fade_in::onPrepared()");
                    l_log("play_bgm_m_with_fade_in::onPrepared() isLoadingBGM="+isLoadingBGM);
                    // This uses the same cancellation rule as play_bgm_m_with_alarm_sound: start
                    // only while still flagged as loading.
                    if (isLoadingBGM) {
                        isLoadingBGM = false;
                        isLoadingCompleteBGM = true;

                        if (bgmPlayer1 != null) {
                            bgmPlayer1.seekTo(seek);
                            bgmPlayer1.start();
                            file_log(context,"play_bgm_m_with_fade_in() bgm play");
                            if (callback != null) {
                                callback.startBGM();
                            }
                        } else {
                            l_log("onPrepared() mp is null");
                        }

                        if (useV) {
                            vibrate_play(context);
                        }
                    } else {
                        stop_bgm();
                    }
                }
            });

            //--- Stop
            bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    l_log("play_bgm_m_with_fade_in::onCompletion()");
                    bgmPlayer1.release();
                    bgmPlayer1 = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }
                    sendJavascript("soundBGMComplete();");
                }
            });

            // Returning true suppresses onCompletion after an error.
            bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    stop_bgm();
                    if (callback != null) {
                        callback.error();
                    }
                    return true;
                }
            });

            isLoadingCompleteBGM = false;
            // The flags are set after the listeners and before prepareAsync, so the prepared
            // callback always sees them.
            isLoadingBGM = true;

            l_log("play_bgm_m_with_fade_in() step 3");

            bgmPlayer1.prepareAsync();
        }

        l_log("play_bgm_m_with_fade_in() end");
    }

    /*---------------------------------------------------------------------------------------------
     * Plays a bgm file from the alarms/bgm folder on the alarm stream, starting at zero volume.
     * Falls back to the default alarm sound when the file cannot be read.
     *---------------------------------------------------------------------------------------------*/
    public static void play_bgm_m_with_fade_in_with_alarm_sound(final Context context, String url, final boolean useV, final int seek, final AlarmUtilCallback callback) {
        file_log(context, "play_bgm_m_with_fade_in_with_alarm_sound() filename=" + url);

        if (bgmPlayer1 != null) {
            file_log(context,"play_bgm_m_with_fade_in_with_alarm_sound() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        bgmPlayer1.setAudioStreamType(AudioManager.STREAM_ALARM);
        if (url != null) {
            context.getResources().getAssets();
            try {
                String sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString() + "/" + url;
                l_log("play_bgm_m_with_fade_in_with_alarm_sound() sound_url=" + sound_url);
                bgmPlayer1.setDataSource(sound_url);

                if (seek == -1) {
                    bgmPlayer1.setLooping(true);
                } else {
                    bgmPlayer1.setLooping(false);
                }
                bgmPlayer1.setVolume(0, 0);
            } catch (Exception e) {
                log_stack_trace(context,"play_bgm_m_with_fade_in_with_alarm_sound() read mp3 error ", e.getStackTrace());
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                try {
                    bgmPlayer1.setDataSource(context, alert);
                    bgmPlayer1.setLooping(true);
                    bgmPlayer1.setVolume(0, 0);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            try {
                bgmPlayer1.setDataSource(context, alert);
                bgmPlayer1.setLooping(true);
                bgmPlayer1.setVolume(0, 0);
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

        l_log("play_bgm_m_with_fade_in_with_alarm_sound() step 1");
        if (bgmPlayer1 != null) {
            l_log("play_bgm_m_with_fade_in_with_alarm_sound() step 2");

            bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    l_log("play_bgm_m_with_fade_in_with_alarm_sound::onPrepared()");
                    l_log("play_bgm_m_with_fade_in_with_alarm_sound::onPrepared() isLoadingBGM="+isLoadingBGM);
                    // This uses the same cancellation rule as the other play methods.
                    if (isLoadingBGM) {
                        isLoadingBGM = false;
                        isLoadingCompleteBGM = true;

                        if (bgmPlayer1 != null) {
                            bgmPlayer1.seekTo(seek);
                            bgmPlayer1.start();
                            file_log(context,"play_bgm_m_with_fade_in_with_alarm_sound() bgm play");
                            if (callback != null) {
                                callback.startBGM();
                            }
                        } else {
                            l_log("onPrepared() mp is null");
                        }

                        if (useV) {
                            vibrate_play(context);
                        }
                    } else {
                        stop_bgm();
                    }
                }
            });

            //--- Stop
            bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    l_log("play_bgm_m_with_fade_in_with_alarm_sound::onCompletion()");
                    bgmPlayer1.release();
                    bgmPlayer1 = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }
                    sendJavascript("soundBGMComplete();");
                }
            });

            // Returning true suppresses onCompletion after an error.
            bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    stop_bgm();
                    if (callback != null) {
                        callback.error();
                    }
                    return true;
                }
            });

            isLoadingCompleteBGM = false;
            // The flags are set after the listeners and before prepareAsync, so the prepared
            // callback always sees them.
            isLoadingBGM = true;

            l_log("play_bgm_m_with_fade_in_with_alarm_sound() step 3");

            bgmPlayer1.prepareAsync();
        }

        l_log("play_bgm_m_with_fade_in_with_alarm_sound() end");
    }

    // streamType 1 plays on the alarm stream, anything else on the music stream
    public static void play_voice_m_with_fade_in(final Context context, String url, final boolean useV, final int seek, int streamType, final AlarmUtilCallback callback) {
        file_log(context, "play_voice_m_with_fade_in() filename=" + url);

        if (bgmPlayer1 != null) {
            file_log(context,"play_voice_m_with_fade_in() bgmPlayer1.release()");
            bgmPlayer1.release();
            bgmPlayer1 = null;
        }
        bgmPlayer1 = new MediaPlayer();
        if (streamType == 1) {
            bgmPlayer1.setAudioStreamType(AudioManager.STREAM_ALARM);
        } else {
            bgmPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        if (url != null) {
            try {
                l_log("play_voice_m_with_fade_in() sound_url=" + url);
                // A failure here, including a bad path, falls back to the looping default alarm
                // tone at volume 0.
                bgmPlayer1.setDataSource(url);

                if (seek == -1) {
                    bgmPlayer1.setLooping(true);
                } else {
                    bgmPlayer1.setLooping(false);
                }
                bgmPlayer1.setVolume(0, 0);
            } catch (Exception e) {
                log_stack_trace(context,"play_voice_m_with_fade_in() read mp3 error ", e.getStackTrace());
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                try {
                    bgmPlayer1.setDataSource(context, alert);
                    bgmPlayer1.setLooping(true);
                    bgmPlayer1.setVolume(0, 0);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            try {
                bgmPlayer1.setDataSource(context, alert);
                bgmPlayer1.setLooping(true);
                bgmPlayer1.setVolume(0, 0);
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

        l_log("play_voice_m_with_fade_in() step 1");
        if (bgmPlayer1 != null) {
            l_log("play_voice_m_with_fade_in() step 2");

            bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    l_log("play_voice_m_with_fade_in::onPrepared()");
                    l_log("play_voice_m_with_fade_in::onPrepared() isLoadingBGM="+isLoadingBGM);
                    // Start only while still flagged as loading; otherwise the request counts as
                    // cancelled.
                    if (isLoadingBGM) {
                        isLoadingBGM = false;
                        isLoadingCompleteBGM = true;

                        if (bgmPlayer1 != null) {
                            bgmPlayer1.seekTo(seek);
                            bgmPlayer1.start();
                            file_log(context,"play_voice_m_with_fade_in() bgm play");
                            if (callback != null) {
                                callback.startBGM();
                            }
                        } else {
                            l_log("onPrepared() mp is null");
                        }

                        if (useV) {
                            vibrate_play(context);
                        }
                    } else {
                        stop_bgm();
                    }
                }
            });

            //--- Stop
            bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    l_log("play_voice_m_with_fade_in::onCompletion()");
                    bgmPlayer1.release();
                    bgmPlayer1 = null;
                    if (callback != null) {
                        callback.completeBGM();
                    }
                    sendJavascript("soundBGMComplete();");
                }
            });

            // Returning true suppresses onCompletion after an error.
            bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    stop_bgm();
                    if (callback != null) {
                        callback.error();
                    }
                    return true;
                }
            });

            isLoadingCompleteBGM = false;
            // The flags are set after the listeners and before prepareAsync, so the prepared
            // callback always sees them.
            isLoadingBGM = true;

            l_log("play_voice_m_with_fade_in() step 3");

            bgmPlayer1.prepareAsync();
        }

        l_log("play_voice_m_with_fade_in() end");
    }
}

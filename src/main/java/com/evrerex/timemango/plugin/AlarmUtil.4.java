package com.evrerex.timemango.plugin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import java.io.IOException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static audio helpers shared by the plugin. It holds one voice player (mediaPlayer) and two BGM
 * players (bgmPlayer, bgmPlayer1), and each start method releases the previous player of its kind
 * first.
 */
public class AlarmUtil {
  public static MediaPlayer mediaPlayer;
  public static AmazonPollyPresigningClient client;

  /**
   * Total number of plays per voice request. Each play_voice/play_voice_url call overwrites it.
   */
  public static int max_play_voice_count = 3;
  public static int play_voice_count;

  /**
   * isLoadingBGM is true while bgmPlayer1 prepares. isLoadingCompleteBGM turns true once a BGM
   * player is ready.
   */
  public static boolean isLoadingCompleteBGM = false;
  public static boolean isLoadingBGM = false;

  public static String vocie_url = null;

  public static Handler play_list_handler = null;
  public static Runnable playListRunnable = null;

  /**
   * Synthesizes message with the given voice and plays it c times, then reports OK to the
   * callback. Playback starts asynchronously in onPrepared.
   */
  public static void play_voice(final String voice_name, String message, int c, final boolean useV, final Context _context, final CallbackContext callbackContext) {
    file_log(_context, "play_voice() voice_name=" + voice_name + "message=" + message);

    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }

    // Without a Polly client nothing is played and no result is sent to the callback.
    if (client != null) {

      // c replaces the shared repeat limit, so the latest call decides how often any pending voice
      // repeats.
      max_play_voice_count = c;
      play_voice_count = 0;

      final SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
          new SynthesizeSpeechPresignRequest()
              // Set text to synthesize.
              .withText(message)
              // Set voice selected by the user.
              .withVoiceId(voice_name)
              // Set format to MP3.
              .withOutputFormat(OutputFormat.Mp3);

      // Get the presigned URL for synthesized speech audio stream.
      final URL presignedSynthesizeSpeechUrl =
          client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

      // Create a media player to play the synthesized audio stream.
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      try {
        // The presigned URL lets MediaPlayer stream the synthesized MP3 directly over HTTP.
        vocie_url = presignedSynthesizeSpeechUrl.toString();
        mediaPlayer.setDataSource(vocie_url);
      } catch (IOException e) {
        file_log(_context, "AlarmUtil::play_voice() error=" + e);
        log_stack_trace(_context, "AlarmUtil::play_voice()", e.getStackTrace());
      }
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          file_log(_context, "onPrepared()");

          mp.start();

          if (useV) {
            vibrate_play(_context);
          }
        }
      });

      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          l_log("onCompletion()");
          play_voice_count++;
          l_log("onCompletion() count=" + play_voice_count);
          // play_voice_count is incremented after each completed pass, so c is the total number of
          // plays. With c = 3 the voice plays three times with 2 s gaps, and c <= 1 plays it once.
          if (play_voice_count < max_play_voice_count) {
            /* 重複再生 */
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                mediaPlayer.start();
              }
            }, 2000);
          } else {
            mediaPlayer.release();
            mediaPlayer = null;

            if (callbackContext != null) {
              PluginResult pr = new PluginResult(PluginResult.Status.OK);
              // keepCallback leaves the Cordova callback open so later results can still reach the
              // same JavaScript callback.
              pr.setKeepCallback(true);
              callbackContext.sendPluginResult(pr);
            }

            if (useV) {
              vibrate_stop(_context);
            }
          }
        }
      });
      mediaPlayer.prepareAsync();
    }

    l_log("play_voice() end");
  }

  /**
   * Streams _url and plays it c times like play_voice, reporting OK after the last pass or ERROR
   * on failure.
   */
  public static void play_voice_url(String _url, int c, final boolean useV, final Context _context, final CallbackContext callbackContext) {
    file_log(_context, "play_voice_url() _url=" + _url);

    max_play_voice_count = c;
    play_voice_count = 0;

    vocie_url = _url;

    if (mediaPlayer != null) {
      // Stops a running stream before releasing it and reusing the shared field.
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
    }
    mediaPlayer = new MediaPlayer();
    // AudioAttributes are used from API 24 (N) on; older versions use the legacy stream type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      mediaPlayer.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build());
    } else {
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    try {
      mediaPlayer.setDataSource(vocie_url);
    } catch (IOException e) {
      file_log(_context, "Unable to set data source for the media player! " + e.getMessage());
      // Setup fails before prepareAsync(), so the error is reported here and no listener will ever
      // fire.
      PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
      pr.setKeepCallback(true);
      callbackContext.sendPluginResult(pr);
      return;
    }

    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        file_log(_context, "play_voice_url::onPrepared()");

        mediaPlayer.start();

        if (useV) {
          vibrate_play(_context);
        }
      }
    });

    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
          mediaPlayer.release();
          mediaPlayer = null;
        } catch (Exception ex) {
          file_log(_context, "AlarmUtil::play_voice_url() error=" + ex);
          log_stack_trace(_context, "play_voice_url()", ex.getStackTrace());
        }

        file_log(_context, "play_voice_url() error");

        if (callbackContext != null) {
          // This result omits setKeepCallback, so it is the last one this callback context
          // receives.
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
      }
    });

    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        l_log("onCompletion()");
        play_voice_count++;
        l_log("onCompletion() count=" + play_voice_count);
        // Same repeat rule as play_voice: with c = 3 the voice plays three times with 2 s gaps
        // before the player is released.
        if (play_voice_count < max_play_voice_count) {
          /* 重複再生 */
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              mediaPlayer.start();
            }
          }, 2000);
        } else {
          mediaPlayer.release();
          mediaPlayer = null;

          if (callbackContext != null) {
            PluginResult pr = new PluginResult(PluginResult.Status.OK);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
          }

          if (useV) {
            vibrate_stop(_context);
          }
        }
      }
    });

    mediaPlayer.prepareAsync();

    l_log("play_voice_url() end");
  }

  /**
   * Stops the voice and any queued play-list step. The player is released without stop().
   */
  public static void stop_voice() {
    l_log("stop_voice() start");

    // Prevents a pending completion callback from repeating the voice
    play_voice_count = max_play_voice_count;

    // Cancels a pending play-list step so it cannot start after the stop.
    if (play_list_handler != null && playListRunnable != null) {
      play_list_handler.removeCallbacks(playListRunnable);
    }

    if (mediaPlayer != null) {
      l_log("stop_voice() step 1");
      mediaPlayer.release();
      mediaPlayer = null;
    }
    l_log("stop_voice() step 2");

    l_log("stop_voice() end");
  }

  public static MediaPlayer bgmPlayer;
  /**
   * Plays fileName once from the app's Documents/voice directory. It sends state 0 with the length
   * when ready and state 1 when finished.
   */
  public static void just_play_bgm(final Context context, String fileName, final CallbackContext callbackContext) {
    if (bgmPlayer != null) {
      bgmPlayer.release();
      bgmPlayer = null;
    }

    String sound_url = "";
    // With a null fileName, bgmPlayer stays null after the release above, so nothing plays and the
    // callback gets no result.
    if (fileName != null) {
      try {
        sound_url = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString() + "/" + fileName;
        file_log(context, "just_play_bgm() sound_url=" + sound_url);

        bgmPlayer = new MediaPlayer();
        bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        bgmPlayer.setDataSource(sound_url);
        bgmPlayer.setLooping(false);
      } catch (Exception e) {
        file_log(context, "just_play_bgm() error filename=" + fileName);
        log_stack_trace(context, "TimeMango::readSetting()", e.getStackTrace());
        return;
      }
    }

    if (bgmPlayer != null) {
      isLoadingCompleteBGM = false;
      bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          l_log("just_play_bgm::onPrepared()");

          isLoadingCompleteBGM = true;

          if (callbackContext != null) {
            try {
              // Duration is in milliseconds plus 1, so 5000 ms is reported as 5001. MediaPlayer
              // returns -1 when the duration is unknown, which is reported as 0.
              int length = (bgmPlayer.getDuration() + 1 );
              JSONObject json = new JSONObject();
              // state 0 reports that the file is prepared and about to start; state 1 is sent on
              // completion.
              json.put("state", 0);
              json.put("length", length);
              PluginResult pr = new PluginResult(PluginResult.Status.OK, json);
              pr.setKeepCallback(true);
              callbackContext.sendPluginResult(pr);
            } catch (JSONException e) {
              file_log(context, "just_play_bgm::play_voice_url() error=" + e);
              log_stack_trace(context, "just_play_bgm::onPrepared()", e.getStackTrace());
            }
          }

          // Rewinds to the start before playing. just_play_alarm_bgm starts without seeking.
          bgmPlayer.seekTo(0);
          bgmPlayer.start();
        }
      });

      bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          l_log("just_play_bgm::onCompletion()");

          if (callbackContext != null) {
            try {
              JSONObject json = new JSONObject();
              json.put("state", 1);
              PluginResult pr = new PluginResult(PluginResult.Status.OK, json);
              pr.setKeepCallback(true);
              callbackContext.sendPluginResult(pr);
            } catch (JSONException e) {
              file_log(context, "just_play_bgm::onCompletion() error=" + e);
              log_stack_trace(context, "bgmPlayer::onCompletion()", e.getStackTrace());
            }
          }

          // Released after the completion result is sent. The alarm variant releases before
          // sending.
          bgmPlayer.release();
          bgmPlayer = null;
        }
      });

      bgmPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          bgmPlayer.release();
          bgmPlayer = null;
          file_log(context, "just_play_bgm() error what=" + what + ",extra=" + extra);

          if (callbackContext != null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
          }

          return true;
        }
      });

      bgmPlayer.prepareAsync();
    }
  }

  /**
   * Like just_play_bgm, but reads from Alarms/TimeMango and starts from the current position
   * without seeking.
   */
  public static void just_play_alarm_bgm(final Context context, String fileName, final CallbackContext callbackContext) {
    if (bgmPlayer != null) {
      bgmPlayer.release();
      bgmPlayer = null;
    }

    String sound_url = "";
    if (fileName != null) {
      try {
        sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango").toString() + "/" + fileName;
        l_log("just_play_alarm_bgm() sound_url=" + sound_url);

        bgmPlayer = new MediaPlayer();
        bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        bgmPlayer.setDataSource(sound_url);
        bgmPlayer.setLooping(false);
      } catch (IOException e) {
        file_log(context, "just_play_alarm_bgm::onCompletion() error=" + e);
        log_stack_trace(context, "AlarmUtil::just_play_alarm_bgm()", e.getStackTrace());
        return;
      }
    }

    if (bgmPlayer != null) {
      bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          l_log("onPrepared()");

          isLoadingCompleteBGM = true;
          if (callbackContext != null) {
            try {
              int length = (bgmPlayer.getDuration() + 1 );
              JSONObject json = new JSONObject();
              json.put("state", 0);
              json.put("length", length);
              PluginResult pr = new PluginResult(PluginResult.Status.OK, json);
              pr.setKeepCallback(true);
              callbackContext.sendPluginResult(pr);
            } catch (JSONException e) {
              file_log(context, "AlarmUtil::just_play_alarm_bgm() error=" + e);
              log_stack_trace(context, "AlarmUtil::just_play_alarm_bgm()", e.getStackTrace());
            }
          }
          bgmPlayer.start();
        }
      });

      bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          l_log("onCompletion()");

          bgmPlayer.release();
          bgmPlayer = null;

          if (callbackContext != null) {
            try {
              JSONObject json = new JSONObject();
              json.put("state", 1);
              PluginResult pr = new PluginResult(PluginResult.Status.OK, json);
              pr.setKeepCallback(true);
              callbackContext.sendPluginResult(pr);
            } catch (JSONException e) {
              file_log(context, "AlarmUtil::just_play_alarm_bgm() error=" + e);
              log_stack_trace(context, "TimeMango::just_play_alarm_bgm()", e.getStackTrace());
            }
          }
        }
      });

      // Cleared just before prepareAsync() so it only turns true from this player's onPrepared.
      isLoadingCompleteBGM = false;
      bgmPlayer.prepareAsync();
    }
  }

  /**
   * Pause, resume and bgm_state act only on bgmPlayer, not bgmPlayer1.
   */
  public static void pause_bgm() {
    l_log("pause_bgm() start");

    if (bgmPlayer != null) {
      l_log("pause_bgm() isPlaying=" + bgmPlayer.isPlaying());

      if (bgmPlayer.isPlaying()) {
        bgmPlayer.pause();
      }
    }
  }

  public static void resume_bgm() {
    l_log("resume_bgm() start");

    if (bgmPlayer != null) {
      l_log("resume_bgm() isPlaying=" + bgmPlayer.isPlaying());

      if (!bgmPlayer.isPlaying()) {
        bgmPlayer.start();
      }
    }
  }

  public static boolean bgm_state() {
    if (bgmPlayer != null && bgmPlayer.isPlaying()) {
      return true;
    }
    return false;
  }

  public static MediaPlayer bgmPlayer1;
  /**
   * Plays fileName from Alarms/bgm on bgmPlayer1, starting at seek. seek == -1 loops endlessly. If
   * fileName is null or unreadable, the default alarm ringtone is played instead.
   */
  public static void play_bgm_m(final Context context, String fileName, final boolean useV, final int seek, final AlarmUtilCallback callback) {
    file_log(context, "play_bgm_m() filename=" + fileName);

    if (bgmPlayer1 != null) {
      file_log(context, "play_bgm_m() bgmPlayer1.release()");
      bgmPlayer1.release();
      bgmPlayer1 = null;
    }

    // bgmPlayer1 is always created here, so the null check below only matters if a callback has
    // already cleared it.
    bgmPlayer1 = new MediaPlayer();
    bgmPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);

    String sound_url = "";
    if (fileName != null) {
      context.getResources().getAssets();
      try {
        sound_url = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm").toString() + "/" + fileName;
        l_log("play_bgm_m() sound_url=" + sound_url);
        bgmPlayer1.setDataSource(sound_url);
        // seek == -1 means endless playback
        if (seek == -1) {
          bgmPlayer1.setLooping(true);
        } else {
          bgmPlayer1.setLooping(false);
        }
      } catch (Exception e) {
        // If the file cannot be opened, the default alarm ringtone is used and always loops,
        // whatever seek was passed.
        log_stack_trace(context, "play_bgm_m() read mp3 error ", e.getStackTrace());
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        try {
          bgmPlayer1.setDataSource(context, defaultSoundUri);
          bgmPlayer1.setLooping(true);
        } catch (IllegalArgumentException e1) {  e1.printStackTrace();
        } catch (SecurityException e1) {  e1.printStackTrace();
        } catch (IllegalStateException e1) {  e1.printStackTrace();
        } catch (IOException e1) {  e1.printStackTrace();
        }
      }
    } else {
      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      try {
        bgmPlayer1.setDataSource(context, defaultSoundUri);
        bgmPlayer1.setLooping(true);
      } catch (IllegalArgumentException e1) {  e1.printStackTrace();
      } catch (SecurityException e1) {  e1.printStackTrace();
      } catch (IllegalStateException e1) {  e1.printStackTrace();
      } catch (IOException e1) {  e1.printStackTrace();
      }
    }
    l_log("play_bgm_m() step 1");

    if (bgmPlayer1 != null) {
      l_log("play_bgm_m() step 2");
      bgmPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          l_log("play_bgm_m::onPrepared()");
          l_log("play_bgm_m::onPrepared() isLoadingBGM=" + isLoadingBGM);
          // isLoadingBGM is set just before prepareAsync(), so if something clears it while
          // preparing, this callback calls stop_bgm() instead of starting playback.
          if (isLoadingBGM) {
            isLoadingBGM = false;
            isLoadingCompleteBGM = true;
            if (bgmPlayer1 != null) {
              bgmPlayer1.seekTo(seek);
              bgmPlayer1.start();
              if (callback != null) {
                callback.startBGM();
              }
              file_log(context, "play_bgm_m::onPrepared() bgm play");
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

      bgmPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          l_log("play_bgm_m::onCompletion()");

          bgmPlayer1.release();
          bgmPlayer1 = null;

          if (callback != null) {
            callback.completeBGM();
          }

          // Notifies the page through a script call in addition to the native callback.
          sendJavascript("soundBGMComplete();");
        }
      });

      bgmPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          stop_bgm();

          if (callback != null) {
            callback.error();
          }

          return true;
        }
      });

      // Both flags are set before prepareAsync() so onPrepared sees the loading state.
      // isLoadingCompleteBGM becomes true only once the player is ready.
      isLoadingCompleteBGM = false;
      isLoadingBGM = true;

      l_log("play_bgm_m() step 3");
      bgmPlayer1.prepareAsync();
    }
    l_log("play_bgm_m() end");
  }

}

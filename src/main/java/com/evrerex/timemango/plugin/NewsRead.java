/*
 * Fetches a list of news items from the app server, keeps it in static fields, and plays each
 * item's audio in turn through one shared MediaPlayer. _getNews posts the language, nation and
 * topic, and setNewsList saves the JSON reply under the "running_news" setting before filling
 * news_list, max_news and sound_index; read_play rebuilds that state from the setting and queues
 * S3 downloads of the audio files. Signed-URL playback asks the server for a URL for the item at
 * sound_index, streams it with play_sound_url, and on completion moves to the next index until the
 * last item. The state is shared by callers, the worker threads started here and MediaPlayer
 * callbacks, and playback needs a loaded list first. Results go out through newsCallBack and
 * JavaScript calls sent through AlarmUtil.
 */
package com.evrerex.timemango.plugin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsRead {
    /**
     * Local audio file paths in list order, filled only by read_play and read by index in
     * play_sound_list; each load clears it first.
     */
    public static ArrayList<String> alarm_sound_list = new ArrayList();
    /**
     * Index into news_list of the current item, moved by playWithIndex, nextNews, prevNews,
     * resume_sound and the completion callback in _start_play_sound_signed_url.
     */
    public static int sound_index = 0;
    /**
     * True once a list has been parsed; playWithIndex returns early while it is false, and
     * _getNews and read_play clear it before reloading.
     */
    public static boolean bNewsRead = false;

    public static String NewsTopic;
    /**
     * Optional listener; every call on it is guarded by a null check, so leaving it null only
     * silences notifications.
     */
    public static NewsCallback newsCallBack;
    
    /**
     * Holds the delayed step to the next local file; pause_sound and stop_sound_list remove its
     * pending callbacks and drop it, so no queued step runs after stopping.
     */
    public static Handler play_list_handler = null; // handler
    public static Runnable playListRunnable = null;
    /**
     * The single active player; each play routine releases the old instance before building a new
     * one, and callbacks null it after release, so null means nothing is loaded.
     */
    public static MediaPlayer list_Player; // media player
    /**
     * Set when playback starts and cleared by pause, stop and the end of the list; the delayed
     * runnable in play_sound_list checks it before advancing.
     */
    public static boolean isPlay = false;
    /**
     * Number of entries in news_list, used as the upper bound for nextNews, resume_sound and
     * auto-advance.
     */
    public static int max_news = 0;
    public static int download_count = 0;
    public static Timer time_timer;
    public static TimerTask tt;

    /**
     * Array of news objects; entries are read for "title" and "sound_url", and in read_play also
     * "idNewsData".
     */
    public static JSONArray news_list;

    /**
     * Reads the body line by line and joins the lines with no separator, because readLine strips
     * line breaks; a body "a\nb" comes back as "ab". Returns null for any status other than 200 or
     * on an IOException, which is logged.
     */
    public static String httpGetRequest(Context context, String str_url) {
        String ret_msg = null;
        URL url = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(str_url);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");

            // Get the response
            int resCode = conn.getResponseCode();
            AlarmUtil.l_log("AlarmUtil::httpGetRequest() resCode="+resCode);
            // Returning here still runs the finally block, so the connection is disconnected on
            // this path too.
            if( resCode != 200 ) return null;

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            ret_msg = sb.toString();
            rd.close();
        } catch (IOException e) {
            AlarmUtil.log_stack_trace(context, "NewsRead::httpGetRequest()", e.getStackTrace());
        } finally {
            if( conn != null ) conn.disconnect();
        }

        return ret_msg;
    }
    
    /**
     * Writes an empty string over the saved list, marks no list loaded, stops and releases the
     * player and cancels pending steps, then tells the page through clearReadNews().
     */
    public static void clearNews(Context context) {
        AlarmUtil.l_log("NewsRead::clearNews() ");
        AlarmUtil.writeSetting(context, "", "running_news");
        bNewsRead = false;
        stop_sound_list();
        AlarmUtil.sendJavascript("clearReadNews();");
    }

    /**
     * Runs _getNews on a new thread so the network request stays off the caller's thread;
     * newsCallBack is therefore called from that worker thread.
     */
    public static void getNews(final Context context, final String topic) {
        new Thread(new Runnable() {
            public void run() {
                _getNews(context, topic);
            }
        }).start();
    }

    public static void _getNews(Context context, String topic) {
        // Cleared before the request so playWithIndex ignores requests while the new list is
        // loading.
        bNewsRead = false;

        String str_url = AlarmUtil.getServerAddress(context);
        str_url += "CGetNews/run";
        NewsTopic = topic;

        AlarmUtil.l_log("_getNews() str_url="+str_url);
        String lang_str = AlarmUtil.readSetting(context, "language");
        // With three or more parts the first two form the language and the third the nation, as
        // "zh_Hant_TW" gives "zh_Hant" and "TW"; with two parts, "ko_KR" gives "ko" and "KR". The
        // else branch needs at least one underscore in the setting to find a nation.
        String[] splits = lang_str.split("_");
        String language = "";
        String nation = "";
        if( splits.length > 2 ) {
            language = splits[0] + "_" + splits[1];
            nation   = splits[2];
        }
        else {
            language = splits[0];
            nation   = splits[1];
        }
        String server_version = AlarmUtil.getServerVersion(context);
        AlarmUtil.l_log("_getNews() server_version"+ server_version);

        String urlParameters = "";

        urlParameters += "server_ver="+server_version;
        urlParameters += "&idPlayerData=" + AlarmUtil.getPlayerData(context);
        urlParameters += "&nat="+nation;
        urlParameters += "&lang="+language;
        urlParameters += "&topic="+topic;
        String result = AlarmUtil.httpPostRequest(context, str_url, urlParameters);
        // A null reply means the POST failed and is reported through onError; any other body goes
        // to setNewsList, which decides between onLoaded and onError.
        if( result != null ) {
            setNewsList(context, result);
        }
        else {
            if( newsCallBack != null ) newsCallBack.onError();
        }
    }

    /**
     * Stores the raw reply before parsing, so read_play can rebuild the list later even if parsing
     * here fails. A "list" array sets news_list and max_news, resets sound_index to 0, marks the
     * list loaded and calls onLoaded(0); a missing "list" or malformed JSON calls onError.
     */
    public static void setNewsList(Context context, String result) {
        AlarmUtil.l_log("setNewsList() result="+result);
        AlarmUtil.writeSetting(context, result,"running_news");
        // The local path list is emptied but not refilled here; only read_play adds paths.
        alarm_sound_list.clear();
        try {
            JSONObject obj = new JSONObject(result);
            if( obj.has("list") ) {
                news_list = (JSONArray)obj.get("list");
                max_news = news_list.length();
                sound_index = 0;
                bNewsRead = true;
                if( newsCallBack != null ) newsCallBack.onLoaded(0);
            }
            else {
                if( newsCallBack != null ) newsCallBack.onError();
            }
        } catch (JSONException e) {
            if( newsCallBack != null ) newsCallBack.onError();
            AlarmUtil.file_log(context, "setNewsList() error="+e);
            AlarmUtil.log_stack_trace(context, "NewsRead::setNewsList()", e.getStackTrace());
        }
    }

    /**
     * Returns "" when the entry or its "title" is missing, since JSONArray.get and getString throw
     * JSONException for an index out of range or a missing key and the catch is empty.
     */
    public static String getNewsTitle(int index) {
        String title = "";
        try {
            JSONObject obj = (JSONObject)news_list.get(index);
            title = obj.getString("title");
        } catch (JSONException e) {}
        return title;
    }

    /**
     * Queues an asynchronous S3 download of key into file_url using Cognito credentials from the
     * given identity pool and returns at once; nothing happens when file_url is null. Completion
     * shows up only through the listener, which increments download_count and reports it with
     * max_news.
     */
    public static void downloadTemp(final Context context, String key, String identityPoolName, final String file_url) {
        if( file_url != null ) {
            AlarmUtil.l_log("downloadTemp() file_url="+file_url);
            AlarmUtil.l_log("downloadTemp() key="+key);
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    identityPoolName,
                    Regions.AP_NORTHEAST_2
            );

            TransferUtility transferUtility = TransferUtility.builder()
                    .context(context)
                    .defaultBucket("timemangovoice")
                    .s3Client(new AmazonS3Client(credentialsProvider))
                    .build();

            TransferObserver observer = transferUtility.download(
                    key,     /* 다운로드할 s3 에 저장된 파일 경로 */
                    new File(file_url) /* 로컬 단말기에 저장될 경로 */
            );
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    AlarmUtil.l_log("onStateChanged() state="+state);
                    // Only COMPLETED counts toward download_count; every other state is just
                    // logged.
                    if (TransferState.COMPLETED == state) {
                        download_count++;
                        if( newsCallBack != null ) newsCallBack.onDownComplete(download_count, max_news);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Used only for the log line: 512 of 2048 bytes gives 25.0, cast down to 25.
                    float percentDonef = ((float) bytesCurrent / (float) bytesTotal) * 100;
                    int percentDone = (int)percentDonef;

                    AlarmUtil.l_log("ID:" + id + "   bytesCurrent: " + bytesCurrent + "   bytesTotal: " + bytesTotal + " " + percentDone + "%");
                }

                @Override
                public void onError(int id, Exception ex) {
                    AlarmUtil.l_log("onError() id: "+id+",msg="+ex.getLocalizedMessage());
                }

            });
            // These values are read right after the download is queued, not after it finishes.
            AlarmUtil.l_log("Bytes Transferrred: " + observer.getBytesTransferred());
            AlarmUtil.l_log("Bytes Total: " + observer.getBytesTotal());

        }
    }

    /**
     * Ignored until a list is loaded or when the index is outside news_list. Plays the item
     * through its signed URL, as play_news and resumeReadNews do.
     */
    public static void playWithIndex(final Context context, final int index) {
        if( !bNewsRead ) return;
        if( index <= -1 || index >= news_list.length() ) return;
        sound_index = index;
        // Read here only for the log line; _start_play_sound_signed_url reads the stream setting
        // again itself.
        final int alarm_speaker = AlarmUtil.getAlarmSound(context);
        // Stopping first releases any current player and cancels queued steps before the chosen
        // item starts.
        stop_sound_list();
        isPlay = true;

        AlarmUtil.l_log("NewsRead::playWithIndex() alarm_speaker= "+alarm_speaker);
        start_play_sound_signed_url(context);
    }


    /**
     * Pauses without releasing, so resume_sound can continue the same player with start(); any
     * queued next-file step is dropped and isPlay cleared.
     */
    public static void pause_sound() {
        AlarmUtil.l_log("NewsRead::pause_sound()");
        if( list_Player != null ) list_Player.pause();

        isPlay = false;
        if( play_list_handler != null ) {
            play_list_handler.removeCallbacksAndMessages(null);
            play_list_handler = null;
        }
    }

    /**
     * A paused player continues where it stopped; with no player the item at sound_index is
     * fetched again, wrapping to the first when it is at or past the last, as max_news 5 and
     * sound_index 4 restarts at 0.
     */
    public static void resume_sound(Context context) {

        if( list_Player != null ) list_Player.start();
        else {
            if( sound_index >= (max_news-1) ) sound_index = 0;
            start_play_sound_signed_url(context);
        }
    }


    /**
     * Rebuilds the list from the saved JSON, which needs "list" and "cognito" keys, queues a
     * download for each item whose cache file is absent and records each path in alarm_sound_list
     * in list order. index is only passed on to onLoaded. Any JSONException, including a missing
     * key, is logged and leaves bNewsRead false.
     */
    public static void read_play(Context context, final int index) {

        try {
            bNewsRead = false;

            String result = AlarmUtil.readSetting(context,"running_news");
            alarm_sound_list.clear();
            JSONObject obj = new JSONObject(result);
            // The static news_list and max_news are replaced by the list rebuilt from the saved
            // setting.
            news_list = (JSONArray)obj.get("list");
            max_news = news_list.length();
            JSONObject cognito = (JSONObject)obj.get("cognito");

            if( news_list != null ) {
                // The "download" value is the identity pool name passed to downloadTemp for every
                // item.
                String download = cognito.getString("download");
                for (int i = 0; i < news_list.length(); i++) {
                    JSONObject news_obj = (JSONObject) news_list.get(i);
                    int idNews = news_obj.getInt("idNewsData");
                    String sound_url = news_obj.getString("sound_url");
                    if (sound_url != null) {
                        // An idNewsData of 42 gives "<external cache dir>/news_42.mp3", so each
                        // item keeps one file across loads.
                        String file_url = context.getExternalCacheDir() + "/news_"+String.valueOf(idNews)+".mp3";
                        if( !checkTempFile(file_url) ) {
                            downloadTemp(context, sound_url, download, file_url);
                        }
                        // The path is recorded even when its download was only just queued, so a
                        // listed file may not be complete yet.
                        alarm_sound_list.add(file_url);
                    }
                }
                bNewsRead = true;
                if( newsCallBack != null ) newsCallBack.onLoaded(index);
            }
        } catch (JSONException e) {
            AlarmUtil.file_log(context, "NewsRead::read_play() error="+e);
            AlarmUtil.log_stack_trace(context, "NewsRead::read_play()", e.getStackTrace());
        }
    }

    /**
     * Checks existence only; any existing file counts, whatever its size.
     */
    public static boolean checkTempFile(String file_url) {
        AlarmUtil.l_log("checkTempFile() file_url="+file_url);
        File file = new File(file_url);
        if( file.exists() ) return true;
        else return false;
    }

    /**
     * Stops only a playing player, always releases and nulls it, then clears isPlay and queued
     * steps; with no player it just clears the flags and handler.
     */
    public static void stop_sound_list() {
        if(list_Player != null) {
            if(list_Player.isPlaying()) list_Player.stop();
            list_Player.release();
            list_Player = null;
        }
        isPlay = false;

        if( play_list_handler != null ) {
            play_list_handler.removeCallbacksAndMessages(null);
            play_list_handler = null;
        }
    }

    /**
     * Notifies the page and listener that reading has started, then plays the item at sound_index
     * through its signed URL.
     */
    public static void start_play_sound(final Context context, int index, AlarmUtilCallback callback) {
        AlarmUtil.sendJavascript("onStartReadNews();");
        isPlay = true;

        if( newsCallBack != null ) newsCallBack.onStartNews();

        // temp가 아닌 signed url을 사용한 재생
        start_play_sound_signed_url(context);
    }

    /**
     * Plays alarm_sound_list[index] from local storage and chains to the following files; returns
     * early for an empty list or an index outside it, and on a failed open the error is logged and
     * nothing plays.
     */
    public static void play_sound_list(final Context context, final int index, final int alarm_speaker, final AlarmUtilCallback callback) {
        AlarmUtil.l_log("play_sound_list() start index="+index);
        String filename = null;
        int size = alarm_sound_list.size();
        if( ! (size > 0 && index >= 0 && index < size) ) return;
        filename = alarm_sound_list.get(index);

        AlarmUtil.file_log(context, "play_sound_list() filename="+filename);

        if(list_Player != null) {
            if(list_Player.isPlaying()) list_Player.stop();
            list_Player.release();
            list_Player = null;
        }
        if(filename != null)
        {
            list_Player = new MediaPlayer();
            // A value of 1 routes audio to the alarm stream so it follows alarm volume; any other
            // value uses the media stream.
            if( alarm_speaker == 1 )
                list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
            else
                list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try	{
                File file = new File(filename);
                FileInputStream input_file = new FileInputStream(file);
                list_Player.setDataSource(input_file.getFD());
                input_file.close();
                list_Player.setLooping(false);
            } catch (Exception e) {
                AlarmUtil.l_log("NewsRead::play_sound_list() error="+e);
                AlarmUtil.log_stack_trace(context, "NewsRead::play_sound_list()", e.getStackTrace());
                return;
            }

        }//if
        AlarmUtil.l_log("play_sound_list() step 1");

        if(list_Player != null) {
            list_Player.setOnPreparedListener(
                    new MediaPlayer.OnPreparedListener() {

                        // Reports the index and its title before starting; the null check covers a
                        // player released between prepare and this callback.
                        public void onPrepared(MediaPlayer mp) {
                            AlarmUtil.sendJavascript("onStateReadNews("+index+");");
                            if( newsCallBack != null ) {
                                String news_title = getNewsTitle(index);
                                newsCallBack.onReadNews(index, news_title);
                            }
                            if( list_Player != null ) list_Player.start();
                            else {AlarmUtil.file_log(context, "NewsRead::play_sound_list() onPrepared() mp is null"); }
                            AlarmUtil.file_log(context, "NewsRead::play_sound_list() onPrepared() end");
                        }

                    }
            );
            list_Player.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {

                        // Releases the finished player, then either schedules the next index after
                        // 2000 ms or reports the end to the page, callback and listener. With 3
                        // files, finishing index 1 gives 3 > 2 and schedules index 2; finishing
                        // index 2 gives 3 > 3, false, so the list ends.
                        public void onCompletion(MediaPlayer mp) {
                            AlarmUtil.file_log(context, "NewsRead::play_sound_list() onCompletion() start");
                            list_Player.release();
                            list_Player = null;
                            int size = alarm_sound_list.size();
                            AlarmUtil.file_log(context, "NewsRead::play_sound_list() onCompletion() size<index["+size+"<"+index+"]");
                            if( size > (index+1) ) {
                                // The Handler binds to the looper of the thread running this
                                // callback, and storing it lets pause_sound and stop_sound_list
                                // cancel the delayed step.
                                play_list_handler = new Handler();
                                playListRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // isPlay is checked when the delay ends, so a pause or
                                        // stop during the 2000 ms gap keeps the next file from
                                        // starting.
                                        if (isPlay) play_sound_list(context, index + 1, alarm_speaker, callback);
                                    }
                                };

                                play_list_handler.postDelayed(playListRunnable, 2000);
                            }
                            else {
                                AlarmUtil.file_log(context, "NewsRead::play_sound_list() onCompletion() end");
                                AlarmUtil.sendJavascript("onEndReadNews();");
                                if( callback != null ) callback.completePlayList();
                                if( newsCallBack != null ) newsCallBack.onEndNews();
                            }
                        }

                    }
            );
            // Returns at once; playback begins only when onPrepared runs.
            list_Player.prepareAsync();
        }//if
    }

    /**
     * Takes a bare JSON array rather than the server's object with "list", sets news_list and
     * max_news and marks the list loaded; it does not save the setting, reset sound_index or call
     * onLoaded. Malformed JSON calls onError.
     */
    public static void play_with_NewsList(Context context, String news_list_json) {
        AlarmUtil.l_log("setNewsList() result="+news_list_json);
        alarm_sound_list.clear();
        try {
            news_list = new JSONArray(news_list_json);
            if( news_list != null ) {
                max_news = news_list.length();
                bNewsRead = true;
                AlarmUtil.l_log("setNewsList() NewsRead.max_news="+max_news);
            }

        } catch (JSONException e) {
            if( newsCallBack != null ) newsCallBack.onError();
            AlarmUtil.file_log(context, "setNewsList() error="+e);
            AlarmUtil.log_stack_trace(context, "NewsRead::setNewsList()", e.getStackTrace());
        }
    }

    /**
     * Posts the S3 key to the server's CPreSignedURL endpoint and returns the reply's "url"; a
     * failed request, non-JSON reply or missing "url" gives null.
     */
    public static String getSignedUrl(Context context, String key) {
        String str_url = AlarmUtil.getServerAddress(context);
        str_url += "CPreSignedURL/run";

        AlarmUtil.l_log("getSignedUrl() str_url="+str_url);

        String server_version = AlarmUtil.getServerVersion(context);
        AlarmUtil.l_log("getSignedUrl() server_version"+ server_version);

        String urlParameters = "";

        urlParameters += "server_ver="+server_version;
        urlParameters += "&key="+key;

        AlarmUtil.l_log("getSignedUrl() urlParameters="+urlParameters);

        String result = AlarmUtil.httpPostRequest(context, str_url, urlParameters);
        AlarmUtil.l_log("getSignedUrl() result="+result);
        if( result != null ) {
            try {
                JSONObject obj = new JSONObject(result);
                String url = obj.getString("url");
                return url;
            } catch (JSONException e) {
                AlarmUtil.file_log(context, "setNewsList() error="+e);
                AlarmUtil.log_stack_trace(context, "NewsRead::setNewsList()", e.getStackTrace());
            }
        }
        return null;
    }

    /**
     * Advances only if another item follows, as max_news 3 with sound_index 2 does nothing; each
     * call starts a new worker thread, and play_sound_url releases any current player first.
     */
    public static void nextNews(Context context) {
        if( (sound_index+1) < max_news ) {
            sound_index++;

            start_play_sound_signed_url(context);
        }
    }

    /**
     * Stops at the first item; at index 0 the call does nothing.
     */
    public static void prevNews(Context context) {
        if( sound_index > 0 ) {
            sound_index--;

            start_play_sound_signed_url(context);
        }
    }


    /**
     * Runs on a new thread because getSignedUrl makes a blocking network request, which Android
     * does not allow on the main thread.
     */
    public static void start_play_sound_signed_url(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                _start_play_sound_signed_url(context);
            }
        }).start();
    }

    /**
     * Reads the item at sound_index, resolves its signed URL and plays it. startBGM reports the
     * index and title once playback begins; completeBGM, which play_sound_url also calls on player
     * errors, advances to the next index or, after the last, clears isPlay and sends
     * onEndReadNews(). With max_news 3, items 0, 1 and 2 play in turn and then the end is sent.
     */
    public static void _start_play_sound_signed_url(final Context context) {
        try {
            isPlay = true;

            AlarmUtil.l_log("start_play_sound_signed_url() NewsRead.sound_index="+NewsRead.sound_index);
            JSONObject news_obj = (JSONObject) news_list.get(NewsRead.sound_index);
            String sound_url = news_obj.getString("sound_url");
            // Kept final so startBGM can report it after the asynchronous prepare finishes.
            final String title = news_obj.getString("title");
            AlarmUtil.l_log("start_play_sound_signed_url() sound_url="+sound_url);
            String filename = getSignedUrl(context, sound_url);
            play_sound_url(context, filename, AlarmUtil.getAlarmSound(context), new AlarmUtilCallback() {
                @Override
                public void completeBGM() {
                    AlarmUtil.file_log(context, "NewsRead::start_play_sound_signed_url() onCompletion() size<index["+NewsRead.max_news+"<"+NewsRead.sound_index+"]");
                    if( NewsRead.max_news > (NewsRead.sound_index+1) ) {
                        NewsRead.sound_index++;
                        start_play_sound_signed_url(context);
                    }
                    else {
                        isPlay = false;
                        AlarmUtil.file_log(context, "NewsRead::start_play_sound_signed_url() onCompletion() end");
                        AlarmUtil.sendJavascript("onEndReadNews();");
                    }
                }

                @Override
                public void completePlayList() {

                }

                @Override
                public void error() {}

                @Override
                public void startBGM() {
                    if( newsCallBack != null ) newsCallBack.onReadNews(NewsRead.sound_index, title);
                    AlarmUtil.sendJavascript("onChangeReadNews("+NewsRead.sound_index+");");
                }
            });
        } catch (JSONException e) {
            AlarmUtil.file_log(context, "start_play_sound_signed_url() error="+e);
            AlarmUtil.log_stack_trace(context, "NewsRead::start_play_sound_signed_url()", e.getStackTrace());
        }
    }

    /**
     * Synchronized on the class, so worker threads from quick successive calls replace list_Player
     * one at a time. Completion and errors both release the player and call completeBGM, so an
     * item that fails to play moves on like one that finished.
     */
    public static synchronized void play_sound_url(final Context context, String filename, final int alarm_speaker, final AlarmUtilCallback callback) {

        if(list_Player != null) {
            if(list_Player.isPlaying()) list_Player.stop();
            list_Player.release();
            list_Player = null;
        }

        AlarmUtil.l_log("NewsRead::play_sound_url() url="+filename);
        list_Player = new MediaPlayer();
        if( alarm_speaker == 1 )
            list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
        else
            list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try	{
            // filename may be a remote URL or a local path; an invalid source throws, is logged,
            // and the method returns before any listener is set.
            list_Player.setDataSource(filename);
            list_Player.setLooping(false);
        } catch (Exception e) {
            AlarmUtil.l_log("NewsRead::play_sound_url() error="+e);
            AlarmUtil.log_stack_trace(context, "NewsRead::play_sound_url()", e.getStackTrace());
            return;
        }
        AlarmUtil.l_log("NewsRead::play_sound_url() step 1");

        if(list_Player != null) {
            list_Player.setOnPreparedListener(
                    new MediaPlayer.OnPreparedListener() {

                        public void onPrepared(MediaPlayer mp) {
                            // The check covers a player released between prepareAsync and this
                            // callback; startBGM is called only after start().
                            if( list_Player != null ) {
                                list_Player.start();
                                if( callback != null ) callback.startBGM();
                            }
                            else {
                                AlarmUtil.file_log(context, "NewsRead::play_sound_url() onPrepared() mp is null");
                            }
                            AlarmUtil.file_log(context, "NewsRead::play_sound_url() onPrepared() end");
                        }

                    }
            );
            list_Player.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {

                        public void onCompletion(MediaPlayer mp) {
                            AlarmUtil.file_log(context, "NewsRead::play_sound_url() onCompletion() start");

                            list_Player.release();
                            list_Player = null;
                            if( callback != null ) callback.completeBGM();
                        }

                    }
            );
            list_Player.setOnErrorListener(
                    new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            list_Player.release();
                            list_Player = null;
                            if( callback != null ) callback.completeBGM();
                            // Returning true marks the error handled, so MediaPlayer does not also
                            // call onCompletion, which would call completeBGM a second time.
                            return true;
                        }
                    }
            );
            list_Player.prepareAsync();
        }//if
    }
    
}

/*
 * Loads a stock report from the server, downloads each entry's audio file from S3 into the app's
 * external cache, and plays the files one after another with a shared MediaPlayer, waiting 2
 * seconds between items. The usual order is getStock, then setNewsList to fill the file list and
 * start the downloads, then start_play_sound or playWithIndex, which call play_sound_list. Each
 * completed item schedules the next one. All state is static and shared: the path list, the
 * bStockRead gate, the current player, the pending-next handler and the isPlay flag. Progress is
 * reported through newsCallBack and through JavaScript calls sent by AlarmUtil.sendJavascript.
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

public class CStockRead {
    /**
     * Local mp3 paths in playback order; play_sound_list looks up the title for the same index in
     * news_list.
     */
    public static ArrayList<String> alarm_sound_list = new ArrayList<>();
    public static int sound_index = 0;
    /**
     * True once a list has been built; playWithIndex refuses to play while it is false.
     */
    public static boolean bStockRead = false;
    public static Handler play_list_handler = null;
    public static Runnable playListRunnable = null;
    /**
     * Player position in milliseconds, saved by pause_sound.
     */
    public static int news_sound_length = 0;
    /**
     * Checked by the delayed next-item runnable; when it is false, the chain stops instead of
     * moving on.
     */
    public static boolean isPlay = false;
    public static Timer time_timer;
    public static TimerTask tt;
    public static NewsCallback newsCallBack = null;
    public static String NewsTopic = null;
    public static MediaPlayer list_Player = null;
    // STOCK RELATED.
    public static JSONArray news_list;
    /**
     * Entry count of the last loaded report, passed to onDownComplete as the total.
     */
    public static int max_news = 0;
    /**
     * Number of downloads that have reached COMPLETED since the last setNewsList.
     */
    public static int download_count = 0;

    /**
     * Returns the response body, or null on a non-200 status or an IOException. Lines are joined
     * without separators, so "a\nb" comes back as "ab".
     */
    public static String httpGetRequest(Context context, String addr){
        HttpURLConnection conn = null;
        try {
            URL url = new URL(addr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");
            int resCode = conn.getResponseCode();
            AlarmUtil.l_log("AlarmUtil::httpGetRequest() resCode="+resCode);
            if( resCode!= HttpURLConnection.HTTP_OK)
                return null;
            // The try-with-resources closes the reader, and the finally block always disconnects,
            // whether the method returns or fails.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String tmpStr = in.readLine();
                StringBuffer stringBuffer = new StringBuffer();
                while (null != tmpStr){
                    stringBuffer.append(tmpStr);
                    tmpStr = in.readLine();
                }
                return stringBuffer.toString();
            }
        } catch (IOException e) {
            AlarmUtil.log_stack_trace(context,"CStockRead::httpGetRequest()",e.getStackTrace());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static void clearNews(Context context){
        AlarmUtil.l_log("CStockRead::clearNews() ");
        // Clearing the flag stops playWithIndex until a new list is loaded.
        bStockRead = false;
        stop_sound_list();
    }

    public static void getStock(final Context context){
        // The network request blocks, so it runs on a new thread.
        new Thread(new Runnable(){
            public void run(){
                _getStock(context);
            }
        }).start();
    }
    public static void _getStock(Context context){
        // CLEAR.
        bStockRead = false;

        String server_address = AlarmUtil.getServerAddress(context);

        String str_url = server_address+"CLastStock/run";

        AlarmUtil.getLanguage(context);
        AlarmUtil.getCurNat(context);

        String server_version = AlarmUtil.getServerVersion(context);
        AlarmUtil.l_log("httpPostRequest() server_version"+server_version);

        // HTTP REQ.
        String get_param = "server_ver="+server_version+"&idPlayerData="+AlarmUtil.getPlayerData(context);

        AlarmUtil.l_log("_getStock() str_url="+str_url);
        String result = AlarmUtil.httpPostRequest(context,str_url, get_param);
        if(result!=null){
            // Parses the report and starts the downloads; a null response goes to onError instead.
            setNewsList(context,result);
        }
        else{
            if(newsCallBack!=null){
                newsCallBack.onError();
            }
        }
    }
    /**
     * Clears the path list first, then adds a stock_<idStockData>.mp3 path in the external cache
     * for each entry, right after starting its download. TransferUtility downloads asynchronously,
     * so onLoaded(0) fires before the files exist; completion is reported separately through
     * onDownComplete. A response without "stock_list", or JSON that fails to parse, reports
     * onError.
     */
    public static void setNewsList(Context context, String result) {
        AlarmUtil.l_log("setNewsList() result="+result);
        alarm_sound_list.clear();
        try {
            JSONObject obj = new JSONObject(result);
            if(obj.has("stock_list")){
                news_list = (JSONArray)obj.get("stock_list");
                // The "download" string of this object is the identity pool id used for S3 access.
                JSONObject cognito = (JSONObject)obj.get("cognito");
                if(news_list!=null){
                    String pool_id = cognito.getString("download");

                    max_news = news_list.length();
                    download_count = 0;

                    for(int i=0;i<news_list.length();i++){
                        // DOWNLOAD ALL CURRENTLY.
                        JSONObject item = (JSONObject)news_list.get(i);
                        int idStockData = item.getInt("idStockData");
                        String sound_url = item.getString("sound_url");

                        if(sound_url!=null){
                            // DOWNLOAD.
                            String filename = context.getExternalCacheDir()+"/stock_"+String.valueOf(idStockData)+".mp3";

                            // The entry's sound_url is used as the S3 object key.
                            downloadTemp(context,sound_url,pool_id,filename);
                            alarm_sound_list.add(filename);
                        }

                    }
                    bStockRead = true;
                    if(newsCallBack!=null){
                        newsCallBack.onLoaded(0);
                    }
                }
            }
            else{
                if(newsCallBack!=null){
                    newsCallBack.onError();
                }
            }

        } catch (JSONException e) {
            if(newsCallBack!=null){
                newsCallBack.onError();
            }
            AlarmUtil.file_log(context,"setNewsList() error="+e);
            AlarmUtil.log_stack_trace(context,"CStockRead::setNewsList()",e.getStackTrace());
        }
    }

    /**
     * Returns 1 only when the entry's "state" is "+". It returns 0 for any other state, and also
     * when the field is missing or the index is outside the array, because both cases raise
     * JSONException.
     */
    public static int getStockState(int index){
        int state = 0;
        try {
            JSONObject item = (JSONObject)news_list.get(index);
            if(item.getString("state").equals("+"))
                state = 1;
        } catch (JSONException e) {

        }
        return state;
    }

    /**
     * Builds "name point \n statepoint2 point3". For example, name ABC, point 100, state +, point2
     * 5 and point3 1.2% give "ABC 100 \n +5 1.2%". It returns null when the index is out of range.
     * If the name exists but a later field is missing, the exception leaves only the name.
     */
    public static String getNewsTitle(int index){
        String title =null;
        try {
            if(index>-1&&index<news_list.length()) {
                JSONObject item = (JSONObject) news_list.get(index);
                title = item.getString("name");

                String state = item.getString("state");
                String point = item.getString("point");
                String point2 = item.getString("point2");
                String point3 = item.getString("point3");
                title += " " + point + " \n " + state + point2 + " " + point3 ;
            }
        } catch (JSONException e) {

        }
        return title;
    }

    // DOWNLOAD TEMP FOR AWS.
    public static void downloadTemp(Context context,String key,String pool_id,String out_filename){
        // DOWNLOAD FILE.
        if(out_filename!=null){
            AlarmUtil.l_log("downloadTemp() file_url="+out_filename);
            AlarmUtil.l_log("downloadTemp() key="+key);

            // Initialize the Amazon Cognito credentials provider
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    pool_id, // Identity Pool ID
                    Regions.AP_NORTHEAST_2 // Region
            );
            String bucket_name = "your-bucket-name";

            // S3 CLIENT.
            AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);

            TransferUtility transferUtility = TransferUtility.builder()
                    .context(context)
                    .defaultBucket(bucket_name)
                    .s3Client(s3Client)
                    .build();

            TransferObserver transferObserver = transferUtility.download(
                    key,
                    new File(out_filename)
            );

            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    AlarmUtil.l_log("onStateChanged() state="+state);
                    if(TransferState.COMPLETED==state){
                        // Counts completions across all queued files. With 3 entries, this reports
                        // onDownComplete(1,3), then (2,3), then (3,3).
                        download_count++;
                        if(newsCallBack!=null){
                            newsCallBack.onDownComplete(download_count,max_news);
                        }
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Logs progress as a percentage; for example, 512 of 2048 bytes logs 25%.
                    AlarmUtil.l_log("ID:" + id + "   bytesCurrent: " + bytesCurrent
                            + "   bytesTotal: " + bytesTotal + " " + (int) (((float) bytesCurrent / (float) bytesTotal) * 100) + "%");

                }
                @Override
                public void onError(int id, Exception ex) {
                    AlarmUtil.l_log("onError() id: "+id+",msg="+ex.getLocalizedMessage());
                }
            });

            // Gets the download status
            AlarmUtil.l_log( "Bytes Transferrred: " + transferObserver.getBytesTransferred());
            AlarmUtil.l_log( "Bytes Total: " + transferObserver.getBytesTotal());
        }
    }

    public static void playWithIndex(Context context,int index){
        // START PLAY.
        if(bStockRead&&index>-1 && index<news_list.length()){
            int alarm_speaker = AlarmUtil.getAlarmSound(context);
            // STOP CURRENT.
            stop_sound_list();

            // START.
            isPlay = true;
            AlarmUtil.l_log("CStockRead::playWithIndex() alarm_speaker= "+alarm_speaker);
            // A null callback means completePlayList is not delivered for a list started this way.
            play_sound_list(context,index,alarm_speaker,null);
        }
    }
    public static void pause_sound(){
        if(list_Player!=null){
            list_Player.pause();
            // Keeps the position in news_sound_length.
            news_sound_length = list_Player.getCurrentPosition();
        }
        if(play_list_handler!=null){
            // Cancels a pending next-item post so that a paused list does not move on during its
            // 2-second gap.
            play_list_handler.removeCallbacksAndMessages(null);
            play_list_handler=null;
        }
    }
    /**
     * Resumes the existing player from where it paused. With no player, it only rebuilds the list
     * through read_play, which reports onLoaded(index) but does not start playback itself.
     */
    public static void resume_sound(Context context,int index){
        // PLAY CONTINUE.
        if(list_Player!=null){
            list_Player.start();
        }
        else{
            read_play(context,index);
        }
    }
    /**
     * Rebuilds alarm_sound_list from the JSON saved under "running_news", which has "list" and
     * "cognito". Files are named news_<idNewsData>.mp3 and are downloaded only when not already
     * cached. JSON errors are logged; no callback is fired for them.
     */
    public static void read_play(Context context,int index){
        try{
            bStockRead = false;
            String result = AlarmUtil.readSetting(context,"running_news");
            alarm_sound_list.clear();
            JSONObject obj = new JSONObject(result);
            JSONArray list = (JSONArray)obj.get("list");
            JSONObject cognito = (JSONObject)obj.get("cognito");
            if(list!=null){
                String pool_id = cognito.getString("download");
                for(int i=0;i<list.length();i++){
                    // DOWNLOAD ALL CURRENTLY.
                    JSONObject item = (JSONObject)list.get(i);
                    int idNewsData = item.getInt("idNewsData");
                    String sound_url = item.getString("sound_url");

                    if(sound_url!=null){
                        // DOWNLOAD.
                        String filename = context.getExternalCacheDir()+"/news_"+String.valueOf(idNewsData)+".mp3";
                        // Any existing file counts as downloaded, whatever its size.
                        if(!checkTempFile(filename)){
                            downloadTemp(context,sound_url,pool_id,filename);
                        }
                        alarm_sound_list.add(filename);
                    }
                }
                bStockRead = true;
                if(newsCallBack!=null){
                    newsCallBack.onLoaded(index);
                }
            }
        }
        catch(JSONException e){
            AlarmUtil.file_log(context,"CStockRead::read_play() error="+e);
            AlarmUtil.log_stack_trace(context,"CStockRead::read_play()",e.getStackTrace());
        }
    }

    public static boolean checkTempFile(String filename){
        AlarmUtil.l_log("checkTempFile() file_url="+filename);
        boolean isDown = false;

        File file = new File(filename);
        if (file.exists()) {
            isDown = true;

        }
        return isDown;
    }

    public static void stop_sound_list(){
        if(list_Player!=null){
            // stop() is only called while playing; release() runs in every case.
            if(list_Player.isPlaying()){
                list_Player.stop();
            }
            list_Player.release();
            list_Player = null;
            // isPlay is reset only when a player existed.
            isPlay = false;
        }
        if(play_list_handler!=null){
            play_list_handler.removeCallbacksAndMessages(null);
            play_list_handler=null;
        }
    }
    /**
     * Notifies the page and newsCallBack, then always starts from the first item.
     */
    public static void start_play_sound(final Context context, final int alarm_speaker, final AlarmUtilCallback callback){
        // NEWS CALLBACK.
        AlarmUtil.sendJavascript("onStartReadNews();");
        isPlay=true;
        if(newsCallBack!=null){
            newsCallBack.onStartNews();
        }

        play_sound_list(context,0,alarm_speaker,callback);
    }
    /**
     * Plays the file at index, then chains itself through onCompletion to index+1 after 2000 ms
     * until the list ends. An index outside the list, or an empty list, does nothing.
     */
    public static void play_sound_list(final Context context, final int index, final int alarm_speaker, final AlarmUtilCallback callback){
        AlarmUtil.l_log("play_sound_list() start index="+index);
        // CHECK SOUND LIST.
        int len = alarm_sound_list.size();
        if(len>0&&index>=0&&index<len){
            String filename = alarm_sound_list.get(index);
            AlarmUtil.file_log(context,"play_sound_list() filename="+filename);

            // RELEASE PREVIOUS PLAYER.
            if(list_Player!=null){
                if(list_Player.isPlaying()){
                    list_Player.stop();
                }
                list_Player.release();
                list_Player=null;
            }
            if(filename!=null){
                list_Player = new MediaPlayer();
                // A value of 1 routes sound to the alarm stream; any other value uses the music
                // stream.
                if(alarm_speaker==1){
                    list_Player.setAudioStreamType(AudioManager.STREAM_ALARM);
                }
                else{
                    list_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                try {
                    // PREVIOUSLY DOWNLOADED FILE.
                    File file = new File(filename);
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        // The player keeps its own reference to the descriptor, so closing the
                        // stream after this call does not cut off playback.
                        list_Player.setDataSource(inputStream.getFD());
                    }
                    list_Player.setLooping(false);
                } catch (Exception e) {
                    AlarmUtil.l_log("CStockRead::play_sound_list() error="+e);
                    AlarmUtil.log_stack_trace(context,"CStockRead::play_sound_list()",e.getStackTrace());
                    // A missing or unreadable file ends the chain here, without playing or
                    // advancing.
                    return;
                }
            }
            AlarmUtil.l_log("play_sound_list() step 1");
            if(list_Player!=null){
                list_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Runs once preparation finishes. It tells the page which item is playing
                        // and passes the title to newsCallBack only when getNewsTitle finds one.
                        AlarmUtil.sendJavascript("onStateReadNews("+index+");");
                        if(newsCallBack!=null){
                            String title = getNewsTitle(index);
                            if(title!=null)
                                newsCallBack.onReadNews(index,title);
                        }
                        if(list_Player!=null){
                            list_Player.start();
                        }
                        else{
                            AlarmUtil.file_log(context,"CStockRead::play_sound_list() onPrepared() mp is null");
                        }
                        AlarmUtil.file_log(context,"CStockRead::play_sound_list() onPrepared() end");
                    }
                });
                list_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AlarmUtil.file_log(context,"CStockRead::play_sound_list() onCompletion() start");
                        // The finished player is released before the next one is built.
                        list_Player.release();
                        list_Player = null;
                        int len = alarm_sound_list.size();
                        AlarmUtil.file_log(context,"CStockRead::play_sound_list() onCompletion() size<index["+len+"<"+index+"]");
                        // For example, with len 3 and index 1, 3 > 2 schedules item 2. At index 2,
                        // 3 > 3 fails and the end notifications fire.
                        if(len>(index+1)){
                            // PLAY NEXT SOUND.
                            play_list_handler = new Handler();
                            playListRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // PLAY WITH NEXT INDEX AFTER 2 SEC.
                                    // PLAY CONTINUE.
                                    if(isPlay){
                                        play_sound_list(context,(index+1),alarm_speaker,callback);
                                    }
                                }
                            };
                            play_list_handler.postDelayed(playListRunnable,2000);
                        }
                        else{
                            AlarmUtil.file_log(context,"CStockRead::play_sound_list() onCompletion() end");
                            AlarmUtil.sendJavascript("onEndReadNews();");
                            // CALLBACK COMPLETE PLAY LIST.
                            if(callback!=null){
                                callback.completePlayList();
                            }
                            if(newsCallBack!=null){
                                newsCallBack.onEndNews();
                            }

                        }

                    }
                });
                // prepare async to not block main thread
                list_Player.prepareAsync();
            }
        }

    }
}

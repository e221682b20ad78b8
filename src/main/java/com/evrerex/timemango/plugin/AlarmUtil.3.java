package com.evrerex.timemango.plugin;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.Voice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtil {
    //*******************음성관련 partial****************************************
// The region with which to instantiate the Amazon Polly client by default
    public static Regions MY_REGION = Regions.AP_NORTHEAST_2;

    public static AmazonPollyPresigningClient client;
    public static List<Voice> voices;
    public static DescribeVoicesRequest describeVoicesRequest;
    public static boolean voice_load_complete=false;
    public static String vocie_url = null;

    public static long cus_downloadID;
    public static BroadcastReceiver download_receiver = null;

    public static float radio_volume = 1.0F;
    public static boolean isHeadSet = false;

    /**
     * Always moves the alarm to the next calendar day, even if the time has not yet passed today.
     * A negative hour returns null.
     */
    public static Calendar getAlarmDateTomorrow(int wakeupHour,int wakeupMin)
    {
        TimeZone timezone = TimeZone.getDefault();
        Calendar now = new GregorianCalendar(timezone);
        Calendar wakeup_time = new GregorianCalendar(timezone);

        now.setTime(new Date());
        wakeup_time.setTime(new Date());
        if (wakeupHour >= 0){

            wakeup_time.set(Calendar.HOUR_OF_DAY, wakeupHour);
            wakeup_time.set(Calendar.MINUTE, wakeupMin);
            wakeup_time.set(Calendar.SECOND, 0);
            wakeup_time.set(Calendar.MILLISECOND, 0);

            // The calendar is lenient, so day overflow rolls into the next month or year, e.g. Jan
            // 31 + 1 becomes Feb 1.
            wakeup_time.set(Calendar.DAY_OF_MONTH, wakeup_time.get(Calendar.DAY_OF_MONTH)+1);

            SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            l_log("AlarmUtil::getAlarmDateTomorrow  now["+mFormat.format(now.getTime())+"],calendar["+mFormat.format(wakeup_time.getTime())+"]");
        }
        else{
            wakeup_time=null;
        }
        return wakeup_time;
    }

    /**
     * A missing "hour" key leaves hour at -1 and yields null. A missing "minute" defaults to 0.
     * getInt throws JSONException if a present value is not numeric.
     */
    public static Calendar getOneTimeAlarmDate(JSONObject dataObject) throws JSONException {

        int hour = -1;
        int minute =0;

        if(dataObject.has("hour")){
            hour = dataObject.getInt("hour");
        }

        if(dataObject.has("minute")){
            minute = dataObject.getInt("minute");
        }

        TimeZone timezone = TimeZone.getDefault();
        Calendar now = new GregorianCalendar(timezone);
        Calendar wakeup_time = new GregorianCalendar(timezone);

        now.setTime(new Date());
        wakeup_time.setTime(new Date());
        if (hour >= 0){

            wakeup_time.set(Calendar.HOUR_OF_DAY, hour);
            wakeup_time.set(Calendar.MINUTE, minute);
            wakeup_time.set(Calendar.SECOND, 0);
            wakeup_time.set(Calendar.MILLISECOND, 0);

            // before() is false when the times are equal, so a time equal to now, to the
            // millisecond, stays on today. Only times already past move to tomorrow.
            if(wakeup_time.before(now)){
                wakeup_time.set(Calendar.DAY_OF_MONTH, wakeup_time.get(Calendar.DAY_OF_MONTH)+1);
            }
        }
        else{
            wakeup_time=null;
        }
        return wakeup_time;
    }

    public static void play_click_sound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null)
            audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    public static void set_sound_volume(Context context, int volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null) {
            l_log("set_sound_volume start");
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            l_log("set_sound_volume start end");
        }
    }

    public static int get_sound_volume(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume=0;
        if(audio!=null) {
            l_log("get_sound_volume start");
            volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return volume;
    }


    public static int get_sound_volume_with_alarm_sound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume=0;
        if(audio!=null) {
            l_log("get_sound_volume start");
            volume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        return volume;
    }

    public static int get_sound_volume_max(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume=0;
        if(audio!=null) {
            l_log("get_sound_volume_max start");
            volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        return volume;
    }

    public static int get_sound_volume_max_with_alarm_sound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume=0;
        if(audio!=null) {
            l_log("get_sound_volume_max start");
            volume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        }
        return volume;
    }

    /**
     * Discards the saved level without writing it back, so the next raise saves the current level
     * afresh.
     */
    public static void clear_restore_volume() {
        nCurrentVolumn = -1;
    }

    // sound_type 1 uses the alarm stream, anything else the music stream
    public static void sound_volume_up_by_type(Context context,int sound_type, float volume) {
        if (sound_type == 1) {
            sound_volume_up_with_alarm_sound(context,volume);
        }else if(!isHeadSet){
            sound_volume_up(context,volume);
        }
    }

    public static void sound_volume_up(Context context,float volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null) {

            int vv = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int nMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            file_log(context,"sound_volume_up vv="+vv+",max="+nMax+",volume="+volume);

            // Saves the level only on the first raise, so repeated raises keep the original value
            // for restore.
            if(nCurrentVolumn == -1) {
                nCurrentVolumn = vv;
            }
            l_log("sound_volume_up nCurrentVolumn="+nCurrentVolumn);

            float vol = 0;
            // Passes 0 to radioVolnum before raising the stream. The restore methods that include
            // radio pass radio_volume back afterwards.
            radioVolnum(context,vol);

            sound_volume_up_force(context,volume);


        }
    }

    public static void sound_volume_up_with_alarm_sound(Context context,float volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null) {

            int vv = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            int nMax = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            file_log(context,"sound_volume_up_with_alarm_sound vv="+vv+",max="+nMax+",volume="+volume);

            // Same single save as the music path; a later call never overwrites a saved level.
            if(nCurrentVolumn == -1) {
                nCurrentVolumn = vv;
            }
            l_log("sound_volume_up_with_alarm_sound nCurrentVolumn="+nCurrentVolumn);

            float vol = 0;
            radioVolnum(context,vol);

            sound_volume_up_force_with_alarm_sound(context,volume);


        }
    }

    public static void sound_volume_up_force(Context context,float volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null) {
            l_log("sound_volume_up_force start");
            int nMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // volume is a fraction of the stream maximum, truncated toward zero, e.g. max 15 and
            // 0.5 gives 7. Values above 1.0 ask for more than the maximum.
            int nV = (int)(nMax * volume);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, nV, 0);

            int vv = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            file_log(context,"sound_volume_up_force volume="+volume+",nV="+nV+",vv="+vv+",nMax="+nMax);
            l_log("sound_volume_up_force start end");
        }
    }


    public static void sound_volume_up_force_with_alarm_sound(Context context,float volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio!=null) {
            l_log("sound_volume_up_force_with_alarm_sound start");
            int nMax = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);


            // Same scaling as the music stream, against the alarm stream maximum, e.g. max 7 and
            // 0.8 gives 5.
            int nV = (int)(nMax * volume);
            audio.setStreamVolume(AudioManager.STREAM_ALARM, nV, 0);

            int vv = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            file_log(context,"sound_volume_up_force_with_alarm_sound volume="+volume+",nV="+nV+",vv="+vv+",nMax="+nMax);
            l_log("sound_volume_up_force_with_alarm_sound end");
        }
    }

    /**
     * Holds the volume saved before the first raise, shared by the music and alarm streams. -1
     * means nothing is saved. Up and restore calls for the two streams must pair with the same
     * sound_type, or the saved level is written to the other stream.
     */
    public static int nCurrentVolumn = -1;
    public static void sound_volume_restore_by_type(Context context,int sound_type) {

        if(sound_type == 1){
            sound_volume_restore_width_alarm_sound(context);
        }else {
            sound_volume_restore(context);
        }

    }

    public static void sound_volume_restore(Context context) {

        file_log(context,"AlarmUtil::sound_volume_restore sound nCurrentVolumn="+nCurrentVolumn);
        // Restores only if a level was saved, then clears it to -1, so a second restore without a
        // new raise does nothing to the stream.
        if(nCurrentVolumn > -1) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audio!=null)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

            nCurrentVolumn = -1;
        }
        // Runs even when nothing was saved, unlike the _without_radio variants.
        radioVolnum(context,radio_volume);

    }

    public static void sound_volume_restore_width_alarm_sound(Context context) {

        file_log(context,"AlarmUtil::sound_volume_restore sound nCurrentVolumn="+nCurrentVolumn);
        if(nCurrentVolumn > -1) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audio!=null)
                audio.setStreamVolume(AudioManager.STREAM_ALARM, nCurrentVolumn, 0);

            nCurrentVolumn = -1;
        }
        radioVolnum(context,radio_volume);

    }

    /**
     * Same as sound_volume_restore but leaves radioVolnum untouched.
     */
    public static void sound_volume_restore_without_radio(Context context) {

        file_log(context,"AlarmUtil::sound_volume_restore sound nCurrentVolumn="+nCurrentVolumn);
        if(nCurrentVolumn > -1) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audio!=null)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

            nCurrentVolumn = -1;
        }

    }

    public static void sound_volume_restore_without_radio_with_alarm_sound(Context context) {

        file_log(context,"AlarmUtil::sound_volume_restore sound nCurrentVolumn="+nCurrentVolumn);
        if(nCurrentVolumn > -1) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audio!=null)
                audio.setStreamVolume(AudioManager.STREAM_ALARM, nCurrentVolumn, 0);

            nCurrentVolumn = -1;
        }

    }




    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;


    /**
     * Any active network that is neither Wi-Fi nor mobile also reports TYPE_NOT_CONNECTED.
     */
    static public int getConnectivityStatus(Context context) {
        int conn = TYPE_NOT_CONNECTED;
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                conn = TYPE_WIFI;

            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                conn = TYPE_MOBILE;

        } else {
            conn = TYPE_NOT_CONNECTED;
        }

        return conn;
    }

    /**
     * Voices are fetched on a new background thread, so this returns before voices is set. Without
     * a network the client is set to null and nothing is fetched.
     */
    public static void vocie_init(final Context _context , String identity_pool)
    {
        int net_state = getConnectivityStatus(_context);

        file_log(_context,"AlarmUtil::vocie_init() net_state="+net_state);

        if( net_state != AlarmUtil.TYPE_NOT_CONNECTED) {

            CognitoCachingCredentialsProvider awsCredentialsProvider = new CognitoCachingCredentialsProvider(
                    _context,
                    identity_pool,
                    MY_REGION
            );

            l_log("_init() step 1");

            client = new AmazonPollyPresigningClient(awsCredentialsProvider);

            l_log("_init() step 2");

            describeVoicesRequest = new DescribeVoicesRequest();

            l_log("_init() step 3");


            new Thread(new Runnable() {
                public void run() {
                    try {
                        DescribeVoicesResult describeVoicesResult = client.describeVoices(describeVoicesRequest);

                        voices = describeVoicesResult.getVoices();
                        // Set only after a successful fetch, so check_init_voice keeps
                        // re-initialising until one succeeds.
                        voice_load_complete = true;
                        l_log("_init() voices="+voices);

                        file_log(_context,"vocie_init() complete");
                    } catch (RuntimeException e) {
                        file_log(_context,"vocie_init() Unable to get available voices."+e);
                        log_stack_trace(_context, "AlarmUtil::getTimeItemData()",e.getStackTrace());


                    }
                }
            }).start();
        }else{
            client = null;
            file_log(_context,"vocie_init() not network state");
        }
        l_log("_init() end");
    }

    public static void check_init_voice(Context context,String identity_pool){
        if(!voice_load_complete) {
            vocie_init(context, identity_pool);

        }
    }


    /**
     * Clears the stored URL and sets the download id to 0. This is not the -1 value the completion
     * receiver checks for.
     */
    public static void init_voice_file_url(){
        vocie_url = null;
        cus_downloadID = 0;
    }

    /**
     * Downloads synchronously on the calling thread. Only FileNotFoundException and IOException
     * lead to the ERROR result; other exceptions propagate.
     */
    public static void save_voice_file1(String currentTimeMillis,String voice_url,Context context,final CallbackContext _callbackContext){

        try {
            String h1= readSetting(context,"language");
            String h2= readSetting(context,"voice_code");


            String voice_dir = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS+"/TimeMango/"+h1+"/"+h2).toString();
            String sound_url = voice_dir+"/"+currentTimeMillis;
            l_log("save_voice_file1() sound_url="+sound_url);
            // Rejects a currentTimeMillis value whose path would resolve outside the voice
            // directory.
            if(!isInsideDir(voice_dir, sound_url)) {
                throw new FileNotFoundException(sound_url);
            }


            URL url = new URL(voice_url);
            URLConnection conn = url.openConnection();
            conn.connect();
            conn.getContentLength();

// download the file
            InputStream input = new BufferedInputStream(conn.getInputStream());

            OutputStream out2 = new FileOutputStream(sound_url);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                out2.write(data, 0, count);
            }

            out2.flush();
            out2.close();
            input.close();
            l_log("save_voice_file1() end");


            PluginResult pr =  new PluginResult(PluginResult.Status.OK, sound_url);
            // Keeping the callback lets the same CallbackContext receive further results after
            // this one.
            pr.setKeepCallback(true);
            _callbackContext.sendPluginResult(pr);
            return;
        } catch (FileNotFoundException e) {
            l_log("save_voice_file1() end fail error="+e);
        } catch (IOException e) {
            l_log("save_voice_file1() end fail error="+e);
        }
        PluginResult pr =  new PluginResult(PluginResult.Status.ERROR);
        pr.setKeepCallback(true);
        _callbackContext.sendPluginResult(pr);
    }

    /**
     * Returns right after queueing; the result is sent later from the completion receiver. Both
     * this method and the receiver read the static cus_downloadID.
     */
    public static void save_voice_file(String currentTimeMillis,String voice_url,final Context _context,final CallbackContext _callbackContext){

        file_log(_context,"save_voice_file() url="+voice_url);

        if(voice_url!=null) {

            l_log("save_voice_file() step 1");
            String h1= readSetting(_context,"language");
            String h2= readSetting(_context,"voice_code");

            String voice_dir = _context.getExternalFilesDir(Environment.DIRECTORY_ALARMS+"/TimeMango/"+h1+"/"+h2).toString();
            String sound_url = voice_dir+"/"+currentTimeMillis;
            if(!isInsideDir(voice_dir, sound_url)) {
                PluginResult pr =  new PluginResult(PluginResult.Status.ERROR);
                pr.setKeepCallback(true);
                _callbackContext.sendPluginResult(pr);

                file_log(_context,"save_voice_file() end fail");
                return;
            }
            // Removes any earlier file at the path that is reported back as sound_url.
            File existing_file = new File(sound_url);
            existing_file.delete();

            File f2 = _context.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango/"+h1+"/"+h2);
            f2.mkdirs();

            final DownloadManager downloadManager = (DownloadManager)_context.getSystemService(Context.DOWNLOAD_SERVICE);

            Uri uri = Uri.parse(voice_url);
            DownloadManager.Request request = new DownloadManager.Request(uri);


// Restrict the types of networks over which this download may proceed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
// Set whether this download may proceed over a roaming connection.
            request.setAllowedOverRoaming(false);
// Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle(currentTimeMillis);
// Set the local destination for the downloaded file to a path within the application's external files directory
            request.setDestinationInExternalFilesDir(_context, Environment.DIRECTORY_ALARMS + "/TimeMango/"+h1+"/"+h2, currentTimeMillis);

            request.allowScanningByMediaScanner();

// Enqueue a new download and save the reference id
            cus_downloadID = downloadManager.enqueue(request);

            file_log(_context,"save_voice_file() cus_downloadID="+cus_downloadID+",sound_url="+sound_url);


            // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the receiver checks the
            // id before acting. It unregisters itself only after handling the matching id.
            _context.registerReceiver(download_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A cus_downloadID of -1 means no tracked download, so the broadcast is
                    // ignored.
                    if (cus_downloadID == -1)
                        return;

                    long referenceId = cus_downloadID;

                    // Query the download manager about downloads that have been requested.
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(referenceId);

                    l_log("save_voice_file() Handling data cus_downloadID="+cus_downloadID);

                    Cursor cursor = downloadManager.query(query);
                    // If the id is no longer known to DownloadManager, the cursor is empty and the
                    // receiver stays registered.
                    if (cursor.moveToFirst()) {
                        int DownloadID = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        l_log( "save_voice_file() Download ID: " + cus_downloadID+" / "+DownloadID);
                        if (cus_downloadID == DownloadID) {
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                file_log(_context,"save_voice_file() STATUS_SUCCESSFUL Download URI: " + downloadLocalUri);

                                PluginResult pr =  new PluginResult(PluginResult.Status.OK, sound_url);
                                pr.setKeepCallback(true);
                                _callbackContext.sendPluginResult(pr);

                                downloadManager.remove(cus_downloadID);
                            } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                file_log(_context,"save_voice_file() STATUS_FAILED Reason: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));

                                PluginResult pr =  new PluginResult(PluginResult.Status.ERROR);
                                pr.setKeepCallback(true);
                                _callbackContext.sendPluginResult(pr);

                                downloadManager.remove(cus_downloadID);
                            } else {
                                file_log(_context,"save_voice_file() Download Status: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                                downloadManager.remove(cus_downloadID);
                            }

                            _context.unregisterReceiver(download_receiver);
                            download_receiver = null;

                        }
                    }

                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


        }else{
            PluginResult pr =  new PluginResult(PluginResult.Status.ERROR);
            pr.setKeepCallback(true);
            _callbackContext.sendPluginResult(pr);

            file_log(_context,"save_voice_file() end fail");
        }

    }


    /**
     * Writes into the external cache directory under originFileName. The ERROR result is sent when
     * voice_url is null, the path resolves outside the cache, or the download returns null.
     */
    public static void save_voice_temp_file(Context _context,String originFileName,String voice_url,final CallbackContext _callbackContext){

        if(voice_url!=null) {

            l_log("save_voice_temp_file() step 1");
            String cache_dir = String.valueOf(_context.getExternalCacheDir());
            String sound_url =  cache_dir + "/"+originFileName;

            l_log("save_voice_temp_file() sound_url="+sound_url);

            // Guards against an originFileName containing ".." or a link that leaves the cache
            // directory.
            if(isInsideDir(cache_dir, sound_url)) {
                File exisitng_file = new File(sound_url);
                exisitng_file.delete();

                String path = downloadTempFile(voice_url,sound_url);
                l_log("save_voice_temp_file() path="+path);
                if(path!=null)
                {

                    PluginResult pr =  new PluginResult(PluginResult.Status.OK, sound_url);
                    pr.setKeepCallback(true);
                    _callbackContext.sendPluginResult(pr);

                    return;
                }
            }

        }


        PluginResult pr =  new PluginResult(PluginResult.Status.ERROR);
        pr.setKeepCallback(true);
        _callbackContext.sendPluginResult(pr);

        file_log(_context,"save_voice_file() end fail");

    }



    /**
     * Downloads on the calling thread and blocks until done. Returns the given path on success, or
     * null after any exception.
     */
    public static String downloadTempFile(String fileURL,String strFilePathAndName )
    {
        // Permits all StrictMode checks for this thread, so network I/O here does not throw
        // NetworkOnMainThreadException when called from the main thread. The policy stays in place
        // for the thread after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        l_log("Downloading...");
        try
        {
            // Parent directories are created only when a '/' appears after index 0. A bare file
            // name, or one whose only slash is the leading one, skips mkdirs.
            int posString = strFilePathAndName.lastIndexOf('/');
            if(posString > 0)
            {
                String path = strFilePathAndName.substring(0,posString);
                File file = new File(path);
                file.mkdirs();
            }

            URL url = new URL(fileURL);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            // Each read may block up to 30000 ms (30 s) before timing out with an exception.
            c.setReadTimeout(30000);
            c.connect();

            double fileLenghOfFile = c.getContentLength();

            int nTimeOutCount =0;
            // reconnect while the server reports no content length
            while(fileLenghOfFile==-1 && nTimeOutCount<=30)
            {

                nTimeOutCount++;

                c.disconnect();
                url = new URL(fileURL);

                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setReadTimeout(30000);
                c.connect();

                fileLenghOfFile = c.getContentLength();

            }


            File f = new File(strFilePathAndName);

            if(f.exists())
                f.delete();

            FileOutputStream fos = new FileOutputStream(f);
            BufferedOutputStream out = new BufferedOutputStream(fos);


            InputStream in = c.getInputStream();

            final int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];
            int len = 0;

            // A read returning 0 would also end the loop; normally read blocks until at least one
            // byte arrives or returns -1 at end of stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

            l_log("Finished");

            out.close();

            return strFilePathAndName;

        }catch (Exception e)
        {
            e.printStackTrace();
            l_log(e.toString());
        }
        return null;
    }



    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator is appended so that a sibling such as "/x/voice2" does not pass as inside
     * "/x/voice". A target equal to the base itself returns false, and so does any IOException.
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes the given download from DownloadManager.
     */
    public static void clear_down_load_file(Context context, long downloadID) {
        DownloadManager mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadManager.remove(downloadID);

    }



//*******************음성관련 끝****************************************


}

/*
 * Fetches a list of radio streams from the server on a background thread and plays its entries in
 * order, moving to the next entry whenever the current stream reports an error. The fetched list,
 * its length, the current position and the current entry are kept in static fields. getRandomRadio
 * resets them, and play_random_radio and next_play_random_radio read and advance them. The
 * caller's callback receives startBGM when a stream starts, and error when the list cannot be
 * fetched or every entry has failed.
 */
package com.evrerex.timemango.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CRadioBox {
    /**
     * Entries from the server's "list" array; each entry must have "url" and "channel_id" strings.
     */
    public static JSONArray radio_list;
    public static JSONObject current_radio;
    /**
     * Position in radio_list of the entry being tried; valid entries are 0 to max_radio-1.
     */
    public static int radio_index;
    public static int max_radio;
    public static String radioName;

    public CRadioBox(){

    }
    // RADIO LIST.
    public static void getRandomRadio(final Context context, final AlarmUtilCallback call_back){
        // Runs the blocking HTTP request off the caller's thread.
        new Thread(new Runnable(){
            public void run(){
                _getRandomRadio(context,call_back);
            }
        }).start();
    }

    /**
     * If the response is null, has no "list" key or does not parse, call_back.error() runs on the
     * main thread, so the caller plays its fallback sound.
     */
    public static void _getRandomRadio(Context context, final AlarmUtilCallback call_back){
        String server_address = AlarmUtil.getServerAddress(context);

        String str_url = server_address +"CRadioRandom/run";
        AlarmUtil.l_log("_getRandomRadio() str_url="+str_url);

        String server_version = AlarmUtil.getServerVersion(context);
        AlarmUtil.l_log("_getRandomRadio() server_version"+server_version);

        // HTTP REQ.
        String get_param = "server_ver="+server_version;

        // Returns null on failure, which falls through to the error post below.
        String result = AlarmUtil.httpPostRequest(context,str_url, get_param);
        if(result!=null){
            try {
                JSONObject obj = new JSONObject(result);
                if(obj.has("list")){
                    radio_list = (JSONArray)obj.get("list");
                    max_radio = radio_list.length();
                    // Restarts from the first entry each time a new list arrives.
                    radio_index=0;
                    play_random_radio(context,call_back);
                    return;
                }
            } catch (JSONException e) {
                AlarmUtil.file_log(context,"_getRandomRadio() error="+e);
                AlarmUtil.log_stack_trace(context,"CRadioBox::_getRandomRadio()",e.getStackTrace());
            }
        }
        if(call_back!=null){
            // Posts to the main looper so error() runs on the main thread even though this method
            // runs on the worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                public void run(){
                    call_back.error();
                }
            });
        }
    }
    public static void next_play_random_radio(Context context, AlarmUtilCallback call_back){
        // Skips the failed entry. With 3 entries where the first two fail, the index goes 0, then
        // 1, then 2, and entry 2 is played.
        radio_index++;
        play_random_radio(context,call_back);
    }
    public static void play_random_radio(final Context context,final AlarmUtilCallback call_back){
        // Wraps the caller's callback so that a stream error retries with the next entry instead
        // of reaching the caller.
        AlarmUtilCallback _listener = new AlarmUtilCallback() {
            @Override
            public void startBGM() {
                if(call_back!=null){
                    call_back.startBGM();
                }
                // Saves the JSON of the entry that started, so the running stream can be looked up
                // later.
                AlarmUtil.save_running_adio_data(context,current_radio.toString());
            }

            @Override
            public void completeBGM() {

            }

            @Override
            public void completePlayList() {

            }

            @Override
            public void error() {
                AlarmUtil.file_log(context,"CRadioBox::play_random_radio() radio play error");
                next_play_random_radio(context,call_back);
            }
        };
        try {
            // Once the index passes the end, for example index 3 with max_radio 3, every entry has
            // failed.
            if(radio_index<max_radio) {
                current_radio = (JSONObject)radio_list.get(radio_index);
                String url = current_radio.getString("url");
                String title = current_radio.getString("channel_id");
                radioName = current_radio.getString("channel_id");
                AlarmUtil.play_radio(context,url,title,null,_listener);
            }
            else {
                if(call_back!=null) {
                    // Called directly on the current thread, unlike the main-thread post in
                    // _getRandomRadio.
                    call_back.error();
                }
            }

        } catch (JSONException e) {
            AlarmUtil.file_log(context,"CRadioBox::play_random_radio() error="+e);
            AlarmUtil.log_stack_trace(context,"CRadioBox::play_random_radio()",e.getStackTrace());
            if(call_back!=null){call_back.error();}
        }
    }

    /**
     * Plays a given stream straight through AlarmUtil, without the list retry logic.
     */
    public static void play_radio(Context context, String url,String title, AlarmUtilCallback call_back){
        AlarmUtil.play_radio(context,url,title,null,call_back);
    }
}

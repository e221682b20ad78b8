/*
 * Manages files under the app's external Documents directory for a Cordova plugin: it checks and
 * creates folders, unpacks zip archives from the bundled assets or from a downloaded file into the
 * voice subfolder, and downloads files from a URL. Unpacking streams each entry through a
 * 1024-byte buffer, after isInsideFolder confirms that the resolved path stays inside the voice
 * folder. fileDownload hands the transfer to the system DownloadManager and tracks it through
 * static fields shared by a completion receiver and a one-second Timer, so only the most recent
 * call's download is followed. downloadFile and downloadFile2 instead copy the stream on the
 * calling thread. Results go back through the CallbackContext, and progress percentages are pushed
 * to JavaScript.
 */
package com.evrerex.timemango.plugin;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class TMZip {
	public static String LOG_TAG = "TimeMango";

	// 定時器
	public static Timer dw_timer;
	/**
	 * The Timer and its task poll the DownloadManager once per second; both are static, and
	 * whichever path sees the download end cancels them and sets them to null.
	 */
	public static TimerTask dw_tk;

	// DownloadManager
	public static BroadcastReceiver download_receiver;
	/**
	 * Holds the id returned by enqueue for the download being followed; the receiver and the
	 * poller ignore cursor rows with any other id, and both stop when the id is -1.
	 */
	public static long cus_downloadID;
	/**
	 * Bytes received so far; it is reset to 0 on each fileDownload call and refreshed by each poll
	 * while the download is running.
	 */
	public static long dw_bytesDownloaded;


	public static boolean checkFolderForDic(Context _context, String _folder_name) {
		String folder_name = _folder_name;
		String file_url = "";
		// folder_name is appended with no separator, so callers pass it with a leading slash, as
		// unpackZipFile does with /voice/...; the method returns true for an existing file as well
		// as for a folder.
		file_url = _context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS ).toString() + folder_name;
		AlarmUtil.l_log("checkFolderForDic() file_url=" + file_url);
		if (new File(file_url).exists()) {
			return true;
		} else {
			return false;
		}
	}

	// 建立主目錄
	public static void createFolderForDoc(Context _context, String _folder_name) {
		AlarmUtil.l_log("createFolderForDoc() folder_name=" + _folder_name);
		// The folder is passed as a subpath of getExternalFilesDir, and mkdirs also creates every
		// missing parent: voice/pack/sounds creates voice, pack and sounds as needed.
		_context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS + File.separator + _folder_name).mkdirs();
	}

	// 是否有檔案
	public static boolean checkFile(Context _context, String _filename) {

		// Only the voice subfolder is searched; _filename may carry its own subpath, such as
		// pack/a.mp3.
		String my_file = _context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS+"/voice").toString()+"/";
		String file_url = my_file + _filename;
		if (new File(file_url).exists()) {
			return true;
		} else {
			return false;
		}
	}

	public static void base_unzip(Context _context, String _filename)
	{
		AlarmUtil.l_log("base_unzip() filename="+_filename);
		AssetManager assetManager = _context.getResources().getAssets();
		try {
			// The asset is read from the www folder of the app package and unpacked straight into
			// the voice folder with an empty prefix. Any exception is logged and not rethrown, so
			// the caller gets no result.
			InputStream is = assetManager.open("www/"+_filename);
			unpackZip(_context, is,"");
			is.close();

		} catch (Exception e) {
			AlarmUtil.log_stack_trace(_context, "base_unzip()", e.getStackTrace());

		}
	}

	public static void voice_unzip(Context _context, String _src, String _target_file, CallbackContext callbackContext)
	{
		AlarmUtil.l_log("voice_unzip() src="+_src+",target_file="+_target_file);
		unpackZipFile(_context, _src, _target_file, callbackContext);
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links, so an entry named
	 * ../x resolves outside the base and is rejected. The separator suffix keeps a sibling such as
	 * /d/voice2/a from matching the base /d/voice, while the base itself counts as inside.
	 */
	private static boolean isInsideFolder(String _base, String _path) throws IOException {
		String basePath = new File(_base).getCanonicalPath();
		String targetPath = new File(_path).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	public static boolean unpackZip(Context _context, InputStream _is, String folder_name)
	{
		ZipInputStream zis;
		String my_file = _context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS + "/voice" ).toString() + "/";
		try
		{
			zis = new ZipInputStream(new BufferedInputStream(_is));
			ZipEntry ze;

			int count;
			byte[] buffer = new byte[1024];
			while ((ze = zis.getNextEntry()) != null)
			{
				String filename = ze.getName();
				// The check runs before anything is written for the entry. The thrown IOException
				// is caught below, so extraction stops and returns false, and entries already
				// written stay on disk.
				if (!isInsideFolder(my_file, my_file + folder_name + filename)) {
					throw new IOException("Zip entry outside target folder: " + filename);
				}
				if (ze.isDirectory()) {
					AlarmUtil.l_log("unpackZip() target_file="+folder_name+filename+" [Directory]");
					// Directory entries are created under voice, but file entries get no parent
					// creation here. A file whose folder did not arrive as an earlier directory
					// entry therefore fails to open, which ends the unpack with false.
					createFolderForDoc( _context, "voice/"+folder_name + filename );
				} else {

					AlarmUtil.l_log("unpackZip() target_file="+my_file+folder_name+filename+" [file]");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					FileOutputStream fout = new FileOutputStream( my_file + folder_name+ filename);
					// zis.read returns -1 at the end of the current entry, not of the archive.
					// baos is reset after each write, so each chunk written equals the bytes just
					// read.
					while ((count = zis.read(buffer)) != -1) {

						baos.write(buffer, 0, count);
						byte[] bytes = baos.toByteArray();
						fout.write(bytes);
						baos.reset();
					}
					fout.close();
				}
				zis.closeEntry();
			}
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Unpacks Documents/_src into Documents/voice, prefixing each entry name with _target_file
	 * without any separator, so a folder target needs a trailing slash: pack/ with entry a.mp3
	 * gives voice/pack/a.mp3. Unlike unpackZip, it sends OK or ERROR to the callback exactly once
	 * and creates missing parent folders for file entries.
	 */
	public static boolean unpackZipFile(Context _context, String _src, String _target_file, CallbackContext callbackContext)
	{
		AlarmUtil.l_log("unpackZipFile() start");
		FileInputStream is;
		ZipInputStream zis;
		String my_file = _context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS + "/voice" ).toString() + "/";
		String src_url = _context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/" + _src;
		AlarmUtil.l_log("unpackZipFile() file_url="+my_file);
		AlarmUtil.l_log("unpackZipFile() src_url="+src_url);
		try
		{
			is = new FileInputStream(src_url);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;

			int count;
			byte[] buffer = new byte[1024];
			while ((ze = zis.getNextEntry()) != null)
			{
				String filename = ze.getName();
				AlarmUtil.l_log("unpackZipFile() filename="+filename);
				if (!isInsideFolder(my_file, my_file + _target_file + filename)) {
					throw new IOException("Zip entry outside target folder: " + filename);
				}
				if (ze.isDirectory()) {
					AlarmUtil.l_log("unpackZipFile() target_file="+_target_file+filename+" [Directory]");
					createFolderForDoc( _context, "voice/"+_target_file + filename );
				} else {
					// Every path segment before the file name is created if missing. For
					// sounds/en/a.mp3 with target pack/, the loop checks /voice/pack//sounds and
					// then /voice/pack//sounds/en, so archives without directory entries still
					// extract.
					String[] strArr = filename.split("/");

					String cur_folder = "";
					if (strArr.length > 0) {
						for(int i = 0;i < (strArr.length-1);i++) {
							cur_folder = cur_folder + "/" + strArr[i];
							AlarmUtil.l_log("unpackZipFile() check dir="+_target_file+cur_folder+" [Directory]");
							if (! checkFolderForDic(_context, "/voice/"+_target_file + cur_folder)) {
								createFolderForDoc(_context, "voice/"+_target_file + cur_folder);
							}
						}
					}
					// full_name is built from the full entry path, so the hidden test below
					// matches a dot-prefixed segment at any depth, such as __MACOSX/._a.mp3. A
					// skipped entry's data is left unread, and closeEntry passes over it.
					String full_name = my_file + _target_file + filename;
					AlarmUtil.l_log("unpackZipFile() target_file="+full_name+" [file]");
					// skip hidden files and folders
					if (full_name.indexOf("/.") == -1) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						FileOutputStream fout = new FileOutputStream(full_name);
						while ((count = zis.read(buffer)) != -1) {

							baos.write(buffer, 0, count);
							byte[] bytes = baos.toByteArray();
							fout.write(bytes);
							baos.reset();
						}
						fout.close();
					}
				}
				zis.closeEntry();
			}
			zis.close();
			// OK is sent only after the last entry. ERROR also covers a missing source file, since
			// FileNotFoundException is an IOException.
			PluginResult result = new PluginResult(PluginResult.Status.OK );
			callbackContext.sendPluginResult(result);
		} catch (IOException e) {
			PluginResult result = new PluginResult( PluginResult.Status.ERROR );
			callbackContext.sendPluginResult( result );
			AlarmUtil.l_log("TMZip::unpackZipFile() error="+e);

			AlarmUtil.log_stack_trace(_context, "TMZip::unpackZipFile()", e.getStackTrace());
			return false;
		}

		return true;
	}


	/**
	 * Starts an asynchronous DownloadManager transfer of _url to Documents/_filename over Wi-Fi or
	 * mobile data, but not while roaming. It must be called on a thread with a Looper, because the
	 * progress Handler is built with the no-argument constructor and binds to the calling thread's
	 * Looper.
	 */
	public static void fileDownload(final Context _context, final String _filename, String _url, final CallbackContext _callbackContext) {
		AlarmUtil.file_log(_context,"fileDownload() url=" + _url);
		if (_url != null) {
			AlarmUtil.l_log("fileDownload() step 1");
			final String sound_url = _context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/" + _filename;
			File file = new File(sound_url);
			// Any earlier file at the destination path is deleted before the new request is
			// queued.
			file.delete();
			AlarmUtil.l_log("fileDownload() step 2");
			final DownloadManager downloadManager = (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri download_uri = Uri.parse(_url);
			DownloadManager.Request request = new DownloadManager.Request( download_uri );

			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(false);
			request.setTitle(_filename);

			request.setDestinationInExternalFilesDir(_context, Environment.DIRECTORY_DOCUMENTS+ "/", _filename);

			request.allowScanningByMediaScanner();

			AlarmUtil.l_log("fileDownload() step 3");
			// The id is kept in a static field, so a second call overwrites it, and neither the
			// receiver nor the poller follows the earlier download any more.
			cus_downloadID = downloadManager.enqueue(request);
			AlarmUtil.file_log(_context,"fileDownload() cus_downloadID=" + cus_downloadID+",sound_url="+sound_url);
			// Fires for every completed download, but acts only when the queried row matches the
			// stored id. Success sends OK with the local URI and failure sends ERROR; both keep
			// the callback open and stop the timer, and any status other than success, failure or
			// running removes the download. In every matching case the receiver unregisters
			// itself, so it handles a single completion.
			download_receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if( cus_downloadID == -1 ) {
						return;
					}
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(cus_downloadID);

					AlarmUtil.l_log("fileDownload() Handling data cus_downloadID="+cus_downloadID);
					Cursor cursor = downloadManager.query(query);


					if (cursor.moveToFirst()) {

						int down_id = cursor.getInt( cursor.getColumnIndex(DownloadManager.COLUMN_ID));

						AlarmUtil.l_log("fileDownload() Download ID: " + cus_downloadID+" / "+down_id);

						if( cus_downloadID == down_id ) {

							if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {

								String downloadUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
								AlarmUtil.file_log(context,"fileDownload() STATUS_SUCCESSFUL Download URI: " + downloadUri);
								PluginResult result = new PluginResult(PluginResult.Status.OK, downloadUri);
								result.setKeepCallback(true);
								_callbackContext.sendPluginResult(result);

								if( dw_timer != null ) {
									dw_timer.cancel();
									dw_timer = null;
								}
							} else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
								AlarmUtil.file_log(context,"fileDownload() STATUS_FAILED Reason: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));

								PluginResult result = new PluginResult( PluginResult.Status.ERROR );
								result.setKeepCallback(true);
								_callbackContext.sendPluginResult( result );
								downloadManager.remove(cus_downloadID);

								if( dw_timer != null ) {
									dw_timer.cancel();
									dw_timer = null;
								}
							} else if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {

								AlarmUtil.l_log("fileDownload() Download persent: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))+"/"+cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
							} else {
								AlarmUtil.file_log(context,"fileDownload() Download Status: "+cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));

								downloadManager.remove(cus_downloadID);
							}
							if( download_receiver != null ) {
								_context.unregisterReceiver(download_receiver);
							}
							download_receiver = null;
						}
					}
				}
			};

			dw_bytesDownloaded = 0;
			// Registered after dw_bytesDownloaded is reset and before the timer starts.
			_context.registerReceiver(download_receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

			// Handles, on the calling thread's Looper, the polling work that the timer thread
			// hands over by message.
			final  Handler dw_running_handler = new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					AlarmUtil.l_log( "dw_running_handler() start");
					if( cus_downloadID == -1 ) {
						if( dw_timer != null ) {
							dw_timer.cancel();
							dw_timer = null;
						}
						return;
					}
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(cus_downloadID);
					Cursor cursor = downloadManager.query(query);
					int dw_down_per = 0;
					if (cursor.moveToFirst()) {
						int down_id = cursor.getInt( cursor.getColumnIndex(DownloadManager.COLUMN_ID));
						if( cus_downloadID == down_id ) {
							if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
								AlarmUtil.l_log( "dw_running_handler() Download success ");
								// Reports 100 once on success and then stops the task and timer,
								// so no further progress messages follow.
								AlarmUtil.sendJavascript("downloaderDidReceiveDataPersent(100);");

								if( dw_tk != null ) {
									dw_tk.cancel();
									dw_tk = null;
								}
								if( dw_timer != null ) {
									dw_timer.cancel();
									dw_timer = null;
								}
							} else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
								AlarmUtil.l_log( "dw_running_handler() Download fail ");
								if( dw_tk != null ) {
									dw_tk.cancel();
									dw_tk = null;
								}
								if( dw_timer != null ) {
									dw_timer.cancel();
									dw_timer = null;
								}
							} else if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {

								dw_bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

								long total_size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

								dw_down_per = 0;

								if( total_size > 0 ) {
									// The percentage is computed in double and truncated: 512000
									// of 2048000 bytes gives 25. A total of zero or less, as when
									// the size is unknown, leaves it at 0.
									dw_down_per = (int) ((double) dw_bytesDownloaded / (double) total_size * 100.0);
								}
								AlarmUtil.l_log("dw_running_handler() Download persent: " + dw_bytesDownloaded+"/"+total_size+"="+dw_down_per);
								AlarmUtil.sendJavascript("downloaderDidReceiveDataPersent("+ dw_down_per+");");
							}
						}
					}
					cursor.close();

				}
			};

			// Each tick only posts an empty message, so the query and the JavaScript call run on
			// the handler's Looper thread rather than on the Timer thread.
			dw_tk = new TimerTask() {
				@Override
				public void run() {
					// Background work
					Message msg = dw_running_handler.obtainMessage();
					dw_running_handler.sendMessage(msg);
				}
			};


			dw_timer = new Timer();
			// The first poll runs at once, then every 1000 ms, until a success or failure status,
			// or an id of -1, cancels the timer.
			dw_timer.schedule( dw_tk, 0, 1000 );
		} else {
			// A null URL sends ERROR right away and starts no download, receiver or timer.
			PluginResult result = new PluginResult( PluginResult.Status.ERROR );
			result.setKeepCallback(true);
			_callbackContext.sendPluginResult( result );
			AlarmUtil.file_log(_context,"fileDownload() end fail");
		}
	}

	public static void fileDelete() {

	}

	/**
	 * Copies the URL's stream into Documents/_filename in 1024-byte chunks, synchronously on the
	 * calling thread, after deleting any earlier file. The callback gets OK with the file path or
	 * ERROR, with keepCallback set either way.
	 */
	public static void downloadFile(Context _context, String _filename, String _url,  CallbackContext _callbackContext) {

		try {
			String sound_path = _context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS).toString();
			AlarmUtil.l_log("downloadFile() full_url=" + sound_path+"/"+_filename);
			String sound_url = sound_path + "/" + _filename;
			File file = new File(sound_path + "/" + _filename );
			file.delete();
			URL URL_target = new URL(_url);

			DataInputStream stream = new DataInputStream(URL_target.openStream());
			DataOutputStream fos = new DataOutputStream(new FileOutputStream(file));
			byte buffer[] = new byte[1024]; // read stream
			int count;
			while ((count = stream.read(buffer)) != -1) {
				fos.write(buffer, 0, count);
			}
			stream.close();
			fos.flush();
			fos.close();
			AlarmUtil.l_log("downloadFile() end");
			PluginResult result = new PluginResult( PluginResult.Status.OK, sound_url );
			result.setKeepCallback(true);
			_callbackContext.sendPluginResult( result );
			return;
		} catch (FileNotFoundException e) {
			AlarmUtil.l_log("downloadFile() end fail");
		} catch (IOException e) {
			AlarmUtil.l_log("downloadFile() end fail");
		}
		PluginResult result = new PluginResult( PluginResult.Status.ERROR );
		result.setKeepCallback(true);
		_callbackContext.sendPluginResult( result );
	}

	/**
	 * Works like downloadFile, but it does not delete an earlier file first, sends progress to
	 * JavaScript after every chunk, and sends its OK or ERROR without keepCallback.
	 */
	public static void downloadFile2(Context _context, String _filename, String _url,  CallbackContext _callbackContext) {

        int totalBytes = 0;
		try {
			String sound_path = _context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS).toString();
			AlarmUtil.l_log("downloadFile() full_url=" + sound_path+"/"+_filename);
			String sound_url = sound_path + "/" + _filename;

			URL URL_target = new URL(_url);

			URLConnection conn = URL_target.openConnection();
			conn.connect();
			int mnFileLength = conn.getContentLength();
            InputStream input = new BufferedInputStream(conn.getInputStream());

			// Output stream
            OutputStream output = new FileOutputStream(sound_url);

			byte data[] = new byte[1024];

			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....
				totalBytes = (int)(total*100/mnFileLength);
				AlarmUtil.sendJavascript("downloaderDidReceiveDataPersent("+ totalBytes+");");
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			AlarmUtil.l_log("downloadFile() end");
			PluginResult result = new PluginResult( PluginResult.Status.OK, sound_url );
			_callbackContext.sendPluginResult( result );
			return;
		} catch (FileNotFoundException e) {
			AlarmUtil.l_log("downloadFile() end fail");
		} catch (IOException e) {
			AlarmUtil.l_log("downloadFile() end fail");
		}
		PluginResult result = new PluginResult( PluginResult.Status.ERROR );
		_callbackContext.sendPluginResult( result );

	}

}

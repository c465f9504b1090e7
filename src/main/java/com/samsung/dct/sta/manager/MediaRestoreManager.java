/*
 * Saves and resets the media on external storage. onBackup copies the S Note and SMemo folders
 * into private storage, saves the media-store paths under DEFAULT_STORAGE_PATH, fixes directory
 * permissions and rescans. onRestore gathers every image, video and audio path and removes the OBB
 * contents and MP4s from that list. It restores the default contents and, when demo reset is
 * enabled, deletes the remaining files. It then recopies missing MP4s and the note folders and
 * rescans, including the deleted paths.
 */
package com.samsung.dct.sta.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.samsung.dct.sta.StaPath;
import com.samsung.dct.sta.model.InstallInfoByUser;
import com.samsung.dct.sta.model.InstallInfoFromObb;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.utils.Log;
import com.samsung.dct.utils.StaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaRestoreManager implements RestoreManager {

	private final static String LOG_TAG = "MediaRestoreManager";
	/**
	 * The three external media tables that both passes query.
	 */
	private static final Uri[] mediaUriSet = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };

	private static final String MP4_PATH = StaPath.MP4_DST_PATH;

	private static final String SNOTE_NAME = "S Note";
	private static final String SMEMO_NAME = "SMemo";
	private static final String SNOTE_PATH = Environment.getExternalStorageDirectory() + File.separator + SNOTE_NAME;
	private static final String SMEMO_PATH = Environment.getExternalStorageDirectory() + File.separator + SMEMO_NAME;

	/**
	 * Instance fields, because they depend on the context's files directory.
	 */
	private final String SNOTE_FILES_PATH;
	private final String SMEMO_FILES_PATH;

	Context ctxt;

	public MediaRestoreManager(Context ctxt) {
		this.ctxt = ctxt;
		SNOTE_FILES_PATH = ctxt.getFilesDir() + File.separator + SNOTE_NAME;
		SMEMO_FILES_PATH = ctxt.getFilesDir() + File.separator + SMEMO_NAME;
	}

	@Override
	public void initManager() throws Exception {

	}

	@Override
	public void deinitManager() throws Exception {

	}

	@Override
	public void onRestore() throws Exception {
		ContentResolver cr = ctxt.getContentResolver();
		List<String> mediaFiles = new ArrayList<String>();

		for (Uri uri : mediaUriSet) {
			// A null cursor is logged and that table is skipped.
			Cursor cursor = cr.query(uri, null, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

				while (cursor.moveToNext()) {
					String value = cursor.getString(columnIndex);
					mediaFiles.add(value);
				}

				cursor.close();
			} else
				Log.e(LOG_TAG, "Cursor is null for: " + uri.toString());
		}

		List<String> installedFileList = InstallInfoFromObb.getInstalledContents(ctxt);
		for (String path : installedFileList) {
			// remove returns true only when the path was listed; removed paths are kept and escape
			// the deletion below.
			if (mediaFiles.remove(path)) {
				Log.d(LOG_TAG, path + "is Skipped");
			}
		}

		for (String path : InstallInfoFromObb.getInstalledMp4(ctxt)) {
			// MP4 entries are names relative to MP4_PATH, e.g. "demo.mp4" becomes MP4_PATH +
			// "/demo.mp4".
			String fileName = MP4_PATH + File.separator + path;
			if (mediaFiles.remove(fileName)) {
				Log.v(LOG_TAG, path + "is Skipped");
			}
		}

		// restore contents from internal storage
		FileUtils.restoreDirectory(StaPath.DEFAULT_DST_PATH, StaPath.COPY_STORAGE_PATH);

		// delete all other contents
		for (String path : mediaFiles) {
			File f = new File(path);
			// With demo reset disabled, nothing is deleted, but the paths are still passed to the
			// scan at the end.
			if (StaUtils.isDemoResetEnabled()) {
				if (f.exists()) {
					f.delete();
					Log.d(LOG_TAG, path + " is deleted");
				}
			} else {
				Log.d(LOG_TAG, path + " is NOT deleted");
			}
		}

		// restore mp4 files
		File dir = new File(MP4_PATH);
		// Creates the target folder for the copies; the false result for an existing folder is
		// ignored.
		dir.mkdirs();
		for (String path : InstallInfoFromObb.getInstalledMp4(ctxt)) {
			String dst = MP4_PATH + File.separator + path;
			File f = new File(dst);
			// Only missing MP4s are copied back from the private "mp4" folder; an existing file is
			// left as it is.
			if (!f.exists()) {
				String src = ctxt.getFileStreamPath("mp4").getAbsolutePath() + File.separator + path;
				FileUtils.copyFile(new File(src), new File(dst));
				Log.d(LOG_TAG, path + "is restored");
			}
		}

		FileUtils.restoreDirectory(SNOTE_FILES_PATH, SNOTE_PATH);
		FileUtils.restoreDirectory(SMEMO_FILES_PATH, SMEMO_PATH);

		// The deleted paths go to the scanner along with every file still present, so their rows
		// can be dropped.
		sendMediaScanStartIntent(mediaFiles);
	}

	@Override
	public void onBackup() throws Exception {

		FileUtils.copyDirectory(SNOTE_PATH, SNOTE_FILES_PATH);
		FileUtils.copyDirectory(SMEMO_PATH, SMEMO_FILES_PATH);

		// save media list
		ContentResolver cr = ctxt.getContentResolver();

		List<String> installedMediaList = new ArrayList<String>();

		for (Uri uri : mediaUriSet) {
			Cursor cursor = cr.query(uri, null, null, null, null);
			if (cursor == null) {
				Log.e(LOG_TAG, "Cursor is null for: " + uri.toString());
				continue;
			}
			int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

			while (cursor.moveToNext()) {
				String value = cursor.getString(columnIndex);
				// Only media under the retail storage path is saved as baseline content.
				if (value.startsWith(StaPath.DEFAULT_STORAGE_PATH))
					installedMediaList.add(value);
			}

			cursor.close();
		}
		// The media under the retail storage path make up the saved contents list
		// (optimal_contents.xml).
		InstallInfoByUser.setInstalledContents(ctxt, installedMediaList);

		// set permission for all contents directory

		FileUtils.chagneDirPermission(StaPath.DEFAULT_DST_PATH);

		sendMediaScanStartIntent();
	}

	public void sendMediaScanStartIntent() {
		sendMediaScanStartIntent(new ArrayList<String>());
	}

	// MEDIA_MOUNTED is a protected broadcast and a scan request for a directory does not walk it
	// before Android 10, so every file under the external storage root, and every given (deleted)
	// path, is passed to the scanner; a path that is gone drops its stale row.
	private void sendMediaScanStartIntent(List<String> paths) {
		addFiles(Environment.getExternalStorageDirectory(), paths);
		MediaScannerConnection.scanFile(ctxt, paths.toArray(new String[paths.size()]), null, null);
	}

	/**
	 * listFiles returns null for a regular file, so files become leaves. Example: root/Music/a.mp3
	 * adds ".../Music/a.mp3", while an empty directory returns an empty array and adds nothing.
	 */
	private void addFiles(File f, List<String> paths) {
		File[] children = f.listFiles();
		if (children == null) {
			paths.add(f.getAbsolutePath());
		} else {
			for (File child : children)
				addFiles(child, paths);
		}
	}

}

/*
 * Constants for where retail media content and its update files live, computed once at class load
 * from the external storage directory and the SDK level. The static block chooses the values that
 * differ by platform version.
 */
package com.samsung.dct.sta;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class StaPath {
	public static final String LOCAL_UPDATE_FILE_NAME = "RetailMedia.main";
	/**
	 * Both update files sit in the public Downloads directory; with Downloads at /sdcard/Download
	 * the main file is /sdcard/Download/RetailMedia.main.
	 */
	public static final String LOCAL_UPDATE_FILE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "RetailMedia.main";
	public static final String LOCAL_UPDATE_PATCH_FILE_NAME = "RetailMedia.patch";
	public static final String LOCAL_UPDATE_PATCH_FILE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "RetailMedia.patch";
	public static String MIRROR_PATH;
	public static final String DIRECTORY_NAME = ".RetailMedia";
	public static final String COPY_DIRECTORY_NAME = "RetailMedia";
	public static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String DEFAULT_DST_PATH;
	public static final String DEFAULT_STORAGE_PATH	= EXTERNAL_STORAGE + File.separator + DIRECTORY_NAME;
	public static final String COPY_STORAGE_PATH = EXTERNAL_STORAGE + File.separator + COPY_DIRECTORY_NAME;
	public static String MP4_DST_PATH;
	public static final String CERT_FILENAME = "retail.x509";
	public static final String MASTER_PASSWORD_FILENAME = "master";
	public static final String OPTIMAL_CONTENTS_LIST_FILE = "optimal_contents.xml";
	public static final String OPTIMAL_APP_LIST_FILE = "optimal_app.xml";
	public static final String INSTALL_INFO_FILE_NAME = "install_info.xml";
	public static final String LAUNCHER_CONFIG_FILE = "launcher.json";
	public static final String KIDSMODE_CONFIG_FILE = "kidsmode.json";
	public static final String STA_DIR_NAME = "sta";
	public static final String KIDSMODE_DIR_NAME = "kidsmode";
	public static final String APP_CONTENT_DIR_NAME = "appcontent";
	public static final String MP4_DIR_NAME = "mp4";
	public static final String LEGACY_MIRROR_PATH = "/data/media";
	
	static {
		// Above SDK 16 the last name of the external storage directory is appended; e.g.
		// /storage/emulated/0 gives /data/media/0, while SDK 16 and below keep /data/media.
		if (Build.VERSION.SDK_INT > 16) {
			File ext = Environment.getExternalStorageDirectory();
			MIRROR_PATH = LEGACY_MIRROR_PATH + File.separator + ext.getName();
		} else {
			MIRROR_PATH = LEGACY_MIRROR_PATH;
		}
		// DEFAULT_DST_PATH is final and set only here, after MIRROR_PATH is chosen:
		// /data/media/0/.RetailMedia in the example above.
		DEFAULT_DST_PATH = MIRROR_PATH + File.separator + DIRECTORY_NAME;
		
		// From SDK 19 movies go under the copy directory, e.g. <external>/RetailMedia/Movies;
		// before that they go straight under external storage.
		if (Build.VERSION.SDK_INT >= 19) {
			MP4_DST_PATH = COPY_STORAGE_PATH + File.separator + Environment.DIRECTORY_MOVIES;
		} else {
			MP4_DST_PATH = EXTERNAL_STORAGE + File.separator + Environment.DIRECTORY_MOVIES;
		}
	}
}

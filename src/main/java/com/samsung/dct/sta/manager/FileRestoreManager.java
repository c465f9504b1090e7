/*
 * Tracks files and directories created under the watched paths, recording them in added_file.xml
 * with Simple XML, and deletes them on restore. Observer threads add paths on CREATE or MOVED_TO
 * and drop them on MOVED_FROM or DELETE. onRestore and onBackup touch the same XML file, and every
 * access to it holds lockFileObserver. initManager must run first, because it sets xmlFile, which
 * every other path dereferences.
 */
package com.samsung.dct.sta.manager;

import android.content.Context;
import android.os.FileObserver;

import com.samsung.dct.sta.model.FileBackupInfo;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FileRestoreManager implements RestoreManager {

	final private static String OPTIMAL_FILE_LIST_FILE = "added_file.xml";
	
	private class FileChangeObserver extends FileObserver {

		private final static String LOG_TAG = "FileChangeObserver";

		private String basePath;

		public FileChangeObserver(String path) {
			super(path);
			// The trailing separator lets the event's relative name join into a full path, e.g.
			// "/sdcard/Download" plus "a.jpg" gives "/sdcard/Download/a.jpg".
			this.basePath = path + File.separator;
		}

		@Override
		public void onEvent(int event, String path) {
			Serializer serializer = new Persister();
			String s = basePath + path;
			Log.e(LOG_TAG, String.format("%s %d", s, event));
			// Shared with onRestore and onBackup, so the XML is never read and rewritten by an
			// observer thread and the caller at once.
			synchronized (lockFileObserver) {
				// Directory events carry IN_ISDIR above the event bits, so only the event bits are
				// matched.
				switch (event & FileObserver.ALL_EVENTS) {
				case FileObserver.CREATE:
				case FileObserver.MOVED_TO:
					try {
						FileBackupInfo addedInfo = null;
						// With no file yet, an empty record is started; each event reads, changes
						// and rewrites the whole file.
						if(!xmlFile.exists())
							addedInfo = new FileBackupInfo();
						else
							addedInfo = serializer.read(FileBackupInfo.class, xmlFile);
						
						// Throws when the path is already gone by the time the event is handled;
						// that is logged and nothing is recorded.
						addFileToXml(s, addedInfo);
						serializer.write(addedInfo, xmlFile);
						
					} catch (Exception e) {
						Log.e(LOG_TAG, "File Add Failed", e);
					}
					break;
				case FileObserver.MOVED_FROM:
				case FileObserver.DELETE:
					try {
						if(xmlFile.exists()) {
							FileBackupInfo removedInfo = serializer.read(FileBackupInfo.class, xmlFile);
							// List.remove drops only the first matching entry in each list, so a
							// path recorded twice keeps one copy.
							removeFileFromXml(s, removedInfo);
							serializer.write(removedInfo, xmlFile);
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "File Remove Failed", e);
					}
					break;
				}
			}
		}

	}

	private List<FileChangeObserver> observers = new ArrayList<FileChangeObserver>();
	private Object lockFileObserver = new Object();
	private File xmlFile;
	
	private Context ctxt;

	public FileRestoreManager(Context ctxt, List<File> pathToObserve) {
		for (File f : pathToObserve)
			observers.add(new FileChangeObserver(f.getAbsolutePath()));
		this.ctxt = ctxt;
	}

	public FileRestoreManager(Context ctxt, String basePath) {
		observers.add(new FileChangeObserver(basePath));
		this.ctxt =ctxt;
	}

	@Override
	public void initManager() throws Exception {
		// The record sits in "sta" under the app's files directory.
		xmlFile = new File(ctxt.getFileStreamPath("sta"), OPTIMAL_FILE_LIST_FILE);
		startFileObservers();
	}
	
	@Override
	public void deinitManager() throws Exception {
		stopFileObservers();
	}
	
	@Override
	public void onRestore() throws Exception {
		Serializer serializer = new Persister();
		// Observers are stopped so the deletions below do not come back as DELETE events.
		stopFileObservers();
		
		synchronized (lockFileObserver) {
			if (xmlFile.exists()) {
				FileBackupInfo addedInfo = serializer.read(FileBackupInfo.class, xmlFile);
				// A null parent makes File use each recorded name as is; recorded names are
				// already full paths.
				deleteFiles(null, addedInfo);
				xmlFile.delete();
			}
		}
		startFileObservers();
	}

	@Override
	public void onBackup() throws Exception {
		synchronized (lockFileObserver) {
			if(xmlFile.exists())
				xmlFile.delete();
		}
		
		// Observers start after the record is cleared, so only files created from now on are
		// tracked.
		startFileObservers();
	}

	private void deleteFiles(String path, FileBackupInfo info) {
		List<String> files, dirs;
		files = info.getFiles();
		dirs = info.getDirs();
		
		if (files != null) {
			for (String fileName : files) {

				File f = new File(path, fileName);
				if (f.exists())
					f.delete();
			}
		}
		
		if (dirs != null) {
			for (String dirName : dirs) {
				File f = new File(path, dirName);
				if (f.exists())
					FileUtils.deleteDirectory(f.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Picks the dirs or files list by the path's current type and creates it when the getter
	 * returns null. It sets the list back on the record and does not check for duplicates.
	 */
	private void addFileToXml(String filePath, FileBackupInfo info) throws Exception {
		File file = new File(filePath);
		if(!file.exists())
			throw new Exception("Cannot Find File " + filePath);
		
		List<String> list;
		if(file.isDirectory())
			list = info.getDirs();
		else
			list = info.getFiles();
		
		if(list == null)
			list = new ArrayList<String>();
		
		list.add(filePath);
		
		if(file.isDirectory())
			info.setDirs(list);
		else 
			info.setFiles(list);
	}

	private void removeFileFromXml(String filePath, FileBackupInfo info) {
		List<String> list;
		list = info.getDirs();
		if(list != null)
			list.remove(filePath);
		list = info.getFiles();
		if(list != null)
			list.remove(filePath);
	}
	
	private void startFileObservers() {
		for (FileObserver observer : observers)
			observer.startWatching();
	}

	private void stopFileObservers() {
		for (FileObserver observer : observers)
			observer.stopWatching();
	}

}

package com.sec.analytics.data.collection.content;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.sec.analytics.data.collection.AsyncDataCollector;

/**
 * Reports each download completed by the download manager while a listener is set.
 */
public class DownloadedFileInfoCollector implements AsyncDataCollector<Object> {
	private static DownloadedFileInfoCollector mInstance;
	private final Context mContext;
	private OnChangeListener<Object> mOnChangeListener;

	public static class DownloadedFileInfo {
		private final String fileName;
		private final long size;

		DownloadedFileInfo(String fileName, long size) {
			this.fileName = fileName;
			this.size = size;
		}

		public String getFileName() {
			return fileName;
		}

		public long getSize() {
			return size;
		}

		@Override
		public String toString() {
			return "DownloadedFileInfo [fileName=" + fileName + ", size=" + size + "]";
		}
	}

	public static synchronized DownloadedFileInfoCollector getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DownloadedFileInfoCollector(context.getApplicationContext());
		}
		return mInstance;
	}

	private DownloadedFileInfoCollector(Context context) {
		mContext = context;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			OnChangeListener<Object> listener = mOnChangeListener;
			DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			if (id == -1 || listener == null || dm == null) {
				return;
			}
			Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
			if (c == null) {
				return;
			}
			try {
				if (c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
					listener.onChange(new DownloadedFileInfo(c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)),
							c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))));
				}
			} finally {
				c.close();
			}
		}
	};

	@Override
	public synchronized void setOnChangeListener(OnChangeListener<Object> listener) {
		if (listener != null && mOnChangeListener == null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				mContext.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
			} else {
				mContext.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
		} else if (listener == null && mOnChangeListener != null) {
			mContext.unregisterReceiver(mReceiver);
		}
		mOnChangeListener = listener;
	}
}

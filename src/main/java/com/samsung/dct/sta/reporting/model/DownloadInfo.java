package com.samsung.dct.sta.reporting.model;

/**
 * Apps and files downloaded during a session.
 */
public class DownloadInfo {
	AppDownloadInfo[] applications;
	FileDownloadInfo[] files;

	public static class AppDownloadInfo {
		String packageName;
		String appVersion;
		long size;
		String localTimeStamp;

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public void setAppVersion(String appVersion) {
			this.appVersion = appVersion;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public void setLocalTimeStamp(String localTimeStamp) {
			this.localTimeStamp = localTimeStamp;
		}
	}

	public static class FileDownloadInfo {
		String name;
		long size;
		String localTimeStamp;

		public void setName(String name) {
			this.name = name;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public void setLocalTimeStamp(String localTimeStamp) {
			this.localTimeStamp = localTimeStamp;
		}
	}

	public AppDownloadInfo[] getApplications() {
		return applications;
	}

	public void setApplications(AppDownloadInfo[] applications) {
		this.applications = applications;
	}

	public FileDownloadInfo[] getFiles() {
		return files;
	}

	public void setFiles(FileDownloadInfo[] files) {
		this.files = files;
	}
}

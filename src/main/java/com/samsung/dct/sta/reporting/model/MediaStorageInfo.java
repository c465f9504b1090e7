/*
 * Holds picture, video and audio storage totals as boxed Long fields, each null until set, so a
 * missing figure differs from zero; accessors pass values through unchanged.
 */
package com.samsung.dct.sta.reporting.model;

public class MediaStorageInfo {

	private Long pictureStorage;
	private Long videoStorage;
	private Long audioStorage;
	

	public Long getPictureStorage() {
		return pictureStorage;
	}

	public void setPictureStorage(Long pictureStorage) {
		this.pictureStorage = pictureStorage;
	}

	public Long getVideoStorage() {
		return videoStorage;
	}

	public void setVideoStorage(Long videoStorage) {
		this.videoStorage = videoStorage;
	}

	public Long getAudioStorage() {
		return audioStorage;
	}

	public void setAudioStorage(Long audioStorage) {
		this.audioStorage = audioStorage;
	}

}

/*
 * Holds the available, free and total byte counts of one volume as boxed Long values, so an unset
 * count stays null rather than 0; no relation between them is checked.
 */
package com.samsung.dct.sta.reporting.model;

public class StorageVolumeInfo {

	private Long availableBytes;
	private Long freeBytes;
	private Long totalBytes;	
	
	public Long getAvailableBytes() {
		return availableBytes;
	}
	public void setAvailableBytes(Long availableBytes) {
		this.availableBytes = availableBytes;
	}
	public Long getFreeBytes() {
		return freeBytes;
	}
	public void setFreeBytes(Long freeBytes) {
		this.freeBytes = freeBytes;
	}
	public Long getTotalBytes() {
		return totalBytes;
	}
	public void setTotalBytes(Long totalBytes) {
		this.totalBytes = totalBytes;
	}

}

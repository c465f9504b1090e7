/*
 * Groups up to three StorageVolumeInfo entries (internal, external and secondary), each null until
 * its setter is called.
 */
package com.samsung.dct.sta.reporting.model;

public class StorageInfo {

	private StorageVolumeInfo internalVolume;

	private StorageVolumeInfo externalVolume;
	
	private StorageVolumeInfo secondaryVolume;
	
	/**
	 * Static constants rather than per-instance data, so serializing an instance with Gson does
	 * not emit them; nothing in this class reads them itself.
	 */
	public final static String EXTERNAL_STORAGE     = "EXTERNAL_STORAGE";
	public final static String SECONDARY_STORAGE    = "SECONDARY_STORAGE";

	public StorageVolumeInfo getInternalVolume() {
		return internalVolume;
	}

	public void setInternalVolume(StorageVolumeInfo internalVolume) {
		this.internalVolume = internalVolume;
	}

	public StorageVolumeInfo getExternalVolume() {
		return externalVolume;
	}

	public void setExternalVolume(StorageVolumeInfo externalVolume) {
		this.externalVolume = externalVolume;
	}

	public StorageVolumeInfo getSecondaryVolume() {
		return secondaryVolume;
	}

	public void setSecondaryVolume(StorageVolumeInfo secondaryVolume) {
		this.secondaryVolume = secondaryVolume;
	}
}

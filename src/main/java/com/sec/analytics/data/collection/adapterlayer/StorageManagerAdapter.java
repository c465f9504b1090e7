package com.sec.analytics.data.collection.adapterlayer;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

/**
 * Volumes are read by position: index 0 is taken as internal storage and index 1 as the external
 * SD card.
 */
public class StorageManagerAdapter {

    private final static String TAG = "StorageManagerAdapter";
    private static StorageManagerAdapter mInstance;
    private Context mCxt;
    private StorageManager mStorageManager;
    boolean mMediaFormatRet;

    /**
     * The first context is kept for the lifetime of the process; later contexts are ignored.
     */
    public synchronized static StorageManagerAdapter getInstance(Context cxt) {
        if (mInstance == null) {
            mInstance = new StorageManagerAdapter(cxt);
        }

        return mInstance;
    }

    private StorageManagerAdapter(Context cxt) {
        mCxt = cxt;
        mStorageManager = (StorageManager) mCxt.getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Check whether an external storage volume is present
     * 
     * @param None
     * @return true if at least two storage volumes exist, else return false
     */
    public boolean isExternalSdCardPresent() {
        boolean sdCardPresent = false;
        StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
        int mStorageCount = storageVolumes.length;
        // Only the volume count is checked, so a second volume counts as present whether or not it
        // is mounted.
        if (mStorageCount >= 2) // SD card present
        {
            sdCardPresent = true;
        }
        return sdCardPresent;
    }

    /**
     * Get external sd path
     * 
     * @param None
     * @return external sd path
     */
    public String getExternalSdCardPath() {
        String externalSdCardPath = null;
        StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
        int mStorageCount = storageVolumes.length;
        if (mStorageCount > 1) // External SD card present
        {
            try {
                if (storageVolumes[1].getPath() != null) {
                    StorageVolume storageVolume = storageVolumes[1];
                    Log.d(TAG, "Subsystem : " + getSubSystem(storageVolume));
                    Log.d(TAG, "Path : " + storageVolume.getPath());

                    externalSdCardPath = storageVolume.getPath();
                }
            } catch (Error e) {
                e.printStackTrace();
            }
        }
        return externalSdCardPath;
    }

    /**
     * Check the state of external sd volume
     * 
     * @param None
     * @return Volume state like
     *         {@link android.os.Environment#MEDIA_MOUNTED},
     *         {@link android.os.Environment#MEDIA_UNMOUNTED}
     */
    public String getExternalSdCardState() {
        String extSdCardPath = getExternalSdCardPath();
        // With no second volume, or a null path, this returns null without asking the storage
        // manager.
        if (extSdCardPath == null)
            return null;

        return mStorageManager.getVolumeState(extSdCardPath);
    }

    /**
     * Get volume state
     * 
     * @param path path of the sd card
     * @return Volume state like
     *         {@link android.os.Environment#MEDIA_MOUNTED},
     *         {@link android.os.Environment#MEDIA_UNMOUNTED}
     */
    public String getVolumeState(String path) {
        return mStorageManager.getVolumeState(path);
    }

    /**
     * Get internal sd card path
     * 
     * @param None
     * @return internal sd path
     */
    public String getInternalSdCardPath() {
        String internalSdCardPath = null;
        StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
        int mStorageCount = storageVolumes.length;
        if (mStorageCount > 0) {
            try {
                if (storageVolumes[0].getPath() != null) {
                    StorageVolume storageVolume = storageVolumes[0];
                    Log.d(TAG, "Subsystem : " + getSubSystem(storageVolume));
                    Log.d(TAG, "Path : " + storageVolume.getPath());

                    // A fuse-backed first volume is reported as "/", so the internal state query
                    // is made for the root path.
                    if (getSubSystem(storageVolume).equals("fuse")) {
                        internalSdCardPath = "/";
                    } else {
                        internalSdCardPath = storageVolume.getPath();
                    }
                }
            } catch (Error e) {
                e.printStackTrace();
            }
        }
        return internalSdCardPath;
    }

    /**
     * Check the state of internal sd volume
     * 
     * @param None
     * @return Volume state like
     *         {@link android.os.Environment#MEDIA_MOUNTED},
     *         {@link android.os.Environment#MEDIA_UNMOUNTED}
     */
    public String getInternalSdCardState() {
        String intSdCardPath = getInternalSdCardPath();
        if (intSdCardPath == null)
            return null;

        return mStorageManager.getVolumeState(intSdCardPath);
    }

    /** Vendor StorageVolume.getSubSystem(); a device without it throws NoSuchMethodError. */
    private static String getSubSystem(StorageVolume volume) {
        try {
            return (String) StorageVolume.class.getMethod("getSubSystem").invoke(volume);
        } catch (ReflectiveOperationException e) {
            throw new NoSuchMethodError("getSubSystem");
        }
    }
}

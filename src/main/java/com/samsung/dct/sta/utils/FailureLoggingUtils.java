/*
 * Records report failures of three kinds, collection, storage and upload, each kept as one growing
 * string in the settings store under its own key, with records joined by "##". The log methods
 * timestamp a ReportFailureInfo and hand it to store, which reads the current string, appends the
 * record's toString form and writes the result back. The getters split that string and rebuild the
 * objects with ReportFailureInfo.getObject. Cleanup overwrites a key with an empty string instead
 * of removing it, and the private store helpers are synchronized on the class.
 */
package com.samsung.dct.sta.utils;

import android.content.Context;

import com.samsung.dct.sta.reporting.model.ReportFailureInfo;
import com.samsung.dct.sta.storage.RMSettings;

import java.util.ArrayList;
import java.util.List;

public class FailureLoggingUtils {
    /**
     * Must not occur inside a record's toString output, or getFailureInfo would split one record
     * into several pieces.
     */
    private static final String RECORD_SEPARATOR = "##";
    
    /**
     * These names are also the settings keys, so renaming one leaves records stored under the old
     * key unread.
     */
    private static final String FAILURE_TYPE_COLLECTION = "CollectionFailInfo";
    private static final String FAILURE_TYPE_STORAGE = "StorageFailInfo";
    private static final String FAILURE_TYPE_UPLOAD = "UploadFailInfo";
    
    /**
     * stores the collection failure in the settings store
     * @param context
     * @param reason
     * @return
     */
    public static int logCollectFailure(Context context, String reportType, String reason) {
        String timestamp = DeviceUtils.getCurrentTime();
        // Collection failures are always recorded with a size of 0.
        int reportSize = 0; //TODO: fix the report size
        ReportFailureInfo failureLog = new ReportFailureInfo(timestamp, reportType, reportSize, reason);
        return store(context, FAILURE_TYPE_COLLECTION, failureLog);
    }
    
    /**
     * stores the storage failure in the settings store
     * @param context
     * @param reportSize
     * @param reason
     * @return
     */
    public static int logStorageFailure(Context context, String reportType, int reportSize, String reason) {
        String timestamp = DeviceUtils.getCurrentTime();
        ReportFailureInfo failureLog = new ReportFailureInfo(timestamp, reportType, reportSize, reason);
        return store(context, FAILURE_TYPE_STORAGE, failureLog);
    }
    
    /**
     * stores the upload failure in the settings store
     * @param context
     * @param reportSize
     * @param reason
     * @return
     */
    public static int logUploadFailure(Context context, String reportType, int reportSize, String reason) {
        String timestamp = DeviceUtils.getCurrentTime();
        ReportFailureInfo failureLog = new ReportFailureInfo(timestamp, reportType, reportSize, reason);
        return store(context, FAILURE_TYPE_UPLOAD, failureLog);
    }
    
    
    /**
     * The read, append and write all run under one class-level lock, so two concurrent calls
     * cannot both read the same old string and lose a record. For example, stored "A" plus new
     * record B is written as "A##B". Returns 0 if the write succeeds and 1 otherwise.
     */
    private synchronized static int store(Context context, String failureType, ReportFailureInfo failureLog) {
        String failureRecord = failureLog.toString();
        String failureRecords = getLogFromStore(context, failureType);
        // After a cleanup the key holds "" rather than null, so the next append gives "##B".
        // getFailureInfo drops the leading empty piece only if getObject returns null for it.
        if (failureRecords != null) {
            failureRecords = failureRecords + RECORD_SEPARATOR + failureRecord;
        } else {
            failureRecords = failureRecord;
        }
        boolean updated = setLogInStore(context, failureType, failureRecords);
        return updated == true ? 0 : 1;
    }
    
    
    /**
     * get collection failures
     * @param context
     * @return
     */
    public static ReportFailureInfo[] getCollectionFailures(Context context) {
        ReportFailureInfo[] failures = getFailureInfo(context, FAILURE_TYPE_COLLECTION);
        // Callers get an empty array instead of null when nothing has been stored.
        if (failures == null) {
            failures = new ReportFailureInfo[0];
        }
        
        return failures;
    }
    
    /**
     * get storage failures
     * @param context
     * @return
     */
    public static ReportFailureInfo[] getStorageFailures(Context context) {
        
        ReportFailureInfo[] failures = getFailureInfo(context, FAILURE_TYPE_STORAGE);
        if (failures == null) {
            failures = new ReportFailureInfo[0];
        }
        
        return failures;
    }
    
    /**
     * get upload failures
     * @param context
     * @return
     */
    public static ReportFailureInfo[] getUploadFailures(Context context) {
        
        ReportFailureInfo[] failures =  getFailureInfo(context, FAILURE_TYPE_UPLOAD);
        
        if (failures == null) {
            failures = new ReportFailureInfo[0];
        }
        
        return failures;
    }
    
    
    /**
     * Cleans up the records of all failures
     * @param context
     * @return
     */
    public static boolean cleanUpAllFailures(Context context) {
        // All three cleanups run before the results are combined, so a failure in one does not
        // skip the others.
        boolean collectionLogClean = cleanUpCollectionFailures(context);
        boolean storageLogClean = cleanUpStorageFailures(context);
        boolean uploadLogClean = cleanUploadFailures(context);
        
        return collectionLogClean && storageLogClean && uploadLogClean;
    }
    
    /**
     * cleansup all records of collection failure
     * @param context
     * @return
     */
    public static boolean cleanUpCollectionFailures(Context context) {
        boolean status = removeLogFromStore(context, FAILURE_TYPE_COLLECTION);
        return status;
    }
    
    /**
     * cleansup all records of storage failure
     * @param context
     * @return
     */
    public static boolean cleanUpStorageFailures(Context context) {
        boolean status = removeLogFromStore(context, FAILURE_TYPE_STORAGE);
        return status;
    }
    
    
    /**
     * cleansup all records of upload failure
     * @param context
     * @return
     */
    public static boolean cleanUploadFailures(Context context) {
        boolean status = removeLogFromStore(context, FAILURE_TYPE_UPLOAD);
        return status;
    }
    
    
    private synchronized static String getLogFromStore(Context context, String failureType) {
        RMSettings settings = RMSettings.getInstance(context);
        return settings.getSetting(failureType);        
    }
    
    
    private synchronized static boolean setLogInStore(Context context, String failureType, String log) {
        RMSettings settings = RMSettings.getInstance(context);
        return settings.setSetting(failureType, log);
    }
    
    
    private synchronized static boolean removeLogFromStore(Context context, String failureType) {
        // Writes an empty string instead of deleting the key, so later reads get "" rather than
        // null.
        return RMSettings.getInstance(context).setSetting(failureType, "");
    }
    
    
    private static ReportFailureInfo[] getFailureInfo(Context context, String failureType) {
        ReportFailureInfo[] infos = null;
        List<ReportFailureInfo> failureInfoList = new ArrayList<ReportFailureInfo>();
        String log = getLogFromStore(context, failureType);
        if (log != null) {
            // split treats "##" as a regex and drops trailing empty pieces, so a log of just "##"
            // gives an empty array. In that case null is returned, and the public getters turn it
            // into an empty array.
            String[] failRecords = log.split(RECORD_SEPARATOR);
            
            if (failRecords == null || failRecords.length == 0){
                return infos;
            }
            
            for (String record : failRecords) {
                ReportFailureInfo failureLog = ReportFailureInfo.getObject(record);
                // Records that getObject cannot parse come back null and are skipped, so one bad
                // record does not fail the whole read.
                if (failureLog != null) {                    
                    failureInfoList.add(failureLog);    
                }
            }
            
            return failureInfoList.toArray(new ReportFailureInfo[failureInfoList.size()]);
        } else {
            return infos;
        }    
    }
}

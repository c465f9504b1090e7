/*
 * Records crashes. When installed as an uncaught-exception handler, it builds a report with the
 * message, stack frames and heap sizes, logs it, and writes it to a timestamped file in a folder
 * on external storage. It then hands the exception to the handler it displaced. The constructor
 * captures that handler, so it must run while the previous default handler is still installed.
 */
package com.samsung.dct.sta.helper;

import android.os.Environment;

import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;

import java.io.File;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final static String LOG_TAG = "CustomUncaughtExceptionHandler";
    private final static String DUMP_FOLDER = Environment.getExternalStorageDirectory().getPath()+File.separator+"rm_crash_logs"+File.separator+"com.samsung.dct.consumerretailagent.h";

    /** The handler this one replaced (on Android the platform's, which reports the crash and kills the process). */
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public CustomUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Taking an earlier instance's saved handler stops a chain of these handlers from forming
        // if the constructor runs more than once, so each crash is written once and the original
        // handler still runs.
        mDefaultHandler = prev instanceof CustomUncaughtExceptionHandler ? ((CustomUncaughtExceptionHandler) prev).mDefaultHandler : prev;
        File f = new File(DUMP_FOLDER);
        // The mkdirs result is ignored; if the folder cannot be made, the later write fails and
        // that failure is caught in uncaughtException.
        f.mkdirs();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringBuffer sb = new StringBuffer();
        sb.append("Uncaught exception: "+ex.getMessage());
        sb.append(getStackTrace(ex));
        // Bytes are divided by 1024 twice with integer truncation, so 201326592 bytes is reported
        // as 192 Mb.
        sb.append("\nMax application heap size: "+Runtime.getRuntime().maxMemory()/1024/1024+" Mb");
        sb.append("\nCurrent application heap size: "+Runtime.getRuntime().totalMemory()/1024/1024+" Mb");
        sb.append("\n");
        String exceptionDetails = sb.toString();
        Log.e(LOG_TAG, exceptionDetails);
        String dumpFileName = DUMP_FOLDER+File.separator+System.currentTimeMillis()+".log";
        try {
            FileUtils.writeFile(dumpFileName, exceptionDetails);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Can't dump memory: "+e.getMessage(), e);
        }
        // The previous handler is called last, so the report is on disk before it runs.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private static String getStackTrace(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        // Only this throwable's own frames are listed; its cause chain is not walked.
        for (StackTraceElement ele:ex.getStackTrace()) {
            sb.append("\n"+ele.toString());
        }
        return sb.toString();
    }
}

/*
 * Wraps android.util.Log behind a severity bitmask, so each call is dropped unless canLog admits
 * it, and sends toast output through HelperUtils. The mask lives in one static field shared by
 * every caller. loadLogLevel and setLogLevel write it, and canLog tests it after the DISABLE_ALL
 * switch. The two-argument e is the exception: it hands off to t and then writes to
 * android.util.Log.e unconditionally.
 */
package com.samsung.dct.sta.utils;

import android.content.Context;
import android.os.Environment;

import com.samsung.dct.sta.helper.HelperUtils;

import java.io.File;

public class Log {

	/**
	 * Passed by e(tag,msg) as specialDebug; while false, that path goes through the gated
	 * t(tag,msg) rather than the direct HelperUtils toast.
	 */
	public static final boolean DEBUG = false;
	/**
	 * Checked first in canLog, so while true every gated method returns 0 without logging,
	 * whatever LOG_LEVEL holds.
	 */
	public static final boolean DISABLE_ALL = true;
	
    // Log levels
	public static final int LOG_LEVEL_VERBOSE = 0x01;
	public static final int LOG_LEVEL_INFO = 0x02;
	public static final int LOG_LEVEL_DEBUG = 0x04;
	public static final int LOG_LEVEL_WARNING = 0x08;
	public static final int LOG_LEVEL_ERROR = 0x10;
	public static final int LOG_LEVEL_TOAST = 0x20;
	/**
	 * Union of all six bits, 0x3F; passing it to setLogLevel admits every severity once
	 * DISABLE_ALL is off.
	 */
	public static final int LOG_LEVEL_ALL = (LOG_LEVEL_VERBOSE
										| LOG_LEVEL_INFO
										| LOG_LEVEL_DEBUG
										| LOG_LEVEL_WARNING
										| LOG_LEVEL_ERROR 
										| LOG_LEVEL_TOAST);
	
    /**
     * Bitmask of admitted severities, defaulting to 0x10 so only errors pass; being static, one
     * setLogLevel call changes filtering for every caller.
     */
    private static int LOG_LEVEL = LOG_LEVEL_ERROR;
    
    
	
    public static void loadLogLevel(Context context) 
    {
    		// The context is unused; this resets the mask to errors only, discarding any earlier
    		// setLogLevel value.
    		LOG_LEVEL = LOG_LEVEL_ERROR;
    }
    
    public static int getLogLevel()
    {
    	return LOG_LEVEL;
    }
    
    public static boolean setLogLevel(Context context, int level)
    {
    	// Stores the mask as given with no range check and always reports success.
    	LOG_LEVEL = level;
    	return true;
    }
	
    public static boolean canLog(int severity)
    {
    	if (DISABLE_ALL) return false;
    	
        // Bit test: mask 0x10 with WARNING 0x08 gives 0 and is refused, while mask 0x3F with 0x08
        // gives 0x08 and is admitted.
        if ((LOG_LEVEL & severity) != 0)
            return true;
        
        return false;
    }
    
	public static int v(String tag, String msg)
	{
		if (canLog(LOG_LEVEL_VERBOSE))
			return android.util.Log.v(tag, msg);
		return 0;
	}
	
	public static int v(String tag, String msg, Throwable tr)
	{
		if (canLog(LOG_LEVEL_VERBOSE))
			return android.util.Log.v(tag, msg, tr);
		return 0;
	}
	
	public static int d(String tag, String msg)
	{
		if (canLog(LOG_LEVEL_DEBUG))
			return android.util.Log.d(tag, msg);
		return 0;
	}
	
	public static int d(String tag, String msg, Throwable tr)
	{
		if (canLog(LOG_LEVEL_DEBUG))
			return android.util.Log.d(tag, msg, tr);
		return 0;
	}

	public static int i(String tag, String msg)
	{
		if (canLog(LOG_LEVEL_INFO))
			return android.util.Log.i(tag, msg);
		return 0;
	}
	
	public static int i(String tag, String msg, Throwable tr)
	{
		if (canLog(LOG_LEVEL_INFO))
			return android.util.Log.i(tag, msg, tr);
		return 0;
	}
	
	public static int w(String tag, String msg)
	{
		if (canLog(LOG_LEVEL_WARNING))
			return android.util.Log.w(tag, msg);
		return 0;
	}
	
	public static int w(String tag, String msg, Throwable tr)
	{
		if (canLog(LOG_LEVEL_WARNING))
			return android.util.Log.w(tag, msg, tr);
		return 0;
	}
	
	public static int e(String tag, String msg)
	{
		// With DEBUG false this reaches t(tag,msg), which is gated; the tag gets " : " here and t
		// appends another, so a toast would read "tag :  : msg".
		t(tag + " : ", msg, Log.DEBUG);
		// Written regardless of canLog, so this overload logs even while DISABLE_ALL is true.
		return android.util.Log.e(tag, msg);
	}
	
	public static int e(String tag, String msg, Throwable tr)
	{
		// The toast is attempted before the level check and is itself gated by the TOAST bit.
		showToast(tag + " : " + msg);		
		if (canLog(LOG_LEVEL_ERROR))
			return android.util.Log.e(tag, msg, tr);
		return 0;
	}
	
	public static int t(String tag, String msg)
	{
        showToast(tag + " : " + msg);
		return d(tag, msg);
	}
	
	public static int t(String tag, String msg, Throwable tr)
	{
		showToast(tag + " : " + msg);
		return d(tag, msg, tr);
	}
    
    public static  int t(String tag, String msg, boolean specialDebug){
        if (!specialDebug){
            return t(tag, msg);
        } else {
            // Bypasses canLog, so this toast shows even when all logging is disabled.
            HelperUtils.showToast(msg, false);
            return 0;
        }
    }
	
    /**
     * The s overloads are admitted by the WARNING bit and write at warning priority, like w.
     */
    public static int s(String tag, String format, Throwable tr)
    {
    	if (canLog(LOG_LEVEL_WARNING))
			return android.util.Log.w(tag, format, tr);
		return 0;
    }
    
    public static int s(String tag, String format)
    {
    	if (canLog(LOG_LEVEL_WARNING))
			return android.util.Log.w(tag, format);
		return 0;
    }
    
    public static void printStackTrace(String TAG, StackTraceElement[] ste) 
    {
    	// Checked once up front so a refused level skips the loop; each frame then goes through d,
    	// which checks again.
    	if (canLog(LOG_LEVEL_DEBUG)) {	    	
	    	for (StackTraceElement ele : ste )
	    	{
	    		d(TAG, ele.toString());
	    	}
    	}
    }
    
    public static void printFSMemory() 
    {
		File sdcardstore = new File ( Environment.getExternalStorageDirectory( ).getAbsolutePath( ) );
		// Integer division truncates to whole mebibytes, e.g. 1,610,612,736 bytes gives 1536.
		long totalSpaceInMb = sdcardstore.getTotalSpace() / (1024L * 1024L); 
		long usableSpaceInMb = sdcardstore.getUsableSpace() / (1024L * 1024L);
		long freeSpaceInMb = sdcardstore.getFreeSpace() / (1024L * 1024L);
		
		// The storage queries and formatting run before d decides, so they happen even when debug
		// output is refused.
		d("FS-Memory-Footprint", String.format("Total Space(%d in Mb)\tUsable Space(%d in Mb)\tFree space(%d in Mb)", totalSpaceInMb, usableSpaceInMb, freeSpaceInMb));
    }
    
    private static void showToast(String msg)
    {
    	// Needs the TOAST bit 0x20, which the default errors-only mask lacks.
    	if (canLog(LOG_LEVEL_TOAST)) {
            HelperUtils.showToast(msg, false);
        }
    }
}

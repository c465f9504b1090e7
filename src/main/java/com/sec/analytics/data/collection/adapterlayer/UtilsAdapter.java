/*
 * Gathers static pass-throughs to platform service, file, property, network and hex utilities.
 * Most methods delegate directly. Three reach methods by reflection and turn any reflective
 * failure into NoSuchMethodError, and intToHexString is computed locally.
 */
package com.sec.analytics.data.collection.adapterlayer;

import android.net.NetworkUtils;
import android.os.Environment;
import android.os.FileUtils;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.android.internal.util.HexDump;

import java.io.File;
import java.net.InetAddress;

public class UtilsAdapter {

    public static IBinder getService(String serviceName)
    {
        return ServiceManager.getService(serviceName);
    }

    /**
     * Ignores both arguments and returns -1 on every call.
     */
    public static int getPermissions(String string, int [] arr) {
        return -1;
    }

    public static void readProcLines(String fileName, String [] strArr, long[] values) {
        android.os.Process.readProcLines(fileName, strArr, values);
    }

    public static int setPermissions(String file, int mode, int uid, int gid) {
        return FileUtils.setPermissions(file, mode, uid, gid);
    }

    public static void addService(String serviceName, IBinder obj )
    {
        ServiceManager.addService(serviceName, obj );
    }

    public static boolean copyFile(File sourceFile, File destFile) {
        return FileUtils.copyFile(sourceFile, destFile);
    }

    public static File getSystemSecureDirectory() {
        try {
            // Invokes a static method with a null target. A missing method, an access failure or
            // an exception inside the method all surface as NoSuchMethodError.
            return (File) Environment.class.getMethod("getSystemSecureDirectory").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new NoSuchMethodError("getSystemSecureDirectory");
        }
    }

    public static String getSystemProperty(String key) {
        return SystemProperties.get(key);
    }

    public static int getIntSystemProperty(String key, int defaultValue){
        return SystemProperties.getInt(key, defaultValue);
    }

    public static void setSystemProperty(String key, String value) {
        SystemProperties.set(key, value);
    }

    public static String getSystemProperty(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    public static InetAddress numericToInetAddress(String hostname) {
        return NetworkUtils.numericToInetAddress(hostname);
    }

    public static byte[] parseNumericAddress(String hostname) {
        try {
            // Returns the raw address bytes, 4 for IPv4 or 16 for IPv6, of the InetAddress built
            // by the reflected static parser.
            return ((InetAddress) InetAddress.class.getMethod("parseNumericAddress", String.class).invoke(null, hostname)).getAddress();
        } catch (ReflectiveOperationException e) {
            throw new NoSuchMethodError("parseNumericAddress");
        }
    }

    /**
     * Pads with leading zeros but never truncates. intToHexString(255, true, 4) gives "FF", then
     * "00FF". A negative value such as -1 already has eight digits and is returned as is.
     */
    public static String intToHexString(int integer, boolean type, int length) {
        // hex digits (upper case when type is true), zero-padded to at least length digits
        StringBuilder hex = new StringBuilder(type ? Integer.toHexString(integer).toUpperCase() : Integer.toHexString(integer));
        while (hex.length() < length) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }

    public static String toHexString(byte[] buffer) {
        return HexDump.toHexString(buffer);
    }

    public static byte[] hexStringToByteArray(String hexString) {
        return HexDump.hexStringToByteArray(hexString);
    }
}

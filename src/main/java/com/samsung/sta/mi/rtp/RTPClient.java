/*
 * Base for clients that turn text into UTF-8 packets ending in PACKET_DELIMITER and hand them,
 * with a stream name as subject, to the subclass's sendData(byte[], String). Four category stream
 * names are static, so one setter call changes the target for every instance in the process. Each
 * starts at KINESIS_STREAM, and passing null to a setter restores that default. Each category send
 * method reads its static field at call time, so changing a stream only affects later sends.
 */
package com.samsung.sta.mi.rtp;

import android.content.Context;
import android.util.Log;

import com.samsung.sea.mi.generic.TransportClient;

import java.io.UnsupportedEncodingException;

public abstract class RTPClient extends TransportClient
{
    private static final String LOG_TAG = RTPClient.class.getSimpleName();
    public static final String PACKET_DELIMITER = "<END>";
    /**
     * The application context is stored so a long-lived client does not keep a shorter-lived
     * context such as an activity reachable.
     */
    protected final Context mAppContext;
    protected static final String KINESIS_STREAM = "retailDeviceStream";
    /**
     * Not final so the setters below can redirect this category; resetStream and null arguments
     * restore KINESIS_STREAM.
     */
    protected static String KINESIS_APP_ANALYTICS_STREAM = KINESIS_STREAM;
    protected static String KINESIS_DEVICE_COMPLIANCE_STREAM = KINESIS_STREAM;
    protected static String KINESIS_CMS_ANALYTICS_STREAM = KINESIS_STREAM;
    protected static String KINESIS_CMS_COMPLIANCE_STREAM = KINESIS_STREAM;

    protected RTPClient(Context ctxt)
    {
        mAppContext = ctxt.getApplicationContext();
    }

    public static void resetStream() {
    	KINESIS_APP_ANALYTICS_STREAM = KINESIS_STREAM;
        KINESIS_DEVICE_COMPLIANCE_STREAM = KINESIS_STREAM;
        KINESIS_CMS_ANALYTICS_STREAM = KINESIS_STREAM;
        KINESIS_CMS_COMPLIANCE_STREAM = KINESIS_STREAM;
    }

    /**
     * Sets all four categories at once; null behaves exactly like resetStream.
     */
    public static void setStream(String kinesisStream) {
    	if ( kinesisStream == null ) {
    		resetStream();
    	} else {
	    	KINESIS_APP_ANALYTICS_STREAM = kinesisStream;
	    	KINESIS_DEVICE_COMPLIANCE_STREAM = kinesisStream;
	    	KINESIS_CMS_ANALYTICS_STREAM = kinesisStream;
	    	KINESIS_CMS_COMPLIANCE_STREAM = kinesisStream;
    	}
    }

    @Override
    public boolean sendData(byte[] byData)
    {
    	// Always uses KINESIS_STREAM, so none of the setters affect this overload.
    	return ( sendData(byData, KINESIS_STREAM) );
    }

    public boolean sendData(String szData, String szSubject)
    {
        // An empty string sends nothing and still reports true; szData is dereferenced without a
        // null check, so callers must pass a non-null value.
        boolean bRetVal = true;

        try
        {
            if (szData.length() > 0)
            {
                // The delimiter is appended before encoding, so "abc" goes out as the 8 bytes of
                // "abc<END>".
                final byte[] byData = (szData + PACKET_DELIMITER).getBytes("UTF-8");
                bRetVal = sendData(byData, szSubject);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(LOG_TAG, "UnsupportedEncodingException", e);
            // A failed encoding reports false and nothing is sent.
            bRetVal = false;
        }

        return bRetVal;
    }

    /**
     * Changes only the app analytics category; null restores KINESIS_STREAM.
     */
    public static void setAnalyticsStream(String kinesisStream) {
    	if ( kinesisStream == null ) {
    		KINESIS_APP_ANALYTICS_STREAM = KINESIS_STREAM;
    	} else {
    		KINESIS_APP_ANALYTICS_STREAM = kinesisStream;
    	}
    }

    // Send user analytics data to the app analytics stream (retailDeviceStream by default)
    public boolean sendAnalyticsData(String szData) {
    	return ( sendData(szData, KINESIS_APP_ANALYTICS_STREAM) );
    }

    /**
     * Changes only the device compliance category; null restores KINESIS_STREAM.
     */
    public static void setComplianceStream(String kinesisStream) {
    	if ( kinesisStream == null ) {
    		KINESIS_DEVICE_COMPLIANCE_STREAM = KINESIS_STREAM;
    	} else {
    		KINESIS_DEVICE_COMPLIANCE_STREAM = kinesisStream;
    	}
    }

    // Send device compliance data to the device compliance stream (retailDeviceStream by default)
    public boolean sendComplianceData(String szData) {
    	return ( sendData(szData, KINESIS_DEVICE_COMPLIANCE_STREAM) );
    }

    /**
     * Changes only the CMS analytics category; null restores KINESIS_STREAM.
     */
    public static void setCMSAnalyticsStream(String kinesisStream) {
    	if ( kinesisStream == null ) {
    		KINESIS_CMS_ANALYTICS_STREAM = KINESIS_STREAM;
    	} else {
    		KINESIS_CMS_ANALYTICS_STREAM = kinesisStream;
    	}
    }

    // Send CMS analytics data to the CMS analytics stream (retailDeviceStream by default)
    public boolean sendCMSAnalyticsData(String szData) {
    	return ( sendData(szData, KINESIS_CMS_ANALYTICS_STREAM) );
    }

    /**
     * Changes only the CMS compliance category; null restores KINESIS_STREAM.
     */
    public static void setCMSComplianceStream(String kinesisStream) {
    	if ( kinesisStream == null ) {
    		KINESIS_CMS_COMPLIANCE_STREAM = KINESIS_STREAM;
    	} else {
    		KINESIS_CMS_COMPLIANCE_STREAM = kinesisStream;
    	}
    }

    // Send CMS compliance data to the CMS compliance stream (retailDeviceStream by default)
    public boolean sendCMSComplianceData(String szData) {
    	return ( sendData(szData, KINESIS_CMS_COMPLIANCE_STREAM) );
    }

    /**
     * Subclasses deliver the finished packet and report success; every send method above ends
     * here.
     */
    public abstract boolean sendData(byte[] byData, String szSubject);

}

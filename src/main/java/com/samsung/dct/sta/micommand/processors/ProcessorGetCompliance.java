/*
 * Answers a compliance query: process reads five device state flags through utility helpers and
 * sends them back in a response addressed to the command id. Flags start as true and success as
 * false, and each flag is replaced only when its check returns.
 */
package com.samsung.dct.sta.micommand.processors;

import android.content.Context;
import android.os.Handler;

import com.samsung.dct.sta.micommand.MICommandUtils;
import com.samsung.dct.sta.micommand.model.commands.CommandGetCompliance;
import com.samsung.dct.sta.micommand.model.responses.ResponseGetCompliance;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.Log;

public class ProcessorGetCompliance extends MICommandReportingProcessor {
    private static final String LOG_TAG = ProcessorGetCompliance.class.getSimpleName();
    
    private Context mAppContext = null;
    private Handler mA2MQTTReportHandler = null;
    private CommandGetCompliance mCmd = null;

    /*
     * ProcessorGetCompliance()
     */
    public ProcessorGetCompliance( Context appContext, Handler a2MQTTReportHandler, CommandGetCompliance cmd ) {
        mAppContext = appContext;
        mA2MQTTReportHandler = a2MQTTReportHandler;
        mCmd = cmd;
    }
    
    /*
     * process()
     */
    @Override
    public void process() {
        Log.d( LOG_TAG, "process: mCmd="+mCmd );
        
        boolean cmdResult = false;
        // Defaults stay for any flag whose check was not reached. Example: if isAdminRemovable
        // throws, factoryResetEnabled holds its real value, the other four stay true, and success
        // stays false.
        boolean factoryResetEnabled = true;
        boolean adminRemovable = true;
        boolean miUninstallationEnabled = true;
        boolean malUninstallationEnabled = true;
        boolean rooted = true;

        if ( (mCmd != null) ) {
            Log.d( LOG_TAG, "process: preparing" );

            Log.d( LOG_TAG, "process: executing" );
            try {
                factoryResetEnabled = MICommandUtils.isFactoryResetEnabled( mAppContext );
                adminRemovable = MICommandUtils.isAdminRemovable( mAppContext );
                // The same uninstallation check runs first for this app's own package, then for a
                // fixed package name.
                miUninstallationEnabled = MICommandUtils.isApplicationUninstallationEnabled( mAppContext, mAppContext.getPackageName() );
                malUninstallationEnabled = MICommandUtils.isApplicationUninstallationEnabled( mAppContext, "com.sec.android.mal" );
                rooted = DeviceUtils.isDeviceRooted( mAppContext );
                // Set only after all five checks return; any exception is caught silently, leaving
                // it false.
                cmdResult = true;
            }
            catch ( Exception ex ) {}

            Log.d( LOG_TAG, "process: executed" );
        }
    
        // Send response
        if ( (mCmd != null) && (mCmd.id != null) && !mCmd.id.isEmpty() ) {
            // No response is sent for a null command or a null or empty id; with a null command
            // none of the checks run either.
            ResponseGetCompliance rsp = new ResponseGetCompliance();
            rsp.replyId = mCmd.id;
            rsp.success = cmdResult;
            rsp.factoryResetEnabled = factoryResetEnabled;
            rsp.adminRemovable = adminRemovable;
            rsp.miUninstallationEnabled = miUninstallationEnabled;
            rsp.malUninstallationEnabled = malUninstallationEnabled;
            rsp.rooted = rooted;
            sendResponse( mAppContext, rsp, mA2MQTTReportHandler );
        }
    }
}

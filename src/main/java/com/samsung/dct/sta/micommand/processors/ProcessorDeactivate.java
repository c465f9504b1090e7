/*
 * Carries out a deactivation command: process requires a token, authorizes it without allowing a
 * missing stored cookie, makes sure deactivation preconditions hold, then starts a background task
 * and notifies the user. The task waits five seconds, then either removes the app itself and shuts
 * it down when its admin receiver is inactive, or removes that admin through a reflective call. A
 * response with the command id as replyId is sent whenever that id is non-empty, reporting whether
 * the task was started.
 */
package com.samsung.dct.sta.micommand.processors;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.samsung.dct.retailagent.reporting.library.R;
import com.samsung.dct.sta.micommand.MICommandUtils;
import com.samsung.dct.sta.micommand.model.commands.CommandDeactivate;
import com.samsung.dct.sta.micommand.model.responses.ResponseDeactivate;
import com.samsung.dct.sta.utils.ExtInstallationUtils;
import com.samsung.dct.sta.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProcessorDeactivate extends MICommandReportingProcessor {
    private static final String LOG_TAG = ProcessorDeactivate.class.getSimpleName();
    
    /**
     * Delay in seconds; doInBackground multiplies it by 1000, so the sleep is 5000 ms.
     */
    private static final int DEACTIVATION_DELAY = 5;
    
    /**
     * Combined with the app's own package to build the admin ComponentName that is checked and
     * removed below.
     */
    private static final String ENTERPRISE_DEVICE_ADMIN_RECEIVER_CLASS = "com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver";
    
    private Context mAppContext = null;
    private Handler mA2MQTTReportHandler = null;
    private CommandDeactivate mCmd = null;

    /*
     * ProcessorDeactivate()
     */
    public ProcessorDeactivate( Context appContext, Handler a2MQTTReportHandler, CommandDeactivate cmd ) {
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
        
        // Stays false unless the token guard, authorization, preconditions and task start all
        // succeed.
        boolean cmdResult = false;
        
        // Prepare to execute
        if ( (mCmd != null) && ( !((mCmd.unconfirmedToken == null) || mCmd.unconfirmedToken.isEmpty()) ||
                                 !((mCmd.confirmedToken == null) || mCmd.confirmedToken.isEmpty()) ) ) {
            // Reached only with a command holding at least one non-empty token. authorize with
            // false refuses when no stored cookie exists; otherwise either token may match.
            Log.d( LOG_TAG, "process: preparing" );
            
            // Execute
            if ( authorize( false, mCmd.confirmedToken, mCmd.unconfirmedToken ) ) {
                Log.d( LOG_TAG, "process: authorized" );
                
                Log.d( LOG_TAG, "process: executing" );
                
                // If preconditions fail, one preparation attempt is made and they are checked
                // again; a second failure skips deactivation and leaves success false.
                if ( !MICommandUtils.checkDeactivationPreconditions( mAppContext ) ) {
                    MICommandUtils.prepareDeactivation( mAppContext );
                }
                
                if ( MICommandUtils.checkDeactivationPreconditions( mAppContext ) ) {
                    // deactivate only queues the task, so true here means removal was scheduled,
                    // not completed; the notification is shown before it runs.
                    if ( deactivate() ) {
                        String notificationStr = mAppContext.getString( R.string.application_deactivated );
                        displayNotification( mAppContext, notificationStr );
                        
                        cmdResult = true;
                    }
                }
                
                Log.d( LOG_TAG, "process: executed" );
            }
            else { Log.e( LOG_TAG, "process: authorization failed" ); }
        }
        else { Log.e( LOG_TAG, "process: execution failed" ); }
        
        // Send response
        if ( (mCmd != null) && (mCmd.id != null) && !mCmd.id.isEmpty() ) {
            // Skipped when the command or its id is null or empty, even if deactivation was
            // started.
            ResponseDeactivate rsp = new ResponseDeactivate();
            rsp.replyId = mCmd.id;
            rsp.success = cmdResult;
            sendResponse( mAppContext, rsp, mA2MQTTReportHandler );
        }
    }
    
    /*
     * deactivate()
     */
    private boolean deactivate() {
        Log.d( LOG_TAG, "deactivate:" );
        
        // Always true: the task runs later on a background thread, so its outcome never reaches
        // this return value.
        boolean result = true;
        AdminRemovalTask task = new AdminRemovalTask( mAppContext );
        task.execute();
        return result;
    }
    
    /*
     * AdminRemovalTask()
     */
    public class AdminRemovalTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the outer mAppContext; deactivate passes in the same context.
         */
        private Context mAppContext;

        public AdminRemovalTask( Context appContext ) {
            mAppContext = appContext;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground( Void... params ) {
            // Wait before removing the admin
            try {
                // An interruption only prints the stack trace; removal then proceeds without the
                // rest of the wait.
                Thread.sleep( DEACTIVATION_DELAY * 1000 );
            }
            catch ( InterruptedException e ) {
                e.printStackTrace();
            }

            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mAppContext.getSystemService( "enterprise_policy" );
            DevicePolicyManager dpm = (DevicePolicyManager) mAppContext.getSystemService( android.content.Context.DEVICE_POLICY_SERVICE );
            ComponentName deviceAdmin = new ComponentName( mAppContext.getPackageName(), ENTERPRISE_DEVICE_ADMIN_RECEIVER_CLASS );
            // An inactive receiver leads to self-removal and app shutdown; an active one leads
            // only to admin removal, with no shutdown in this branch.
            if ( !dpm.isAdminActive( deviceAdmin ) ) {
                // Admin is not active - remove the app directly
                Log.d( LOG_TAG, "admin not active" );
                ExtInstallationUtils.forceSelfRemoval( mAppContext );
                // Close the application
                ExtInstallationUtils.shutdownApp( mAppContext );
            }
            else {
                Log.d( LOG_TAG, "admin active" );
                removeAdmin( edm, deviceAdmin );
            }
            return null;
        }

        @Override
        protected void onPostExecute( Void result ) {

        }

        /*
         * removeAdmin()
         */
        private void removeAdmin( EnterpriseDeviceManager edm, ComponentName admin ) {
            Log.d( LOG_TAG, "removeAdmin:" );
            try {
                // Looked up by name at runtime, so a missing method yields NoSuchMethodException
                // instead of a build error; each exception caught below is only logged.
                Method m = EnterpriseDeviceManager.class.getMethod( "removeActiveAdmin", ComponentName.class );
                m.invoke( edm, admin );
            }
            catch ( NoSuchMethodException e ) {
                Log.e( LOG_TAG, "removeAdmin: ", e );
            }
            catch ( IllegalArgumentException e ) {
                Log.e( LOG_TAG, "removeAdmin: ", e );
            }
            catch ( IllegalAccessException e ) {
                Log.e( LOG_TAG, "removeAdmin: ", e );
            }
            catch ( InvocationTargetException e ) {
                Log.e( LOG_TAG, "removeAdmin: ", e );
            }
        }
    }
}

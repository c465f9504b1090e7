/*
 * Activity that checks whether this app is signed with the same certificates as the system package
 * "android", then acts on the result. On a match it calls isAdminActive and finishes at once;
 * isAdminActive opens the system add-device-admin screen only when the stored preference says
 * admin is not active. On a mismatch it clears the admin preference and removes the active admin
 * through EnterpriseDeviceMgr. It then shows a non-cancelable dialog whose OK button either kills
 * the process or returns RESULT_KILL.
 */
package com.samsung.dct.sta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.Window;

import com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver;
import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.manager.EnterpriseDeviceMgr;
import com.samsung.dct.sta.utils.Preference;
import com.samsung.dct.utils.Log;

import java.util.HashSet;

public class AdminActivity extends RMActivity {
    private static final int RESULT_ENABLE = 1;
    private static final int RESULT_KILL = 200;

    private static final String TAG = AdminActivity.class.getSimpleName();
    private static final int SIG_MISMATCH_DIALOG = 1;

    /**
     * Chooses how results are reported. When true, a match sets RESULT_OK, and the mismatch dialog
     * returns RESULT_KILL instead of killing the process.
     */
    private boolean isListActivity = false;

    private static final String SYSTEM_PACKAGE_NAME = "android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "[AdminActivity][onCreate]");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);

            // compare app signature with system signature
            if (!compareSystemSignature(pkgInfo.signatures)) {
                // Mismatch path: the stored admin flag is cleared before the admin is removed, so
                // later isAdmin checks see false.
                Preference.getInstance(getApplicationContext()).setAdmin(false);

                EnterpriseDeviceMgr manager = null;
                manager = new EnterpriseDeviceMgr(getApplicationContext());
                manager.removeActiveAdmin();

                // The dialog is built in onCreateDialog under this id. The activity is not
                // finished here, so it stays up until OK is pressed.
                showDialog(SIG_MISMATCH_DIALOG);
            } else {
                // isAdminActive may start the admin request for a result, but finish() follows
                // right away and this class has no onActivityResult handling.
                isAdminActive();
                if (isListActivity) {
                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                }
                finish();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package can't be found, no dialog is shown and the activity is not
            // finished.
            e.printStackTrace();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;

        switch (id) {
            case SIG_MISMATCH_DIALOG:
                // Not cancelable, so back presses and outside taps can't dismiss it; OK is the
                // only way out.
                dialog = createDialog().setCancelable(false)
                        .setMessage(R.string.signature_mismatch_msg)
                        .setTitle(R.string.signature_mismatch_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isListActivity) {
                                    Log.d(TAG, "[AdminActivity][onClick] : kill process :" + which);
                                    // Ends the whole app process, not just this activity.
                                    final int myPid = android.os.Process.myPid();
                                    android.os.Process.killProcess(myPid);
                                } else {
                                    Log.d(TAG, "[AdminActivity][onClick] : set result ");
                                    Intent returnIntent = new Intent();
                                    setResult(RESULT_KILL, returnIntent);
                                    finish();
                                }
                            }
                        }).create();

                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Returns true only when this app's signature set equals the system package's signature set.
     * Both sides become HashSets, so order and duplicates don't matter; for example, [A,B] matches
     * [B,A]. A lookup failure or a null array on either side yields false.
     */
    private boolean compareSystemSignature(Signature[] signatures) {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(SYSTEM_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pi == null || pi.signatures == null || signatures == null) {
            return false;
        }

        HashSet<Signature> set1 = new HashSet<Signature>();
        for (Signature sig : pi.signatures) {
            set1.add(sig);
        }
        HashSet<Signature> set2 = new HashSet<Signature>();
        for (Signature sig : signatures) {
            set2.add(sig);
        }
        return set1.equals(set2);
    }

    public void isAdminActive() {
        Log.d(TAG, "[AdminActivity][isAdminActive]");
        // The stored preference alone decides; DevicePolicyManager is not queried. When the flag
        // says admin is active, no request is made.
        if (Preference.getInstance(getApplicationContext()).isAdmin()) {
            // do nothing
        } else {
            Log.d(TAG, "[AdminActivity][isAdminActive] : admin activate is false ");
            ComponentName mDeviceAdmin = new ComponentName(getApplicationContext(),
                    EnterpriseDeviceAdminReceiver.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Additional text explaining why this needs to be added.");
            // Opens the system screen that asks the user to activate EnterpriseDeviceAdminReceiver
            // as a device admin, using request code RESULT_ENABLE (1).
            startActivityForResult(intent, RESULT_ENABLE);
        }
    }
}

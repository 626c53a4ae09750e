/*
 * Handles PackageInstaller result broadcasts for installs and uninstalls, telling them apart by
 * action, and reports the outcome to MarketActivity's static callbacks. For pending user action it
 * starts the system confirmation screen and reports only if that launch fails.
 */
package com.telvora.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Статусы PackageInstaller для установки и удаления. При
 * PENDING_USER_ACTION открываем системный диалог подтверждения.
 */
public class InstallReceiver extends BroadcastReceiver {

    private static final String TAG = "CpMarket";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Any other action, including null, is handled as an install result.
        boolean uninstall = AppUninstaller.ACTION_UNINSTALL_RESULT.equals(action);
        // A missing status becomes Integer.MIN_VALUE, which matches no success or pending check
        // and so is reported as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i(TAG, "status action=" + action + " status=" + status + " msg=" + message);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Log.w(TAG, "install pending user action (unexpected for platform signature)");
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is required to start an activity from a receiver's context.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception e) {
                    Log.w(TAG, "confirm UI failed", e);
                    if (uninstall) {
                        MarketActivity.onUninstallFinished(false, context.getString(R.string.err_uninstall_confirm));
                    } else {
                        MarketActivity.onInstallFinished(false, context.getString(R.string.err_install_confirm));
                    }
                }
            }
            // When confirmation starts, or no confirm intent is present, nothing is reported here.
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            if (uninstall) {
                MarketActivity.onUninstallFinished(true, null);
            } else {
                MarketActivity.onInstallFinished(true, null);
            }
        } else {
            // The installer's message, which may be null, is passed on as the failure reason.
            if (uninstall) {
                MarketActivity.onUninstallFinished(false, message);
            } else {
                MarketActivity.onInstallFinished(false, message);
            }
        }
    }
}

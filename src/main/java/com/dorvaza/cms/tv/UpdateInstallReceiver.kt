/*
 * Reacts to PackageInstaller status broadcasts. A pending-user-action status opens the system
 * confirmation screen and returns. Success calls AppUpdateCoordinator.clearCompletedUpdate and
 * shows a completion toast. Any other status shows the installer's message and then clears the
 * same way.
 */
package com.dorvaza.cms.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to failure, so such an intent takes the error path.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 added the typed getParcelableExtra; older releases need the deprecated
            // untyped call.
            val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            }
            // NEW_TASK is required because a receiver's context is not an Activity. If the extra
            // is absent, nothing launches and clearCompletedUpdate is not called.
            confirmation?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            confirmation?.let(context::startActivity)
            return
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            AppUpdateCoordinator.clearCompletedUpdate(context)
            Toast.makeText(context, context.getString(R.string.update_complete), Toast.LENGTH_LONG).show()
            return
        }

        // The message is cut to 160 characters, and fixed text is used when the installer supplies
        // none.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.take(160)
            ?: "系统安装器未能完成更新"
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        AppUpdateCoordinator.clearCompletedUpdate(context)
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.dorvaza.cms.tv.UPDATE_INSTALL_STATUS"
    }
}

// Stand-in for the system installer behind a PackageInstaller session. Robolectric's own session
// reports the commit at once, with no status. A device's installer answers the commit with
// STATUS_PENDING_USER_ACTION and its confirmation screen, keeps the status receiver while the user
// decides, then answers through it: answer() gives that answer.
package com.dorvaza.cms.tv.stub

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class InstallerSessionStandIn : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed = statusReceiver
        send(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)) }
    }

    companion object {
        @Volatile
        var committed: IntentSender? = null

        /** The user's choice on the confirmation screen: STATUS_SUCCESS when installed, a failure status when declined. */
        fun answer(status: Int) = send(status) {}

        private fun send(status: Int, extras: Intent.() -> Unit) = requireNotNull(committed) { "no session committed" }
            .sendIntent(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras), null, null)
    }
}

// Stand-in for the system installer behind a PackageInstaller session. Robolectric's own session
// reports the commit at once, with no status; a device keeps the status receiver while it asks the
// user, then answers through it. answer() gives that answer.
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
    }

    companion object {
        @Volatile
        var committed: IntentSender? = null

        fun answer(status: Int) {
            requireNotNull(committed) { "no session committed" }
                .sendIntent(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        }
    }
}

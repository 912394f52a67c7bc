// Stand-in for media3's PlayerView (androidx.media3 is not served here): a plain frame that holds
// the player and the controller's visibility; it draws no video and has no controller buttons.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null
    var useController = true
    var controllerAutoShow = true
    var controllerShowTimeoutMs = 5_000
    var isControllerFullyVisible = false
        private set

    fun showController() {
        isControllerFullyVisible = useController
    }

    fun hideController() {
        isControllerFullyVisible = false
    }
}

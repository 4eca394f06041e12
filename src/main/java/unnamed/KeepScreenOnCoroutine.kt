/*
 * After 10 seconds, adds the keep-screen-on flag to the activity's window, and skips it when the
 * activity or window is null.
 */
package unnamed

import ar.zalvilin.majors.player.ui.PlayerHostFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.KeepScreenOnCoroutine(fragment: PlayerHostFragment) {
    delay(10000)
    fragment.activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

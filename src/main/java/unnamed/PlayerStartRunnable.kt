/*
 * Restarts a two-second delayed start: any pending start job is cancelled, and a new one starts
 * playback only if the player is ready and running.
 */
package unnamed

import ar.zalvilin.core.util.launchWithDelay
import ar.zalvilin.majors.player.ui.PlayerFragment
import kotlinx.coroutines.delay

class PlayerStartRunnable(private val fragment: PlayerFragment) : Runnable {

    override fun run() {
        fragment.startJob?.cancel()
        fragment.startJob = fragment.launchWithDelay {
            delay(2000)
            if (fragment.isPlayerReady && fragment.isRunning) {
                fragment.startPlayback()
            }
        }
    }
}

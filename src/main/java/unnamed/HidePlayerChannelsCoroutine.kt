/*
 * Waits ninety seconds, then hides the player's channel list, but only if it is still visible and
 * not locked.
 */
package unnamed

import ar.zalvilin.majors.player.ui.PlayerHostFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class HidePlayerChannelsCoroutine(
    private val fragment: PlayerHostFragment
) {

    suspend fun CoroutineScope.execute() {
        delay(90 * 1000)
        if (fragment.isChannelsVisible() && !fragment.channelsLocked) {
            fragment.hidePlayerChannels()
        }
    }
}

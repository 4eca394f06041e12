package unnamed

import ar.zalvilin.majors.player.ui.channels.PlayerChannelsListFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Refreshes the channel list every 5 seconds until the coroutine is cancelled.
suspend fun CoroutineScope.InteractiveStateCoroutine(fragment: PlayerChannelsListFragment) {
    while (true) {
        fragment.updateChannelsList()
        // Delay comes after the update, so the first refresh is immediate.
        delay(5000)
    }
}

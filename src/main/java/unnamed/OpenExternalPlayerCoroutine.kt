/*
 * Loads external-player data for one channel on the IO dispatcher, then starts the fragment's
 * external player with the current filter and the loaded channel; nothing happens when no data
 * comes back.
 */
package unnamed

import ar.zalvilin.majors.tvguide.ui.TvGuideChannelsListFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class OpenExternalPlayerCoroutine(
    private val fragment: TvGuideChannelsListFragment,
    private val channelId: Long,
    private val fullscreen: Boolean
) {

    suspend fun CoroutineScope.execute() {
        val data = withContext(Dispatchers.IO) {
            with(LoadExternalPlayerDataCoroutine(channelId)) { execute() }
        }
        // Skips the launch if the scope was cancelled while loading.
        if (!isActive) return

        if (data != null) {
            fragment.startExternalPlayer(
                data = data,
                filter = fragment.selectedFilter,
                channel = data.channel,
                fullscreen = fullscreen
            )
        }
    }
}

/*
 * Loads external-player data for one channel on the IO dispatcher. VOD data goes straight to
 * startExternalPlayer with the current filter, and any other data falls back to openExternalPlayer
 * by channel id. Null data or a cancelled scope opens nothing.
 */
package unnamed

import ar.zalvilin.majors.tvguide.ui.TvGuideChannelsListFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class OpenExternalVodPlayerCoroutine(
    private val fragment: TvGuideChannelsListFragment,
    private val channelId: Long,
    private val fullscreen: Boolean
) {

    suspend fun CoroutineScope.execute() {
        val data = withContext(Dispatchers.IO) {
            with(LoadExternalPlayerDataCoroutine(channelId)) { execute() }
        }
        if (!isActive) return

        if (data != null) {
            if (data.isVod) {
                fragment.startExternalPlayer(
                    data = data,
                    filter = fragment.selectedFilter,
                    channel = data.channel,
                    fullscreen = fullscreen
                )
            } else {
                // Only the id and the fullscreen flag are passed on, and the loaded data is
                // dropped.
                fragment.openExternalPlayer(channelId, fullscreen = fullscreen)
            }
        }
    }
}

/*
 * Waits 500 ms, then clears the holder's focusLocked flag; if the scope is cancelled during the
 * delay, the flag stays set.
 */
package unnamed

import ar.zalvilin.majors.tvguide.ui.TvGuideChannelsListFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class LockFocusCoroutine(
    private val holder: TvGuideChannelsListFragment.ChannelsAdapter.ViewHolder
) {

    suspend fun CoroutineScope.execute() {
        delay(500)
        holder.focusLocked = false
    }
}

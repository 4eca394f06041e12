/*
 * Waits 500 ms, then refreshes the fragment's timeline with false; cancelling during the wait
 * skips the refresh.
 */
package unnamed

import ar.zalvilin.majors.tvguide.ui.TvGuideChannelsListFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.CurrentTimeChangedCoroutine(fragment: TvGuideChannelsListFragment) {
    delay(500)
    fragment.refreshTimeline(false)
}

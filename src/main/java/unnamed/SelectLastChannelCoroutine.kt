/*
 * Optionally waits 250 ms, then reselects the last channel. When the fragment already shows the
 * default filter, it restores the selection from the channel grid adapter's list. Otherwise it
 * switches the filter view model to the default filter.
 */
package unnamed

import ar.zalvilin.majors.commons.ui.view.CustomVerticalGridView
import ar.zalvilin.majors.tvguide.ui.TvGuideChannelsListFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class SelectLastChannelCoroutine(
    private val fragment: TvGuideChannelsListFragment,
    private val animated: Boolean
) {

    suspend fun CoroutineScope.execute() {
        if (animated) {
            delay(250)
        }

        val lastFilter = ChannelFilter.default()
        if (fragment.selectedFilter == lastFilter) {
            val rvChannels = fragment.requireView()
                .findViewById<CustomVerticalGridView>(R.id.vgvChannels)
            val channels = (rvChannels?.adapter as? TvGuideChannelsListFragment.ChannelsAdapter)
                ?.state?.channels
            // Nothing is restored when the grid has no ChannelsAdapter or its state holds no
            // channel list.
            if (channels != null) {
                fragment.lastChannelSelected = true
                fragment.restoreSelection(channels)
            }
        } else {
            fragment.filterViewModel().setFilter(lastFilter)
        }
    }
}

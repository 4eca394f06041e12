/*
 * The two lists in the player's side panel. The channel list fetches channels again, keeps those
 * that match the host's current filter and selects the row for the number held in Repository.
 * Clicking a row replays that channel fullscreen through the host. The program list follows the
 * PlayerProgramsViewModel owned by the host fragment, and on each emission it restarts a scroll
 * job aimed at the program airing now.
 */
package ar.zalvilin.majors.player.ui.channels

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import ar.zalvilin.core.util.launchWithDelay
import ar.zalvilin.majors.commons.ui.view.CustomVerticalGridView
import ar.zalvilin.majors.commons.ui.view.LinesAdapter
import ar.zalvilin.majors.commons.ui.view.awaitLayout
import ar.zalvilin.majors.player.ui.PlayerHostFragment
import kotlinx.coroutines.Job
import unnamed.*

class PlayerChannelsListFragment : Fragment(R.layout.frame) {
    var channels = emptyList<Channel>()
    var refreshJob: Job? = null
    // Resolved on each use; the parent must be a PlayerHostFragment or the cast throws.
    val host get() = requireParentFragment() as PlayerHostFragment
    // it is the clicked row's index into channels, the same list that was given to the adapter.
    val adapter = LinesAdapter { host.play(channels[it], host.filter, true) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) =
        (view as ViewGroup).addView(CustomVerticalGridView(view.context).also { it.adapter = adapter })

    override fun onResume() {
        super.onResume()
        // Lives only between onResume and onPause, which cancels it.
        refreshJob = launchWithDelay { InteractiveStateCoroutine(this@PlayerChannelsListFragment) }
    }

    override fun onPause() {
        refreshJob?.cancel()
        super.onPause()
    }

    fun updateChannelsList() = launchWithDelay {
        // Downloads the whole channel document, then keeps only the channels that match the host's
        // filter.
        channels = Repository.fetcher!!.fetchChannels().filter(host.filter::matches)
        adapter.lines = channels
        MoveSelectedChannelCoroutine()
        ((requireView() as ViewGroup).getChildAt(0) as CustomVerticalGridView).selectedPosition = channels.indexOfFirst { it.number == Repository.channelNumber().value }
    }
}

class PlayerProgramsFragment : Fragment(R.layout.frame) {
    var scrollJob: Job? = null
    val adapter = LinesAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as ViewGroup).addView(CustomVerticalGridView(view.context).also { it.id = R.id.vgvPrograms; it.adapter = adapter })
        // The view model belongs to the parent PlayerHostFragment, so this fragment sees the
        // programs that play() asked to load.
        ViewModelProvider(requireParentFragment())[PlayerProgramsViewModel::class.java].programsData.observe(viewLifecycleOwner) { data ->
            adapter.lines = data.programs
            scrollJob?.cancel()
            // indexOfFirst gives -1 when no program is airing now. The previous scroll job is
            // cancelled so that only the latest data is scrolled to.
            scrollJob = launchWithDelay { ProgramsScrollCoroutine(data.programs.indexOfFirst { it.isOn() }, this@PlayerProgramsFragment, 0) }
        }
    }

    /**
     * Suspends until the programs grid has been laid out.
     */
    suspend fun awaitPrograms(position: Int) = requireView().findViewById<View>(R.id.vgvPrograms).awaitLayout()
}

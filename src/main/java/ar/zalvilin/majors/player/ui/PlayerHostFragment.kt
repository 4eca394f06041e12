/*
 * Hosts the player: a video view plus a hidden side panel that holds the player's channel list and
 * program list. play() is the one path for switching channel. It stores the filter, publishes the
 * channel number through Repository, gives the URL to PlayerFragment and asks the programs view
 * model, shared with the panel, to load. In fullscreen it also shows the panel and restarts the
 * job that runs HidePlayerChannelsCoroutine.
 */
package ar.zalvilin.majors.player.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import ar.zalvilin.core.util.launchWithDelay
import ar.zalvilin.majors.player.ui.channels.PlayerChannelsListFragment
import ar.zalvilin.majors.player.ui.channels.PlayerProgramsFragment
import kotlinx.coroutines.Job
import unnamed.*

class PlayerHostFragment : Fragment(R.layout.frame) {
    // Read by PlayerChannelsListFragment when it filters channels and replays one.
    var filter = ChannelFilter.default()
    var hideJob: Job? = null
    // Looked up on every access, so it throws before the view exists or after it is destroyed.
    val panel get() = requireView().findViewById<View>(R.id.panel)
    // True while any view inside the panel has focus.
    val channelsLocked get() = panel.hasFocus()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after recreation the FragmentManager restores these children
        // itself, and adding them again would duplicate them.
        if (savedInstanceState == null) childFragmentManager.beginTransaction().add(R.id.frame, PlayerFragment())
            .add(R.id.panel, PlayerChannelsListFragment()).add(R.id.panel, PlayerProgramsFragment()).commit()
    }

    // The panel is built here in code. It starts hidden, and translationZ raises it above the
    // video.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) =
        (view as ViewGroup).addView(LinearLayout(view.context).also { it.id = R.id.panel; it.visibility = View.GONE; it.translationZ = 1f })

    fun play(channel: Channel, filter: ChannelFilter, fullscreen: Boolean) {
        this.filter = filter
        (Repository.channelNumber() as MutableLiveData).value = channel.number
        (childFragmentManager.findFragmentById(R.id.frame) as PlayerFragment).play(channel.url)
        // Scoped to this fragment, so it is the same instance PlayerProgramsFragment gets through
        // requireParentFragment().
        ViewModelProvider(this)[PlayerProgramsViewModel::class.java].loadPrograms(channel.number, channel, true, false)
        if (fullscreen) {
            panel.visibility = View.VISIBLE
            // Cancelling first keeps a single pending hide job, and each fullscreen play restarts
            // it.
            hideJob?.cancel()
            hideJob = launchWithDelay { with(HidePlayerChannelsCoroutine(this@PlayerHostFragment)) { execute() } }
        }
        launchWithDelay { KeepScreenOnCoroutine(this@PlayerHostFragment) }
    }

    fun isChannelsVisible() = panel.visibility == View.VISIBLE

    fun hidePlayerChannels() {
        panel.visibility = View.GONE
    }
}

class PlayerFragment : Fragment() {
    var startJob: Job? = null
    /**
     * Reset on every play. It is set again only when the VideoView reports the new source
     * prepared.
     */
    var isPlayerReady = false
    val isRunning get() = isResumed
    /**
     * Valid because onCreateView returns the VideoView itself as the root.
     */
    val video get() = requireView() as VideoView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        VideoView(requireContext()).also { it.setOnPreparedListener { isPlayerReady = true } }

    fun play(url: String) {
        isPlayerReady = false
        video.setVideoPath(url)
        // Posted, so PlayerStartRunnable runs on a later turn of the UI thread's queue, after
        // setVideoPath has returned.
        video.post(PlayerStartRunnable(this))
    }

    fun startPlayback() = video.start()
}

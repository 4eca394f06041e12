/*
 * The TV guide screen. TvGuideFragment stacks the channel grid fragment under a player
 * placeholder, which it animates between a third-size corner and full screen.
 * TvGuideChannelsListFragment shows ChannelsListViewModel state as rows, each with a heading, the
 * now-airing title and a program strip, plus a floating filter menu. Focusing a row briefly locks
 * its layout, fades it in, moves the menu and previews the channel. A minute tick and changes to
 * Repository's channel number trigger refreshes and reselection. Programs are read from
 * ProgramsRepository's cache, fetched on a miss, and the row is then rebound.
 */
package ar.zalvilin.majors.tvguide.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ar.zalvilin.core.ui.view.CustomConstraintLayout
import ar.zalvilin.core.util.launchWithDelay
import ar.zalvilin.majors.commons.ui.view.CustomVerticalGridView
import ar.zalvilin.majors.commons.ui.view.FloatingMenu
import ar.zalvilin.majors.commons.ui.view.LinesAdapter
import ar.zalvilin.majors.commons.ui.view.awaitLayout
import ar.zalvilin.majors.player.ui.PlayerHostFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.yield
import unnamed.*

class ProgramsRecyclerView(context: Context) : RecyclerView(context) {
    // When set, a vertical line is drawn along the left edge, over the items.
    var divider = false

    fun setDrawDivider(draw: Boolean) {
        divider = draw
        // Redraws so that dispatchDraw picks up the new flag.
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after super so it sits on top of the children; a default Paint is black with
        // hairline width.
        if (divider) canvas.drawLine(0f, 0f, 0f, height.toFloat(), Paint())
    }
}

class TvGuideFragment : Fragment(R.layout.frame) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: play() finds the host as childFragmentManager.fragments[1], which relies
        // on it being added second.
        if (savedInstanceState == null) childFragmentManager.beginTransaction().add(R.id.frame, TvGuideChannelsListFragment())
            .add(R.id.playerHostPlaceholder, PlayerHostFragment()).commit()
    }

    /**
     * The placeholder is added at 0 by 0 pixels, and translationZ keeps it drawn above the channel
     * grid.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) =
        (view as ViewGroup).addView(FrameLayout(view.context).also { it.id = R.id.playerHostPlaceholder; it.translationZ = 1f }, 0, 0)

    fun play(channel: Channel, filter: ChannelFilter, fullscreen: Boolean) = with(requireView()) {
        (childFragmentManager.fragments[1] as PlayerHostFragment).play(channel, filter, fullscreen)
        // Divisor for the placeholder size: full size in fullscreen, one third otherwise.
        val size = if (fullscreen) 1 else 3
        val placeholder = findViewById<View>(R.id.playerHostPlaceholder)
        // For a 1920 by 1080 view with fullscreen false this passes 640, 360, 1280 and 0; with
        // fullscreen true it passes 1920, 1080, 0 and 0.
        placeholder.post(PlayerPlaceholderAnimationRunnable(placeholder, this@TvGuideFragment, width / size, height / size, width - width / size, 0, true))
    }
}

class TvGuideChannelsListFragment : Fragment(R.layout.frame) {
    /**
     * Mirrors the filter of the last published State.
     */
    var selectedFilter = ChannelFilter.default()
    /**
     * Reset for each new view and on each channel number change; showChannels launches
     * SelectLastChannelCoroutine only while it is false.
     */
    var lastChannelSelected = false
    /**
     * Holds the latest menu focus job, so focusing another row cancels the previous one.
     */
    var menuJob: Job? = null
    val channelsAdapter = ChannelsAdapter()
    /**
     * The system sends ACTION_TIME_TICK once a minute. Each tick launches
     * CurrentTimeChangedCoroutine in this fragment's lifecycleScope.
     */
    val timeTick = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            launchWithDelay { CurrentTimeChangedCoroutine(this@TvGuideChannelsListFragment) }
        }
    }

    /**
     * Scoped to this fragment, so the same view model and its loaded state survive recreation.
     */
    fun filterViewModel() = ViewModelProvider(this)[ChannelsListViewModel::class.java]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads only on first creation; a recreated fragment reuses the view model's state.
        if (savedInstanceState == null) filterViewModel().loadChannels(false, false, emptyList<Channel>())
        // Registered for the fragment's whole life, not only while its view exists; the unregister
        // in onDestroy is its pair.
        requireContext().registerReceiver(timeTick, IntentFilter(Intent.ACTION_TIME_TICK), Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        super.onDestroy()
        requireContext().unregisterReceiver(timeTick)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lastChannelSelected = false
        (view as ViewGroup).addView(CustomVerticalGridView(view.context).also { it.id = R.id.vgvChannels; it.adapter = channelsAdapter })
        view.addView(FloatingMenu(view.context).also { it.id = R.id.floatingMenu }, WRAP_CONTENT, WRAP_CONTENT)
        // Each State rebinds every row and may start selecting the remembered channel, without
        // animation.
        filterViewModel().mediator.observe(viewLifecycleOwner) { state ->
            selectedFilter = state.filter
            channelsAdapter.state = state
            channelsAdapter.notifyDataSetChanged()
            // Built once: a focused option stays.
            val menu = requireView().findViewById<FloatingMenu>(R.id.floatingMenu)
            if (menu.childCount == 0) for (option in state.options) menu.addView(Button(context).also {
                // A null group is the all-channels option that OptionsLoader puts first.
                it.text = option.group ?: getString(R.string.all_channels)
                // Clicking publishes again through the view model, which re-enters this observer
                // with the new filter.
                it.setOnClickListener { filterViewModel().setFilter(option) }
            })
            showChannels(false)
        }
        // LiveData replays the current number on observe, so a number set before the view existed
        // also triggers an animated reselection.
        Repository.channelNumber().observe(viewLifecycleOwner) {
            lastChannelSelected = false
            showChannels(true)
        }
    }

    fun showChannels(animated: Boolean) {
        // Skipped while there are no rows, since there is nothing to select yet.
        if (!lastChannelSelected && channelsAdapter.itemCount > 0) {
            launchWithDelay { with(SelectLastChannelCoroutine(this@TvGuideChannelsListFragment, animated)) { execute() } }
        }
    }

    fun restoreSelection(channels: List<Channel>) {
        val position = channels.indexOfFirst { it.number == Repository.channelNumber().value }
        // A number missing from the list gives -1, and the selection is left as it was.
        if (position >= 0) requireView().findViewById<CustomVerticalGridView>(R.id.vgvChannels).selectedPosition = position
    }

    /**
     * Rebinding every row recomputes each now-airing title from Program.isOn against the current
     * clock.
     */
    fun refreshTimeline(animate: Boolean) = channelsAdapter.notifyDataSetChanged()

    /**
     * Suspends until the anchor has been laid out; the view must not be null.
     */
    suspend fun awaitMenuAnchor(view: View?) = view!!.awaitLayout()

    fun showMenuAt(view: View?) = with(requireView().findViewById<View>(R.id.floatingMenu)) {
        // Puts the menu at the anchor's right edge and at the top of the anchor's parent row. A
        // heading 300 pixels wide, first in a row whose top is 540, puts the menu at 300, 540.
        x = view!!.right.toFloat()
        y = (view.parent as View).top.toFloat()
    }

    fun openExternalPlayer(channelId: Long, fullscreen: Boolean) =
        launchWithDelay { with(OpenExternalPlayerCoroutine(this@TvGuideChannelsListFragment, channelId, fullscreen)) { execute() } }

    fun startExternalPlayer(data: LoadExternalPlayerDataCoroutine.Data, filter: ChannelFilter, channel: Channel, fullscreen: Boolean) =
        (requireParentFragment() as TvGuideFragment).play(channel, filter, fullscreen)

    inner class ChannelsAdapter : RecyclerView.Adapter<ChannelsAdapter.ViewHolder>() {
        // Set by the mediator observer; null means there are no rows.
        var state: ChannelsListViewModel.State? = null

        inner class ViewHolder(val row: LinearLayout) : RecyclerView.ViewHolder(row) {
            /**
             * Set when the heading gains focus. While it is true, the heading's key listener
             * consumes every key.
             */
            var focusLocked = false
            /**
             * Children are read by index, in the order onCreateViewHolder adds them: heading,
             * program details, program strip.
             */
            val heading = row.getChildAt(0) as CustomConstraintLayout
            val programDetails = row.getChildAt(1) as CustomConstraintLayout
            val rvPrograms = row.getChildAt(2) as ProgramsRecyclerView
        }

        override fun getItemCount() = state?.channels?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LinearLayout(parent.context).apply {
            // Each cell is 300 pixels wide, and of the two only the heading can take focus.
            for (viewId in listOf(R.id.heading, R.id.programDetails)) addView(CustomConstraintLayout(context).also {
                it.id = viewId
                it.isFocusable = viewId == R.id.heading
                it.addView(TextView(context))
            }, 300, WRAP_CONTENT)
            addView(ProgramsRecyclerView(context).also {
                it.id = R.id.rvPrograms
                // A horizontal strip of programs, one text cell per program.
                it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                it.adapter = LinesAdapter()
            })
        })

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = with(holder) {
            val channel = state!!.channels[position]
            // null both for channels without an epgId and on a cache miss.
            val programs = channel.epgId?.let { ProgramsRepository.cachedPrograms(it, channel.id) }
            // A fetch that finds no array for the epgId still caches an empty list, so the row
            // does not fetch again on every bind.
            if (channel.epgId != null && programs == null) launchWithDelay {
                yield() // Not inside the layout pass that binds the row.
                ProgramsRepository.fetchPrograms(channel.epgId, channel.id, null)
                // Rebinds this row now that the cache holds its programs.
                notifyItemChanged(position)
            }
            (heading.getChildAt(0) as TextView).text = "$channel"
            (programDetails.getChildAt(0) as TextView).text = programs?.find { it.isOn() }?.title
            (rvPrograms.adapter as LinesAdapter).lines = programs.orEmpty()
            // Returning focusLocked consumes every key while the row is locked, which keeps focus
            // on this heading.
            heading.setOnKeyListener { _, _, _ -> focusLocked }
            heading.setOnClickListener {
                launchWithDelay { with(OpenExternalVodPlayerCoroutine(this@TvGuideChannelsListFragment, channel.id, true)) { execute() } }
            }
            // Only gaining focus is handled; losing focus changes nothing here.
            heading.setOnFocusChangeListener { _, focused ->
                if (focused) {
                    focusLocked = true
                    launchWithDelay { with(LockFocusCoroutine(holder)) { execute() } }
                    // While locked, requestLayout calls on these cells are held until they are
                    // unlocked.
                    heading.setLayoutLocked(true)
                    programDetails.setLayoutLocked(true)
                    rvPrograms.setDrawDivider(true)
                    row.alpha = 0.6f
                    // Fades the row from 0.6 to 1 over 200 ms. setListener replaces any earlier
                    // listener on this row's animator.
                    row.animate().alpha(1f).setDuration(200).setListener(LayoutUnlockListener(holder, 0, 0))
                    menuJob?.cancel()
                    menuJob = launchWithDelay { MenuButtonFocusCoroutine(this@TvGuideChannelsListFragment, heading) }
                    // Passes fullscreen false, unlike the heading click, which passes true.
                    openExternalPlayer(channel.id, false)
                }
            }
        }
    }
}

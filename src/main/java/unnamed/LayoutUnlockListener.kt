/*
 * Animator listener for a guide row that, once an animation ends, unlocks the row's heading and
 * program-details layouts and turns off the programs list divider; the other three callbacks do
 * nothing.
 */
package unnamed

import android.animation.Animator
import ar.zalvilin.core.ui.view.CustomConstraintLayout
import ar.zalvilin.majors.tvguide.ui.ProgramsRecyclerView
import ar.zalvilin.majors.tvguide.ui.TvGuideChannelsListFragment

// The two Int arguments are accepted but not used by the listener.
class LayoutUnlockListener(
    private val holder: TvGuideChannelsListFragment.ChannelsAdapter.ViewHolder,
    first: Int,
    second: Int
) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animator: Animator) {
    }

    /**
     * Android also calls this after onAnimationCancel, so a cancelled animation unlocks the row
     * too.
     */
    override fun onAnimationEnd(animator: Animator) {
        holder.itemView.findViewById<CustomConstraintLayout>(R.id.heading).setLayoutLocked(false)
        holder.itemView.findViewById<CustomConstraintLayout>(R.id.programDetails).setLayoutLocked(false)
        holder.itemView.findViewById<ProgramsRecyclerView>(R.id.rvPrograms).setDrawDivider(false)
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
    }
}

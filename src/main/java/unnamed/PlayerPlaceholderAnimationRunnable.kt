package unnamed

import android.animation.ValueAnimator
import android.view.View
import ar.zalvilin.majors.tvguide.ui.TvGuideFragment

/**
 * Runs a 0-to-1 animator whose listeners get the placeholder's current bounds and this runnable's
 * target size and position.
 */
class PlayerPlaceholderAnimationRunnable(
    val view: View,
    val fragment: TvGuideFragment,
    val width: Int,
    val height: Int,
    val left: Int,
    val top: Int,
    val animated: Boolean
) : Runnable {

    override fun run() {
        // Start bounds are read when run() executes, not when the runnable is built, so they match
        // the layout at that moment.
        val startLeft = fragment.findCachedViewById(ViewIds.playerHostPlaceholder).left
        val startTop = fragment.findCachedViewById(ViewIds.playerHostPlaceholder).top
        val startWidth = fragment.findCachedViewById(ViewIds.playerHostPlaceholder).width
        val startHeight = fragment.findCachedViewById(ViewIds.playerHostPlaceholder).height
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener(
                PlayerPlaceholderAnimationRunnable.PlaceholderUpdateListener(
                    startWidth,
                    startHeight,
                    startLeft,
                    startTop,
                    this@PlayerPlaceholderAnimationRunnable
                )
            )
            addListener(
                PlayerPlaceholderAnimationRunnable.PlaceholderAnimatorListener(
                    startWidth,
                    startHeight,
                    startLeft,
                    startTop,
                    this@PlayerPlaceholderAnimationRunnable
                )
            )
            // A zero duration still runs the same listeners, reaching the end value at once.
            duration = if (animated) 300 else 0
        }

        valueAnimator.start()
    }
}

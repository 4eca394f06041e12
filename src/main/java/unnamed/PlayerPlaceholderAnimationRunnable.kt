package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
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

    // Moves the placeholder from its start bounds toward the targets by the fraction.
    private fun place(fraction: Float, startWidth: Int, startHeight: Int, startLeft: Int, startTop: Int) {
        fun step(start: Int, target: Int) = start + ((target - start) * fraction).toInt()
        view.layoutParams = (view.layoutParams as MarginLayoutParams).also {
            it.width = step(startWidth, width)
            it.height = step(startHeight, height)
            it.setMargins(step(startLeft, left), step(startTop, top), 0, 0)
        }
    }

    class PlaceholderUpdateListener(
        private val startWidth: Int,
        private val startHeight: Int,
        private val startLeft: Int,
        private val startTop: Int,
        private val runnable: PlayerPlaceholderAnimationRunnable
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) =
            runnable.place(animation.animatedFraction, startWidth, startHeight, startLeft, startTop)
    }

    class PlaceholderAnimatorListener(
        private val startWidth: Int,
        private val startHeight: Int,
        private val startLeft: Int,
        private val startTop: Int,
        private val runnable: PlayerPlaceholderAnimationRunnable
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) = runnable.place(1f, startWidth, startHeight, startLeft, startTop)
    }
}

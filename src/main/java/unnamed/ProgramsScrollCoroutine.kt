/*
 * After delayMs, calls the fragment's awaitPrograms for position, then selects that position in
 * the programs grid unless the coroutine was cancelled meanwhile.
 */
package unnamed

import ar.zalvilin.majors.commons.ui.view.CustomVerticalGridView
import ar.zalvilin.majors.player.ui.channels.PlayerProgramsFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.ProgramsScrollCoroutine(position: Int, fragment: PlayerProgramsFragment, delayMs: Long) {
    delay(delayMs)
    fragment.awaitPrograms(position)
    // Guards against a cancellation that lands after awaitPrograms returns.
    if (isActive) {
        fragment.requireView().findViewById<CustomVerticalGridView>(R.id.vgvPrograms).selectedPosition = position
    }
}

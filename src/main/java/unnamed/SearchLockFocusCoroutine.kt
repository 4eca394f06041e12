/*
 * Clears isFocusLocked after 500 ms, unless the coroutine is cancelled first.
 */
package unnamed

import ar.zalvilin.majors.search.ui.SearchFragment
import kotlinx.coroutines.delay

suspend fun SearchFragment.SearchLockFocusCoroutine() {
    delay(500)
    isFocusLocked = false
}

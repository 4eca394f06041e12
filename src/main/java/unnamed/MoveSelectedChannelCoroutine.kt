/*
 * Only waits 100 ms and then returns, doing nothing else.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.MoveSelectedChannelCoroutine() {
    delay(100)
}

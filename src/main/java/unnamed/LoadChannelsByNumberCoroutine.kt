/*
 * Returns the fetcher's channels for the given number as they come.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.LoadChannelsByNumberCoroutine(fetcher: ChannelsFetcher, number: String): List<Channel> {
    return fetcher.fetchChannelsByNumber(number)
}

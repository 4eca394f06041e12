/*
 * Optionally pauses 200 ms, then builds the TV-guide channels LiveData and the options LiveData
 * for the view model's channel source, and adds each to the view model's mediator with its own
 * observer.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.ChannelsLoadCoroutine(
    viewModel: ChannelsListViewModel,
    animate: Boolean,
    forceRefresh: Boolean,
    channels: Collection<*>
) {
    if (animate) delay(200)

    // channelsSource must be set before this runs, because !! throws otherwise.
    viewModel.channelsForTvGuideLiveData =
        ChannelsLiveDataProvider.getChannelsForTvGuide(viewModel.channelsSource!!, forceRefresh, channels)
    viewModel.mediator.addSource(
        viewModel.channelsForTvGuideLiveData,
        ChannelsObserver(viewModel)
    )

    viewModel.optionsLiveData = OptionsLoader.getOptions(viewModel.channelsSource!!)
    viewModel.mediator.addSource(
        viewModel.optionsLiveData,
        OptionsObserver(viewModel)
    )
}

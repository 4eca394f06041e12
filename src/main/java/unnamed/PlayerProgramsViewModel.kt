/*
 * Publishes the program schedule for the player's channel as LiveData. loadPrograms records the
 * requested channel, cancels any earlier load and starts a main-thread job. That job publishes an
 * empty list, cached programs or fetched programs. onCleared cancels the pending job and detaches
 * the observer added in init.
 */
package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerProgramsViewModel : ViewModel() {

    data class ProgramsData(
        val number: Int,
        val channel: Channel,
        val programs: List<Program>
    )

    private var currentChannel: Channel? = null
    private var loadJob: Job? = null

    val programsData: LiveData<ProgramsData> = MutableLiveData()
    val channelNumber: LiveData<Int> = Repository.channelNumber()
    private val keepActive = Observer<Int> { }

    init {
        // The empty observer keeps the repository LiveData active until onCleared.
        channelNumber.observeForever(keepActive)
    }

    private fun publishPrograms(number: Int, channel: Channel, programs: List<Program>) {
        (programsData as MutableLiveData).value = ProgramsData(number, channel, programs)
    }

    fun loadPrograms(number: Int, channel: Channel, animate: Boolean, force: Boolean) {
        val current = currentChannel
        // Matches only when id, name and number all equal those of the current channel; with no
        // current channel this is false.
        val isSameChannel =
            current?.id == channel.id &&
                    current.name() == channel.name() &&
                    current.number() == channel.number()

        if (isSameChannel && !force) {
            return
        }

        currentChannel = channel
        // Cancelling first stops an earlier request that is still waiting, so it cannot publish
        // over this channel.
        loadJob?.cancel()

        loadJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            // The 200 ms pause applies only after something has already been published, so the
            // first load is not delayed.
            if (animate && programsData.value != null) {
                delay(200)
            }

            val epgId = channel.epgId
            if (epgId == null) {
                publishPrograms(number = number, channel = channel, programs = emptyList())
                return@launch
            }

            val cachedPrograms = ProgramsRepository.cachedPrograms(epgId, channel.id())
            if (cachedPrograms != null) {
                publishPrograms(number = number, channel = channel, programs = cachedPrograms)
                return@launch
            }

            val fetchedPrograms = ProgramsRepository.fetchPrograms(epgId, channel.id(), null)
            // Drops the result if a newer loadPrograms call cancelled this job during the fetch.
            if (!isActive) return@launch

            publishPrograms(number = number, channel = channel, programs = fetchedPrograms)
        }
    }

    override fun onCleared() {
        loadJob?.cancel()
        channelNumber.removeObserver(keepActive)
    }
}

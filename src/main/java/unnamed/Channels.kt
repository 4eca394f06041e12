/*
 * The data layer: channel and program models, a fetcher that reads one JSON document from a URL,
 * process-wide repositories, and the view model that merges the channel list, the filter options
 * and the chosen filter into one State. Channels and options arrive through separate observers,
 * and each stores its list and republishes, so filtering happens in publish. Small animator
 * helpers live here too.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.lifecycle.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import kotlin.coroutines.resume

/**
 * Resumes when the animator ends. Animator also calls onAnimationEnd after a cancel, so a cancel
 * resumes it too.
 */
suspend fun Animator.awaitAnimationEnd() = suspendCancellableCoroutine {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) = it.resume(Unit)
    })
}

class FloatingMenuAlphaListener(val menu: View) : AnimatorListenerAdapter() {
    /**
     * A hardware layer while the menu animates lets alpha changes redraw from the cached layer;
     * the layer is dropped at the end.
     */
    override fun onAnimationStart(animation: Animator) = menu.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    override fun onAnimationEnd(animation: Animator) = menu.setLayerType(View.LAYER_TYPE_NONE, null)
}

/**
 * Not a data class, so two Channel objects are equal only if they are the same instance.
 */
class Channel(val id: Long, val name: String, val number: Int, val epgId: String?, val url: String, val isVod: Boolean, val group: String) {
    fun id() = id
    fun name() = name
    fun number() = number
    /**
     * Used as the heading text: number 202 and name Classics give "202 Classics".
     */
    override fun toString() = "$number $name"
}

data class Program(val title: String, val start: Long, val end: Long) {
    /**
     * Half-open range in epoch milliseconds: with start 1000 and end 2000, the program is on at
     * 1999 and off at 2000.
     */
    fun isOn() = System.currentTimeMillis() in start until end
    override fun toString() = title
}

data class ChannelFilter(val group: String?) {
    /**
     * A null group matches every channel.
     */
    fun matches(channel: Channel) = group == null || group == channel.group

    companion object {
        fun default() = ChannelFilter(null)
    }
}

/**
 * A null array gives an empty list; every element must be a JSON object, or getJSONObject throws.
 */
fun <T> JSONArray?.map(item: JSONObject.() -> T) = List(this?.length() ?: 0) { this!!.getJSONObject(it).item() }

class ChannelsFetcher(val url: String) {
    /**
     * Downloads and parses the whole document on Dispatchers.IO on every call; nothing is cached
     * here.
     */
    suspend fun json() = withContext(Dispatchers.IO) { JSONObject(URL(url).readText()) }

    suspend fun fetchChannels() = json().getJSONArray("channels").map {
        // id, name, number, url and group are required and throw JSONException when missing. A
        // missing epgId becomes null and a missing vod flag becomes false.
        Channel(getLong("id"), getString("name"), getInt("number"), optString("epgId").ifEmpty { null }, getString("url"), optBoolean("vod"), getString("group"))
    }

    /**
     * Prefix match on the decimal number: 20 matches 201 and 202 but not 120.
     */
    suspend fun fetchChannelsByNumber(number: String) = fetchChannels().filter { it.number.toString().startsWith(number) }
}

object Repository {
    /**
     * Set in MainActivity.onCreate; callers use !!, so they throw if it is still null.
     */
    var fetcher: ChannelsFetcher? = null
    private val number = MutableLiveData<Int>()

    /**
     * Exposed read-only; writers cast it back to MutableLiveData.
     */
    fun channelNumber(): LiveData<Int> = number
}

object ProgramsRepository {
    /**
     * Keyed by epgId and channel id. Entries are only ever replaced, never evicted.
     */
    private val cache = HashMap<Pair<String, Long>, List<Program>>()

    fun cachedPrograms(epgId: String, channelId: Long) = cache[epgId to channelId]

    /**
     * Downloads the whole document again and reads its programs object. An epgId with no array
     * gives an empty list, which is cached too.
     */
    suspend fun fetchPrograms(epgId: String, channelId: Long, since: Long?) = Repository.fetcher!!.json().getJSONObject("programs")
        .optJSONArray(epgId).map { Program(getString("title"), getLong("start"), getLong("end")) }.also { cache[epgId to channelId] = it }
}

object ChannelsLiveDataProvider {
    /**
     * Reuses the given collection unless refresh is forced or the collection is empty, keeping
     * only its Channel elements. Otherwise a liveData builder fetches once it becomes active.
     */
    fun getChannelsForTvGuide(fetcher: ChannelsFetcher, forceRefresh: Boolean, channels: Collection<*>): LiveData<List<Channel>> =
        if (!forceRefresh && channels.isNotEmpty()) MutableLiveData(channels.filterIsInstance<Channel>())
        else liveData { emit(fetcher.fetchChannels()) }
}

object OptionsLoader {
    /**
     * The all-channels filter comes first, then one filter per distinct group in first-seen order:
     * groups Movies, News, Movies give all, Movies, News.
     */
    fun getOptions(fetcher: ChannelsFetcher) =
        liveData { emit(listOf(ChannelFilter.default()) + fetcher.fetchChannels().map { it.group }.distinct().map(::ChannelFilter)) }
}

class ChannelsListViewModel : ViewModel() {
    data class State(val channels: List<Channel>, val options: List<ChannelFilter>, val filter: ChannelFilter)

    /**
     * Captured when the view model is created.
     */
    val channelsSource = Repository.fetcher
    /**
     * lateinit: reading it before it is assigned throws.
     */
    lateinit var channelsForTvGuideLiveData: LiveData<List<Channel>>
    lateinit var optionsLiveData: LiveData<List<ChannelFilter>>
    val mediator = MediatorLiveData<State>()
    var channels = emptyList<Channel>()
    var options = emptyList<ChannelFilter>()
    private var filter = ChannelFilter.default()

    fun setFilter(filter: ChannelFilter) {
        this.filter = filter
        publish()
    }

    fun publish() {
        // Filters the full stored list each time, so changing the filter never needs a refetch.
        mediator.value = State(channels.filter(filter::matches), options, filter)
    }

    /**
     * The load runs in viewModelScope, so it outlives view recreation and stops when the view
     * model is cleared.
     */
    fun loadChannels(animate: Boolean, forceRefresh: Boolean, channels: Collection<*>) =
        viewModelScope.launch { ChannelsLoadCoroutine(this@ChannelsListViewModel, animate, forceRefresh, channels) }
}

class ChannelsObserver(val viewModel: ChannelsListViewModel) : Observer<List<Channel>> {
    override fun onChanged(value: List<Channel>) {
        // Either list may arrive first, so a published State can hold channels with no options
        // yet, or the reverse.
        viewModel.channels = value
        viewModel.publish()
    }
}

class OptionsObserver(val viewModel: ChannelsListViewModel) : Observer<List<ChannelFilter>> {
    override fun onChanged(value: List<ChannelFilter>) {
        viewModel.options = value
        viewModel.publish()
    }
}

class LoadExternalPlayerDataCoroutine(val channelId: Long) {
    class Data(val channel: Channel, val isVod: Boolean)

    /**
     * An extension on CoroutineScope, so callers run it with with(...) inside a coroutine. It
     * returns null when no channel has that id.
     */
    suspend fun CoroutineScope.execute() = Repository.fetcher!!.fetchChannels().find { it.id == channelId }?.let { Data(it, it.isVod) }
}

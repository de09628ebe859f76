/*
 * Downloads the wallpaper JSON on the IO dispatcher, parses it into Wallpaper objects and derives
 * collections from their comma-separated collection names. loadData launches one coroutine in
 * viewModelScope, which sets both LiveData back on the main thread, wallpapers first and then
 * collections, so both lists always come from the same fetch. Fragments obtain it with
 * activityViewModels, so fragments of one activity share the lists and the guard against
 * overlapping loads.
 */
package dev.ralvirex.frames.data.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import dev.ralvirex.frames.data.models.Collection
import dev.ralvirex.frames.data.models.Wallpaper
import dev.ralvirex.frames.data.readUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class WallpapersDataViewModel(application: Application) : AndroidViewModel(application) {
    private val wallpapersData = MutableLiveData<List<Wallpaper>>()
    private val collectionsData = MutableLiveData<List<Collection>>()
    /**
     * The most recent load, kept only to ignore calls that arrive while it is still active.
     */
    private var loadJob: Job? = null

    val wallpapers: LiveData<List<Wallpaper>> = wallpapersData
    val collections: LiveData<List<Collection>> = collectionsData

    /**
     * Any failure posts empty lists. A call while a load runs is ignored.
     */
    fun loadData(url: String) {
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            val wallpapers = withContext(Dispatchers.IO) {
                // Network, HTTP status and JSON errors all become an empty list, so observers
                // still get an update and can leave the loading state.
                runCatching { parseWallpapers(String(readUrl(url))) }.getOrDefault(emptyList())
            }
            // Set with value rather than postValue because the coroutine resumes on
            // viewModelScope's main dispatcher after withContext.
            wallpapersData.value = wallpapers
            collectionsData.value = buildCollections(wallpapers)
        }
    }

    private fun parseWallpapers(json: String): List<Wallpaper> {
        val array = JSONArray(json)
        // optString turns a missing key into an empty string, so absent fields never throw; an
        // entry that is not an object makes getJSONObject throw, which empties the whole result.
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Wallpaper(
                name = item.optString("name"),
                url = item.optString("url"),
                author = item.optString("author"),
                collections = item.optString("collections").ifBlank { null }
            )
        }
    }

    /**
     * One collection per name in the wallpapers' collections field, in first-seen order.
     */
    private fun buildCollections(wallpapers: List<Wallpaper>): List<Collection> {
        // LinkedHashMap keeps first-seen order; e.g. wallpaper A with "x, y" and B with "y,,x"
        // give x holding [A, B] and then y holding [A, B], and distinct stops "x, x" from adding A
        // twice.
        val collections = LinkedHashMap<String, Collection>()
        wallpapers.forEach { wallpaper ->
            wallpaper.collections.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                .forEach { collections.getOrPut(it) { Collection(it) }.wallpapers.add(wallpaper) }
        }
        return collections.values.toList()
    }
}

/*
 * Loads the preset list from the app's assets on the IO dispatcher and publishes it through
 * LiveData. Callers start a load with loadComponents, watch results with observe, and detach an
 * owner with destroy. components reads the latest published list, which is empty until the first
 * load finishes.
 */
package dev.ralvirex.kuper.data.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import dev.ralvirex.kuper.data.models.Component
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ComponentsViewModel(application: Application) : AndroidViewModel(application) {
    private val data = MutableLiveData<List<Component>>()

    val components: List<Component>
        get() = data.value.orEmpty()

    fun loadComponents() {
        viewModelScope.launch {
            // The assets are read off the main thread, and the result is assigned on
            // viewModelScope's main dispatcher, so setting value directly is allowed.
            data.value = withContext(Dispatchers.IO) { readComponents() }
        }
    }

    fun observe(owner: LifecycleOwner, onUpdated: (List<Component>) -> Unit) {
        data.observe(owner) { onUpdated(it) }
    }

    fun destroy(owner: LifecycleOwner) {
        data.removeObservers(owner)
    }

    private fun readComponents(): List<Component> {
        val assets = getApplication<Application>().assets
        val folders = listOf(
            "komponents" to Component.Type.KOMPONENT,
            "widgets" to Component.Type.WIDGET,
            "lockscreens" to Component.Type.LOCKSCREEN,
            "wallpapers" to Component.Type.WALLPAPER
        )
        // Each folder maps to one type, and a folder that is missing or fails to list adds
        // nothing. Only the last extension is dropped, so widgets/Clock.kwgt gives the name Clock.
        return folders.flatMap { (folder, type) ->
            val files = runCatching { assets.list(folder) }.getOrNull().orEmpty()
            files.map { Component(type, it.substringBeforeLast('.'), "$folder/$it") }
        }
    }
}

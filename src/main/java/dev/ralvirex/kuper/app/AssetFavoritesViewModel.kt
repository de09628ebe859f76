/*
 * Exposes the saved set of favorite asset keys as LiveData. The set is read once from
 * AssetPreferences when the model is built, and each setFavorite call writes to preferences and
 * then publishes the set that write returns.
 */
package dev.ralvirex.kuper.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dev.ralvirex.kuper.data.models.Component

class AssetFavoritesViewModel(application: Application) : AndroidViewModel(application) {
    private val favoritesData = MutableLiveData(AssetPreferences.getFavoriteKeys(application))
    val favoriteKeys: LiveData<Set<String>> = favoritesData

    fun setFavorite(component: Component, favorite: Boolean) {
        favoritesData.value = AssetPreferences.setFavorite(getApplication(), component, favorite)
    }
}

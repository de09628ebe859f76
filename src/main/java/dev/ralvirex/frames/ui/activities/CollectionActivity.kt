/*
 * Base screen for one collection: it reads the Collection passed as the "collection" extra, titles
 * the toolbar with its name and hosts the wallpapers fragment a subclass supplies. That fragment
 * detects this activity and reads the wallpapers straight from collection, so no network load
 * happens here.
 */
package dev.ralvirex.frames.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import dev.ralvirex.frames.R
import dev.ralvirex.frames.data.models.Collection
import dev.ralvirex.frames.ui.fragments.WallpapersFragment

/**
 * Lists the wallpapers of the intent's "collection" under a toolbar with its name.
 */
abstract class CollectionActivity : AppCompatActivity() {
    /**
     * lazy defers reading the intent until first use; the result is null when the extra is absent
     * or not a Collection.
     */
    @Suppress("DEPRECATION")
    val collection: Collection? by lazy { intent?.getSerializableExtra("collection") as? Collection }

    abstract fun getWallpapersFragment(): WallpapersFragment

    open fun canModifyFavorites(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frames_activity_collection)
        findViewById<MaterialToolbar>(R.id.collection_toolbar)?.apply {
            title = collection?.name
            setNavigationOnClickListener { finish() }
        }
        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.collection_container, getWallpapersFragment())
                .commit()
        }
    }
}

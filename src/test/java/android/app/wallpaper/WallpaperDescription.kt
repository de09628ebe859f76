// Test-only: Robolectric 4.18.1's WallpaperManager shadow names this class of a later SDK, which the
// SDK 35 jar lacks, so without it every WallpaperManager call fails under the tests.
package android.app.wallpaper

class WallpaperDescription

// STAND-IN, not the real MapLibre Android SDK: a plain replacement so the app builds and runs
// under Robolectric, where MapLibre's native renderer can't load. Only what the app calls.
package org.maplibre.android

import android.content.Context

/** Stand-in for the SDK's one-time initialisation; keeps nothing but the application context. */
class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}

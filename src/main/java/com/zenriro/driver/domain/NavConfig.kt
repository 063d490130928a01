package com.zenriro.driver.domain

/**
 * Routing and map-style endpoints. [baseURL] is a setting: runs point it at the
 * routing server on this machine.
 */
object NavConfig {
    const val DEFAULT_BASE_URL = "https://route.fleet-driver.example"

    var baseURL: String = DEFAULT_BASE_URL

    /** Valhalla-style `/route` endpoint. */
    val routeURL: String get() = baseURL.trim().trimEnd('/') + "/route"

    fun styleURL(dark: Boolean): String =
        baseURL.trim().trimEnd('/') + if (dark) "/styles/dark.json" else "/styles/light.json"
}

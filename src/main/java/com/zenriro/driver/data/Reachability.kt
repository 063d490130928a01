package com.zenriro.driver.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Network: state from a [ConnectivityManager] callback; [onChange] is called
 * on every change of state.
 */
class Reachability(private val ctx: Context) {
    private val cm get() = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Is there a network right now? */
    var online by mutableStateOf(false); private set
    var onChange: ((Boolean) -> Unit)? = null

    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Current connectivity state: active network has internet and is validated. */
    fun check(): Boolean = runCatching {
        // With no active network the capabilities are null and this returns false; exceptions from
        // the system service also count as offline.
        val n = cm.activeNetwork; val caps = cm.getNetworkCapabilities(n) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)

    fun start() {
        online = check()
        // Repeated start() calls refresh the state, but only one callback is ever registered.
        if (callback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(true)
            // A lost network may not be the only one, so the active network is checked again.
            override fun onLost(network: Network) = update(check())
            // The change may be on another network, so the active network is checked again.
            override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) = update(check())
        }
        callback = cb
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
        }
    }

    fun stop() {
        // Unregister errors are swallowed, including the case where registration itself threw.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
    }

    /**
     * onChange fires only on a real transition; the initial value set in start() never triggers
     * it.
     */
    private fun update(v: Boolean) { if (online != v) { online = v; onChange?.invoke(v) } }

}

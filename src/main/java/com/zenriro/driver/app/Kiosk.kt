package com.zenriro.driver.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Kiosk mode — detects the MDM agent so the app knows it's running on a managed device.
 */
object Kiosk {

    private const val MDM_AGENT = "com.hmdm.launcher"

    /** True when the MDM agent is installed (result cached). */
    @Volatile private var cached: Boolean? = null
    /**
     * Only the first answer is cached, so installing or removing the agent later goes unnoticed
     * until the process restarts.
     */
    fun managed(ctx: Context): Boolean = cached ?: run {
        val r = try {
            // A missing package throws NameNotFoundException; any other exception propagates.
            ctx.packageManager.getPackageInfo(MDM_AGENT, 0); true
        } catch (_: PackageManager.NameNotFoundException) { false }
        cached = r; r
    }

    /**
     * Brings the app's main activity to the front; failures are ignored.
     */
    fun bringToFront(ctx: Context) {
        runCatching {
            // NEW_TASK lets a non-Activity context start it; REORDER_TO_FRONT reuses an existing
            // instance.
            ctx.startActivity(
                Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        }
    }
}

package com.zenriro.driver.app

import android.content.Context

/**
 * Device/RFID configuration for the A7 reader: connection settings plus radio/reading tuning.
 * Only the connection-related subset (BLE address, auto-connect name/flag, power, band) is persisted.
 */
data class DeviceConfig(
    // ── Connection ─────────────────────────────────────────────────────────
    val a7Conn: Int = 0,
    val a7Host: String = "192.168.1.168",
    val a7Port: String = "8160",
    val a7Serial: String = "/dev/ttyS0:115200",
    val a7BleAddress: String = "",
    val a7AutoConnectName: String = "",
    val a7AutoConnect: Boolean = true,

    // ── Radio / reading tuning ─────────────────────────────────────────────
    val a7Power: Int = 30,
    val a7PowerSave: Boolean = true,
    val a7Band: Int = 2,
    val a7Session: Int = 1,
    val a7QValue: Int = 4,
    val a7InventoryFlag: Int = 2,
    val a7BaseSpeed: Int = 0,
    val a7DedupeMs: Int = 1000,             // same-EPC re-report window (ms)
    val a7RssiMin: Int = 0,
    val a7ReadTid: Boolean = false,
    val a7WriteVerify: Boolean = true,      // verify-after-write on EPC programming
    val a7Heartbeat: Int = 30,
) {
    companion object {
        /**
         * Renaming this file or any key below orphans earlier saved values, and load then silently
         * returns the defaults.
         */
        private const val PREFS = "olive.driver.a7"

        fun load(ctx: Context): DeviceConfig {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A fresh default instance supplies the fallbacks; the elvis operator keeps a stored
            // null string out of the non-null fields.
            val d = DeviceConfig()
            // only the persisted fields are overridden; the rest keep their defaults
            return d.copy(
                a7BleAddress = p.getString("ble", d.a7BleAddress) ?: d.a7BleAddress,
                a7AutoConnectName = p.getString("name", d.a7AutoConnectName) ?: d.a7AutoConnectName,
                a7AutoConnect = p.getBoolean("auto", d.a7AutoConnect),
                a7Power = p.getInt("power", d.a7Power),
                a7Band = p.getInt("band", d.a7Band),
            )
        }

        /**
         * Only five fields are written, so any other tuning value changed in c is back to its
         * default on the next load.
         */
        fun save(ctx: Context, c: DeviceConfig) {
            // The keys must match those read in load; apply() writes to disk asynchronously.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("ble", c.a7BleAddress).putString("name", c.a7AutoConnectName)
                .putBoolean("auto", c.a7AutoConnect).putInt("power", c.a7Power).putInt("band", c.a7Band)
                .apply()
        }
    }
}

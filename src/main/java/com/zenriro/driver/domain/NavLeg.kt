package com.zenriro.driver.domain

/** Which leg of the route the driver is on (departure, not the delivery lifecycle). */
enum class NavLeg(val wire: String) {
    /** Legacy / unknown. */
    ASK("ask"),
    /** Heading to (or at) the depot to LOAD. */
    DEPOT("depot"),
    /** No depot stop this trip. */
    DIRECT("direct"),
    /** Loading done (manually, or server-confirmed) — straight to the customer. */
    DEPOT_DONE("depot_done"),
    ;

    companion object {
        /** Local-storage fallback; matches by enum name. */
        fun of(raw: String?): NavLeg = entries.firstOrNull { it.name == raw } ?: ASK

        /** Server wire value (`"depot"`/`"depot_done"`) → leg; null/unknown → ASK so the caller's
         *  loading-based inference still applies (ASK never overwrites a local decision). */
        fun fromWire(raw: String?): NavLeg = raw?.trim()?.lowercase()
            ?.let { v -> entries.firstOrNull { it.wire == v } } ?: ASK

        /**
         * Joins the cross-device leg: a server `"depot_done"` (or a known loading) moves the leg
         * to DEPOT_DONE, but an explicit LOCAL choice (`DEPOT_DONE` or `DIRECT`) outranks the
         * server. Everything else keeps the local value.
         */
        fun merge(local: NavLeg, serverWire: String?, hasLoading: Boolean): NavLeg {
            // An explicit local choice is never overridden by the server or by loading state.
            if (local == DEPOT_DONE || local == DIRECT) return local
            // Example: local DEPOT, server "depot", no loading → stays DEPOT; the same with
            // loading → DEPOT_DONE.
            return if (fromWire(serverWire) == DEPOT_DONE) DEPOT_DONE
                   else if (hasLoading) DEPOT_DONE else local
        }
    }
}

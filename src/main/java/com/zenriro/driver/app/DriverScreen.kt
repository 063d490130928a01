package com.zenriro.driver.app

/**
 * The driver app's page system.
 */
enum class DriverScreen {
    LOGIN, HOME, NAV, POD, LOADING, BOARD, DEVICE, ADVANCED, NOTIFS, REGISTER;

    /** App header — on the primary pages. */
    val showsHeader: Boolean
        get() = this == HOME || this == BOARD || this == DEVICE

    /** Bottom tab bar — primary pages + the Device sub-pages (Advanced/Notifications keep the
     *  tab strip). Other pages hide it. */
    val showsTabs: Boolean
        get() = showsHeader || this == ADVANCED || this == NOTIFS

    /** The tab a page lives under. */
    val tab: DriverScreen
        get() = when (this) {
            // Navigation and POD hide the tabs yet still count as Home.
            NAV, POD -> HOME
            ADVANCED -> DEVICE
            // NOTIFS keeps the tab strip like ADVANCED but is filed under Home, not Device.
            NOTIFS -> HOME
            else -> this
        }
}

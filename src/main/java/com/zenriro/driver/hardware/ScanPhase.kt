package com.zenriro.driver.hardware

/**
 * Phases of the loader scan sheet (LoaderScanner.kt).
 */
internal enum class ScanPhase { Seeking, Aligned, Capturing, Reading }

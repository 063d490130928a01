package com.zenriro.driver.hardware

/**
 * Private to this file, so only code here uses these phases.
 */
private enum class ScanPhase { Seeking, Aligned, Capturing, Reading }

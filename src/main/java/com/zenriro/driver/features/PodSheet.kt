/*
 * Declares a module-internal enum with four values: NONE, ID_SCAN, ID_MANUAL and PHOTO.
 */
package com.zenriro.driver.features

/**
 * Ordinals follow declaration order, so NONE is 0 and PHOTO is 3.
 */
internal enum class PodSheet { NONE, ID_SCAN, ID_MANUAL, PHOTO }

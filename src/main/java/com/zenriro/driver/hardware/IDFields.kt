package com.zenriro.driver.hardware

/**
 * expires holds DBA as read, unparsed; null when absent or empty.
 */
data class IDFields(
    val name: String,          // given-name initial and surname
    val idType: String,        // "FL Driver License"
    val idNo: String,          // driver-license number
    val expires: String? = null
)

/*
 * A found device, where names starting with NA count as readers and blank names fall back to the
 * address.
 */
package com.zenriro.driver.hardware

data class A7Device(val name: String, val address: String) {
    val isReader get() = name.startsWith("NA", ignoreCase = true)
    val label get() = if (name.isBlank()) address else name
}

/*
 * Holds a fixed sample depot origin with its name, address and coordinates.
 */
package com.zenriro.driver.domain

object Demo {
    val origin = Origin("Sample Depot · Northfield NJ",
        "12 Example Rd, Northfield, NJ 00000", 40.8862372, -74.2197221)
}

/*
 * Holds a named place with its address and latitude/longitude coordinates.
 */
package com.zenriro.driver.domain

data class Origin(val name: String, val addr: String, val lat: Double, val lon: Double)

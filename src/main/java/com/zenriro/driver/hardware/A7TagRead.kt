/*
 * One tag read with EPC, TID, antenna, RSSI and a timestamp.
 */
package com.zenriro.driver.hardware

data class A7TagRead(val epc: String, val tid: String, val antenna: Int, val rssi: Int, val at: Long)

/*
 * Clears the client, marks the reader disconnected and logs the lost name.
 */
package com.zenriro.driver.hardware

fun onReaderLost(reader: A7Client, name: String) {
    reader.client = null
    reader.state = A7Client.State.Disconnected
    reader.pushLog("koptu: $name")
}

/*
 * Enumerates four connection transports: BLE, TCP, USB HID and serial.
 */
package com.zenriro.driver.hardware

enum class A7Conn { BLE, TCP, USB_HID, SERIAL }

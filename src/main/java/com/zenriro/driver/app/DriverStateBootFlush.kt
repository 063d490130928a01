package com.zenriro.driver.app

/** On boot, flushes the outbox. */
suspend fun DriverState.bootFlush() { outbox.flush(true) }

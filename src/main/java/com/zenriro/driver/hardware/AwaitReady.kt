package com.zenriro.driver.hardware

import kotlinx.coroutines.CompletableDeferred

// Hazır bildirimini bekle.
suspend fun A7Client.awaitReady(ready: CompletableDeferred<Boolean>): Boolean = ready.await()

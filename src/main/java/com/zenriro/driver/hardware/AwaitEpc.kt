/*
 * Suspends until the deferred receives an EPC string, then returns it.
 */
package com.zenriro.driver.hardware

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitEpc(seen: CompletableDeferred<String>): String =
    seen.await()

/*
 * Suspends until the deferred request finishes and discards its result.
 */
package com.welsabex.meatrecipes

import kotlinx.coroutines.Deferred

suspend fun awaitServerRequest(result: Deferred<Any?>) {
    result.await()
}

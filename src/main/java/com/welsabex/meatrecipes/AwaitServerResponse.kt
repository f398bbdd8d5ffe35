/*
 * Suspends until the given deferred completes and discards its value; if the deferred failed, its
 * exception is rethrown here.
 */
package com.welsabex.meatrecipes

import kotlinx.coroutines.Deferred

suspend fun awaitServerResponse(result: Deferred<Any?>) {
    result.await()
}

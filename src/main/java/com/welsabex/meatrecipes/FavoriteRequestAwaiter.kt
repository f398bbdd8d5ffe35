/*
 * Suspends until the deferred request completes, ignoring its value.
 */
package com.welsabex.meatrecipes

import kotlinx.coroutines.Deferred

suspend fun FavoriteDetailActivity.awaitRequestResult(result: Deferred<Any?>) {

    result.await()
}

package com.welsabex.meatrecipes

import kotlinx.coroutines.Deferred

/*
 * awaits asyncs requests result
 */

suspend fun FavoriteDetailActivity.awaitRequestResult(result: Deferred<Any?>) {

    result.await()
}

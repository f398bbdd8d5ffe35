/*
 * Waits for a fetched response and passes it to jsonProcess2 and then showResult2 when it has the
 * expected key.
 */
package com.welsabex.meatrecipes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class HomeActivityLoadStoriesFromServerClosure(
    private val result: Deferred<Any?>,
    private val activity: HomeActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null URL or a failed read stringifies without this key, so nothing is shown.
        if (result.await().toString().contains("\"kitchenstories\"")) {
            activity.jsonProcess2(result.await().toString())
            activity.showResult2()
        }
    }
}

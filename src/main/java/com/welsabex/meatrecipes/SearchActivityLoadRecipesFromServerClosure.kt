/*
 * Handles a finished recipe download by reconciling it with the offline store, keyed by URL. Text
 * containing "data" counts as success. On the first success for a URL, the recipes are parsed,
 * shown and then cached. On later successes, the cache is only updated when the text differs, and
 * nothing is redrawn.
 */
package com.welsabex.meatrecipes

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class SearchActivityLoadRecipesFromServerClosure(
    private val recipesResult: Deferred<Any?>,
    private val activity: SearchActivity,
    private val recipesUrl: String,
    private val extend: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null or failed result stringifies without "data", so it lands here. The toast appears
        // only if nothing is cached, and the progress bar stays visible.
        if (!recipesResult.await().toString().contains("\"data\"")) {
            if (activity.db.responseCountOfflinestore(recipesUrl) == 0) {
                Toast.makeText(activity, activity.getString(R.string.connection_error), Toast.LENGTH_SHORT).show()
            }
            return
        }

        activity.progressBar.visibility = View.GONE

        val count = activity.db.responseCountOfflinestore(recipesUrl)
        when {
            count > 0 -> {
                val offlineResponse = activity.db.getResponseOfflinestore(recipesUrl)
                // A differing response only refreshes the cache; the screen keeps the earlier
                // render.
                if (recipesResult.await().toString() == offlineResponse) {
                    return
                }
                activity.db.updateResponseOfflinestore(recipesUrl, recipesResult.await().toString())
            }
            count == 0 -> {
                activity.jsonProcessRecipes(recipesResult.await().toString())
                // With extend 0, showResult is called; any other value calls showResult2.
                if (extend == 0) {
                    activity.showResult()
                } else {
                    activity.showResult2()
                }
                activity.db.addOfflinestore(recipesUrl, recipesResult.await().toString())
            }
        }
    }
}

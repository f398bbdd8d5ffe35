/*
 * Awaits the suggestion download and passes it to jsonProcessSuggestions only if the text contains
 * "data". Null or failed results stringify without it and are dropped.
 */
package com.welsabex.meatrecipes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class SearchActivityLoadSuggestionsFromServerClosure(
    private val suggestionsResult: Deferred<Any?>,
    private val activity: SearchActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (suggestionsResult.await().toString().contains("\"data\"")) {
            activity.jsonProcessSuggestions(suggestionsResult.await().toString())
        }
    }
}

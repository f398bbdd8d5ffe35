/*
 * Returns the suggestions URL body as text; a null URL yields null, and an IOException yields
 * Unit, failing callers' "data" checks.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class SearchActivityLoadSuggestionsFromServerResultClosure(
    private val suggestionsUrl: URL?
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return try {
            suggestionsUrl?.readText()
        } catch (e: IOException) {
        }
    }
}

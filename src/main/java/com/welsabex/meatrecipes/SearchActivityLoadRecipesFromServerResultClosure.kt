/*
 * Returns the URL body as text; a null URL yields null, and an IOException yields Unit, so
 * callers' "data" checks fail.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class SearchActivityLoadRecipesFromServerResultClosure(
    private val recipesUrl: URL?
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return try {
            recipesUrl?.readText()
        } catch (e: IOException) {
        }
    }
}

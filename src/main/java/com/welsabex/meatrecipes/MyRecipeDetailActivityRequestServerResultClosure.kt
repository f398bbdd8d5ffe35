/*
 * Suspend function object that reads a URL's whole body as text.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class MyRecipeDetailActivityRequestServerResultClosure(
    private val url: URL?
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = try {
        url?.readText()
    } catch (ex: IOException) {
        // A failed read yields Unit rather than null, so callers can tell it apart from a missing
        // URL.
        Unit
    }
}

/*
 * Reads the URL's whole body as text, giving null for a null URL.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class RecipeStoreActivityOnCreateResultClosure(private val url: URL?) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        // On IOException the empty catch block yields Unit, not null.
        return try {
            url?.readText()
        } catch (e: IOException) {
        }
    }
}

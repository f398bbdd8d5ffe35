/*
 * Reads the URL's whole body as UTF-8 text when invoked, returning null if no URL was given.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class VideoGridActivityLoadFromServerResultClosure(
    private val url: URL?
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return try {
            url?.readBytes()?.let { String(it, Charsets.UTF_8) }
        } catch(_: IOException) {
            // Returning Unit instead of null lets callers tell a failed read apart from a missing
            // URL.
            Unit
        }
    }
}

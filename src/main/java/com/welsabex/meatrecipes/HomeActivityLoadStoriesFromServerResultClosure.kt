/*
 * Reads the whole body at the URL into a string inside a coroutine, giving null when the URL is
 * null.
 */
package com.welsabex.meatrecipes

import kotlinx.coroutines.CoroutineScope
import java.io.IOException
import java.net.URL

class HomeActivityLoadStoriesFromServerResultClosure(private val url: URL?) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // On IOException this try expression yields Unit instead of a string.
        return try {
            url?.readBytes()?.let { String(it) }
        } catch (e: IOException) {
        }
    }
}

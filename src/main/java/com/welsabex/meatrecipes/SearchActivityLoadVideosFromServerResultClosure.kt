/*
 * Returns the videos URL body as text; a null URL gives null, and an IOException gives Unit
 * instead of text.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class SearchActivityLoadVideosFromServerResultClosure(
    private val videosUrl: URL?
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return try {
            videosUrl?.readText()
        } catch (e: IOException) {
        }
    }
}

/*
 * Downloads the URL's body as a string in a coroutine, giving null for a null URL and Unit when
 * reading throws IOException.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope

class VideosActivityLoadFromServerResultClosure(private val url: URL?) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = try {
        if (url == null) null
        else String(url.readBytes())
    } catch (e: IOException) {
        Unit
    }
}

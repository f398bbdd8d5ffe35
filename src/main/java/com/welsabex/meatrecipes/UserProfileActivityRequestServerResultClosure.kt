/*
 * Fetches the body at a URL as UTF-8 text, for use as a deferred result.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class UserProfileActivityRequestServerResultClosure(
    private val url: URL?
) : suspend (CoroutineScope) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope): Any? {
        return try {
            // A null URL yields null, and an IOException yields Unit instead of text.
            url?.readBytes()?.toString(Charsets.UTF_8)
        } catch (e: IOException) {
            Unit
        }
    }
}

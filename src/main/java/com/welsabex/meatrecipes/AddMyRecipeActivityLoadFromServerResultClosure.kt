/*
 * Reads the whole body at the given URL and returns it as a string decoded with the default
 * charset. It returns null when no URL is given and Unit when reading throws an IOException.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class AddMyRecipeActivityLoadFromServerResultClosure(
        private val url: URL?
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope) : Any? {
        try {
            if (url == null) {
                return null
            } else {
                return String(url.readBytes())
            }
        } catch (e: IOException) {
            return Unit
        }
    }

}

/*
 * Downloads a URL's body as UTF-8 text; a null URL yields null, and an I/O failure yields Unit
 * instead of throwing.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL

suspend fun fetchServerText(url: URL?): Any? {

    return try {
        url?.readBytes()?.let { String(it, Charsets.UTF_8) }
    } catch (e: IOException) {
        Unit
    }
}

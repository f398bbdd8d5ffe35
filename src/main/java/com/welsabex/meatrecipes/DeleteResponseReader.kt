/*
 * Reads a URL's body as UTF-8 text; a null URL yields null and an IOException yields Unit.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL

suspend fun readDeleteResponse(url: URL?): Any? {
    return try {
        url?.readText(Charsets.UTF_8)
    } catch (exception: IOException) {
    }
}

/*
 * Returns a URL's text: null for null URL, Unit on IOException.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL

fun fetchUploadResult(url: URL?): Any? {

    try {

        return url?.readText()

    } catch (e: IOException) {

        return Unit

    }
}

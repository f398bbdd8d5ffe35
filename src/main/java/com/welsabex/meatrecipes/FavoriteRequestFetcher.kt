package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL

/*
 * favorite asyncs fetcher
 */

fun fetchRequestResult(url: URL?): Any? {

    try {

        return url?.readText()

    } catch (e: IOException) {

        return Unit

    }
}

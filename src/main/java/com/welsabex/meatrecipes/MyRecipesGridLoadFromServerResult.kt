/*
 * Returns the URL's text, null for no URL, Unit on IOException.
 */
package com.welsabex.meatrecipes

import java.io.IOException
import java.net.URL

internal class MyRecipesGridLoadFromServerResult(private val url: URL?) {

    suspend operator fun invoke() = try {
        url?.readText()
    } catch (e: IOException) {
    }

}

/*
 * Loads the recipe image with Glide, blocking until the bitmap is ready, then switches to the main
 * thread to build the print page through printHtml.
 */
package com.welsabex.meatrecipes

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.webkit.WebView

suspend fun loadPrintImage(
    scope: CoroutineScope,
    webView: WebView,
    imageurl: String?,
    ingredientsDataList: ArrayList<String>,
    directionsDataList: ArrayList<String>,
    recipename: String,
    activity: MyRecipeDetailActivity
) {
    // submit().get() blocks the calling thread, so this must run off the main thread.
    val bitmap = try {
        Glide.with(webView).asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .load(imageurl)
            .submit()
            .get()
    } catch (e: Exception) {
        null // no image or an unreachable one: the recipe is printed without it
    }

    // The WebView must be used on the main thread, hence the switch to Dispatchers.Main.
    scope.launch(Dispatchers.Main) {
        printHtml(
            bitmap,
            ingredientsDataList,
            directionsDataList,
            recipename,
            webView,
            activity
        )
    }
}

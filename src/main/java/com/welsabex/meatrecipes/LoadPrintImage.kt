/*
 * Builds a printable HTML page for a recipe and loads it into a WebView. The recipe image is
 * fetched through Glide on the caller's coroutine. The HTML is then assembled and loaded in a
 * child coroutine on the main thread, where WebView must be used. The image is embedded as a
 * base64 JPEG data URI, and only on Android Q or later. The finished view is stored on the
 * activity as mWebView.
 */
package com.welsabex.meatrecipes

import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import android.webkit.WebView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun CoroutineScope.loadPrintImage(
    webView: WebView,
    imageurl: String,
    ingredientsDataList: ArrayList<String>,
    directionsDataList: ArrayList<String>,
    recipename: String,
    activity: DetailActivity
) {

    // an image that can't load (no network, bad URL) leaves the page without it
    val bitmap: Bitmap? = try {
        // submit().get() blocks until the bitmap is ready, so this call has to run on a thread
        // other than the main thread.
        Glide.with(webView)
            .asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .load(imageurl)
            .submit()
            .get()
    } catch (e: Exception) {
        null
    }


    launch(Dispatchers.Main) {

        var recImage = ""

        // The image is left out when the bitmap failed to load or the device is older than Android
        // Q.
        if (bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                val byte_arr = stream.toByteArray()
                val imgStr = Base64.encodeToString(byte_arr, Base64.DEFAULT)
                val img_add = "data:image/jpeg;base64,"
                val style = "<style>\n" +
                        "img {\n" +
                        "  max-width: 100%;\n" +
                        "  height: auto;\n" +
                        "}\n" +
                        "</style>"
                // The style caps the image at the page width with automatic height, so the width
                // of 300 shrinks on narrow pages.
                recImage += "$style<img src=\"" + img_add + imgStr + "\" width=\"300\"><br><br>"
            } catch (e: Exception) {
                // the page is printed without the image
            }
        }

        var astr = ""
        for (loop in ingredientsDataList.indices) {
            // For example, ["1 lb beef", "salt"] becomes "1 lb beef<br><br>salt<br><br>".
            astr += "${ingredientsDataList[loop]}<br><br>"
        }

        var bstr = ""
        for (loop in directionsDataList.indices) {
            bstr += "${directionsDataList[loop]}<br><br>"
        }

        val webData = """
            <html><body>
            <center>
            <h2><u>
            $recipename
            </u>
            </h2>
            <br>
            $recImage
            <h3>
            INGREDIENTS REQUIRED
            </h3>
            </center>
            $astr
            <br>
            <h3><center>
            DIRECTIONS TO PREPARE
            </h3></center>
            $bstr
            </body></html>
            """.trimIndent()

        // No base URL is needed because the image is inline as a data URI.
        webView.loadDataWithBaseURL(null, webData, "text/HTML", "UTF-8", null)
        activity.mWebView = webView
    }
}

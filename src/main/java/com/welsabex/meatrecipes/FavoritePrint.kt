/*
 * Builds a printable HTML page for a favorite recipe and loads it into the given WebView. An IO
 * coroutine blocks on a Glide future for the recipe image. A child coroutine on the Main
 * dispatcher then turns the bitmap into an inline base64 JPEG and joins the ingredients and
 * directions into HTML. It loads the finished document and finally stores the WebView in the
 * activity's mWebView.
 */
package com.welsabex.meatrecipes

import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import android.webkit.WebView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream

@DelicateCoroutinesApi
fun FavoriteDetailActivity.loadPrintContent(webview: WebView,
                                            url: String,
                                            ingredientsData: ArrayList<String>,
                                            directionsData: ArrayList<String>,
                                            recipeName: String) {

    // Runs on the IO dispatcher because future.get() blocks its thread until the image loads or
    // fails.
    GlobalScope.launch(Dispatchers.IO) {

        // DiskCacheStrategy.ALL lets a later print of the same URL be served from Glide's disk
        // cache.
        val future: FutureTarget<Bitmap> = Glide.with(webview).asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .load(url)
            .submit()

        // an image that can't load (no network, bad URL) leaves the page without it
        val bitmap: Bitmap? = try {
            future.get()
        } catch (exception: java.lang.Exception) {
            null
        }

        // Switches to the Main dispatcher because WebView calls must run on the UI thread.
        launch(Dispatchers.Main) {

            // The image is embedded only when a bitmap loaded and the device runs Android 10 (Q)
            // or newer. Otherwise, or if encoding throws, the string is empty and the page simply
            // has no image.
            var base64Image: String? = if (bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    // JPEG quality is 90 of 100; the CSS keeps the image within the page width,
                    // while the width attribute asks for 300 pixels.
                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
                    "<style>\n" +
                            "img {\n" +
                            "  max-width: 100%;\n" +
                            "  height: auto;\n" +
                            "}\n" +
                            "</style>" +
                            "<img src=\"data:image/jpeg;base64,${
                                Base64.encodeToString(
                                    byteArrayOutputStream.toByteArray(),
                                    Base64.DEFAULT
                                )
                            }\"" + " width=\"300\">" + "<br><br>"
                } catch (exception: java.lang.Exception) {
                    ""
                }
            } else {
                ""
            }

            var ingredientsText = ""
            var directionsText = ""

            /*
             * Loop through ingredients list adding ingredients data
             * to ingredients text
             */

            if (ingredientsData.size > 0) {

                val listSize: Int = ingredientsData.size

                for (j in 0 until listSize) {

                    // Each item is followed by two line breaks, so ["2 lb beef", "salt"] becomes
                    // "2 lb beef<br><br>salt<br><br>"; an empty list leaves the text empty.
                    ingredientsText += ingredientsData[j] + "<br><br>"

                }
            }

            /*
             * Loop through directions list adding directions data
             * to directions text
             */

            if (directionsData.size > 0) {

                val listSize: Int = directionsData.size

                for (j in 0 until listSize) {

                    directionsText += directionsData[j] + "<br><br>"

                }
            }

            val htmlDoc: String
            // trimIndent strips the shared indentation, and the name and item strings are inserted
            // into the markup unchanged.
            htmlDoc = """
            <html><body>
            <center>
            <h2><u>
            $recipeName
            </u>
            </h2>
            <br>
            $base64Image
            <h3>
            INGREDIENTS REQUIRED
            </h3>
            </center>
            $ingredientsText
            <br>
            <h3><center>
            DIRECTIONS TO PREPARE
            </h3></center>
            $directionsText
            </body></html>
            """.trimIndent()

            // No base URL or history URL is needed, since the image travels inside the page as a
            // data URI.
            webview.loadDataWithBaseURL(null, htmlDoc, "text/HTML", "UTF-8", null)

            // Assigned only after loading, so mWebView points at a view that already holds this
            // page.
            mWebView = webview
        }
    }
}

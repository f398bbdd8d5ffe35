/*
 * Builds a printable HTML page from a recipe's name, optional photo, ingredients and directions,
 * loads it into the given WebView and stores that view on the activity. All text is HTML-escaped,
 * and each list item is followed by two line breaks.
 */
package com.welsabex.meatrecipes

import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.webkit.WebView
import java.io.ByteArrayOutputStream

fun printHtml(
    bitmap: Bitmap?,
    ingredientsDataList: ArrayList<String>,
    directionsDataList: ArrayList<String>,
    recipename: String,
    webView: WebView,
    activity: MyRecipeDetailActivity
) {
    // BASE64 HTML encoding of bitmap image
    val imageHtml: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && bitmap != null) {
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            "<style>\n" +
                    "img {\n" +
                    "  max-width: 100%;\n" +
                    "  height: auto;\n" +
                    "}\n" +
                    "</style>" +
                    "<img src=\"data:image/jpeg;base64," +
                    Base64.encodeToString(byteArray, Base64.DEFAULT) +
                    "\" width=\"300\">" +
                    "<br><br>"
        } catch (e: Exception) {
            ""
        }
    } else {
        ""
    }

    var array2String="" // output variable
    for (i in ingredientsDataList.indices) {
        // Escaping turns characters such as < and & into entities, so "salt & pepper" prints as
        // written instead of being read as markup.
        val element = TextUtils.htmlEncode(ingredientsDataList[i])

        array2String += element + "<br><br>"
    }

    var array3String="" // output variable
    for (i in directionsDataList.indices) {
        val element = TextUtils.htmlEncode(directionsDataList[i])
        array3String += element + "<br><br>"
    }

    val recipenameHtml = TextUtils.htmlEncode(recipename)

val html = """
            <html><body>
            <center>
            <h2><u>
            $recipenameHtml
            </u>
            </h2>
            <br>
            $imageHtml
            <h3>
            INGREDIENTS REQUIRED
            </h3>
            </center>
            $array2String
            <br>
            <h3><center>
            DIRECTIONS TO PREPARE
            </h3></center>
            $array3String
            </body></html>
            """.trimIndent()

    // The only image is an inline data URI, so the page needs no base URL to resolve resources.
    webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null)
    activity.mWebView = webView
}

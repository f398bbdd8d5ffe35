/*
 * Checks the awaited server response: without a "data" key it offers a retry dialog, otherwise it
 * hides the progress bar and passes the text to the activity for parsing and display.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import kotlinx.coroutines.Deferred

suspend fun handleServerResult(activity: MyRecipeDetailActivity, result: Deferred<Any?>) {
    if (!result.await().toString().contains("\"data\"")) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(activity.getString(R.string.connection_error))
        // Retry closes this screen and reopens the detail screen with the same url, id and
        // pageTitle extras.
        builder.setPositiveButton(activity.getString(R.string.retry)) { _, _ ->
            activity.finish()
            val intent = Intent(activity, MyRecipeDetailActivity::class.java)
            intent.putExtra("url", activity.urlString)
            intent.putExtra("id", activity.id)
            intent.putExtra("pageTitle", activity.pageTitle)
            activity.startActivity(intent)
        }
        builder.show()
    } else {
        activity.progressBar.visibility = View.GONE
        // The Deferred has already completed, so this second await returns the same value at once.
        activity.jsonProcess(result.await().toString())
        activity.showResult()
    }
}

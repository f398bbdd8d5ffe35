/*
 * Awaits an upload result and reports it; in every case the progress bar is hidden. If the
 * result's string contains "success", a dialog appears whose OK button only closes it; anything
 * else, including Unit or null (which prints as "null"), gives a short toast.
 */
package com.welsabex.meatrecipes

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Deferred

suspend fun DetailActivity.handleUploadImageResult(result: Deferred<Any?>) {

    val res = result.await()

    if (res.toString().contains("success")) {

        progressBar.visibility = View.GONE
        val builder = AlertDialog.Builder(this@handleUploadImageResult)
        builder.setTitle(getString(R.string.image_up_success))
        builder.setMessage(getString(R.string.image_reviewed))

        builder.setPositiveButton(getString(R.string.okay)) { _ , _ -> }

        builder.show()

    } else {
        progressBar.visibility = View.GONE
        Toast.makeText(this@handleUploadImageResult,
            getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
    }
}

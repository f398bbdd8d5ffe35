/*
 * Awaits a deferred recommendations response and, when its text contains a quoted data key, hides
 * the progress bar and syncs it with the offline store entry for urlarg. Unlike the video loader
 * above, a first response is only passed to jsonProcess with second argument 1 and then saved,
 * with no showResult call. A repeat response just replaces stored text that differs. If the key is
 * absent and nothing is cached, a dialog offers a retry that finishes and relaunches
 * VideosActivity.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class VideosActivityLoadRecommendsFromServerClosure(
    private val result: Deferred<Any?>,
    private val activity: VideosActivity,
    private val urlarg: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val response = result.await()
        // Null or Unit results stringify without that key, so failed fetches land in the else
        // branch.
        if (response.toString().contains("\"data\"")) {
            activity.progressBar.visibility = View.GONE
            when (activity.db.responseCountOfflinestore(urlarg)) {
                // Negative counts are ignored.
                !in 0..Int.MAX_VALUE -> {}
                0 -> {
                    activity.jsonProcess(
                        result.await().toString(),
                        1
                    )
                    activity.db.addOfflinestore(
                        urlarg,
                        result.await().toString()
                    )
                }
                else -> {
                    val storeddata =
                        activity.db.getResponseOfflinestore(urlarg)
                    if (result.await().toString() != storeddata) {
                        activity.db.updateResponseOfflinestore(
                            urlarg,
                            result.await().toString()
                        )
                    }
                }
            }
        } else {
            // When a cached copy is present, no error dialog is shown.
            if (activity.db.responseCountOfflinestore(urlarg) == 0) {
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(activity.getString(R.string.connection_error))
                builder.setPositiveButton(
                    activity.getString(R.string.retry),
                    DialogInterface.OnClickListener { dialog, which ->
                        activity.finish()
                        activity.startActivity(
                            Intent(
                                activity,
                                VideosActivity::class.java
                            )
                        )
                    })
                builder.show()
            }
        }
    }

}

/*
 * Handles a finished server fetch for the detail page, using the offline store keyed by the
 * request URL. A response without a "data" key counts as a failure: if nothing is cached for the
 * URL, a retry dialog restarts DetailActivity with the same extras. A valid response on a first
 * visit is parsed, shown and cached. On later visits it only replaces the cached copy when the
 * text differs.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import kotlinx.coroutines.Deferred

suspend fun loadFromServerJob(
    activity: DetailActivity,
    result: Deferred<Any?>,
    urlarg: String,
    ) {

        val json = result.await().toString()

        // A failed fetch gives Unit or null, whose strings are "kotlin.Unit" and "null". Neither
        // contains "data", so both end up in this branch.
        if (!json.contains("\"data\"")) {

            //Offline storage
            if (activity.db.responseCountOfflinestore(urlarg) == 0) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setMessage(activity.getString(R.string.connection_error))
                    // Retry finishes this activity and then starts a fresh one with the same url,
                    // id, pageTitle and lang, which runs the whole load again.
                    builder.setPositiveButton(activity.getString(R.string.retry)) { _, _ ->
                        activity.finish()
                        val intent = Intent(activity, DetailActivity::class.java)
                        intent.putExtra("url", urlarg)
                        intent.putExtra("id", activity.id)
                        intent.putExtra("pageTitle", activity.pageTitle)
                        intent.putExtra("lang", activity.lang)
                        activity.startActivity(intent)
                    }
                    builder.show()
            }

            // When a cached copy exists, a failed fetch does nothing further here.
            return
        }

        // The progress bar is hidden only once a valid response has arrived.
        activity.progressBar.visibility = View.GONE

        //Offline storage
        val counter: Int = activity.db.responseCountOfflinestore(urlarg)

        if (counter > 0) {
            val oldResponse: String = activity.db.getResponseOfflinestore(urlarg)

            // On later visits the new text is only written to the store; jsonProcess and
            // showResult are not called in this branch.
            if (result.await().toString() != oldResponse) {
                activity.db.updateResponseOfflinestore(urlarg, result.await().toString())
            }
        } else if (counter == 0) {
            activity.jsonProcess(result.await().toString())
            activity.showResult()

            activity.db.addOfflinestore(urlarg, result.await().toString())
        }


    }

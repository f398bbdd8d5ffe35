/*
 * Handles the fetched recipe response for RecipeStoreActivity. A response containing "vegetables"
 * hides the progress bar. On the first load for the URL it is parsed, shown and cached; later
 * loads replace the cached copy if it changed. Without a valid response, a retry dialog appears
 * only when nothing is cached for the URL.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class RecipeStoreActivityOnCreateClosure(
    private val result: Deferred<Any?>,
    private val activity: RecipeStoreActivity,
    private val urlString: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            when {
                // The check is a substring match on the awaited value's text, so a null result
                // ("null") or a non-string result takes the else branch.
                result.await().toString().contains("\"vegetables\"") -> {
                    progressBar.visibility = View.GONE
                    val count = db.responseCountOfflinestore(urlString)

                    when {
                        // The cached case only refreshes storage; this branch does not call
                        // jsonProcess or showResult.
                        count > 0 -> {
                            val oldResponse: String = db.getResponseOfflinestore(urlString)
                            val newResponse: String = result.await().toString()
                            if (newResponse != oldResponse) {
                                // Awaiting the same completed Deferred again returns the same
                                // value without refetching.
                                db.updateResponseOfflinestore(urlString, result.await().toString())
                            }
                        }

                        count == 0 -> {
                            jsonProcess(result.await().toString())
                            showResult()
                            db.addOfflinestore(urlString, result.await().toString())
                        }
                    }
                }

                else -> when {
                    // If a cached response exists, a failed fetch shows nothing here.
                    db.responseCountOfflinestore(urlString) == 0 -> {
                        val alertDialogBuilder = AlertDialog.Builder(this)
                        alertDialogBuilder.setMessage(getString(R.string.connection_error))
                        alertDialogBuilder.setPositiveButton(
                            getString(R.string.retry)
                        ) { _, _ ->
                            finish()
                            // Retry finishes this activity and starts a new instance, which runs
                            // the fetch again.
                            startActivity(Intent(this, RecipeStoreActivity::class.java))
                        }
                        alertDialogBuilder.show()
                    }
                }
            }
        }
    }
}

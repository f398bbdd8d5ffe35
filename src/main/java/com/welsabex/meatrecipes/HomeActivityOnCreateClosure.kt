/*
 * Checks the home screen's fetched response against an offline store keyed by the URL string. A
 * response containing the quoted key data reveals the content. The first such response is parsed,
 * shown and stored. A later response that differs replaces the stored copy and offers a refresh.
 * Without a usable response, an error dialog appears only when nothing is stored.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class HomeActivityOnCreateClosure(
    private val result: Deferred<Any?>,
    private val activity: HomeActivity,
    private val urlString: String,
    private val parentLayout: View
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (result.await().toString().contains("\"data\"")) {
            activity.progressBar.visibility = View.GONE
            activity.containerLinearlayout.visibility = View.VISIBLE
            // Zero means nothing is stored yet for this URL.
            val responseCount = activity.db.responseCountOfflinestore(urlString)
            if (responseCount > 0) {
                var storedResponse = activity.db.getResponseOfflinestore(urlString)
                // Identical text needs no action, while differing text is saved and the user is
                // offered a restart.
                if (result.await().toString() != storedResponse){
                    activity.db.updateResponseOfflinestore(urlString, result.await().toString())
                    val snackbar = Snackbar.make(parentLayout, activity.getString(R.string.new_content), Snackbar.LENGTH_SHORT)
                        .setAction(activity.getString(R.string.refresh), View.OnClickListener {
                            // Finishing before starting a new HomeActivity replaces this screen
                            // rather than stacking a second copy on top of it.
                            activity.finish()
                            activity.startActivity(Intent(activity, HomeActivity::class.java))

                        })
                    snackbar.show()
                }
            }
            else if (responseCount == 0) {
                activity.jsonProcess(result.await().toString())
                activity.showResult()
                activity.db.addOfflinestore(urlString, result.await().toString())
            }
        } else if (activity.db.responseCountOfflinestore(urlString) == 0) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setMessage(activity.getString(R.string.connection_error))
            builder.setPositiveButton(activity.getString(R.string.retry)) { _, _ ->
                activity.finish()
                activity.startActivity(Intent(activity, HomeActivity::class.java))
            }
            builder.show()
        }
    }
}

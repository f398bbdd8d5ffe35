/*
 * Awaits a deferred server response and updates the activity: if the text contains a quoted "data"
 * key, it hides the progress bar, passes the text to jsonProcess and then calls showResult;
 * otherwise it hides the bar and shows a short error toast.
 */
package com.welsabex.meatrecipes

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class AddMyRecipeActivityLoadFromServerClosure(
        private val result: Deferred<Any?>,
        private val activity: AddMyRecipeActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        // A null result becomes "null" and a Unit result becomes "kotlin.Unit" when turned to
        // text, so both take the error branch.
        if(result.await().toString().contains("\"data\"")) {

            activity.progressBar.visibility = View.GONE

            // The Deferred has already completed, so awaiting it again returns the same value
            // without a second fetch.
            activity.jsonProcess(result.await().toString())
            activity.showResult()

        } else {

            activity.progressBar.visibility = View.GONE

            Toast.makeText(
                    activity,
                    activity.getString(R.string.something_went_wrong),
                    Toast.LENGTH_SHORT
            ).show()

        }

    }

}

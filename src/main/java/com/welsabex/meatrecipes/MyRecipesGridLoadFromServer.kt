/*
 * Waits on the main thread for the fetched text, then either binds it to MyRecipesGridActivity or
 * offers a retry.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import kotlinx.coroutines.Deferred

internal class MyRecipesGridLoadFromServer(private val result: Deferred<Any?>, private val activity: MyRecipesGridActivity) {

    suspend operator fun invoke () {

        // A null or Unit result stringifies to text without "data", so failed fetches take the
        // dialog branch.
        if (!result.await().toString().contains("\"data\"")){
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setMessage(activity.getString(R.string.connection_error))
            // Retry replaces this activity with a fresh one, whose onCreate fetches again.
            builder.setPositiveButton(activity.getString(R.string.retry)) {dialogInterface: DialogInterface?, i ->
                activity.finish()
                val myrecipeslistintent = Intent(activity, MyRecipesGridActivity::class.java)
                activity.startActivity(myrecipeslistintent)

            }
            builder.show()
        } else {
            activity.progressBar.visibility = View.GONE

            // A completed Deferred returns the same value again without refetching.
            activity.jsonProcess(result.await().toString())
            activity.showResult()
        }
    }
}

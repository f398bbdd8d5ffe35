/*
 * Awaits a delete request's response, then either confirms the deletion and reopens the recipe
 * grid or shows an error toast; the progress bar is hidden in both branches.
 */
package com.welsabex.meatrecipes

import android.content.Intent
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Deferred

suspend fun handleDeleteResult(activity: MyRecipeDetailActivity, result: Deferred<Any?>) {
    // A null or Unit result turns into text without "deleted", so failed reads take the else
    // branch.
    if (result.await().toString().contains("deleted")) {
        activity.progressBar.visibility = View.GONE
        Toast.makeText(
            activity,
            activity.getString(R.string.recipe_deleted),
            Toast.LENGTH_SHORT
        ).show()
        activity.finish()
        val intent = Intent(activity, MyRecipesGridActivity::class.java)
        activity.startActivity(intent)
    } else {
        activity.progressBar.visibility = View.GONE
        Toast.makeText(
            activity,
            activity.getString(R.string.something_went_wrong),
            Toast.LENGTH_SHORT
        ).show()
    }
}

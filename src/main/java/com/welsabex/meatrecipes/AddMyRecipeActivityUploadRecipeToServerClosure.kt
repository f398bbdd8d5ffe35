/*
 * Awaits a deferred upload response. If its text contains "done", it shows a long recipe-added
 * toast, finishes the activity and opens MyRecipesGridActivity; any other result, including null
 * or Unit, only makes the create control clickable again.
 */
package com.welsabex.meatrecipes

import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class AddMyRecipeActivityUploadRecipeToServerClosure(
        private val result: Deferred<Any?>,
        private val activity: AddMyRecipeActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        if(result.await().toString().contains("done")) {

            Toast.makeText(activity,
                    activity.getString(R.string.recipe_added),
                    Toast.LENGTH_LONG).show()

            // finish() only asks for the activity to close, so the activity can still serve as the
            // context for starting the next screen.
            activity.finish()

            val intent = Intent(activity, MyRecipesGridActivity::class.java)
            activity.startActivity(intent)

        } else {

            activity.create.isClickable = true

        }

    }

}

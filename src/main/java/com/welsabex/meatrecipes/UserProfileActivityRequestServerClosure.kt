/*
 * Waits for a deferred server reply. If the reply text contains "success", it reports that the
 * account was deleted and restarts at the splash screen. Otherwise it reports an error and shows
 * the profile again.
 */
package com.welsabex.meatrecipes

import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class UserProfileActivityRequestServerClosure(
    private val result: Deferred<Any?>,
    private val activity: UserProfileActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A null reply becomes "null" and a Unit reply becomes "kotlin.Unit", so both take the
        // failure branch.
        if (!result.await().toString().contains("success")) {
            Toast.makeText(activity, activity.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            activity.showProfile()
            return
        }
        Toast.makeText(activity, activity.getString(R.string.account_deleted), Toast.LENGTH_SHORT).show()
        activity.finishAffinity()
        val intentSplashActivity: Intent = Intent(activity, SplashActivity::class.java)
        activity.startActivity(intentSplashActivity)
    }
}

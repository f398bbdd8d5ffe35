/*
 * Checks runtime permissions and requests only the missing ones; permissionGranted later inspects
 * the result callback for the matching request code.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {

    /**
     * Returns true when every permission is already granted, including for an empty list.
     * Otherwise it requests just the missing ones and returns false, leaving the caller to wait
     * for the result callback. A null activity throws at the first check.
     */
    fun requestPermission (activity: Activity?, requestCode: Int,  vararg permissions: String) : Boolean {
        var granted = true
        val permissionsNeeded = ArrayList<String>()

        for (s in permissions) {
            val permissionCheck = ContextCompat.checkSelfPermission(activity!!,s)
            var hasPermission = permissionCheck == PackageManager.PERMISSION_GRANTED
            granted = granted and hasPermission
            if (!hasPermission) {
                permissionsNeeded.add(s)
            }
        }

        if (granted) {
            return true
        } else {
            ActivityCompat.requestPermissions(activity!!, permissionsNeeded.toTypedArray(), requestCode)
            return false
        }

    }

    fun permissionGranted (requestCode: Int, permissionCode: Int, grantResults: IntArray) : Boolean {
        // Only grantResults[0] is checked; an empty array yields false.
        return requestCode == permissionCode && grantResults.count() > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

}

/*
 * Reports whether every requested runtime permission is granted, and treats devices below M or a
 * null context as granted.
 */
package com.telroto.rd.desal.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat

class PermissionsUtil {

    companion object {
        fun hasPermissions(context: Context?, vararg allPermissionNeeded: String): Boolean {
            // check permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
                for (permission in allPermissionNeeded) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false
                    }
                }
            }
            // Reached when every check passes, when no permissions are passed, or when the check
            // is skipped for a null context or a pre-M SDK.
            return true
        }
    }
}

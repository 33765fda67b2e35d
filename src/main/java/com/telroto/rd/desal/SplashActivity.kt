/*
 * Shows a splash screen that opens MainActivity after a short delay once fine location and
 * external storage read/write permissions are all held, then closes itself. When any of these
 * permissions is missing on Android M or later, it requests them, sometimes after an OK/Cancel
 * dialog. The result callback checks only fine location: if granted, it posts the same delayed
 * runnable, and if denied, it finishes. onCreate must build openMain before either path posts it
 * to handler.
 */
package com.telroto.rd.desal

import android.Manifest
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.telroto.rd.desal.util.PermissionsUtil

import java.util.ArrayList
import java.util.HashMap

class SplashActivity : AppCompatActivity() {

    /**
     * onRequestPermissionsResult matches this code to pick out this activity's own permission
     * request.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 2
    lateinit var openMain: Runnable
    val handler = Handler()

    val DISPLAY_TIME = 500L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // define runnable
        openMain = Runnable {
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            // Finishing after starting MainActivity takes the splash off the back stack, so Back
            // does not return to it.
            finish()
        }



        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        if (!PermissionsUtil.hasPermissions(this, *permissions)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissionsWithRationale()
            }
        } else {
            // Everything is already granted, so no request is made and MainActivity opens after
            // DISPLAY_TIME (500 ms).
            handler.postDelayed(openMain, DISPLAY_TIME)
        }



    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> {
                // Location is put in the map as granted, so a request that leaves location out
                // still passes the check below. For example, if only the two storage permissions
                // were requested, location stays GRANTED and the app continues even if storage was
                // denied.
                val perms = HashMap<String, Int>()
                // Initialize the map with the location permission
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED)
                // Fill with actual results from user
                for (i in permissions.indices)
                    // Assumes grantResults lines up index by index with permissions; a result for
                    // location overwrites the seeded value.
                    perms.put(permissions[i], grantResults[i])
                // Check for the location permission
                if (perms[Manifest.permission.ACCESS_FINE_LOCATION] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "All Permission GRANTED!!", Toast.LENGTH_SHORT).show()
                    handler.postDelayed(openMain, DISPLAY_TIME)

                } else {
                    Toast.makeText(this, "One or More Permissions are DENIED. Exiting App...", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestPermissionsWithRationale() {
        // Holds labels for missing permissions where addPermission returned false; these build the
        // dialog text. permissionsList holds every missing permission to request.
        val permissionsNeeded = ArrayList<String>()

        val permissionsList = ArrayList<String>()
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("Show Location")
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read File")
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write File")

        if (permissionsList.size > 0) {
            if (permissionsNeeded.size > 0) {
                // Need Rationale
                var message = "App need access to " + permissionsNeeded[0]
                // Joins further labels with ", ", so two such labels give "App need access to Show
                // Location, Read File".
                for (i in 1 until permissionsNeeded.size)
                    message = message + ", " + permissionsNeeded[i]
                // Only the OK button issues the request; Cancel has no listener, so the dialog
                // just closes.
                showMessageOKCancel(message, DialogInterface.OnClickListener { dialog, which -> requestPermissions(permissionsList.toTypedArray(), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) })
                return
            }
            // Every missing permission returned true from addPermission, so they are requested
            // directly without a dialog.
            requestPermissions(permissionsList.toTypedArray(), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS)
            return
        }

        Toast.makeText(this, "No new Permission Required. Launching App...", Toast.LENGTH_SHORT).show()
    }

    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show()
    }

    /**
     * Returns false only when the permission is missing and shouldShowRequestPermissionRationale
     * is false. A granted permission, or a missing one with the rationale flag set, returns true,
     * and any missing permission is appended to permissionsList either way.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun addPermission(permissionsList: MutableList<String>, permission: String): Boolean {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false
        }
        return true
    }
}

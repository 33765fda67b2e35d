/*
 * Shows modal AlertView dialogs: a plain notice, spinner and blurred progress dialogs, an app and
 * firmware version panel, and a recipe save form. Each show method first dismisses the dialog held
 * in the shared alertView field, then builds a new one, stores it there, shows it and returns it,
 * so at most one tracked dialog is open at a time. The save form takes a name and checks for an
 * existing CSV in the app's Recipe folder on external storage. It then hands the path to save,
 * which writes 16 rows from the BLEController maps and hides the dialog.
 */
package com.telroto.rd.desal.util

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.telroto.ios.ui.AlertView
import com.telroto.rd.desal.MainActivity
import com.telroto.rd.desal.R
import com.telroto.rd.desal.ble.BLEController
import java.io.File

open class UPRAlert {

    companion object {
        /**
         * The button handlers read this field when clicked, not when built, so they dismiss
         * whichever dialog is current at that moment.
         */
        var alertView: AlertView? = null
        /**
         * Assigned only by showBlurProcessingAlert; showProcessingAlert builds its own local bar
         * of the same name, so this field keeps the last blur dialog's bar.
         */
        var progressBar: ProgressBar? = null

        /**
         * OK dismisses the dialog first and then passes the click on to listener, if one was
         * given.
         */
        fun showNotification(activity: AppCompatActivity, title: String, message: String, listener: AlertView.OnClickListener?): AlertView? {
            if (alertView != null)
                alertView?.dismiss()
            alertView = AlertView(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton("OK") { o ->
                        if (alertView != null)
                            alertView!!.dismiss()
                        listener?.onClick(o)
                    }
            alertView?.show()
            return alertView
        }

        /**
         * Same dialog with no follow-up action after OK.
         */
        fun showNotification(activity: AppCompatActivity, title: String, message: String): AlertView? {
            return showNotification(activity, title, message, null)
        }

        /**
         * With isCancelable only a Cancel button is added; otherwise back presses and outside taps
         * are turned off, so the dialog stays until code dismisses it.
         */
        fun showProcessingAlert(activity: AppCompatActivity, title: String, message: String, isCancelable: Boolean): AlertView? {
            if (alertView != null)
                alertView?.dismiss()
            alertView = AlertView(activity)
                    .setTitle(title)
                    .setMessage(message)
            if (isCancelable) {
                alertView?.setNeutralButton("Cancel") { alertView?.dismiss() }
            } else {
                alertView?.setCancelable(false)
                alertView?.setCanceledOnTouchOutside(false)
            }

            val r = RelativeLayout(activity)
            val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleSmall)
            progressBar.isIndeterminate = true
            // 40 dp is converted to pixels and used as both width and height of a slot centred in
            // the RelativeLayout that becomes the custom view.
            val pro_size = DisplayUtil.dip2px(activity, 40)
            val params = RelativeLayout.LayoutParams(pro_size, pro_size)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            r.addView(progressBar, params)
            alertView?.setCustomView(r)
            alertView?.show()
            return alertView
        }

        /**
         * The builder already calls setCancelable(false), so even with isCancelable the added
         * Cancel button is the way the user closes it.
         */
        fun showBlurProcessingAlert(activity: AppCompatActivity, title: String, message: String, isCancelable: Boolean, isIndeterminate: Boolean = true): AlertView? {
            if (alertView != null)
                alertView?.dismiss()
            alertView = AlertView(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setBackgroundColor(Color.parseColor("#aa000000"))
                    .setTitleColor(Color.WHITE)
                    .setMessageColor(Color.WHITE)
                    .setBlurredBackground(true)
            if (isCancelable) {
                alertView?.setNeutralButton("Cancel") { alertView?.dismiss() }
            } else {
                alertView?.setCancelable(false)
                alertView?.setCanceledOnTouchOutside(false)
            }

            val r = RelativeLayout(activity)
            var pro_size: Int

            // true gives a 40 dp spinner; false gives a horizontal bar in a 100 dp square slot,
            // starting at progress 0.
            if (isIndeterminate) {
                pro_size = DisplayUtil.dip2px(activity, 40)
                progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleSmall)
            } else {
                pro_size = DisplayUtil.dip2px(activity, 100)
                progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            }
            progressBar?.progress = 0
            progressBar?.isIndeterminate = isIndeterminate
            // SRC_IN with white paints both drawables white so they stand out on the translucent
            // dark background.
            progressBar?.progressDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            progressBar?.indeterminateDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

            val params = RelativeLayout.LayoutParams(pro_size, pro_size)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            r.addView(progressBar, params)
            alertView?.setCustomView(r)
            alertView?.show()
            return alertView
        }

        /**
         * Casts activity to MainActivity, so it must be called from one; the firmware line shows
         * fwBin.version only when fwBin.isValid, otherwise N/A.
         */
        fun showAppInfoAlert(activity: AppCompatActivity): AlertView? {
            if (alertView != null)
                alertView?.dismiss()
            alertView = AlertView(activity)
                    .setTitle("")
                    .setMessage("")
                    .setCancelable(true)
                    .setBackgroundColor(Color.parseColor("#aa000000"))
                    .setTitleColor(Color.WHITE)
                    .setMessageColor(Color.WHITE)
                    .setBlurredBackground(true)
                    .setCanceledOnTouchOutside(true)

            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.menu_appinfo, null) as LinearLayout
            layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            val textView = layout.findViewById<TextView>(R.id.menu_appinfo_appver)
            textView.text = "APP Version: 1.4.1 (b0)"

            val fwBin = (activity as MainActivity).fwBin
            val fwTextView = layout.findViewById<TextView>(R.id.menu_appinfo_fwver)
            if (fwBin.isValid) {
                fwTextView.text = "FW Version: " + fwBin.version
            } else {
                fwTextView.text = "FW Version: N/A"
            }
            alertView?.setCustomView(layout)
            alertView?.show()
            return alertView
        }

        /**
         * The Append button starts hidden. Save As with an empty name shows a hint toast. With a
         * new name, for example "test", it saves straight to
         * <external>/Android/data/<package>/Recipe/test.csv. If that file already exists, it shows
         * a notice, reveals Append and relabels Save As.
         */
        fun showSaveAlert(activity: AppCompatActivity, bleController: BLEController): AlertView? {
            if (alertView != null)
                alertView?.dismiss()
            alertView = AlertView(activity)
                    .setTitle("")
                    .setMessage("")
                    .setCancelable(true)
                    .setBackgroundColor(Color.parseColor("#aa000000"))
                    .setTitleColor(Color.WHITE)
                    .setMessageColor(Color.WHITE)
                    .setBlurredBackground(true)
                    .setCanceledOnTouchOutside(true)

            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.menu_save, null) as LinearLayout
            layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            val viewGroup : View= layout
            val appendButton = viewGroup.findViewById<Button>(R.id.menu_save_btn_append)
            appendButton.visibility = View.GONE

            // Read once, when the form is built, and shared by both click handlers so their paths
            // match.
            val packageName = layout.context.applicationContext.packageName.toString()
            val saveAsButton = viewGroup.findViewById<Button>(R.id.menu_save_btn_SaveAs)
            saveAsButton.setOnClickListener {
                val editText = layout.findViewById<EditText>(R.id.menu_save_editText)
                val recipeName = editText.text.toString()
                if (recipeName.length == 0) {
                    Toast.makeText(layout.context, layout.resources.getString(R.string.save_config_edit_hint), Toast.LENGTH_SHORT).show()
                } else {
                    val externalFolderPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/$packageName"
                    val externalExternalFolder = File(externalFolderPath)
                    // mkdir makes only one level and its result is ignored, so the package folder
                    // is made before Recipe inside it; folders that already exist are left alone.
                    externalExternalFolder.mkdir()

                    val recipeExternalFolderPath = externalFolderPath + "/" + "Recipe"
                    val recipeExternalFolder = File(recipeExternalFolderPath)
                    recipeExternalFolder.mkdir()

                    val filePath = recipeExternalFolderPath + "/" + recipeName + ".csv"
                    val onExists = File(filePath).exists()
                    if (onExists) {
                        val messageTextView = layout.findViewById<TextView>(R.id.menu_save_message_text)
                        messageTextView.text = "$recipeName ${layout.resources.getString(R.string.save_config_msg_file_exist)}"
                        val appendButton = layout.findViewById<Button>(R.id.menu_save_btn_append)
                        appendButton.visibility = View.VISIBLE
                        val saveAsButton = layout.findViewById<Button>(R.id.menu_save_btn_SaveAs)
                        saveAsButton.setText(R.string.save_as)
                    } else {
                        save(layout, bleController, filePath)
                    }
                }
            }

            appendButton.setOnClickListener {
                val editText = layout.findViewById<EditText>(R.id.menu_save_editText)
                val recipeName = editText.text.toString()
                // Rebuilds the same path as Save As, using the text in the field at click time; no
                // existence check is made here.
                val filePath = Environment.getExternalStorageDirectory().toString() + "/Android/data/$packageName/" + "Recipe" + "/" + "$recipeName.csv"
                save(layout, bleController, filePath)
            }

            alertView?.setCustomView(viewGroup)
            alertView?.show()
            return alertView
        }

        /**
         * Writes a header plus one row for each key from 1 through 16: the mode text followed by
         * three RGB floats, each row ending in a comma. The form is then reset to a hidden Append
         * button and a "save" label, and the shared dialog is hidden.
         */
        fun save(view: View, bleController: BLEController, filePath: String) {
            val modeHashMap = bleController.modeHashMap
            val rgbHashMap = bleController.rgbHashMap
            var text = "Mode,Parameter1,Parameter2,Parameter3,\n"
            for (i in 1..16) {
                // Zeros are used when a key has no RGB entry or its mode is "NA", giving a row
                // like "NA,0.0,0.0,0.0,".
                val rgb = if (rgbHashMap[i] != null && modeHashMap[i] != "NA")
                    rgbHashMap[i]!!
                else floatArrayOf(0f, 0f, 0f)
                text += "${modeHashMap[i]},${rgb[0]},${rgb[1]},${rgb[2]},\n"
            }
            File(filePath).writeText(text)

            Toast.makeText(view.context, view.resources.getString(R.string.save_config_toast_successful), Toast.LENGTH_SHORT).show()
            val appendBtn = view.findViewById<Button>(R.id.menu_save_btn_append)
            appendBtn.visibility = View.GONE
            val saveAsButton = view.findViewById<Button>(R.id.menu_save_btn_SaveAs)
            saveAsButton.setText(R.string.save)
            // hide rather than dismiss leaves alertView pointing at this dialog, so the next show
            // call dismisses it.
            alertView?.hide()
        }
    }

}

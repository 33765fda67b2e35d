/*
 * Shows a modal dialog that lets the user edit the numeric text of a TextView, keeping the entry
 * only when it parses as a number inside an inclusive range. Both show functions build the same
 * AlertView around one inflated layout and differ only in which of its two EditText fields is
 * visible and wired. The dialog is held in the shared companion field alertView, so opening one
 * dismisses any earlier one and the listeners act on whatever dialog is current. Validation runs
 * the same way from the Apply button and from the keyboard's Done action, and both paths call
 * isNumeric before parsing.
 */
package com.telroto.rd.desal.util

import android.content.Context
import android.graphics.Color
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.telroto.ios.ui.AlertView
import com.telroto.rd.desal.R
import com.telroto.rd.desal.fragment.BaseFragment

/**
 * All behaviour lives in the companion object, so callers use the functions without creating an
 * instance.
 */
open class EditTextAlert {


    companion object {

        /**
         * Single shared slot for the dialog currently on screen; each show call replaces it, and
         * the listeners read this field when an event fires rather than a captured local, so they
         * act on the latest dialog.
         */
        var alertView: AlertView? = null

        /**
         * Builds, wires and shows the dialog for the field with id alert_edit_text_editText_int;
         * txv supplies the current value and receives the accepted one, and mode supplies the
         * label used as title and in the message. Returns the same object now stored in alertView.
         */
        fun showEditTextAlert_int(
            activity: AppCompatActivity,
            txv: TextView,
            mode: TextView,
            minLimit: Float,
            maxLimit: Float,
            hint: String
        ): AlertView? {
            // Closing the previous dialog before the shared field is overwritten keeps at most one
            // of these alerts open.
            if (alertView != null)
                alertView?.dismiss()

            // Title and message are left empty because the visible text comes from the custom
            // layout set below.
            alertView = AlertView(activity).setTitle("").setMessage("").setCancelable(true)
                .setBackgroundColor(Color.parseColor("#aa000000"))
                .setTitleColor(Color.WHITE)
                .setMessageColor(Color.WHITE)
                .setBlurredBackground(true)

            //Show custom editText alert
            val inflater=activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with a null parent, so no layout params come from a container; they are set
            // explicitly just after.
            val layout:LinearLayout=inflater.inflate(R.layout.alert_edit_text,null) as LinearLayout

            // The prompt is labelled with the text of mode, the same label repeated in the message
            // line.
            layout.findViewById<TextView>(R.id.alert_edit_text_title).text=mode.text //textView title

            // Fills the dialog's width and takes only the height its content needs.
            val layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
            layout.layoutParams=layoutParams

            // The layout holds both fields; only the int one is shown here, and every listener
            // below reads that same id, so the hidden float field is never consulted.
            layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).visibility = View.VISIBLE
            layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).visibility = View.GONE

            // Example: with mode showing "Flow" and txv showing "12", the text becomes the
            // current-value string, then " Flow: 12", a line break followed by a space, then the
            // change prompt string.
            val msgString = layout.resources.getString(R.string.alert_editText_msg_current)+
                    " ${mode.text}: ${txv.text}\n "+layout.resources.getString(R.string.alert_editText_msg_change)
            layout.findViewById<TextView>(R.id.alert_edit_text_message_text).text=msgString

            layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).hint = hint

            // Cancel only hides the dialog and leaves txv untouched.
            layout.findViewById<Button>(R.id.alert_edit_text_btn_cancel).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    alertView?.hide()
                }
            })

            // Apply checks the int field in three steps: numeric, not above maxLimit, not below
            // minLimit; the first step that fails shows the invalid-input toast.
            layout.findViewById<Button>(R.id.alert_edit_text_btn_apply).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // Bounds are inclusive: with minLimit 0 and maxLimit 100, "100" is accepted
                    // and "100.5" is rejected. Text that is not a number is rejected before it is
                    // parsed as a Float.
                    if (!isNumeric(layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).text.toString()))
                    {
                        // On any rejection the field is reset to txv's current text, so the
                        // unconditional copy after the chain writes back the old value; with range
                        // 0 to 100 and "150" typed, txv keeps its previous value.
                        Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                        layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).setText(txv.text.toString())
                    }
                    else if (layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).text.toString().toFloat() > maxLimit)
                    {
                        Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                        layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).setText(txv.text.toString())
                    }
                    else if (layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).text.toString().toFloat() < minLimit)
                    {
                        Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                        layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).setText(txv.text.toString())
                    }
                    // Runs for valid and rejected input alike; after a rejection it copies back
                    // the restored text. A fraction such as "12.5" within range is stored as
                    // typed, since the range check parses the text as a Float.
                    txv.text = layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).text.toString()
                    // Hiding happens after a rejection too, so the user sees the toast and must
                    // reopen the dialog to try again.
                    alertView?.hide()
                }
            })

            // Mirrors the Apply button for the keyboard's Done key, so either way of confirming
            // applies the same rules.
            layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).setOnEditorActionListener (object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    var handled = false
                    // Any other IME action skips all validation and leaves the dialog open.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (!isNumeric(layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).text.toString()))
                        {
                            Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                            layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).setText(txv.text.toString())
                        }
                        else if (layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).text.toString().toFloat() > maxLimit)
                        {
                            Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                            layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).setText(txv.text.toString())
                        }
                        else if (layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).text.toString().toFloat() < minLimit)
                        {
                            Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                            layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).setText(txv.text.toString())
                        }
                        txv.text = layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).text.toString()
                        handled = true
                        // The keyboard is hidden through a freshly created BaseFragment to reach
                        // its hideKeyboard method, before the dialog is hidden.
                        BaseFragment().hideKeyboard(layout.findViewById<EditText>(R.id.alert_edit_text_editText_int))
                        alertView?.hide()
                    }
                    // Returning true consumes Done; false for any other action lets the system
                    // apply its default handling.
                    return handled
                }
            })

            // The layout is attached before show so the dialog opens with the edit controls in
            // place.
            alertView?.setCustomView(layout)
            alertView?.show()

            return alertView
        }

        /**
         * Same flow as showEditTextAlert_int, but it uses the float field.
         */
        fun showEditTextAlert_float(activity: AppCompatActivity, txv: TextView, mode: TextView, minLimit: Float, maxLimit: Float, hint: String): AlertView? {
            // Same one-dialog rule as the int variant: the earlier alert is dismissed before
            // alertView is replaced.
            if (alertView != null)
                alertView?.dismiss()

            alertView = AlertView(activity).setTitle("").setMessage("").setCancelable(true)
                .setBackgroundColor(Color.parseColor("#aa000000"))
                .setTitleColor(Color.WHITE)
                .setMessageColor(Color.WHITE)
                .setBlurredBackground(true)

            //Show custom editText alert
            var inflater=activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout:LinearLayout=inflater.inflate(R.layout.alert_edit_text,null) as LinearLayout

            layout.findViewById<TextView>(R.id.alert_edit_text_title).text=mode.text //textView title

            val layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
            layout.layoutParams=layoutParams

            // Reverse of the int variant: the float field is shown and every lookup below uses its
            // id, so the int field stays hidden and unused.
            layout.findViewById<EditText>(R.id.alert_edit_text_editText_int).visibility = View.GONE
            layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).visibility = View.VISIBLE

            val msgString = layout.resources.getString(R.string.alert_editText_msg_current)+
                    " ${mode.text}: ${txv.text}\n "+layout.resources.getString(R.string.alert_editText_msg_change)
            layout.findViewById<TextView>(R.id.alert_edit_text_message_text).text=msgString

            // The hint goes on the float field only, matching the one made visible.
            layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).hint = hint

            layout.findViewById<Button>(R.id.alert_edit_text_btn_cancel).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    alertView?.hide()
                }
            })

            // Same rejection and reset chain as the int Apply button, run against the float field;
            // with range 0.5 to 2.0, "2.0" is accepted and "2.01" is reset to txv's text.
            layout.findViewById<Button>(R.id.alert_edit_text_btn_apply).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    if (!isNumeric(layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).text.toString()))
                    {
                        Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                        layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).setText(txv.text.toString())
                    }
                    else if (layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).text.toString().toFloat() > maxLimit)
                    {
                        Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                        layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).setText(txv.text.toString())
                    }
                    else if (layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).text.toString().toFloat() < minLimit)
                    {
                        Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                        layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).setText(txv.text.toString())
                    }
                    txv.text = layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).text.toString()
                    alertView?.hide()
                }
            })

            // Done-key counterpart of the float Apply button; it also hides the keyboard and
            // reports the event as handled only for IME_ACTION_DONE.
            layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).setOnEditorActionListener (object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    var handled = false
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (!isNumeric(layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).text.toString()))
                        {
                            Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                            layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).setText(txv.text.toString())
                        }
                        else if (layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).text.toString().toFloat() > maxLimit)
                        {
                            Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                            layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).setText(txv.text.toString())
                        }
                        else if (layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).text.toString().toFloat() < minLimit)
                        {
                            Toast.makeText(layout.context,layout.resources.getString(R.string.alert_input_invalid),Toast.LENGTH_SHORT).show()
                            layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).setText(txv.text.toString())
                        }
                        txv.text = layout.findViewById<EditText>(R.id.alert_edit_text_editText_float).text.toString()
                        handled = true
                        BaseFragment().hideKeyboard(layout.findViewById<EditText>(R.id.alert_edit_text_editText_float))
                        alertView?.hide()
                    }
                    return handled
                }
            })

            alertView?.setCustomView(layout)
            alertView?.show()

            return alertView
        }

        /**
         * Accepts any text the Double parser takes, so "12", "-3.5" and "1e3" pass while "" and
         * "abc" fail; this guard keeps the later toFloat calls from throwing on text that is not a
         * number.
         */
        fun isNumeric(input: String): Boolean {
            return try {
                input.toDouble()
                true
            } catch (e: NumberFormatException) {
                false
            }
        }
    }
}

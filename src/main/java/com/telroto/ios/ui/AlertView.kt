/*
 * Builds every view once in the constructor, stacks them in the card and makes the card the
 * dialog's only content. After that, each setter changes a view or the dialog in place, and show,
 * hide and dismiss pass straight to the dialog. Setters may run before or after show. The card's
 * colour lives in one shared drawable, so setBackgroundColor recolours the shown card.
 */
package com.telroto.ios.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * An iOS-style alert: a rounded card with a title, a message, an optional custom view and one
 * neutral button, shown as a dialog over the activity. Every setter returns the alert, so calls
 * chain.
 */
class AlertView(activity: Activity?) {

    /**
     * A fun interface, so a caller can pass a Kotlin lambda; the alert comes back so the handler
     * can dismiss it.
     */
    fun interface OnClickListener {
        fun onClick(alertView: AlertView)
    }

    /**
     * The activity must not be null: the !! throws at construction, before any view exists.
     */
    private val dialog = Dialog(activity!!)
    private val density = activity!!.resources.displayMetrics.density
    private val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val title = TextView(activity).apply { gravity = Gravity.CENTER; textSize = 18f }
    private val message = TextView(activity).apply { gravity = Gravity.CENTER }
    private val custom = FrameLayout(activity)
    /**
     * The button stays hidden, taking no space, until setNeutralButton gives it text.
     */
    private val neutral = Button(activity).apply { visibility = View.GONE }
    /**
     * The radius is in pixels, so it is scaled by density: at density 2 the corners round by 28
     * px.
     */
    private val background = GradientDrawable().apply { cornerRadius = 14 * density }

    init {
        val pad = (16 * density).toInt()
        card.setPadding(pad, pad, pad, pad)
        card.addView(title)
        card.addView(message)
        card.addView(custom)
        card.addView(neutral)
        // The defaults go through the public setters, so a later setter call simply overrides
        // them.
        setBackgroundColor(Color.WHITE)
        setTitleColor(Color.BLACK)
        setMessageColor(Color.DKGRAY)
        card.background = background
        // A title feature has to be requested before setContentView, or the window refuses it.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        // The card is 280 dp wide and as tall as its content, e.g. 840 px at density 3.
        dialog.setContentView(card, ViewGroup.LayoutParams((280 * density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
        // Transparent, so only the rounded card shows and not the default window frame behind its
        // corners.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun setTitle(text: String): AlertView {
        title.text = text
        // An empty title is hidden as well as blanked, so the card does not keep an empty row.
        title.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        return this
    }

    fun setMessage(text: String): AlertView {
        message.text = text
        message.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        return this
    }

    fun setTitleColor(color: Int): AlertView {
        title.setTextColor(color)
        return this
    }

    fun setMessageColor(color: Int): AlertView {
        message.setTextColor(color)
        return this
    }

    fun setBackgroundColor(color: Int): AlertView {
        background.setColor(color)
        return this
    }

    fun setCancelable(cancelable: Boolean): AlertView {
        dialog.setCancelable(cancelable)
        return this
    }

    fun setCanceledOnTouchOutside(cancel: Boolean): AlertView {
        dialog.setCanceledOnTouchOutside(cancel)
        return this
    }

    /**
     * Blurs what lies behind the alert where the platform can (Android 12 on), and dims it
     * elsewhere.
     */
    fun setBlurredBackground(blurred: Boolean): AlertView {
        // Without a window there is nothing to flag, and passing false adds no flag and removes
        // none already set.
        val window = dialog.window ?: return this
        if (!blurred) return this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            // The blur radius is in pixels, 20 dp scaled, and is only read because
            // FLAG_BLUR_BEHIND was added first.
            window.attributes = window.attributes.apply { blurBehindRadius = (20 * density).toInt() }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return this
    }

    fun setCustomView(view: View): AlertView {
        // The frame holds at most one custom view: a new one replaces the old.
        custom.removeAllViews()
        custom.addView(view)
        return this
    }

    fun setNeutralButton(text: String, listener: OnClickListener): AlertView {
        neutral.text = text
        neutral.visibility = View.VISIBLE
        // The click does not close the dialog; the listener gets the alert and must dismiss it
        // itself.
        neutral.setOnClickListener { listener.onClick(this) }
        return this
    }

    fun show() = dialog.show()

    /**
     * hide only stops showing the dialog, so show can bring it back; dismiss removes it.
     */
    fun hide() = dialog.hide()

    fun dismiss() = dialog.dismiss()
}

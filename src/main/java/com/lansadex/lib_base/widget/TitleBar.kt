/*
 * A horizontal title bar built in code: a back arrow, a title that takes the remaining width, and
 * two right-side controls hidden until a click handler is set. The back arrow walks the context
 * wrappers to find and finish the hosting Activity.
 */
package com.lansadex.lib_base.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Back arrow (finishes the activity), centred title, optional right text "清空" or save icon. */
class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val titleView = TextView(context).apply {
        textSize = 17f
        gravity = Gravity.CENTER
    }
    private val rightText = TextView(context).apply {
        text = "清空"
        visibility = GONE
    }
    private val rightIcon = ImageView(context).apply {
        setImageResource(android.R.drawable.ic_menu_save)
        visibility = GONE
    }

    init {
        gravity = Gravity.CENTER_VERTICAL
        // 12 dp of horizontal padding, converted to pixels with the screen density.
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
        addView(TextView(context).apply {
            text = "‹"
            textSize = 28f
            setOnClickListener {
                // A view's context can be a ContextWrapper around the Activity, so base contexts
                // are followed until an Activity appears; if none does, the tap does nothing.
                val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity }
                (activity as? Activity)?.finish()
            }
        })
        // Width 0 with weight 1 lets the title fill the space between the arrow and the right
        // controls.
        addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(rightText)
        addView(rightIcon)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setRightTextClick(block: () -> Unit) {
        // Setting a handler is what makes the control visible, and there is no call to hide it
        // again.
        rightText.visibility = VISIBLE
        rightText.setOnClickListener { block() }
    }

    fun setRightIconClick(block: () -> Unit) {
        rightIcon.visibility = VISIBLE
        rightIcon.setOnClickListener { block() }
    }
}

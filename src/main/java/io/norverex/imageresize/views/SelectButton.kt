/*
 * A Button that records whether it is selected and restyles itself to match. selectButton sets the
 * filled rounded background with white text, and unSelectButton sets the empty rounded background
 * with primary-colour text.
 */
package io.norverex.imageresize.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

import androidx.core.content.ContextCompat

import io.norverex.imageresize.R

class SelectButton : Button {

    /**
     * Only selectButton and unSelectButton change this flag. Before the first of those calls, the
     * look comes from the layout rather than from this flag.
     */
    var isSelectedButton = false

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    fun selectButton() {
        isSelectedButton = true
        setBackgroundResource(R.drawable.button_rounded)
        // Text colour is set only when a context exists, but the flag and background change either
        // way.
        context?.let {
            this.setTextColor(ContextCompat.getColor(it, R.color.white))
        }
    }

    fun unSelectButton() {
        isSelectedButton = false
        setBackgroundResource(R.drawable.button_rounded_empty)
        context?.let {
            this.setTextColor(ContextCompat.getColor(it, R.color.colorPrimary))
        }
    }
}

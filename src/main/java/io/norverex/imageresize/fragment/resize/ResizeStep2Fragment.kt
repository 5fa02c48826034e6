/*
 * Lets the user choose between resizing by percent and by size. Two SelectButtons and two
 * containers mirror that choice, and selectMode shows one container at a time. The continue button
 * reads whichever mode is selected and calls the matching listener overload. The preset sheet is a
 * child fragment whose row clicks come back through onPresetClicked, which fills the size fields
 * from Utils.PRESET_LIST. The view fields are set in onCreateView and read by the callbacks, so
 * they are filled before any callback can run.
 */
package io.norverex.imageresize.fragment.resize

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import io.norverex.imageresize.R
import io.norverex.imageresize.Utils
import io.norverex.imageresize.fragment.bottomSheet.BottomSheetListener
import io.norverex.imageresize.fragment.bottomSheet.PresetListDialogFragment
import io.norverex.imageresize.views.SelectButton

/**
 * Chooses how ResizeStep3Fragment resizes: by a percent, or by a width and height, typed or taken
 * from a preset.
 */
class ResizeStep2Fragment : Fragment(), BottomSheetListener {

    /**
     * Set by ResizeActivity before the step is shown. If it is null, continue does nothing.
     */
    var listener: ResizeStep2FragmentListener? = null
    var byPercentButton: SelectButton? = null
    var bySizeButton: SelectButton? = null
    var percentSeekBar: SeekBar? = null
    var widthEditText: EditText? = null
    var heightEditText: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_resize_step2, container, false)
        byPercentButton = view?.findViewById(R.id.byPercentBtn)
        bySizeButton = view?.findViewById(R.id.bySizeBtn)
        percentSeekBar = view?.findViewById(R.id.seekBar)
        widthEditText = view?.findViewById(R.id.width)
        heightEditText = view?.findViewById(R.id.height)
        val percentTextView = view?.findViewById<TextView>(R.id.percent)

        // The percent runs 1 to 100: the seek bar's progress plus one.
        percentTextView?.text = "${getPercent()} %"
        // The label is refreshed on every progress change, whether it comes from the user or from
        // code, so a progress set in FlowsTest updates it too.
        percentSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                percentTextView?.text = "${getPercent()} %"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //nothing
            }
        })

        byPercentButton?.setOnClickListener { selectMode(view, true) }
        bySizeButton?.setOnClickListener { selectMode(view, false) }
        // Percent is the starting mode, so pressing continue without touching the buttons resizes
        // by percent.
        selectMode(view, true)

        view?.findViewById<Button>(R.id.presetBtn)?.setOnClickListener {
            PresetListDialogFragment.newInstance().show(childFragmentManager, "presets")
        }

        view?.findViewById<Button>(R.id.continueBtnStep2)?.setOnClickListener {
            // The mode is read from the button's selection, not from the containers' visibility;
            // selectMode keeps the two in step.
            if (byPercentButton?.isSelectedButton == true) {
                listener?.onImageResizeSettingSelected(getPercent())
            } else {
                // An empty field is 0: ResizeStep3Fragment then keeps the aspect ratio for it.
                listener?.onImageResizeSettingSelected(
                    widthEditText?.text.toString().toIntOrNull() ?: 0,
                    heightEditText?.text.toString().toIntOrNull() ?: 0
                )
            }
        }
        return view
    }

    /**
     * position indexes PRESET_LIST directly, so the sheet's rows must follow the list's order.
     * Position 2, for example, fills in 800 and 600.
     */
    override fun onPresetClicked(position: Int) {
        // Row 0 is no preset, so both fields are cleared.
        val preset = Utils.PRESET_LIST[position]
        widthEditText?.setText(if (position == 0) "" else preset.width.toString())
        heightEditText?.setText(if (position == 0) "" else preset.height.toString())
    }

    /**
     * With no seek bar, the fallback of 49 gives 50. Progress 0 gives 1, and progress 49 gives 50,
     * as FlowsTest checks.
     */
    private fun getPercent(): Int = (percentSeekBar?.progress ?: 49) + 1

    private fun selectMode(view: View?, byPercent: Boolean) {
        if (byPercent) {
            byPercentButton?.selectButton()
            bySizeButton?.unSelectButton()
        } else {
            bySizeButton?.selectButton()
            byPercentButton?.unSelectButton()
        }
        view?.findViewById<LinearLayout>(R.id.percentContainer)?.visibility = if (byPercent) View.VISIBLE else View.GONE
        view?.findViewById<LinearLayout>(R.id.sizeContainer)?.visibility = if (byPercent) View.GONE else View.VISIBLE
    }
}

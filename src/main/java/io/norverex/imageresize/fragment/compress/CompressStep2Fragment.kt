/*
 * Lets the user pick a compression quality from 0 to 100 with a seek bar that starts at 75,
 * showing the value live as "N %". Tapping Continue passes the current value to the listener. That
 * listener is a public field set by the code that creates the fragment, and a tap does nothing
 * while it is null.
 */
package io.norverex.imageresize.fragment.compress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.norverex.imageresize.R

class CompressStep2Fragment : Fragment() {

  var listener: CompressStep2FragmentListener? = null
  var qualityTextView: TextView? = null
  var seekBar: SeekBar? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_compress_step2, container, false)
    view?.findViewById<LinearLayout>(R.id.qualityContainer)?.visibility = View.VISIBLE
    seekBar = view?.findViewById(R.id.seekBar)
    qualityTextView = view?.findViewById(R.id.quality)
    // This label is written before max and progress are set and before the change listener is
    // attached, so it shows the progress value from the layout.
    qualityTextView?.text = "${seekBar?.progress} %"

    seekBar?.max = 100
    seekBar?.progress = 75

    seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only the label is updated here; the chosen value is read from the seek bar when Continue
        // is tapped.
        qualityTextView?.text = "$progress %"
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) {
        //nothing
      }

      override fun onStopTrackingTouch(seekBar: SeekBar) {
        //nothing
      }
    })

    view?.findViewById<Button>(R.id.continueBtnStep2)?.setOnClickListener {
      // 100 is used only when the seek bar was not found in the layout.
      listener?.onQualitySelected(seekBar?.progress ?: 100)
    }
    return view
  }
}
